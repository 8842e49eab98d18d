/*
 * Sends HTTP requests through HttpURLConnection with fixed timeouts and reads the whole body as
 * UTF-8 text. GetResponse retries on any IOException and, after the last failure, throws
 * MaxRetriesException carrying the URL and that last error. Post sends the map once as a
 * URL-encoded form, with no retry.
 */
package com.bk.guit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Plain HTTP: a GET that is tried again a bounded number of times, and a form POST.
 */
public class HttpUtils {
	
	private static final int NUM_MAX_TRIES = 3;
	
	public static class MaxRetriesException extends Exception {
		private static final long serialVersionUID = 1L;
		
		MaxRetriesException(String url, Throwable cause){
			super(url, cause);
		}
	}
	
	public static String GetResponse(String url) throws MaxRetriesException {
		IOException last = null;
		// Example: two timeouts followed by a success return the body; three failures in a row
		// throw.
		for(int i = 0; i < NUM_MAX_TRIES; i++){
			try {
				return read(open(url));
			} catch (IOException e) {
				last = e;
			}
		}
		throw new MaxRetriesException(url, last);
	}
	
	public static String Post(String url, Map<String, String> params) throws IOException {
		StringBuilder form = new StringBuilder();
		for(Map.Entry<String, String> param : params.entrySet()){
			if(form.length() > 0)
				form.append('&');
			// Each pair is UTF-8 encoded and joined with '&'; for example, a key a with value "x
			// y" becomes a=x+y.
			form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
		}
		HttpURLConnection c = open(url);
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream output = c.getOutputStream();
		output.write(form.toString().getBytes("UTF-8"));
		output.close();
		return read(c);
	}
	
	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// A server that stalls longer than these limits ends in SocketTimeoutException, an
		// IOException that GetResponse retries.
		c.setConnectTimeout(10000);
		c.setReadTimeout(20000);
		return c;
	}
	
	private static String read(HttpURLConnection c) throws IOException {
		try {
			// getInputStream throws on an HTTP error status, so an error reply counts as a failed
			// try.
			InputStream input = c.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte data[] = new byte[4096];
			int count;
			while ((count = input.read(data)) != -1)
				body.write(data, 0, count);
			input.close();
			return body.toString("UTF-8");
		} finally {
			// Disconnects even when reading fails.
			c.disconnect();
		}
	}
}
