// Stand-in for the app's account server (its backend, which can't be had here): takes
// registration, sign-in and sign-out over HTTP, keeps accounts in memory and answers 200 or 400
// from what it decodes. Start: java -cp target/classes standin.AccountServer [address] [port]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves form-encoded POSTs to /register, /signin and /signout, keeping accounts and signed-in
 * tokens in two in-memory maps that are lost when the process ends; any other path or method gets
 * 400.
 */
public class AccountServer {

	/** Registered accounts: user id to "type|email|push token". */
	public final Map<String, String> accounts = new ConcurrentHashMap<String, String>();
	/** Signed-in id tokens to the subscription type they gave. */
	public final Map<String, String> signedIn = new ConcurrentHashMap<String, String>();
	private HttpServer http;

	private static Map<String, String> form(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; ) {
			body.write(buf, 0, n);
		}
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return form;
	}

	// "userId|type|email", decoded; null unless all three are there and the type is 0, 1 or 2.
	private static String[] account(String encoded) {
		try {
			String[] parts = new String(Base64.getDecoder().decode(encoded), "UTF-8").split("\\|", -1);
			return parts.length == 3 && !parts[0].isEmpty() && !parts[2].isEmpty() && parts[1].matches("[012]") ? parts : null;
		} catch (Exception e) {
			return null;
		}
	}

	private boolean handle(String path, Map<String, String> form) {
		if (path.equals("/register")) {
			String[] a = account(form.get("account"));
			if (a == null) return false;
			this.accounts.put(a[0], a[1] + "|" + a[2] + "|" + form.get("token"));
			return true;
		} else if (path.equals("/signin")) {
			String token = form.get("idToken");
			if (token == null || token.isEmpty() || token.equals("null")) return false;
			this.signedIn.put(token, String.valueOf(form.get("type")));
			return true;
		} else if (path.equals("/signout")) {
			String[] a = account(form.get("account"));
			if (a == null) return false;
			this.accounts.remove(a[0]);
			return true;
		}
		return false;
	}

	public void start(String address, int port) throws IOException {
		this.http = HttpServer.create(new InetSocketAddress(address, port), 0);
		this.http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				Map<String, String> form = form(ex);
				boolean ok = ex.getRequestMethod().equals("POST") && AccountServer.this.handle(ex.getRequestURI().getPath(), form);
				System.out.println("accounts: " + ex.getRequestURI().getPath() + " " + form + " -> " + (ok ? 200 : 400));
				byte[] out = (ok ? "OK" : "refused").getBytes("UTF-8");
				ex.sendResponseHeaders(ok ? 200 : 400, out.length);
				ex.getResponseBody().write(out);
				ex.close();
			}
		});
		this.http.start();
	}

	public void stop() {
		this.http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		String address = args.length > 0 ? args[0] : "127.0.0.1";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8070;
		new AccountServer().start(address, port);
		System.out.println("Stand-in account server on http://" + address + ":" + port + "/");
	}
}
