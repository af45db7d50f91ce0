/*
 * Builds the header-based settings screen of the recorder and its five preference fragments
 * (audio, display, file, more, about), each loaded from its own XML resource. The activity puts a
 * shared static toolbar above the preference list and, for non-premium users, a banner ad below
 * it. Each fragment retitles that toolbar in its onResume. Fragments start outside flows (Drive
 * folder picker, Drive connection resolution, lock pattern creation, directory picker) through the
 * activity's startActivityForResult, and onActivityResult sends each result, by request code, into
 * Preferences and back into the fragments' static refresh methods. The file fragment also links a
 * Dropbox account through an OAuth round trip, using a static flag that outlives the trip away
 * from the screen.
 */
package com.welretix.digitalrecorder.Activities;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.welretix.digitalrecorder.App;
import com.welretix.digitalrecorder.R;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.users.FullAccount;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.OpenFileActivityBuilder;

import haibison.android.lockpattern.LockPatternActivity;

import java.util.ArrayList;
import java.util.List;

import unnamed.DropboxAccountTask;
import unnamed.DropboxTokenStore;
import unnamed.LanguageSettings;
import unnamed.Preferences;

/**
 * Menu settings
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity {

    private static final String logTag = "SettingsActivity";
    /**
     * Shared by the activity and the file fragment. Each Drive click builds a new client into this
     * field, its callbacks read it back, and onActivityResult reconnects it for request code 3. So
     * it must hold the client that started the current Drive flow; starting a second flow replaces
     * the first client.
     */
    public static GoogleApiClient googleApiClient;
    /**
     * Back button in toolbar
     */
    private static Toolbar toolbar;
    /**
     * Created in onCreate so it exists before onPostCreate decides whether to load and attach it;
     * the lifecycle methods below forward resume, pause and destroy to it.
     */
    private AdView adView;

    /**
     * Keeps a preference's summary in sync with its value
     */
    private static Preference.OnPreferenceChangeListener summaryUpdater = new Preference.OnPreferenceChangeListener() {

        // Always returns true, so the framework stores every new value; the listener only mirrors
        // it in the summary. newValue must be non-null because toString() is called on it.
        // Example: with entry values ["a","b"] and entries ["Alpha","Beta"], the value "b" gives
        // index 1 and the summary "Beta". A value not in the list, such as the empty default used
        // by the fragments, gives index -1 and clears the summary.
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            String stringValue = newValue.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue matches against the stored entry values, not the displayed
                // entries, and returns -1 when nothing matches.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);

            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            return true;
        }
    };

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Insert the toolbar above the preference list
        LinearLayout content = (LinearLayout) (findViewById(android.R.id.list))
                .getParent().getParent().getParent();
        // Inflated with attachToRoot false so it can be inserted at a chosen position below. The
        // content view is taken as the list's third ancestor and cast to LinearLayout, which
        // relies on the structure of the PreferenceActivity layout. The toolbar goes into the
        // static field so every fragment's onResume can change its title and logo.
        toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar_settings, content, false);

        // Setup toolbar
        toolbar.setTitle(R.string.settings);
        toolbar.setLogo(R.drawable.ic_settings_black_24dp_alpha);
        // Index 0 puts the toolbar above the preference list; the ad view added later without an
        // index goes to the end, below the list.
        content.addView(toolbar, 0);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() returns to the activity below in the back stack, unlike the home menu
                // item, which navigates up through NavUtils.
                finish();
            }
        });

        // Premium users get no ad: the view is hidden and never added to the layout. Otherwise the
        // shared request in App.adRequest is loaded and the banner is appended after the list.
        if (App.isPremium()) {
            adView.setVisibility(View.GONE);
        } else {
            adView.loadAd(App.adRequest);
            content.addView(adView);
        }
    }

    @Override
    public void onResume() {
        // Ad lifecycle calls follow the activity's own, so the banner resumes here after the
        // superclass and pauses in onPause before it.
        super.onResume();
        if (adView != null)
            adView.resume();
    }

    @Override
    public void onPause() {
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The ad view is destroyed before the superclass teardown runs.
        if (adView != null)
            adView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the ad view is set up here. The headers are built during super.onCreate through
        // onBuildHeaders, and the toolbar is added later in onPostCreate.
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        adView.setAdSize(AdSize.BANNER);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        // A view the framework already created is returned unchanged; only a null result falls
        // through to the AppCompat substitution.
        View result = super.onCreateView(name, context, attrs);
        if (result != null) return result;
        // Below API 21 the five listed tag names are replaced by their AppCompat versions so they
        // take the app's tint. Any other name, or any API level from 21 on, returns null and lets
        // the inflater build the platform view.
        if (Build.VERSION.SDK_INT < 21) {
            // Use tinted AppCompat widgets before Lollipop
            switch (name) {
                case "EditText":
                    return new AppCompatEditText(this, attrs);
                case "Spinner":
                    return new AppCompatSpinner(this, attrs);
                case "CheckBox":
                    return new AppCompatCheckBox(this, attrs);
                case "RadioButton":
                    return new AppCompatRadioButton(this, attrs);
                case "CheckedTextView":
                    return new AppCompatCheckedTextView(this, attrs);
            }
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request codes match the launches elsewhere in this file: 1 is the Drive folder picker, 5
        // the lock pattern creator, 6 the FileDialog directory picker, and 3 the Drive connection
        // resolution handled further down.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    // The picker returns the chosen folder's DriveId. Its metadata is fetched
                    // asynchronously to get the title, and both values are saved only if that
                    // lookup succeeds, so a failed lookup leaves the previous folder as the
                    // target.
                    final DriveId driveId = data.getParcelableExtra(OpenFileActivityBuilder.EXTRA_RESPONSE_DRIVE_ID);
                    driveId.asDriveFolder().getMetadata(googleApiClient).setResultCallback(new ResultCallback<DriveResource.MetadataResult>() {
                        @Override
                        public void onResult(DriveResource.MetadataResult result) {
                            if (result.getStatus().isSuccess()) {
                                // The encoded id is kept as the drive path and the title
                                // separately as the display name.
                                Preferences.setDrivePath(driveId.encodeToString());
                                Preferences.setDriveName(result.getMetadata().getTitle());
                            }
                        }
                    });
                }
                break;
            case 6:
                if (resultCode == RESULT_OK) {
                    // The chosen directory becomes the save path; App.ensureDirectory and
                    // App.broadcastRefresh then run before the file fragment's storage summary is
                    // rebuilt from the new path. That static refresh works because the file
                    // fragment, which launched this picker, has already assigned its preferences.
                    Preferences.setSavePath(data.getStringExtra("RESULT_PATH"));
                    App.ensureDirectory();
                    App.broadcastRefresh();
                    FilePreferenceFragment.refreshSummaries();
                }
                break;
            case 5:

                if (resultCode == RESULT_OK) {
                    // The pattern arrives as a char array and is stored as a String. A cancelled
                    // or failed creation stores the PREF_PATTERN_INI string instead, which
                    // refreshPatternPreference shows as unlocked.
                    char pattern[] = data.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN);
                    Preferences.setPattern(new String(pattern));
                    MorePreferenceFragment.refreshPatternPreference();
                } else {
                    Preferences.setPattern(getString(R.string.PREF_PATTERN_INI));
                    MorePreferenceFragment.refreshPatternPreference();
                }

                break;

        }

        // Everything below, including the reconnect for request code 3, runs only when
        // App.billingHelper is non-null.
        if (App.billingHelper == null)
            return;

        // Give the helper a chance to handle the result first
        if (!App.billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            // The superclass sees the result only when the billing helper did not consume it.
            super.onActivityResult(requestCode, resultCode, data);
        }

        // Request code 3 comes from startResolutionForResult in the Drive connection-failure
        // handlers. Once the problem is resolved, the same static client connects again, so its
        // onConnected callback carries on with the picker or folder creation it was built for.
        if (requestCode == 3 && resultCode == RESULT_OK) {
            googleApiClient.connect();
        }
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {

        // Whitelist of the fragments the headers may open. Any other name returns false and the
        // framework refuses to instantiate it, so a new fragment class must be added here as well
        // as to the headers resource.
        if (AudioPreferenceFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (DisplayPreferenceFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (FilePreferenceFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (MorePreferenceFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (AboutPreferenceFragment.class.getName().equals(fragmentName)) {
            return true;
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home button goes to the parent activity declared for this one instead of only
        // finishing.
        if (id == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    @TargetApi(11)
    public void onBuildHeaders(List<Header> target) {
        // Runs during super.onCreate; each header in pref_headers names a fragment that
        // isValidFragment must accept.
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    /**
     * Audio preferences
     */
    public static class AudioPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * These list preferences are cached in onCreate and read by updateDependentPreferences,
         * which must not run before they are assigned.
         */
        ListPreference sampleRatePref;
        ListPreference bitratePref;
        ListPreference formatPref;
        ListPreference encoderPref;
        ListPreference stereoPref;

        /**
         * Re-evaluates the enable states on every key change, not just the format key. The result
         * depends only on the stored format, so extra calls leave the same states.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            updateDependentPreferences();
        }

        /**
         * Three exclusive cases on Preferences.getFormat(): 14 enables sample rate and stereo, 15
         * also enables bitrate, and any other value enables only the encoder. Example: format 15
         * leaves the encoder disabled and sample rate, bitrate and stereo enabled. The format is
         * read again for each check, straight from the stored preferences.
         */
        private void updateDependentPreferences() {
            // Enable the options that apply to the selected format
            if (Preferences.getFormat() == 14) {
                encoderPref.setEnabled(false);
                sampleRatePref.setEnabled(true);
                bitratePref.setEnabled(false);
                stereoPref.setEnabled(true);
            }

            if (Preferences.getFormat() == 15) {
                encoderPref.setEnabled(false);
                sampleRatePref.setEnabled(true);
                bitratePref.setEnabled(true);
                stereoPref.setEnabled(true);
            }

            if (   (Preferences.getFormat() != 15) && (Preferences.getFormat() != 14)) {
                encoderPref.setEnabled(true);
                sampleRatePref.setEnabled(false);
                bitratePref.setEnabled(false);
                stereoPref.setEnabled(false);
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            // Pairs with the registration in onResume, so changes made while the fragment is
            // paused do not reach it.
            getPreferenceScreen().getSharedPreferences()
                    .unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onResume() {
            super.onResume();

            // Registered only while resumed; by then onCreate has cached the fields that the
            // listener changes.
            getPreferenceScreen().getSharedPreferences()
                    .registerOnSharedPreferenceChangeListener(this);

            // Setup toolbar
            toolbar.setLogo(R.drawable.ic_audiotrack_black_24dp);
            toolbar.setTitle(R.string.audio);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_audio);

            // Setup listeners to have the summary update whenever the value
            // is changed via UI
            // Bind the summaries of all preferences
            Preference pref = findPreference(getString(R.string.PREF_FORMAT));
            // Each bound preference gets the shared listener and is then passed its stored value
            // once, so the summary is right before any change. A missing key yields "" and, for a
            // ListPreference, an empty summary.
            pref.setOnPreferenceChangeListener(summaryUpdater);
            summaryUpdater.onPreferenceChange(pref,PreferenceManager.getDefaultSharedPreferences(pref.getContext())
                    .getString(pref.getKey(), ""));

            pref = findPreference(getString(R.string.PREF_ENCODER));
            pref.setOnPreferenceChangeListener(summaryUpdater);
            summaryUpdater.onPreferenceChange(pref,PreferenceManager.getDefaultSharedPreferences(pref.getContext())
                    .getString(pref.getKey(), ""));

            pref = findPreference(getString(R.string.PREF_STEREO));
            pref.setOnPreferenceChangeListener(summaryUpdater);
            summaryUpdater.onPreferenceChange(pref,PreferenceManager.getDefaultSharedPreferences(pref.getContext())
                    .getString(pref.getKey(), ""));

            pref = findPreference(getString(R.string.PREF_SAMPLE_RATE));
            pref.setOnPreferenceChangeListener(summaryUpdater);
            summaryUpdater.onPreferenceChange(pref,PreferenceManager.getDefaultSharedPreferences(pref.getContext())
                    .getString(pref.getKey(), ""));

            pref = findPreference(getString(R.string.PREF_BITRATE));
            pref.setOnPreferenceChangeListener(summaryUpdater);
            summaryUpdater.onPreferenceChange(pref,PreferenceManager.getDefaultSharedPreferences(pref.getContext())
                    .getString(pref.getKey(), ""));

            // Offer only the sample rates this device supports
            String candidates[] = getResources().getStringArray(R.array.samplerate);
            List<String> available = new ArrayList<String>();

            for (String candidate : candidates) {
                // getMinBufferSize returns a positive size for a rate the device can record in
                // mono 16-bit PCM and a negative error code otherwise, so only positive results
                // are kept. Example: if the resource lists three rates and one returns an error,
                // the list offers the other two. Each entry must parse as an integer, or parseInt
                // throws NumberFormatException.
                if (AudioRecord.getMinBufferSize(Integer.parseInt(candidate), AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT) > 0) {
                    available.add(candidate);
                }
            }

            // The filtered values serve as both labels and stored values, so the list shows the
            // raw rate strings. The summary bound above was computed against the XML entries,
            // because this replacement happens after the binding.
            CharSequence[] supported = available.toArray(new CharSequence[available.size()]);
            sampleRatePref = (ListPreference) findPreference(getString(R.string.PREF_SAMPLE_RATE));
            sampleRatePref.setEntries(supported);
            sampleRatePref.setEntryValues(supported);

            // Cache the preferences used by updateDependentPreferences()
            bitratePref = (ListPreference) findPreference(getString(R.string.PREF_BITRATE));
            encoderPref = (ListPreference) findPreference(getString(R.string.PREF_ENCODER));
            formatPref = (ListPreference) findPreference(getString(R.string.PREF_FORMAT));
            stereoPref = (ListPreference) findPreference(getString(R.string.PREF_STEREO));

            // Applies the enable states once at creation, since the listener only fires on later
            // changes.
            updateDependentPreferences();
        }
    }

    /**
     * File preferences
     */
    public static class FilePreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Using internal or external storage
         */
        public static ListPreference storagePref;
        /**
         * Using google drive as storage destination
         */
        public static CheckBoxPreference googleDrivePref;
        /**
         * Path to save files in Google Drive
         */
        public static Preference drivePathPref;
        /**
         * Create folder in Google Drive
         */
        public static Preference driveCreatePref;
        /**
         * Using Dropbox as storage destination
         */
        public static CheckBoxPreference dropboxLinkPref;
        /**
         * Set when the user ticks the Dropbox box and OAuth starts; read and cleared in onResume
         * when control returns. Being static, it survives a new fragment instance created while
         * the user is away.
         */
        public static boolean awaitingDropboxAuth;

        /**
         * Refresh drive and normal storage summaries
         */
        public static void refreshSummaries() {

            // Drive path
            drivePathPref.setSummary(Preferences.getDrivePath());

            // Storage location
            int storageType = Preferences.getStorageType();
            // Reads the static preferences assigned in onCreate, so it must not run before this
            // fragment has been created once. The drive summary shows the value from
            // Preferences.getDrivePath, which the Drive callbacks fill with an encoded DriveId
            // string.
            String summary = "";
            // The storage summary is the label at the stored type's index in R.array.storageType,
            // a newline, then the save path. Example: type 0 gives the first label with the path
            // on a second line. A type outside the array throws ArrayIndexOutOfBoundsException.
            summary += App.getContext().getResources().getStringArray(R.array.storageType)[storageType];

            summary += "\n" + Preferences.getSavePath();

            storagePref.setSummary(summary);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

            // App.reloadPreferences runs before any Preferences getter here, so the values read
            // below are read after the change.
            App.reloadPreferences();

            // Only a change of the storage key switches storage: type 0 sets up internal storage,
            // type 2 opens FileDialog at the external path with directories selectable, and other
            // types change nothing beyond the summary.
            if (key.equals(getString(R.string.PREF_STORAGE))) {
                switch (Preferences.getStorageType()) {
                    case 0: {
                        App.setupInternalStorage(getActivity());
                        break;
                    }
                    case 2: {
                        Intent intent = new Intent(getActivity().getBaseContext(), FileDialog.class);
                        intent.putExtra("START_PATH", Preferences.getExternalPath());
                        //can user select directories or not
                        intent.putExtra("CAN_SELECT_DIR", true);
                        // Launched through the activity with request code 6, so the chosen
                        // directory arrives in SettingsActivity.onActivityResult rather than in
                        // this fragment.
                        getActivity().startActivityForResult(intent, 6);
                        break;
                    }
                }
            }

            // Refresh summaries
            refreshSummaries();
        }

        @Override
        public void onResume() {
            super.onResume();

            // Setup toolbar
            toolbar.setTitle(R.string.file_path);
            toolbar.setLogo(R.drawable.ic_folder_black_24dp);

            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
            // Runs after returning from the Dropbox OAuth screen. A stored token is reused;
            // otherwise the token from Auth.getOAuth2Token is saved first. If neither exists, for
            // example when the user cancelled, nothing is loaded and the box stays unticked.
            if (awaitingDropboxAuth) {
                String dropboxToken = Preferences.getDropboxToken();

                if (dropboxToken == null) {
                    String accessToken = Auth.getOAuth2Token();

                    if (accessToken != null) {
                        Preferences.setDropboxToken(accessToken);

                        loadDropboxAccount(accessToken);
                    }
                } else {
                    loadDropboxAccount(dropboxToken);
                }

                // Cleared in every branch so a later resume does not repeat the lookup.
                awaitingDropboxAuth = false;
            }
        }

        /**
         * Hands the token to DropboxTokenStore and, if that yields a client, fetches the account
         * asynchronously. The box is ticked only once the account loads, with display name and
         * email on two lines; a failed load shows the error string and unticks. No client clears
         * the summary and unticks.
         */
        private void loadDropboxAccount(String accessToken) {

            // Save token in DropboxTokenStore
            DropboxTokenStore.setAccessToken(accessToken);

            if (DropboxTokenStore.getClient() != null) {
                new DropboxAccountTask(DropboxTokenStore.getClient(), new DropboxAccountTask.AccountCallback() {
                    @Override
                    public void onAccountLoaded(FullAccount account) {
                        dropboxLinkPref.setChecked(true);
                        dropboxLinkPref.setSummary(account.getName().getDisplayName()+"\n"+account.getEmail());
                    }

                    @Override
                    public void onAccountFailed() {
                        dropboxLinkPref.setSummary(R.string.error);
                        dropboxLinkPref.setChecked(false);
                    }
                }).execute();
            } else {
                dropboxLinkPref.setSummary("");
                dropboxLinkPref.setChecked(false);
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_file);

            storagePref = (ListPreference) findPreference(getString(R.string.PREF_STORAGE));

            googleDrivePref = (CheckBoxPreference) findPreference(getString(R.string.PREF_GOOGLE_DRIVE));
            // Accepts every change as is; the listener adds nothing beyond letting the value
            // persist.
            googleDrivePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return true;
                }
            });

            drivePathPref = findPreference(getString(R.string.PREF_DRIVE_PATH));
            // This first summary is the stored folder name; refreshSummaries at the end of
            // onCreate then sets it from the stored drive path.
            drivePathPref.setSummary(Preferences.getDriveName());
            drivePathPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                // Each click builds a new client and replaces the static one, because onConnected
                // and onActivityResult read the client from that field.
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // Connect googleApiClient
                    googleApiClient = new GoogleApiClient.Builder(App.getContext()).addApi(Drive.API).
                            addScope(Drive.SCOPE_FILE).
                            addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                                // Once connected, opens the Drive picker limited to the folder
                                // MIME type. It is launched from the activity with request code 1,
                                // where the selection is saved.
                                @Override
                                public void onConnected(Bundle bundle) {

                                    // create a file opener builder with a mime type filter
                                    IntentSender intentSender = Drive.
                                            DriveApi.newOpenFileActivityBuilder().
                                            setMimeType(new String[]{"application/vnd.google-apps.folder"}).
                                            build(googleApiClient);

                                    // send intent from INTENT sender with request code 1
                                    try {
                                        getActivity().startIntentSenderForResult(intentSender, 1, null, 0, 0, 0);
                                    } catch (IntentSender.SendIntentException e) {

                                    }
                                }

                                @Override
                                public void onConnectionSuspended(int i) {

                                }
                            }).addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {

                                // Without a resolution only the platform error dialog is shown.
                                // With one, the resolution runs under request code 3, and the
                                // activity reconnects this client when it succeeds, which reopens
                                // the picker.
                                @Override
                                public void onConnectionFailed(ConnectionResult result) {
                                    // Called whenever the API client fails to connect.
                                    if (!result.hasResolution()) {
                                        // show the localized error dialog.
                                        GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), getActivity(), 0).show();
                                        return;
                                    }
                                    try {
                                        result.startResolutionForResult(getActivity(), 3);
                                    } catch (IntentSender.SendIntentException e) {
                                    }
                                }
                            }).build();

                    // Connect the client. Once connected, the folder picker is shown.
                    googleApiClient.connect();

                    // Returning true marks the click as handled.
                    return true;
                }
            });

            driveCreatePref = (Preference) findPreference(getString(R.string.PREF_DRIVE_CREATE));
            driveCreatePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // set up alert dialog
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setMessage(R.string.folder_name);
                    alertDialogBuilder.setIcon(R.drawable.google_drive);
                    alertDialogBuilder.setTitle(getString(R.string.create_new_folder));

                    // Set up the input
                    final AppCompatEditText folderNameInput = new AppCompatEditText(getActivity());

                    folderNameInput.setText("");
                    alertDialogBuilder.setView(folderNameInput);

                    // Set up the buttons
                    alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // The Editable is captured here and read only when the connection
                        // completes. An empty name is not rejected and is sent as the folder
                        // title.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Get folder name
                            final Editable text = folderNameInput.getText();

                            // Connect googleApiClient
                            googleApiClient = new GoogleApiClient.Builder(App.getContext()).addApi(Drive.API).
                                    addScope(Drive.SCOPE_FILE).
                                    addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                                        @Override
                                        public void onConnected(Bundle bundle) {
                                            MetadataChangeSet metadataChangeSet = new MetadataChangeSet.Builder()
                                                    .setTitle(text.toString())
                                                    .build();
                                            Drive.DriveApi.getRootFolder(googleApiClient)
                                                    .createFolder(googleApiClient, metadataChangeSet)
                                                    .setResultCallback(new ResultCallback() {

                                                        @Override
                                                        public void onResult(Result result) {

                                                            // The raw ResultCallback receives a generic Result,
                                                            // which is cast to the folder result that
                                                            // createFolder produces.
                                                            DriveFolder.DriveFolderResult driveFolderResult = (DriveFolder.DriveFolderResult) result;

                                                            if (driveFolderResult.getStatus().
                                                                    isSuccess()) {
                                                                // On success the new folder becomes the target just
                                                                // as a picked folder would, with the encoded id as
                                                                // path and the typed name as display name; a failure
                                                                // leaves the previous target.
                                                                String pathEncoded = driveFolderResult.getDriveFolder().getDriveId().encodeToString();
                                                                Preferences.setDrivePath(pathEncoded);
                                                                Preferences.setDriveName(text.toString());
                                                            }
                                                        }
                                                    });
                                        }

                                        @Override
                                        public void onConnectionSuspended(int i) {

                                        }
                                    }).addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {

                                        // Same failure handling as the picker flow: code 3 leads
                                        // to a reconnect of this client, which then creates the
                                        // folder.
                                        @Override
                                        public void onConnectionFailed(ConnectionResult result) {
                                            // Called whenever the API client fails to connect.
                                            if (!result.hasResolution()) {
                                                // show the localized error dialog.
                                                GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), getActivity(), 0).show();
                                                return;
                                            }
                                            try {
                                                result.startResolutionForResult(getActivity(), 3);
                                            } catch (IntentSender.SendIntentException e) {
                                            }
                                        }
                                    }).build();


                            // Connect the client. Once connected, the folder is created.
                            googleApiClient.connect();
                        }
                    });
                    alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                        }
                    });
                    alertDialogBuilder.show();

                    return true;
                }
            });
            dropboxLinkPref = (CheckBoxPreference) findPreference(getString(R.string.PREF_DROPBOX_LINK));
            dropboxLinkPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Ticking sets the flag, starts OAuth and returns false, so the box stays
                    // unticked until loadDropboxAccount confirms the account after the user
                    // returns. Unticking clears the stored token and the summary and returns true
                    // to persist the unticked state.
                    if (Boolean.valueOf(newValue.toString())) {
                        awaitingDropboxAuth = true;
                        Auth.startOAuth2Authentication(getActivity(), App.dropboxAppKey);
                        return false;
                    } else {
                        Preferences.setDropboxToken(null);
                        dropboxLinkPref.setSummary("");
                    }
                    return true;
                }
            });

            // Fills the storage and drive summaries from stored values now that the static
            // preferences are assigned.
            refreshSummaries();
        }
    }

    /**
     * Miscellaneous preferences
     */
    public static class MorePreferenceFragment extends PreferenceFragment {

        /**
         * Static so the activity can update it through refreshPatternPreference when pattern
         * creation returns.
         */
        static Preference patternPref;
        static Preference contactPref;

        /**
         * A stored pattern equal to the PREF_PATTERN_INI string means no lock and shows the
         * open-lock icon with the unlocked title; any other value shows the locked icon and title.
         */
        public static void refreshPatternPreference() {

            if (Preferences.getPattern().equals(App.getContext().getString(R.string.PREF_PATTERN_INI))) {
                patternPref.setIcon(R.drawable.ic_lock_open_black_24dp);
                patternPref.setTitle(R.string.unlocked);
            } else {
                patternPref.setIcon(R.drawable.ic_lock_black_24dp);
                patternPref.setTitle(R.string.locked);
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // Setup toolbar
            toolbar.setTitle(R.string.more);
            toolbar.setLogo(R.drawable.ic_settings_black_24dp_alpha);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_more);

            patternPref = (Preference) findPreference(getString(R.string.PREF_PATTERN));

            patternPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // Clicking toggles. With no pattern it starts pattern creation, handled under
                    // request code 5 in the activity; otherwise it removes the lock at once by
                    // restoring the initial string.
                    if (Preferences.getPattern().equals(getString(R.string.PREF_PATTERN_INI))) {

                        // create a pattern
                        Intent intent = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null,
                                getActivity(), LockPatternActivity.class);
                        getActivity().startActivityForResult(intent, 5);
                        // Runs before the creator returns, so it still shows unlocked; the
                        // activity refreshes again once the result arrives.
                        refreshPatternPreference();
                    } else {
                        Preferences.setPattern(getString(R.string.PREF_PATTERN_INI));
                        refreshPatternPreference();
                    }
                    return true;
                }
            });

            contactPref = (Preference) findPreference(getString(R.string.PREF_CONTACT));

            contactPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // Email Intent
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    // The message/rfc822 type asks the chooser for apps that accept mail messages.
                    intent.setType("message/rfc822");

                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@voicenotes.example"});

                    // Subject
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " " + App.getVersion());

                    // Message
                    // Device Information
                    String deviceInformation = "";
                    // The body starts with app name, app version, Android release, manufacturer,
                    // device and model, each on its own line, then a blank line and the question
                    // prompt.
                    deviceInformation += "App Name: " + getString(R.string.app_name) + "\n";
                    deviceInformation += "App Version: " + App.getVersion() + "\n";
                    deviceInformation += "Android Version: " + Build.VERSION.RELEASE + "\n";
                    deviceInformation += "Manufacturer: " + Build.MANUFACTURER + "\n";
                    deviceInformation += "Device: " + Build.DEVICE + "\n";
                    deviceInformation += "Model: " + Build.MODEL + "\n";
                    deviceInformation += "\n";

                    intent.putExtra(Intent.EXTRA_TEXT, deviceInformation + getString(R.string.question) + ":\n");

                    try {
                        // Goes through a chooser; if no app can take the intent, a short toast is
                        // shown instead.
                        startActivity(Intent.createChooser(intent, getString(R.string.contact_developer)));
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getActivity(), getString(R.string.there_are_no_email_clients),
                                Toast.LENGTH_SHORT).show();
                    }

                    return true;
                }
            });

            refreshPatternPreference();
        }
    }

    public static class DisplayPreferenceFragment extends PreferenceFragment {

        Preference limitPref;
        CheckBoxPreference timePref;
        CheckBoxPreference notificationPref;
        Preference translatePref;
        Preference languagePref;

        @Override
        public void onResume() {
            super.onResume();

            // Setup toolbar
            toolbar.setLogo(R.drawable.ic_desktop_windows_black_24dp);
            toolbar.setTitle(R.string.display);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_display);

            // Setup listeners to have summary update whenever the value
            // is changed via UI
            // Bind the summaries of all preferences
            Preference boundLanguagePref = findPreference(getString(R.string.PREF_LANGUAGE));
            // The language preference is bound to the shared summary listener and shown with its
            // stored value, as in the audio fragment.
            boundLanguagePref.setOnPreferenceChangeListener(summaryUpdater);
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(boundLanguagePref.getContext());
            summaryUpdater.onPreferenceChange(boundLanguagePref, pref.getString(boundLanguagePref.getKey(), ""));

            limitPref = findPreference(getString(R.string.PREF_LIMIT));

            // Shows the current record limit; the OK button of the dialog below keeps this summary
            // in step.
            limitPref.setSummary(String.valueOf(Preferences.getRecordLimit()));

		    /*
             * Limit item list in UI
		     */
            limitPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // Builds a number picker dialog from 0 to 500, preset to the current limit. OK
                    // writes the summary and the stored limit and then broadcasts a refresh;
                    // Cancel changes nothing.
                    LayoutInflater factory = getActivity().getLayoutInflater();
                    final View textEntryView = factory.inflate(R.layout.numberpicker, null);
                    final NumberPicker picker = (NumberPicker) textEntryView.findViewById(R.id.numberPicker1);

                    picker.setMinValue(0);
                    picker.setMaxValue(500);
                    picker.setValue(Preferences.getRecordLimit());

                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
                    builder.setIcon(R.drawable.ic_library_books_black_24dp);
                    builder.setTitle(R.string.items_on_list);

                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            limitPref.setSummary(String.valueOf(picker.getValue()));

                            Preferences.setRecordLimit(picker.getValue());

                            App.broadcastRefresh();
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                        }
                    });
                    builder.setView(textEntryView);

                    final android.support.v7.app.AlertDialog alertDialog = builder.create();

                    Window window = alertDialog.getWindow();
                    // Keeps the soft keyboard hidden when the dialog opens, so the picker's text
                    // field does not raise it.
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    alertDialog.show();

                    return true;
                }
            });

            timePref = (CheckBoxPreference) findPreference(getString(R.string.PREF_TIME));
            timePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The refresh broadcast is sent before the new value is stored, which happens
                    // only after this listener returns true.
                    App.broadcastRefresh();
                    return true;
                }
            });

            notificationPref = (CheckBoxPreference) findPreference(getString(R.string.PREF_NOTIFICATION));
            translatePref = findPreference(getString(R.string.PREF_TRANSLATE));
            translatePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // Email Intent
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    // Same mail intent as the contact item, but with a TRANSLATE subject prefix
                    // and only the app name in the body, followed by the translation prompt.
                    intent.setType("message/rfc822");

                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@voicenotes.example"});

                    // Subject
                    intent.putExtra(Intent.EXTRA_SUBJECT, "TRANSLATE "+getString(R.string.app_name) + " " + App.getVersion());

                    // Message
                    String deviceInformation = "";
                    deviceInformation += "App Name: " + getString(R.string.app_name) + "\n";
                    deviceInformation += "\n";

                    intent.putExtra(Intent.EXTRA_TEXT, deviceInformation + getString(R.string.help_translate) + ":\n");

                    try {
                        startActivity(Intent.createChooser(intent, getString(R.string.contact_developer)));
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getActivity(), getString(R.string.there_are_no_email_clients),
                                Toast.LENGTH_SHORT).show();
                    }

                    return true;
                }
            });

            // Same preference as boundLanguagePref above. The click opens the LanguageSettings
            // dialog and returns true to mark the click as handled.
            languagePref = findPreference(getString(R.string.PREF_LANGUAGE));
            languagePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    LanguageSettings.showLanguageDialog(getActivity());

                    return true;
                }
            });
        }
    }

    public static class AboutPreferenceFragment extends PreferenceFragment {

        static Preference versionPref;

        @Override
        public void onResume() {
            super.onResume();
            // Setup toolbar
            toolbar.setTitle(R.string.about_us);
            toolbar.setLogo(R.drawable.ic_info_black_24dp);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_about);

            versionPref = findPreference(getString(R.string.PREF_VERSION));

            // Version
            String edition = "FREE";
            // Edition is PRO for premium users and FREE otherwise.
            if (App.isPremium()) {
                edition = "PRO";
            }

            String version = "";
            try {
                // versionName comes from the package manager. If the lookup fails, the stack trace
                // is printed and the empty version is kept, so the summary shows a leading space
                // and the edition.
                version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // Example: a versionName of "X" for a non-premium user gives the summary "X FREE".
            versionPref.setSummary(version + " " + edition);
        }
    }

}
