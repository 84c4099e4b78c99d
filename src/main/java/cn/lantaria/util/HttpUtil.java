/*
 * Performs a POST to a URL and returns the body as text, giving one fixed error string for any
 * failure.
 */
package cn.lantaria.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP请求工具
 */
public class HttpUtil {

	/**
	 * 以POST方式请求url，返回响应内容；响应未指明字符集时按ISO-8859-1读取，任何失败返回"网络异常！"
	 */
	public static String queryStringForPost(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			// Connect and read each time out after 10 seconds, which ends in the catch and the
			// error text.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// Any status other than 200 gives the same text as an exception.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "网络异常！";
			}
			String charset = "ISO-8859-1";
			String type = conn.getContentType();
			// The charset is the text after charset= in Content-Type, e.g. text/xml; charset=UTF-8
			// gives UTF-8.
			if (type != null && type.toLowerCase().indexOf("charset=") > -1) {
				charset = type.substring(type.toLowerCase().indexOf("charset=") + 8).trim();
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			return new String(out.toByteArray(), charset);
		} catch (Exception e) {
			return "网络异常！";
		}
	}
}
