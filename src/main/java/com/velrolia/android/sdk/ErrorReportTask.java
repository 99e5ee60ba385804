package com.velrolia.android.sdk;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.velrolia.android.sdk.cookie.WebviewCookieHandler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Error report task.
 */
public class ErrorReportTask extends AsyncTask<String, String, HashMap<String, String>> {
	/**
	 * Sends one error report as JSON in the background. An AsyncTask runs only once, so a second
	 * report on the same instance fails in execute and is only logged.
	 */
	private static final String POST_PARAM_API = "APIVERSION";
	private static final String POST_PARAM_VERSION = "OSVERSION";
	private static final String POST_PARAM_PERMISSIONS = "PERMISSION";
	private static final String POST_PARAM_REPORT_LEVEL = "REPORTLEVEL";
	private static final String POST_PARAM_LOG_LEVEL = "LOGLEVEL";
	private static final String POST_PARAM_ERROR = "ERROR";
	private static final String POST_PARAM_STACKTRACE = "STACKTRACE";
	private static final String POST_PARAM_ADVIEW = "ADVIEW";
	private static final String POST_PARAM_PROPS = "PROPS";

	/**
	 * ADVIEW JSONObject reference.
	 */
	public JSONObject adViewJSON;

	/**
	 * Permission set, if any.
	 */
	public int permissionSet = -1;

	/**
	 * The main constructor
	 *
	 * @param advStat a JSON object
	 */
	public ErrorReportTask(JSONObject advStat) {
		adViewJSON = advStat;
	}

	/**
	 * Reports an exception.
	 *
	 * @param exception a throwable obejct passed as a parameter
	 * @param keys any known parameters
	 */
	public void reportException(Throwable exception, String... keys) {
		// report an exception
		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			exception.printStackTrace(pw);
			// Layout is the class name, then the stack trace, then the caller's keys. For example,
			// two keys give an array of length 4.
			String[] p = new String[keys.length + 2];
			p[0] = exception.getClass().toString();
			p[1] = sw.toString();
			System.arraycopy(keys, 0, p, 2, keys.length);
			this.execute(p);
		} catch (Exception e) {
			Log.e("AdSDK", e.getMessage(), e);
		}
	}

	/**
	 * Reports an error.
	 * The first two values are the error and the stack trace, any further values are sent as additional keys.
	 *
	 * @param keys the keys passed as the array of strings.
	 */
	public void reportError(String... keys) {
		// report an error
		try {
			// At least two values are needed. With fewer, doInBackground fails on indexing, logs
			// the failure and returns an empty map.
			this.execute(keys);
		} catch (Exception e) {
			Log.e("AdSDK", e.getMessage(), e);
		}
	}

	@Override
	protected HashMap<String, String> doInBackground(String... params) {
		HashMap<String, String> result = new HashMap<>();
		try {
			String url = String.format("https://diagnostics.example/Android-AdSDK/%s/error",
					Integer.toString(6) + "." + Integer.toString(60));
			JSONObject json = new JSONObject();
			json.put(POST_PARAM_API, Integer.toString(Build.VERSION.SDK_INT));
			json.put(POST_PARAM_VERSION, Build.VERSION.RELEASE);
			// The default of -1 is sent as "ffffffff".
			json.put(POST_PARAM_PERMISSIONS, Integer.toHexString(permissionSet));
			json.put(POST_PARAM_REPORT_LEVEL, Integer.toString(com.velrolia.android.sdk.util.Log.REPORT_LEVEL));
			json.put(POST_PARAM_LOG_LEVEL, Integer.toString(com.velrolia.android.sdk.util.Log.LOG_LEVEL));
			json.put(POST_PARAM_ERROR, params[0]);
			json.put(POST_PARAM_STACKTRACE, params[1]);
			// With a null adViewJSON, org.json's put removes the key, so ADVIEW is left out.
			json.put(POST_PARAM_ADVIEW, adViewJSON);
			json.put(POST_PARAM_PROPS, getProperties());
			for (int i = 2; i < params.length; i++) {
				// Extra values are numbered from 1, so params[2] becomes KEY1.
				json.put("KEY" + Integer.toString(i - 1), params[i]);
			}
			OkHttpClient client = new OkHttpClient.Builder().cookieJar(new WebviewCookieHandler()).build();
			MediaType JSON = MediaType.parse("application/json; charset=utf-8");
			Request request = new Request.Builder()
					.url(url)
					.post(RequestBody.create(JSON, json.toString()))
					.header("User-Agent", "AdSDK-ErrorReporter/" + Integer.toString(6) + ".60")
					.build();
			Response response = client.newCall(request).execute();
			if (response != null) {
				String content = response.body().string();
				// An empty body leaves the result as an empty map.
				if (!content.equals("")) {
					result = parseResponse(content);
				}
			}
		} catch (Exception e) {
			// Any failure yields an empty map, because the result is only replaced after a
			// successful parse.
			Log.e("AdSDK", e.getMessage(), e);
		}
		return result;
	}

	protected JSONObject getProperties() {
		JSONObject result = new JSONObject();
		Properties p = System.getProperties();
		Enumeration<?> keys = p.propertyNames();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			String value = p.getProperty(key);
			try {
				result.put(key, value);
			} catch (JSONException e) {
				Log.e("AdSDK", e.getMessage(), e);
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(HashMap<String, String> response) {
		super.onPostExecute(response);
	}

	/**
	 * Parses a response of URL-encoded key=value pairs separated by '&amp;'.
	 *
	 * @param content section of the body response, encoded as UTF-8 string.
	 * @throws UnsupportedEncodingException if the UTF-8 encoding is not supported.
	 */
	public static HashMap<String, String> parseResponse(String content) throws UnsupportedEncodingException {
		HashMap<String, String> result = new HashMap<>();
		// Only the text between the first and second '=' becomes the value. "a=1&b" gives {a:"1",
		// b:""}, "a=b=c" gives a:"b", and a repeated key keeps its last value. URLDecoder turns
		// '+' into a space.
		String[] items = content.split("&");
		for (String item : items) {
			String[] kv = item.split("=");
			String k = kv[0];
			String v = "";
			if (kv.length > 1) {
				v = kv[1];
			}
			k = URLDecoder.decode(k, "UTF-8");
			v = URLDecoder.decode(v, "UTF-8");
			result.put(k, v);
		}
		return result;
	}

}
