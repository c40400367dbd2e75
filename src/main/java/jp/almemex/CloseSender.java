/*
 * Records each app close as a small CSV file in a per-app directory, then uploads those files in
 * batches by HTTP POST and deletes each batch once the server answers 200. regist writes one file
 * per close. send does nothing until XaidUtils.hasSentFirst is true, then calls sendCloseFileList
 * under a lock shared by all instances. sendCloseFileList repeatedly lists up to
 * SENDFILES_PER_TIME files, builds a base query and a per-file list query, posts them, deletes the
 * batch and lists again. closeFileList is shared state: getBaseQuery and getListQuery read it, so
 * it must be filled first. result and sentCount keep the outcome of the last run.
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
import java.util.UUID;

/**
 * アプリ閉鎖計測の送信クラス
 * 
 */
public final class CloseSender {

	protected Activity activity;
	protected String domain;

	/** 起動時データ */
	protected String promotionId;
	/**
	 * A fresh random UUID for each instance, so it is not stable across instances.
	 */
	protected String deviceId;

	/** クローズデータ保存場所 */
	protected File closeFileDir;

	/** クローズデータ保存ファイルリスト */
	protected String[] closeFileList;

	/**
	 * Static, so every CloseSender serializes on one monitor; two instances sending at once would
	 * otherwise list, post and delete the same close files.
	 */
	private static final Lock lock = new Lock();

	/** 送信結果 */
	private int result = -1;

	/** 送信カウント */
	private int sentCount = -1;

	/**
	 * 送信結果情報の実装: インアプリ送信成功
	 */
	protected static final int RESULT_SENT = 0;

	/**
	 * 送信結果情報の実装: 送信ファイルなし
	 */
	protected static final int RESULT_EMPTY = 1;

	/**
	 * 送信結果情報の実装: 失敗
	 */
	protected static final int RESULT_FAIL = 100;

	/**
	 * コンストラクタ
	 * 
	 * @param activity
	 * @param domain
	 */
	protected CloseSender(Activity activity, String domain) {
		// The constructor rejects a null activity or domain, so later methods can use both without
		// checks.
		if (activity == null) {
			throw new IllegalArgumentException("activity is null");
		}
		if (domain == null) {
			throw new IllegalArgumentException("domain is null");
		}

		this.activity = activity;
		this.domain = domain;

		// 起動時データ取得
		promotionId = XaidUtils.readFile(XaidUtils
				.getPromotionIdFile(activity));
		UUID uuid = UUID.randomUUID();
		deviceId = uuid.toString();

		// Resolved once here; listing and deleting use this directory, while regist resolves it
		// again through XaidUtils.
		closeFileDir = XaidUtils.getAppCloseListDir(activity);
	}

	/**
	 * 終了時にデータをクローズファイルに登録する
	 * 
	 * @return ファイルオブジェクト
	 */
	protected File regist(String userId, String timestampJST) {
		// パラメータチェック
		if (userId == null) {
			// userId and timestampJST are required; a null fails fast instead of writing an
			// incomplete CSV line.
			XaidLog.error(this.getClass(), "userId is null.");
			throw new IllegalArgumentException("userId is null.");
		}
		if (timestampJST == null) {
			XaidLog.error(this.getClass(), "timestampJST is null.");
			throw new IllegalArgumentException("timestampJST is null.");
		}

		// Stays null, and is returned as null, when no AppOpenId is available; in that case no
		// file is written.
		File closeFile = null;
		String appOpenId = XaidUtils.readFile(XaidUtils
				.getAppOpenIdFile(this.activity));
		if (appOpenId == null || appOpenId.equals("")) {
			XaidLog.error(XaidConversion.DelayCloseTimer.class,
					"AppOpenId file has been broken...");
		} else {
			// CloseFileには下記形式でデータを保持している。
			// <AppOpenId>,<UserID>,<timestampJST>
			String csv = makeCsv(appOpenId, userId, timestampJST);
			// Hashing the current millisecond time together with the CSV gives distinct names to
			// identical closes registered at different times.
			String closeFileName = makeCloseFileName(new Date(), csv);
			closeFile = new File(XaidUtils.getAppCloseListDir(this.activity),
					closeFileName);

			if (XaidLog.isDebugEnabled()) {
				XaidLog.debug(this.getClass(), "Registered CloseEvent. userId:"
						+ userId + " closeFile: " + closeFile.toString());
			}

			XaidUtils.writeFile(closeFile, csv);
		}

		return closeFile;
	}

	/**
	 * CSVデータを作成する
	 * 
	 * @return CSV文字列
	 */
	protected String makeCsv(String appOpenId, String userId, String timestampJST) {
		// Each field is URL-encoded, so a comma inside a value becomes %2C and only the separators
		// remain as literal commas; a null field becomes empty, e.g. ("a,b", null, "t") gives
		// "a%2Cb,,t".
		StringBuilder csv = new StringBuilder(100);
		try {
			if (appOpenId != null) {
				csv.append(URLEncoder.encode(appOpenId, Constants.FILE_ENCODING));
			}
			csv.append(",");
			if (userId != null) {
				csv.append(URLEncoder.encode(userId, Constants.FILE_ENCODING));
			}
			csv.append(",");
			if (timestampJST != null) {
				csv.append(URLEncoder.encode(timestampJST, Constants.FILE_ENCODING));
			}
		} catch (UnsupportedEncodingException e) {
			// On an encoding failure the partial text built so far is returned.
			XaidLog.error(this.getClass(), "failed to encode url.", e);
		}
		return csv.toString();
	}

	/**
	 * クローズファイル名を作成する
	 * 
	 * @param sampleDate
	 * @param seed
	 * @return
	 */
	protected String makeCloseFileName(Date sampleDate, String seed) {
		// A 17-digit JST timestamp is prepended to the seed, the result is MD5-hashed and ".close"
		// is appended; the name has to match the pattern in getCloseFileList, or the file is never
		// sent.
		DateFormat df = DateUtils.getDateFormatJST("yyyyMMddHHmmssSSS");
		String timestamp = df.format(sampleDate);
		seed = timestamp + seed;
		String hash = XaidUtils.md5(seed);
		StringBuilder fileName = new StringBuilder(hash);
		fileName.append(".close");
		return fileName.toString();
	}

	/**
	 * closeデータを送信する。
	 */
	protected void send() {
		// Uploads wait until the first-send check passes; result is left unchanged in that case.
		if (!XaidUtils.hasSentFirst(activity)) {
			XaidLog.debug(getClass(), "SentTimeFile has not yet been sent.");
			return;
		}

		synchronized (lock) {
			result = sendCloseFileList();
		}
	}

	/**
	 * アプリ終了時に保存したデータファイルリストを取得する。 <code>Constants.SENDFILES_PER_TIME</code>
	 * 以上存在する場合は保存データ数がそれ以下になるまで送信処理が繰り返される。
	 * 
	 * @return クローズデータファイルリスト
	 */
	protected String[] getCloseFileList() {
		// 保存データリスト取得
		FilenameFilter filter = new FilenameFilter() {
			// The counter lives in this filter object, which File.list consults once per entry, so
			// one call accepts at most SENDFILES_PER_TIME names; each call creates a new filter,
			// which resets the count.
			private int count = 0;

			public boolean accept(File dir, String name) {
				if (count >= Constants.SENDFILES_PER_TIME) {
					return false;
				}

				// A full match: one character that is not a dot, one or more letters or digits,
				// then ".close"; "ab.close" passes, while ".ab.close" and "a.close" fail.
				boolean accept = name.matches("^[^\\.][a-zA-Z0-9]+\\.close");
				if (accept) {
					count++;
				}
				return accept;
			}
		};
		// File.list returns null when the directory cannot be read, which callers treat the same
		// as an empty list.
		return closeFileDir.list(filter);
	}

	/**
	 * クローズデータファイルがなくなるまで送信と削除を繰り返す。
	 * 
	 * @return 送信結果
	 */
	protected int sendCloseFileList() {
		// Reset at the start of every run, so getSentCount reports only this run.
		sentCount = 0;
		result = RESULT_FAIL;
		closeFileList = getCloseFileList();
		// With nothing to send the result is RESULT_EMPTY rather than RESULT_SENT.
		if ((closeFileList == null) || (closeFileList.length == 0)) {
			// クローズデータファイルが存在しなければ送信しない。
			XaidLog.info(this.getClass(), "CloseFile nothing.");
			sentCount = 0;
			result = RESULT_EMPTY;
			return RESULT_EMPTY;
		}

		// Each pass handles one batch; 23 files go out as 10, 10 and 3, giving sentCount 23.
		while ((closeFileList != null) && (closeFileList.length > 0)) {
			if (XaidLog.isDebugEnabled()) {
				for (String tmp : closeFileList) {
					XaidLog.debug(this.getClass(), tmp);
				}
			}

			try {
				// 送信データ作成
				String baseQuery = getBaseQuery();
				if (XaidLog.isDebugEnabled()) {
					XaidLog.debug(this.getClass(), "baseQuery => " + baseQuery);
				}
				String query = getListQuery();
				if (XaidLog.isDebugEnabled()) {
					XaidLog.debug(this.getClass(), "query => " + query);
				}

				// 送信
				int status = sendCloseData(baseQuery, query);
				// A non-200 stops the run: this batch stays on disk, while batches already sent
				// stay deleted and counted.
				if (status != HttpURLConnection.HTTP_OK) {
					result = RESULT_FAIL;
					return RESULT_FAIL;
				}

			} catch (UnsupportedEncodingException e) {
				XaidLog.error(this.getClass(), "failed to send CloseData.", e);
				result = RESULT_FAIL;
				return RESULT_FAIL;
			} catch (IOException e) {
				XaidLog.error(this.getClass(), "failed to send CloseData.", e);
				result = RESULT_FAIL;
				return RESULT_FAIL;
			}

			// Files are deleted only after a 200; a file that cannot be deleted ends the run with
			// RESULT_FAIL and would be uploaded again on the next send.
			boolean deleted = true;
			for (String fileName : closeFileList) {
				// ファイルを削除
				File tmp = new File(closeFileDir, fileName);
				if(!tmp.delete()){
					XaidLog.error(this.getClass(), "failed to delete CloseFile. [" + tmp.getPath() + "]");
					deleted = false;
				}
			}
			// The whole batch is counted as sent even when one of its deletions failed.
			sentCount += closeFileList.length;
			if (!deleted) {
				result = RESULT_FAIL;
				return RESULT_FAIL;
			}
			// Listing again picks up the next batch, because the files just deleted no longer
			// match.
			closeFileList = getCloseFileList();
		}

		// データ送信完了
		XaidLog.info(this.getClass(), "Sent close data. files:"	+ sentCount);
		result = RESULT_SENT;
		return RESULT_SENT;
	}

	/**
	 * CloseURLに送信するためのデータ部分を作成する。
	 * 
	 * @return 送信用データ
	 * @throws UnsupportedEncodingException 
	 */
	protected String getBaseQuery() throws UnsupportedEncodingException {
		// With promotionId "P1" and 3 files this yields "xst=P1&cnt=3&sdkver=" followed by the
		// encoded SDK version.
		StringBuilder query = new StringBuilder(100);
		query.append("xst=");
		if (promotionId != null) {
			query.append(URLEncoder.encode(promotionId, Constants.URL_ENCODING));
		}
		query.append("&cnt=");
		if (closeFileList != null) {
			query.append(URLEncoder.encode(Integer.toString(closeFileList.length), Constants.URL_ENCODING));
		} else {
			query.append(URLEncoder.encode("0", Constants.URL_ENCODING));
		}
		
		query.append("&sdkver=");
		query.append(URLEncoder.encode(Constants.VERSION, Constants.URL_ENCODING));
		
		return query.toString();
	}

	/**
	 * 送信データを作成する。
	 * 
	 * @return 送信用データ
	 * @throws IOException
	 */
	protected String getListQuery() throws IOException {
		// URLに付加するデータを作成。
		StringBuilder query = new StringBuilder(closeFileList.length * 150);
		// Index that ties the three values of one file together as oid[idx], xui[idx] and
		// ctm[idx].
		int idx = 0;
		for (String tmpStr : closeFileList) {
			File tmpFile = new File(closeFileDir, tmpStr);
			// A file that disappeared between listing and reading aborts the batch;
			// sendCloseFileList catches the IOException and returns RESULT_FAIL.
			if(!tmpFile.exists()){
				// closeファイルが存在しない場合
				throw new IOException("CloseFile not found. [" + tmpFile.getPath() + "]");
			}
			
			String closeData = XaidUtils.readFile(tmpFile);
			String[] data;
			if (closeData == null || closeData.length() == 0) {
				XaidLog.warn(this.getClass(), "CloseFile was empty. [" + tmpFile.getPath() + "]");
				// An empty file yields six nulls, so its three keys are still sent, with empty
				// values.
				data = new String[6];
			} else {
				// 保存時にエンコード済みなのでエンコードしない。
				// 区切り文字のためのカンマ自身がエンコードされるので下記の
				// split()での分割が可能。
				// limitに6を設定しているので6つ目の要素にこれ以降の
				// すべてのデータが入る。
				data = closeData.split(",", 6);
			}

			// The bracketed index is encoded, giving "&oid%5B0%5D=" for the first file; values are
			// appended as stored because regist already encoded them, and the leading "&" lets
			// this text follow the base query directly.
			query.append("&oid" + URLEncoder.encode("[" + idx + "]", Constants.URL_ENCODING) + "=");
			if (data.length >= 1 && data[0] != null) {
				query.append(data[0]);
			}
			query.append("&xui" + URLEncoder.encode("[" + idx + "]", Constants.URL_ENCODING) + "=");
			if (data.length >= 2 && data[1] != null) {
				query.append(data[1]);
			}
			query.append("&ctm" + URLEncoder.encode("[" + idx + "]", Constants.URL_ENCODING) + "=");
			if (data.length >= 3 && data[2] != null) {
				query.append(data[2]);
			}
			idx++;
		}

		return query.toString();
	}

	/**
	 * CloseURLを組み立てる。
	 * 
	 * @return CloseURL
	 * @throws MalformedURLException
	 */
	protected URL getCloseURL() throws MalformedURLException {
		// The constructor rejects a null domain, so this null return appears only if the field is
		// reassigned later.
		if (domain == null) {
			return null;
		}
		URL url;
		StringBuilder urlStr = new StringBuilder(40);
		urlStr.append("http://").append(domain).append(
				Constants.SUFFIX_CLOSE_URL);
		url = new URL(urlStr.toString());
		return url;
	}

	/**
	 * クローズデータをCloseURLに送信する
	 * 
	 * @param baseQuery
	 * @param listQuery
	 * @return ステータスコード
	 * @throws IOException
	 */
	protected int sendCloseData(String baseQuery, String listQuery)
			throws IOException {
		URL closeURL = getCloseURL();

		if (XaidLog.isDebugEnabled()) {
			XaidLog.debug(this.getClass(), "CloseURL = " + closeURL.toString());
		}

		HttpURLConnection urlConnection = null;
		int status = 0;
		try {
			urlConnection = (HttpURLConnection) closeURL.openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setConnectTimeout(Constants.ASYNC_CONNECT_TIMEOUT);
			urlConnection.setReadTimeout(Constants.ASYNC_READ_TIMEOUT);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setUseCaches(false);
			// With redirects off, a 3xx reply comes back as its status and is treated as a
			// failure.
			urlConnection.setInstanceFollowRedirects(false);

			// Content-Length is the sum of the UTF-8 byte counts, which matches exactly the bytes
			// written below.
			byte[] base = baseQuery.getBytes("UTF-8");
			byte[] list = listQuery.getBytes("UTF-8");
			urlConnection.setRequestProperty("Content-Length", Integer
					.toString(base.length + list.length));

			if (XaidLog.isDebugEnabled()) {
				XaidLog.debug(this.getClass(), "Content-Length: "
						+ Integer.toString(base.length + list.length));
			}

			// コネクションを確立
			urlConnection.connect();

			// The base query is written first and the list query right after it, forming a single
			// form body.
			BufferedOutputStream out = new BufferedOutputStream(urlConnection
					.getOutputStream());
			try {
				out.write(base);
				out.write(list);
				out.flush();
			} finally {
				if (out != null) {
					out.close();
				}
			}

			status = urlConnection.getResponseCode();
			if (status == HttpURLConnection.HTTP_OK) {
				XaidLog.debug(this.getClass(), "succeeded connect CloseURL.");
			} else {
				XaidLog.warn(this.getClass(),
						"failed connect CloseURL. ResponseCode = " + status);
				// The early return still runs the outer finally, so the connection is disconnected
				// on every path.
				return status;
			}
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return status;
	}

	/**
	 * 送信結果を返却する
	 * 
	 * @return 送信結果ステータス
	 */
	protected int getResult() {
		// -1 until the first sendCloseFileList run, and still -1 when send returned at the
		// first-send check.
		return this.result;
	}

	/**
	 * 送信件数を返却する
	 * 
	 * @return 送信件数
	 */
	protected int getSentCount() {
		// Like result, -1 until a run starts.
		return this.sentCount;
	}

	/**
	 * An empty class whose only use is as the monitor for the static lock.
	 */
	private static final class Lock {
	};

}
