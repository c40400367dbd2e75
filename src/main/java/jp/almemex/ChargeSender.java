/*
 * Records charge events as small files and starts ChargeSendThread to upload them. regist checks
 * the required fields and turns the fields into one comma-separated line with makeCsv. It then
 * saves that line in the charge directory under a name from makeChargeFileName. send starts a
 * background ChargeSendThread with the domain and promotion ID read from files in the constructor,
 * and only after the first send has been recorded.
 */
package jp.almemex;

import android.app.Activity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Date;
import java.util.UUID;

public final class ChargeSender {
	
	protected Activity activity;
	protected String domain;
	protected String promotionId;
	protected String deviceId;
	
	/**
	 * Constructor.
	 * 
	 * @param activity アクティビティ
	 */
	protected ChargeSender(Activity activity) {
		
		if (activity == null) {
			throw new IllegalArgumentException("activity is null");
		}
		
		this.activity = activity;
		this.domain = XaidUtils.readFile(XaidUtils.getDomainFile(this.activity));
		this.promotionId =
				XaidUtils.readFile(XaidUtils.getPromotionIdFile(this.activity));
		// A new random UUID is made for each ChargeSender, so the device ID is not the same across
		// instances.
		UUID uuid = UUID.randomUUID();
		this.deviceId = uuid.toString();
	}
	
	/**
	 * 課金データ登録。
	 * 
	 * @param courseId コースID
	 * @param userId ユーザーID
	 * @param freeText フリーテキスト
	 * @param amount1 課金金額1
	 * @param amount2 課金金額2
	 * @param timestampJST 決済日時(JST)
	 * @return チャージファイル
	 * @exception IllegalArgumentException userId または timestampJST が null の場合
	 */
	protected File regist(
			String courseId, String userId, String freeText, String amount1, String amount2, String timestampJST) {
		if (userId == null) {
			XaidLog.error(this.getClass(), "userId is null.");
			throw new IllegalArgumentException("userId is null.");
		}
		if (timestampJST == null) {
			XaidLog.error(this.getClass(), "timestampJST is null.");
			throw new IllegalArgumentException("timestampJST is null.");
		}
		
		String param = makeCsv(courseId, userId, freeText, amount1, amount2, timestampJST);
		
		// ChargeFileに書き込み
		File chargeFile = new File(
				XaidUtils.getChargeListDir(this.activity),
				this.makeChargeFileName(new Date(), param));
		if (XaidLog.isDebugEnabled()) {
			XaidLog.debug(this.getClass(), "chargeFile: " + chargeFile.toString());
		}
		// The file is only written here; it is sent the next time send runs a ChargeSendThread.
		XaidUtils.writeFile(chargeFile, param);
		
		return chargeFile;
	}
	
	protected String makeCsv(String courseId, String userId, String freeText, String amount1, String amount2,
			String timestampJST) {
		// Each field is URL-encoded, so commas inside a value become %2C and cannot shift the
		// split in ChargeSendThread. A null field leaves an empty slot: courseId "c1", userId "u
		// 1", timestamp "t", others null gives "c1,u+1,,,,t". If encoding throws, the partly built
		// line is returned.
		StringBuilder param = new StringBuilder(100);
		try {
			if (courseId != null) {
				param.append(URLEncoder.encode(courseId, Constants.FILE_ENCODING));
			}
			param.append(",");
			if (userId != null) {
				param.append(URLEncoder.encode(userId, Constants.FILE_ENCODING));
			}
			param.append(",");
			if (freeText != null) {
				param.append(URLEncoder.encode(freeText, Constants.FILE_ENCODING));
			}
			param.append(",");
			if (amount1 != null) {
				param.append(URLEncoder.encode(amount1, Constants.FILE_ENCODING));
			}
			param.append(",");
			if (amount2 != null) {
				param.append(URLEncoder.encode(amount2, Constants.FILE_ENCODING));
			}
			param.append(",");
			if (timestampJST != null) {
				param.append(URLEncoder.encode(timestampJST));
			}
		} catch (UnsupportedEncodingException e) {
			XaidLog.error(this.getClass(), "failed url encode.", e);
		}
		return param.toString();
	}
	
	/**
	 * MD5値のファイル名を作成する。
	 * 
	 * @param date 作成日時
	 * @param md5base MD5の元となる文字列
	 * @return ファイル名
	 */
	protected String makeChargeFileName(Date date, String md5base) {
		// Adding the JST time to the millisecond means identical records written in different
		// milliseconds get different names. The ".cg" suffix is what ChargeSendThread's filter
		// selects.
		DateFormat df = DateUtils.getDateFormatJST("yyyyMMddHHmmssSSS");
		String md5 = XaidUtils.md5(df.format(date) + md5base);
		return md5 + ".cg";
	}
	
	/**
	 * 課金データ送信。
	 */
	protected void send() {

		// Until the first send has been recorded, nothing is sent and the files stay queued.
		if (!XaidUtils.hasSentFirst(this.activity)) {
			XaidLog.debug(this.getClass(), "SentTimeFile has not yet been sent.");
			return;
		}
		
		// 非同期で課金データ送信
		ChargeSendThread thread = new ChargeSendThread(
				this.activity, this.domain, this.promotionId, this.deviceId);
		// As a daemon, the thread does not keep the process alive. Its result is not read here.
		thread.setDaemon(true);
		thread.start();
	}
}
