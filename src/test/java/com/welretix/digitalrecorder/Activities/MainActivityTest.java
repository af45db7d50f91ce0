/*
 * Robolectric tests of MainActivity as a user sees it: two tabs, and a record button that follows
 * whether RecordingService is running. They also cover a search dialog that filters the list, and
 * tapping a recording to play it in AudioPlayer or in another app. place puts recordings straight
 * into the save folder. loaded waits until the list has finished loading before anything in it is
 * read. JUnit creates a new test instance for each test method, so the field gives every test a
 * fresh activity.
 */
package com.welretix.digitalrecorder.Activities;

import static com.welretix.digitalrecorder.Fragments.SwipeRefreshListFragmentFragmentTest.editText;
import static com.welretix.digitalrecorder.Fragments.SwipeRefreshListFragmentFragmentTest.loaded;
import static com.welretix.digitalrecorder.Fragments.SwipeRefreshListFragmentFragmentTest.place;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welretix.digitalrecorder.App;
import com.welretix.digitalrecorder.R;
import com.welretix.digitalrecorder.RecordingService;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import unnamed.RecordingAdapter;
import unnamed.RecordingDatabase;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void opensOnTheTwoTabsAndTheRecorderPageFollowsTheService() throws Exception {
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        // The tab strip is the first child of the sliding tabs view, and it holds one TextView per
        // tab.
        ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.sliding_tabs)).getChildAt(0);
        assertEquals(2, strip.getChildCount());
        assertEquals("Recorder", ((TextView) strip.getChildAt(0)).getText());
        assertEquals("Recordings", ((TextView) strip.getChildAt(1)).getText());
        assertEquals(0, pager.getCurrentItem());

        Button record = (Button) main.findViewById(R.id.recorder_button);
        assertEquals("Record", record.getText());
        // The click only asks for RecordingService; Robolectric records the start without running
        // the service.
        record.performClick();
        assertEquals(RecordingService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // The activity manager is told that RecordingService is running, so App.updateState, and
        // then the loaded page, show the recording state.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(main, RecordingService.class);
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        App.updateState();
        loaded(main);
        assertEquals(main.getString(R.string.stop), record.getText());
        assertEquals(View.VISIBLE, main.findViewById(R.id.recorder_time).getVisibility());
        // While recording, keep-screen-on is set on the button's parent view.
        assertTrue(((View) record.getParent()).getKeepScreenOn());

        // Clicking the second tab must move the pager to page 1.
        strip.getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void searchFindsByCommentAndByPartOfTheName() throws Exception {
        // The two files are one second apart, and only the first has a comment, so the second can
        // be found only through its name.
        long now = System.currentTimeMillis();
        File noted = place("Kitchen talk", now);
        File named = place("", now - 1000);
        // Comment search ignores case, so "KITCHEN" finds "Kitchen talk"; row 0 is the day header,
        // as in the main list.
        assertEquals(noted.getName(), search("KITCHEN").getItem(1).fileName);
        // Dropping the first three digits of the timestamp searches by part of the file name; a
        // count of 2 is the header plus exactly one match.
        RecordingAdapter found = search(String.valueOf(now - 1000).substring(3));
        assertEquals(2, found.getCount());
        assertEquals(named.getName(), found.getItem(1).fileName);
    }

    private RecordingAdapter search(String text) throws Exception {
        ((NavigationView) main.findViewById(R.id.navigationView)).getMenu()
                .performIdentifierAction(R.id.navigation_search, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's text field is found by walking its decor view.
        editText(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The result takes the container's place, so loaded waits for it before the adapter is
        // read.
        return (RecordingAdapter) loaded(main).getListAdapter();
    }

    @Test
    public void tappingARecordingPlaysItAndClearsNew() throws Exception {
        File file = place("", System.currentTimeMillis());
        RecordingDatabase db = new RecordingDatabase(main);
        App.broadcastRefresh();
        loaded(main);
        // After the refresh picks up the file, the database marks a recording that has not been
        // opened as new.
        assertTrue(db.findByFilename(file.getName()).isNew);

        // Row 1 is the recording, under the header in row 0; the tap must clear the new flag and
        // start the player.
        loaded(main).getListView().performItemClick(null, 1, 0);
        assertFalse(db.findByFilename(file.getName()).isNew);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The path travels to the player under the PREF_PATH string as the extra key.
        assertEquals(file.getPath(), intent.getStringExtra(main.getString(R.string.PREF_PATH)));

        // ShadowMediaPlayer has to know the data source before the player can load it; this
        // registers it as 3000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        AudioPlayer player = Robolectric.buildActivity(AudioPlayer.class, intent).setup().get();
        // App.playingPath holds the path while the player has the file, and becomes "" after the
        // play button is clicked.
        assertEquals(file.getPath(), App.playingPath);
        player.findViewById(R.id.player_play).performClick();
        assertEquals("", App.playingPath);

        player.findViewById(R.id.player_lock).performClick();
        // Locking renames the file, turning the trailing _0.mp3 token into _1.mp3, and records the
        // lock under the new name.
        File locked = new File(file.getParent(), file.getName().replace("_0.mp3", "_1.mp3"));
        assertTrue(db.findByFilename(locked.getName()).locked);
        // Even after the deletion is confirmed, a locked recording stays on disk while the player
        // finishes.
        player.findViewById(R.id.player_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(locked.exists() && player.isFinishing());
        db.close();
    }

    @Test
    public void withTheExternalPlayerSettingAnotherAppPlaysIt() throws Exception {
        // commit writes the external-player setting synchronously before the list is tapped.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putBoolean(main.getString(R.string.PREF_EXTERNAL), true).commit();
        File file = place("", System.currentTimeMillis());
        App.broadcastRefresh();
        loaded(main).getListView().performItemClick(null, 1, 0);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // With the setting on, the tap sends ACTION_VIEW with the file URI instead of opening
        // AudioPlayer.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.fromFile(file), intent.getData());
    }
}
