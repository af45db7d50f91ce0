/*
 * Wires PlayStoreStandIn into Robolectric so that binding to the in-app billing action in the Play
 * Store package reaches it. It also hands the result of its purchase screen back to the activity
 * that launched the screen. Call install before the code under test binds the billing service.
 * Call finishPurchaseScreen only after that code has fired the purchase IntentSender, because it
 * reads that launch back.
 */
package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Puts the stand-in Play Store where Robolectric finds the billing service, and plays Android's
 * part in its purchase screen: the screen's answer goes back to the activity that started it.
 */
public class PlayStore {

    public static PlayStoreStandIn install() {
        Application app = RuntimeEnvironment.getApplication();
        // The intent carries both the action and the package, so the shadow matches binds that set
        // both.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        ComponentName name = new ComponentName("com.android.vending",
                "com.android.vending.billing.InAppBillingService");
        PlayStoreStandIn store = new PlayStoreStandIn(app);
        // From now on, a bind with an intent equal to bind connects to store under the component
        // name.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, store);
        // Registering the service and a filter on its action lets package manager lookups by this
        // action resolve to the component, as well as the bind itself.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
        shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter(bind.getAction()));
        return store;
    }

    public static void finishPurchaseScreen(Activity activity) {
        // The request code comes from the recorded IntentSender launch, and the screen's intent
        // comes from the application's queue of started activities, so both must come from the
        // same purchase.
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(PlayStoreStandIn.PurchaseScreen.class, started).setup().get();
        // Robolectric records the launch without running it, so the screen's result code and
        // intent are delivered to onActivityResult by hand.
        shadowOf(activity).callOnActivityResult(request.requestCode,
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }
}
