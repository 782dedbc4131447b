package com.google.firebase.a;

import com.google.android.gms.b.da;

public final class a {
    /**
     * Assigned once in the constructor and never replaced afterwards.
     */
    private final da a;

	public a(da delegate) {
		com.google.android.gms.common.internal.c.a(delegate);
		this.a = delegate;
	}

	public static class c {
	}

	public static class b {
	}

	public static class a_2 {
	}
}
