// Stand-in for Google Play services (a host program this machine lacks): only the members the app calls.
package com.google.android.gms.common.internal;

public final class Preconditions {

	// A null check that hands its argument back.
	public static <T> T checkNotNull(T reference) {
		if (reference == null) throw new NullPointerException("null reference");
		return reference;
	}
}
