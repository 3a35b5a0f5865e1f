package com.fenberen.imuapp.utils;

import java.security.SignatureException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import android.util.Base64;

/**
 * 请求签名：RFC 2104 HMAC-SHA1
 */
public class Signature {

	private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";

	/**
	 * @param data 待签名的文本（UTF-8）
	 * @param key 应用密钥（UTF-8）
	 * @return HMAC-SHA1 摘要的 Base64 文本（不换行）
	 * @throws SignatureException 无法计算时
	 */
	public static String calculateRFC2104HMAC(String data, String key) throws SignatureException {
		try {
			SecretKeySpec signingKey = new SecretKeySpec(key.getBytes("UTF-8"), HMAC_SHA1_ALGORITHM);
			Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
			mac.init(signingKey);
			byte[] rawHmac = mac.doFinal(data.getBytes("UTF-8"));
			return Base64.encodeToString(rawHmac, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new SignatureException("Failed to generate HMAC : " + e.getMessage());
		}
	}
}
