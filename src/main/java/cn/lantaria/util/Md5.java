/*
 * Turns a string's UTF-8 bytes into its MD5 digest written as 32 lowercase hex digits.
 */
package cn.lantaria.util;

import java.security.MessageDigest;

/**
 * MD5摘要，新版服务器登录时密码以小写十六进制传送
 */
public class Md5 {

	public String md5String(String str) {
		StringBuilder sb = new StringBuilder();
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			for (byte b : digest) {
				// b & 0xff turns a negative byte into 0..255 and %02x pads it, so -1 gives ff and
				// 10 gives 0a.
				sb.append(String.format("%02x", b & 0xff));
			}
		} catch (Exception e) {
			// On failure the trace is printed and the builder is returned as built, empty if no
			// digest was made.
			e.printStackTrace();
		}
		return sb.toString();
	}
}
