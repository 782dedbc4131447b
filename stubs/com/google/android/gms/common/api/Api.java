// Stand-in for Google Play services (a host program this machine lacks): only the members the app calls.
package com.google.android.gms.common.api;

public class Api<O> {
}
