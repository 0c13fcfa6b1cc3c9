package com.brameno;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// -----------------------------------------------------------------------------
/**
 * A attribution handler to be used to use BrameNo Android SDK
 * 
 */
public class AttributionHandler {

    protected static final int referrerRetryCount = 100;

    protected static final int referrerRetryInterval = 10;

    protected static final String logTag = "BrameNo";

    /**
     * String.matches must match the whole string, so the leading and trailing .* let the code
     * appear anywhere. For example, "utm_source=x&brameno_cmp_42" matches, but "brameno_cmp_" with
     * no digits does not. Because . excludes line terminators, a value with a line break before or
     * after the code does not match.
     */
    protected static final String referenceCodePattern = ".*brameno_cmp_[0-9]+.*";

    /**
     * Attribution handler singleton
     */
    protected static AttributionHandler singleton = null;
    
    /**
     * Log level
     */
    protected static LogLevel logLevel = LogLevel.INFO;

    /**
     * API Key
     */
    protected String apiKey;

    /**
     * API Secret
     */
    protected String apiSecret;

    /**
     * Base API URL
     */
    protected URL apiUrl;

    /**
     * Auto commit flag
     */
    protected boolean autoCommit = true;
    
    /**
     * Device configuration
     */
    protected JSONObject config = null;
    
    /**
     * Configuration file name
     */
    protected String configFile = "brameno.conf";

    /**
     * Command running executor
     */
    protected PausableThreadPoolExecutor executor;

    /**
     * Constructor
     */
    protected AttributionHandler() {
    	// Init
    	if (logLevel.ordinal() <= LogLevel.VERBOSE.ordinal())
    		Log.v(logTag, "Initializing handler");
    	
    	// Create executor
    	executor = new PausableThreadPoolExecutor();
    	// Starts paused so tasks queued before doSetup wait on the worker thread instead of
    	// running with a null apiUrl, apiKey and apiSecret; doSetup resumes it once those are set.
    	executor.pause();
    }

    /**
     * Implode list into string
     * 
     * @param el_delim
     * @param arr
     * @return
     */
    protected static String implode(String el_delim, String[] arr) {
        String res = null;

        // Null input returns null, and a null delimiter is treated as "". The delimiter goes only
        // between elements; for example, ["a","b","c"] with "," gives "a,b,c", and an empty array
        // gives "".
        if (arr == null)
            res = null;
        else {

            if (el_delim == null)
                el_delim = "";

            res = "";
            String delim = "";

            for (String el : arr) {
                res += delim + el;
                delim = el_delim;
            }
        }

        return res;
    }

    /**
     * Get singleton instance of attribution handler
     * 
     * @return API Attribution handler instance
     */
    public static AttributionHandler instance() {
        // Locking on the class ensures concurrent first calls create only one instance.
        synchronized (AttributionHandler.class) {
            if (singleton == null)
                singleton = new AttributionHandler();

            return singleton;
        }
    }
    
    /**
     * Convert a JSON array into list of strings
     * 
     * @param arr
     * @return
     * @throws JSONException
     */
    protected static String[] jsonArrayToStringArray(JSONArray arr) throws JSONException {
        // Check input
        if (arr == null || arr.length() == 0)
            return null;

        // Null or empty input has already returned null, so callers get null rather than a
        // zero-length array.
        String[] res = new String[arr.length()];

        for (int i = 0; i < arr.length(); ++i)
            res[i] = arr.getString(i);

        return res;
    }

    /**
     * Convert an object to string map
     * 
     * @param obj
     * @return
     */
    protected static Map<String, String> objectToMap(Object obj) {
        Map<String, String> map = new HashMap<String, String>();

        // Handle Map object
        if (obj instanceof Map) {
            // For a Map, keys and values are converted with toString, so a null key or value
            // throws NullPointerException.
            Map m = (Map) obj;

            for (Object key : m.keySet()) {
                map.put(key.toString(), m.get(key).toString());
            }
        } else {
            // Covers only public, non-static fields declared on the object's own class, not its
            // superclasses; null fields are left out.
            for (Field f : obj.getClass().getDeclaredFields()) {
                int mods = f.getModifiers();

                if (Modifier.isPublic(mods) && !Modifier.isStatic(mods)) {
                    try {
                        Object fv = f.get(obj);

                        if (fv != null)
                            map.put(f.getName(), fv.toString());
                    } catch (IllegalAccessException e) {
                        Log.d(logTag, "objectToMap: Skipping inaccessible field " + f.getName());
                    }
                }
            }
        }

        return map;
    }

    /**
     * Set log level to use
     * @param level
     */
    public static void setLogLevel(LogLevel level) {
    	// Log info
    	if (logLevel.ordinal() <= LogLevel.INFO.ordinal())
    		android.util.Log.i(logTag, "Setting log level to " + level.name());
    	
    	// Set level
    	logLevel = level;
    }

    /**
     * Setup BrameNo API empty context
     * 
     * @param context
     * @param apiKey
     * @param apiSecret
     * @return
     */
    public static AttributionHandler setup(Context context, String apiKey, String apiSecret) {
    	// Call main handler
    	return AttributionHandler.setup(context, apiKey, apiSecret, null);
    }

    /**
     * Setup BrameNo API context
     * 
     * @param context
     * @param apiKey
     * @param apiSecret
     * @param apiUrl
     * @return
     */
    public static AttributionHandler setup(Context context, String apiKey, String apiSecret, URL apiUrl) {
    	// Call main handler
        return AttributionHandler.instance().doSetup(context, apiKey, apiSecret, apiUrl);
    }

    /**
     * Setup BrameNo API empty context
     * 
     * @param apiKey
     * @param apiSecret
     * @return
     */
	public static AttributionHandler setup(String apiKey, String apiSecret) {
		// Call main handler
		return setup(null, apiKey, apiSecret);
	}

    /**
     * Add advertiser id to map
     * 
     * @param map
     * @param mapKey
     * @param context
     */
    protected boolean addAdvIdIntoMap(Map<String, String> m, String mapKey, Context context) {
        // Check if advertiser id is already specified
        if (m.containsKey(mapKey) && m.get(mapKey).length() > 0)
            return true;

        // Get device id
        String adv_id = getAdvIdThread(context);
        
        // Check if we have it
        if (adv_id != null) {
        	// Add to map
            if (logLevel.ordinal() <= LogLevel.DEBUG.ordinal())
        		android.util.Log.d(logTag, "Adding advertiser ID to map: " + adv_id);

            // true tells redeemWithJson and redeemWithParams to skip the Android ID fallback. An
            // existing non-empty value is kept, while an empty one is replaced.
            m.put(mapKey, adv_id);

            return true;
        }
        else if (logLevel.ordinal() <= LogLevel.INFO.ordinal())
    		android.util.Log.i(logTag, "Skipping empty advertiser ID, falling back to legacy Android ID");
	
        // false makes the caller try the Android ID under its own key instead.
        return false;
    }
    
    /**
     * Add android id to map
     * 
     * @param m
     * @param mapKey
     * @param context
     */
    protected boolean addAndIdIntoMap(Map<String, String> m, String mapKey, Context context) {
    	boolean ret = false;
    	
		// Any Throwable is logged and reported as false, so a missing Android ID never aborts a
		// redemption.
		try {
			// Check if android id is already specified
			if (m.containsKey(mapKey) && m.get(mapKey).length() > 0)
				return true;

			// Get android id
			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			
			// Check it
			if (androidId != null && androidId.length() != 0) {
				// Add to map
	    		m.put(mapKey, androidId);
	    		
	    		ret = true;
			}
		}
		catch (Throwable e) {
			android.util.Log.i(logTag, "ANDROID_ID could not be obtained, skipping");
		}
		
		return ret;
	}
    
    /**
     * Always overwrites any existing value. Kept identical to the JSONObject overload because
     * map-based and JSON-based requests must carry the same lookup flag.
     */
    protected void addTrcLookupToMap(Map<String, String> map) throws JSONException {
    	// Put tracking lookup information
    	map.put("brameno_trclookup", "url");
	}

    protected void addTrcLookupToMap(JSONObject json) throws JSONException {
    	// Put tracking lookup information
    	json.put("brameno_trclookup", "url");
	}

    /**
     * Add user ID to map
     * 
     * @param map
     */
    protected void addUserIdToMap(Map<String, String> map) {
        // Get user ID, if any
        String userId = getUserId();

        // Adds "$userId" only when the config has one; the JSONObject overload uses the same key.
        if (userId != null) {
            map.put("$userId", userId);
        }
    }

    /**
     * Add user ID to JSONObject
     * 
     * @param json
     * @throws JSONException
     */
    protected void addUserIdToMap(JSONObject json) throws JSONException {
        // Get user ID, if any
        String userId = getUserId();

        if (userId != null) {
            json.put("$userId", userId);
        }
    }

    /**
     * Call BrameNo API
     * 
     * @param uri
     * @param parameters
     * @param contentType
     * @param body
     * @return
     */
    @SuppressWarnings("deprecation")
	protected Object callApi(URI uri, Map<String, String[]> parameters, String contentType, String body) throws Exception {
        // Create uri
        Uri.Builder url = new Uri.Builder();
        // Keeps any query already on the URI and appends the parameters after it. Empty value
        // arrays are dropped, a single value is sent as key=v, and several values are sent as
        // repeated key[] pairs. For example, redeem=[a,b] becomes redeem[]=a&redeem[]=b, while
        // redeem=[a] becomes redeem=a.
        url.scheme(uri.getScheme()).encodedAuthority(uri.getRawAuthority()).path(uri.getPath()).query(uri.getQuery()).fragment(uri.getFragment());

        // Check if parameters exists
        if (parameters != null) {
            // Iterate parameters
            for (String key : parameters.keySet()) {
                // Get values for this key
                String[] values = parameters.get(key);

                // Check how many values exist
                if (values.length == 0)
                    continue;
                else if (values.length > 1) {
                    // Add values
                    for (String value : values)
                        url.appendQueryParameter(key + "[]", value.toString());
                }
                else
                    url.appendQueryParameter(key, values[0].toString());
            }
        }

		// Get url
        Uri finalUrl = url.build();
        
        // Log request
        if (logLevel.ordinal() <= LogLevel.VERBOSE.ordinal())
		{
			android.util.Log.v(logTag, "Sending request " + finalUrl.toString() + " with content type " + contentType + " and body " + body);
   		}

        // Create HTTP URL connection object
        URL u = new URL(finalUrl.toString());
        // openConnection does not connect yet; connecting happens at getOutputStream or
        // getInputStream, after the timeouts below are set.
        HttpURLConnection urlConnection = (HttpURLConnection) u.openConnection();

        // Every call is a POST with Basic auth and a 15 s connect and 10 s read timeout.
        // Parameters always travel in the URL query; a body and its Content-Type are sent only
        // when body is non-null.
        try {
        	// Set read timeout
            urlConnection.setReadTimeout(10000);

            // Set connect timeout
            urlConnection.setConnectTimeout(15000);

            // Set request method
            urlConnection.setRequestMethod("POST");

            // Allow input
            urlConnection.setDoInput(true);

            // Add Authentication header
            String authBase64 = Base64.encodeToString((apiKey + ":" + apiSecret).getBytes("UTF-8"), Base64.NO_WRAP);
            // NO_WRAP keeps the value on one line because a line break would split the header. For
            // example, key "k" and secret "s" give "k:s", which encodes to "azpz".
            urlConnection.addRequestProperty("Authorization", "Basic " + authBase64);

            // Write post body
            if (body != null) {
                // Add content type
                urlConnection.addRequestProperty("Content-Type", contentType);

                // Allow output
                urlConnection.setDoOutput(true);

                OutputStream os = null;
                try {
                    // Get output stream
                	os = urlConnection.getOutputStream();

                    // Write post body
                	BufferedWriter out = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                	out.write(body);
                	// Flushing pushes the writer's buffered characters into os before os is closed
                	// in finally; without it, a body smaller than the writer buffer would never
                	// reach the connection.
                	out.flush();
                }
                finally {
                    // Close stream
                    if (os != null)
                        os.close();
                }
            }

            // Read input stream
            BufferedReader reader = null;
            // HttpURLConnection throws IOException from getInputStream for an error status, so
            // such responses surface as exceptions. A JSON body with an "error" object throws its
            // message, and a missing "result" object throws JSONException.
            try {
            	// Get input stream reader
            	reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            	
                // Read it
                StringBuilder sb = new StringBuilder();
                String line;

                // readLine strips line terminators, so "\n" is re-added; JSON parsing ignores that
                // whitespace.
                while ((line = reader.readLine()) != null)
                    sb.append(line + "\n");

                // Convert result to string
                String res = sb.toString();

                // Log it
                if (logLevel.ordinal() <= LogLevel.VERBOSE.ordinal())
	        		android.util.Log.v(logTag, "Received response " + res);

                // We assume that the response is JSON
                JSONObject jObject = new JSONObject(res);

                // Check for error occurred
                if (jObject.has("error"))
                    throw new Exception(jObject.getJSONObject("error").getString("message"));

                // Return result object
                return jObject.getJSONObject("result");
            }
            finally {
                // Close reader
                if (reader != null)
                    reader.close();
            }
        }
        finally {
            // Release connection resources
            urlConnection.disconnect();
        }
    }
    
    /**
     * Call BrameNo API using string map
     * 
     * @param uri
     * @param params
     * @param contentType
     * @param body
     * @return
     * @throws Exception
     */
    protected Object callApiWithStringMap(URI uri, Map<String, String> params, String contentType, String body) throws Exception {
		// Initialize array map
		Map<String, String[]> arrayMap = new HashMap<String, String[]>();
		
		// Check all keys
		for (String key : params.keySet())
			arrayMap.put(key, new String[] { params.get(key) });
		
		// Use array map
		return callApi(uri, arrayMap, contentType, body);
	}
    
    /**
     * Clear referrer from cache
     * @param context
     */
    protected void clearInstallReferrer(Context context) {
    	// Get shared preferences
    	SharedPreferences settings = context.getSharedPreferences("brameno", Context.MODE_PRIVATE);

        // Set settings
        SharedPreferences.Editor editor = settings.edit();

        // Clear it
        editor.clear().commit();
    }

    /**
     * Commit a previously uncommitted vouchers in a 2-step commit redeem
     * 
     * @param apiUrl
     * @param vouchers
     * @param enableContentListener
     * @param context
     * @param runAsync
     * @throws Throwable
     */
    public void commit(final URI apiUrl, final List<String> vouchers, final EnableContentListener enableContentListener, final Context context, boolean runAsync) throws Throwable {
        // An empty list sends nothing and calls no listener method; the cached referrer is also
        // kept. A null list throws NullPointerException.
        if (vouchers.size() > 0) {
            // Intialize map
            final HashMap<String, String[]> map = new HashMap<String, String[]>();

            // Add array of vouchers
            map.put("redeem", vouchers.toArray(new String[vouchers.size()]));

            // Creating runnable
            Runnable r = new Runnable() {
                public void run() {
                    try {
                        // Run API
                        Object ret = callApi(apiUrl, map, null, null);

                        // Check result
                        List<String> redeemedVoucherCodes = new ArrayList<String>();

                        // The result maps voucher code to status, and only a case-insensitive "OK"
                        // counts. For example, {"A1":"OK","B2":"used"} yields [A1].
                        if (ret instanceof JSONObject) {
                            // Initialize JSONObject
                            JSONObject jObj = (JSONObject) ret;

                            // Enumerate vouchers, check their value
                            Iterator<String> it = jObj.keys();

                            while (it.hasNext()) {
                                // Check value
                                String voucherCode = it.next();

                                // A JSONException on one key skips only that voucher; the
                                // remaining keys are still checked.
                                try {
                                    if (jObj.get(voucherCode).toString().equalsIgnoreCase("OK"))
                                        redeemedVoucherCodes.add(voucherCode);
                                } catch (JSONException e) {
                                }
                            }
                        }

                        // Clear install referrer from cache
                        clearInstallReferrer(context);

                        // Complete redemption
                        completeRedemption(redeemedVoucherCodes, context, enableContentListener);
                    } catch (Throwable e) {
                        // This also catches a throw from the listener's completion callback when
                        // it ran inline with a non-Activity context. The same listener then also
                        // gets onBramenoRedeemFailed.
                        handleRedemptionFailed(e, context, enableContentListener);
                    }
                }
            };

            // Check if we are using imidiate or asynch executor
            if (runAsync)
                executor.execute(r);
            else
                r.run();
        }
    }
    
    /**
     * Complete redemption with accomplished vouchers
     * 
     * @param redeemedVoucherCodes
     * @param context
     * @param listener
     */
    protected void completeRedemption(final List<String> redeemedVoucherCodes, Context context, final EnableContentListener listener) {
    	// Check if there is a listener
		if (listener != null) {
	    	
	    	// Creating runnable
	    	Runnable r = new Runnable() {
	    		public void run() {
	    			// Log
			    	if (logLevel.ordinal() <= LogLevel.VERBOSE.ordinal())
			    		android.util.Log.v(logTag, "Running completeRedemption on thread " + Thread.currentThread().getName());
		
					// Check code count
					List<String> codes = redeemedVoucherCodes;
					
					// An empty list is passed on as null, so the listener sees null for "nothing
					// redeemed"; a null list stays null.
					if (redeemedVoucherCodes != null && redeemedVoucherCodes.size() == 0)
						codes = null;
					
					// Log
					if (logLevel.ordinal() <= LogLevel.VERBOSE.ordinal()) {
						if (codes == null)
							android.util.Log.v(logTag, "Completing with null vouchers");
						else
							android.util.Log.v(logTag, "Completing with " + codes.size() + " vouchers");
					}
					
					// Notify listener
					if (listener != null)
						listener.onBramenoRedeemComplete(codes);
	    		}
	    	};
	    	
	    	// Check object type
	    	if (context instanceof Activity) {
	    		Activity a = (Activity)context;
	    			    		
	    		// With an Activity, the callback is posted to the UI thread and may run after this
	    		// method returns; otherwise it runs synchronously on the current thread.
	    		a.runOnUiThread(r);
	    	}
	    	else
	    		r.run();
		}
	}
  
    /**
     * Setup context
     * 
     * @param context
     * @param apiKey
     * @param apiSecret
     * @param apiUrl
     * @return
     */
    public AttributionHandler doSetup(Context context, String apiKey, String apiSecret, URL apiUrl) {
    	// Just write a log
    	if (logLevel.ordinal() <= LogLevel.DEBUG.ordinal())
    		android.util.Log.d(logTag, "Setting up access configuration");
    	
        // Set api key and secret
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;

        // Check if API URL is null
        if (apiUrl == null) {
            try {
                this.apiUrl = new URL("https://api.service.example");
            } catch (Exception e) {
            }
        }
        else
            this.apiUrl = apiUrl;
        
        // Read device config
        if (context != null)
        	config = readObject(context, configFile);

		// Log init
    	if (logLevel.ordinal() <= LogLevel.VERBOSE.ordinal())
    		android.util.Log.v(logTag, "Starting execution queue");

    	// Start command execution
    	executor.resume();
    	
        // By this point the executor has been resumed, so tasks queued before setup now run with
        // the key, secret, URL and config set above.
        return this;
    }

    /**
     * Extract advertising ID
     * 
     * Uses the Google Play Services advertising ID client, loaded via reflection
     * 
     * @param context
     * @return
     */
    public String getAdvIdThread(Context context) {
        // Loaded by reflection, so there is no compile-time dependency on the advertising ID
        // client. Callers run this on the executor worker, never the UI thread, because the lookup
        // blocks.
        try {
        	// Get advertiser API class
			Class<?> advertisingIdClient = context.getClassLoader().loadClass("com.google.android.gms.ads.identifier.AdvertisingIdClient");
			
			// Get an instance of advertiser API
			Method getAdvertisingIdInfo = advertisingIdClient.getMethod("getAdvertisingIdInfo", Context.class);

			// Call it
			Object adInfo = getAdvertisingIdInfo.invoke(null, context);

            // Extract id from it
			Object o = adInfo.getClass().getMethod("getId").invoke(adInfo);

            String id = null;
            if (o != null)
                id = o.toString();

			// Check tracking limitation
			Object a = adInfo.getClass().getMethod("isLimitAdTrackingEnabled").invoke(adInfo);
			
			// A null flag counts as not limited. When ad tracking is limited, null is returned
			// even if an id exists, and callers then fall back to the Android ID.
			boolean isLAT = (a == null) ? false : "true".equalsIgnoreCase(a.toString());
			
			// Can we return id?
			if (!isLAT)
				// Return id
				return id;
        } catch (Throwable e) {
        	// Either way null is returned; only the log level differs.
        	if (e instanceof ClassNotFoundException)
        		Log.i(logTag, "Google Play Services could not be loaded, skipping");
        	else
        		Log.e(logTag, "Failed to detect device identifier", e);
        }

        return null;
	}

	/**
     * Get auto commit flag
     * 
     * @return
     */
    public boolean getAutoCommit() {
        // Synchronized with setAutoCommit so a flag set on another thread is visible to the
        // worker.
        synchronized (this) {
            return autoCommit;
        }
    }

    /**
     * Get redeem parameter by method
     * 
     * @param method
     * @return
     */
    protected String getRedeemParamByMethod(RedeemMethod method) {
		// "" is returned only for a constant not listed here, so a new RedeemMethod needs a case
		// both here and in redeem.
		String ret = "";
		
		switch(method) {
			case Quick:
				ret = "quick_redeem";
				break;
			case Transactional:
				ret = "begin";
				break;
		}
		
		return ret;
	}

    /**
     * Get user ID from device config file
     * 
     * @return
     */
    public String getUserId() {
    	String ret = null;
    	
    	try {
	    	// Reads the config loaded in doSetup; before setup, or without a context, this returns
	    	// null.
	    	if (config != null && config.has("userId"))
	    		ret = config.getString("userId");
    	}
    	catch (JSONException e) {
    		Log.e(logTag, "Failed to get userId", e);
    	}
    	
    	return ret;
	}

    /**
     * Handle a failed redemption
     * 
     * @param ex
     * @param context
     * @param listener
     */
    protected void handleRedemptionFailed(final Throwable ex, Context context, final EnableContentListener listener) {
    	// Log
    	if (logLevel.ordinal() <= LogLevel.ERROR.ordinal())
    		android.util.Log.e(logTag, "Redemption failed", ex);
    	    	
    	// Check for listener
    	if (listener != null) {
    		// Create runnable
	        Runnable r = new Runnable() {
	            public void run() {
	                listener.onBramenoRedeemFailed(ex);
	            }
	        };
	        
	        // Use UI thread
	        if (context instanceof Activity) {
	        	Activity a = (Activity)context;
	        	
	        	// Same threading rule as completeRedemption: posted to the UI thread for an
	        	// Activity, inline otherwise.
	        	a.runOnUiThread(r);
	        }
	        else
	        	r.run();
    	}
	}

    /**
     * Test if a reference is found in a string
     * 
     * @param characteristic
     * @return
     */
    protected boolean isBramenoReferenceFound(String characteristic) {
        // Check with reference code pattern
        if (characteristic.matches(referenceCodePattern))
            return true;
        
        // Log
    	if (logLevel.ordinal() <= LogLevel.DEBUG.ordinal())
    		android.util.Log.d(logTag, "Reference code not found in " + characteristic);

    	return false;
    }

    /**
     * Test if reference contains BrameNo reference code
     * 
     * @param map
     * @return
     */
    protected boolean isBramenoReferenceFound(Map<String, String> map) {
        // Any single value that matches is enough, and keys are not checked. For example,
        // {"referrer":"utm_campaign=brameno_cmp_7"} matches. A null value throws
        // NullPointerException.
        for(String key : map.keySet()) {
            if (isBramenoReferenceFound(map.get(key)))
                return true;
        }
        
        // Log
    	if (logLevel.ordinal() <= LogLevel.DEBUG.ordinal())
    		android.util.Log.d(logTag, "Reference code not found in map");
        
        return false;
    }
    
    /**
     * Execute quick redemption
     * 
     * @param uri
     * @param contentType
     * @param body
     * @param listener
     * @param params
     * @param context
     * @throws Exception
     */
    protected void quickRedeem(URI uri, String contentType, String body, EnableContentListener listener, Map<String, String> params, Context context) throws Exception {
		// Set redeem method
		String redeemParam = getRedeemParamByMethod(RedeemMethod.Quick);

		// Sends the redeem flag with an empty value, such as "quick_redeem=", unless the caller
		// already set one. params is the copy made in redeem, so the caller's map is not changed.
		if (params.get(redeemParam) == null)
			params.put(redeemParam, "");

		// Execute API
		Object o = callApiWithStringMap(uri, params, contentType, body);

		if (o instanceof JSONObject) {
	    	JSONObject res = (JSONObject)o;

	    	// Check listener
            if (listener != null) {
                try {
                    // Both "app" and "device" are required. A missing one throws JSONException,
                    // which goes straight to onBramenoRedeemFailed on this thread without logging
                    // or UI-thread posting. Completion is reported before the cache is cleared,
                    // and clearing removes every key in the "brameno" preferences, including the
                    // stored referrer.
                    List<String> redeemedVoucherCodes = listener.enableBramenoContent(res.getJSONObject("app"), res.getJSONObject("device"));

                    // Complete redemption
                    completeRedemption(redeemedVoucherCodes, context, listener);
                    
                    // Clear install referrer from cache
                    clearInstallReferrer(context);
                } catch (Throwable t) {
                	// Handle failure
                	listener.onBramenoRedeemFailed(t);
                }
            }
		}
		else
    		throw new Exception("Invalid result format");
	}

    /**
     * Read object from file
     * 
     * @param context
     * @param name
     * @return
     */
	@SuppressWarnings("resource")
	protected JSONObject readObject(Context context, String name) {
		// Never returns null; a missing, unreadable or malformed file yields an empty JSONObject.
		JSONObject res = new JSONObject();
		InputStream i = null;
		
		// Nothing to read without a context
    	if (context == null)
    		return res;
    	
		// Log opening file
    	if (logLevel.ordinal() <= LogLevel.DEBUG.ordinal())
    		android.util.Log.d(logTag, "Reading file " + name);
    	
    	try {
			i = context.openFileInput(name);
			
            InputStream buffer = new BufferedInputStream(i);

            ObjectInputStream input = new ObjectInputStream(buffer);
            
            try {
                // Reads exactly what writeObject wrote: the object stream header, then one
                // writeUTF string.
                String contents = input.readUTF();

                // Log reading data
            	if (logLevel.ordinal() <= LogLevel.DEBUG.ordinal())
            		android.util.Log.d(logTag, "Read file contents: " + contents);

            	// Parse user object JSON
            	res = new JSONObject(contents);
            } catch(JSONException e) {
            	// Log
            	Log.e(logTag, "Unexpected JSON format in file " + name, e);
            }
		} catch (FileNotFoundException ex) {
	        // Log failure
        	Log.d(logTag, name + " not found");
		} catch (Exception e) {
	        // Log failure
        	Log.e(logTag, "Failed to read " + name, e);
        } finally {
        	// Only the file stream is closed; the wrapping streams hold nothing that needs
        	// releasing after a read.
        	if (i != null) {
	            try {
	            	i.close();
	            }
	            catch (Exception e) {
	        		Log.e(logTag, "Failed to close " + name, e);
	        	}
        	}
        }
    	
    	return res;
	}

    /**
     * Execute redemption
     * 
     * @param method
     * @param uri
     * @param contentType
     * @param body
     * @param listener
     * @param params
     * @param context
     * @throws Exception
     */
    protected void redeem(RedeemMethod method, URI uri, String contentType, String body, EnableContentListener listener, Map<String, String> params, Context context) throws Exception {
    	// Check params
    	Map<String, String> localParams;
    	
    	// Copies the map so the redeem flag added later never changes the caller's map. A null
    	// map, as passed for the JSON-body sources, becomes empty, so only the redeem flag goes in
    	// the query.
    	if (params == null)
    		localParams = new HashMap<String, String>();
    	else
    		localParams = new HashMap<String, String>(params);
    	    	
		// A null method throws NullPointerException in the switch, which the queued task reports
		// as a failed redemption.
		switch (method) {
			case Quick:
				quickRedeem(uri, contentType, body, listener, localParams, context);
				break;
			case Transactional:
				transactionalRedeem(uri, contentType, body, listener, localParams, context);
				break;
		}
	}

    /**
     * Redeem for Adjust attribution
     * 
     * @param method
     * @param enableContentListener
     * @param context
     * @param params
     */
    public void redeemForAdjust(final RedeemMethod method, final EnableContentListener enableContentListener, final Context context, final Object params) {
    	// Log adding to queue
    	if (logLevel.ordinal() <= LogLevel.VERBOSE.ordinal())
    		android.util.Log.v(logTag, "Queuing " + method.name() + " redemption for Adjust");
    			
    	// Queued on the single worker; it waits until doSetup resumes the executor. Any throw ends
    	// up in handleRedemptionFailed.
    	executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Log redemption
	    	    	if (logLevel.ordinal() <= LogLevel.VERBOSE.ordinal()) 
	    	    		android.util.Log.v(logTag, "Starting " + method.name() + " redemption for Adjust");

					// With null params, or with no reference code found below, the task ends
					// without any listener callback. Ids are sent as query parameters "gps_adid"
					// or "android_id".
					if (params != null) {
			            // Convert to map
						Map<String, String> m = objectToMap(params);
						
			            // Empty?
			            if (!isBramenoReferenceFound(m)) {
			            	if (logLevel.ordinal() <= LogLevel.DEBUG.ordinal())
			            		android.util.Log.d(logTag, "Attribution data does not contain BrameNo reference code, ignoring");
			            	
			                return;
			            }
			            
			            // Redeem
			            redeemWithParams(method, new URI(apiUrl.toString() + "/adjust/"), "gps_adid", "android_id", enableContentListener, m, context);
					}
		        }
				catch (Throwable t) {
					handleRedemptionFailed(t, context, enableContentListener);
				}
			}
		});	        
	}

    /**
     * Redeem for AppsFlyer attribution
     *
     * @param method
     * @param enableContentListener
     * @param context
     * @param conversionData
     */
    public void redeemForAppsFlyer(final RedeemMethod method, final EnableContentListener enableContentListener, final Context context, final Map<String, String> conversionData) {
        // Log adding to queue
        if (logLevel.ordinal() <= LogLevel.VERBOSE.ordinal())
            android.util.Log.v(logTag, "Queuing " + method.name() + " redemption for AppsFlyer");

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Log redemption
                    if (logLevel.ordinal() <= LogLevel.VERBOSE.ordinal())
                        android.util.Log.v(logTag, "Starting " + method.name() + " redemption for AppsFlyer");

                    // Copies conversionData so the id, user ID and lookup fields added later do
                    // not change the caller's map. These are sent as a JSON body with
                    // "advertising_id" or "android_id".
                    if (conversionData != null) {
                        // Convert to map
                        Map<String, String> m = new HashMap<String, String>(conversionData);

                        // Empty?
                        if (!isBramenoReferenceFound(m)) {
                            if (logLevel.ordinal() <= LogLevel.DEBUG.ordinal())
                                android.util.Log.d(logTag, "Conversion data does not contain BrameNo reference code, ignoring");

                            return;
                        }

                        // Redeem
                        redeemWithJson(method, new URI(apiUrl.toString() + "/appsflyer/"), "advertising_id", "android_id", enableContentListener, m, context);
                    }
                }
                catch (Throwable t) {
                    handleRedemptionFailed(t, context, enableContentListener);
                }
            }
        });
    }

    /**
     * Redeem using an intent of deep link
     * 
     * @param method
     * @param intent
     * @param enableContentListener
     * @param context
     */
    public void redeemForDeepLink(final RedeemMethod method, final Intent intent, final EnableContentListener enableContentListener, final Context context) {
    	// Add task
    	executor.execute(new Runnable() {
    		@Override
    		public void run() {
		    	try {
		    		// Validate intent
					if (context == null || !(context instanceof Activity))
						return;
							
					// Get intent object to analyze
					Intent i = ((Activity) context).getIntent();

					// Only an Activity context whose current intent has ACTION_VIEW leads to
					// redemption. The String overload queues a second task behind this one rather
					// than running inline.
					if (i != null && Intent.ACTION_VIEW.equals(i.getAction())) {

						// Get application link
						String u = i.getDataString();

						// Run it
						redeemForDeepLink(method, u, enableContentListener, context);
					}
		    	}
		    	catch (Throwable t) {
		    		handleRedemptionFailed(t, context, enableContentListener);
		    	}
    		}
    	});
	}
    
    /**
     * Process an HTTP request or deep link and redeem vouchers
     * 
     * @param method
     * @param url
     * @param enableContentListener
     * @param context
     */
    public void redeemForDeepLink(final RedeemMethod method, final String url, final EnableContentListener enableContentListener, final Context context) {
		executor.execute(new Runnable() {
    		@Override
    		public void run() {    		
	    		try {
	    			// Check if link exists
	    			if (url != null) {
	    				// The whole link is sent as a single "url" query parameter, with ids under
	    				// "gaid" or "andid".
	    				if (logLevel.ordinal() <= LogLevel.DEBUG.ordinal())
	                		android.util.Log.d(logTag, "Processing deep link " + url);
	    				
	    				// Check for tracking code
	                    if (isBramenoReferenceFound(url)) {
	    					// Create map
	    					Map<String, String> m = new HashMap<String, String>();
	    					
	    					// Add url parameter
	    					m.put("url", url);

	    					// Redeem
	    					redeemWithParams(method, new URI(apiUrl.toString() + "/deeplink/"), "gaid", "andid", enableContentListener, m, context);
	    				}
	    			}
	    		}
	    		catch (Throwable t) {
	    			handleRedemptionFailed(t, context, enableContentListener);
	    		}
    		}
    	});
	}
    
    /**
     * Redeem for install referrer
     * 
     * @param method
     * @param enableContentListener
     * @param context
     */
    public void redeemForInstallReferrer(final RedeemMethod method, final EnableContentListener enableContentListener, final Context context) {
    	// Log adding to queue
    	if (logLevel.ordinal() <= LogLevel.VERBOSE.ordinal())
    		android.util.Log.v(logTag, "Queuing " + method.name() + " redemption for install referrer");

		executor.execute(new Runnable() {
    		@Override
    		public void run() {
    			try {
    				// Log redemption
    		    	if (logLevel.ordinal() <= LogLevel.VERBOSE.ordinal()) 
    		    		android.util.Log.v(logTag, "Starting " + method.name() + " redemption for install referrer");
    		    	
					// Fetch referrer value
					SharedPreferences settings;
					int i;
					
					// 100 attempts with 10 ms sleeps wait roughly one second for
					// InstallReferrerReceiver to store the referrer. The sleep runs on the single
					// worker, so every other queued task waits as well. If the referrer appears on
					// the first check, i is 1; if it never appears, i ends at 101 and the log
					// reports 101 attempts.
					for (i = 1; i <= referrerRetryCount; ++i) {
						settings = context.getSharedPreferences("brameno", Context.MODE_PRIVATE);
						
						if (settings.contains("referrer"))
							break;
						
						Thread.sleep(referrerRetryInterval);
					}

					settings = context.getSharedPreferences("brameno", Context.MODE_PRIVATE);
					// A missing referrer reads as "", which skips redemption below without any
					// listener callback and leaves the cache untouched.
					String referrer = settings.getString("referrer", "");
					
					if (logLevel.ordinal() <= LogLevel.INFO.ordinal())
						android.util.Log.i(logTag, "Extracted install referrer: " + referrer + " after " + i + " attempts");
					
					// Check referrer value
					if (referrer.length() != 0) {
						// Generate map
						Map<String, String> m = new HashMap<String, String>();

						// Sent as a JSON body, for example
						// {"referrer":"...","gaid":"...","$userId":"...","brameno_trclookup":"url"}.
						m.put("referrer", referrer);
						
						// Empty?
	                    if (!isBramenoReferenceFound(m)) {
	                    	if (logLevel.ordinal() <= LogLevel.DEBUG.ordinal())
	                    		android.util.Log.d(logTag, "Install referrer does not contain BrameNo reference code, ignoring");
	                    	
	                        return;
	                    }
	                    
	                    // Call redeem
	                    redeemWithJson(method, new URI(apiUrl.toString() + "/instref/"), "gaid", "andid", enableContentListener, m, context);
	                }
    			}
    			catch (Throwable t) {
    				handleRedemptionFailed(t, context, enableContentListener);
    			}
    		}
    	});
    }
    
    /**
     * Redeem for Kochava attribution
     *
     * @param method
     * @param enableContentListener
     * @param context
     * @param message
     */
    public void redeemForKochava(final RedeemMethod method, final EnableContentListener enableContentListener, final Context context, final String message) {
        // Log adding to queue
        if (logLevel.ordinal() <= LogLevel.VERBOSE.ordinal())
            android.util.Log.v(logTag, "Queuing " + method.name() + " redemption for Kochava");

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Log redemption
                    if (logLevel.ordinal() <= LogLevel.VERBOSE.ordinal())
                        android.util.Log.v(logTag, "Starting " + method.name() + " redemption for Kochava");

                    if (message != null) {
                        // Check if BrameNo reference code is present
                        if (!isBramenoReferenceFound(message)) {
                            if (logLevel.ordinal() <= LogLevel.DEBUG.ordinal())
                                android.util.Log.d(logTag, "Referral does not contain BrameNo reference code, ignoring");

                            return;
                        }

                        // Set body parameter
                        String body = message;
                        
                        // The raw message is checked for the reference code before parsing, and
                        // the user ID and lookup flag are added only when it parses as a JSON
                        // object.
                        try {
                        	// Parse message
                        	JSONObject jo = new JSONObject(message);
                        	
                        	// Add user ID
                        	addUserIdToMap(jo);
                        	
                        	// Add TRC lookup information
                        	addTrcLookupToMap(jo);
                        	
                        	// Update body
                        	body = jo.toString();
                        }
                        catch (JSONException e) {
                        	// On a parse failure the original message is still sent unchanged as
                        	// the body.
                        	android.util.Log.e(logTag, "Failed to parse Kochava attribution message", e);
                        }
                        
                        // Redeem with JSON
                        redeem(method, new URI(apiUrl.toString() + "/kochava_client/"), "application/json", body, enableContentListener, null, context);
                    }
                }
                catch (Throwable t) {
                    handleRedemptionFailed(t, context, enableContentListener);
                }
            }
        });
    }

    /**
     * Execute redemption with JSON body
     * 
     * @param method
     * @param uri
     * @param adIdKey
     * @param androidIdKey
     * @param listener
     * @param params
     * @param context
     * @throws Exception
     */

    protected void redeemWithJson(RedeemMethod method, URI uri, String adIdKey, String androidIdKey, EnableContentListener listener, Map<String, String> params, Context context) throws Exception {
    	// Enrich with device id
		if (!addAdvIdIntoMap(params, adIdKey, context))
			addAndIdIntoMap(params, androidIdKey, context);
		
		// Add user ID
		addUserIdToMap(params);
		
		// Add TRC lookup information
		addTrcLookupToMap(params);
		
		// Redeem
		redeem(method, uri, "application/json", new JSONObject(params).toString(), listener, null, context);
    }

    /**
     * Execute redemption with parameters
     * 
     * @param method
     * @param uri
     * @param adIdKey
     * @param androidIdKey
     * @param listener
     * @param params
     * @param context
     * @throws Exception
     */
    protected void redeemWithParams(RedeemMethod method, URI uri, String adIdKey, String androidIdKey, EnableContentListener listener, Map<String, String> params, Context context) throws Exception {
    	// Enrich with device id
		if (!addAdvIdIntoMap(params, adIdKey, context))
			addAndIdIntoMap(params, androidIdKey, context);
		
		// Add user ID
		addUserIdToMap(params);
		
		// Add TRC lookup information
		addTrcLookupToMap(params);
		
		// Redeem
		redeem(method, uri, null, null, listener, params, context);
    }
    
    /**
     * Set auto commit flag
     * 
     * @param autoCommit
     */
    public void setAutoCommit(boolean autoCommit) {
        synchronized (this) {
            this.autoCommit = autoCommit;
        }
    }

    /**
     * Set user ID
     * @param context 
     * @param userId
     */
    public void setUserId(Context context, String userId) {
    	// Persists the whole config; a null userId removes the key. Write failures are logged by
    	// writeObject, not thrown.
    	try {
	    	// Set property
	    	if (userId != null)
	    		config.put("userId", userId);
	    	else
	    		config.remove("userId");
	    	
	    	// Save configuration
	    	writeObject(context, config, configFile);
    	}
    	catch (JSONException e) {
    		Log.e(logTag, "Failed to set userId", e);
    	}
	}
    
    /**
     * Test if app is being installed for first time and modify status if true
     * 
     * @return false on first install, true if already installed
     * @throws Exception
     */
    public boolean testAndSetInstallState(Context context) throws Exception {
    	// Returns false only on the call that creates the flag file; later calls, including after
    	// a restart, return true. Only the file's existence matters, not its one-byte content. The
    	// lock orders calls within this process only.
    	boolean ret = true;
    	
    	// Construct application data directory
    	File appDataDir = context.getDir("brameno", Context.MODE_PRIVATE);
    	
    	// Make sure app data directory exists
    	if (!appDataDir.exists())
    		appDataDir.mkdirs();
    	
    	// Construct installed flag layout
    	File installedFlagFile = new File(appDataDir, "installed");
    	    	
    	// Make synchronized call to test and set install state
    	synchronized(this) {
    		// Check if the file exists
    		if (!installedFlagFile.exists()) {
    			// The flag is not set and now has to be set
    			OutputStream out = new FileOutputStream(installedFlagFile);
    			
    			try {
    				// Set flag
    				out.write(1);
    			}
    			finally {
    				// Close output stream
    				out.close();
    			}

    			// Return false to inform that this is the first install
        		ret = false;
    		}
    	}
    	
    	return ret;
    }
  
    /**
     * Execute transactional redemption
     * 
     * @param uri
     * @param contentType
     * @param body
     * @param listener
     * @param params
     * @param context
     * @throws Exception
     */
    protected void transactionalRedeem(URI uri, String contentType, String body, EnableContentListener listener, Map<String, String> params, Context context) throws Exception {
		// Set redeem method
		String redeemParam = getRedeemParamByMethod(RedeemMethod.Transactional);

		// Same rule as quickRedeem, sending "begin=" unless a value is already present.
		if (params.get(redeemParam) == null)
			params.put(redeemParam, "");

		// Execute API
		Object o = callApiWithStringMap(uri, params, contentType, body);

		// If there are no vouchers or no listener, nothing further happens: no
		// enableBramenoContent, no commit and no completion callback. A missing "app" or
		// "vouchers" object throws JSONException to the calling task. Without auto commit,
		// completion is only reported later through commit(), using the commitUrl added below.
		if (o instanceof JSONObject) {
	    	JSONObject res = (JSONObject)o;

	    	// We have two possible scenarios: transactional and auto commit.
			// If we are running in auto commit we'll auto commit all the vouchers we'll receive before calling user listener.
			// If we are NOT running in auto commit, we'll add commit URL to the JSON object that will be sent in the callback
			if (res.getJSONObject("app").getJSONObject("vouchers").length() > 0 && listener != null) {
				// Set commit URL
				if (!getAutoCommit())
					res.getJSONObject("app").put("commitUrl", uri.toString());
				
				try {
	                // Call listener
					List<String> redeemedVoucherCodes = listener.enableBramenoContent(res.getJSONObject("app"), res.getJSONObject("device"));

	                // commit if required
	                if (getAutoCommit()) {
	                    // Runs inline on the current worker thread (runAsync false), so the commit
	                    // finishes before the next queued task starts. A null list returned by the
	                    // listener throws on size() and is reported through
	                    // handleRedemptionFailed.
	                    commit(uri, redeemedVoucherCodes, listener, context, false);
	                }
	            } catch (Throwable t) {
	            	// Handle failure
	            	handleRedemptionFailed(t, context, listener);
	            }
			}
		}
		else
    		throw new Exception("Invalid result format");
	}
    
    /**
     * Write object into file
     * 
     * @param context
     * @param object
     * @param name
     */
	@SuppressWarnings("resource")
	protected void writeObject(Context context, JSONObject object, String name) {
		OutputStream o = null;
		
		// Log opening file
    	if (logLevel.ordinal() <= LogLevel.DEBUG.ordinal())
    		android.util.Log.d(logTag, "Writing file " + name);

		try {
			o = context.openFileOutput(name, Context.MODE_PRIVATE);
			
    		// Create buffer output stream
    		OutputStream buffer = new BufferedOutputStream(o);
    		// o always refers to the outermost stream created so far, so finally closes the whole
    		// chain. Closing the ObjectOutputStream flushes the buffer down to the file. If a
    		// wrapper's constructor throws, the stream beneath it is closed instead.
    		o = buffer;
        
    		// Create object output stream; closing it flushes the buffered contents
            ObjectOutputStream output = new ObjectOutputStream(buffer);
            o = output;
        
            try {
            	String contents = object.toString();
            	
            	if (logLevel.ordinal() <= LogLevel.DEBUG.ordinal())
            		android.util.Log.d(logTag, "Writing contents " + contents);
            	
            	// writeUTF writes a 2-byte length, so contents over 65535 encoded bytes throw
            	// UTFDataFormatException, which the outer catch logs. The format must match
            	// readUTF in readObject.
            	output.writeUTF(contents);
            } 
            catch (NotSerializableException e) {
            	Log.e(logTag, "Failed to write JSON object to " + name, e);
		    }
        } catch (Exception ex) {
	        // Log failure
        	Log.e(logTag, "Failed to open " + name + " for writing", ex);
	    } finally {
	        // Close file
	    	if (o != null) {
	            try {
	            	o.close();
	            }
	            catch (Exception e) {
	        		Log.e(logTag, "Failed to close " + name, e);
	        	}
	    	}
	    }
	}

    /**
     * Enable content listener
     */
    public static interface EnableContentListener {
        /**
         * Enable content for the redeemed BrameNo vouchers
         * 
         * @param app
         * @param device
         * @return codes of the vouchers to commit
         */
        List<String> enableBramenoContent(JSONObject app, JSONObject device) throws Exception;

        /**
         * On BrameNo vouchers redemption complete
         */
        void onBramenoRedeemComplete(List<String> vouchers);

        /**
         * On BrameNo vouchers redeem failed
         * 
         * @param ex
         */
        void onBramenoRedeemFailed(Throwable ex);
    }

    /**
     * An InstallReferrerReceiver to be added in your manifest to support SDK
     * operations
     * 
     * 
     */
    public static class InstallReferrerReceiver extends BroadcastReceiver {
        /**
         * Stores the referrer in the "brameno" preferences, where the install-referrer task polls
         * for it.
         */
        @Override
		public void onReceive(Context context, Intent intent) {
        	Bundle extras = intent.getExtras();

        	String referrer = extras.getString("referrer");
        	
        	if (AttributionHandler.logLevel.ordinal() <= LogLevel.INFO.ordinal())
        		Log.i(logTag, "Received install referrer: " + referrer);
        	
        	// Set in shared preference
        	SharedPreferences settings = context.getSharedPreferences("brameno", Context.MODE_PRIVATE);
        	
        	// commit() writes synchronously, so the value is stored before onReceive returns;
        	// redeemForInstallReferrer polls for this key. A null referrer removes the key, and
        	// null extras throw NullPointerException.
        	settings.edit().putString("referrer", referrer).commit();
        }
    }

    /**
     * A MultipleInstallReferrerReceiver to be added in your manifest to support
     * multiple runtime receivers of INSTALL_REFERRER event
     * 
     * 
     */
    public static class MultipleInstallReferrerReceiver extends BroadcastReceiver {
        /**
         * get attribute from XML parser
         * 
         * @param xpp
         * @param attrName
         * @return
         */
        private String getAttribute(XmlResourceParser xpp, String attrName) {
            // Matches on the attribute's local name, case-insensitively, so android:name is found
            // as "name".
            for (int j = 0; j < xpp.getAttributeCount(); ++j) {
                if (xpp.getAttributeName(j).equalsIgnoreCase(attrName))
                    return xpp.getAttributeValue(j);
            }

            return null;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (AttributionHandler.logLevel.ordinal() <= LogLevel.VERBOSE.ordinal())
                Log.v(logTag, "Invoking multiple receivers");

            // Forwards the broadcast to every other receiver declared in this app's compiled
            // manifest with the INSTALL_REFERRER action, passing the same context and intent.
            String packageName = context.getPackageName();

            // Send it to other receivers registered in manifest using intent
            // actions
            String activeReceiver = null;
            List<String> foundReceivers = new ArrayList<String>();

            // Look over manifest contents
            try {
                // Make sure manifest is readable
                Context appContext = context.createPackageContext(packageName, 0);
                AssetManager am = appContext.getAssets();
                XmlResourceParser xpp = am.openXmlResourceParser("AndroidManifest.xml"); // throws IOException

                int eventType = xpp.getEventType();

                // Iterate over XML nodes
                while (eventType != XmlResourceParser.END_DOCUMENT) {
                    switch (eventType) {
                    case XmlResourceParser.START_TAG:
                        // Check if this is a receiver tag
                        if (xpp.getName().matches("receiver")) {
                            // A name starting with "." gets the package prefix; for example,
                            // ".Ref" in package "a.b" becomes "a.b.Ref". A receiver tag without a
                            // name throws at replaceAll and ends the scan, but receivers found
                            // before it are still invoked.
                            String name = getAttribute(xpp, "name");

                            // Append package name in case it starts with dot
                            if (name != null && name.startsWith("."))
                                name = context.getPackageName() + name;

                            // This is a receiver, convert to class name
                            activeReceiver = name.replaceAll("\\/\\.", "\\.");
                        }
                        // Check if this is an action tag
                        else if (xpp.getName().matches("action") && activeReceiver != null) {
                        	// Skip this receiver if it's ourself
                        	if (activeReceiver.equalsIgnoreCase(MultipleInstallReferrerReceiver.this.getClass().getName()))
                        		break;
                        	
                            String name = getAttribute(xpp, "name");

                            // The pattern's dots match any character, but the exact action string
                            // always matches.
                            if (name != null && name.matches("com.android.vending.INSTALL_REFERRER")) {
                                // Yes.
                                foundReceivers.add(activeReceiver);
                            }
                        }
                        break;
                    case XmlResourceParser.END_TAG:
                        // Check if this is a receiver tag
                        if (xpp.getName().matches("receiver"))
                            activeReceiver = null;
                        break;
                    }
                    
                    // nextToken also returns comments and text; only START_TAG and END_TAG change
                    // state.
                    eventType = xpp.nextToken();
                }

            } catch (Exception e) {
            	// CRITICAL is the highest level, so this error is logged at every setting.
            	if (logLevel.ordinal() <= LogLevel.CRITICAL.ordinal())
                	Log.e(logTag, "Failed routing to install referrer receivers", e);
            }

            // Iterate over receivers
            for (String receiverName : foundReceivers) {
                try {
                	// Initialize instance
                    Object o = getClass().getClassLoader().loadClass(receiverName).newInstance();
                 
                    // Check if it's a receiver
                    if (o instanceof BroadcastReceiver) {
                    	// Cast to receiver
                    	BroadcastReceiver receiver = (BroadcastReceiver) o;

                        // Invoke it
                        receiver.onReceive(context, intent);
                    }
                } catch (Throwable t) {
                	if (logLevel.ordinal() <= LogLevel.ERROR.ordinal())
                		android.util.Log.e(logTag, "Skipping receiver of class " + receiverName, t);
                }
            }
        }
    }

    /**
     * A pause, resume capable, thread pool executor
     */
    class PausableThreadPoolExecutor extends ThreadPoolExecutor {

        /**
         * Pause lock
         */
        private ReentrantLock pauseLock = new ReentrantLock();

        /**
         * Unpaused condition
         */
        private Condition unpaused = pauseLock.newCondition();

        /**
         * Is the executor paused
         */
        private boolean isPaused;

        /**
         * Constructor
         */
        public PausableThreadPoolExecutor() {
            // One core and one max thread over an unbounded queue, so tasks run one at a time in
            // submission order and the max is never exceeded. The 1-second keep-alive only affects
            // threads beyond the core one, so the single worker stays alive.
            super(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        }

        /**
         * Runs on the worker just before each task, so a paused executor blocks the worker while
         * new tasks keep queuing. A task that has already started is not affected by pause.
         */
        @Override
        protected void beforeExecute(Thread t, Runnable r) {
            super.beforeExecute(t, r);

            // Wait while paused
            pauseLock.lock();

            try {
                // Loop rather than a single await so a spurious wakeup rechecks the flag. On
                // interrupt the flag is restored and the task then runs even if still paused.
                while (isPaused)
                    unpaused.await();
            } catch (InterruptedException e) {
                t.interrupt();
            } finally {
                pauseLock.unlock();
            }
        }

        /**
         * Pause executor
         */
        public void pause() {
            pauseLock.lock();

            try {
                isPaused = true;
            } finally {
                pauseLock.unlock();
            }
        }

        /**
         * Resume executor
         */
        public void resume() {
            pauseLock.lock();

            try {
                isPaused = false;
                // signalAll wakes the worker if it is blocked in beforeExecute; calling resume
                // when not paused has no effect.
                unpaused.signalAll();
            } finally {
                pauseLock.unlock();
            }
        }
    }

    /**
     * Order is significant: every check is ordinal() <= level, so a message is logged when the
     * configured level is at or below its level. With INFO (2), INFO messages log and DEBUG (1)
     * messages do not. Reordering the constants changes every check.
     */
    public static enum LogLevel { VERBOSE, DEBUG, INFO, WARNING, ERROR, CRITICAL }
    
    public static enum RedeemMethod { Quick, Transactional }
}
