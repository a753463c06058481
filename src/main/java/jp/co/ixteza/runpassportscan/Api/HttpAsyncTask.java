/*
 * Sends one form POST per task off the main thread and turns the response into a single string.
 * doInBackground builds the body, opens the connection, writes, maps the status and reads the
 * body. Its return value reaches the callback through onPostExecute; a cancelled task calls
 * onTaskCancelled instead. The retry counter is static, so it is shared by every task.
 */
package jp.co.ixteza.runpassportscan.Api;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * POSTs the parameters form-encoded to the url and hands the reply body to the callback on the
 * main thread. 401, 409 and 400 become the markers ApiControl checks; any other failure gives null.
 */
public class HttpAsyncTask extends AsyncTask<Void, Void, String> {
	// Basic auth tries left for the current request; Api.setBasicAuth counts it down.
	public static int mBasicAuthRetry;

	private final String mUrl;
	/**
	 * Encoded into the body in the map's iteration order; a null key or value makes the encode
	 * call throw, so the task returns null.
	 */
	private final HashMap<String, String> mParams;
	private final HttpAsyncTaskCallback mCallback;

	public HttpAsyncTask(Context context, String url, HashMap<String, String> params, HttpAsyncTaskCallback callback) {
		mUrl = url;
		mParams = params;
		mCallback = callback;
	}

	@Override
	protected String doInBackground(Void... voids) {
		// Reset at the start of each request to three tries; being static, it is reset for every
		// task at once.
		mBasicAuthRetry = 3;
		HttpURLConnection con = null;
		try {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> e : mParams.entrySet()) {
				if (body.length() > 0) body.append('&');
				// Pairs are joined with '&', and each key and value is URL-encoded as UTF-8, so
				// {id=a b} gives id=a+b; an empty map sends an empty body.
				body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
			con = (HttpURLConnection) new URL(mUrl).openConnection();
			// Only HTTPS connections take Api's socket factory, and only when one is set; plain
			// http skips this step.
			if (con instanceof HttpsURLConnection && Api.getFactory() != null) {
				((HttpsURLConnection) con).setSSLSocketFactory(Api.getFactory());
			}
			// A connect or read that takes longer than 15 seconds throws into the catch and yields
			// null.
			con.setConnectTimeout(15000);
			con.setReadTimeout(15000);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = con.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();

			// Any status other than 200 returns before the body is read, so a 404 gives null, the
			// same as a network failure.
			switch (con.getResponseCode()) {
				case HttpURLConnection.HTTP_OK:
					break;
				case HttpURLConnection.HTTP_UNAUTHORIZED:
					return "relogin_top";
				case HttpURLConnection.HTTP_CONFLICT:
					return "duplicate";
				case HttpURLConnection.HTTP_BAD_REQUEST:
					return "param_error";
				default:
					return null;
			}
			InputStream in = con.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			// The loop stops when read returns -1 at the end of the stream.
			for (int n; (n = in.read(chunk)) > 0; ) {
				buf.write(chunk, 0, n);
			}
			in.close();
			return buf.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs on every path, including the early returns in the switch, so the connection is
			// released each time.
			if (con != null) con.disconnect();
		}
	}

	@Override
	protected void onPostExecute(String result) {
		// Runs on the main thread with doInBackground's return value, which may be null.
		mCallback.onTaskFinished(result);
	}

	@Override
	protected void onCancelled() {
		mCallback.onTaskCancelled();
	}
}
