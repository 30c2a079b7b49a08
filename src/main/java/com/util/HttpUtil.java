/*
 * Sends a form-encoded POST and returns the response body as one string, or an empty string after
 * logging when the URL is bad, connecting or writing fails, or the status is not 200.
 */
package com.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpUtil {

	public static String postDataToServer(String sURL, String Post_String) {
		HttpURLConnection hc;
		try {
			// 创建URL对象
			URL myURL = new URL(sURL);
			// 创建HttpURLConnection对象
			hc = (HttpURLConnection) myURL.openConnection();
			// Twenty seconds to establish the connection; this does not bound how long reads wait.
			hc.setConnectTimeout(20000);
			hc.setDoInput(true);
			hc.setDoOutput(true);
			hc.setUseCaches(false);
			hc.setInstanceFollowRedirects(true);
			hc.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			hc.setRequestMethod("POST"); // 设置请求方式
			hc.connect();
		} catch (MalformedURLException e) {
			Log.e("TwAndroid", "HttpUtil the url of the post is not correct! msg:" + e.getMessage());
			return "";
		} catch (IOException e) {
			Log.e("TwAndroid", "HttpUtil HttpURLConnection error! msg:" + e.getMessage());
			return "";
		}

		try {
			OutputStream os = hc.getOutputStream();
			DataOutputStream dos = new DataOutputStream(os);
			// writeBytes sends only the low byte of each char, so Post_String should already be
			// URL-encoded ASCII such as "a=1&b=2".
			dos.writeBytes(Post_String);
			// 刷新、关闭输出流
			dos.flush();
			dos.close();
		} catch (IOException e) {
			Log.e("TwAndroid", "HttpUtil OutputStream error! msg:" + e.getMessage());
			hc.disconnect();
			return "";
		}

		StringBuffer sb = new StringBuffer();
		try {
			// 获取返回码
			int nCode = hc.getResponseCode();
			// Any other status, such as 201 or 404, yields an empty string rather than its body.
			if (HttpURLConnection.HTTP_OK != nCode) {
				Log.e("TwAndroid", "HttpUtil ResponseCode error! code:" + nCode);
				hc.disconnect();
				return "";
			}

			// 获取服务器返回数据后，创建相应的InputStream对象
			InputStream is = hc.getInputStream();
			InputStreamReader isReader = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isReader);
			// 输入流读取数据
			String line;
			while ((line = br.readLine()) != null) {
				// Line breaks are dropped, so a body of "a\nb" comes back as "ab".
				sb.append(line);
			}
			isReader.close();
		} catch (IOException e) {
			// A read failure still falls through to return whatever lines were appended before it.
			Log.e("TwAndroid", "HttpUtil InputReader error! msg:" + e.getMessage());
		} 
		// 关闭连接
		hc.disconnect();
		return sb.toString();
	}
}
