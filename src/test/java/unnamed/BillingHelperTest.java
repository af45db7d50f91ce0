/*
 * Covers how Init and MainActivity set up billing and the pro upgrade against the PlayStore test
 * store: with the store installed, setup completes and the app stays free, and with no store Init
 * still reaches MainActivity. upgrade drives the drawer's pro item and the store's purchase
 * screen. The tests then read the alert MainActivity shows: a refused purchase and a purchase
 * whose signature fails verification both leave App.isPremium false.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.util.Base64;
import android.view.Menu;
import android.view.View;

import com.android.vending.billing.PlayStore;
import com.android.vending.billing.PlayStoreStandIn;
import com.welretix.digitalrecorder.Activities.Init;
import com.welretix.digitalrecorder.Activities.MainActivity;
import com.welretix.digitalrecorder.App;
import com.welretix.digitalrecorder.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {

    private Intent runInit() throws Exception {
        // Makes the saved version equal to the running version code before Init starts.
        App.savedVersion = App.getVersionCode();
        Init init = Robolectric.buildActivity(Init.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(init).getLastRequestedPermission();
        // Grants the permissions only when Init asked for any, with the request code and
        // all-granted results Init gets on a device.
        if (request != null) {
            shadowOf(init.getApplication()).grantPermissions(request.requestedPermissions);
            init.onRequestPermissionsResult(4, request.requestedPermissions,
                    new int[request.requestedPermissions.length]);
        }
        // Up to 300 rounds of about 10 ms. Intents without a component, such as the permission
        // prompt, are skipped, and null is returned if Init opens nothing.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(init).getNextStartedActivity();
            if (next != null && next.getComponent() != null) { // not the permission prompt
                return next;
            }
            Thread.sleep(10);
        }
        return null;
    }

    private MainActivity upgrade() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, runInit()).setup().get();
        Menu menu = ((NavigationView) main.findViewById(R.id.navigationView)).getMenu();
        // The pro item is shown only to free users, and performIdentifierAction starts the
        // purchase.
        assertTrue(menu.findItem(R.id.navigation_pro).isVisible());
        menu.performIdentifierAction(R.id.navigation_pro, 0);
        // Closes the store's purchase screen, which answers the purchase with the store's held
        // result.
        PlayStore.finishPurchaseScreen(main);
        return main;
    }

    private static String shownMessage() {
        // Message of the most recent alert dialog.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void initWithTheStoreOpensMainActivityFree() throws Exception {
        PlayStore.install();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, runInit()).setup().get();
        assertTrue(App.billingHelper.setupDone);
        assertFalse(App.isPremium());
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
        Menu menu = ((NavigationView) main.findViewById(R.id.navigationView)).getMenu();
        assertTrue(menu.findItem(R.id.navigation_pro).isVisible());
    }

    @Test
    public void upgradeIsNotPaidAndTheUserIsTold() throws Exception {
        PlayStore.install();
        upgrade();
        // With nothing held in the store, the purchase answer carries response 6.
        assertTrue(shownMessage(), shownMessage().contains("Problem purchasing item. (response: 6)"));
        assertFalse(App.isPremium());
    }

    @Test
    public void purchaseWhoseSignatureDoesNotVerifyLeavesTheAppFree() throws Exception {
        PlayStoreStandIn store = PlayStore.install();
        // The purchase matches the app's premium product and carries the payload the app builds
        // from the device's accounts, so only the signature can fail.
        String json = new JSONObject().put("orderId", "GPA.1").put("productId", App.getPremiumTag())
                .put("developerPayload", App.encrypt(App.getGoogleAccounts()))
                .put("purchaseToken", "token").toString();
        // A 256-byte signature that does not match the JSON.
        store.holdPurchase(json, Base64.encodeToString(new byte[256], Base64.NO_WRAP));
        upgrade();
        assertEquals("Error purchasing. Authenticity verification failed.", shownMessage());
        assertFalse(App.isPremium());

        // the store now reports it owned; Init still finds nothing that verifies
        assertTrue(runInit().getComponent().getClassName().endsWith("MainActivity"));
        assertFalse(App.isPremium());
    }

    @Test
    public void initWithoutBillingServiceStillOpensMainActivity() throws Exception {
        // No PlayStore.install here, so billing setup never finishes, yet Init still goes on to
        // MainActivity.
        assertEquals(MainActivity.class.getName(), runInit().getComponent().getClassName());
        assertFalse(App.billingHelper.setupDone);
        assertFalse(App.isPremium());
    }
}
