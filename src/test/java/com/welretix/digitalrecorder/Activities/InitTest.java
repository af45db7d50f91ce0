/*
 * Robolectric tests of Init's first start: it asks for audio and storage permissions in one
 * request, and the answer decides where recordings are saved. firstRun plays the user's side of
 * the prompt. Each test then checks the storage type, the save folder with its .nomedia marker,
 * and whether a warning dialog or MainActivity follows.
 */
package com.welretix.digitalrecorder.Activities;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;

import com.welretix.digitalrecorder.App;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import unnamed.Preferences;

@RunWith(RobolectricTestRunner.class)
public class InitTest {
    private final Application app = RuntimeEnvironment.getApplication();

    // the first start, with the prompt answered: audio granted, storage as given
    private Init firstRun(int storage) {
        // Matching savedVersion to the current version code keeps the what's-new dialog away, so
        // the only dialog a test can see is the storage warning.
        App.savedVersion = App.getVersionCode();
        Init init = Robolectric.buildActivity(Init.class).setup().get();
        String[] asked = shadowOf(init).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{RECORD_AUDIO, WRITE_EXTERNAL_STORAGE}, asked);
        // Granting through the shadow too makes later permission checks agree with the results
        // array passed below.
        shadowOf(app).grantPermissions(RECORD_AUDIO);
        if (storage == PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        }
        // The results line up with asked position by position: audio granted, storage as given.
        init.onRequestPermissionsResult(4, asked, new int[]{PERMISSION_GRANTED, storage});
        return init;
    }

    @Test
    public void firstRunAsksForThePermissionsAndMakesTheSaveFolder() {
        Init init = firstRun(PERMISSION_GRANTED);
        // Granted storage gives storage type 1; the refused case below gives 0.
        assertEquals(1, Preferences.getStorageType());
        assertTrue(new File(Preferences.getSavePath(), ".nomedia").exists());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(MainActivity.class.getName(),
                shadowOf(init).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedStorageFallsBackToInternalAndWarns() {
        firstRun(PERMISSION_DENIED);
        assertEquals(0, Preferences.getStorageType());
        // Without storage permission, the save path falls back to the app's files directory,
        // written with a trailing slash.
        assertEquals(app.getFilesDir() + "/", Preferences.getSavePath());
        assertTrue(new File(Preferences.getSavePath(), ".nomedia").exists());
        Dialog warning = ShadowDialog.getLatestDialog();
        // The warning must be an AppCompat AlertDialog that is actually showing, not only created.
        assertTrue(warning instanceof android.support.v7.app.AlertDialog && warning.isShowing());
    }
}
