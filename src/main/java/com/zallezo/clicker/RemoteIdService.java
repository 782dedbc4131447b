package com.zallezo.clicker;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class RemoteIdService extends FirebaseInstanceIdService {

	public App app;

	@Override public void onTokenRefresh() {
		// sync the account when the token is refreshed
		this.app.syncAccount(true);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before onTokenRefresh reads it to sync the account.
		this.app = (App)this.getApplication();
	}
}
