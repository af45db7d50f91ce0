/*
 * The main screen, with a navigation drawer, a fragment container and a banner ad. The drawer
 * listener swaps fragments in R.id.container for the recording tabs or search results, opens
 * settings, help or the store page, or starts an in-app purchase through the shared
 * App.billingHelper. The purchase result comes back through onActivityResult to
 * billingHelper.handleActivityResult, which hands it to the purchase callback set up in the drawer
 * handler. That callback verifies the purchase and sets premium, and for an already-owned item it
 * reloads the inventory through restoreOwnedPurchase. The ad view is paused, resumed and destroyed
 * together with the activity.
 */
package com.welretix.digitalrecorder.Activities;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.view.MenuItem;
import android.view.View;

import com.welretix.digitalrecorder.App;
import com.welretix.digitalrecorder.Fragments.AboutFragment;
import com.welretix.digitalrecorder.Fragments.SlidingTabsColorsFragment;
import com.welretix.digitalrecorder.Fragments.SwipeRefreshListFragmentFragment;
import com.welretix.digitalrecorder.R;
import com.google.android.gms.ads.AdView;

import unnamed.BillingHelper;
import unnamed.ErrorDetail;
import unnamed.Inventory;
import unnamed.LanguageSettings;
import unnamed.Purchase;
import unnamed.RecordingException;

public class MainActivity extends AppCompatActivity {

    Fragment listFragment;
    Fragment aboutFragment ;
    /**
     * One instance is kept, so choosing the recording item puts back the same tabs fragment
     * instead of building a new one.
     */
    private SlidingTabsColorsFragment slidingTabsFragment;
    private ActionBarDrawerToggle drawerToggle;
    Toolbar toolbar;
    NavigationView navigationView;
    DrawerLayout drawerLayout;
    /**
     * Found in onCreate; the lifecycle methods check for null before they use it.
     */
    private AdView adView;
    private static final String TAG = "MainActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageSettings.applyLanguage();
        setContentView(R.layout.activity_main);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        navigationView = (NavigationView) findViewById(R.id.navigationView);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        setSupportActionBar(toolbar);

        // Premium is read once, when the activity is created, to hide and disable the upgrade
        // entry in the "more" submenu; a purchase made later in this session does not hide it
        // here.
        if (App.isPremium()) {
            MenuItem upgradeItem = navigationView.getMenu().findItem(R.id.navigation_subheader_more).getSubMenu().findItem(R.id.navigation_pro);
            upgradeItem.setVisible(false);
            upgradeItem.setEnabled(false);
        }

        // Starts checked because the tabs fragment is the one placed in the container at the end
        // of onCreate.
        navigationView.getMenu().findItem(R.id.navigation_recording).setChecked(true);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            // This method will trigger on item Click of navigation menu
            @Override

            public boolean onNavigationItemSelected(final MenuItem item) {

                // Every case falls through to closing the drawer and returning true, so each
                // selection counts as handled.
                switch (item.getItemId()) {
                    case R.id.navigation_recording:
                        getSupportFragmentManager().beginTransaction().replace(R.id.container, slidingTabsFragment).commit();
                        toolbar.setTitle(R.string.app_name);
                        item.setChecked(true);
                         break;

                    case R.id.navigation_search:
                        toolbar.setTitle(R.string.search);
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                        builder.setTitle(R.string.search);
                        builder.setMessage(R.string.search_contact_phonenumber_comment);
                        builder.setIcon(R.drawable.ic_search_black_24dp);
                        // The edit text is the dialog's only input; its text is read when OK is
                        // pressed.
                        final AppCompatEditText editText = new AppCompatEditText(MainActivity.this);
                        builder.setView(editText);


                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface arg0, int which) {

                                // The search text is lower-cased, and a null Editable becomes a
                                // null search string. It is passed with first argument 4 to a new
                                // list fragment that replaces the container.
                                Editable editable= editText.getText();
                                String searchstring;
                                if (editable != null) {
                                    searchstring = editable.toString().toLowerCase();
                                }
                                else {
                                    searchstring = null;
                                }
                                SwipeRefreshListFragmentFragment frag = SwipeRefreshListFragmentFragment.newInstance(4, searchstring);
                                getSupportFragmentManager().beginTransaction().replace(R.id.container, frag).commit();


                            }
                        });

                        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface arg0, int which) {

                            }
                        });

                        builder.show();
                        // The search item is checked when the dialog appears, whether or not the
                        // user then confirms.
                        item.setChecked(true);
                        break;



                    case R.id.navigation_settings:
                        final Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                        startActivity(intent);
                         break;

                    case R.id.navigation_help:
                        App.openFaq();
                        break;

                    case R.id.navigation_pro:

                        try {
                            // The encrypted account list is sent as the buy intent's payload; an
                            // exception here is caught by the outer catch and the item does
                            // nothing.
                            final String payload = App.encrypt(App.getGoogleAccounts());

                            // Ends any operation the shared helper still has open, before
                            // beginAsync below opens the purchase operation.
                            if (App.billingHelper != null) {
                                App.billingHelper.endAsync();
                            }
                            // If App.billingHelper is null, the helper calls below throw, and the
                            // outer catch only prints the trace.
                            BillingHelper helper = App.billingHelper;
                            String sku = App.getPremiumTag();
                            // On failure the callback logs the code and shows an error except for
                            // the three listed codes; for code 7 it restores the owned purchase.
                            // On success it verifies the purchase and sets premium only when the
                            // returned sku matches the premium tag.
                            BillingHelper.PurchaseCallback purchaseCallback = new BillingHelper.PurchaseCallback() {
                                @Override
                                public void onPurchaseFinished(ErrorDetail errorDetail, Purchase purchase) {
                                    if (App.billingHelper == null) {
                                        return;
                                    }
                                    if (errorDetail.isFailure()) {
                                        App.tracker.sendEvent("Purchase", "sale incompleteError:" + errorDetail.code);
                                        // -1005: cancelled by the user, -1002: bad response, 7: item already owned
                                        if (errorDetail.code != -1005 &&
                                                errorDetail.code != -1002 &&
                                                errorDetail.code != 7) {
                                            showMessage(getString(R.string.error) + ": " + errorDetail);
                                        }
                                        if (errorDetail.code == 7) {
                                            restoreOwnedPurchase();
                                        }
                                        return;
                                    }
                                    if (!App.verifyPurchase(purchase)) {
                                        App.tracker.sendEvent("purchase", "license purchase errorError:user purchase error in payload");
                                        showMessage("Error purchasing. Authenticity verification failed.");

                                        return;
                                    }


                                    if (purchase.sku.equals(App.getPremiumTag())) {
                                        showMessage(getString(R.string.thank_you_for_upgrading));
                                        App.setPremium();
                                        App.tracker.sendEvent("purchase", "license purchaseError:user purchase");
                                    }

                                }
                            };
                            // The checks run in a set order: the helper must not be disposed and
                            // setup must be done before beginAsync marks the purchase operation as
                            // running.
                            helper.assertNotDisposed();
                            helper.assertSetupDone("launchPurchaseFlow");
                            helper.beginAsync("launchPurchaseFlow");
                            // only subscriptions need this check
                            if ("inapp".equals("subs") && !helper.subscriptionsSupported) {
                                ErrorDetail result = new ErrorDetail(-1009, "Subscriptions are not available.");
                                helper.endAsync();
                                purchaseCallback.onPurchaseFinished(result, null);
                                break;
                            }
                            try {
                                // Asks the billing service for a buy intent for the premium sku as
                                // an "inapp" item with the encrypted payload; a non-zero response
                                // ends the operation and reports that code to the callback.
                                Bundle buyIntentBundle = helper.service.getBuyIntent(3, helper.context.getPackageName(), sku, "inapp", payload);
                                int response = BillingHelper.getResponseCode(buyIntentBundle);
                                if (response != 0) {
                                    helper.endAsync();
                                    purchaseCallback.onPurchaseFinished(new ErrorDetail(response, "Unable to buy item"), null);
                                    break;
                                }
                                PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
                                // request code of the purchase flow
                                helper.requestCode = 10001;
                                helper.purchaseCallback = purchaseCallback;
                                helper.purchaseItemType = "inapp";
                                startIntentSenderForResult(pendingIntent.getIntentSender(), 10001,
                                        new Intent(), 0, 0, 0);
                            } catch (IntentSender.SendIntentException e) {
                                e.printStackTrace();
                                helper.endAsync();
                                purchaseCallback.onPurchaseFinished(new ErrorDetail(-1004, "Failed to send intent."), null);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                                helper.endAsync();
                                purchaseCallback.onPurchaseFinished(new ErrorDetail(-1001, "Remote exception while starting purchase flow"), null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();


                        }
                        break;

                    case R.id.navigation_rate:

                        try {
                            // If no installed app can open the market URI, startActivity throws,
                            // and the exception is only printed.
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=com.welretix.digitalrecorder"));
                            startActivity(goToMarket);
                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                        break;

                    default:
                        break;

                }



                // Runs for every item, including unknown ids, so the drawer always closes after a
                // tap.
                drawerLayout.closeDrawers();
                return true;
            }

        });


        // Opening or closing the drawer invalidates the options menu so it is rebuilt; the same
        // string serves as both accessibility descriptions.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, android.R.string.dialog_alert_title, android.R.string.dialog_alert_title) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
            }
        };
        // syncState is posted so it runs after onCreate returns and any saved drawer state has
        // been restored, keeping the toolbar icon in step with the drawer.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {

                drawerToggle.syncState();
            }
        });
        drawerLayout.setDrawerListener(drawerToggle);


        listFragment = new SwipeRefreshListFragmentFragment();
        aboutFragment = AboutFragment.newInstance();
        slidingTabsFragment = new SlidingTabsColorsFragment();
        // The recording tabs are the first content, matching the navigation item checked above.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, slidingTabsFragment).commit();

        // Look up the AdView as a resource and load a request.
        adView = (AdView) this.findViewById(R.id.adView);
        // Premium users get no ad view; everyone else loads the shared App.adRequest.
        if (App.isPremium()){
            adView.setVisibility(View.GONE);
        }
        else {
            adView.loadAd(App.adRequest);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        App.tracker.sendScreenView(TAG);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // With no billing helper, only the framework handling runs; otherwise the helper consumes
        // request 10001 and calls the stored purchase callback.
        if (App.billingHelper == null) return;

        // Pass on the activity result to the helper for handling
        if (!App.billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onPause() {
        if (adView != null) {
            // The ad is paused before the activity pauses and destroyed before the activity is
            // torn down.
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the activity only when the drawer is already
        // closed.
        if (drawerLayout.isDrawerOpen(navigationView)) {
            drawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }
    /**
     * Called when the store reports the item as already owned. It reloads the inventory and sets
     * premium if a verified premium purchase is found, and it shows no message either way.
     */
    private void restoreOwnedPurchase() {
        try {
            App.billingHelper.queryInventoryAsync(new BillingHelper.InventoryCallback() {
                @Override
                public final void onInventoryLoaded(ErrorDetail errorDetail, Inventory inventory) {
                    if (App.billingHelper == null || errorDetail.isFailure()) {
                        return;
                    }
                    Purchase owned = inventory.purchaseMap.get(App.getPremiumTag());
                    if (owned != null && App.verifyPurchase(owned)) {
                        App.setPremium();
                    }
                }
            });
        } catch (RecordingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a simple alert whose only button dismisses it; used for purchase results.
     */
    final void showMessage(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setNeutralButton(android.R.string.ok, null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

}
