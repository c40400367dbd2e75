/*
 * Provides file, hashing, path and network helpers for the SDK. Files are written and read as text
 * in Constants.FILE_ENCODING, and failures are logged rather than thrown, with readFile falling
 * back to an empty string. The path helpers place their files under the Constants.XAID_SDK_DIR
 * folder inside the activity's files directory, except hasSentFirst, which checks a file directly
 * in the files directory. isNetworkAvailable reports true whenever the XaidState testing flag is
 * on.
 */
package jp.almemex;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Xaid SDKが使用するユーティリティクラスです。
 *
 */
public final class XaidUtils {

    /**
     * ファイルへ数値を文字列として出力します。
     * ファイルがない場合には自動的に作成されます。
     *
     * @param outFile
     * @param timestamp
     */
    protected static final void writeFile(File outFile, long timestamp) {
        // The number is written as decimal text, so 1500 becomes the four characters 1500.
        writeFile(outFile, Long.toString(timestamp));
    }

    /**
     * ファイルへ文字列を出力します。
     * ファイルがない場合には自動的に作成されます。
     *
     * @param outFile
     * @param value
     */
    protected static final void writeFile(File outFile, String value) {

        // Missing parent folders are created first; if that fails, nothing is written and the only
        // sign is the error log.
        File parent = outFile.getParentFile();
        if (!parent.isDirectory()) {
            boolean result = parent.mkdirs();
            if (!result) {
                XaidLog.error(ConversionSender.class,
                        "failed to make directory. [" + parent.getPath() + "]");
                // 書き込み失敗
                return;
            }
        }

        FileOutputStream fileOut = null;
        try {
            // FileOutputStream opened without append truncates the file, so each call replaces the
            // whole content.
            fileOut = new FileOutputStream(outFile);
            fileOut.write(value.getBytes(Constants.FILE_ENCODING));
            fileOut.flush();
        } catch (IOException e) {
            // Errors here are logged under ConversionSender's class name, whichever class called.
            XaidLog.error(ConversionSender.class, "failed to output file. [" + outFile.getPath() + "]", e);

        } finally {
            if (fileOut != null) {
                try {
					fileOut.close();
				} catch (IOException e) {
                    XaidLog.warn(ConversionSender.class,
                            "failed to close FileOutputStream. [" + outFile.getPath() + "]", e);
				}
            }
        }
    }

    /**
     * ファイルの中身を文字列へ読み込みます。
     *
     * @param inFile
     * @return ファイルの中身（読み込みに失敗した場合は空文字列）
     */
    protected static final String readFile(File inFile) {

        // An empty file and a failed read both yield an empty string, so callers cannot tell them
        // apart.
        String strReturn = "";

        FileInputStream fileIn = null;
        try {
            fileIn = new FileInputStream(inFile);
            ByteArrayOutputStream outBuff = new ByteArrayOutputStream();

            int len = 0;
            byte[] buffer = new byte[Constants.READ_BUFFER_SIZE];
            while (true) {
                // read returns -1 at end of file; chunks of up to READ_BUFFER_SIZE bytes are
                // collected and decoded only once at the end, so a multi-byte character split
                // across chunks stays intact.
                len = fileIn.read(buffer, 0, buffer.length);
                if (len == -1) {
                    break;
                }
                outBuff.write(buffer, 0, len);
            }
            outBuff.close();
            strReturn = new String(outBuff.toByteArray(), Constants.FILE_ENCODING);

        } catch (IOException e) {
            XaidLog.error(ConversionSender.class, "failed to read file. [" + inFile.getPath() + "]", e);

        } finally {
            if (fileIn != null) {
                try {
                    fileIn.close();
                } catch (IOException e) {
                    XaidLog.warn(ConversionSender.class,
                            "failed to close FileInputStream. [" + inFile.getPath() + "]", e);
                }
            }
        }
        return strReturn;
    }

    /**
     * 文字列のmd5ダイジェストを取得します。
     *
     * @param value
     * @return 16進文字列（失敗した場合は空文字列）
     */
    protected static final String md5(String value) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("md5");
        } catch (NoSuchAlgorithmException e) {
            XaidLog.error(XaidUtils.class, "failed to digest md5. seed = " + value, e);
            return "";
        }

        StringBuilder hashStr = new StringBuilder(40);

        byte[] hash;
        try {
            // The digest input is always UTF-8, whatever FILE_ENCODING is.
            hash = digest.digest(value.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            XaidLog.error(XaidUtils.class, "failed to digest md5. seed = " + value, e);
            return "";
        }
        // Each byte is masked to 0 to 255 and written as two lowercase hex digits, so byte -1
        // gives ff and byte 10 gives 0a, and the 16-byte digest yields 32 characters.
        for (byte bs : hash) {
            int bt = (bs & 0xff);
            if (bt < 0x10) {
            	// ゼロパディング
            	hashStr.append("0");
            }
            hashStr.append(Integer.toHexString(bt));
        }
        return hashStr.toString();
    }

    /**
     * ドメイン保存ファイルを取得します。
     *
     * @param activity
     * @return
     */
    protected static final File getDomainFile(Activity activity) {
        // Every path helper here builds on the activity's internal files directory, so the files
        // belong to this app's own storage.
        return new File(activity.getFilesDir() + "/" + Constants.XAID_SDK_DIR, "domain");
    }

    /**
     * プロモーションID保存ファイルを取得します。
     *
     * @param activity
     * @return
     */
    protected static final File getPromotionIdFile(Activity activity) {
        return new File(activity.getFilesDir() + "/" + Constants.XAID_SDK_DIR, "promotionId");
    }

    /**
     * 課金キューファイル格納フォルダを取得します。
     *
     * @param activity
     * @return
     */
    protected static final File getChargeListDir(Activity activity) {
        return new File(activity.getFilesDir() + "/" + Constants.XAID_SDK_DIR, "charge_list");
    }

    /**
     * 送信済ファイルがあるかチェックします。
     * @param activity
     * @return true:送信済ファイルあり
     */
    protected static boolean hasSentFirst(Activity activity) {
        // getFileStreamPath joins the name directly onto the files directory, so this file sits
        // beside the SDK folder rather than inside it.
        File dataFile = activity.getFileStreamPath(Constants.XAID_SDK_DIR + "_SentTime");
        return dataFile.exists();
    }

    /**
     * open session idファイルを取得します。
     * @param activity
     * @return
     */
    protected static final File getAppOpenIdFile(Activity activity) {
        return new File(activity.getFilesDir() + "/" + Constants.XAID_SDK_DIR, "app_open_id");
    }

    /**
     * openキューファイル格納フォルダを取得します。
     * @param activity
     * @return
     */
    public static File getAppOpenListDir(Activity activity) {
        return new File(activity.getFilesDir() + "/" + Constants.XAID_SDK_DIR, "app_open_list");
    }

    /**
     * closeキューファイル格納フォルダを取得します。
     * @param activity
     * @return
     */
    public static File getAppCloseListDir(Activity activity) {
        return new File(activity.getFilesDir() + "/" + Constants.XAID_SDK_DIR, "app_close_list");
    }

    /**
     * eventキューファイル格納フォルダを取得します。
     * @param activity
     * @return
     */
    public static File getAppEventListDir(Activity activity) {
        return new File(activity.getFilesDir() + "/" + Constants.XAID_SDK_DIR, "app_event_list");
    }

    /**
     * @param activity
     * @return ネットワーク接続状態
     */
    public static boolean isNetworkAvailable(Activity activity) {
    	// While testing is on, the system service is never queried.
    	if (XaidState.isTesting()) {
    		return true;
    	}

        ConnectivityManager connManager = (ConnectivityManager) activity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is treated as offline; otherwise the connected state of the
        // network decides.
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            return networkInfo.isConnected();
        } else {
            XaidLog.warn(XaidUtils.class, "Cannot get ConnectivityManager.");
            return false;
        }
    }

}
