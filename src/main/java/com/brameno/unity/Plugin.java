package com.brameno.unity;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.brameno.AttributionHandler;
import com.unity3d.player.UnityPlayer;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class bridges AttributionHandler to Unity. Results go to a named GameObject through
 * UnitySendMessage.
 */
public class Plugin implements AttributionHandler.EnableContentListener {

    private static final String LOG_TAG = "BrameNo Unity3D Plugin";

    private static Plugin thePlugin = null;

    /**
     * @return {@link Plugin} instance for use by Unity.
     */
    public static Plugin getInstance() {
        // This is lazy and unsynchronized. It binds the Activity that is current at the first
        // call.
        if (thePlugin == null) {
            thePlugin = new Plugin(UnityPlayer.currentActivity);
        }
        return thePlugin;
    }
    
    private Activity context;
    private String gameObject;
    
    /**
     * Reference to {@link Activity} that was active when {@link Plugin#getInstance()} was called.
     * 
     * @return
     */
    protected Activity getContext() {
        return context;
    }

    /**
     * Sets reference to context that should be used by this class.
     *
     * @param context
     */
    protected void setContext(Activity context) {
        this.context = context;
    }

    /**
     * @return  Name of current GameObject used for callbacks to Unity.
     */
    protected String getGameObject() {
        return gameObject;
    }

    /**
     * Sets name that should be used as the target GameObject for callbacks to Unity.
     *
     * @param gameObject
     */
    protected void setGameObject(String gameObject) {
        this.gameObject = gameObject;
    }

    public Plugin(Activity context) {
        setContext(context);
        setGameObject("Brameno");
    }

    /**
     * Builds voucher JSON object.
     *
     * @param appData
     * @param deviceData
     * @return
     * @throws JSONException
     */
    protected String buildVoucherJson(JSONObject appData, JSONObject deviceData) throws JSONException {
        JSONObject data = new JSONObject();

        data.put("app", appData);
        data.put("device", deviceData);

        return data.toString();
    }

    /**
     * Initializes plugin with given application key.
     *
     * @param gameObject    Name of GameObject that will receive callbacks.
     * @param key
     * @param secret
     * @param beaconUrl
     */
    public void init(String gameObject, String key, String secret, String beaconUrl) {
        try {
            // A null or empty beaconUrl passes null. A malformed URL throws, so the error is
            // raised before the GameObject name below is updated.
            AttributionHandler.setup(getContext(), key, secret, (beaconUrl != null && !"".equals(beaconUrl)) ? new URL(beaconUrl) : null);
            // Auto commit is switched off here, so codes are committed through commit().
            AttributionHandler.instance().setAutoCommit(false);

            // A null or empty name keeps the current target, which is "Brameno" after
            // construction.
            if ((gameObject != null) && (gameObject.length() > 0)) {
                setGameObject(gameObject);
            }
        } catch (Exception e) {
            raiseRedeemError("Failed to initialize", e);
        }
    }

    /**
     * Commit given codes.
     *
     * @param commitUrl
     * @param codes
     */
    public void commit(String commitUrl, String codes) {
        try {
            List<String> codeList = new ArrayList<String>();
            // codes must be a JSON array of strings. For example, ["A","B"] gives a list of two
            // codes. commitUrl must parse as a URI. Any failure, including an Error, is reported to
            // Unity.
            JSONArray array = new JSONArray(codes);

            for (int i = 0; i < array.length(); i++) {
                codeList.add(array.getString(i));
            }

            AttributionHandler.instance().commit(new URI(commitUrl), codeList, this, getContext(), true);
        } catch (Throwable t) {
            raiseRedeemError("Failed to commit", t);
        }
    }

    public void setUserId(String userId) {
        AttributionHandler.instance().setUserId(getContext(), userId);
    }

    public int testAndSetInstallState() {
        // The result is 1 when the state test returns true, 0 when it returns false, and -1 when
        // the test throws.
        int result = -1;

        try {
            result = AttributionHandler.instance().testAndSetInstallState(getContext()) ? 1 : 0;
        } catch (Exception e) {
            // Unknown.
        }

        return result;
    }

    /**
     * Redeem voucher for given device.
     *
     * @param method
     */
    public void redeemForDeepLink(final String method) {
        final Intent intent = getContext().getIntent();

        // Only ACTION_VIEW intents redeem. Any other intent returns with no callback to Unity.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Log.w(LOG_TAG, "Intent data string: " + intent.getDataString());

            // Redeem calls are posted to the UI thread of the stored Activity.
            getContext().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AttributionHandler.instance().redeemForDeepLink(AttributionHandler.RedeemMethod.valueOf(method), getContext().getIntent(), Plugin.this, getContext());
                    } catch (Exception e) {
                        raiseRedeemError("Failed to redeem for deep link", e);
                    }
                }
            });
        }
    }

    public void redeemForInstallReferrer(final String method) {
        getContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AttributionHandler.instance().redeemForInstallReferrer(AttributionHandler.RedeemMethod.valueOf(method), Plugin.this, getContext());
                } catch (Exception e) {
                    raiseRedeemError("Failed to redeem for install referrer", e);
                }
            }
        });
    }

    /**
     * Redeem voucher for given device.
     *
     * @param method
     * @param kv
     */
    public void redeemForAdjust(final String method, final String kv) {
        getContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // kv must be a JSON object. Each value is read with getString into a flat
                    // string map.
                    JSONObject json = new JSONObject(kv);
                    Iterator<String> keys = json.keys();
                    Map<String, String> attributionData = new HashMap<String, String>();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        attributionData.put(key, json.getString(key));
                    }

                    AttributionHandler.instance().redeemForAdjust(AttributionHandler.RedeemMethod.valueOf(method), Plugin.this, getContext(), attributionData);
                } catch (JSONException e) {
                    raiseRedeemError("Failed to parse Adjust response data", e);
                } catch (Exception e) {
                    raiseRedeemError("Failed to redeem for Adjust", e);
                }
            }
        });
    }

    /**
     * Redeem voucher for given device.
     *
     * @param method
     * @param kvString
     */
    public void redeemForKochava(final String method, final String kvString) {
        getContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AttributionHandler.instance().redeemForKochava(AttributionHandler.RedeemMethod.valueOf(method), Plugin.this, getContext(), kvString);
                } catch (Exception e) {
                    raiseRedeemError("Failed to redeem for Kochava", e);
                }
            }
        });
    }

    /**
     * Redeem voucher for given device.
     *
     * @param method
     * @param kv
     */
    public void redeemForAppsFlyer(final String method, final String kv) {
        getContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject(kv);
                    Iterator<String> keys = json.keys();
                    Map<String, String> attributionData = new HashMap<String, String>();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        attributionData.put(key, json.getString(key));
                    }

                    AttributionHandler.instance().redeemForAppsFlyer(AttributionHandler.RedeemMethod.valueOf(method), Plugin.this, getContext(), attributionData);
                } catch (Exception e) {
                    raiseRedeemError("Failed to redeem for AppsFlyer", e);
                }
            }
        });
    }

    @Override
    public List<String> enableBramenoContent(JSONObject appData, JSONObject deviceData) throws Exception {
        try {
            // The payload has the shape {"app":{...},"device":{...}}. If building it fails, Unity
            // gets onRedeemFailed instead.
            UnityPlayer.UnitySendMessage(getGameObject(), "onEnableContent", buildVoucherJson(appData, deviceData));
        } catch (JSONException e) {
            raiseRedeemError("Failed to parse voucher information", e);
        }
        // This method always returns null, whether or not the message was sent.
        return null;
    }

    @Override
    public void onBramenoRedeemComplete(List<String> codes) {
        // A null or empty list sends nothing to Unity.
        if (codes != null && codes.size() > 0) {
            String json = new JSONArray(codes).toString();
            UnityPlayer.UnitySendMessage(getGameObject(), "onRedeemComplete", json);
        }
    }

    @Override
    public void onBramenoRedeemFailed(Throwable t) {
        raiseRedeemError("Redemption failed", t);
    }

    protected void raiseRedeemError(String message, Throwable t) {
        Log.e(LOG_TAG, message, t);
        // Errors always go to the singleton's GameObject, not this instance's. A Plugin built
        // directly with a custom name still reports errors to the singleton's target. Calling
        // getInstance() here may also create the singleton.
        UnityPlayer.UnitySendMessage(getInstance().getGameObject(), "onRedeemFailed", t.getLocalizedMessage());
    }
}
