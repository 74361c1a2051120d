package com.ibm.mmms.utils;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Stored vendor passwords: salted PBKDF2 (HMAC-SHA256), as "pbkdf2$iterations$salt$hash" in Base64.
 * A stored value without that prefix is an unsalted MD5 hash of an older install and is checked
 * as such.
 */
public class PasswordHash {
	private static final String PREFIX = "pbkdf2$";
	private static final int ITERATIONS = 100000;

	/**
	 * The stored form of a password, with a new random salt
	 */
	public static String hash(String password) {
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		return PREFIX + ITERATIONS + "$" + Base64.getEncoder().encodeToString(salt) + "$"
			+ Base64.getEncoder().encodeToString(pbkdf2(password, salt, ITERATIONS));
	}

	/**
	 * Whether the password gives the stored form
	 */
	public static boolean matches(String password, String stored) {
		if (stored == null) return false;
		if (!stored.startsWith(PREFIX)) return stored.equals(MD5.hash(password));
		String[] parts = stored.split("\\$");
		byte[] expected = Base64.getDecoder().decode(parts[3]);
		return MessageDigest.isEqual(expected, pbkdf2(password, Base64.getDecoder().decode(parts[2]), Integer.parseInt(parts[1])));
	}

	private static byte[] pbkdf2(String password, byte[] salt, int iterations) {
		try {
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, 256);
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		} catch (Exception e) {
			throw new IllegalStateException("PBKDF2WithHmacSHA256 is not available", e);
		}
	}
}
