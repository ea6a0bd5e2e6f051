package com.solsatra.android.GAND.GloftIRO3.crypto;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the cross-promotion link's query, which the link then flags with enc=1.
 */
public final class QueryEncryptor {
	private static final byte[] KEY = "igp-freemium-key".getBytes(Charset.forName("US-ASCII"));

	/**
	 * AES of the UTF-8 query, in URL-safe Base64 without padding, so it can stand in a URL as is.
	 */
	public static String encrypt(String query) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
			byte[] encrypted = cipher.doFinal(query.getBytes(Charset.forName("UTF-8")));
			return Base64.encodeToString(encrypted, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
