/*
 * Sends all pending charge files in one POST and deletes them once the server answers 200. run
 * holds a static lock, so only one send runs at a time across instances. sendChargeFileList lists
 * the files, calls AuthManager.checkNetwork to get an auth key, then builds the body from
 * getBaseQuery and getListQuery and posts it with sendChargeData. The outcome is stored for
 * getResult and getSentCount.
 */
package jp.almemex;

import android.app.Activity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public final class ChargeSendThread extends Thread {
	
	// ロックオブジェクト
	private static final Lock lock = new Lock();
	private static final class Lock {}
	
	// 実行結果
	protected static final int RESULT_SENT = 0;					// 送信成功
	protected static final int RESULT_EMPTY = 1;				// 送信対象なし
	protected static final int RESULT_NETWORK_UNAVAILABLE = 10;	// ネットワーク接続不可
	protected static final int RESULT_FAIL = 100;				// 失敗.
	
	/**
	 * Stays -1 until run finishes, so a caller can tell "not finished yet" from the RESULT_ codes.
	 */
	private int result = -1;
	/**
	 * Reset to -1 at the start of each send. It becomes 0 when no files are found and the file
	 * count after a successful send. On a network or send failure it stays -1.
	 */
	private int sentCount = -1;
	
	protected Activity activity;
	protected String domain;
	protected String promotionId;
	protected String deviceId;
	protected String authKey;
	protected File chargeFileDir;
	protected String[] chargeFileList;
	
	protected ChargeSendThread(
			Activity activity, String domain, String promotionId, String deviceId) {
		
		this.domain = domain;
		this.promotionId = promotionId;
		this.deviceId = deviceId;
		this.chargeFileDir = XaidUtils.getChargeListDir(activity);
	}
	
	/**
	 * Thread#run()
	 */
	@Override
	public void run() {
		synchronized (lock) {
			// 送信処理
			this.result = this.sendChargeFileList();
		}
	}
	
	/**
	 * 課金データ送信。
	 * 
	 * @return 実行結果
	 */
	protected int sendChargeFileList() {
		
		File file = null;
		this.sentCount = -1;
		
		this.chargeFileList = this.chargeFileDir.list(new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String name) {
				// The whole name must match: one non-dot character, then alphanumerics, then
				// ".cg". "a1b2.cg" is accepted; ".a1.cg" and "ab.cg.tmp" are not.
				return name.matches("^[^\\.][a-zA-Z0-9]+\\.cg");
			}
		});
		if (XaidLog.isDebugEnabled()) {
			if (this.chargeFileList == null) {
				XaidLog.debug(this.getClass(), "ChargeFile nothing.");
			} else {
				for (String chargeFileName : this.chargeFileList) {
					XaidLog.debug(this.getClass(), chargeFileName);
				}
			}
		}
		
		if ((this.chargeFileList == null) || (this.chargeFileList.length == 0)) {
			XaidLog.info(this.getClass(), "ChargeFile nothing.");
			this.sentCount = 0;
			return RESULT_EMPTY;
		}

		// 認証チェック
		try {
			// This must run before the query is built, because getBaseQuery reads the authKey that
			// it sets.
			AuthManager auth = new AuthManager(this.domain, this.promotionId, this.deviceId);
			if (!auth.checkNetwork()) {
				// ネットワークに接続できない場合
				return RESULT_NETWORK_UNAVAILABLE;
			}
			this.authKey = auth.getAuthKey();
		} catch (MalformedURLException e) {
			// 処理中断
			XaidLog.error(this.getClass(), "failed to check url.", e);
			return RESULT_FAIL;
		} catch (UnsupportedEncodingException e) {
			// 処理中断
			XaidLog.error(this.getClass(), "failed to check url.", e);
			return RESULT_FAIL;
		}

		// リクエスト送信
		try {
			// 予め、取得済みのデータからリクエストに設定する文字列を作成
			String baseQuery = getBaseQuery();
			if (XaidLog.isDebugEnabled()) {
				XaidLog.debug(this.getClass(), "baseQuery => " + baseQuery);
			}
			String query = getListQuery();
			if (XaidLog.isDebugEnabled()) {
				XaidLog.debug(this.getClass(), "query => " + query);
			}
			// Any status other than 200 leaves the files in place so that a later run resends
			// them.
			if (sendChargeData(baseQuery, query) != HttpURLConnection.HTTP_OK) {
				return RESULT_FAIL;
			}
		} catch (UnsupportedEncodingException e) {
			// 処理中断
			XaidLog.error(this.getClass(), "failed to send ChargeData.", e);
			return RESULT_FAIL;
		} catch (IOException e) {
			// 処理中断
			XaidLog.error(this.getClass(), "failed to send ChargeData.", e);
			return RESULT_FAIL;
		}
		
		// 送信済みファイルの削除
		for (String chargeFileName : this.chargeFileList) {
			file = new File(this.chargeFileDir, chargeFileName);
			if ( !file.delete() ) {
				XaidLog.error(this.getClass(), "failed to delete ChargeFile. [" + file.getPath() + "]");
			}
		}
		this.sentCount = this.chargeFileList.length;

		return RESULT_SENT;
	}
	
	/**
	 * [0]以降用のクエリを除いた基本部分。
	 * 
	 * @return 基本部分のクエリ文字列
	 */
	protected String getBaseQuery() throws UnsupportedEncodingException {
		// Starts without a leading "&" because getListQuery's output begins with one and is
		// appended directly after this string; cnt is the number of files.
		StringBuilder base = new StringBuilder(100);
		base.append("xst=");
		if (this.promotionId != null) {
			base.append(URLEncoder.encode(this.promotionId, Constants.URL_ENCODING));
		}
		base.append("&xau=");
		base.append(URLEncoder.encode(this.authKey, Constants.URL_ENCODING));
		base.append("&cnt=");
		base.append(URLEncoder.encode(Integer.toString(this.chargeFileList.length), Constants.URL_ENCODING));
		base.append("&uid=");
		if (this.deviceId != null) {
			base.append(URLEncoder.encode(this.deviceId, Constants.URL_ENCODING));
		}
		base.append("&sdkver=");
		base.append(URLEncoder.encode(Constants.VERSION, Constants.URL_ENCODING));
		return base.toString();
	}
	
	/**
	 * [0]以降用のクエリ文字列を作成する。
	 * 
	 * @return [0]以降用のクエリ文字列
	 */
	protected String getListQuery() throws IOException {
		// Each file adds six parameters whose keys carry an encoded index, e.g. file 0 gives
		// "&crs%5B0%5D=...&xui%5B0%5D=...". The values are copied unencoded, since makeCsv wrote
		// them already URL-encoded.
		StringBuilder query = new StringBuilder(this.chargeFileList.length * 150);
		int index = 0;
		File file = null;
		for (String chargeFileName : this.chargeFileList) {
			String[] data = null;
			file = new File(this.chargeFileDir, chargeFileName);
			// If a single file disappears between listing and reading, the whole send fails, so no
			// file is deleted.
			if ( !file.exists() ) {
				throw new IOException("ChargeFile not found. [" + file.getPath() + "]");
			}
			String fileline = XaidUtils.readFile(file);
			if (fileline == null || fileline.length() == 0) {
				
				XaidLog.warn(this.getClass(), "ChargeFile was empty. [" + file.getPath() + "]");
				// An empty file still takes an index and sends all six keys with empty values,
				// because every slot here is null.
				data = new String[6];
			} else {
				// A limit of 6 yields at most six fields, and any extra commas stay in the last
				// one; a short line leaves the later keys empty.
				data = fileline.split(",", 6);
			}
			
			query.append( "&crs" ).append(URLEncoder.encode("[" + index + "]", Constants.URL_ENCODING)).append("=");
			if ( (data.length >= 1) && (data[0] != null) ) {
				query.append( data[0] );
			}
			query.append( "&xui" ).append(URLEncoder.encode("[" + index + "]", Constants.URL_ENCODING)).append("=");
			if ( (data.length >= 2) && (data[1] != null) ) {
				query.append( data[1] );
			}
			query.append( "&x1" ).append(URLEncoder.encode("[" + index + "]", Constants.URL_ENCODING)).append("=");
			if ( (data.length >= 3) && (data[2] != null) ) {
				query.append( data[2] );
			}
			query.append( "&amount1" ).append(URLEncoder.encode("[" + index + "]", Constants.URL_ENCODING)).append("=");
			if ( (data.length >= 4) && (data[3] != null) ) {
				query.append( data[3] );
			}
			query.append( "&amount2" ).append(URLEncoder.encode("[" + index + "]", Constants.URL_ENCODING)).append("=");
			if ( (data.length >= 5) && (data[4] != null) ) {
				query.append( data[4] );
			}
			query.append( "&xtm" ).append(URLEncoder.encode("[" + index + "]", Constants.URL_ENCODING)).append("=");
			if ( (data.length >= 6) && (data[5] != null) ) {
				query.append( data[5] );
			}
			
			index++;
		}
		
		return query.toString();
	}
	
	/**
	 * 課金データ送信URL。
	 * 
	 * @return 課金データ送信URL
	 */
	protected URL getChargeURL() throws MalformedURLException {
		URL url = null;
		StringBuilder base = new StringBuilder(40);
		// Returns null when no domain is configured.
		if (this.domain != null) {
			base.append("http://");
			base.append(this.domain);
			base.append(Constants.SUFFIX_CHARGE_URL);
			
			url = new URL(base.toString());
		}
		return url;
	}
	
	/**
	 * 課金データを送信する。
	 * 
	 * @param baseQuery 基本部分のクエリ文字列
	 * @param query [0]以降用のクエリ文字列
	 * @return レスポンスコード
	 */
	protected int sendChargeData(String baseQuery, String query) throws IOException {
		
		int responseCode = 0;
		URL url = this.getChargeURL();
		if (XaidLog.isDebugEnabled()) {
			XaidLog.debug(this.getClass(), "ChargeURL = " + url.toString());
		}
		
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection)url.openConnection();
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(Constants.ASYNC_CONNECT_TIMEOUT);
			conn.setReadTimeout(Constants.ASYNC_READ_TIMEOUT);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setInstanceFollowRedirects(false);
			
			byte[] b1 = baseQuery.getBytes("UTF-8");
			byte[] b2 = query.getBytes("UTF-8");
			// The length is the byte count of both UTF-8 parts, because they are written back to
			// back as one form body.
			conn.setRequestProperty(
					"Content-Length", Integer.toString(b1.length + b2.length));
			if (XaidLog.isDebugEnabled()) {
				XaidLog.debug(this.getClass(),
						"Content-Length: " + Integer.toString(b1.length + b2.length));
			}
			
			conn.connect();
			BufferedOutputStream os = new BufferedOutputStream(conn.getOutputStream());
			try {
				os.write(b1);
				os.write(b2);
				os.flush();
			} finally {
				if (os != null) {
					os.close();
				}
			}
			
			// The status is returned whatever it is; sendChargeFileList decides what counts as
			// success.
			responseCode = conn.getResponseCode();
			if ( responseCode == 200 ) {
				XaidLog.debug(this.getClass(), "succeeded to connect ChargeURL.");
			} else {
				XaidLog.warn(this.getClass(), "failed to connect ChargeURL. ResponseCode = " + responseCode);
			}
			return responseCode;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	protected int getResult() {
		return this.result;
	}

	protected int getSentCount() {
		return this.sentCount;
	}
}
