/*
 * Robolectric tests that drive the file settings screen to create and pick Drive folders, then
 * check that a finished recording is uploaded to the chosen folder. The upload is expected only
 * when a signed-in account holds both Drive scopes. Drive.getRootDirectory returns a local File,
 * so folders and uploads are checked with plain java.io.File calls. Preferences carry the chosen
 * folder's name and path from one step to the next.
 */
package com.welretix.digitalrecorder.Activities;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.FolderPickerActivity;
import com.welretix.digitalrecorder.R;
import com.welretix.digitalrecorder.RecordingServiceTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import unnamed.Preferences;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GoogleDriveTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File drive = Drive.getRootDirectory(app);

    /**
     * Opens SettingsActivity straight on FilePreferenceFragment through EXTRA_SHOW_FRAGMENT,
     * skipping the header list; each call builds a new activity.
     */
    private SettingsActivity fileScreen() {
        Intent intent = new Intent(app, SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.FilePreferenceFragment.class.getName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private static PreferenceScreen screen(Activity settings) {
        // Takes the shown fragment to be the first one the fragment manager lists.
        return ((PreferenceFragment) settings.getFragmentManager().getFragments().get(0)).getPreferenceScreen();
    }

    private void createFolder(String name) {
        // Row 3 of the file screen opens the new-folder dialog; the click goes through
        // PreferenceScreen.onItemClick, so no list view or parent is needed.
        screen(fileScreen()).onItemClick(null, null, 3, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The name field is the first child of the AppCompat custom panel of the dialog.
        ViewGroup custom = (ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets work posted by the positive button finish before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void createFolderMakesItInDriveAndStoresIt() {
        createFolder("Memos");
        assertTrue(new File(drive, "Memos").isDirectory());
        assertEquals("Memos", Preferences.getDriveName());
        // Creating a folder must move the stored path away from "0".
        assertNotEquals("0", Preferences.getDrivePath());

        String path = Preferences.getDrivePath();
        // A whitespace-only name must leave both the stored path and the name as they were.
        createFolder(" ");
        assertEquals(path, Preferences.getDrivePath());
        assertEquals("Memos", Preferences.getDriveName());
    }

    @Test
    public void pickedFolderIsStored() {
        createFolder("Work");
        String work = Preferences.getDrivePath();
        createFolder("Memos");
        SettingsActivity settings = fileScreen();
        // Row 2 starts the folder picker as an IntentSender request with request code 1.
        screen(settings).onItemClick(null, null, 2, 0);
        assertEquals(1, shadowOf(settings).getLastIntentSenderRequest().requestCode);

        Activity picker = Robolectric.buildActivity(FolderPickerActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ListView list = ((FolderPickerActivity) picker).getListView();
        // Memos is listed before Work, although Work was created first.
        assertEquals(Arrays.asList("Memos", "Work"), Arrays.asList(list.getItemAtPosition(0), list.getItemAtPosition(1)));
        shadowOf(list).performItemClick(1);
        // The picker's result is not delivered by Robolectric, so it is passed to onActivityResult
        // by hand with the same request code 1.
        settings.onActivityResult(1, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(work, Preferences.getDrivePath());
        assertEquals("Work", Preferences.getDriveName());
    }

    private File record() throws Exception {
        // Row 1 switches on Drive upload; the assertion checks that the click really enabled it.
        screen(fileScreen()).onItemClick(null, null, 1, 0);
        assertTrue(Preferences.isGoogleDriveEnabled());
        return RecordingServiceTest.recordWav();
    }

    @Test
    public void stoppingARecordingUploadsItToTheChosenFolder() throws Exception {
        createFolder("Memos");
        // Both SCOPE_FILE and SCOPE_APPFOLDER are granted here, while
        // accountWithoutDriveScopesUploadsNothing grants only SCOPE_FILE and expects no upload.
        GoogleSignIn.signIn(app, "user@example.com", Drive.SCOPE_FILE, Drive.SCOPE_APPFOLDER);
        File recording = record();
        // The upload keeps the recording's file name under the chosen folder, and its bytes must
        // match the local file exactly.
        assertArrayEquals(Files.readAllBytes(recording.toPath()),
                Files.readAllBytes(new File(drive, "Memos/" + recording.getName()).toPath()));
    }

    @Test
    public void withoutAccountTheRecordingIsKeptAndNothingUploaded() throws Exception {
        createFolder("Memos");
        record();
        // list() returns null for a missing folder, so this also relies on createFolder having
        // made Memos.
        assertEquals(0, new File(drive, "Memos").list().length);
    }

    @Test
    public void accountWithoutDriveScopesUploadsNothing() throws Exception {
        createFolder("Memos");
        GoogleSignIn.signIn(app, "user@example.com", Drive.SCOPE_FILE);
        record();
        assertEquals(0, new File(drive, "Memos").list().length);
    }
}
