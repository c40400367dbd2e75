/*
 * Wraps android.util.Log under one fixed tag, prefixing each message with the given class's full
 * name. Debug output is written only while the XaidState debugging flag is on; info, warn and
 * error always log.
 */
package jp.almemex;

/**
 * Xaid SDKが使用するLogクラスです。
 *
 */
public final class XaidLog {
    private static String LOG_TAG = "XaidSDK";

    /**
     * The shared flag is read on every call, so changing it affects the next message.
     */
    public static final boolean isDebugEnabled() {
    	return XaidState.isDebugging();
    }

    /**
     * The message string is built before this check runs, so callers with costly messages test
     * isDebugEnabled first, as XaidConversion does.
     */
    public static final void debug(Class<?> classObj, String message) {
        if (isDebugEnabled()) {
            android.util.Log.d(LOG_TAG, format(classObj, message));
        }
    }

    public static final void debug(Class<?> classObj, String message, Throwable e) {
        if (isDebugEnabled()) {
            android.util.Log.d(LOG_TAG, format(classObj, message), e);
        }
    }

    public static final void info(Class<?> classObj, String message) {
        android.util.Log.i(LOG_TAG, format(classObj, message));
    }

    public static final void info(Class<?> classObj, String message, Throwable e) {
        android.util.Log.i(LOG_TAG, format(classObj, message), e);
    }

    public static final void warn(Class<?> classObj, String message) {
        android.util.Log.w(LOG_TAG, format(classObj, message));
    }

    public static final void warn(Class<?> classObj, String message, Throwable e) {
        android.util.Log.w(LOG_TAG, format(classObj, message), e);
    }

    public static final void error(Class<?> classObj, String message) {
        android.util.Log.e(LOG_TAG, format(classObj, message));
    }

    public static final void error(Class<?> classObj, String message, Throwable e) {
        android.util.Log.e(LOG_TAG, format(classObj, message), e);
    }

    private static String format(Class<?> classObj, String message) {
        String msg = (message == null) ? "null" : message;
        // A null message prints as "null"; output looks like "[jp.almemex.XaidConversion] text".
        return String.format("[%s] %s", classObj.getName(), msg);
    }
}
