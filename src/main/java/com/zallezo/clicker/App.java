/*
 * Holds process-wide state for a remote that turns spoken-style phrases into device key presses:
 * the phrase and input maps, discovered devices, channels read from the selected device and names
 * loaded from a local store. On create it loads saved credentials and defaults, binds the Play
 * billing service, fills the maps, asks the selected device for its channels and starts a
 * background read of stored names. Once billing binds and reports subscription support, a single
 * background refresh collects verified subscription purchases. Its result, posted to the creating
 * thread, sets subscriptionType and syncs the account. The lock-guarded refreshing and
 * pendingDestroy flags let an unbind requested mid-refresh wait until the refresh ends; after
 * that, destroyed stays true and billing is not bound again.
 */
package com.zallezo.clicker;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.zallezo.clicker.acts.DeviceListAdapter;
import com.zallezo.clicker.acts.billing.BillingException;
import com.zallezo.clicker.acts.billing.Inventory;
import com.zallezo.clicker.acts.billing.Purchase;
import com.zallezo.clicker.acts.billing.PurchaseResult;
import com.zallezo.clicker.acts.billing.SignatureVerifier;
import com.zallezo.clicker.acts.billing.SkuDetails;
import com.zallezo.clicker.db.ChannelStore;
import com.zallezo.clicker.net.ChannelFetcher;
import com.zallezo.clicker.net.Codec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

@SuppressWarnings({ "deprecation", "unchecked", "unused" })
public class App extends Application implements ChannelFetcher.ChannelListener {

	public List<Device> devices = new ArrayList<Device>();
	public DeviceListAdapter deviceAdapter;
	// Maps a spoken phrase to a key or action name and is filled by initCommandMaps; "SWITCH" and
	// "LAUNCH" are actions resolved against a target rather than keys sent as they are.
	public Map<String, String> commands;
	public Map<String, String> inputs;
	// mapping from user-friendly channel names to match with our internal names
	public Map<String, String> channelNames = new HashMap<String, String>();
	// channels we found on the device by querying the device
	public Map<String, Channel> channels = new HashMap<String, Channel>();
	// other channels loaded from the local store
	public List<Channel> otherChannels = new ArrayList<Channel>();
	// RemoteMsgService increments this for each notification it shows, so each notification gets
	// its own id.
	public int notificationId = 0;
	public String email;
	public String userId;
	// do I have subscription? (0 = no, 1 = mo, 2 = yr)
	public int subscriptionType = 0;

	// the success subscription
	public Purchase subscription = null;
	public BillingHelper billingUtil = new BillingHelper();
	public IInAppBillingService billingService;
	public String publicKey = null;
	public boolean billingReady = false;
	public ServiceConnection billingConnection;
	// Set only by unbindBilling; once true, isBillingAvailable returns false, and both
	// bindBillingService and the service callback return without work.
	public boolean destroyed = false;
	// Guards refreshing and pendingDestroy so that a refresh start, its end and an unbind request
	// cannot interleave.
	public final Object lock = new Object();
	public boolean refreshing = false;
	public boolean pendingDestroy = false;


	// Pages through owned items of itemType with API version 3, following INAPP_CONTINUATION_TOKEN
	// until it is empty. A nonzero service code is returned at once, and -1002 is returned if any
	// of the three lists is missing. Purchases whose signature fails against publicKey are left
	// out but paging goes on; the method then returns -1003 instead of 0. signatureList is read at
	// the data list's positions, so both lists must have the same length.
	private int queryPurchases(Inventory inv, String itemType) throws RemoteException, JSONException {
		String continuationToken = null;
		boolean verificationFailed = false;
		int r;
		do {
			final Bundle ownedItems = this.billingService.getPurchases(3, this.getApplicationContext().getPackageName(), itemType, continuationToken);

			r = this.billingUtil.getResponseCode(ownedItems);
			if (r != 0) {
				return r;
			}

			if (!ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST") || !ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST") || !ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
				return -1002;
			}

			final ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			final ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

			for (int i = 0; i < purchaseDataList.size(); ++i) {
				final String purchaseData = purchaseDataList.get(i);
				final String signature = signatureList.get(i);

				if (SignatureVerifier.verifyPurchase(this.publicKey, purchaseData, signature)) {
					inv.addPurchase(new Purchase(itemType, purchaseData, signature));
				} else {
					verificationFailed = true;
				}
			}

			// A null or empty token ends the loop after this page.
			continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(continuationToken));

		return verificationFailed ? -1003 : r;
	}

	// Builds a deduplicated SKU list, owned SKUs first and then any entries of moreItemSkus not
	// already present, and asks the service for their details. An empty list returns 0 without
	// calling the service. When DETAILS_LIST is absent, the service's code is returned, or -1002
	// if that code is 0.
	private int queryDetails(String itemType, Inventory inv, List<String> moreItemSkus) throws RemoteException, JSONException {
		final ArrayList<String> skuList = new ArrayList<String>();

		skuList.addAll(inv.getAllOwnedSkus(itemType));

		if (moreItemSkus != null) {
			for (String sku : moreItemSkus) {
				if (!skuList.contains(sku)) {
					skuList.add(sku);
				}
			}
		}

		if (skuList.size() == 0) {
			return 0;
		}
		final Bundle querySkus = new Bundle();

		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		final Bundle skuDetails = this.billingService.getSkuDetails(3, this.getApplicationContext().getPackageName(), itemType, querySkus);

		if (!skuDetails.containsKey("DETAILS_LIST")) {
			int r2 = this.billingUtil.getResponseCode(skuDetails);
			return r2 != 0 ? r2 : -1002;
		}
		final ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

		for (String thisResponse : responseList) {
			SkuDetails d = new SkuDetails(itemType, thisResponse);
			inv.addSkuDetails(d);
		}

		return 0;
	}

	private Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws BillingException {
		return this.buildInventory(querySkuDetails, moreSkus, null);
	}

	// Returns an empty inventory when billing is torn down or not ready, and each of these cases
	// also shows the no_bill toast. A nonzero purchases code ends the query early, and any
	// exception is swallowed, so the caller gets an inventory holding whatever was added before
	// the stop.
	private Inventory buildInventory(boolean querySkuDetails, List<String> moreSkusInSubs, List<String> moreSkusInInapp) {
		final Inventory inv = new Inventory();
		int r;

		if (!this.isBillingAvailable()) {
			return inv;
		}

		if (!this.isSubscribed()) {
			return inv;
		}

		try {
			// Query purchases
			r = queryPurchases(inv, "subs");
			if (r != 0) {
				return inv;
			}

			// if we are subscribed, get sku details. otherwise we already have them
			if (querySkuDetails) {
				queryDetails("subs", inv, moreSkusInSubs);
			}
		} catch (Exception ex) {
			// oops, this basically means we can't get any info; ignore
		}

		return inv;
	}

	public static String reversedLiteral() {
		return (new StringBuffer("tXJ9xL6PSjwWW+aMZc2tS4zHkpSSXEYSsP0h8MAQNKuEyEbOUiMQLnnXqAEQACKgCBIIMA8QACOAAFEQAB0w9GikhqkgBNAjIBIIM")).reverse().toString();
	}

	// On success the path continues through checkPurchase to a refresh, provided billingReady is
	// set; every failure only shows the no_bill toast.
	private void onSetupResult(PurchaseResult result) {
		if (result.isSuccess()) {
			this.checkPurchase();
		} else {
			// show toast, we aren't billed
			Toast.makeText(App.this, R.string.no_bill, Toast.LENGTH_LONG).show();
		}
	}

	// Monthly wins when both SKUs are owned. The chosen purchase must carry BillingHelper's
	// payload, this package name, purchase state 0 and one of the two SKUs, or the type falls back
	// to 0; for example, a monthly purchase with state 1 gives 0. If neither SKU is found,
	// subscription keeps its earlier value and is checked again. The account is synced in every
	// case, sending the new type.
	private void onInventoryResult(PurchaseResult result, Inventory inventory) {
		if(result.isSuccess() && inventory != null) {
			// update the subscription cached
			if(inventory.getPurchase("click_away_monthly") != null) {
				this.subscription = inventory.getPurchase("click_away_monthly");
				this.subscriptionType = 1;
			} else if(inventory.getPurchase("click_away_yearly") != null) {
				this.subscription = inventory.getPurchase("click_away_yearly");
				this.subscriptionType = 2;
			}
			// super extra security
			if (subscription == null) {
				// no valid subscription
				this.subscriptionType = 0;
			} else {
				if (!BillingHelper.getPayload().equals(subscription.getDeveloperPayload()) || !this.getPackageName().equals(subscription.getPackageName()) || subscription.getPurchaseState() != 0 || !"click_away_monthly".equals(subscription.getSku()) && !"click_away_yearly".equals(subscription.getSku())) {
					this.subscriptionType = 0;
				}
			}
		} else {
			this.subscriptionType = 0;
		}

		this.syncAccount(false);
	}

	// The Handler is created on the calling thread, which must have a Looper, and the result is
	// posted back to that thread. Calls made while billing is down or not ready, or while another
	// refresh runs, return without work.
	private void refreshInventory(final boolean querySkuDetails, final List<String> moreSkus) {
		final Handler handler = new Handler();

		if (!isBillingAvailable() || !isSubscribed()) {
			return;
		}

		if (!tryBeginRefresh()) {
			return;
		}

		// Changes are only notified on the UI thread.
		new Thread(new Runnable() {
			@Override public void run() {
				Inventory inventory = null;
				PurchaseResult result = new PurchaseResult(0, "Inventory refresh successful.");

				try {
					inventory = queryInventory(querySkuDetails,moreSkus);
				} catch (BillingException ex) {
					result = ex.getResult();
				}

				// endRefresh runs before the destroyed check, so if it carries out a deferred
				// unbind, destroyed is already true and the result is dropped rather than
				// delivered after teardown.
				endRefresh();

				if (!destroyed) {
					final PurchaseResult finalResult = result;
					final Inventory finalInventory = inventory;
					handler.post(new Runnable() {
						@Override public void run() {
							onInventoryResult(finalResult, finalInventory);
						}
					});
				}
			}
		}).start();
	}

	private void setPublicKey(String key) {
		this.publicKey = key;
	}

	// maps natural language to Roku command
	private void initCommandMaps() {
		// keys
		this.commands = new HashMap<String, String>();
		// Several phrases share a target: "playing" and "pausing" both send Play, and "stopping"
		// sends Home.
		this.commands.put("going back", "Back");
		this.commands.put("going up", "Up");
		this.commands.put("going home", "Home");
		this.commands.put("stopping", "Home");
		this.commands.put("going left", "Left");
		this.commands.put("selecting", "Select");
		this.commands.put("going right", "Right");
		this.commands.put("replaying", "InstantReplay");
		this.commands.put("going down", "Down");
		this.commands.put("showing options", "Info");
		this.commands.put("showing info", "Info");
		this.commands.put("rewinding", "Rev");
		this.commands.put("playing", "Play");
		this.commands.put("pausing", "Play");
		this.commands.put("fast forwarding", "Fwd");
		this.commands.put("starting", "LAUNCH");
		this.commands.put("turning on", "LAUNCH");
		this.commands.put("launching", "LAUNCH");
		this.commands.put("switching to", "SWITCH");
		this.commands.put("changing to", "SWITCH");
		this.commands.put("deleting", "Backspace");
		this.commands.put("going to search", "Search");
		this.commands.put("pressing enter", "Enter");
		this.commands.put("finding the remote", "FindRemote");
		this.commands.put("lowering the volume", "VolumeDown");
		this.commands.put("muting the volume", "VolumeMute");
		this.commands.put("raising the volume", "VolumeUp");
		this.commands.put("powering off", "PowerOff");
		this.commands.put("powering on", "PowerOn");
		this.commands.put("going up a channel", "ChannelUp");
		this.commands.put("going down a channel", "ChannelDown");

		// inputs
		this.inputs = new HashMap<String, String>();
		// Keys are lowercase because callers lower-case the spoken target before the lookup.
		this.inputs.put("tv", "InputTuner");
		this.inputs.put("tv tuner", "InputTuner");
		this.inputs.put("tuner", "InputTuner");
		this.inputs.put("hdmi 1", "InputHDMI1");
		this.inputs.put("hdmi 2", "InputHDMI2");
		this.inputs.put("hdmi 3", "InputHDMI3");
		this.inputs.put("hdmi 4", "InputHDMI4");
		// "hdmi for" is also mapped to HDMI 4
		this.inputs.put("hdmi for", "InputHDMI4");
		this.inputs.put("av 1", "InputAV1");
		this.inputs.put("audio video", "InputAV1");
	}

	// The public key is set before binding because the connection callback can lead to
	// queryPurchases, which verifies signatures against it.
	private void startBilling() {
		this.setPublicKey(this.billingUtil.getPublicKey());
		this.bindBillingService();
	}

	// Does nothing once destroyed or already ready. The callback checks subscription support at
	// API version 5. A nonzero code, or -1001 from a RemoteException, reports failure; 0 sets
	// billingReady before onSetupResult, so checkPurchase goes on to refresh.
	private void bindBillingService() {
		if(!isBillingAvailable() || this.billingReady) return;
		this.billingConnection = new ServiceConnection() {
			@Override public void onServiceDisconnected(ComponentName name) {
				App.this.billingService = null;
			}

			@Override public void onServiceConnected(ComponentName name, IBinder service) {
				if(App.this.destroyed) return;
				App.this.billingService = IInAppBillingService.Stub.asInterface(service);
				String packageName = App.this.getApplicationContext().getPackageName();
				try {
					int r = App.this.billingService.isBillingSupported(5, packageName, "subs");
					if (r != 0) {
						App.this.onSetupResult(new PurchaseResult(r, null));
						return;
					}
					App.this.billingReady = true;
				} catch (RemoteException e) {
					App.this.onSetupResult(new PurchaseResult(-1001, null));
					return;
				}

				// ready to go
				App.this.onSetupResult(new PurchaseResult(0, null));
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		List<ResolveInfo> resolveInfo;
		// If no Play service answers the bind intent, setup fails at once with code 3 and no
		// connection is bound.
		resolveInfo = this.getApplicationContext().getPackageManager().queryIntentServices(serviceIntent, 0);
		if (!resolveInfo.isEmpty()) this.getApplicationContext().bindService(serviceIntent, this.billingConnection, Context.BIND_AUTO_CREATE);
		else this.onSetupResult(new PurchaseResult(3, null));
	}

	// Clears billingReady before unbinding and sets destroyed, which blocks any later bind and
	// makes a late onServiceConnected return early. endRefresh and deferUnbind call this while
	// holding lock.
	private void unbindBilling() {
		this.billingReady = false;
		if (this.billingConnection != null) {
			this.getApplicationContext().unbindService(this.billingConnection);
		}

		this.destroyed = true;
		this.billingConnection = null;
		this.billingService = null;
	}

	// Shows the no_bill toast as a side effect on every call after billing has been torn down.
	private boolean isBillingAvailable() {
		if (this.destroyed) {
			Toast.makeText(this, R.string.no_bill, Toast.LENGTH_LONG).show();
		}

		return !this.destroyed;
	}

	// Reports billingReady rather than any purchase; the no_bill toast shows on every call until
	// setup has finished.
	private boolean isSubscribed() {
		if(!this.billingReady) {
			Toast.makeText(this, R.string.no_bill, Toast.LENGTH_LONG).show();
		}

		return this.billingReady;
	}

	private void checkInventory() {
		this.refreshInventory(true, null);
	}

	// called when the user's channels are found by polling their device
	@Override
	public void parseChannels(String xml) {
		// Scans the XML by string search rather than with a parser. The id is the first quoted
		// value after <app id=", and the name runs from the next > to </app>. For <app id="12"
		// type="x">Demo</app> the id is "12" and the name "Demo", stored under "demo"; a later app
		// with the same lowercase name replaces it. Malformed input makes a substring call throw,
		// which is logged, and the channels parsed so far are kept.
		try {
			if(xml != null) {
				final String startId = "<app id=\"";
				final String endId = "\"";
				final String startName = ">";
				final String endName = "</app>";
				int foundPos = xml.indexOf(startId);
				while(foundPos >= 0) {
					int tmpPos = xml.indexOf(endId, foundPos + startId.length());
					String id = xml.substring(foundPos + startId.length(), tmpPos).trim();
					String tmp = xml.substring(tmpPos + 1);
					// the name sits between the end of the start tag and </app>
					int nameStart = tmp.indexOf(startName);
					int nameEnd = tmp.indexOf(endName, nameStart + 1);
					String name = tmp.substring(nameStart + startName.length(), nameEnd).trim();
					// find next
					xml = tmp.substring(nameEnd + endName.length());
					foundPos = xml.indexOf(startId);
					this.channels.put(name.toLowerCase(), new Channel(id, name));
				}
			}
		} catch (Exception ex) {
			Log.e("QUICK_REMOTE", "App.parseChannels", ex);
		}
	}

	// commit writes synchronously; passing null for a value removes that key from the preferences.
	public void saveCredentials(String email, String userId) {
		this.email = email;
		this.userId = userId;
		// update prefs
		PreferenceManager.getDefaultSharedPreferences(this)
			.edit()
			.putString("GH_EMAIL", this.email)
			.putString("GH_USERID", this.userId)
			.commit();
	}

	// Runs only when both email and userId are known. The payload joins userId, subscriptionType
	// and email with |; for a yearly subscriber with userId 42 it is "42|2|" followed by the
	// email. Codec encodes it before registering.
	public void syncAccount(boolean firstStart) {
		if(this.email != null && this.userId != null) {
			ChannelFetcher svc = new ChannelFetcher();
			svc.registerAccount(this, Codec.encode(this.userId + "|" + this.subscriptionType + "|" + this.email), firstStart);
		}
	}

	// loads channels from currently-preferenced device
	public void loadChannelsFromDevice() {
		// Clearing first keeps no channels from a previously selected device; the App itself is
		// passed as the listener for the fetched list.
		if(PreferenceManager.getDefaultSharedPreferences(this).getString("SEL_DEV_IP", null) != null) {
			// clear channels
			this.channels.clear();
			// load from the device
			ChannelFetcher svc = new ChannelFetcher();
			svc.fetchChannels(this, PreferenceManager.getDefaultSharedPreferences(this).getString("SEL_DEV_IP", null));
		}
	}

	public void clearCredentials(boolean onlyInMem) {
		if(!onlyInMem) this.saveCredentials(null, null);
	}

	public void checkPurchase() {
		if(this.billingReady) {
			this.checkInventory();
		}
	}

	// Atomically claims the single refresh slot; false means a refresh is already running.
	public boolean tryBeginRefresh() {
		synchronized(this.lock) {
			if (!this.refreshing) {
				this.refreshing = true;
				return true;
			}
			return false;
		}
	}

	// Releases the slot and carries out any unbind that deferUnbind postponed while the refresh
	// ran.
	public void endRefresh() {
		synchronized(this.lock) {
			this.refreshing = false;
			if (this.pendingDestroy) {
				this.unbindBilling();
			}
		}
	}

	// Unbinds at once when idle; otherwise it only marks pendingDestroy, so the running refresh
	// finishes before the service is released.
	public void deferUnbind() {
		synchronized(this.lock) {
			if (this.refreshing) {
				this.pendingDestroy = true;
				return;
			}
			this.unbindBilling();
		}
	}

	private void loadPreferences() {
		// load email and user id from preferences (if they're available)
		this.email = PreferenceManager.getDefaultSharedPreferences(this).getString("GH_EMAIL", null);
		this.userId = PreferenceManager.getDefaultSharedPreferences(this).getString("GH_USERID", null);
		// is the notification flag unset?
		if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("GH_NOTE", true)) {
			if(!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("GH_NOTE", false)) {
				// default notifications to on
				PreferenceManager.getDefaultSharedPreferences(this)
						.edit()
						.putBoolean("GH_NOTE", true)
						.commit();
			}
		}
		// what's the default volume step?
		// VOL_STEP is stored as a string because RemoteMsgService parses it with Integer.parseInt.
		if(PreferenceManager.getDefaultSharedPreferences(this).getString("VOL_STEP", null) == null) {
			// store the default
			PreferenceManager.getDefaultSharedPreferences(this)
					.edit()
					.putString("VOL_STEP", "5")
					.commit();
		}
	}

	// Preferences load first so that email and userId are set before billing results reach
	// syncAccount, and the command maps are built before any message needs them.
	@Override public void onCreate() {
		super.onCreate();
		this.loadPreferences();
		this.startBilling();
		// init commands/inputs
		this.initCommandMaps();
		// attempt to load channels from the remote device
		this.loadChannelsFromDevice();
		// kick off task to read channel names
		new FindOtherNamesTask().execute();
	}

	// After this, billing is not bound again for the rest of the process, since destroyed stays
	// true.
	@Override public void onLowMemory() {
		super.onLowMemory();
		this.deferUnbind();
	}

	// task for finding other channel names
	public class FindOtherNamesTask extends AsyncTask<Void, Integer, List<Channel>> {

		/**
		 * If the store fails, the list returned is whatever was assigned, which stays empty if
		 * getOtherNames never returned. A failing close is logged separately, so names already
		 * read are still returned.
		 */
		protected List<Channel> doInBackground(Void... data) {
			List<Channel> result = new ArrayList<Channel>();
			ChannelStore store;
			try {
				store = new ChannelStore(App.this);
				store.open();
				result = store.getOtherNames();
				try {
					store.close();
				} catch (Exception ex) {
					Log.e("QUICK_REMOTE", "App.FindOtherNamesTask", ex);
				}
			} catch (Exception ex) {
				Log.e("QUICK_REMOTE", "App.FindOtherNamesTask", ex);
			}
			// return the results
			return result;
		}

		//this will be called by the system when task is finished
		protected void onPostExecute(List<Channel> result) {
			// go ahead and load the channels
			App.this.otherChannels.clear();
			// Both collections are replaced wholesale. channelNames then maps each lowercase
			// stored name to its id, and a later duplicate name overwrites an earlier one.
			App.this.otherChannels.addAll(result);
			// load channel short names
			App.this.channelNames.clear();
			for(Channel ch : App.this.otherChannels) {
				App.this.channelNames.put(ch.getName().toLowerCase(), ch.getId());
			}
		}
	}
}
