/*
 * The install-referrer broadcast is delivered before the plug-in starts, so the referrer with
 * brameno_cmp_12 is stored when redeemForInstallReferrer asks for it, while the launching intent
 * carries brameno_cmp_11 for the deep link. Both redemptions then run together: every answer with
 * a commitUrl is committed through plugin.commit, and the run goes on only after one
 * onRedeemComplete and two onEnableContent messages. The toasts from Message.Start are counted
 * last.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.brameno.Await;
import com.brameno.unity.Plugin;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.BramenoApiServer;
import sup1.sup2.Message;

/**
 * The start: does the host's part, Android's and the Unity game's, against the BrameNo API
 * stand-in, and prints what reached Unity. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {
    @Test
    public void run() throws Exception {
        BramenoApiServer api = new BramenoApiServer(0, "key", "secret");
        Activity activity = Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("gladiator://open?ref=brameno_cmp_11"))).setup().get();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        UnityPlayer.currentActivity = activity;

        // The Play Store's broadcast after install.
        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=google-play&utm_campaign=brameno_cmp_12"));
        // Runs the queued broadcast on the main looper, so the receiver has stored the referrer
        // before the game script starts.
        shadowOf(Looper.getMainLooper()).idle();

        // The game's script.
        Plugin plugin = Plugin.getInstance();
        plugin.init("GameManager", "key", "secret", api.url());
        System.out.println("testAndSetInstallState: " + plugin.testAndSetInstallState());
        plugin.setUserId("gladiator-1");
        plugin.redeemForDeepLink("Transactional");
        plugin.redeemForInstallReferrer("Quick");
        try {
            String prefix = "GameManager.onEnableContent: ";
            // Waits for an answer with a commitUrl, then commits each such answer's voucher names;
            // the transactional deep link's voucher is BN11-a1b2c3d4.
            Await.until(() -> Await.unity().stream().anyMatch(m -> m.startsWith(prefix) && m.contains("commitUrl")));
            for (String m : Await.unity())
                if (m.startsWith(prefix) && m.contains("commitUrl")) {
                    JSONObject app = new JSONObject(m.substring(prefix.length())).getJSONObject("app");
                    plugin.commit(app.getString("commitUrl"), app.getJSONObject("vouchers").names().toString());
                }
            Await.unity("GameManager.onRedeemComplete: ");
            // The install-referrer answer (BN12-a1b2c3d4) may arrive later, so the run also waits
            // for the second onEnableContent.
            Await.until(() -> Await.unity().stream().filter(m -> m.startsWith(prefix)).count() == 2);

            Message.Start(activity);
            System.out.println("Toasts shown: " + ShadowToast.shownToastCount() + ", the last: " + ShadowToast.getTextOfLatestToast());
        } finally {
            // Printed in finally, so even a timeout shows what Unity received before the server
            // stops.
            for (String m : Await.unity())
                System.out.println("Unity received " + m);
            api.stop();
        }
    }
}
