/*
 * Robolectric tests of App's file-name tokens and version tracking. A comment and a lock flag are
 * written into a recording's name by renaming the file, and both Recording and RecordingDatabase
 * read them back. The second test checks that Init shows the what's-new dialog when proceedToMain
 * first runs for this version, and goes straight to MainActivity after that.
 */
package com.welretix.digitalrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.welretix.digitalrecorder.Activities.Init;
import com.welretix.digitalrecorder.Activities.MainActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.Preferences;
import unnamed.Recording;
import unnamed.RecordingDatabase;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void commentAndLockGoIntoTheFileNameAndAreReadBack() throws Exception {
        // Resets the storage choice, so getSavePath gives the default folder for this test.
        Preferences.resetStorageType();
        File file = new File(Preferences.getSavePath(), App.createFileName());
        // The | runs both calls: mkdirs is false when the folder exists and createNewFile is false
        // when the file exists, so the assertion needs only one of them to create something.
        assertTrue(file.getParentFile().mkdirs() | file.createNewFile());
        // A freshly created name carries an empty comment.
        assertEquals("", new Recording(file, App.getContext()).info.comment);

        // "Call mum? ~>" encodes with '/' and '+', which only the standard alphabet decodes
        String commented = App.updateOwnerToken(file.getName(), "Call mum? ~>");
        // Each update renames the file on disk and returns the new name, so the lock is applied to
        // the name that already has the comment.
        String locked = App.updateLockToken(commented, true);
        File renamed = new File(Preferences.getSavePath(), locked);
        assertTrue(renamed.exists());
        assertFalse(file.exists());

        Recording recording = new Recording(renamed, App.getContext());
        assertEquals("Call mum? ~>", recording.info.comment);
        assertTrue(recording.info.locked);
        RecordingDatabase db = new RecordingDatabase(App.getContext());
        // The database knows the same comment and lock under the final name.
        assertEquals("Call mum? ~>", db.findByFilename(locked).comment);
        assertTrue(db.findByFilename(locked).locked);
        db.close();
    }

    @Test
    public void whatsNewIsShownOncePerVersion() {
        // savedVersion 0 differs from the current version, so the dialog is due.
        App.savedVersion = 0;
        // Built without setup, so onCreate does not run and proceedToMain is called directly.
        Init init = Robolectric.buildActivity(Init.class).get();
        init.proceedToMain();
        // Nothing is started while the dialog is showing; MainActivity comes only after the
        // positive button.
        assertNull(shadowOf(init).getNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains(App.getVersion()));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(init).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // Clears the recorded dialogs, so a null below means no new dialog was shown.
        ShadowAlertDialog.reset();
        // Setting savedVersion back to 0 does not bring the dialog back, so the shown version must
        // also be kept outside this field.
        App.savedVersion = 0;
        Init again = Robolectric.buildActivity(Init.class).get();
        again.proceedToMain();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(MainActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
