// Stand-in for the Play Store's in-app billing service (com.android.vending): billing is
// supported, nothing is owned and a purchase is not paid, unless a test's own call holds one.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class PlayStoreStandIn extends IInAppBillingService.Stub {

    private final Context context;
    private String heldJson;
    private String heldSignature;
    private final ArrayList<String> ownedJson = new ArrayList<>();
    private final ArrayList<String> ownedSignatures = new ArrayList<>();

    public PlayStoreStandIn(Context context) {
        this.context = context;
    }

    // The next purchase of its SKU completes with this JSON and signature.
    public void holdPurchase(String json, String signature) {
        heldJson = json;
        heldSignature = signature;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && ("inapp".equals(type) || "subs".equals(type)) ? 0 : 3;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle answer = new Bundle();
        for (String json : ownedJson) {
            if (sku.equals(skuOf(json))) {
                answer.putInt("RESPONSE_CODE", 7);
                return answer;
            }
        }
        Intent screen = new Intent(context, PurchaseScreen.class);
        if (heldJson != null && sku.equals(skuOf(heldJson))) {
            // The held JSON is returned unchanged, so the developerPayload argument never reaches
            // it, whereas the Play Store puts the payload given here into the purchase data.
            screen.putExtra("RESPONSE_CODE", 0);
            screen.putExtra("INAPP_PURCHASE_DATA", heldJson);
            screen.putExtra("INAPP_DATA_SIGNATURE", heldSignature);
            ownedJson.add(heldJson);
            ownedSignatures.add(heldSignature);
            heldJson = null;
        } else {
            // no payment was made
            screen.putExtra("RESPONSE_CODE", 6);
        }
        answer.putInt("RESPONSE_CODE", 0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        // Every owned purchase is returned whatever the type, and the continuation token is
        // ignored; the Play Store lists only purchases of the requested type.
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(ownedJson));
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(ownedSignatures));
        return answer;
    }

    private static String skuOf(String json) {
        try {
            return new JSONObject(json).getString("productId");
        } catch (JSONException e) {
            return null;
        }
    }

    // The store's purchase screen: answers the outcome its intent carries.
    public static class PurchaseScreen extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setResult(RESULT_OK, new Intent().putExtras(getIntent()));
            finish();
        }
    }
}
