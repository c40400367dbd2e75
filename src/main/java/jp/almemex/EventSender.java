/*
 * Stores analytics events as small files and later posts them to a server in batches. regist
 * URL-encodes the eventId, userId and timestamp into one comma-separated line. It writes that line
 * to a file named by an MD5 of the current JST time plus the line, with the suffix ".event". Once
 * XaidUtils.hasSentFirst reports true, send takes a class-wide lock and runs sendEventFileList.
 * That method lists a capped batch, builds a form body from getBaseQuery and getListQuery, posts
 * it with sendEventData and deletes the batch on HTTP 200, repeating until no matching file is
 * left.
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
 * イベントデータを送信します。
 * 
 */
@SuppressWarnings("javadoc")
public final class EventSender {

	/** 送信成功時の結果 RESULT=... */
	protected static final int RESULT_SENT = 0;
	/** 送信データ無しの結果 RESULT=... */
	protected static final int RESULT_EMPTY = 1;
	/** 送信失敗時の結果 RESULT=... */
	protected static final int RESULT_FAIL = 100;

	/**
	 * Static lock shared by every EventSender in the process, so two instances cannot run the
	 * batch loop at the same time and post or delete the same files twice.
	 */
	private static final class Lock {};
	private static final Lock lock = new Lock();

	/** 送信する対象となる *.event ファイルのリスト */
	protected String[] eventFileList;
	/** *.event ファイルの保存先ディレクトリ */
	protected File eventFileDir;
	/** 処理結果（RESULT_SENT or RESULT_EMPTY or RESULT_FAIL） */
	private int result = -1;
	/** 送信したファイル数 */
	private int sentCount = -1;
	
	/**
	 * Context used to locate the promotion id file and the event directory.
	 */
	protected Activity activity;
	protected String domain;
	/**
	 * Read once in the constructor and sent as xst; when null, xst goes out with an empty value.
	 */
	protected String promotionId;
	/**
	 * A new random UUID for each instance, so it differs every time an EventSender is created.
	 */
	protected String deviceId;

	/**
	 * Null activity or domain throws at once. The promotion id is read only here, so a later
	 * change to its file is not seen by this instance.
	 */
	protected EventSender(Activity activity, String domain) {
		if(activity == null) {
			throw new IllegalArgumentException("activity is null");
		}
		if(domain == null) {
			throw new IllegalArgumentException("domain is null");
		}
		
		this.activity = activity;
		this.domain = domain;
		promotionId = XaidUtils.readFile(XaidUtils.getPromotionIdFile(activity));
		deviceId = UUID.randomUUID().toString();
		eventFileDir = XaidUtils.getAppEventListDir(activity);
	}

	/**
	 * Each null argument is logged and then thrown as IllegalArgumentException. The record is only
	 * written to disk here; posting happens later, when send lists the directory.
	 */
	protected File regist(final String eventId, final String userId, final String timestampJST) {
		if (eventId == null) {
			XaidLog.error(getClass(), "eventId is null.");
			throw new IllegalArgumentException("eventId is null.");
		}
		if (userId == null) {
			XaidLog.error(getClass(), "userId is null.");
			throw new IllegalArgumentException("userId is null.");
		}
		if (timestampJST == null) {
			XaidLog.error(getClass(), "timestampJST is null.");
			throw new IllegalArgumentException("timestampJST is null.");
		}
		final String csv = this.makeCsv(eventId, userId, timestampJST);
		// The name hashes the current time to the millisecond together with the CSV, so identical
		// records registered in the same millisecond map to one file name.
		final File eventFile = new File(XaidUtils.getAppEventListDir(this.activity)
				, this.makeEventFileName(new Date(), csv));
		if (XaidLog.isDebugEnabled()) {
			XaidLog.debug(getClass(), "Registered Event. eventId:" + eventId + " userId:" + userId + " eventFile: " + eventFile.toString());
		}
		XaidUtils.writeFile(eventFile, csv);
		return eventFile;
	}

	/**
	 * Each field is URL-encoded before joining, which turns a comma inside a value into %2C, so
	 * split(",") in getListQuery recovers the three fields. For example ("buy item", "u1", "t1")
	 * gives "buy+item,u1,t1", and a null userId gives "buy+item,,t1". If encoding fails, the part
	 * built so far is logged and returned.
	 */
	protected String makeCsv(String eventId, String userId, String timestampJST) {
		final StringBuilder strBuf = new StringBuilder(100);
		try {
			if (eventId != null) strBuf.append(URLEncoder.encode(eventId, Constants.FILE_ENCODING));
			// , がある場合はエスケープ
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
	 * Formats sampleDate as yyyyMMddHHmmssSSS in JST, appends seed, hashes the whole string with
	 * XaidUtils.md5 and adds ".event", the suffix getEventFileList looks for.
	 */
	protected String makeEventFileName(final Date sampleDate, final String seed) {
		final DateFormat df
				= DateUtils.getDateFormatJST("yyyyMMddHHmmssSSS");
		final String md5 = XaidUtils.md5(
				new StringBuilder()
				.append(df.format(sampleDate))
				.append(seed) // eventId, userId などを含むこと
				.toString());
		return new StringBuilder()
				.append(md5)
				.append(".event")
				.toString();
	}


	//--------------------------------------
	// 送信
	//--------------------------------------

	protected void send() {

		// Returning here leaves result untouched, so getResult still shows its previous value,
		// which is -1 on a new instance.
		if (!XaidUtils.hasSentFirst(activity)) {
			XaidLog.debug(getClass(), "SentTimeFile has not yet been sent.");
			return;
		}

		// 二重起動を防止
		synchronized (lock) {
			// The lock covers posting and deleting together. sendEventFileList already stores
			// result itself; this assignment writes the same value again.
			result = sendEventFileList();
		}

	}

	// イベントファイル列挙
	protected String[] getEventFileList() {
		// File.list returns null when eventFileDir is not a readable directory; sendEventFileList
		// treats null like an empty listing.
		final String[] list = this.eventFileDir.list(
				new FilenameFilter() {
					// The filter keeps state: count rises with each accepted name, and every name
					// after Constants.SENDFILES_PER_TIME is refused. One call therefore yields at
					// most that many names, in the order File.list visits them.
					private int count = 0;
					@Override
					public boolean accept(File dir, String name) {
						if (count >= Constants.SENDFILES_PER_TIME) return false;
						// The whole name must be one non-dot character, then one or more letters
						// or digits, then ".event". For example "a1b2.event" passes, while
						// ".x.event" and "a1b2.open" are skipped.
						if (name.matches("^[^\\.][a-zA-Z0-9]+\\.event")) {
							++count;
							return true;
						}
						return false;
					}
		});
		return list;
	}

	// イベントファイル送信
	protected int sendEventFileList() {
		// Sends in batches of up to 10 until no matching file is left. result stays FAIL until the
		// end, so an unchecked exception leaves FAIL. A batch is deleted only after HTTP 200. Any
		// failure, a failed delete included, returns at once and keeps the remaining files for the
		// next send.
		this.sentCount = 0;
		this.result = RESULT_FAIL;

		this.eventFileList = this.getEventFileList();
		// RESULT_EMPTY comes only from this first listing; an empty listing after a batch ends the
		// loop with RESULT_SENT instead.
		if (this.eventFileList == null || this.eventFileList.length == 0) {
			XaidLog.info(getClass(), "EventFile nothing.");
			this.result = RESULT_EMPTY;
			return RESULT_EMPTY;
		}
		while(this.eventFileList != null && this.eventFileList.length > 0) {
			if (XaidLog.isDebugEnabled()) {
				for (String eventFile : eventFileList) {
					XaidLog.debug(getClass(), eventFile);
				}
			}
			try {
				// 基本情報
				final String baseQuery = this.getBaseQuery();
				if (XaidLog.isDebugEnabled()) {
					XaidLog.debug(getClass(), "baseQuery => " + baseQuery);
				}
				// イベント情報
				final String query = this.getListQuery();
				if (XaidLog.isDebugEnabled()) {
					XaidLog.debug(getClass(), "query => " + query);
				}
				// 送信
				if (this.sendEventData(baseQuery, query) != HttpURLConnection.HTTP_OK) {
					this.result = RESULT_FAIL;
					return RESULT_FAIL;
				}
			} catch (UnsupportedEncodingException e) {
				XaidLog.error(getClass(), "failed to send EventData.", e);
				this.result = RESULT_FAIL;
				return RESULT_FAIL;
			} catch (IOException e) {
				XaidLog.error(getClass(), "failed to send EventData.", e);
				this.result = RESULT_FAIL;
				return RESULT_FAIL;
			}
			// 送信済みファイル削除
			boolean deleted = true;
			for (String fileName : this.eventFileList) {
				final File eventFile = new File(this.eventFileDir, fileName);
				// A failed delete ends the send after this batch, so the file is not listed again.
				if (!eventFile.delete()) {
					XaidLog.error(getClass(), "failed to delete EventFile. [" + eventFile.getPath() + "]");
					deleted = false;
				}
			}
			// Added even when a delete failed, so it counts files posted. For example, batches of
			// 10 and 3 give 13.
			this.sentCount += this.eventFileList.length;
			if (!deleted) {
				this.result = RESULT_FAIL;
				return RESULT_FAIL;
			}
			// Re-listing after the deletes yields the next batch; the loop stops when this returns
			// null or an empty array.
			this.eventFileList = this.getEventFileList();
		}
		XaidLog.info(getClass(), "Sent event data. files:" + this.sentCount);
		this.result = RESULT_SENT;
		return RESULT_SENT;
	}

	/**
	 * 基本情報を生成します。
	 * @return 基本情報
	 * @throws UnsupportedEncodingException
	 */
	protected String getBaseQuery() throws UnsupportedEncodingException {
		// Produces "xst=<promotionId>&cnt=<batch size>&sdkver=<Constants.VERSION>" with each value
		// URL-encoded. getListQuery's text begins with "&", so the two strings joined form one
		// form body.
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
		// cnt falls back to "0" when no list has been taken yet.
		if (this.eventFileList != null) {
			baseQuery.append(URLEncoder.encode(
					Integer.toString(this.eventFileList.length), Constants.URL_ENCODING));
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
	 * イベント情報を生成します。
	 * @return イベント情報
	 * @throws IOException
	 */
	protected String getListQuery() throws IOException {
		// A listed file that no longer exists throws IOException, and the whole batch is not sent.
		// Each file adds three parameters whose keys carry the URL-encoded index; file 0 holding
		// "buy+item,u1,t1" yields "&eid%5B0%5D=buy+item&xui%5B0%5D=u1&ctm%5B0%5D=t1". Values are
		// appended without further encoding because makeCsv encoded them when the file was
		// written.
		final StringBuilder postQuery = new StringBuilder(this.eventFileList.length * 150);
		int idx = 0;
		for (String fileName : this.eventFileList) {
			final File eventFile = new File(this.eventFileDir, fileName);
			if (!eventFile.exists()) {
				throw new IOException("EventFile not found. [" + eventFile.getPath() + "]");
			}

			String[] eventRow;
			String line = XaidUtils.readFile(eventFile);
			if (line == null || line.length() == 0) {
				XaidLog.warn(getClass(), "EventFile was empty. [" + eventFile.getPath() + "]");
				// A null or empty read becomes an array of nulls, so that file's three parameters
				// are sent with empty values rather than failing the batch.
				eventRow = new String[6];
			} else {
				// Only the first three fields are used. The length checks below cover shorter
				// lines; for example "e1,u1" leaves ctm empty.
				eventRow = line.split(",", 6);
			}

			// eid
			postQuery.append("&eid")
				.append(URLEncoder.encode("[" + idx + "]", Constants.URL_ENCODING))
				.append("=");
			if (eventRow.length >= 1 && eventRow[0] != null)
				postQuery.append(eventRow[0]);
			// xui
			postQuery.append("&xui")
				.append(URLEncoder.encode("[" + idx + "]", Constants.URL_ENCODING))
				.append("=");
			if (eventRow.length >= 2 && eventRow[1] != null)
				postQuery.append(eventRow[1]);
			// ctm
			postQuery.append("&ctm")
				.append(URLEncoder.encode("[" + idx + "]", Constants.URL_ENCODING))
				.append("=");
			if (eventRow.length >= 3 && eventRow[2] != null)
				postQuery.append(eventRow[2]);

			++idx;
		}
		return postQuery.toString();
	}

	/**
	 * イベントデータ送信先URLを取得します。
	 * @return イベントデータ送信先URL
	 * @throws MalformedURLException
	 */
	protected URL getEventURL() throws MalformedURLException {
		// Returns null only when domain is null, which the constructor does not allow.
		final StringBuilder eventUrlStr = new StringBuilder(40);
		URL url;
		if (this.domain == null) {
			url = null;
		} else {
			eventUrlStr
					.append("http://")
					.append(this.domain)
					.append(Constants.SUFFIX_EVENT_URL);
			url = new URL(eventUrlStr.toString());
		}
		return url;
	}

	/**
	 * イベントデータを送信します。
	 * @param postQuery 送信対象データ
	 * @return ResponseCode
	 * @throws IOException
	 */
	protected int sendEventData(final String baseQuery, final String postQuery)
			throws IOException {
		// Opens a new connection for each batch and returns the status code; IOExceptions
		// propagate to sendEventFileList, and disconnect runs in finally on every path.
		URL url = this.getEventURL();
		if (XaidLog.isDebugEnabled()) {
			XaidLog.debug(getClass(), "EventURL = " + url.toString());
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
			// The two arrays are written back to back, so the header is the sum of their UTF-8
			// byte lengths; for example 40 and 120 bytes give 160.
			connect.setRequestProperty(
					"Content-Length",
					Integer.toString(baseEntity.length + entity.length));
			if (XaidLog.isDebugEnabled()) {
				XaidLog.debug(getClass(), "Content-Length: " 
					+ Integer.toString(baseEntity.length + entity.length));
			}

			// Request settings must be in place before connect. The body is then written and its
			// stream closed before getResponseCode reads the reply.
			connect.connect();

			BufferedOutputStream bos = new BufferedOutputStream(
					connect.getOutputStream());
			try {
				bos.write(baseEntity);
				bos.write(entity);
				bos.flush();
			} finally {
				if (bos != null)
					bos.close();
			}

			responseCode = connect.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				XaidLog.debug(getClass(), "succeeded to connect EventURL.");
			} else {
				XaidLog.warn(getClass(), "failed to connect EventURL. ResponseCode = "
						+ responseCode);
			}
		} finally {
			if (connect != null)
				connect.disconnect();
		}
		return responseCode;
	}

	/**
	 * -1 until sendEventFileList has run on this instance; after that, one of the RESULT_ codes.
	 */
	protected int getResult() {
		return this.result;
	}
	
	/**
	 * -1 until sendEventFileList has run; after that, the number of files posted in that run,
	 * including a batch whose delete failed.
	 */
	protected int getSentCount() {
		return this.sentCount;
	}

}
