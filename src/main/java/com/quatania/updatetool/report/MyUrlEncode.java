/*
 * Static string helpers: form-style URL encoding and an MD5 hex digest, both over UTF-8.
 */
package com.quatania.updatetool.report;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MyUrlEncode {

	/** UTF-8 的 URL 编码 */
	public static String encodeContentForUrl(String content) {
		try {
			// URLEncoder uses form encoding, so a space becomes "+"; on failure the text is
			// returned unencoded.
			return URLEncoder.encode(content, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return content;
		}
	}

	/** UTF-8 字节的 MD5，小写十六进制 */
	public static String md5Encode(String content) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(content.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff drops the sign, so byte -1 prints as "ff"; two digits per byte make 32
				// characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			return null;
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
}
