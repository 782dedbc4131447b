/*
 * request is the one blocking HTTP call; inBackground runs it on a new thread and posts the body
 * back through a Handler on the main looper. The public methods only build a URL and a form and
 * pass an Answer, or none. signIn and signOut treat a null body as failure. Account paths are
 * joined directly onto the server address, so that address needs a trailing slash.
 */
package com.zallezo.clicker.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.zallezo.clicker.R;
import com.zallezo.clicker.acts.MainAct;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * HTTP off the main thread: the device's channel list, and the account calls to the server whose
 * address is the ACCOUNT_SERVER setting. Answers come back on the main thread.
 */
public class ChannelFetcher {

	public interface ChannelListener {
		void parseChannels(String xml);
	}

	/** Sends the request and returns the body of a 200 answer, or null on any other outcome. */
	public static String request(String method, String url, String form) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			// The call blocks for about 3 s at most to connect and 5 s at most per read.
			con.setConnectTimeout(3000);
			con.setReadTimeout(5000);
			con.setRequestMethod(method);
			// Any non-null form, even an empty one, makes this a request with a body and a form
			// content type; an empty string sends zero bytes.
			if (form != null) {
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = con.getOutputStream();
				out.write(form.getBytes("UTF-8"));
				out.close();
			}
			// Any status but 200, including other 2xx codes, gives null without reading the body.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = con.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; ) {
				body.write(buf, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (Exception e) {
			Log.e("QUICK_REMOTE", "ChannelFetcher.request " + url, e);
			return null;
		} finally {
			if (con != null) con.disconnect();
		}
	}

	/**
	 * String.valueOf turns null into the text "null" and booleans into "true" or "false", so
	 * param("first", true) gives "first=true".
	 */
	private static String param(String name, Object value) {
		try {
			return name + "=" + URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Java always provides UTF-8, so this branch cannot run.
			throw new AssertionError(e);
		}
	}

	private static String server(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("ACCOUNT_SERVER", context.getString(R.string.account_server));
	}

	private interface Answer {
		void run(String body);
	}

	// Runs the request in the background; an answer, if given, gets the body on the main thread.
	private void inBackground(final String method, final String url, final String form, final Answer answer) {
		// The handler is bound to the main looper, so this can be called from any thread and the
		// answer still runs on the main thread.
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				final String body = request(method, url, form);
				// Without an answer the body is dropped; registerAccount passes none.
				if (answer != null) {
					main.post(new Runnable() {
						public void run() {
							answer.run(body);
						}
					});
				}
			}
		}).start();
	}

	public void fetchChannels(final ChannelListener listener, String ip) {
		inBackground("GET", "http://" + ip + ":8060/query/apps", null, new Answer() {
			public void run(String body) {
				listener.parseChannels(body);
			}
		});
	}

	public void registerAccount(Context context, String payload, boolean firstStart) {
		String form = param("account", payload) + "&" + param("token", FirebaseInstanceId.getInstance().getToken()) + "&" + param("first", firstStart);
		inBackground("POST", server(context) + "register", form, null);
	}

	public void signIn(final MainAct act, String idToken, int subscriptionType) {
		inBackground("POST", server(act) + "signin", param("idToken", idToken) + "&" + param("type", subscriptionType), new Answer() {
			public void run(String body) {
				act.onSignInResult(body != null);
			}
		});
	}

	public void signOut(final MainAct act, String payload) {
		inBackground("POST", server(act) + "signout", param("account", payload), new Answer() {
			public void run(String body) {
				act.onSignOutResult(body != null);
			}
		});
	}
}
