package com.zallezo.clicker.net;

import android.util.Base64;

import java.nio.charset.Charset;

/** The encoding that the account server reads: Base64 of the UTF-8 text. */
public class Codec {

	public static String encode(String text) {
		return Base64.encodeToString(text.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
	}
}
