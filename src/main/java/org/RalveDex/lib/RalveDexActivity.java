/*
 * Hosts the game's Cocos2d-x activity and exposes static entry points that native code calls for
 * background music, dialogs, screenshot saving, in-app billing, local notifications, conversion
 * tracking and time helpers. onCreate must run first: it passes the APK path to native code,
 * rebuilds the four looping music players and stores the activity in static fields that many
 * helpers then rely on. Billing starts with addTransactionObserver, which connects the helper and
 * loads owned items. Purchases go out through buyItem and come back through onActivityResult into
 * listener callbacks that report success or failure to native code.
 */
package org.RalveDex.lib;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import jp.jgame.jglove.InAppBillingConstant;
import jp.jgame.jglove.LocalNotificationReceiver;
import jp.jgame.jglove.util.IabHelper;
import jp.jgame.jglove.util.IabResult;
import jp.jgame.jglove.util.Inventory;
import jp.jgame.jglove.util.Purchase;
import jp.almemex.XaidConversion;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Nearly all members are static so native code can call them without an instance; they act on
 * whichever activity last ran onCreate.
 */
public class RalveDexActivity extends Cocos2dxActivity {

    /**
     * Created when the class loads; dialogs and the save-finished callback are posted through it
     * so they run on its looper's thread instead of the caller's.
     */
    private static Handler m_hdr = new Handler();

    /**
     * Four players indexed 0 to 3 by the nTrack argument of the BGM methods; any other index
     * throws ArrayIndexOutOfBoundsException.
     */
    private static MediaPlayer[] aBGMPlayers;
    /**
     * Set at the end of onCreate; helpers that need a context or activity read these, so they need
     * at least one onCreate to have run.
     */
    private static Context oLastContext;
    private static Activity oLastActivity;

    /**
     * Carries the raw pixel buffer and its width and height; run is empty here and
     * saveToCameraRoll supplies the work in an anonymous subclass that reads these fields.
     */
    public static class SaveRunnable implements Runnable {

        byte[] bytes;
        int w;
        int h;

        public SaveRunnable(byte[] bytes, int w, int h) {
            super();
            this.bytes = bytes;
            this.w = w;
            this.h = h;
        }

        @Override
        public void run() {
        }

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events reach native code, so each press is reported once rather than again
        // on release; the event still goes to super below so default handling continues.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                RalveDexAndroidNative.onBack();
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                RalveDexAndroidNative.onMenu();
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String apkFilePath = null;
        ApplicationInfo appInfo = null;
        PackageManager packMgmr = this.getApplication().getPackageManager();
        String packName = this.getApplication().getPackageName();

        try {
            appInfo = packMgmr.getApplicationInfo(packName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Without the APK path native code cannot be given its resource location, so startup
            // is aborted.
            throw new RuntimeException("Unable to locate assets, aborting...");
        }
        // sourceDir is the path of the installed APK, handed to native code through
        // setResourcePath.
        apkFilePath = appInfo.sourceDir;
        RalveDexPlatformUtilNative.setResourcePath(apkFilePath);

        // The players are static and outlive an activity instance, so players from an earlier
        // onCreate are released before new ones replace them.
        if (aBGMPlayers != null) {
            for (MediaPlayer player : aBGMPlayers) {
                player.release();
            }
        }
        aBGMPlayers = new MediaPlayer[4];
        aBGMPlayers[0] = new MediaPlayer();
        aBGMPlayers[1] = new MediaPlayer();
        aBGMPlayers[2] = new MediaPlayer();
        aBGMPlayers[3] = new MediaPlayer();
        // Full volume on both channels; volumeBGM changes a track later.
        aBGMPlayers[0].setVolume(1, 1);
        aBGMPlayers[1].setVolume(1, 1);
        aBGMPlayers[2].setVolume(1, 1);
        aBGMPlayers[3].setVolume(1, 1);

        // スゴトクIDの取得
        String sSugotokuID = getIntent().getStringExtra(KEY_SUGOTOKU_ID);
        // A missing extra keeps the previous value, which starts as an empty string.
        if (sSugotokuID != null) {
            m_sSugotokuID = sSugotokuID;
        }

        // Every later static call uses this instance until the next onCreate replaces it.
        oLastContext = this;
        oLastActivity = this;

    }

    /**
     * Reset clears any earlier source so a track can be reloaded; the asset is read by offset and
     * length inside the APK, prepared synchronously and set to loop. Any failure, such as a
     * missing asset, is ignored and leaves the player without a prepared source.
     */
    public static void loadBGM(int nTrack, String path) {
        try {
            AssetFileDescriptor afd = oLastContext.getAssets()
                    .openFd(path);
            aBGMPlayers[nTrack].reset();
            aBGMPlayers[nTrack].setDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength());
            afd.close();
            aBGMPlayers[nTrack].prepare();
            aBGMPlayers[nTrack].setLooping(true);
        } catch (Exception exc) {

        }
    }

    public static void playBGM(int nTrack) {
        // The track must have been loaded with loadBGM first; after pauseBGM this resumes from the
        // paused position.
        aBGMPlayers[nTrack].start();
    }

    public static void stopBGM(int nTrack) {
        // A stopped MediaPlayer cannot start again until prepared, so it is prepared at once to
        // let playBGM restart the track from the beginning; a preparation error is ignored.
        aBGMPlayers[nTrack].stop();
        // 再生できるよう準備し直す
        try {
            aBGMPlayers[nTrack].prepare();
        } catch (Exception exc) {

        }
    }

    public static void pauseBGM(int nTrack) {
        // Unlike stopBGM, keeps the position so a later playBGM resumes where it paused.
        aBGMPlayers[nTrack].pause();
    }

    /**
     * The same level goes to left and right; MediaPlayer expects values from 0.0 to 1.0.
     */
    public static void volumeBGM(int nTrack, float f) {
        aBGMPlayers[nTrack].setVolume(f, f);
    }

    /**
     * The four dialog variants share one manager call and differ only in which of okButton and url
     * are passed as null.
     */
    public static void showDialog1Button(String title, String message,
            String cancelButton, boolean bAutoDismiss) {
        RalveDexDialogManager.showDialog(m_hdr, oLastContext, title, message,
                cancelButton, null, null, bAutoDismiss);
    }

    public static void showDialog1ButtonWithUrl(String title, String message,
            String cancelButton, String url, boolean bAutoDismiss) {
        RalveDexDialogManager.showDialog(m_hdr, oLastContext, title, message,
                cancelButton, null, url, bAutoDismiss);
    }

    public static void showDialog2Button(String title, String message,
            String cancelButton, String okButton, boolean bAutoDismiss) {
        RalveDexDialogManager.showDialog(m_hdr, oLastContext, title, message,
                cancelButton, okButton, null, bAutoDismiss);
    }

    public static void showDialog2ButtonWithUrl(String title, String message,
            String cancelButton, String okButton, String url, boolean bAutoDismiss) {
        RalveDexDialogManager.showDialog(m_hdr, oLastContext, title, message,
                cancelButton, okButton, url, bAutoDismiss);
    }

    public static void openUrl(String url) {
        // Opens the URL with whatever app handles ACTION_VIEW for it.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        oLastContext.startActivity(i);
    }

    public static void saveToCameraRoll(byte[] bytes, int w, int h) {
        // Runs on a new thread so the per-pixel conversion and file writing stay off the caller's
        // thread.
        Thread thread = new Thread(new SaveRunnable(bytes, w, h) {
            @Override
            public void run() {
                // ---- 画像データ ----
                Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

                // Scratch buffer for one pixel: alpha, red, green, blue.
                int n[] = new int[4];

                // 画像の左上から右下にかけてループする
                for (int i = 0; i < h; i++) {
                    // bytes must hold at least w*h*4 values in row-major RGBA order. For w = 10,
                    // pixel (j=2, i=1) has no = 12, so its R, G, B, A sit at bytes 48, 49, 50, 51.
                    for (int j = 0; j < w; j++) {
                        // 画像配列での現在のポインタ
                        // Point (j, i )
                        int no = i * w + j;

                        // RGBA の並びを ARGB に組み替える
                        n[0] = bytes[no * 4 + 3] & 0x00FF;
                        // Masking with 0x00FF turns a signed byte into 0 to 255, e.g. byte -1
                        // becomes 255 rather than -1.
                        n[1] = bytes[no * 4 + 0] & 0x00FF;
                        n[2] = bytes[no * 4 + 1] & 0x00FF;
                        n[3] = bytes[no * 4 + 2] & 0x00FF;

                        int color = Color.argb(n[0], n[1], n[2], n[3]);
                        bmp.setPixel(j, i, color);
                    }
                }
                try {
                    // A null directory selects DIR_NAME_SAVE. Save errors are swallowed, so native
                    // code is told the save ended whether or not a file was written.
                    RalveDexActivity.savePhotoIntoGallery(bmp, null,
                            createFileName(System.currentTimeMillis()) + ".png");
                } catch (Exception e) {

                }

                // Posted through m_hdr so the native callback runs on the handler's thread instead
                // of this worker thread.
                m_hdr.post(new Runnable() {
                    @Override
                    public void run() {
                        RalveDexPlatformUtilNative.didEndSaveCameraRoll();
                    }

                });
            }
        });

        thread.start();
    }

    /**
     * Formatted by DateFormat in the default time zone that the static block sets.
     */
    private final static String DATE_FORMAT_FILENAME = "yyyy-MM-dd";

    private final static String MIME_TYPE_PNG = "image/png";

    /**
     * Relative to the external storage root.
     */
    private final static String DIR_NAME_SAVE = "JGLOVE/JGLOVE.Save";

    /**
     * Writes the bitmap as PNG under external storage, registers it in MediaStore and asks the
     * media scanner to index it, returning the written file. A null name gets a timestamped one.
     * Write errors are rethrown after the stream is closed.
     */
    private static File savePhotoIntoGallery(final Bitmap bitmap,
            String strDir, String strFileName) throws Exception {

        // ---- ファイルパス ----
        if (strDir == null) {
            strDir = DIR_NAME_SAVE;
        }
        File dir = new File(Environment.getExternalStorageDirectory(), strDir);
        if (!dir.exists()) {
            // If the directory still cannot be made, the FileOutputStream below throws.
            dir.mkdirs();
        }
        // Taken once so DATE_TAKEN and a generated file name share the same instant.
        long dateTaken = System.currentTimeMillis();
        if (strFileName == null) {
            strFileName = createFileName(dateTaken) + ".png";
        }
        File path = new File(dir.getPath(), strFileName);

        // ---- ファイルへの出力 ----
        FileOutputStream outStream = new FileOutputStream(path);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 80, outStream);
            outStream.flush();
        } catch (Exception e) {
            throw e;
        } finally {
            // Closing in finally releases the file even when compress or flush throws.
            outStream.close();
        }

        // ---- DBへの登録 ----
        ContentResolver resolver = oLastActivity.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.MIME_TYPE, MIME_TYPE_PNG);
        values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
        values.put(MediaStore.Images.Media.DATA, path.getPath());
        values.put(MediaStore.Images.Media.TITLE, strFileName);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, strFileName);
        // Registers the file's path, type and names in the images table so gallery apps can list
        // it.
        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        // ---- スキャン ----
        String[] paths = {
            path.getPath()
        };
        String[] mimeTypes = {
            MIME_TYPE_PNG
        };
        MediaScannerConnection.OnScanCompletedListener listener;
        listener = new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {

            }
        };
        // Also asks the media scanner to index the file; the listener ignores the result.
        MediaScannerConnection.scanFile(oLastActivity, paths, mimeTypes,
                listener);
        return path;
    }

    /**
     * Produces a name of the form yyyy-MM-dd_<millis>: the day in the default time zone followed
     * by the full millisecond value, so saves in different milliseconds get distinct names.
     */
    private static String createFileName(long dateTaken) {
        return DateFormat.format(DATE_FORMAT_FILENAME, dateTaken).toString()
                + "_" + dateTaken;
    }

    public static String getCurrentLanguage() {
        // The static block sets the default locale to Japan at class load, so this reports ja
        // unless the default is changed later.
        return Locale.getDefault().getLanguage();
    }


    // デバッグ用TAG
    static final String TAG = "JGLOVE";
    // IabHelperを生成
    private static IabHelper m_oHelper;

    /**
     * Set by the setup callback; stays false until setup finishes successfully.
     */
    private static boolean m_bCanMakePayments = false;
    /**
     * Owned purchases keyed by SKU; filled only by the inventory query and read by getIsPurchase
     * and the receipt getters.
     */
    private static HashMap<String, Purchase> m_aPurchase = new HashMap<String, Purchase>();
    private static String m_sSugotokuID = "";
    private static String m_sPushKey = "";
    // アイテム購入する際のリクエストコード
    static final int RC_REQUEST = 10001;

    /**
     * Intent extra name read in onCreate.
     */
    public static final String KEY_SUGOTOKU_ID = "SUGOTOKU_ID";


    // デフォルトのLocaleとタイムゾーンを日本にしておく
    static {
        // Runs when the class loads, so later date formatting, parsing and language lookups in the
        // process use the Japanese locale and Tokyo time unless changed again.
        Locale.setDefault(Locale.JAPAN);
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
    }

    /**
     * Must run after onCreate because the helper is bound to oLastActivity. Setup is asynchronous;
     * the listener records whether billing works and, on success, starts the inventory query that
     * fills m_aPurchase.
     */
    public static void addTransactionObserver() {

        // サーバー環境を取得する
        String sEnv = RalveDexPlatformUtilNative.getServerEnv();
        // iHelperを生成
        m_oHelper = new IabHelper(oLastActivity, InAppBillingConstant.getAPILicenseKey(sEnv));
        // デバッグログを有効にするか
        m_oHelper.enableDebugLogging(InAppBillingConstant.getDebug(sEnv));
        // Google Playとの接続を行う
        m_oHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                // 結果を判定
                m_bCanMakePayments = result.isSuccess();
                if (!m_bCanMakePayments) {
                    // Google Playに接続できなかった
                    complain("Problem setting up in-app billing: " + result);
                } else {
                    // 購入済みアイテムの取得
                    m_oHelper.queryInventoryAsync(mGotInventoryListener);
                }
            }
        });
    }

    /**
     * Opens the purchase flow for one product; the result returns through onActivityResult, which
     * hands it to the helper, which then calls mPurchaseFinishedListener. Requires m_oHelper from
     * addTransactionObserver.
     */
    public static void buyItem(
            String sProductID, // 商品ID
            boolean bConsumable, // 消費分か
            boolean bRestore // 復帰か
    ) {
        // 所有したアイテムを検証するためのデータ。（任意）
        String payload = "";
        // 購入処理を開始
        m_oHelper.launchPurchaseFlow(oLastActivity, sProductID,
                RC_REQUEST, mPurchaseFinishedListener, payload);
    }

    // 所有したアイテムを検証するためのデータ。（任意）
    // 現状は検証せず常に正当とみなす
    static boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        return true;
    }

    // コールバック：アイテムの所有情報を取得
    static IabHelper.QueryInventoryFinishedListener mGotInventoryListener
            = new IabHelper.QueryInventoryFinishedListener() {
        // Only the free-passport SKU of the current server environment is checked; it is stored
        // when present and its payload check passes, so getIsPurchase then reports it.
        public void onQueryInventoryFinished(IabResult result,
                Inventory inventory) {
            // 取得に失敗した
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }

            String sEnv = RalveDexPlatformUtilNative.getServerEnv();
            Purchase freepassPurchase = null;
            boolean bFreePassport = false;

            // フリーパスポートを所有していれば記録する
            freepassPurchase = inventory.getPurchase(InAppBillingConstant.getSKUFreePassport(sEnv));
            bFreePassport = (freepassPurchase != null && verifyDeveloperPayload(freepassPurchase));
            if (bFreePassport == true) {
                m_aPurchase.put(InAppBillingConstant.getSKUFreePassport(sEnv), freepassPurchase);
            }
        }
    };

    // コールバック：課金アイテム購入の結果情報を取得
    static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
            = new IabHelper.OnIabPurchaseFinishedListener() {
        // Failures and failed payload checks send the response code to native code. A successful
        // coin purchase is consumed at once, and native code only learns of the success when
        // consumption finishes.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // 購入に失敗した
            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                RalveDexInAppPurchaseNative.failure(result.getResponse());
            } // 購入ペイロードを検証することで、正当な購入か確認
            else if (!verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                RalveDexInAppPurchaseNative.failure(result.getResponse());
            } else {

                String sEnv = RalveDexPlatformUtilNative.getServerEnv();
                // The coin SKU set is looked up for the current server environment; a purchase
                // matching any of the seven is consumed.
                if (purchase.getSku().equals(InAppBillingConstant.get5Coins(sEnv))
                        || purchase.getSku().equals(InAppBillingConstant.get30Coins(sEnv))
                        || purchase.getSku().equals(InAppBillingConstant.get60Coins(sEnv))
                        || purchase.getSku().equals(InAppBillingConstant.get140Coins(sEnv))
                        || purchase.getSku().equals(InAppBillingConstant.get300Coins(sEnv))
                        || purchase.getSku().equals(InAppBillingConstant.get420Coins(sEnv))
                        || purchase.getSku().equals(InAppBillingConstant.get1000Coins(sEnv))) {
                    // 購入したコインアイテムを即時消費
                    m_oHelper.consumeAsync(purchase, mConsumeFinishedListener);
                }
            }
        }
    };

    // コールバック：消費アイテム消費の結果情報を取得
    static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener
            = new IabHelper.OnConsumeFinishedListener() {
        // On success native code receives the purchase's original JSON and signature; on failure,
        // the response code.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (result.isSuccess()) {
                // 購入データと署名をネイティブ側へ通知
                RalveDexInAppPurchaseNative.success(purchase.getOriginalJson(), purchase.getSignature());
            } else {
                complain("Error while consuming: " + result);
                RalveDexInAppPurchaseNative.failure(result.getResponse());
            }
        }
    };

    // ヘルパーメソッド
    static void complain(String message) {
        // Errors are shown in a dialog only when the current server environment has debug enabled;
        // otherwise they are dropped.
        String sEnv = RalveDexPlatformUtilNative.getServerEnv();
        if (InAppBillingConstant.getDebug(sEnv)) {
            alert("Error: " + message);
        }
    }

    static void alert(String message) {
        // A plain message dialog on the last activity's context, with one OK button that only
        // dismisses it.
        AlertDialog.Builder bld = new AlertDialog.Builder(oLastContext);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        bld.create().show();
    }

    public static boolean canMakePayments() {
        // False until the setup started by addTransactionObserver succeeds.
        return m_bCanMakePayments;
    }

    /**
     * True only when the map holds a non-null purchase for the SKU.
     */
    public static boolean getIsPurchase(String sProductID) {

        boolean bResult = false;
        if (m_aPurchase.containsKey(sProductID)) {
            Purchase goods = m_aPurchase.get(sProductID);
            if (goods != null) {
                bResult = true;
            }
        }
        return bResult;
    }

    // 購入レシートデータ
    public static String getPurchaseData(String sProductID) {
        // Returns the empty string when the product is not recorded as owned; getPurchaseSignature
        // follows the same rule.
        String data = "";
        if (getIsPurchase(sProductID)) {
            Purchase goods = m_aPurchase.get(sProductID);
            data = goods.getOriginalJson();
        }
        return data;
    }

    // 購入レシートの署名
    public static String getPurchaseSignature(String sProductID) {
        String sig = "";
        if (getIsPurchase(sProductID)) {
            Purchase goods = m_aPurchase.get(sProductID);
            sig = goods.getSignature();
        }
        return sig;
    }

    /**
     * The helper claims results of its own purchase flow; anything it does not handle goes to the
     * default handling. Requires m_oHelper to be set.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Google PlayからのActivity復帰を良きに計らう
        if (!m_oHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The field is cleared after disposing so a later addTransactionObserver call builds a
        // fresh helper.
        super.onDestroy();

        // Google Playとの接続を解除する
        if (m_oHelper != null) {
            m_oHelper.dispose();
        }
        m_oHelper = null;
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getSugotokuID() {
        return m_sSugotokuID;
    }

    public static void startMail(String sTo, String sCC, String sTitle,
            String sBody) {
        // sTo becomes the mailto recipient; ACTION_SENDTO with a mailto URI targets mail apps.
        Uri uri = Uri.parse("mailto:" + sTo);
        Intent i = new Intent(Intent.ACTION_SENDTO, uri);
        i.putExtra(Intent.EXTRA_CC, sCC);
        i.putExtra(Intent.EXTRA_SUBJECT, sTitle);
        i.putExtra(Intent.EXTRA_TEXT, sBody);
        // メールソフトを起動する
        oLastContext.startActivity(i);
    }

    public static String getPushKey() {
        return m_sPushKey;
    }

    public static void setPushKey(String value) {
        m_sPushKey = value;
    }

    /**
     * Schedules a one-shot broadcast to LocalNotificationReceiver interval seconds from now, e.g.
     * 3600 fires in one hour; RTC_WAKEUP wakes the device. Reusing a tag replaces a pending
     * notification, since getPendingIntent then returns the same PendingIntent with updated
     * extras.
     */
    public static void showLocalNotification(String value, int interval, int tag) {
        PendingIntent pendingIntent = getPendingIntent(value, tag);

        // 現在時間からinterval秒後を設定
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, interval);

        // アラームを設定する
        AlarmManager am =
                (AlarmManager) oLastActivity.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP,
                calendar.getTimeInMillis(),
                pendingIntent);
    }

    /**
     * The message is null here, yet cancel still matches the scheduled alarm because PendingIntent
     * matching ignores extras and depends on the receiver and the tag used as request code.
     */
    public static void cancelLocalNotification(int tag) {
        PendingIntent pendingIntent = getPendingIntent(null, tag);

        // アラームを解除する
        AlarmManager am =
                (AlarmManager) oLastActivity.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
    }

    /**
     * tag is both the request code that keeps alarms apart and the notification_id extra.
     */
    private static PendingIntent getPendingIntent(String value, int tag) {
        Intent intent = new Intent(oLastActivity.getApplicationContext(), LocalNotificationReceiver.class);
        intent.putExtra("notification_id", tag);
        intent.putExtra("message", value);

        return PendingIntent.getBroadcast(oLastActivity, tag, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * No-op before the first onCreate.
     */
    public static void finishActivity() {
        if (oLastActivity != null) {
            oLastActivity.finish();
        }
    }

    /**
     * No-op before the first onCreate.
     */
    public static void activityMoveTaskToBack() {
        if (oLastActivity != null) {
            oLastActivity.moveTaskToBack(true);
        }
    }

    /**
     * Sends only when a promotionId file exists under the .xaid_sdk directory in app storage;
     * otherwise nothing happens.
     */
    public static void sendAppOpenData(String sUID) {
        File file = new File(oLastActivity.getFilesDir() + "/.xaid_sdk", "promotionId");
        if (file.exists()) {
            XaidConversion.sendAppOpenData(oLastActivity, "cloud.almemex.jp/", sUID);
        }
    }

    /**
     * Same promotionId file condition as sendAppOpenData.
     */
    public static void sendAppCloseData(String sUID) {
        File file = new File(oLastActivity.getFilesDir() + "/.xaid_sdk", "promotionId");
        if (file.exists()) {
            XaidConversion.sendAppCloseData(oLastActivity, "cloud.almemex.jp/", sUID);
        }
    }

    /**
     * Same promotionId file condition as sendAppOpenData, with the event name passed through.
     */
    public static void sendAppEventData(String sUID, String sEvent) {
        File file = new File(oLastActivity.getFilesDir() + "/.xaid_sdk", "promotionId");
        if (file.exists()) {
            XaidConversion.sendAppEventData(oLastActivity, "cloud.almemex.jp/", sUID, sEvent);
        }
    }

    public static void sendConversionData(
            String sSchema, // スキーマ
            String sPID, // 個体識別子
            String sCID, // キャンペーンID
            String sUID, // ユニークID
            String sFree,
            int nAmount1, // プレミアムポイント
            int nAmount2 // フリーポイント
    ) {
        if (sSchema.equals("")) {
            sSchema = oLastActivity.getPackageName() + "://";
        }

        String sAmount1 = String.valueOf(nAmount1);
        String sAmount2 = String.valueOf(nAmount2);

        XaidConversion.sendConversionData(
                oLastActivity,
                sSchema,
                "www.almemex.jp/r/",
                sPID,
                sCID,
                sUID,
                sFree,
                sAmount1,
                sAmount2
                );
    }

    /**
     * Records a charge stamped with the current time as yyyyMMddHHmmss, only when the promotionId
     * file exists.
     */
    public static void registChargeData(
            String sCID, // キャンペーンID
            String sUID, // ユニークID
            String sFree,
            int nAmount1, // プレミアムポイント
            int nAmount2 // フリーポイント
            ) {
        File file = new File(oLastActivity.getFilesDir() + "/.xaid_sdk", "promotionId");
        if (file.exists()) {
            String sAmount1 = String.valueOf(nAmount1);
            String sAmount2 = String.valueOf(nAmount2);

            // 現在日時を取得
            TimeZone.setDefault(TimeZone.getTimeZone("JST"));
            // The default time zone was just switched process-wide to JST, so this timestamp and
            // later date calls anywhere in the process use it.
            java.sql.Date date = new java.sql.Date(System.currentTimeMillis());
            // 表示形式を設定
            SimpleDateFormat dateFormater = new SimpleDateFormat("yyyyMMddHHmmss");
            String sDate = dateFormater.format(date);

            XaidConversion.registChargeData(
                    oLastActivity,
                    sCID,
                    sUID,
                    sFree,
                    sAmount1,
                    sAmount2,
                    sDate
                    );
        }
    }

    /**
     * Created once and persisted through native code; an empty string from loadUUID means none is
     * stored yet, so a random one is made and saved.
     */
    public static String getUUID() {
        String sUUID = RalveDexPlatformUtilNative.loadUUID();
        if (sUUID.equals("")) {
            sUUID = UUID.randomUUID().toString();
            RalveDexPlatformUtilNative.saveUUID(sUUID);
        }
        return sUUID;
    }

    // 現在の日付を取得
    public static long getCurrentUnixTime() {
        long l = 0;
        try {
            Calendar cal = Calendar.getInstance();
            TimeZone jst = TimeZone.getTimeZone("JST");
            cal.setTimeZone(jst);
            // getTimeInMillis is epoch-based whatever the calendar's zone; dividing by 1000 gives
            // seconds, then the fixed 60*60*9 = 32400 second offset is subtracted. Any exception
            // leaves 0.
            l = cal.getTimeInMillis() / 1000 - 60 * 60 * 9;
        } catch (Exception e) {
        }
        return l;
    }

    // 文字列をlongに変換
    public static long getUnixTime(String sDate) {
        long l = 0;
        try {
            // Parses text shaped like yyyy/MM/dd HH:mm in the default time zone; text that does
            // not match leaves the result 0.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            java.util.Date date = sdf.parse(sDate);
            l = date.getTime() / 1000 - 60 * 60 * 9;
        } catch (Exception e) {
        }
        return l;

    }

}
