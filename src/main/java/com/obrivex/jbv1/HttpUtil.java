/*
 * Makes HTTP or HTTPS GET requests with 15-second connect and read timeouts, and every method
 * except downloadString reports failure through its return value rather than by throwing.
 * getContentInfo and getLengthAndModified check whether remote content is newer than a
 * Last-Modified value the caller supplies, and return its length only when it is. When the header
 * is missing, getContentInfo falls back to getContentMillis, which reads a ".ts" file next to the
 * content. fetchJson parses a whole response body as a JSON object, and downloadString returns a
 * body as UTF-8 text. Each connection these methods open is disconnected in a finally block.
 */
package com.obrivex.jbv1;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * The class is abstract, so it cannot be instantiated directly, and all of its members are static.
 */
abstract class HttpUtil {
	/**
	 * Result of getContentInfo: contentLength is set only when the content is newer, responseCode
	 * stays -1 if no response was read, and responseMessage is null unless the request failed,
	 * returned a non-OK status or had no known modification date.
	 */
	static class ContentInfo {
		long contentLength;
		long lastModified;
		int responseCode;
		String responseMessage;

		public ContentInfo(long contentLength, long lastModified, int responseCode, String responseMessage) {
			this.contentLength = contentLength;
			this.lastModified = lastModified;
			this.responseCode = responseCode;
			this.responseMessage = responseMessage;
		}
		
	}

	static HttpUtil.ContentInfo getContentInfo(String adr, long previousLastModified) {
		long len = 0;
		long lastModified = 0;
		int httpCode = -1;
		String httpMessage = null;
		HttpURLConnection conn = null;
		try {
			URL url = new URL(adr);
			// An https address yields an HttpsURLConnection, so the cast matches the scheme; both
			// branches are used only through the HttpURLConnection API.
			if (adr.startsWith("https")) {
				conn = (HttpsURLConnection) url.openConnection();
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			conn.setRequestProperty( // mimic a browser
					"User-Agent",
					"Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.132 Safari/537.36");
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.connect();
			httpCode = conn.getResponseCode();
			// On a non-OK status the length and date stay 0 and only the message is recorded.
			if (httpCode != HttpURLConnection.HTTP_OK) {
				httpMessage = conn.getResponseMessage();
				Log.e("HttpUtil", "content attribute check response = " + httpMessage);
			} else {
				// getLastModified returns 0 when the Last-Modified header is absent.
				lastModified = conn.getLastModified();
				Log.d("HttpUtil", "Last-Modified: " + lastModified);
				Log.d("HttpUtil", "looking for newer than: " + previousLastModified);
				// The ".ts" check stops a timestamp file from being asked for its own timestamp,
				// which would request "x.ts.ts".
				if (lastModified <= 0 && !adr.endsWith(".ts")) {
					// Try to get the Last-Modified millis from the timestamp file instead.
					Log.d("HttpUtil", "getting Last-Modified millis from file");
					lastModified = getContentMillis(adr);
				}
				// With previousLastModified 1000, a date of 2000 sets the length, while 1000
				// leaves it 0 with a null message, meaning unchanged; a date of 0 also sets the
				// message, so callers can tell unknown from unchanged.
				if (lastModified > previousLastModified) {
					len = conn.getContentLength();
				} else {
					if (lastModified <= 0) {
						// When the Last-Modified http header isn't present we don't know if there's a new version.
						httpMessage = "Last modified date for content is unknown.";
						Log.e("HttpUtil", "no last modified date for content: " + adr);
					}
				}
			}
		} catch (Exception e) {
			Log.e("HttpUtil", "content attribute check error", e);
			// An exception thrown after the response was read keeps the HTTP code already stored
			// in httpCode.
			httpMessage	= "Content attribute check error: " + e.getMessage();
		} finally {
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (Exception e) {
				}
			}
		}
		return new HttpUtil.ContentInfo(len, lastModified, httpCode, httpMessage);
	}

	/**
	 * Returns the first line of the address plus ".ts", parsed as a long, or 0 on a non-OK status,
	 * an empty body or any failure.
	 */
	static long getContentMillis(String adr) {
		long result = 0;
		HttpURLConnection conn = null;
		try {
			URL url = new URL(adr + ".ts");
			if (adr.startsWith("https")) {
				conn = (HttpsURLConnection) url.openConnection();
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.connect();
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// read the millis content
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String text = reader.readLine();
				reader.close();
				Log.d("HttpUtil", "contentMillis response: *" + text + "*");
				if (text != null) {
					// Text with spaces or other non-digits throws NumberFormatException, which the
					// outer catch turns into a result of 0.
					result = Long.parseLong(text);
				}
			}
		} catch (Exception e) {
			Log.e("HttpUtil", "error", e);
		} finally {
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (Exception e) {
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns null on a non-OK status, a connection or read failure, or a body that is not a JSON
	 * object.
	 */
	static JSONObject fetchJson(String adr) {
		JSONObject obj = null;
		HttpURLConnection conn = null;
		try {
			URL url = new URL(adr);
			if (adr.startsWith("https")) {
				conn = (HttpsURLConnection) url.openConnection();
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			conn.setRequestProperty( // mimic a browser
					"User-Agent",
					"Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.132 Safari/537.36");
			// These headers ask for JSON in the form an in-page script request would use.
			conn.setRequestProperty("Accept", "application/json, text/javascript, */*; q=0.01");  
			conn.setRequestProperty("Accept-Language", "en-US,en;q=0.9");  
			conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");  
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.connect();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e("HttpUtil", "response was " + conn.getResponseMessage());
				Log.e("HttpUtil", "url was: " + adr);
			} else {
				// read the json content
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				StringBuilder content = new StringBuilder();
				String line;
				while((line = reader.readLine())!= null) {
					// Line breaks are put back after each line; the JSON parser treats them as
					// whitespace.
					content.append(line).append("\n");
				}
				reader.close();
				String text = content.toString();
				try {
					obj = new JSONObject(text);
				} catch (Exception e) {
					Log.e("HttpUtil", "error", e);
					Log.e("HttpUtil", "url was: " + adr);
				}
			}
		} catch (Exception e) {
			// connection and read errors leave the result null
		} finally {
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (Exception e) {
				}
			}
		}
		return obj;
	}

	/**
	 * Unlike the other methods, this sets no timeouts or headers and passes IOException to the
	 * caller; it reads the body in 10 KB chunks.
	 */
	static String downloadString(String adr) throws IOException {
		URL url = new URL(adr);
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		try (InputStream in=url.openStream()) {
			byte[] buf=new byte[10240];
			int count;
			while (-1!=(count=in.read(buf))) {
				out.write(buf, 0, count);
			}
		}
		out.close();

		byte[] data=out.toByteArray();
		// Byte sequences that are not valid UTF-8 become replacement characters rather than
		// causing an error.
		return new String(data, StandardCharsets.UTF_8);
	}
	
	// get the size of the content and when it was last modified
	static long[] getLengthAndModified(String adr, long previousLastModified) {
		long len = 0;
		long lastModified = 0;
		HttpURLConnection conn = null;
		try {
			URL url = new URL(adr);
			if (adr.startsWith("https")) {
				conn = (HttpsURLConnection) url.openConnection();
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.connect();
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				lastModified = conn.getLastModified();
				if (lastModified > previousLastModified) {
					len = conn.getContentLength();
				}
			}
		} catch (Exception e) {
			Log.e("HttpUtil", "error", e);
		} finally {
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (Exception e) {
				}
			}
		}
		// Index 0 is the length, 0 unless the content is newer; index 1 is the header date only,
		// with no ".ts" fallback.
		return new long[]{len, lastModified};
	}

}
