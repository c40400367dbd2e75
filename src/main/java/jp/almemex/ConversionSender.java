/*
 * Reports a one-time conversion by opening a pingback URL through an ACTION_VIEW Intent. send
 * returns at once if XaidUtils.hasSentFirst is already true, which is the same check
 * CloseSender.send uses to gate its uploads. Otherwise send records the first start time on the
 * first call and saves the domain and promotionId to files, the latter being what CloseSender
 * reads for xst. It then checks the network through AuthManager, which also supplies authKey,
 * builds the URL from the stored first time, the key and the constructor values, starts the
 * activity and writes the sent-time file. Any Throwable maps to RESPONSE_FAIL.
 */
package jp.almemex;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * コンバージョン計測の送信クラス
 * 
 */
public final class ConversionSender {

	/** データ送信成功のレスポンスコード */
	protected static final int RESPONSE_SENT = 100;

	/** 送信済みのレスポンスコード */
	protected static final int RESPONSE_ALREADY_SENT = 0;

	/** ネットワークが繋がらないのレスポンスコード */
	protected static final int RESPONSE_NETWORK_UNAVAILABLE = 10;

	/** 送信失敗のレスポンスコード */
	protected static final int RESPONSE_FAIL = 10000;

	protected Activity activity;
	protected String appUrl;
	protected String domain;

	protected String promotionId;
	protected String courseId;
	protected String userId;
	protected String freeText;

	/** 取引金額情報 */
	protected String amount1;
	protected String amount2;

	/** アプリ起動時間 */
	protected long firstStartTime = -1;

	/** 認証キー */
	protected String authKey;

	/** デバイスID */
	protected String deviceId;

	protected ConversionSender(Activity activity, String appUrl, String domain,
			String promotionId, String courseId, String userId,
			String freeText, String amount1, String amount2) {
		// userId, freeText and both amounts may be null; they are later sent as empty parameters.
		if (activity == null || appUrl == null || domain == null
				|| promotionId == null || courseId == null) {
			throw new IllegalArgumentException("parameter is null");
		}

		this.activity = activity;
		this.appUrl = appUrl;
		this.domain = domain;
		this.promotionId = promotionId;
		this.courseId = courseId;
		this.userId = userId;
		this.freeText = freeText;
		this.amount1 = amount1;
		this.amount2 = amount2;

		// Stays null until isConnectable succeeds; getPingbackURL encodes it, so that check must
		// run first.
		authKey = null;

		// デバイスID
		UUID uuid = UUID.randomUUID();
		if (uuid != null && uuid.toString() != "") {
			deviceId = uuid.toString();
		} else {
			XaidLog.warn(this.getClass(),
					"failed get DeviceId. (DeviceId is NULL)");
			deviceId = "virtualDeviceID";
		}
	}

	protected int send() {
		try {
			// Returns before any file is touched when the conversion was already reported.
			if (this.hasSent()) {
				XaidLog.info(this.getClass(), "already sent");
				return RESPONSE_ALREADY_SENT;
			}

			// The first start time is written only once, and getPingbackURL later formats it as
			// xtm.
			if (this.isFirst()) {
				this.firstStartTime = new Date().getTime();
				// 保存ファイルを生成
				XaidUtils.writeFile(getFirstTimeFile(), firstStartTime);
			}

			// ドメインファイルに保存
			File domainFile = XaidUtils.getDomainFile(this.activity);
			// The domain file is rewritten only when it is missing or holds a different value.
			if (!domainFile.exists()) {
				XaidUtils.writeFile(domainFile, domain);
			} else {
				String tmp = XaidUtils.readFile(domainFile);
				if (!tmp.equals(domain)) {
					XaidUtils.writeFile(domainFile, domain);
				}
			}

			// PromotionIDファイルに保存
			File promotionIdFile = XaidUtils.getPromotionIdFile(this.activity);
			// The same rule applies to the promotionId file.
			if (!promotionIdFile.exists()) {
				XaidUtils.writeFile(promotionIdFile, promotionId);
			} else {
				String tmp = XaidUtils.readFile(promotionIdFile);
				if (!tmp.equals(promotionId)) {
					XaidUtils.writeFile(promotionIdFile, promotionId);
				}
			}

			// The files are already saved when the network is down, but the sent marker is not, so
			// a later send retries.
			if (!this.isConnectable()) {
				XaidLog.info(this.getClass(), "network is unavailable");
				return RESPONSE_NETWORK_UNAVAILABLE;
			}

			String url = this.getPingbackURL();
			if (XaidLog.isDebugEnabled()) {
				XaidLog.debug(this.getClass(), "URL => " + url);
			}
			Uri uri = Uri.parse(url);

			Intent intent = new Intent(Intent.ACTION_VIEW, uri);

			// The pingback goes out through whichever activity handles the URL, not through an
			// HTTP client here; the conversion counts as sent once startActivity returns.
			activity.startActivity(intent);

			// 送信済みにする。
			long now = new Date().getTime();
			// From here on hasSent is meant to report true, so later calls return
			// RESPONSE_ALREADY_SENT.
			XaidUtils.writeFile(this.getSentTimeFile(), now);

			XaidLog.info(this.getClass(), "conversion sent.");
			return RESPONSE_SENT;
		} catch (Throwable e) {
			XaidLog.error(this.getClass(), "Others Error (X-aid Android SDK)",
					e);
			return RESPONSE_FAIL;
		}
	}

	/**
	 * Both marker files sit in the app's private files directory, named XAID_SDK_DIR plus a
	 * suffix.
	 */
	protected File getFirstTimeFile() {
		return this.activity
				.getFileStreamPath(Constants.XAID_SDK_DIR + "_FirstTime");
	}

	protected File getSentTimeFile() {
		return this.activity.getFileStreamPath(Constants.XAID_SDK_DIR
				+ "_SentTime");
	}

	protected boolean isFirst() {
		File firstTimeFile = this.getFirstTimeFile();
		if (firstTimeFile.exists()) {
			XaidLog.debug(this.getClass(), "FirstTimeFile found.");
			return false;
		}
		XaidLog.debug(this.getClass(), "FirstTimeFile not found.");
		return true;
	}

	protected boolean hasSent() {
		boolean sentFirst = XaidUtils.hasSentFirst(this.activity);
		if (sentFirst) {
			XaidLog.debug(this.getClass(), "SentTimeFile found.");
			return true;
		}

		XaidLog.debug(this.getClass(), "SentTimeFile not found.");
		return false;
	}

	protected boolean isConnectable() throws MalformedURLException,
			UnsupportedEncodingException {
		// A new AuthManager is built on each call, from domain, promotionId and deviceId.
		AuthManager authMgr = new AuthManager(domain, promotionId, deviceId);
		boolean result = authMgr.checkNetworkInThread();
		if (result) {
			authKey = authMgr.getAuthKey();
		}

		return result;
	}

	protected String getPingbackURL() throws MalformedURLException,
			UnsupportedEncodingException {

		StringBuilder query = new StringBuilder(100);

		// As in CloseSender, domain must end with a slash, because SUFFIX_PINGBACK_URL is appended
		// directly.
		query.append("http://").append(this.domain)
				.append(Constants.SUFFIX_PINGBACK_URL);
		query.append("?app_link=");
		if (appUrl != null) {
			query.append(URLEncoder.encode(appUrl, Constants.URL_ENCODING));
		}
		query.append("&xst=");
		// Not null-checked, because the constructor rejects a null promotionId.
		query.append(URLEncoder.encode(promotionId, Constants.URL_ENCODING));

		query.append("&crs=");
		if (courseId != null) {
			query.append(URLEncoder.encode(courseId, Constants.URL_ENCODING));
		}

		query.append("&xui=");
		// An empty string is treated like null and produces an empty value.
		if (userId != null && !userId.equals("")) {
			query.append(URLEncoder.encode(userId, Constants.URL_ENCODING));
		}
		query.append("&x1=");
		if (freeText != null && !freeText.equals("")) {
			query.append(URLEncoder.encode(freeText, Constants.URL_ENCODING));
		}

		// The file holds epoch milliseconds, which are formatted as 14 JST digits; send writes
		// this file before the call.
		String timestamp = XaidUtils.readFile(this.getFirstTimeFile());
		DateFormat df = DateUtils.getDateFormatJST("yyyyMMddHHmmss");
		String time = df.format(new Date(Long.parseLong(timestamp)));
		if (XaidLog.isDebugEnabled()) {
			XaidLog.debug(this.getClass(), "time = " + time);
		}
		query.append("&xtm=").append(
				URLEncoder.encode(time, Constants.URL_ENCODING));
		query.append("&uid=");
		if (deviceId != null && !deviceId.equals("")) {
			query.append(URLEncoder.encode(deviceId, Constants.URL_ENCODING));
		}
		query.append("&xau=");
		query.append(URLEncoder.encode(authKey, Constants.URL_ENCODING));

		query.append("&amount1=");
		if (amount1 != null && !amount1.equals("")) {
			query.append(URLEncoder.encode(amount1, Constants.URL_ENCODING));
		}
		query.append("&amount2=");
		if (amount2 != null && !amount2.equals("")) {
			query.append(URLEncoder.encode(amount2, Constants.URL_ENCODING));
		}
		
		query.append("&sdkver=");
		query.append(URLEncoder.encode(Constants.VERSION, Constants.URL_ENCODING));

		return query.toString();
	}
}
