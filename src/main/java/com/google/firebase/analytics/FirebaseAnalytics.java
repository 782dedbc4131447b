/*
 * Holds a da instance that must be non-null, checked once at construction, and declares three
 * empty nested classes with no members.
 */
package com.google.firebase.analytics;

import com.google.android.gms.b.da;
import com.google.android.gms.common.internal.Preconditions;

public final class FirebaseAnalytics {
    /**
     * Assigned once in the constructor and never replaced afterwards.
     */
    private final da delegate;

	public FirebaseAnalytics(da delegate) {
		Preconditions.checkNotNull(delegate);
		this.delegate = delegate;
	}

	public static class UserProperty {
	}

	public static class Param {
	}

	public static class Event {
	}
}
