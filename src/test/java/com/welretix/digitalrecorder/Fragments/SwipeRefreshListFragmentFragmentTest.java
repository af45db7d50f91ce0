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
        dir.mkdirs();
        File file = new File(dir, "2020-01-01-10-00-AM_" + Base64.encodeToString(comment.getBytes(), Base64.NO_WRAP)
                + "_" + time + "_128_44100_Mono_0.mp3");
        assertTrue(file.createNewFile() && file.setLastModified(time));
        return file;
    }

    /** The list in MainActivity's container (a tab or the search result) once it has loaded */
    public static SwipeRefreshListFragmentFragment loaded(MainActivity main) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.container);
            for (Fragment f : shown.getChildFragmentManager().getFragments()) {
                shown = f instanceof SwipeRefreshListFragmentFragment ? f : shown;
            }
            if (shown instanceof SwipeRefreshListFragmentFragment && shown.isResumed()
                    && !shown.getLoaderManager().hasRunningLoaders()) {
                return (SwipeRefreshListFragmentFragment) shown;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the list did not load");
    }

    public static EditText editText(View view) {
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
            list.getListView().setItemChecked(row, true);
        }
        ActionMode mode = ReflectionHelpers.getField(list.getListView(), "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(action, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return mode;
    }

    private static void confirm(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) {
            editText(dialog.getWindow().getDecorView()).setText(text);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void listShowsNewestFirstUnderDayHeadersUpToTheLimit() throws Exception {
        long now = System.currentTimeMillis(), day = 24 * 3600 * 1000L;
        File threeDays = place("", now - 3 * day);
        place("", now - 5 * day);
        File newest = place("", now);
        File second = place("", now - 1000);
        Preferences.setRecordLimit(3);

        RecordingAdapter items = items(loaded(Robolectric.buildActivity(MainActivity.class).setup().get()));
        assertEquals(5, items.getCount());
        assertNull(items.getItem(0).info);
        assertEquals(newest.getName(), items.getItem(1).fileName);
        assertEquals(second.getName(), items.getItem(2).fileName);
        assertNull(items.getItem(3).info);
        assertNotEquals(items.getItem(0).headerTitle, items.getItem(3).headerTitle);
        assertEquals(threeDays.getName(), items.getItem(4).fileName);
    }

    @Test
    public void multiSelectActionsWorkOnSeveralRecordings() throws Exception {
        long now = System.currentTimeMillis();
        System.err.println("T " + System.currentTimeMillis() + " long now = System.currentTimeM");
        File third = place("", now - 2000);
        System.err.println("T " + System.currentTimeMillis() + " File third = place('', now - 2");
        place("", now - 1000);
        System.err.println("T " + System.currentTimeMillis() + " place('', now - 1000);");
        place("", now);
        System.err.println("T " + System.currentTimeMillis() + " place('', now);");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.err.println("T " + System.currentTimeMillis() + " MainActivity main = Robolectri");
        SwipeRefreshListFragmentFragment list = loaded(main);
        System.err.println("T " + System.currentTimeMillis() + " SwipeRefreshListFragmentFragme");

        act(list, R.id.select, 1);
        System.err.println("T " + System.currentTimeMillis() + " act(list, R.id.select, 1);");
        assertEquals(3, list.getListView().getCheckedItemCount());
        System.err.println("T " + System.currentTimeMillis() + " assertEquals(3, list.getListVi");
        act(list, R.id.share).finish();
        System.err.println("T " + System.currentTimeMillis() + " act(list, R.id.share).finish()");
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        System.err.println("T " + System.currentTimeMillis() + " Intent share = shadowOf(main).");
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        System.err.println("T " + System.currentTimeMillis() + " assertEquals(Intent.ACTION_SEN");
        assertEquals(3, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        System.err.println("T " + System.currentTimeMillis() + " assertEquals(3, share.getParce");

        act(list, R.id.comment, 1, 2);
        System.err.println("T " + System.currentTimeMillis() + " act(list, R.id.comment, 1, 2);");
        confirm("kitchen");
        System.err.println("T " + System.currentTimeMillis() + " confirm('kitchen');");
        list = loaded(main);
        System.err.println("T " + System.currentTimeMillis() + " list = loaded(main);");
        assertEquals("kitchen", items(list).getItem(2).info.comment);
        System.err.println("T " + System.currentTimeMillis() + " assertEquals('kitchen', items(");
        assertTrue(items(list).getItem(1).fileName.contains(Base64.encodeToString("kitchen".getBytes(), 0).trim()));
        System.err.println("T " + System.currentTimeMillis() + " assertTrue(items(list).getItem");
        assertEquals("", items(list).getItem(3).info.comment);
        System.err.println("T " + System.currentTimeMillis() + " assertEquals('', items(list).g");

        act(list, R.id.action_lock, 1, 2);
        System.err.println("T " + System.currentTimeMillis() + " act(list, R.id.action_lock, 1,");
        list = loaded(main);
        System.err.println("T " + System.currentTimeMillis() + " list = loaded(main);");
        assertTrue(items(list).getItem(1).info.locked && items(list).getItem(2).info.locked);
        System.err.println("T " + System.currentTimeMillis() + " assertTrue(items(list).getItem");
        assertTrue(items(list).getItem(2).fileName.endsWith("_1.mp3"));
        System.err.println("T " + System.currentTimeMillis() + " assertTrue(items(list).getItem");

        act(list, R.id.delete, 2, 3);
        System.err.println("T " + System.currentTimeMillis() + " act(list, R.id.delete, 2, 3);");
        confirm(null);
        System.err.println("T " + System.currentTimeMillis() + " confirm(null);");
        list = loaded(main);
        System.err.println("T " + System.currentTimeMillis() + " list = loaded(main);");
        assertEquals(3, items(list).getCount());
        System.err.println("T " + System.currentTimeMillis() + " assertEquals(3, items(list).ge");
        assertFalse(third.exists());
        System.err.println("T " + System.currentTimeMillis() + " assertFalse(third.exists());");
        assertTrue(new File(Preferences.getSavePath(), items(list).getItem(2).fileName).exists());
        System.err.println("T " + System.currentTimeMillis() + " assertTrue(new File(Preference");

        act(list, R.id.action_unlock, 1, 2);
        System.err.println("T " + System.currentTimeMillis() + " act(list, R.id.action_unlock, ");
        list = loaded(main);
        System.err.println("T " + System.currentTimeMillis() + " list = loaded(main);");
        assertFalse(items(list).getItem(1).info.locked || items(list).getItem(2).info.locked);
        System.err.println("T " + System.currentTimeMillis() + " assertFalse(items(list).getIte");
        assertTrue(items(list).getItem(2).fileName.endsWith("_0.mp3"));
        System.err.println("T " + System.currentTimeMillis() + " assertTrue(items(list).getItem");
    }
}
