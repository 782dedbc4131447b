/*
 * Any failure yields false instead of an exception: an empty argument, a key or signature that
 * does not decode, or a signature that does not match.
 */
package com.zallezo.clicker.acts.billing;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/** Checks a purchase's SHA1withRSA signature against the app's Base64 X.509 public key. */
public class SignatureVerifier {

	public static boolean verifyPurchase(String base64Key, String data, String signature) {
		if (TextUtils.isEmpty(base64Key) || TextUtils.isEmpty(data) || TextUtils.isEmpty(signature)) {
			return false;
		}
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64Key, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The signature covers the UTF-8 bytes of data, so data must be the exact text that
			// was signed; reformatted JSON will not verify.
			sig.update(data.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e("QUICK_REMOTE", "SignatureVerifier.verifyPurchase", e);
			return false;
		}
	}
}
