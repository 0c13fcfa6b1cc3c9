/*
 * Robolectric tests of the Unity Plugin singleton against a BramenoApiServer on a free loopback
 * port. setUp starts the Activity with a VIEW intent for LINK, gives it ANDROID_ID "dev7", binds
 * it and calls init with "Game" as the receiving object. Every result then shows up as a Unity log
 * line "Game.method: message", which Await.unity waits for and returns without its prefix.
 */
package com.brameno.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.brameno.Await;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.BramenoApiServer;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    /**
     * The code sits inside a query parameter; the whole link is expected to be sent as "url", and
     * brameno_cmp_7 from dev7 gives voucher BN7-dev7.
     */
    private static final String LINK = "gladiator://open?ref=brameno_cmp_7";

    private BramenoApiServer api;
    private Plugin plugin;

    @Before
    public void setUp() throws Exception {
        api = new BramenoApiServer(0, "key", "secret");
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(LINK))).setup().get();
        Settings.Secure.putString(UnityPlayer.currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID, "dev7");
        // The plug-in binds the Activity of its first call; each test has a new one.
        plugin = Plugin.getInstance();
        plugin.setContext(UnityPlayer.currentActivity);
        plugin.init("Game", "key", "secret", api.url());
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void deepLinkQuickRedemptionReachesUnity() throws Exception {
        plugin.setUserId("player-1");
        plugin.redeemForDeepLink("Quick");

        // onEnableContent carries one JSON object with an "app" and a "device" part.
        JSONObject content = new JSONObject(Await.unity("Game.onEnableContent: "));
        assertEquals("7", content.getJSONObject("app").getJSONObject("vouchers").getJSONObject("BN7-dev7").getString("campaign"));
        JSONObject seen = api.seen.get(0);
        assertEquals("/deeplink/", seen.getString("path"));
        assertEquals(LINK, seen.getString("url"));
        assertEquals("dev7", seen.getString("andid"));
        assertEquals("player-1", seen.getString("$userId"));
        assertEquals("url", seen.getString("brameno_trclookup"));
        // The "Quick" method is expected to send quick_redeem, so the server marks the voucher
        // redeemed at once.
        assertTrue(seen.has("quick_redeem"));
    }

    @Test
    public void transactionalRedemptionIsCommittedThroughThePlugin() throws Exception {
        plugin.redeemForDeepLink("Transactional");
        // For a transactional redemption the app object is expected to carry a commitUrl.
        JSONObject app = new JSONObject(Await.unity("Game.onEnableContent: ")).getJSONObject("app");

        // The voucher names go back as the JSON array text that names().toString() produces, and
        // the pending BN7-dev7 is expected back as the completed list.
        plugin.commit(app.getString("commitUrl"), app.getJSONObject("vouchers").names().toString());
        assertEquals("[\"BN7-dev7\"]", Await.unity("Game.onRedeemComplete: "));
    }

    @Test
    public void installStateIsZeroOnceThenOne() {
        assertEquals(0, plugin.testAndSetInstallState());
        assertEquals(1, plugin.testAndSetInstallState());
    }

    @Test
    public void badInputFromUnityReachesOnRedeemFailed() throws Exception {
        // Truncated JSON from the game is expected to end in onRedeemFailed rather than an
        // exception from the plugin call.
        plugin.redeemForAdjust("Quick", "{\"campaign\":");
        Await.unity("Game.onRedeemFailed: ");
        // "Slow" names no RedeemMethod, so each call with it is expected to fail with a message
        // naming RedeemMethod.Slow.
        plugin.redeemForKochava("Slow", "{\"campaign\":\"brameno_cmp_7\"}");
        // Counts every Unity line; this test only produces failures, so the count tracks them.
        Await.until(() -> Await.unity().size() == 2);
        assertTrue(Await.unity().get(1).contains("RedeemMethod.Slow"));
        plugin.redeemForDeepLink("Slow");
        plugin.redeemForInstallReferrer("Slow");
        Await.until(() -> Await.unity().size() == 4);
        assertTrue(Await.unity().get(3).contains("RedeemMethod.Slow"));
        // None of the four calls may send anything to the server.
        assertTrue(api.seen.isEmpty());
    }
}
