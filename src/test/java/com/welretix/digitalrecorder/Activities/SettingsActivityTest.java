/*
 * Robolectric tests of the settings screens. Each header must open its fragment. Choices made in
 * the audio, file, more and display screens are checked in Preferences and in the code that uses
 * them: RecordingService, Init and MainActivity. Helpers open one fragment directly, tap a
 * preference row and an item of the dialog it opens, and draw a lock pattern. Another helper
 * passes one activity's result back to the activity that started it, because Robolectric records
 * launches without delivering results.
 */
package com.welretix.digitalrecorder.Activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.ListView;

import com.welretix.digitalrecorder.App;
import com.welretix.digitalrecorder.R;
import com.welretix.digitalrecorder.RecordingService;
import com.welretix.digitalrecorder.Fragments.SwipeRefreshListFragmentFragmentTest;

import haibison.android.lockpattern.LockPatternActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.security.Permission;
import java.util.Locale;

import unnamed.Preferences;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Opens SettingsActivity on one fragment, named by class, instead of on the header list.
     */
    private SettingsActivity open(String fragment) {
        Intent intent = new Intent(app, SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment);
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private static PreferenceFragment screen(Activity activity) {
        // Takes the shown fragment to be the first one the fragment manager lists.
        return (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
    }

    // taps the row of a preference, then the item of the list dialog it opens
    private void choose(PreferenceFragment screen, int row, int item) {
        // Idling after the row click lets the dialog appear before it is fetched, and idling after
        // the item lets work posted by the choice finish. An item of -1 only taps the row, for
        // rows that toggle, start an activity, or whose dialog the caller handles.
        screen.getPreferenceScreen().onItemClick(null, null, row, 0);
        shadowOf(Looper.getMainLooper()).idle();
        if (item >= 0) {
            ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, item, item);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Preference pref(PreferenceFragment screen, int key) {
        // Keys are read from string resources, so the lookup goes through getString.
        return screen.findPreference(app.getString(key));
    }

    // draws cells on the lock pattern grid and confirms; returns the screen to read its answer
    private static Activity draw(Intent intent, String cells, int times) {
        // Builds and shows a LockPatternActivity from the given intent.
        Activity lock = Robolectric.buildActivity(LockPatternActivity.class, intent).setup().get();
        ViewGroup grid = (ViewGroup) ((ViewGroup) lock.findViewById(android.R.id.content)).getChildAt(0);
        // times repeats the same drawing, once per attempt; five wrong attempts are used to reach
        // a failure.
        for (int t = 0; t < times; t++) {
            for (char c : cells.toCharArray()) {
                ((ViewGroup) grid.getChildAt(1 + (c - '0') / 3)).getChildAt((c - '0') % 3).performClick();
            }
            // Grid child 4 is the button that confirms each drawing.
            grid.getChildAt(4).performClick();
        }
        // The lock screen must have finished, so its result is set and ready to read.
        assertTrue(lock.isFinishing());
        return lock;
    }

    private static void answer(Activity to, Activity from) {
        // Takes the latest activity started for result, so it must be the launch that from
        // answers; receiveResult pairs the result with that request's code.
        Intent request = shadowOf(to).getNextStartedActivityForResult().intent;
        shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    @Test
    public void eachScreenOpensFromTheHeaders() {
        SettingsActivity headers = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Five headers are expected; each must open its fragment, and the fragment must hold at
        // least one preference.
        assertEquals(5, headers.getListAdapter().getCount());
        for (int i = 0; i < 5; i++) {
            PreferenceActivity.Header header = (PreferenceActivity.Header) headers.getListAdapter().getItem(i);
            // The fragment changes only after the looper idles, which is why the check runs after
            // idle.
            headers.onHeaderClick(header, i);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(header.fragment, screen(headers).getClass().getName());
            assertTrue(screen(headers).getPreferenceScreen().getPreferenceCount() > 0);
        }
    }

    @Test
    public void wavEnablesSampleRateAndStereoOnly() {
        PreferenceFragment audio = screen(open(SettingsActivity.AudioPreferenceFragment.class.getName()));
        // Before any choice, the encoder is enabled and the sample rate is disabled.
        assertTrue(pref(audio, R.string.PREF_ENCODER).isEnabled());
        assertFalse(pref(audio, R.string.PREF_SAMPLE_RATE).isEnabled());

        // Row 0 is the format list, and item 5 in it is WAV.
        choose(audio, 0, 5);

        // WAV is stored as format value 14, and the row's summary shows the entry name.
        assertEquals(14, Preferences.getFormat());
        assertEquals("WAV", pref(audio, R.string.PREF_FORMAT).getSummary());
        // With WAV, sample rate and stereo are enabled, while encoder and bitrate are disabled.
        assertTrue(pref(audio, R.string.PREF_SAMPLE_RATE).isEnabled());
        assertTrue(pref(audio, R.string.PREF_STEREO).isEnabled());
        assertFalse(pref(audio, R.string.PREF_ENCODER).isEnabled());
        assertFalse(pref(audio, R.string.PREF_BITRATE).isEnabled());
        assertTrue(((ListPreference) pref(audio, R.string.PREF_SAMPLE_RATE)).getEntries().length > 0);
    }

    @Test
    public void customFolderFromFileDialogBecomesTheSavePath() throws Exception {
        File memos = new File(Preferences.getExternalPath(), "Memos");
        // mkdirs returns false if Memos already exists, so the test needs a fresh external folder.
        assertTrue(memos.mkdirs());
        SettingsActivity settings = open(SettingsActivity.FilePreferenceFragment.class.getName());
        // Row 0 is storage, and item 2 is the custom folder choice, which opens FileDialog for a
        // result.
        choose(screen(settings), 0, 2);

        // Peek rather than get, so that answer can still take this request later.
        Intent request = shadowOf(settings).peekNextStartedActivityForResult().intent;
        assertEquals(FileDialog.class.getName(), request.getComponent().getClassName());
        FileDialog dialog = Robolectric.buildActivity(FileDialog.class, request).setup().get();
        ListView list = dialog.getListView();
        // The dialog opens in the external path with ".." first; entering the empty Memos folder
        // leaves only "..".
        assertEquals("..", list.getItemAtPosition(0));
        assertEquals("Memos", list.getItemAtPosition(1));
        shadowOf(list).performItemClick(1);
        assertEquals(1, list.getCount());
        // fdSelect picks the folder currently open in the dialog.
        dialog.findViewById(R.id.fdSelect).performClick();
        answer(settings, dialog);

        // Save paths end with '/', so the expected path is Memos's absolute path plus "/".
        String path = memos.getAbsolutePath() + "/";
        // Storage type 2 marks the custom folder, beside 0 and 1 seen in InitTest.
        assertEquals(2, Preferences.getStorageType());
        assertEquals(path, Preferences.getSavePath());
        assertTrue(pref(screen(settings), R.string.PREF_STORAGE).getSummary().toString().endsWith(path));

        // A started RecordingService names its file under the custom path; it is destroyed before
        // storage changes again.
        ServiceController<RecordingService> service = Robolectric.buildService(RecordingService.class).create().startCommand(0, 1);
        assertTrue(App.lastFilename.startsWith(path));
        service.destroy();

        // Item 1 switches back to external storage. place writes into the save path, and
        // updateOwnerToken renames that file, so finding the renamed file in the external path
        // shows the save path moved there.
        choose(screen(settings), 0, 1);
        File external = SwipeRefreshListFragmentFragmentTest.place("", 1);
        assertTrue(new File(Preferences.getExternalPath(), App.updateOwnerToken(external.getName(), "memo")).exists());
    }

    @Test
    public void patternSetInMoreIsAskedForByInit() {
        SettingsActivity settings = open(SettingsActivity.MorePreferenceFragment.class.getName());
        // Row 0 starts LockPatternActivity for a result instead of a list dialog, hence -1.
        choose(screen(settings), 0, -1);
        Intent create = shadowOf(settings).peekNextStartedActivityForResult().intent;
        assertEquals(LockPatternActivity.ACTION_CREATE_PATTERN, create.getAction());
        // Creating a pattern takes a single drawing of cells 0, 1, 2 and 5 here.
        answer(settings, draw(create, "0125", 1));
        // The pattern is stored as its digit string, and the row title changes to the locked text.
        assertEquals("0125", Preferences.getPattern());
        assertEquals(app.getString(R.string.locked), pref(screen(settings), R.string.PREF_PATTERN).getTitle());

        // clearFirstRun lets Init take its normal start, which asks for the stored pattern.
        Preferences.clearFirstRun();
        Init init = Robolectric.buildActivity(Init.class).setup().get();
        Intent compare = shadowOf(init).peekNextStartedActivityForResult().intent;
        assertEquals(LockPatternActivity.ACTION_COMPARE_PATTERN, compare.getAction());
        answer(init, draw(compare, "0125", 1));
        assertEquals(MainActivity.class.getName(), shadowOf(init).getNextStartedActivity().getComponent().getClassName());

        init = Robolectric.buildActivity(Init.class).setup().get();
        // Five drawings of 0124 against the stored 0125 end LockPatternActivity with
        // RESULT_FAILED.
        Activity wrong = draw(shadowOf(init).peekNextStartedActivityForResult().intent, "0124", 5);
        assertEquals(LockPatternActivity.RESULT_FAILED, shadowOf(wrong).getResultCode());
        answer(init, wrong);
        // On a failed comparison Init finishes instead of opening MainActivity.
        assertTrue(init.isFinishing());
    }

    @Test
    public void languageChoiceIsStoredAndAppliedByMainActivity() {
        PreferenceFragment display = screen(open(SettingsActivity.DisplayPreferenceFragment.class.getName()));
        // Row 5 is a toggle that switches external storage on.
        choose(display, 5, -1);
        assertTrue(Preferences.isExternalStorage());
        // Row 4 opens the language list, whose item 20 is Simplified Chinese, shown in its own
        // language.
        choose(display, 4, -1);
        ListView languages = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(Locale.SIMPLIFIED_CHINESE.getDisplayName(Locale.SIMPLIFIED_CHINESE), languages.getItemAtPosition(20));
        // the restart ends the process: keep the test's
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit");
            }
        });
        try {
            shadowOf(languages).performItemClick(20);
            // fail is reached only if choosing the language returns without trying to exit.
            fail();
        } catch (SecurityException exited) {
        } finally {
            // Removed in finally, so later tests run with no security manager.
            System.setSecurityManager(null);
        }
        // The choice is saved as "zh_CN" before the exit.
        assertEquals("zh_CN", Preferences.getLanguage());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The restart is scheduled as an alarm whose PendingIntent opens MainActivity; that saved
        // intent is replayed below.
        Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        // The stored language must be applied to the configuration of the newly started
        // MainActivity.
        assertEquals(Locale.SIMPLIFIED_CHINESE, main.getResources().getConfiguration().locale);
    }
}
