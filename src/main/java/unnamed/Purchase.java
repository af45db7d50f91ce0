package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the Play Store reports it: its JSON and signature.
 */
public class Purchase {

    public String orderId;
    public String packageName;
    public String sku;
    public long purchaseTime;
    public int purchaseState;
    // the developer payload: the encrypted account list
    public String encryptedAccount;
    public String token;
    public String originalJson;
    public String signature;

    public Purchase(String json, String signature) throws JSONException {
        JSONObject o = new JSONObject(json);
        orderId = o.optString("orderId");
        packageName = o.optString("packageName");
        sku = o.optString("productId");
        purchaseTime = o.optLong("purchaseTime");
        purchaseState = o.optInt("purchaseState");
        encryptedAccount = o.optString("developerPayload");
        token = o.optString("token", o.optString("purchaseToken"));
        originalJson = json;
        this.signature = signature;
    }
}
