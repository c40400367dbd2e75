/*
 * Records app-open occurrences as files and posts them to a server in batches. regist first
 * advances a counter stored in the app open id file to make a 32-digit zero-padded id. It then
 * writes that id, the userId and a timestamp as one URL-encoded CSV line, to a file named by an
 * MD5 of the JST time and line, with suffix ".open". send proceeds only when the network is
 * available and hasSentFirst is true. It then runs sendOpenFileList under a class-wide lock, which
 * posts getBaseQuery plus getListQuery through sendOpenData and deletes each batch on HTTP 200
 * until no ".open" file matches.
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
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

@SuppressWarnings("javadoc")
public final class OpenSender {

	/**
	 * Codes returned by sendOpenFileList and kept in result: 0 after every batch was posted and
	 * deleted, 1 when the first listing finds nothing, 100 on any failure.
	 */
	protected static final int RESULT_SENT = 0;
	protected static final int RESULT_EMPTY = 1;
	protected static final int RESULT_FAIL = 100;

	/**
	 * One lock for all OpenSender instances, so only one batch loop posts and deletes ".open"
	 * files at a time.
	 */
	private static final class Lock {}
	private static final Lock lock = new Lock();

	/**
	 * The current batch of names. getBaseQuery, getListQuery and the delete loop all read it, so
	 * getOpenFileList must fill it first.
	 */
	protected String[] openFileList;
	/**
	 * Resolved once in the constructor; listing, reading and deleting all use this directory.
	 */
	protected File openFileDir;
	/**
	 * -1 until sendOpenFileList runs, then one of the RESULT_ codes.
	 */
	private int result = -1;
	/**
	 * -1 until sendOpenFileList runs, then the number of files posted in that run.
	 */
	private int sentCount = -1;

	protected Activity activity;
	protected String domain;
	/**
	 * Read once in the constructor and sent as xst; a null value is sent as an empty xst.
	 */
	protected String promotionId;
	/**
	 * A new random UUID each time an OpenSender is constructed.
	 */
	protected String deviceId;

	protected String authKey;

	/**
	 * Rejects a null activity or domain with IllegalArgumentException before any file is read.
	 */
	protected OpenSender(Activity activity, String domain) {
		if(activity == null) {
			throw new IllegalArgumentException("activity is null");
		}
		if(domain == null) {
			throw new IllegalArgumentException("domain is null");
		}
		this.activity = activity;
		this.domain = domain;
		this.promotionId = XaidUtils.readFile(
				XaidUtils.getPromotionIdFile(activity));
		this.deviceId = UUID.randomUUID().toString();
		this.openFileDir = XaidUtils.getAppOpenListDir(activity);
	}

	/**
	 * Each null argument is logged and thrown. The counter is advanced and saved before the record
	 * file is written, and the record is only stored here; send posts it later.
	 */
	protected File regist(final String userId, final String timestampJST) {
		if (userId == null) {
			XaidLog.error(getClass(), "userId is null.");
			throw new IllegalArgumentException("userId is null.");
		}
		if (timestampJST == null) {
			XaidLog.error(getClass(), "timestampJST is null.");
			throw new IllegalArgumentException("timestampJST is null.");
		}
		final String newAppOpenId = makeNewAppOpenId();
		if (XaidLog.isDebugEnabled()) {
			XaidLog.debug(getClass(), "New AppOpenId: " + newAppOpenId);
		}
		final String csv =
				makeCsv(newAppOpenId, userId, timestampJST);
		final File openFile =
				new File(XaidUtils.getAppOpenListDir(activity)
				, makeOpenFileName(new Date(), csv));
		if (XaidLog.isDebugEnabled()) {
			XaidLog.debug(getClass(), 
					"Registered OpenEvent. userId:" + userId + " openFile: " + openFile.toString());
		}
		XaidUtils.writeFile(openFile, csv);
		return openFile;
	}

	/**
	 * A missing file or a null read starts from 0, so the first id is 1. For example, a stored
	 * value of 41 padded to 32 digits parses to 41, and 42 is written back. Content that is not a
	 * number makes Long.parseLong throw NumberFormatException out of regist.
	 */
	protected String makeNewAppOpenId() {
		String oldAppOpenId = null;
		long oldAppOpenIdNo;
		final File appOpenIdFile = XaidUtils.getAppOpenIdFile(activity);
		if (appOpenIdFile.isFile()) {
			oldAppOpenId = XaidUtils.readFile(appOpenIdFile);
		}
		if (oldAppOpenId == null) {
			oldAppOpenIdNo = 0;
		} else {
			oldAppOpenIdNo = Long.parseLong(oldAppOpenId);
		}
		final long newAppOpenIdNo = oldAppOpenIdNo + 1;
		// 前0埋め、000000000000000000000000000000xx
		final String newAppOpenId =
				String.format(Locale.US, "%032d"
						, newAppOpenIdNo);
		// Saving before returning lets the next call continue from this number.
		XaidUtils.writeFile(
				XaidUtils.getAppOpenIdFile(activity)
				, newAppOpenId);
		return newAppOpenId;
	}


	/**
	 * URL-encoding each field keeps the line at exactly two separating commas; for example (id, "u
	 * 1", "t1") gives "<id>,u+1,t1". A null field leaves its slot empty, and an encoding failure
	 * returns the part built so far after logging.
	 */
	protected String makeCsv(String newAppOpenId, String userId, String timestampJST) {
		final StringBuilder strBuf = new StringBuilder(100);
		try {
			if (newAppOpenId != null) strBuf.append(URLEncoder.encode(newAppOpenId, Constants.FILE_ENCODING));
			//  , がある場合はエスケープ
			strBuf.append(",");
			if (userId != null) strBuf.append(URLEncoder.encode(userId, Constants.FILE_ENCODING));
			strBuf.append(",");
			if (timestampJST != null) strBuf.append(URLEncoder.encode(timestampJST, Constants.FILE_ENCODING));
		} catch (UnsupportedEncodingException e) {
			XaidLog.error(getClass(), "failed to encode url.", e);
		}
		return strBuf.toString();
	}

	/**
	 * MD5 of the JST time to the millisecond followed by seed, plus ".open"; identical records
	 * written in the same millisecond get the same name.
	 */
	protected String makeOpenFileName(final Date sampleDate, final String seed) {
		final DateFormat df
				= DateUtils.getDateFormatJST("yyyyMMddHHmmssSSS");
		final String md5 = XaidUtils.md5(
				new StringBuilder()
				.append(df.format(sampleDate))
				.append(seed) // userId などを含むこと
				.toString());
		return new StringBuilder()
				.append(md5)
				.append(".open")
				.toString();
	}

	//--------------------------------------
	// 送信
	//--------------------------------------

	protected void send() {
		// 通信できない場合がある
		if (!XaidUtils.isNetworkAvailable(activity)) {
			// Checked first, so with no network neither the sent-first check nor any listing
			// happens, and result is left as it was.
			XaidLog.debug(getClass(), "Network is unavailable...");
			return;
		}
		// Also returns without changing result when hasSentFirst is false.
		if (!XaidUtils.hasSentFirst(activity)) {
			XaidLog.debug(getClass(), "SentTimeFile has not yet been sent.");
			return;
		}
		// 二重起動を防止
		synchronized (OpenSender.lock) {
			// The lock spans every batch, deletes included; sendOpenFileList already stores
			// result, and this assignment repeats it.
			this.result = sendOpenFileList();
		}

	}

	// オープンファイル列挙
	protected String[] getOpenFileList() {
		// File.list returns null for a directory it cannot read; sendOpenFileList treats that as
		// nothing to send.
		final String[] list =
				this.openFileDir.list(
				new FilenameFilter() {
					// count is kept across calls to accept within one listing. Once
					// Constants.SENDFILES_PER_TIME names are accepted, the rest are refused, which
					// caps the batch size.
					private int count = 0;
					@Override
					public boolean accept(File dir, String name) {
						if (count >= Constants.SENDFILES_PER_TIME) return false;
						// The whole name must be one non-dot character, letters or digits, then
						// ".open"; for example "9f3c.open" passes and ".9f3c.open" does not.
						if (name.matches("^[^\\.][a-zA-Z0-9]+\\.open")) {
							++count;
							return true;
						}
						return false;
					}
		});
		return list;
	}

	// オープンファイル送信
	protected int sendOpenFileList() {
		// Sends batches of up to 10 until none is left. result stays FAIL until the end. Files are
		// deleted only after HTTP 200. A failure, a failed delete included, returns at once and
		// keeps the unsent files.
		this.sentCount = 0;
		this.result = RESULT_FAIL;

		this.openFileList = this.getOpenFileList();
		// RESULT_EMPTY only arises here; an empty re-listing after a posted batch ends with
		// RESULT_SENT.
		if (this.openFileList == null || this.openFileList.length == 0) {
			XaidLog.info(getClass(), "OpenFile nothing.");
			this.result = RESULT_EMPTY;
			return RESULT_EMPTY;
		}
		while(this.openFileList != null && this.openFileList.length > 0) {
			if (XaidLog.isDebugEnabled()) {
				int i = 0;
				for (String openFile : openFileList) {
					XaidLog.debug(getClass(),"[" + i++ + "]" + openFile);
				}
			}
			try {
				// 基本情報
				final String baseQuery = getBaseQuery();
				if (XaidLog.isDebugEnabled()) {
					XaidLog.debug(getClass(), "baseQuery => " + baseQuery);
				}
				// オープン情報
				final String query = getListQuery();
				if (XaidLog.isDebugEnabled()) {
					XaidLog.debug(getClass(), "query => " + query);
				}
				// 送信
				if (this.sendOpenData(baseQuery, query) != HttpURLConnection.HTTP_OK) {
					this.result = RESULT_FAIL;
					return RESULT_FAIL;
				}
			} catch (UnsupportedEncodingException e) {
				XaidLog.error(getClass(), "failed to send OpenData.", e);
				this.result = RESULT_FAIL;
				return RESULT_FAIL;
			} catch (IOException e) {
				XaidLog.error(getClass(), "failed to send OpenData.", e);
				this.result = RESULT_FAIL;
				return RESULT_FAIL;
			}
			// 送信済みファイル削除
			boolean deleted = true;
			for (String fileName : this.openFileList) {
				final File openFile = new File(this.openFileDir, fileName);
				// A failed delete ends the send after this batch, so the file is not listed again.
				if (!openFile.delete()) {
					XaidLog.error(getClass(), "failed to delete OpenFile. [" + openFile.getPath() + "]");
					deleted = false;
				}
			}
			// Files are counted even when a delete failed; for example, batches of 10 and 4 give
			// 14.
			this.sentCount += this.openFileList.length;
			if (!deleted) {
				this.result = RESULT_FAIL;
				return RESULT_FAIL;
			}
			// The next listing picks up files not yet sent; null or empty ends the loop.
			this.openFileList = this.getOpenFileList();
		}
		XaidLog.info(getClass(), "Sent open data. files:" + this.sentCount);
		this.result = RESULT_SENT;
		return RESULT_SENT;
	}

	/**
	 * 基本情報を生成します。
	 * @return 基本情報
	 * @throws UnsupportedEncodingException
	 */
	protected String getBaseQuery() throws UnsupportedEncodingException {
		// Yields "xst=<promotionId>&cnt=<n>&sdkver=<Constants.VERSION>" with URL-encoded values;
		// the "&"-prefixed output of getListQuery follows it in the same body.
		final StringBuilder baseQuery = new StringBuilder(100);
		baseQuery.append("xst");
		baseQuery.append("=");
		if (this.promotionId != null) {
			baseQuery.append(URLEncoder.encode(
					this.promotionId, Constants.URL_ENCODING));
		}
		//cnt
		baseQuery.append("&cnt");
		baseQuery.append("=");
		// "0" is used only when no list has been taken yet.
		if (this.openFileList != null) {
			baseQuery.append(URLEncoder.encode(
					Integer.toString(this.openFileList.length), Constants.URL_ENCODING));
		} else {
			baseQuery.append(URLEncoder.encode(
					"0", Constants.URL_ENCODING));
		}
		//sdkver
		baseQuery.append("&sdkver");
		baseQuery.append("=");
		baseQuery.append(URLEncoder.encode(
				Constants.VERSION, Constants.URL_ENCODING));
		return baseQuery.toString();
	}

	/**
	 * オープン情報を生成します。
	 * @return オープン情報
	 * @throws IOException
	 */
	protected String getListQuery() throws IOException {
		// A file missing at read time throws IOException, and the batch is not posted. File idx
		// contributes oid, xui and ctm with the key suffix "[idx]" encoded as "%5Bidx%5D", for
		// example "&oid%5B0%5D=<id>&xui%5B0%5D=u+1&ctm%5B0%5D=t1". Values were encoded by makeCsv
		// and are appended unchanged.
		final StringBuilder postQuery = new StringBuilder(this.openFileList.length * 150);
		int idx = 0;
		for (String fileName : this.openFileList) {
			final File openFile = new File(this.openFileDir, fileName);
			if (!openFile.exists()) {
				throw new IOException("OpenFile not found. [" + openFile.getPath() + "]");
			}

			String[] openRow;
			String line = XaidUtils.readFile(openFile);
			if (line == null || line.length() == 0) {
				XaidLog.warn(getClass(), "OpenFile was empty. [" + openFile.getPath() + "]");
				// A null or empty read turns into nulls, so the three parameters for this file are
				// sent empty instead of failing the batch.
				openRow = new String[6];
			} else {
				// Only fields 0 to 2 are read; the length checks below leave a parameter empty
				// when the line has fewer fields.
				openRow = line.split(",", 6);
			}

			// oid
			postQuery.append("&oid")
				.append(URLEncoder.encode("[" + idx + "]", Constants.URL_ENCODING))
				.append("=");
			if (openRow.length >= 1 && openRow[0] != null)
				postQuery.append(openRow[0]);
			// xui
			postQuery.append("&xui")
				.append(URLEncoder.encode("[" + idx + "]", Constants.URL_ENCODING))
				.append("=");
			if (openRow.length >= 2 && openRow[1] != null)
				postQuery.append(openRow[1]);
			// ctm
			postQuery.append("&ctm")
				.append(URLEncoder.encode("[" + idx + "]", Constants.URL_ENCODING))
				.append("=");
			if (openRow.length >= 3 && openRow[2] != null)
				postQuery.append(openRow[2]);

			++idx;
		}
		return postQuery.toString();
	}

	/**
	 * オープンデータ送信先URLを取得します。
	 * @return オープンデータ送信先URL
	 * @throws MalformedURLException
	 */
	protected URL getOpenURL() throws MalformedURLException {
		// Returns null only for a null domain, which the constructor rejects.
		final StringBuilder openUrlStr = new StringBuilder(40);
		URL url;
		if (this.domain == null) {
			url = null;
		} else {
			openUrlStr
					.append("http://")
					.append(this.domain)
					.append(Constants.SUFFIX_OPEN_URL);
			url = new URL(openUrlStr.toString());
		}
		return url;
	}


	/**
	 * オープンデータを送信します。
	 * @param postQuery 送信対象データ
	 * @return ResponseCode
	 * @throws IOException
	 */
	protected int sendOpenData(final String baseQuery, final String postQuery)
			throws IOException {
		// Uses a new connection for each batch and returns its status. IOExceptions reach
		// sendOpenFileList, and the finally block disconnects on every path.
		URL url = this.getOpenURL();
		if (XaidLog.isDebugEnabled()) {
			XaidLog.debug(getClass(), "OpenURL = " + url.toString());
		}
		HttpURLConnection connect = null;
		int responseCode;
		try {
			connect = (HttpURLConnection) url.openConnection();
			// 送信方法
			connect.setRequestMethod("POST");
			// 接続待機時間(ミリ秒)
			connect.setConnectTimeout(
					Constants.ASYNC_CONNECT_TIMEOUT);
			// 読込待機時間(ミリ秒)
			connect.setReadTimeout(
					Constants.ASYNC_READ_TIMEOUT);
			// 読込許可
			connect.setDoInput(true);
			// 書込許可
			connect.setDoOutput(true);
			// キャッシュ
			connect.setUseCaches(false);
			// 自動リダイレクト
			connect.setInstanceFollowRedirects(false);

			final byte[] baseEntity = baseQuery.getBytes("UTF-8");
			final byte[] entity = postQuery.getBytes("UTF-8");
			// Both byte arrays are written back to back, so the header is their combined UTF-8
			// length; for example 38 and 200 bytes give 238.
			connect.setRequestProperty(
					"Content-Length",
					Integer.toString(baseEntity.length + entity.length));
			if (XaidLog.isDebugEnabled()) {
				XaidLog.debug(getClass(), "Content-Length: " 
						+ Integer.toString(baseEntity.length + entity.length));
			}

			// Settings and headers must be applied before connect; the body stream is flushed and
			// closed before the response code is read.
			connect.connect();

			final BufferedOutputStream bos = new BufferedOutputStream(
					connect.getOutputStream());
			try {
				bos.write(baseEntity);
				bos.write(entity);
				bos.flush();
			} finally {
				if (bos != null)
					bos.close();
			}
			// Only 200 counts as success for sendOpenFileList; every other status is logged as a
			// warning and returned.
			responseCode = connect.getResponseCode();
			if (responseCode
					== HttpURLConnection.HTTP_OK) {
				XaidLog.debug(getClass(), "succeeded to connect OpenURL.");
			} else {
				XaidLog.warn(getClass(), "failed to connect OpenURL. ResponseCode = "
						+ responseCode);
			}
		} finally {
			if (connect != null)
				connect.disconnect();
		}
		return responseCode;
	}

	/**
	 * -1 before sendOpenFileList has run on this instance.
	 */
	protected int getResult() {
		return this.result;
	}

	/**
	 * -1 before the first run; afterwards, the number of files posted in the last run.
	 */
	protected int getSentCount() {
		return this.sentCount;
	}

}
