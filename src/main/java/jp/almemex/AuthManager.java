/*
 * Checks whether the check server can be reached and builds the one-off key sent with that check.
 * The constructor derives the key once from the promotion ID, device ID, current JST time and a
 * random salt, and every later call reuses it. getCheckURL puts the key and both IDs into the
 * query string. checkNetwork sends a GET to that URL on the caller's thread, while
 * checkNetworkInThread runs the same request in a CheckThread and waits for it.
 */
package jp.almemex;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Date;

public final class AuthManager {
	
	/**
	 * Shared by all instances and used only to draw the salt bytes for each key.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();
	
	private String domain;
	private String promotionId;
	private String deviceId;
	private String authKey = null;
	
	/**
	 * Constructor.
	 * 
	 * @param domain ドメイン名
	 * @param promotionId プロモーションID
	 * @param deviceId デバイスID
	 */
	protected AuthManager(String domain, String promotionId, String deviceId) {
		this.domain = domain;
		this.promotionId = promotionId;
		this.deviceId = deviceId;
		
		// The key is the MD5 of the promotion ID, device ID, a JST timestamp to the second and 16
		// random bytes, so two managers built in the same second still differ; a null ID is
		// appended as the text "null".
		StringBuilder base = new StringBuilder(20);
		base.append(this.promotionId).append(this.deviceId);
		base.append(DateUtils.getDateFormatJST("yyyyMMddHHmmss")
				.format(new Date()));
		byte[] salt = new byte[16];
		RANDOM.nextBytes(salt);
		for (byte b : salt) {
			// Each byte becomes one or two hex digits with no zero padding, e.g. 0x0a gives "a"
			// and 0xff gives "ff".
			base.append(Integer.toHexString(b & 0xff));
		}
		this.authKey = XaidUtils.md5(base.toString());
	}
	
	/**
	 * インターネット接続可否の判定。
	 * ３秒間でタイムアウトする。
	 * 
	 * @return true: 接続可能、false: 接続不可
	 */
	protected boolean checkNetwork()
			throws MalformedURLException, UnsupportedEncodingException {
		
		URL url = this.getCheckURL();
		if (XaidLog.isDebugEnabled()) {
			XaidLog.debug(this.getClass(), "CheckURL = " + url.toString());
		}
		HttpURLConnection conn = null;
		// Only HTTP 200 counts as reachable; redirects are not followed, so a 3xx reply also gives
		// false, and I/O errors are logged and give false rather than being thrown.
		try {
			conn = (HttpURLConnection)url.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(Constants.CONNECT_TIMEOUT);
			conn.setReadTimeout(Constants.READ_TIMEOUT);
			conn.setDoInput(true);
			conn.setDoOutput(false);
			conn.setUseCaches(false);
			conn.setInstanceFollowRedirects(false);
			conn.connect();
			int response = conn.getResponseCode();
			if ( response == 200 ) {
				XaidLog.debug(this.getClass(), "succeeded to connect CheckURL.");
				return true;
			}
			XaidLog.warn(this.getClass(), "failed to connect CheckURL. ResponseCode = " + response);
		} catch (ProtocolException e) {
			XaidLog.warn(this.getClass(), "failed to connect CheckURL(Protocol Error).", e);
		} catch (IOException e) {
			XaidLog.warn(this.getClass(), "failed to connect CheckURL(IO Error).", e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return false;
	}
	
	/**
	 * インターネット接続可否の判定。
	 * ３秒間でタイムアウトする。
	 * 別スレッドで実行する。
	 * 
	 * @return true: 接続可能、false: 接続不可
	 */
	protected boolean checkNetworkInThread()
			throws MalformedURLException, UnsupportedEncodingException {
		
		URL url = this.getCheckURL();
		if (XaidLog.isDebugEnabled()) {
			XaidLog.debug(this.getClass(), "CheckURL = " + url.toString());
		}
		
		// The caller still blocks until the probe ends, because join waits for it; the request
		// simply runs on another thread.
		CheckThread thread = new CheckThread(url);
		thread.start();
		try {
			thread.join();
		} catch (InterruptedException e) {
			XaidLog.warn(this.getClass(), "failed to connect CheckURL(Thread#join Error).", e);
			// If the wait is interrupted, the result is treated as not reachable.
			return false;
		}
		// Reading the result after join is safe, because join makes the thread's write to result
		// visible here.
		return thread.getResult();
	}
	
	/**
	 * 認証チェックURL取得
	 * 
	 * @return 認証チェックURL
	 */
	protected URL getCheckURL()
			throws MalformedURLException, UnsupportedEncodingException {
		
		URL url = null;
		StringBuilder base = new StringBuilder(100);
		// With no domain the method returns null. A null ID leaves its parameter empty, e.g.
		// "?xst=&uid=...".
		if (this.domain != null) {
			base.append("http://");
			base.append(this.domain);
			base.append(Constants.SUFFIX_CHECK_URL);

			base.append("?xst=");
			if (this.promotionId != null) {
				base.append(URLEncoder.encode(this.promotionId, Constants.URL_ENCODING));
			}
			base.append("&uid=");
			if (this.deviceId != null) {
				base.append(URLEncoder.encode(this.deviceId, Constants.URL_ENCODING));
			}
			base.append("&xau=");
			base.append(URLEncoder.encode(this.authKey, Constants.URL_ENCODING));
			url = new URL(base.toString());
		}
		return url;
	}
	
	/**
	 * アクセスキーを取得する。
	 * 
	 * @return アクセスキー
	 */
	protected String getAuthKey() {
		return this.authKey;
	}
	
	/**
	 * インターネット接続検証用スレッド。
	 */
	protected static class CheckThread extends Thread {
		
		private URL url;
		/**
		 * Stays false until run sets it, so a thread that never ran reports not reachable.
		 */
		private boolean result;
		
		private CheckThread(URL url) {
			this.url = url;
		}
		
		@Override
		public void run() {
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection)this.url.openConnection();
				conn.setRequestMethod("GET");
				conn.setConnectTimeout(Constants.CONNECT_TIMEOUT);
				conn.setReadTimeout(Constants.READ_TIMEOUT);
				conn.setDoInput(true);
				conn.setDoOutput(false);
				conn.setUseCaches(false);
				conn.setInstanceFollowRedirects(false);
				conn.connect();
				int response = conn.getResponseCode();
				if ( response == 200 ) {
					XaidLog.debug(this.getClass(), "succeeded to connect CheckURL.");
					this.result = true;
				} else {
					XaidLog.warn(this.getClass(), "failed to connect CheckURL. ResponseCode = " + response);
					this.result = false;
				}
			} catch (ProtocolException e) {
				XaidLog.warn(this.getClass(), "failed to connect CheckURL(Protocol Error).", e);
				this.result = false;
			} catch (IOException e) {
				XaidLog.warn(this.getClass(), "failed to connect CheckURL(IO Error).", e);
				this.result = false;
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
		
		public boolean getResult() {
			return this.result;
		}
	}
}
