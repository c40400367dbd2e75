package jp.almemex;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Xaid SDKが使用する日付ユーティリティクラスです。
 *
 */
public final class DateUtils {

    /**
     * 日本時間で書式化する DateFormat を取得します。
     *
     * @param pattern SimpleDateFormat の書式
     * @return JST の DateFormat
     */
    protected static final DateFormat getDateFormatJST(String pattern) {
        DateFormat df = new SimpleDateFormat(pattern);
        df.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        return df;
    }
}
