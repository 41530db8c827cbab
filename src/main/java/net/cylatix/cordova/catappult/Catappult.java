/*
 * Starts an in-app purchase by opening a signed payment URL in an external app, then reports the
 * outcome to the web page as document events. JavaScript must call init with a key before buy;
 * otherwise buy is rejected. buy reads the purchase arguments, builds an HMAC-SHA256 signed query,
 * picks a handler app and starts it for a result. When the result has a transaction hash,
 * onActivityResult looks it up over HTTP with Volley and reports the first returned item; when it
 * has none, it reports the purchase remembered at signing time. Cancels and failures fire their
 * own events instead.
 */
package net.cylatix.cordova.catappult;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Catappult extends CordovaPlugin {

    private static final String ACTION_BUY = "buy";
    private static final String ACTION_INIT = "init";
    private static final String TAG = "Catappult";
    /**
     * Marks the purchase activity so onActivityResult can tell its result apart; canceled results
     * are reported before this code is checked.
     */
    private static int RC_ONE_STEP = 10003;
    /**
     * Set while building each purchase URL and read when a result carries no transaction hash; it
     * is replaced on every buy and stays null until the first one.
     */
    private OspPurchase lastTryToBuy = null;
    private String key = null;
    /**
     * Turned on by init and never turned off; buy fails while it is false.
     */
    private Boolean catappultIsInit = false;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        Log.w(TAG, "catappult init");
        fireEvent("catappult.init");
    }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Every call fires this event with the action name first, even for unsupported actions.
        fireEvent("catappult.exec", new JSONObject().put("action", action));

        try {
            if (ACTION_BUY.equals(action)) {
                if (!catappultIsInit) {
                    callbackContext.error("Catappult not init");
                    return false;
                }

                // The activity is started on the UI thread; returning true here only means the
                // action was accepted, and buy_IAP answers the callback itself.
                cordova.getActivity().runOnUiThread(() -> buy_IAP(args, callbackContext));
                return true;
            } else if (ACTION_INIT.equals(action)) {
                // optString gives an empty string when no key argument was passed, and init still
                // succeeds.
                initCatappult(args.optString(0));
                callbackContext.success();
                return true;
            }

            callbackContext.error("Catappult." + action + " is not a supported function. Did you mean '" + ACTION_BUY + "'?");
            return false;
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
            return false;
        }
    }

    public void initCatappult(String key) {
        this.key = key;
        catappultIsInit = true;
    }

    /**
     * Arguments are read by position: value, domain, currency, product; a missing value becomes
     * NaN through optDouble.
     */
    public void buy_IAP(JSONArray data, final CallbackContext callbackContext) {
        float value = (float) data.optDouble(0);
        String domain = data.optString(1);
        String currency = data.optString(2);
        String product = data.optString(3);

        String deeplink = createURL(value, domain, currency, product);
        Intent go = buildTargetIntent(deeplink);
        try {
            // OK is sent before the activity starts, so JavaScript success only means the payment
            // screen was requested; the real outcome arrives later as events.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
            cordova.startActivityForResult(this, go, RC_ONE_STEP);
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error("can't buy_IAP " + e.toString());
            fireEvent("catappult.buy.fail");
        }
    }

    /**
     * Parameters go in a fixed order: value 1.5, currency EUR, domain d, product p give
     * ...inapp?value=1.5&currency=EUR&domain=d&product=p.
     */
    private String createURL(float value, String domain, String currency, String product) {
        String base = "https://apichain.catappult.io/transaction/inapp?";
        base += "value=" + value;
        base += "&currency=" + currency;
        base += "&domain=" + domain;
        base += "&product=" + product;

        String hmac;
        try {
            lastTryToBuy = new OspPurchase(product, domain, currency, 1);
            // The whole query is signed with the key given at init
            hmac = hash_hmac(base, key);
        } catch (Exception e) {
            Log.d(TAG, "sign error");
            e.printStackTrace();
            // A failed signing still yields a URL, with the signature set to -1.
            hmac = "-1";
        }

        // The signature comes last, so the HMAC covers every parameter before it.
        String returnUrl = base + "&signature=" + hmac;
        Log.d(TAG, "go to: " + returnUrl);
        return returnUrl;
    }

    private Intent buildTargetIntent(String target) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(target));

        String name = null;

        PackageManager pm = cordova.getContext().getPackageManager();
        // Only activities that accept the default category for this VIEW URL are considered.
        List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // The first preferred package stops the search at once; the second is only remembered, so
        // the first still wins if it appears later in the list.
        for (ResolveInfo info : list) {
            Log.d(TAG, info.activityInfo.packageName);
            if (info.activityInfo.packageName.equals("cm.aptoide.pt")) {
                name = info.activityInfo.packageName;
                Log.d(TAG, "choose : " + name);
                break;
            } else if (info.activityInfo.packageName.equals("com.appcoins.wallet")) {
                name = info.activityInfo.packageName;
                Log.d(TAG, "choose : " + name);
            }
        }
        // With neither package present, the intent stays implicit and the system chooses the
        // handler.
        if (name != null) {
            intent.setPackage(name);
        }

        return intent;
    }

    /**
     * Returns the HMAC as lowercase hex, 64 characters for the 32-byte SHA-256 result; both
     * strings are turned into bytes with the platform's default charset.
     */
    private String hash_hmac(String base_string, String key) throws Exception {
        String result;
        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(key.getBytes(),
                    sha256_HMAC.getAlgorithm());
            sha256_HMAC.init(secret_key);

            byte[] digest = sha256_HMAC.doFinal(base_string.getBytes());
            StringBuffer hash = new StringBuffer();
            for (byte b : digest) {
                // Formatter treats a negative byte as unsigned, so -1 becomes ff and 10 becomes
                // 0a.
                hash.append(String.format("%02x", b));
            }

            result = hash.toString();
        } catch (Exception e) {
            Log.e(TAG, "result: " + e.getMessage());
            result = "-1";
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, String.valueOf(data));
        // A cancel is reported whatever the request code was.
        if (resultCode == Activity.RESULT_CANCELED) {
            fireEvent("catappult.buy.canceled");
            Log.d(TAG, "canceled");
            return;
        }

        if (requestCode == RC_ONE_STEP) {
            if (data == null || data.getExtras() == null) {
                fireEvent("catappult.buy.fail");
            } else {
                Log.d(TAG, data.getExtras().toString());
                String transactionHash = data.getStringExtra("transaction_hash");
                // Without a hash, success carries the purchase saved while signing: product,
                // domain, quantity 1 and price.
                if (transactionHash == null) {
                    Log.d(TAG, "transactionHash is null, send savedItem");
                    fireEvent("catappult.buy.success", lastTryToBuy.getJson());
                } else {
                    Log.d(TAG, transactionHash);
                    getTransactionData(transactionHash);
                }
            }
        }
    }

    private void getTransactionData(String transactionHash) {
        // A new request queue is created for each lookup.
        RequestQueue queue = Volley.newRequestQueue(cordova.getContext());
        // The broker base URL can be overridden by the CatappultBrokerUrl preference; the hash is
        // added as a query parameter.
        String url = preferences.getString("CatappultBrokerUrl", "https://api.catappult.io/broker/8.20200101") + "/transactions?hash=" + transactionHash;

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    Log.d(TAG, response);
                    JSONObject obj = null;
                    try {
                        obj = new JSONObject(response);
                        JSONArray items = obj.getJSONArray("items");
                        // Only the first item is reported; an empty or missing items array throws
                        // JSONException and fires fail instead.
                        JSONObject first = items.getJSONObject(0);
                        fireEvent("catappult.buy.success", first);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        fireEvent("catappult.buy.fail");
                    }
                }, error -> {
            Log.d(TAG, "error");
            fireEvent("catappult.buy.fail");
        });

        queue.add(stringRequest);
        Log.d(TAG, stringRequest.toString());
    }


    public void fireEvent(String eventName) {
        fireEvent(eventName, new JSONObject());
    }

    public void fireEvent(String eventName, JSONObject data) {
        loadJS(new CordovaEventBuilder(eventName).withData(data).build());
    }

    private void loadJS(String js) {
        Log.d(TAG, "LOAD JS : " + js);
        // loadUrl runs on the UI thread; the javascript: URL fires the event inside the page.
        cordova.getActivity().runOnUiThread(() -> webView.loadUrl(js));
    }
}
