/*
 * Connects to the Play Store billing service and wraps three steps. startSetup binds, checks
 * in-app billing support and records whether subscriptions are supported; queryInventoryAsync and
 * handleActivityResult throw IllegalStateException until it has connected and succeeded.
 * queryInventoryAsync reads owned in-app purchases on a new thread and delivers them on the main
 * thread, while handleActivityResult turns a purchase activity's result into an ErrorDetail and a
 * Purchase. asyncOperation lets only one asynchronous operation run at a time.
 */
package unnamed;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * In-app billing through the Play Store's billing service (API version 3).
 */
public class BillingHelper {

    public interface SetupCallback {
        void onSetupFinished(ErrorDetail errorDetail);
    }

    public interface InventoryCallback {
        void onInventoryLoaded(ErrorDetail errorDetail, Inventory inventory);
    }

    public interface PurchaseCallback {
        void onPurchaseFinished(ErrorDetail errorDetail, Purchase purchase);
    }

    public IInAppBillingService service;
    public Context context;
    public int requestCode;
    public PurchaseCallback purchaseCallback;
    public String purchaseItemType;
    public boolean subscriptionsSupported;
    /**
     * Set only when the in-app support check returns 0 without a RemoteException.
     */
    boolean setupDone;
    /**
     * Name of the running asynchronous operation, or null when none runs; read and written under
     * this object's monitor.
     */
    String asyncOperation;

    // purchases are verified by App.verifyPurchase against the same key
    public BillingHelper(Context context, String base64PublicKey) {
        // Keeps the application context, which outlives any single activity.
        this.context = context.getApplicationContext();
    }

    public void startSetup(final SetupCallback callback) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                String packageName = context.getPackageName();
                try {
                    int response = service.isBillingSupported(3, packageName, "inapp");
                    // A nonzero in-app answer ends setup with that code, while a nonzero
                    // subscription answer only leaves subscriptionsSupported false.
                    if (response != 0) {
                        callback.onSetupFinished(new ErrorDetail(response, "Error checking for billing v3 support."));
                        return;
                    }
                    subscriptionsSupported = service.isBillingSupported(3, packageName, "subs") == 0;
                } catch (RemoteException e) {
                    callback.onSetupFinished(new ErrorDetail(-1001, "RemoteException while setting up in-app billing."));
                    return;
                }
                setupDone = true;
                callback.onSetupFinished(new ErrorDetail(0, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // When no service answers the intent or the bind fails, the callback runs at once with
        // code 3; otherwise it runs later from onServiceConnected.
        if (context.getPackageManager().queryIntentServices(intent, 0).isEmpty()
                || !context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            callback.onSetupFinished(new ErrorDetail(3, "Billing service unavailable on device."));
        }
    }

    public void queryInventoryAsync(final InventoryCallback callback) throws RecordingException {
        assertNotDisposed();
        assertSetupDone("queryInventory");
        // beginAsync throws RecordingException with code -1008 while another operation is still
        // running.
        beginAsync("refresh inventory");
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                ErrorDetail result = new ErrorDetail(0, "Inventory refresh successful.");
                try {
                    Bundle owned = service.getPurchases(3, context.getPackageName(), "inapp", null);
                    int response = getResponseCode(owned);
                    if (response != 0) {
                        result = new ErrorDetail(response, "Error refreshing inventory (querying owned items).");
                    } else {
                        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        // Data and signatures are paired by index; a later purchase with the same
                        // SKU replaces the earlier one in the map.
                        for (int i = 0; i < data.size(); i++) {
                            Purchase purchase = new Purchase(data.get(i), signatures.get(i));
                            inventory.purchaseMap.put(purchase.sku, purchase);
                        }
                    }
                } catch (RemoteException e) {
                    result = new ErrorDetail(-1001, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new ErrorDetail(-1002, "Error parsing JSON response while refreshing inventory.");
                }
                // The operation ends on the worker thread before the callback is posted, so the
                // callback may start another one.
                endAsync();
                final ErrorDetail finalResult = result;
                // The inventory is delivered on failure too, holding whatever was parsed before
                // the error.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onInventoryLoaded(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes go back to the caller untouched, with no state changed.
        if (requestCode != this.requestCode) {
            return false;
        }
        assertNotDisposed();
        assertSetupDone("handleActivityResult");
        // The operation ends before the result is checked, so every matching result frees it.
        endAsync();
        ErrorDetail result;
        Purchase purchase = null;
        if (data == null) {
            result = new ErrorDetail(-1002, "Null data in billing result.");
        } else if (resultCode == Activity.RESULT_OK && getResponseCode(data.getExtras()) == 0) {
            try {
                purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"),
                        data.getStringExtra("INAPP_DATA_SIGNATURE"));
                result = new ErrorDetail(0, "Success");
            } catch (Exception e) {
                result = new ErrorDetail(-1002, "Failed to parse purchase data.");
            }
        } else if (resultCode == Activity.RESULT_OK) {
            result = new ErrorDetail(getResponseCode(data.getExtras()), "Problem purchasing item.");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new ErrorDetail(-1005, "User canceled.");
        } else {
            result = new ErrorDetail(-1006, "Unknown purchase response.");
        }
        // With no purchase callback the result is dropped, yet true is still returned.
        if (purchaseCallback != null) {
            purchaseCallback.onPurchaseFinished(result, purchase);
        }
        return true;
    }

    public static int getResponseCode(Bundle bundle) {
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        // A null bundle, a missing key or a value that is not a Number gives 0; a Long 7 gives 7.
        return code instanceof Number ? ((Number) code).intValue() : 0;
    }

    public void assertNotDisposed() {
        if (service == null) {
            throw new IllegalStateException("The billing service is not connected.");
        }
    }

    public void assertSetupDone(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("Billing is not set up; can't perform operation: " + operation);
        }
    }

    /**
     * beginAsync and endAsync share this object's monitor because endAsync can run on the worker
     * thread while beginAsync runs on the caller's.
     */
    public synchronized void beginAsync(String operation) throws RecordingException {
        if (asyncOperation != null) {
            throw new RecordingException(-1008, "Can't start " + operation + " because "
                    + asyncOperation + " is in progress.");
        }
        asyncOperation = operation;
    }

    public synchronized void endAsync() {
        asyncOperation = null;
    }
}
