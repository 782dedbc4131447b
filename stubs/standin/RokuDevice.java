// Stand-in Roku device (a device this machine lacks): ECP over HTTP on port 8060 and an answer to
// an SSDP M-SEARCH for roku:ecp on UDP port 1900, both on the address it is started on. It prints
// each command it gets. Start: java -cp target/classes standin.RokuDevice [address]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves ECP on TCP port 8060 and SSDP on UDP port 1900 of one address, logging each accepted
 * keypress or launch in commands.
 */
public class RokuDevice {

	/** Every command received, such as "keypress/Home" or "launch/12", in order. */
	public final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
	/** The installed channels, id to name, as query/apps lists them. */
	public final Map<String, String> apps = new LinkedHashMap<String, String>();
	private final String name;
	private final String serial;
	private HttpServer http;
	private DatagramSocket ssdp;

	public RokuDevice(String name, String serial) {
		this.name = name;
		this.serial = serial;
		this.apps.put("12", "Netflix");
		this.apps.put("13", "Prime Video");
		this.apps.put("2285", "Hulu");
		this.apps.put("837", "YouTube");
	}

	private String appsXml() {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<apps>\n");
		for (Map.Entry<String, String> app : this.apps.entrySet()) {
			xml.append("\t<app id=\"").append(app.getKey()).append("\" type=\"appl\" version=\"1.0\">").append(app.getValue()).append("</app>\n");
		}
		return xml.append("</apps>\n").toString();
	}

	private void answer(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring(1);
		String method = ex.getRequestMethod();
		System.out.println("roku: " + method + " " + path);
		String body = null;
		if (method.equals("GET") && path.equals("query/apps")) {
			body = appsXml();
		} else if (method.equals("GET") && path.equals("query/device-info")) {
			// Only two fields, where a real Roku's device-info lists many more.
			body = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<device-info>\n\t<serial-number>" + this.serial + "</serial-number>\n\t<friendly-device-name>" + this.name + "</friendly-device-name>\n</device-info>\n";
		} else if (method.equals("POST") && (path.startsWith("keypress/") || path.startsWith("launch/") && this.apps.containsKey(path.substring(7)))) {
			this.commands.add(path);
			body = "";
		}
		byte[] out = body == null ? new byte[0] : body.getBytes("UTF-8");
		ex.sendResponseHeaders(body == null ? 404 : 200, out.length == 0 ? -1 : out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	private void answerSearches(String address) {
		byte[] buf = new byte[2048];
		while (!this.ssdp.isClosed()) {
			try {
				DatagramPacket in = new DatagramPacket(buf, buf.length);
				this.ssdp.receive(in);
				String query = new String(in.getData(), 0, in.getLength(), "US-ASCII");
				if (query.startsWith("M-SEARCH") && query.contains("roku:ecp")) {
					System.out.println("roku: M-SEARCH from " + in.getSocketAddress());
					byte[] out = ("HTTP/1.1 200 OK\r\nCache-Control: max-age=3600\r\nST: roku:ecp\r\nLOCATION: http://" + address + ":8060/\r\nUSN: uuid:roku:ecp:" + this.serial + "\r\n\r\n").getBytes("US-ASCII");
					this.ssdp.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
				}
			} catch (IOException e) {
				// closed, or a broken packet: go on while open
			}
		}
	}

	public void start(final String address) throws IOException {
		this.http = HttpServer.create(new InetSocketAddress(address, 8060), 0);
		this.http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				answer(ex);
			}
		});
		this.http.start();
		// Bound to the given address and joined to no multicast group, so only an M-SEARCH sent
		// straight to that address arrives, unlike a real Roku, which answers on the SSDP
		// multicast group.
		this.ssdp = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(address), 1900));
		Thread t = new Thread(new Runnable() {
			public void run() {
				answerSearches(address);
			}
		});
		t.setDaemon(true);
		t.start();
	}

	public void stop() {
		this.http.stop(0);
		this.ssdp.close();
	}

	public static void main(String[] args) throws IOException {
		String address = args.length > 0 ? args[0] : "127.0.0.1";
		new RokuDevice("Living Room Roku", "YN00AB123456").start(address);
		System.out.println("Stand-in Roku on http://" + address + ":8060/ and SSDP " + address + ":1900");
	}
}
