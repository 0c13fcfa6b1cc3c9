/*
 * Robolectric tests that drive AttributionHandler against a BramenoApiServer on a free loopback
 * port, then check both what the Listener received and what the server recorded in its seen list.
 * setUp gives every test a fresh server, an Activity whose ANDROID_ID is "dev1" and a handler set
 * up with the same key and secret, so requests pass the server's Basic auth. Results arrive
 * asynchronously, so tests poll with Await.until, which also runs what was posted to the main
 * looper. The server names each voucher "BN", the campaign digits, "-" and the first device id it
 * finds, so brameno_cmp_2 from dev1 becomes BN2-dev1.
 */
package com.brameno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.BramenoApiServer;

@RunWith(RobolectricTestRunner.class)
public class AttributionHandlerTest {
    /** Records the callbacks; with commit set it returns every voucher's code for commit. */
    static class Listener implements AttributionHandler.EnableContentListener {
        /**
         * Volatile so that the test thread, polling in Await.until, sees values written by
         * whichever thread runs the callbacks.
         */
        volatile JSONObject app, device;
        volatile List<String> completed;
        volatile boolean complete;
        volatile Throwable failed;
        /**
         * Not volatile; the tests set it before starting the redemption whose callback reads it.
         */
        boolean commit;

        /**
         * Collects the names of the "vouchers" object in app and returns them when commit is set,
         * null otherwise; in the transactional test the returned BN8-dev1 is the list that later
         * reaches onBramenoRedeemComplete. A missing "vouchers" key makes getJSONObject throw, and
         * the declared Exception lets that escape to the handler.
         */
        public List<String> enableBramenoContent(JSONObject app, JSONObject device) throws Exception {
            // device is written before app because the tests wait on app: once a poller sees app
            // non-null, the volatile write order makes device visible too, which
            // userIdIsKeptInTheConfigAndSent relies on.
            this.device = device;
            this.app = app;
            List<String> codes = new ArrayList<String>();
            JSONArray names = app.getJSONObject("vouchers").names();
            // names() is null for an empty object, so an answer with no vouchers yields an empty
            // list rather than a NullPointerException.
            for (int i = 0; names != null && i < names.length(); i++)
                codes.add(names.getString(i));
            return commit ? codes : null;
        }

        public void onBramenoRedeemComplete(List<String> vouchers) {
            // Written before complete for the same reason: a test that waits on complete and then
            // reads completed sees the list from that callback.
            completed = vouchers;
            complete = true;
        }

        public void onBramenoRedeemFailed(Throwable ex) {
            failed = ex;
        }
    }

    /** Adjust hands its attribution over as an object with public fields. */
    public static class Attribution {
        /**
         * The handler is expected to read these public fields: network comes back as a query
         * parameter, and the campaign text holds brameno_cmp_4, hence voucher BN4-dev1.
         */
        public String network = "Ads";
        public String campaign = "spring brameno_cmp_4";
    }

    private final Listener listener = new Listener();
    private BramenoApiServer api;
    private Activity activity;
    private AttributionHandler handler;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS pick a free port, which url() reports; the key and secret must match
        // the handler's, or the server answers 401.
        api = new BramenoApiServer(0, "key", "secret");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The expected andid and android_id values and the "-dev1" voucher suffixes come from this
        // value.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
        handler = AttributionHandler.setup(activity, "key", "secret", new URL(api.url()));
        handler.setAutoCommit(true);
    }

    @After
    public void tearDown() {
        api.stop();
    }

    /**
     * Blocks until enableBramenoContent has run, up to Await's 10-second limit, then returns its
     * vouchers; the server records a request before answering it, so seen.get(0) exists
     * afterwards.
     */
    private JSONObject vouchers() throws Exception {
        Await.until(() -> listener.app != null);
        return listener.app.getJSONObject("vouchers");
    }

    @Test
    public void referenceCodeRule() {
        // The expected rule: "brameno_cmp_" needs at least one digit after it, and a line break
        // before the code hides it, as the third case shows.
        assertTrue(handler.isBramenoReferenceFound("utm_source=x&brameno_cmp_42"));
        assertFalse(handler.isBramenoReferenceFound("utm_source=x&brameno_cmp_"));
        assertFalse(handler.isBramenoReferenceFound("utm_source=x\nbrameno_cmp_42"));
        // For a map only values count: the same code used as a key, with the value "organic", is
        // not a reference.
        assertTrue(handler.isBramenoReferenceFound(Collections.singletonMap("referrer", "utm_campaign=brameno_cmp_7")));
        assertFalse(handler.isBramenoReferenceFound(Collections.singletonMap("brameno_cmp_7", "organic")));
    }

    @Test
    public void redemptionsQueuedBeforeSetupWaitForIt() throws Exception {
        // Built with the constructor rather than setup, so it has no server URL or credentials
        // yet.
        AttributionHandler fresh = new AttributionHandler();
        fresh.redeemForDeepLink(AttributionHandler.RedeemMethod.Quick, "game://open?brameno_cmp_1", listener, activity);
        // The pause gives any worker time to act, so the empty seen list shows the request waits
        // for setup instead of failing or being sent.
        Thread.sleep(200);
        assertNull(listener.failed);
        assertTrue(api.seen.isEmpty());

        fresh.doSetup(activity, "key", "secret", new URL(api.url()));
        // Once doSetup runs, the queued deep link is redeemed: brameno_cmp_1 from dev1 gives
        // BN1-dev1 with campaign "1".
        assertEquals("{\"campaign\":\"1\"}", vouchers().getJSONObject("BN1-dev1").toString());
    }

    @Test
    public void installReferrerIsForwardedStoredAndRedeemed() throws Exception {
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=play&utm_campaign=brameno_cmp_2");
        // Calls the receiver directly; it is expected to keep the referrer in the "brameno"
        // preferences under "referrer".
        new AttributionHandler.MultipleInstallReferrerReceiver().onReceive(activity, intent);
        assertEquals("utm_source=play&utm_campaign=brameno_cmp_2", activity.getSharedPreferences("brameno", Context.MODE_PRIVATE).getString("referrer", null));

        handler.redeemForInstallReferrer(AttributionHandler.RedeemMethod.Quick, listener, activity);
        assertTrue(vouchers().has("BN2-dev1"));
        JSONObject body = api.seen.get(0).getJSONObject("body");
        assertEquals("/instref/", api.seen.get(0).getString("path"));
        assertEquals("dev1", body.getString("andid"));
        assertEquals("url", body.getString("brameno_trclookup"));
        // The preference is checked only after onBramenoRedeemComplete, when the stored referrer
        // is expected to be gone.
        Await.until(() -> listener.complete);
        assertFalse(activity.getSharedPreferences("brameno", Context.MODE_PRIVATE).contains("referrer"));
    }

    @Test
    public void adjustSendsTheAttributionFieldsInTheQuery() throws Exception {
        handler.redeemForAdjust(AttributionHandler.RedeemMethod.Quick, listener, activity, new Attribution());

        assertTrue(vouchers().has("BN4-dev1"));
        // Adjust's fields are expected at the top level of the recorded request, meaning the query
        // string, because the server copies query parameters there and keeps the body under
        // "body".
        JSONObject seen = api.seen.get(0);
        assertEquals("/adjust/", seen.getString("path"));
        assertEquals("Ads", seen.getString("network"));
        assertEquals("dev1", seen.getString("android_id"));
        assertEquals("url", seen.getString("brameno_trclookup"));
    }

    @Test
    public void appsFlyerSendsTheConversionDataAsJson() throws Exception {
        handler.redeemForAppsFlyer(AttributionHandler.RedeemMethod.Quick, listener, activity, Collections.singletonMap("campaign", "brameno_cmp_5"));

        assertTrue(vouchers().has("BN5-dev1"));
        JSONObject body = api.seen.get(0).getJSONObject("body");
        assertEquals("/appsflyer/", api.seen.get(0).getString("path"));
        assertEquals("dev1", body.getString("android_id"));
        assertEquals("brameno_cmp_5", body.getString("campaign"));
    }

    @Test
    public void kochavaSendsItsMessageWithTheUserId() throws Exception {
        handler.setUserId(activity, "p1");
        // The voucher is expected to end in "kdev", the android_id inside the message, not the
        // device's dev1; the user id set above must travel in the body.
        handler.redeemForKochava(AttributionHandler.RedeemMethod.Quick, listener, activity, "{\"attribution\":{\"campaign\":\"brameno_cmp_6\"},\"android_id\":\"kdev\"}");

        assertTrue(vouchers().has("BN6-kdev"));
        JSONObject body = api.seen.get(0).getJSONObject("body");
        assertEquals("/kochava_client/", api.seen.get(0).getString("path"));
        assertEquals("p1", body.getString("$userId"));
        assertEquals("url", body.getString("brameno_trclookup"));
    }

    @Test
    public void transactionalRedemptionCommitsTheListenersCodes() throws Throwable {
        listener.commit = true;
        handler.redeemForDeepLink(AttributionHandler.RedeemMethod.Transactional, "game://open?brameno_cmp_8", listener, activity);

        Await.until(() -> listener.complete);
        assertEquals(Collections.singletonList("BN8-dev1"), listener.completed);
        // A transactional request carries "begin" instead of "quick_redeem", so the server keeps
        // the voucher pending until committed.
        assertTrue(api.seen.get(0).has("begin"));
        assertFalse(listener.app.has("commitUrl"));

        // Reset so the wait below sees the second callback rather than the first.
        listener.complete = false;
        // BN8-dev1 is already redeemed, so the server answers a commit of it with "used" rather
        // than "OK"; the test expects the callback to deliver a null list then.
        handler.commit(new URI(api.url() + "/deeplink/"), listener.completed, listener, activity, true);
        Await.until(() -> listener.complete);
        assertNull(listener.completed);
    }

    @Test
    public void userIdIsKeptInTheConfigAndSent() throws Exception {
        handler.setUserId(activity, "player-9");
        // Dropping the in-memory config leaves setUserId's stored value as the only source for the
        // id getUserId must return after setup.
        handler.config = null;
        AttributionHandler.setup(activity, "key", "secret", new URL(api.url()));
        assertEquals("player-9", handler.getUserId());

        handler.redeemForDeepLink(AttributionHandler.RedeemMethod.Quick, "game://open?brameno_cmp_9", listener, activity);
        vouchers();
        // The server echoes "$userId" from the request into the device object, so this shows the
        // id was sent.
        assertEquals("player-9", listener.device.getString("$userId"));
    }

    @Test
    public void failuresReachTheListener() throws Exception {
        // Neither input holds a reference code as a value: AppsFlyer's campaign is "summer", and
        // Kochava's code is only a key, whose value the server reads as "true".
        handler.redeemForAppsFlyer(AttributionHandler.RedeemMethod.Quick, listener, activity, Collections.singletonMap("campaign", "summer"));
        handler.redeemForKochava(AttributionHandler.RedeemMethod.Quick, listener, activity, "{\"brameno_cmp_3\":true}");
        Await.until(() -> listener.failed != null);
        assertEquals("No BrameNo reference code found", listener.failed.getMessage());
        // Only one of the two calls is expected to reach the server.
        assertEquals(1, api.seen.size());

        listener.failed = null;
        // A wrong secret changes the Basic Authorization header, so the server answers 401 without
        // recording the request or issuing vouchers.
        AttributionHandler.setup(activity, "key", "wrong", new URL(api.url()));
        handler.redeemForDeepLink(AttributionHandler.RedeemMethod.Quick, "game://open?brameno_cmp_3", listener, activity);
        Await.until(() -> listener.failed != null);
        assertTrue(listener.failed.getMessage().contains("401"));
        // A rejected request must not call enableBramenoContent.
        assertNull(listener.app);
    }
}
