/*
 * Tracks conversions, charges and app open, close and event data by building sender objects and
 * calling their send methods. Conversion and charge sends run on the calling thread, while open,
 * close and event sends run on new threads. Open and close are paired through the shared static
 * lastOpenTime and lastCloseTime and the delay. An open that comes within the delay of the last
 * close sends nothing. A close waits out the delay and sends only if no open came after it. A
 * close is dropped unless sendAppOpenData has been called at least once before it.
 */
package jp.almemex;

import android.app.Activity;

import java.util.Date;

/**
 * Xaidコンバージョンメッセージを送出するためのクラスです。
 *
 */
public final class XaidConversion {
    /** 最後にsendAppOpenData()が呼ばれた時間 */
    private static volatile long lastOpenTime = -1;
    /** 最後にsendAppCloseData()が呼ばれた時間 */
    private static long lastCloseTime = -1;
    /** close 送信を遅延させる時間 */
    private static long delayMilliseconds = 3000;  // default 3000 ms

    /**
     * コンバージョンをトラッキングします。
     * 送信結果が成功でない場合には、課金データの送信を行います。
     *
     * @param activity
     * @param appUrl 受信側アプリからの渡り時にURIスキームに続けて渡された情報
     * @param domain
     * @param promotionId
     * @param courseId
     * @param userId
     * @param freeText
     * @param amount1
     * @param amount2
     */
    public static final void sendConversionData(
    		Activity activity,
    		String appUrl,
            String domain,
            String promotionId,
            String courseId,
            String userId,
            String freeText,
            String amount1,
            String amount2) {
    	// 送信処理
        ConversionSender sender =
        		new ConversionSender(activity, appUrl, domain, promotionId, courseId, userId, freeText, amount1, amount2);
        // Only RESPONSE_SENT skips the charge step; any other result, failure included, sends
        // charge data with a new ChargeSender on the calling thread.
        if (sender.send() != ConversionSender.RESPONSE_SENT) {
        	ChargeSender chargeSender = new ChargeSender(activity);
        	chargeSender.send();
        }
    }

    /**
     * 課金データを登録し、送信します。
     *
     * @param activity
     * @param courseId
     * @param userId
     * @param freeText
     * @param amount1
     * @param amount2
     * @param timestampJST 課金日時（yyyyMMddHHmmss、JST）
     */
    public static final void registChargeData(
    		Activity activity,
    		String courseId,
            String userId,
            String freeText,
            String amount1,
            String amount2,
            String timestampJST) {
    	// regist is called before send on the same sender, and both run on the calling thread.
    	ChargeSender sender = new ChargeSender(activity);
    	sender.regist(courseId, userId, freeText, amount1, amount2, timestampJST);
    	sender.send();
    }

    /**
     * 課金データを登録し、送信します。
     *
     * @param activity
     * @param courseId
     * @param userId
     * @param freeText
     * @param amount1
     * @param amount2
     * @param timestamp 課金日時
     */
    public static final void registChargeData(
    		Activity activity,
    		String courseId,
            String userId,
            String freeText,
            String amount1,
            String amount2,
            Date timestamp) {
    	// A null Date passes a null timestamp string to the other overload; otherwise the Date is
    	// formatted in JST as 14 digits in the order yyyyMMddHHmmss.
    	String timestampJST = null;
    	if (timestamp != null) {
    		timestampJST = DateUtils.getDateFormatJST("yyyyMMddHHmmss").format(timestamp);
    	}
    	registChargeData(activity, courseId, userId, freeText, amount1, amount2, timestampJST);
    }

    /**
     * アプリ起動を計測します。
     * @param activity
     * @param domain
     * @param userId
     */
    public static final void sendAppOpenData(
    		Activity activity,
    		String domain,
            String userId) {

        // The previous open time is read before it is overwritten, so the very first call sees -1
        // and always goes on to send.
        long now = new Date().getTime();
        long previousOpenTime = lastOpenTime;
        lastOpenTime = now;

        if (XaidLog.isDebugEnabled()) {
            XaidLog.debug(XaidConversion.class,
                activity.toString() + " now: " + now + " lastCloseTime: " + lastCloseTime);
        }

        // Both init branches fall through to the send below; only the interval branch can return
        // early.
        if (previousOpenTime == -1) {
            XaidLog.info(XaidConversion.class, "[OPEN] Need to send. (init state1)");

        } else if (lastCloseTime == -1) {
            XaidLog.info(XaidConversion.class, "[OPEN] Need to send. (init state2)");

        } else {
            // With the default 3000 ms delay and a close at 10000, an open at 12500 gives 2500 and
            // returns without sending, while an open at 13500 gives 3500 and sends.
            long interval = now - lastCloseTime;
            if (interval <= delayMilliseconds) {
                // no data send
                XaidLog.debug(XaidConversion.class, "[OPEN] No data send. INTERVAL (" + interval + " ms)");
                return;
            } else {
                XaidLog.info(XaidConversion.class, "[OPEN] Need to send. INTERVAL (" + interval + " ms)");
            }
        }

        // The timestamp uses the same now value as the interval check, and regist runs on the
        // calling thread before the worker thread starts.
        String timestampJST = DateUtils.getDateFormatJST("yyyyMMddHHmmss").format(new Date(now));
        OpenSender openSender = new OpenSender(activity, domain);
        openSender.regist(userId, timestampJST);
        // 送信処理
        Thread thread = new Thread() {
            @Override
            public void run() {
                // The worker builds new sender objects rather than reusing the one created above.
                OpenSender openSender = new OpenSender(activity, domain);
                openSender.send();
                // Each later send runs only when the one before it reports RESULT_SENT, in the
                // order open, close, event.
                if (openSender.getResult() == OpenSender.RESULT_SENT) {
                    CloseSender closeSender = new CloseSender(activity, domain);
                    closeSender.send();
                    if (closeSender.getResult() == CloseSender.RESULT_SENT) {
                        EventSender eventSender = new EventSender(activity, domain);
                        eventSender.send();
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * アプリ終了を計測します。
     * 送信は遅延時間の経過後に行われます。
     * @param activity
     * @param domain
     * @param userId
     */
    public static final void sendAppCloseData(
    		Activity activity,
    		String domain,
            String userId) {

        long now = new Date().getTime();

        // lastCloseTime is set before the validity check, so even a dropped close is stored; a
        // later open compares against it only once an open has been recorded.
        lastCloseTime = now;

        // If no open has been recorded since the class was loaded, nothing is sent and no timer
        // starts.
        if (lastOpenTime == -1) {
            XaidLog.warn(XaidConversion.class, "[CLOSE] No data send. (INVALID STATE)");
            return;
        }

        // Each timer carries this call's own time, so overlapping timers from several closes are
        // each judged on their own close time.
        Thread thread = new DelayCloseTimer(activity, domain, userId, now);
        thread.start();
    }

    /**
     * イベントデータを送信します。
     * @param eventId イベントID
     */
    public static final void sendAppEventData(
    		Activity activity,
    		String domain,
            String userId,
            String eventId) {

        // Unlike open and close, events have no interval check: every call registers on the
        // calling thread and then sends on a new thread.
        String timestampJST = DateUtils.getDateFormatJST("yyyyMMddHHmmss")
                .format(new Date());
        EventSender eventSender = new EventSender(activity, domain);
        eventSender.regist(eventId, userId, timestampJST);
        // 送信処理
        Thread thread = new Thread() {
            @Override
            public void run() {
                EventSender eventSender = new EventSender(activity, domain);
                eventSender.send();
            }
        };
        thread.start();
    }

    /**
     * close 送信のディレイタイムを設定します。
     * @param milliseconds （ミリ秒）
     */
    public static final void setDelayTime(long milliseconds) {
        // Zero is accepted: the close timer then does not wait, and an open sends whenever any
        // time at all has passed since the last close.
        if (milliseconds < 0) {
            throw new IllegalArgumentException();
        }
        delayMilliseconds = milliseconds;
    }

    /**
     * 遅延時間の経過後にクローズを送信します。
     */
    protected static class DelayCloseTimer extends Thread {

        /**
         * closeTime is the moment sendAppCloseData was called, not when this timer runs.
         */
        private Activity activity = null;
        private String domain = null;
        private String userId = null;
        private long closeTime = -1;

        public DelayCloseTimer(Activity activity, String domain, String userId, long closeTime) {
            this.closeTime = closeTime;
            this.userId = userId;
            this.domain = domain;
            this.activity = activity;
        }

        @Override
        public void run() {
            try {
                // delayMilliseconds is read when the sleep starts; if the thread is interrupted,
                // the warning is logged and the reopen check runs at once.
                sleep(XaidConversion.delayMilliseconds);
            } catch (InterruptedException e) {
                XaidLog.warn(DelayCloseTimer.class,
                    activity.toString() + " cannot sleep...", e);
            }
            if (XaidLog.isDebugEnabled()) {
                XaidLog.debug(DelayCloseTimer.class,
                    activity.toString() + " lastOpenTime: " + lastOpenTime);
                XaidLog.debug(DelayCloseTimer.class,
                    activity.toString() + " lastCloseTime: " + closeTime);
            }
            // lastOpenTime is read after the sleep: with a close at 10000 and an open at 12500
            // during a 3000 ms wait, closeTime is not greater, so nothing is sent.
            long interval = closeTime - lastOpenTime;
            // 遅延中に再度 open されていなければ送信する
            if (closeTime > lastOpenTime) {
                XaidLog.info(DelayCloseTimer.class, "[CLOSE] Need to send. INTERVAL (" + interval + " ms)");
                // The close is stamped with closeTime, not the time after the sleep, so with a
                // 3000 ms delay the timestamp is 3 s earlier than the send.
                String timestampJST = DateUtils.getDateFormatJST("yyyyMMddHHmmss").format(new Date(closeTime));
                CloseSender closeSender = new CloseSender(activity, domain);
                closeSender.regist(userId, timestampJST);
                closeSender.send();
                // Here the order is close, open, event, and each step needs RESULT_SENT from the one
                // before.
                if (closeSender.getResult() == CloseSender.RESULT_SENT) {
                    OpenSender openSender = new OpenSender(activity, domain);
                    openSender.send();
                    if (openSender.getResult() == OpenSender.RESULT_SENT) {
                        EventSender eventSender = new EventSender(activity, domain);
                        eventSender.send();
                    }
                }
            } else {
                // no data send
                XaidLog.debug(DelayCloseTimer.class, "[CLOSE] No data send. INTERVAL (" + interval + " ms)");
            }
        }
    }
}
