/*
 * Robolectric tests of the recordings list, plus helpers that other tests import. place writes a
 * named empty recording into the save folder, loaded waits for the list to finish loading, and
 * editText finds a dialog's text field. The tests check day headers, newest-first order and the
 * record limit. They also check that multi-select actions share, comment, lock, delete and unlock
 * several rows. Those actions rename or remove files, and loaded then picks up the reloaded list.
 */
package com.welretix.digitalrecorder.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.welretix.digitalrecorder.Activities.MainActivity;
import com.welretix.digitalrecorder.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import unnamed.Preferences;
import unnamed.Recording;
import unnamed.RecordingAdapter;

@RunWith(RobolectricTestRunner.class)
public class SwipeRefreshListFragmentFragmentTest {

    /** A recording in the save folder, named as App.createFileName() names them */
    public static File place(String comment, long time) throws Exception {
        File dir = new File(Preferences.getSavePath());
        // The result of mkdirs is ignored because the folder may already exist.
        dir.mkdirs();
        // The comment goes in as Base64 without line wraps, followed by the time; the final token
        // 0 is the lock flag, which locking turns into 1.
        File file = new File(dir, "2020-01-01-10-00-AM_" + Base64.encodeToString(comment.getBytes(), Base64.NO_WRAP)
                + "_" + time + "_128_44100_Mono_0.mp3");
        // The file's modification time is set to time as well as being written in the name.
        assertTrue(file.createNewFile() && file.setLastModified(time));
        return file;
    }

    /** The list in MainActivity's container (a tab or the search result) once it has loaded */
    public static SwipeRefreshListFragmentFragment loaded(MainActivity main) throws Exception {
        // Polls up to 500 times, 10 ms apart, for about five seconds, because loaders may finish
        // off the main thread.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The container holds either the list itself or a fragment whose children include it.
            // The last list child found is used; if none is found, shown stays the container
            // fragment.
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.container);
            for (Fragment f : shown.getChildFragmentManager().getFragments()) {
                shown = f instanceof SwipeRefreshListFragmentFragment ? f : shown;
            }
            // A list counts as loaded only when it is resumed and none of its loaders is running,
            // so its adapter is current.
            if (shown instanceof SwipeRefreshListFragmentFragment && shown.isResumed()
                    && !shown.getLoaderManager().hasRunningLoaders()) {
                return (SwipeRefreshListFragmentFragment) shown;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the list did not load");
    }

    public static EditText editText(View view) {
        // Depth first: children are searched before the view itself, the first EditText found is
        // returned, and null means none was found.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof EditText ? (EditText) view : null;
    }

    private static RecordingAdapter items(SwipeRefreshListFragmentFragment list) {
        return (RecordingAdapter) list.getListAdapter();
    }

    /** Long-press selection of the given rows, then the action's menu item */
    private static ActionMode act(SwipeRefreshListFragmentFragment list, int action, int... rows) {
        for (int row : rows) {
            // Checking an item in modal multiple-choice mode starts the action mode, which
            // ListView keeps in its private mChoiceActionMode field.
            list.getListView().setItemChecked(row, true);
        }
        ActionMode mode = ReflectionHelpers.getField(list.getListView(), "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(action, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return mode;
    }

    private static void confirm(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // null skips typing, for plain confirmations such as delete.
        if (text != null) {
            editText(dialog.getWindow().getDecorView()).setText(text);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void listShowsNewestFirstUnderDayHeadersUpToTheLimit() throws Exception {
        // The recordings are placed 3 days, 5 days, 0 s and 1 s back, with a limit of 3. The 5-day
        // one is left out, so the list has five rows: a header, newest, second, a header, then the
        // 3-day file.
        long now = System.currentTimeMillis(), day = 24 * 3600 * 1000L;
        File threeDays = place("", now - 3 * day);
        place("", now - 5 * day);
        File newest = place("", now);
        File second = place("", now - 1000);
        Preferences.setRecordLimit(3);

        RecordingAdapter items = items(loaded(Robolectric.buildActivity(MainActivity.class).setup().get()));
        assertEquals(5, items.getCount());
        // Header rows have null info.
        assertNull(items.getItem(0).info);
        assertEquals(newest.getName(), items.getItem(1).fileName);
        assertEquals(second.getName(), items.getItem(2).fileName);
        assertNull(items.getItem(3).info);
        // The two headers belong to different days, so their titles differ.
        assertNotEquals(items.getItem(0).headerTitle, items.getItem(3).headerTitle);
        assertEquals(threeDays.getName(), items.getItem(4).fileName);
    }

    @Test
    public void multiSelectActionsWorkOnSeveralRecordings() throws Exception {
        long now = System.currentTimeMillis();
        File third = place("", now - 2000);
        place("", now - 1000);
        place("", now);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SwipeRefreshListFragmentFragment list = loaded(main);

        // Select on one checked row checks all three recordings.
        act(list, R.id.select, 1);
        assertEquals(3, list.getListView().getCheckedItemCount());
        // finish ends the action mode before the next act starts a new one.
        act(list, R.id.share).finish();
        // The share goes through a chooser, so the real send intent is its EXTRA_INTENT.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(main.getString(R.string.app_name), share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(3, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        // Commenting rows 1 and 2 renames both; row 3 was not chosen and keeps an empty comment.
        act(list, R.id.comment, 1, 2);
        confirm("kitchen");
        list = loaded(main);
        assertEquals("kitchen", items(list).getItem(2).info.comment);
        // Flag 0 is Base64.DEFAULT, which adds a line break, so trim is needed before matching it
        // in the name.
        assertTrue(items(list).getItem(1).fileName.contains(Base64.encodeToString("kitchen".getBytes(), 0).trim()));
        assertEquals("", items(list).getItem(3).info.comment);

        // Rows 1 and 2 are locked, and their names end in _1.mp3.
        act(list, R.id.action_lock, 1, 2);
        list = loaded(main);
        assertTrue(items(list).getItem(1).info.locked && items(list).getItem(2).info.locked);
        assertTrue(items(list).getItem(2).fileName.endsWith("_1.mp3"));

        // Of rows 2 and 3, only row 3, the unlocked oldest file third, is deleted. A header and
        // two recordings remain, and the locked row 2 file is still on disk.
        act(list, R.id.delete, 2, 3);
        confirm(null);
        list = loaded(main);
        assertEquals(3, items(list).getCount());
        assertFalse(third.exists());
        assertTrue(new File(Preferences.getSavePath(), items(list).getItem(2).fileName).exists());

        // Unlocking turns the names back to _0.mp3, and both rows read as unlocked.
        act(list, R.id.action_unlock, 1, 2);
        list = loaded(main);
        assertFalse(items(list).getItem(1).info.locked || items(list).getItem(2).info.locked);
        assertTrue(items(list).getItem(2).fileName.endsWith("_0.mp3"));
    }
}
