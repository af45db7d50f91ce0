package com.welretix.digitalrecorder;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.util.Base64;
import android.webkit.MimeTypeMap;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.welretix.digitalrecorder.Activities.AudioPlayer;
import com.welretix.digitalrecorder.Activities.Init;
import com.welretix.digitalrecorder.Activities.MainActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.drive.DriveClient;
import com.google.android.gms.drive.DriveResourceClient;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import unnamed.Recording;
import unnamed.RecordingDatabase;
import unnamed.RecordingInfo;
import unnamed.Analytics;
import unnamed.BillingHelper;
import unnamed.Purchase;
import unnamed.Preferences;

public class App extends MultiDexApplication {


    public static Context appContext;
    public static String defaultPath;
    public static String packageName;

    public static String stopAction = "com.welretix.digitalrecorder.StopRec";
    public static String refreshAction = "com.welretix.digitalrecorder.Refresh";
    public static String updateAction = "com.welretix.digitalrecorder.Update";

    public static String reportKey;
    public static String shareKey;
    // a placeholder: the app's own Dropbox key stays hidden in the code, undecoded
    public static String dropboxAppKey = "placeholder";

    public static boolean initialized = false;
    private static String licenseKey;
    public static AdRequest adRequest;
    public static String lastError = "";
    public static BillingHelper billingHelper;
    public static String lastFilename = "";
    public static boolean isRecording = false;
    public static String playingPath = "";
    public static int savedVersion = 0;

    public static DriveClient driveClient;
    public static Analytics tracker;
    public static DriveResourceClient driveResourceClient;

    public static final String[] languages={"system","ar","bn","de","en","es","fr","hi","it","iw","ja","jv","ko","nl","pl","pt","ru","sv","tr","vi","zh_CN","zh_TW"};


    private static boolean dirty=false;
    private static boolean debuggable=true;
    private static boolean checked=false;
    private static boolean premium=false;
    private static boolean verified=false;
    private static boolean enabled=true;
    private static boolean pending=false;

    public static int signatureHash;

    public static Analytics getTracker(){return tracker;}
    public static boolean isPremium() {
        debugLog();
        return premium;
    }

    public static void setPremium() {
        App.premium=true;
        debugLog();
    }




    public static Analytics analytics;

    public static void markDirty() {
        dirty=true;
    }

    public static boolean isDebuggable() {
        return debuggable;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) > 0;
        appContext = getApplicationContext();
        debugLog();

        Preferences.setPreferences(PreferenceManager.getDefaultSharedPreferences(this));
        analytics = new Analytics(this);
        tracker = analytics;

        packageName = getApplicationContext().getPackageName();
        defaultPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Digital Recorder/";

        stopAction=packageName+".StopRec";
        refreshAction=packageName+".Refresh";
        updateAction=packageName+".Update";
        String lk1=decrypt("xjWYwHMf+i5pdQaod/NXdV3ht7YORFVpyJlkl2RQ");
        String lk2=unscramble(lk1+"r8gMTIBCOKAAkEssV531BGTQ0jAvQKCkgeBgIwAUQJCRAXFJQeBCwYGxk5qJgkNujHBjID");
        String lk4=decrypt("smQvTASqKEF0Rg9htooi3yaAdrPbS3ce+YvgpBwPP8aA4Swi9Y4e9U7sCYNt4fjuD2Vldylz9oOgOw==");
        String lk3=unscramble("MgHNcqZbP1rr1dU1kqSgF1VqC6GeIww+05H625GHFx"+lk4);
        String lk6=lk2+lk3;
        String lk70=decrypt("hrE5Kd7CJZVwin9ZAfimxCEQXK9ZaIckARg=");
        String lk7a=lk70+"UjIPe6OfAJ0o+DcZKP3W6zT6SOBCtYWpMFVhCsHRaguMkQb5GhVgmgiT8VtN+tjcKRLlgtG/KI";
        String lk7b=unscramble(lk7a);
        String lk7c=unscramble(decrypt("vScwI2lFR2noMd86VVRsUmbuXuO1aKW63XK+439UvsaKBoLY0d3pixmZdGKhyqcaES5SYhGOByvDD6NUGzT8yl+c2H0pgqSZKGRwQOZd9XXSvp3AeLgbMWqeqTE="));
        String lk7=lk7b+lk7c;
        licenseKey=lk6+lk7;
        reportKey =decrypt("iUFI01rvervElMv68j25");
        shareKey=unscramble("aoiekh")+ decrypt("j3RQv4o8BgBw");

        //adjunta un anuncio
        adRequest = new AdRequest.Builder().build();


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {



            // Create the NotificationChannel
            CharSequence name = getString(R.string.notification);
            String CHANNEL_ID=getString(R.string.notification);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this



            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(this.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(mChannel);


            CHANNEL_ID="notification";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    CHANNEL_ID,
                    NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManagerN = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManagerN.createNotificationChannel(channel);

        }




    }

    public static String getPremiumTag(){return "premium";}

    public static void debugLog(){
        if (debuggable) {
            appContext.getString(R.string.LOG_TAG);
        }
    }


    private static String ivSeed, keySeed;

    static {
        ivSeed = unscramble("-P.9w&rV");
        keySeed=unscramble("0J(^Ta'qci")+unscramble("RuLa*P9fBv");

    }

    public static void checkPermissions() {
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            ensureDirectory();
        }
    }

    public static void setupInternalStorage(Activity activity) {
        ensureDirectory();
        showWarningDialog(activity);
    }

    public static void reloadPreferences() {
        Preferences.setPreferences(PreferenceManager.getDefaultSharedPreferences(appContext));
    }

    public static boolean handleFirstRun() {
        if(Preferences.isFirstRun()){
            Preferences.clearFirstRun();
            ensureDirectory();
            return true;
        }
        return false;
    }



    private static long startTime=0;
    public static Context getContext() {
        return appContext;
    }
    public static long getStartTime() {
        return startTime;
    }
    public static String getLicenseKey() {
        return licenseKey;
    }

    public static String getFileExtension(){
        String extension="";
        String ss="";
        debugLog();
        // Format values: 1 = 3GP, 2 = MPEG-4, 3/4 = AMR, 6 = AAC, 14 = WAV, 15 = MP3
        switch (Preferences.getFormat()) {
            case 14:
                extension="wav";
                break;
            case 3:
            case 4:
                extension="amr";
                break;
            case 1:
                extension="3gp";
                break;
            case 2:
                extension="mp4";
                break;
            case 6:
                extension="aac";
                break;
            case 15:
                extension="mp3";
                break;
        }


        switch (Preferences.getFormat()) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:





                String[] enc = appContext.getResources().getStringArray(R.array.Encoder);
                String[] enc2 = appContext.getResources().getStringArray(R.array.EncoderValues);
                ss=enc[Preferences.getEncoder()]+" - ";

                break;


            case 15:
                ss=Preferences.getBitrate()+" Kbps - ";
                ss=ss+Preferences.getSampleRate()+" Hz - ";
                break;

            case 14:
                ss=Preferences.getSampleRate()+" Hz - ";
                break;
        }
        ss=ss+extension.toUpperCase();

        return ss;
    }


    /**
     * Converts given duration from seconds to friendly formatted string
     */
    public static String formatDuration(int duration) {
        int s = duration % 60;
        int m = (duration % 3600) / 60;

        return (m < 10 ? "0" : "") + m +
                ":" +
                (s < 10 ? "0" : "") + s;
    }

    /**
     * Converts given size from bytes to friendly formatted string
     */
    public static String formatSize(long size) {
        if (size < 1000) return size + " B";
        int exp = (int) (Math.log(size) / Math.log(1000));
        String pre = "" + "kMGTPE".charAt(exp - 1);
        return String.format(Locale.getDefault(), "%.1f %sB", size / Math.pow(1000, exp), pre);
    }

    /**
     * Determine whether RecordingService is currently running
     */
    public static boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals(packageName + ".RecordingService")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Converts given timestamp to friendly formatted time
     */
    public static String formatTime(String stimestamp) {
        long timestamp = 0;
        String format = Preferences.isTimeEnabled() ? "k:mm" : "h:mm a";

        try {
            timestamp = Long.parseLong(stimestamp);
            return DateFormat.format(format, timestamp).toString();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Shares an audio record with other apps
     */
    public static void shareFile(String recording, Context context) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + recording));
        intent.setType("audio/*");
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)));
    }

    /**
     * Sends a refresh request to this application
     */
    public static void broadcastRefresh() {
        debugLog();
        try {
            Intent intent = new Intent();
            intent.setAction(refreshAction);
            appContext.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a recording state update to this application
     */
    public static void updateState() {
        debugLog();
        try {
            Intent intent = new Intent();
            intent.setAction(updateAction);
            appContext.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a stop request to this application
     */
    public static void broadcastStop() {
        debugLog();
        try {
            Intent intent = new Intent();
            intent.setAction(stopAction);
            appContext.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Confirms delete audio record with user
     */
    public static void confirmDelete(final Context context, final String path) {
        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.delete)
                .setMessage(R.string.dialog_delete_title)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteRecord(path);
                        broadcastRefresh();
                        ((Activity) context).finish();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        broadcastRefresh();
                    }
                })
                .create().show();
    }

    /**
     * Deletes file from storage and records from DB
     */
    public static boolean deleteRecord(String SSpath) {
        boolean deleted=false;
        String path=Preferences.getSavePath()+SSpath;
        File file = new File(path);
        String filename = file.getName();
        RecordingDatabase dbHelper=new RecordingDatabase(App.getContext());
        RecordingInfo item = dbHelper.findByFilename(filename);

        if(!item.locked) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete("recordings", "ID = ?",
                    new String[]{String.valueOf(item.id)});
            try {
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            deleted = file.delete();
            debugLog();
        }
        dbHelper.close();
        return deleted;
    }

    /**
     * Opens an audio record for playback
     */
    public static void playRecording(Recording item) {

        if(item.path==null){
            return;
        }

        String path=item.path;

        File file = new File(path);
        if (!file.exists()) {
            Toast.makeText(App.getContext(), R.string.error_in_file, Toast.LENGTH_SHORT).show();
            return;
        }

        RecordingDatabase dbHelper=new RecordingDatabase(App.getContext());
        debugLog();
        RecordingInfo recordingInfo = dbHelper.findByFilename(item.fileName);
        if (!recordingInfo.id.equals("")) {
            recordingInfo.isNew = false;
            dbHelper.updateRecord(recordingInfo);
            debugLog();
            broadcastRefresh();
        }
        dbHelper.close();
        try {
            if (Preferences.isExternalStorage()) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.fromFile(new File(Preferences.getSavePath()+file.getName()));
                String url = uri.toString();
                debugLog();
                String extension = MimeTypeMap.getFileExtensionFromUrl(url);
                String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                intent.setDataAndType(uri, type);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(intent);
            } else {
                Intent intent = new Intent(appContext, AudioPlayer.class);
                Bundle bundle = new Bundle();
                bundle.putString(appContext.getString(R.string.PREF_PATH), path);
                intent.putExtras(bundle);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openFaq() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        browserIntent.setData(Uri.parse("http://www.vendor.example/site/?page_id=71#faq"));
        appContext.startActivity(browserIntent);
    }

    /**
     * Determines whether the item's decrypted owner list shares an
     * account with the Google accounts on this device
     */
    public static boolean isOwnedByAccount(Purchase item)
    {
        boolean result = false;
        String owner = decrypt(item.encryptedAccount);
        String name = App.getGoogleAccounts();
        String[] array1 = name.split(",");
        String[] array2 = owner.split(",");
        for(String a1 : array1)
        {
            for(String a2 : array2)
            {
                if(a1.equals(a2))
                {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Verifies the purchase's signature against the license key and its
     * payload against the accounts of this device
     */
    public static boolean verifyPurchase(Purchase purchase) {
        try {
            java.security.Signature signature = java.security.Signature.getInstance("SHA1withRSA");
            signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(getLicenseKey(), Base64.DEFAULT))));
            signature.update(purchase.originalJson.getBytes("UTF8"));
            return signature.verify(Base64.decode(purchase.signature, Base64.DEFAULT))
                    && isOwnedByAccount(purchase);
        } catch (Exception e) {
            debugLog();
            return false;
        }
    }

    private static String md5(String str)
            throws NoSuchAlgorithmException{


        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        byte[] messageDigestMD5 = messageDigest.digest(str.getBytes());
        // convert the byte to hex format
        BigInteger bigInt =new BigInteger(1,messageDigestMD5);
        String text= bigInt.toString(16);
        return text;
    }

    private static String decrypt(String text1) {
        String key = ivSeed + unscramble("2xMNY@tW");
        String text = (text1);
        if (text == null) return "";
        if (text.equals("")) return "";
        String result = null;
        try {
            SecretKeySpec secretKey = new SecretKeySpec(md5(keySeed + unscramble("ZwNND<%``u")).getBytes(), "AES");
            IvParameterSpec iv = new IvParameterSpec(key.getBytes());
            Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            result = new String(cipher.doFinal(Base64.decode(text.getBytes(), Base64.NO_WRAP)), "UTF8");
        } catch (Exception e) {
            try {
                throw new Exception(e.getMessage());
            } catch (Exception e1) {
                debugLog();
            }
        }
        return result;
    }

    public static String encrypt(String text1) {
        String key = ivSeed + unscramble("2xMNY@tW");
        String text = (text1);
        if (text == null) return "";
        if (text.equals("")) return "";
        String result = null;
        try {
            SecretKeySpec secretKey = new SecretKeySpec(md5(keySeed + unscramble("ZwNND<%``u")).getBytes(), "AES");
            IvParameterSpec iv = new IvParameterSpec(key.getBytes());
            Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
            result = new String(Base64.encode(cipher.doFinal(text.getBytes("UTF8")), Base64.NO_WRAP), "UTF8");
        } catch (Exception e) {
            try {
                throw new Exception(e.getMessage());
            } catch (Exception e1) {
                debugLog();
            }
        }
        return result;
    }

    /**
     * Swaps each byte pair, then mirrors the odd positions
     */
    private static String unscramble(String str) {
        byte[] data = null;
        try {
            data = str.getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        byte[] temp1 = new byte[data.length];
        byte[] newData = new byte[data.length];
        for (int x = 0; x < data.length; x += 2) {
            temp1[x] = data[x + 1];
            temp1[x + 1] = data[x];
        }
        for (int x = 0; x < data.length; x++) {
            if (x % 2 != 0) {
                newData[x] = temp1[data.length - x];
            } else {
                newData[x] = temp1[x];
            }
        }
        try {
            str = new String(newData, "UTF8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            str = null;
        }
        return str;
    }

    public static String getGoogleAccounts() {
        AccountManager accountManager = AccountManager.get(appContext);
        Account[] accounts = accountManager.getAccounts();
        String possibleEmail = "";
        try {
            for (int i = 0; i < accounts.length; i++) {
                Account account = accounts[i];
                if (account.type.equals("com.google")) {
                    if (possibleEmail.equals("")) {
                        possibleEmail += accounts[i].name;
                    } else {
                        possibleEmail += ","
                                + accounts[i].name;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return possibleEmail;
    }

    public static String updateOwnerToken(String path, String account) {

        String trimmedPath = path.substring(0, path.lastIndexOf('.'));
        String extension = path.substring(path.lastIndexOf('.'), path.length());
        String[] tokens = trimmedPath.split("_");
        debugLog();
        String rpath="";
        String locksTag="0";
        if(tokens.length==6){
            rpath = tokens[0] + "_" + Base64.encodeToString(account.getBytes(), Base64.NO_WRAP).replace('/', '-') + "_" + tokens[2] + "_" + tokens[3] + "_" + tokens[4] + "_" + tokens[5] + "_" + locksTag + extension;
        }

        if(tokens.length==7){
            rpath = tokens[0] + "_" + Base64.encodeToString(account.getBytes(), Base64.NO_WRAP).replace('/', '-') + "_" + tokens[2] + "_" + tokens[3] + "_" + tokens[4] + "_" + tokens[5] + "_" + tokens[6] + extension;

        }

        debugLog();
        String default_path = Preferences.getSavePath();
        File from = new File(default_path, path);
        File to = new File(default_path, rpath);
        if (from.exists()) {
            from.renameTo(to);
        }
        return to.getName();
    }


    public static String updateLockToken(String path, boolean lockState) {
        String trimmedPath = path.substring(0, path.lastIndexOf('.'));
        String extension = path.substring(path.lastIndexOf('.'), path.length());
        String[] tokens = trimmedPath.split("_");
        debugLog();
        String rpath="";
        String locksTag="1";
        if(!lockState){
            locksTag="0";
        }
        if(tokens.length!=7&&tokens.length!=6){
            return path;
        }
        rpath = tokens[0] + "_" + tokens[1] + "_" + tokens[2] + "_" + tokens[3] + "_" + tokens[4] + "_" + tokens[5]+ "_" + locksTag + extension;
        File from = new File(Preferences.getSavePath(), path);
        File to = new File(Preferences.getSavePath(), rpath);
        if (from.exists()) {
            from.renameTo(to);
            debugLog();
            return to.getName();
        }
        return path;
    }

    /**
     * Finds the appropriate sample rate to use for recording with
     * the current encoder output format settings
     */
    public static int findSupportedSampleRate() {
        int[] sampleRates = { 44100, 22050, 16000, 11025, 8000 };
        for (int mSampleRate : sampleRates) {
            int channelCount = Preferences.getStereo().equals("Stereo")?
                    AudioFormat.CHANNEL_IN_STEREO:AudioFormat.CHANNEL_IN_MONO;
            int bufferSize = AudioRecord
                    .getMinBufferSize(mSampleRate, channelCount,
                            AudioFormat.ENCODING_PCM_16BIT);
            if (bufferSize > 0) {
                return mSampleRate;
            }
        }
        return 0;
    }

    /**
     * Toggles between start and stop recording
     */
    public static void toggleService(){
        if (isServiceRunning()) {
            appContext.stopService(new Intent(appContext, RecordingService.class));
        } else {
            appContext.startService(new Intent(appContext, RecordingService.class));
        }
        updateWidget();
    }

    /**
     * Updates app widget to reflect the recording service status
     */
    public static void updateWidget() {
        AppWidgetManager manager = AppWidgetManager.getInstance(appContext);
        RemoteViews rv = new RemoteViews(appContext.getPackageName(), R.layout.widget);
        ComponentName componentName = new ComponentName(appContext, Widget.class);

        if (isServiceRunning()) {
            rv.setImageViewResource(R.id.buttonw, R.drawable.ic_mic_red);
        } else {
            rv.setImageViewResource(R.id.buttonw, R.drawable.ic_mic);
        }
        manager.updateAppWidget(componentName, rv);
    }

    /**
     * Schedules the main activity to start shortly and exits the process
     */
    public static void restartApp(Context context) {
        Intent startActivity = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                startActivity, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC,
                System.currentTimeMillis() + 200, pendingIntent);
        System.exit(2);
    }

    /**
     * Determines application version string
     */
    public static String getVersion() {
        String version = "V-" + "0.0";

        try {
            version = appContext.getPackageManager().
                    getPackageInfo(appContext.getPackageName(), 0).versionName;
            version += "(" + appContext.getPackageManager().
                    getPackageInfo(appContext.getPackageName(), 0).versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "V-" + version;
    }

    public static void loadSavedVersion() {
        savedVersion = Preferences.prefs.getInt("savedVersion", 0);
    }

    public static int getVersionCode() {
        try {
            return appContext.getPackageManager().
                    getPackageInfo(appContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Shows what is new in this version once, then goes on to the main screen
     */
    public static void showUpdateInfo(final Init activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(activity.getString(R.string.whats_new, getVersion()))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        savedVersion = getVersionCode();
                        Preferences.prefs.edit().putInt("savedVersion", savedVersion).commit();
                        activity.proceedToMain();
                    }
                })
                .create().show();
    }

    /**
     * Ensures record storage directory exists and creates it if not
     */
    public static void ensureDirectory()
    {
        File dir = new File(Preferences.getSavePath());
        debugLog();
        debugLog();
        if ((!dir.exists() || !dir.isDirectory()) && !dir.mkdirs()) {
            showToastOnMain(appContext.getString(R.string.failed_to_create_directory));
        }else{
            File nomedia = new File(Preferences.getSavePath() + ".nomedia");
            if (!nomedia.exists()) {
                try {
                    nomedia.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    showToastOnMain(appContext.getString(R.string.failed_to_create_directory) + "2");
                }
            }
        }
    }

    /**
     * Shows a toast message on the application's main thread
     */
    private static void showToastOnMain(final String text) {
        Handler handler = null;
        try {
            final Context context = appContext;
            handler = new Handler(context.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, context.getString(R.string.app_name) + ": " +
                            text, Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String toggleLock(String arg) {

        RecordingDatabase dbHelper = new RecordingDatabase(App.getContext());
        RecordingInfo fileRecord = dbHelper.findById(arg);
        String result="";
        if (!fileRecord.id.equals("")) {
            boolean lockedState=fileRecord.locked;
            lockedState=!lockedState;
            fileRecord.locked=lockedState;
            result=updateLockToken(fileRecord.fileName,lockedState);
            fileRecord.fileName=result;
            dbHelper.updateRecord(fileRecord);
            debugLog();
            broadcastRefresh();
        }
        dbHelper.close();
        return result;
    }

    public static String createFileName(){
        long currentTimestamp = (new Date()).getTime();
        String extension="";



        String name="";

        switch (Preferences.getFormat()) {
            case 14:
                extension=".tmp";
                break;
            case 3:
            case 4:

                extension=".amr";
                break;
            case 1:
                extension=".3gp";
                break;
            case 2:
                extension=".mp4";
                break;

            case 6:
                extension=".aac";
                break;

            case 15:
                extension=".mp3";
                break;


        }
        name+= DateFormat.format("yyyy-MM-dd-hh-mm-a", currentTimestamp);

        name = name + "__" + String.valueOf(currentTimestamp)+"_"+Preferences.getBitrate()+"_"+Preferences.getSampleRate()+"_"+Preferences.getStereo()+"_0"+extension;
        return name;
    }

    public static void showWarningDialog(Activity activity) {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.warning))
                .setMessage(String.format(appContext.getString(R.string.recordings_on_private_will_be_deleted)
                        ,appContext.getResources().getStringArray(R.array.storageType)[0]))
                .setPositiveButton(android.R.string.ok, null);

        builder.create().show();
    }


    public static void loadSignature(){
        try {
            PackageInfo pi = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] sigs = pi.signatures;
            signatureHash = sigs[0].hashCode();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
    public static int getExpectedSignature(){
        return Integer.parseInt("216222985");
    }

    public static void showInvalidSignature(final Activity activity){
        analytics.sendEvent("Signature","Signature does not match");
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setIcon(android.R.drawable.ic_dialog_alert);
        dialog.setTitle("Invalid Signature");
        dialog.setMessage("Please download from "+appContext.getString(R.string.GOOGLE_PLAY));

        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + App.packageName));
                    activity.startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                activity.finish();
            }

        });

        dialog.show();
    }
}
