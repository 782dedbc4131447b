/*
 * refresh loads the stored devices first, then calls search, which sends one M-SEARCH datagram and
 * collects replies until WAIT_MS runs out. Found devices that are already stored keep their stored
 * id and name; new ones are named from their device-info through tag. A failure in either phase is
 * logged and the rest still runs, so app.devices is still replaced, possibly with only the stored
 * manual devices.
 */
package com.zallezo.clicker;

import android.preference.PreferenceManager;
import android.util.Log;

import com.zallezo.clicker.db.DeviceStore;
import com.zallezo.clicker.net.ChannelFetcher;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds Roku devices with an SSDP search (ST roku:ecp), reads each one's name from its ECP
 * device-info, merges in the stored devices and puts the sorted list into app.devices. The search
 * goes to the SSDP multicast group unless the SSDP_HOST setting names another address. Call it off
 * the main thread.
 */
public class DeviceRefresher {

	/**
	 * This is the whole listening window after the single send; each receive waits only for the
	 * time left, so replies cannot stretch the loop past 2000 ms.
	 */
	private static final int WAIT_MS = 2000;

	private static String header(String answer, String name) {
		// MULTILINE makes ^ and $ match each line, and the lazy group drops trailing spaces and
		// the CR, so "Usn:  a:b  " yields "a:b"; the first matching line wins.
		Matcher m = Pattern.compile("^" + name + ":\\s*(.*?)\\s*$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE).matcher(answer);
		return m.find() ? m.group(1) : null;
	}

	private static String tag(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml == null ? "" : xml);
		return m.find() ? m.group(1).trim() : null;
	}

	private List<Device> search(String host) throws Exception {
		List<Device> found = new ArrayList<Device>();
		String query = "M-SEARCH * HTTP/1.1\r\nHost: 239.255.255.250:1900\r\nMan: \"ssdp:discover\"\r\nST: roku:ecp\r\nMX: 2\r\n\r\n";
		DatagramSocket socket = new DatagramSocket();
		try {
			byte[] out = query.getBytes("US-ASCII");
			socket.send(new DatagramPacket(out, out.length, InetAddress.getByName(host), 1900));
			long end = System.currentTimeMillis() + WAIT_MS;
			byte[] buf = new byte[2048];
			for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
				// left is above 0 here, so the timeout is never 0, which would block without
				// limit; it fits an int because it is at most WAIT_MS.
				socket.setSoTimeout((int) left);
				DatagramPacket in = new DatagramPacket(buf, buf.length);
				try {
					socket.receive(in);
				} catch (SocketTimeoutException e) {
					break;
				}
				String answer = new String(in.getData(), 0, in.getLength(), "US-ASCII");
				String location = header(answer, "LOCATION");
				String usn = header(answer, "USN");
				if (location == null || usn == null) continue;
				// The uuid is the USN text after its last colon, e.g. "a:b:XYZ" gives "XYZ"; a
				// trailing slash is ensured so paths can be appended.
				Device d = new Device(usn.substring(usn.lastIndexOf(':') + 1), location.endsWith("/") ? location : location + "/", null);
				if (!found.contains(d)) found.add(d);
			}
		} finally {
			socket.close();
		}
		return found;
	}

	public void refresh(App app) {
		List<Device> result = new ArrayList<Device>();
		List<Device> stored = new ArrayList<Device>();
		try {
			DeviceStore store = new DeviceStore(app);
			store.open();
			stored = store.getDevices();
			store.close();
		} catch (Exception e) {
			Log.e("QUICK_REMOTE", "DeviceRefresher.refresh", e);
		}
		try {
			String host = PreferenceManager.getDefaultSharedPreferences(app).getString("SSDP_HOST", "239.255.255.250");
			for (Device d : search(host)) {
				int known = stored.indexOf(d);
				if (known >= 0) {
					Device s = stored.get(known);
					d = new Device(s.getId(), d.getUuid(), d.getLocation(), s.getFriendlyName());
				} else {
					// request returns null on failure, tag turns that into null, and the name
					// falls back to the uuid.
					String info = ChannelFetcher.request("GET", d.getLocation() + "query/device-info", null);
					String name = tag(info, "friendly-device-name");
					d.setFriendlyName(name != null ? name : d.getUuid());
				}
				result.add(d);
			}
		} catch (Exception e) {
			Log.e("QUICK_REMOTE", "DeviceRefresher.refresh", e);
		}
		for (Device s : stored) {
			// Stored devices with a uuid that were not found are dropped; only uuid-less, manual
			// ones are always kept.
			if (s.getUuid() == null) result.add(s);
		}
		Collections.sort(result);
		app.devices.clear();
		app.devices.addAll(result);
	}
}
