/*
 * Decides how the app starts before it opens the main screen. On the first run it asks for any
 * missing audio and storage permissions with request code 4, and onRequestPermissionsResult then
 * goes on to the next step. On later runs it goes straight to that step, which has two cases. If a
 * lock pattern is stored, LockPatternActivity checks it with request code 5, and only RESULT_OK
 * opens MainActivity. Otherwise startBillingSetup builds the shared App.billingHelper, registers a
 * purchases-updated receiver and queries the inventory; the inventory callback can mark the app
 * premium and then calls proceedToMain, which compares version codes.
 */
package com.welretix.digitalrecorder.Activities;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.welretix.digitalrecorder.App;
import com.welretix.digitalrecorder.R;
import com.welretix.digitalrecorder.iab.IabBroadcastReceiver;
import com.google.android.gms.ads.MobileAds;

import haibison.android.lockpattern.LockPatternActivity;

import java.util.ArrayList;
import java.util.List;

import unnamed.BillingHelper;
import unnamed.ErrorDetail;
import unnamed.Inventory;
import unnamed.Preferences;
import unnamed.Purchase;
import unnamed.RecordingException;

public class Init extends Activity implements IabBroadcastReceiver.IabBroadcastListener{

    /**
     * Set only after billing setup succeeds, so it stays null on the pattern path and when setup
     * fails; onDestroy relies on that null.
     */
    IabBroadcastReceiver broadcastReceiver;
    /**
     * One listener is shared by the first inventory query and by refreshInventory, so each
     * successful reload ends in proceedToMain.
     */
    BillingHelper.InventoryCallback inventoryListener = new BillingHelper.InventoryCallback() {
        @Override
        public final void onInventoryLoaded(ErrorDetail errorDetail, Inventory inventory) {
            // App.billingHelper is a shared static; if it has been cleared by the time the query
            // answers, the callback does nothing.
            if (App.billingHelper == null) {
                return;
            }
            if (errorDetail.isFailure()) {
                new StringBuilder("Failed to query inventory: ").append(errorDetail);
                return;
            }
            // The premium item is looked up by the key from App.getPremiumTag(); a missing or
            // unverified purchase still opens the app, just without premium.
            Purchase purchase = inventory.purchaseMap.get(App.getPremiumTag());
            if (purchase == null || !App.verifyPurchase(purchase)) {
                proceedToMain();
                return;
            }
            // Premium is set before proceedToMain because MainActivity reads App.isPremium() in
            // its onCreate to hide the upgrade item and the ad.
            App.setPremium();
            proceedToMain();

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean first = App.handleFirstRun();
        App.checkPermissions();
        if (first) {
            // Runtime permission checks only exist from API 23, so older devices skip this block.
            if (Build.VERSION.SDK_INT >= 23) {
                int audiopermission = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.RECORD_AUDIO);

                int writepermission = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                boolean ok = true;
                List<String> permissions = new ArrayList<>();
                // Only permissions not yet granted go into the request. For example, if audio is
                // granted and storage is not, the dialog asks for storage alone.
                if(audiopermission!= PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.RECORD_AUDIO);
                }

                if (writepermission != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                if(!permissions.isEmpty()){
                    // request code 4 is answered in onRequestPermissionsResult
                    ActivityCompat.requestPermissions(this,
                            permissions.toArray(new String[permissions.size()]),
                            4);
                    ok = false;
                }

                if (ok) {
                    App.checkPermissions();
                } else {
                    App.checkPermissions();
                }
            }
        }
        else {
            // A stored pattern equal to the initial default string means no lock has been set; any
            // other value is treated as a pattern to confirm.
            if (!Preferences.getPattern().equals(getString(R.string.PREF_PATTERN_INI))) {
                // LockPatternActivity takes the pattern to compare as a char array in
                // EXTRA_PATTERN.
                char[] pattern = Preferences.getPattern().toCharArray();
                Intent it = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, this,
                        LockPatternActivity.class);
                it.putExtra(LockPatternActivity.EXTRA_PATTERN, pattern);
                // request code 5 confirms the lock pattern
                startActivityForResult(it, 5);
                App.tracker.sendScreenView("Init");
            } else {
                // With no lock pattern, billing setup runs and its callbacks decide when
                // MainActivity opens.
                startBillingSetup();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the pattern check is handled here. Cancel, failure and forgot-pattern all close the
        // app without opening MainActivity.
        if (requestCode == 5) {
            switch (resultCode) {
                case Activity.RESULT_CANCELED:
                    finish();
                    break;

                case LockPatternActivity.RESULT_FAILED:
                    // The user failed to enter the right pattern
                    finish();
                    break;

                case LockPatternActivity.RESULT_FORGOT_PATTERN:
                    finish();
                    break;

                case Activity.RESULT_OK:
                    // On a confirmed pattern MainActivity opens directly, so this path skips
                    // billing setup and the version comparison in proceedToMain.
                    Intent it = new Intent(this, MainActivity.class);
                    startActivity(it);
                    finish();
                    break;
            }// switch
        }
    }

    /**
     * Opens MainActivity only when the stored version equals the running version code; otherwise
     * it shows the update info and this activity stays open.
     */
    public final void proceedToMain() {
        // A savedVersion of 0 is taken to mean it has not been loaded yet, so it is read once
        // before the comparison.
        if (App.savedVersion == 0) {
            App.loadSavedVersion();
        }
        if (App.savedVersion == App.getVersionCode()) {
            Intent it = new Intent(this, MainActivity.class);
            startActivity(it);
            // Finishing here keeps Back in MainActivity from returning to this startup screen.
            finish();
        } else {
            App.showUpdateInfo(this);
        }
    }

    private void startBillingSetup() {
        // Ads are initialised on this path before MainActivity loads App.adRequest.
        MobileAds.initialize(this);
        // The helper is stored in the shared App field so MainActivity can reuse it for the
        // purchase flow and for activity results.
        App.billingHelper = new BillingHelper(this, App.getLicenseKey());
        App.billingHelper.startSetup(new BillingHelper.SetupCallback() {
            @Override
            public void onSetupFinished(ErrorDetail errorDetail) {
                // Failed setup still opens the app, so billing trouble never blocks access; it
                // only leaves premium unchanged.
                if (!errorDetail.isSuccess() || App.billingHelper == null) {
                    proceedToMain();
                    return;
                }
                // This activity is the listener, so each purchases-updated broadcast calls
                // refreshInventory.
                broadcastReceiver = new IabBroadcastReceiver(Init.this);
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                registerReceiver(broadcastReceiver, broadcastFilter);


                try {
                    App.billingHelper.queryInventoryAsync(inventoryListener);
                } catch (RecordingException e) {
                    // The query could not be started; ignored.
                }
            }
        });
    }

    // Called when the billing broadcast reports changed purchases
    @Override
    public final void refreshInventory() {

        try {
            // Uses the same inventoryListener as the first query, so a broadcast that loads
            // successfully runs the premium check and proceedToMain again.
            App.billingHelper.queryInventoryAsync(inventoryListener);
        } catch (RecordingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver exists only if billing setup succeeded, so unregistering is guarded by the
        // null check.
        if (broadcastReceiver != null) unregisterReceiver(broadcastReceiver);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 4: {
                App.checkPermissions();

                // An empty result means the request was interrupted; the per-permission handling
                // is skipped and the flow goes straight to the pattern or billing step below.
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        // When audio was part of this answer, storage is checked again. If it is
                        // still denied, storage is asked for again, either after a rationale
                        // dialog or at once, and with code 4, so that answer also returns to this
                        // method.
                        if(permissions[i].equals(Manifest.permission.RECORD_AUDIO)) {
                            App.checkPermissions();
                            //check permission
                            int writepermission = ContextCompat.checkSelfPermission(this,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            if (writepermission != PackageManager.PERMISSION_GRANTED) {
                                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    //show alert dialog
                                    AlertDialog.Builder ad = new AlertDialog.Builder(this);
                                    ad.setTitle(getString(R.string.system_permissions));
                                    ad.setMessage(getString(R.string.app_name) +" " + getString(R.string.access_storage));
                                    ad.setPositiveButton(R.string.show, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                            ActivityCompat.requestPermissions(Init.this, permissions, 4);
                                        }
                                    });
                                    AlertDialog adb = ad.create();
                                    adb.show();

                                }
                                else {
                                    // No explanation needed, we can request the permission.
                                    String[] storagePermission = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                    ActivityCompat.requestPermissions(this, storagePermission, 4);
                                }
                            }
                        }
                        if(permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                //Permission granted
                                App.checkPermissions();
                            } else {
                                App.checkPermissions();
                                // external storage selected
                                if (Preferences.getStorageType() == 1) {
                                    Preferences.resetStorageType();
                                    App.ensureDirectory();
                                    App.showWarningDialog(this);
                                }
                            }
                        }
                    }
                }
                // After the permission answer, this is the same choice between a pattern check and
                // billing setup that onCreate makes on later runs.
                if (!Preferences.getPattern().equals(Init.this.getString(R.string.PREF_PATTERN_INI))) {
                    char[] pattern = Preferences.getPattern().toCharArray();
                    Intent it = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, this,
                            LockPatternActivity.class);
                    it.putExtra(LockPatternActivity.EXTRA_PATTERN, pattern);
                    startActivityForResult(it, 5);
                    App.tracker.sendScreenView("Init");
                } else {
                    startBillingSetup();
                }
            }
        }
    }

}
