/*
 * Stand-in for com.clearcommerce.CpiTools.security.HashGenerator, the order hash library of a card
 * payment gateway's hosted payment page (a billing service, not to be had). It signs the order
 * fields in the order given with the merchant's security key: HMAC-SHA1, Base64 encoded.
 */
package com.clearcommerce.CpiTools.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Vector;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HashGenerator {

	public static String generateHash(Vector<?> fields, String securityKey) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(String.valueOf(securityKey).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		for (Object field : fields) {
			mac.update(String.valueOf(field).getBytes(StandardCharsets.UTF_8));
		}
		return Base64.getEncoder().encodeToString(mac.doFinal());
	}
}
