/*
 * Exercises the Dropbox link checkbox in the file settings screen, and the upload of a finished
 * recording. Dropbox calls go to LocalDropboxRequestor, which keeps files in a temporary folder
 * and knows only the token linked in openFileSettings. AsyncTasks run inline, so their work has
 * finished when a step returns. tickAndSignIn plays the sign-in round trip through AuthActivity;
 * the tests then check the checkbox, its summary and the stored token.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.http.LocalDropboxRequestor;
import com.welretix.digitalrecorder.App;
import com.welretix.digitalrecorder.R;
import com.welretix.digitalrecorder.RecordingServiceTest;
import com.welretix.digitalrecorder.Activities.SettingsActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class DropboxTest {

    @Rule
    public TemporaryFolder dropbox = new TemporaryFolder();
    private ActivityController<SettingsActivity> settings;
    private CheckBoxPreference box;

    @Before
    public void openFileSettings() {
        // Every Dropbox request made through DropboxTokenStore goes to the temporary folder.
        DropboxTokenStore.requestConfig = DbxRequestConfig.newBuilder("test")
                .withHttpRequestor(new LocalDropboxRequestor(dropbox.getRoot())).build();
        // Only "token-ada" is linked, so any other token is refused.
        LocalDropboxRequestor.link("token-ada", "Ada Lovelace", "ada@example.com");
        // Clears any sign-in result a previous test left behind.
        AuthActivity.result = null;
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // Opens SettingsActivity straight on its file preferences fragment.
        settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(App.getContext(), SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.FilePreferenceFragment.class.getName()))
                .setup();
        // The fragment keeps its checkbox in a static field, read here after setup.
        box = SettingsActivity.FilePreferenceFragment.dropboxLinkPref;
    }

    private void tickAndSignIn(String token) {
        box.performClick(null);
        Intent signIn = shadowOf(settings.get()).getNextStartedActivity();
        // Ticking starts the Dropbox sign-in, and the box stays unticked until it comes back.
        assertEquals(AuthActivity.class.getName(), signIn.getComponent().getClassName());
        assertFalse(box.isChecked());
        // what AuthActivity keeps from Dropbox's answer: OAuth2 tokens come in the "secret"
        AuthActivity.result = new Intent().putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, "oauth2:")
                .putExtra(AuthActivity.EXTRA_ACCESS_SECRET, token).putExtra(AuthActivity.EXTRA_UID, "1");
        // The pause and resume cycle lets the screen read AuthActivity.result as it would when
        // returning from sign-in; idling then runs the work posted to the main looper.
        settings.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signingInShowsTheAccountAndKeepsTheBoxTicked() {
        tickAndSignIn("token-ada");
        // The summary shows the account's name and e-mail on two lines.
        assertEquals("Ada Lovelace\nada@example.com", box.getSummary());
        assertTrue(box.isChecked());
        assertEquals("token-ada", Preferences.getDropboxToken());
    }

    @Test
    public void aRefusedAccountShowsTheErrorAndUnticks() {
        // "token-revoked" was never linked, so the account lookup fails.
        tickAndSignIn("token-revoked");
        assertEquals(App.getContext().getString(R.string.error), box.getSummary());
        assertFalse(box.isChecked());
    }

    @Test
    public void untickingForgetsTheToken() {
        tickAndSignIn("token-ada");
        // A second click on a ticked box unlinks: the token is removed and the summary is emptied.
        box.performClick(null);
        assertFalse(box.isChecked());
        assertNull(Preferences.getDropboxToken());
        assertEquals("", box.getSummary());
    }

    @Test
    public void aFinishedRecordingIsUploadedUnderItsFileName() throws Exception {
        tickAndSignIn("token-ada");
        // With an account linked, a WAV recording made through RecordingServiceTest must show up
        // in the Dropbox folder under its own name, byte for byte the same.
        File recording = RecordingServiceTest.recordWav();
        assertArrayEquals(Files.readAllBytes(recording.toPath()),
                Files.readAllBytes(new File(dropbox.getRoot(), recording.getName()).toPath()));
    }
}
