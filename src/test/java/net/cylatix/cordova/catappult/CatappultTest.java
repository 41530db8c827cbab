/*
 * Runs the Catappult Cordova plugin inside a Robolectric activity, building the Cordova web view
 * and plugin manager from the project's plugin.xml so the plugin is created as an app would create
 * it. exec calls the plugin and keeps its PluginResult in answer, while lastEvent reads the last
 * URL the WebView loaded, which is how document events fired into JavaScript are observed.
 * canOpenLink registers fake pay activities that can resolve purchase links, and buy and
 * buyAndReturn inspect the intent the plugin started and feed an activity result back through the
 * Cordova interface. hostPlugin runs before each test, so every test starts uninitialized and must
 * call exec with "init" before buying.
 */
package net.cylatix.cordova.catappult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.util.Xml;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import broker.TransactionBroker;

import java.io.FileReader;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPackageManager;
import org.xmlpull.v1.XmlPullParser;

/** Hosts the plugin as a Cordova app does, from the project's own plugin.xml. */
@RunWith(RobolectricTestRunner.class)
public class CatappultTest {

    /**
     * Purchase arguments as a JSON array: price, domain, currency, product; LINK shows where each
     * lands in the query string.
     */
    private static final String BUY = "[0.99,\"com.example.game\",\"USD\",\"gems\"]";
    /**
     * Expected purchase link for BUY after init with "secret", compared as an exact string, so any
     * change to BUY or the init argument must be matched here.
     */
    private static final String LINK = "https://apichain.catappult.io/transaction/inapp"
            + "?value=0.99&currency=USD&domain=com.example.game&product=gems"
            + "&signature=0d7560ea3c13a281c3805c587e83ecba98bbaa114ff9644ef56db1e9e6550ece";

    private AppCompatActivity activity;
    private CordovaInterfaceImpl cordova;
    private CordovaWebViewImpl webView;
    private CordovaPreferences preferences;
    private CordovaPlugin plugin;
    /**
     * Last result the plugin sent; each exec overwrites it, and it is null until the first answer.
     */
    private PluginResult answer;

    @Before
    public void hostPlugin() throws Exception {
        // get() returns the activity without driving it through its lifecycle.
        activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        XmlPullParser xml = Xml.newPullParser();
        // The relative path resolves against the working directory, so tests must run from the
        // folder that holds plugin.xml.
        xml.setInput(new FileReader("plugin.xml"));
        ConfigXmlParser config = new ConfigXmlParser();
        config.parse(xml);
        preferences = config.getPreferences();
        cordova = new CordovaInterfaceImpl(activity);
        webView = new CordovaWebViewImpl(new SystemWebViewEngine(activity, preferences));
        webView.init(cordova, config.getPluginEntries(), preferences);
        // Must follow webView.init, because the plugin manager and its plugins exist only after
        // that call.
        cordova.onCordovaInit(webView.getPluginManager());
        // Looked up by the service name from plugin.xml; creation already fired catappult.init, as
        // the first test checks.
        plugin = webView.getPluginManager().getPlugin("Catappult");
    }

    private void exec(String action, String args) throws Exception {
        // Overrides sendPluginResult so the result is kept in answer for the assertions that
        // follow exec.
        plugin.execute(action, args, new CallbackContext("Catappult1", webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                answer = result;
            }
        });
    }

    private String lastEvent() {
        // fireDocumentEvent arrives as a javascript: URL loaded into the WebView, and the shadow
        // keeps only the latest one, so earlier events are not visible.
        return shadowOf((WebView) webView.getView()).getLastLoadedUrl();
    }

    private static String event(String name, String json) {
        // For example, event("catappult.init", "{}") gives
        // javascript:cordova.fireDocumentEvent('catappult.init',{});
        return "javascript:cordova.fireDocumentEvent('" + name + "'," + json + ");";
    }

    private void canOpenLink(String packageName) throws Exception {
        ComponentName payActivity = new ComponentName(packageName, packageName + ".PayActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        // A null port lets the filter match https links to this host on any port.
        filter.addDataAuthority("apichain.catappult.io", null);
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        packageManager.addActivityIfNotPresent(payActivity);
        packageManager.addIntentFilterForActivity(payActivity, filter);
    }

    private IntentForResult buy() throws Exception {
        exec("buy", BUY);
        // Takes the next activity started for a result, or null if the plugin started none.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Buys, then hands the payment's result back as a CordovaActivity does. */
    private void buyAndReturn(int resultCode, Intent data) throws Exception {
        buy();
        // 10003 is the request code the buy test asserts, so the plugin recognises this result as
        // its own.
        cordova.onActivityResult(10003, resultCode, data);
    }

    @Test
    public void cordovaCreatesPluginFromPluginXmlAndItFiresInit() {
        assertTrue(plugin instanceof Catappult);
        assertEquals(event("catappult.init", "{}"), lastEvent());
    }

    @Test
    public void initAnswersOkAndFiresExec() throws Exception {
        exec("init", "[\"secret\"]");
        assertEquals(PluginResult.Status.OK.ordinal(), answer.getStatus());
        assertEquals(event("catappult.exec", "{\"action\":\"init\"}"), lastEvent());
    }

    @Test
    public void buyOpensSignedLinkInStoreElseWallet() throws Exception {
        // Before init, buy answers with an error instead of opening a link.
        exec("buy", BUY);
        assertEquals(PluginResult.Status.ERROR.ordinal(), answer.getStatus());
        assertEquals("Catappult not init", answer.getStrMessage());

        exec("init", "[\"secret\"]");
        canOpenLink("com.appcoins.wallet");
        IntentForResult started = buy();
        assertEquals(PluginResult.Status.OK.ordinal(), answer.getStatus());
        assertEquals(10003, started.requestCode);
        assertEquals(Intent.ACTION_VIEW, started.intent.getAction());
        assertEquals(LINK, started.intent.getDataString());
        assertEquals("com.appcoins.wallet", started.intent.getPackage());

        // With both packages able to open the link, the buy is expected to target cm.aptoide.pt
        // rather than the wallet.
        canOpenLink("cm.aptoide.pt");
        assertEquals("cm.aptoide.pt", buy().intent.getPackage());
    }

    @Test
    public void paymentResultFiresCanceledFailOrSuccess() throws Exception {
        exec("init", "[\"secret\"]");
        buyAndReturn(Activity.RESULT_CANCELED, null);
        assertEquals(event("catappult.buy.canceled", "{}"), lastEvent());
        // RESULT_OK with no data counts as a failure, while data without transaction_hash counts
        // as a success built from the purchase fields.
        buyAndReturn(Activity.RESULT_OK, null);
        assertEquals(event("catappult.buy.fail", "{}"), lastEvent());
        buyAndReturn(Activity.RESULT_OK, new Intent().putExtra("other", "value"));
        assertEquals(event("catappult.buy.success",
                "{\"product\":\"gems\",\"domain\":\"com.example.game\",\"quantity\":1,\"price\":\"USD\"}"), lastEvent());
    }

    @Test
    public void transactionHashIsLookedUpAtTheBroker() throws Exception {
        try (TransactionBroker broker = new TransactionBroker()) {
            // Set on the same preferences object the plugin was created with, and before init.
            preferences.set("CatappultBrokerUrl", broker.baseUrl());
            // Only 0xpaid is known to the broker, so the lookup for 0xunpaid gets an empty items
            // list and fires catappult.buy.fail.
            broker.markPaid("0xpaid", "{\"hash\":\"0xpaid\",\"status\":\"COMPLETED\"}");
            exec("init", "[\"secret\"]");

            buyAndReturn(Activity.RESULT_OK, new Intent().putExtra("transaction_hash", "0xpaid"));
            assertEquals(event("catappult.buy.success", "{\"hash\":\"0xpaid\",\"status\":\"COMPLETED\"}"), awaitBuyEvent());
            buyAndReturn(Activity.RESULT_OK, new Intent().putExtra("transaction_hash", "0xunpaid"));
            assertEquals(event("catappult.buy.fail", "{}"), awaitBuyEvent());
        }
    }

    /** Volley answers on its own thread and hands the answer to the main looper. */
    private String awaitBuyEvent() throws InterruptedException {
        // Polls for up to ten seconds, running the main looper's queued work and then sleeping 20
        // ms each round. It stops as soon as the last loaded URL holds a catappult.buy. event,
        // even if one is already there on entry.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!lastEvent().contains("catappult.buy.") && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return lastEvent();
    }

    @Test
    public void unknownActionAnswersNotSupported() throws Exception {
        exec("refund", "[]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), answer.getStatus());
        // The message is compared verbatim, including the suggested action.
        assertEquals("Catappult.refund is not a supported function. Did you mean 'buy'?", answer.getStrMessage());
    }
}
