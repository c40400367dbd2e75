/*
 * Maps a server environment name to the in-app billing settings for it. The product ID getters go
 * through byEnv, so only the exact string "release" yields the release IDs. Any other value,
 * including null, yields the IDs with ".dev." in them, and getDebug turns debugging on for exactly
 * those same non-release values.
 */
package jp.jgame.jglove;

/**
 * アプリ内課金の設定値（サーバー環境ごと）
 */
public class InAppBillingConstant {

    // リリース環境の名前（それ以外は開発環境）
    public static final String ENV_RELEASE = "release";

    /**
     * ENV_RELEASE sits on the left of equals, so a null sEnv picks sDevelop instead of throwing;
     * for example, get5Coins(null) gives "jp.jgame.jglove.dev.coin5".
     */
    private static String byEnv(String sEnv, String sRelease, String sDevelop) {
        return ENV_RELEASE.equals(sEnv) ? sRelease : sDevelop;
    }

    // ライセンスキー（発行元のキーはここには置かない：どの環境も空）
    public static String getAPILicenseKey(String sEnv) {
        return "";
    }

    // デバッグログ・エラー表示はリリース環境以外で有効
    public static boolean getDebug(String sEnv) {
        return !ENV_RELEASE.equals(sEnv);
    }

    public static String getSKUFreePassport(String sEnv) {
        return byEnv(sEnv, "jp.jgame.jglove.freepassport", "jp.jgame.jglove.dev.freepassport");
    }

    public static String get5Coins(String sEnv) {
        return byEnv(sEnv, "jp.jgame.jglove.coin5", "jp.jgame.jglove.dev.coin5");
    }

    public static String get30Coins(String sEnv) {
        return byEnv(sEnv, "jp.jgame.jglove.coin30", "jp.jgame.jglove.dev.coin30");
    }

    public static String get60Coins(String sEnv) {
        return byEnv(sEnv, "jp.jgame.jglove.coin60", "jp.jgame.jglove.dev.coin60");
    }

    public static String get140Coins(String sEnv) {
        return byEnv(sEnv, "jp.jgame.jglove.coin140", "jp.jgame.jglove.dev.coin140");
    }

    public static String get300Coins(String sEnv) {
        return byEnv(sEnv, "jp.jgame.jglove.coin300", "jp.jgame.jglove.dev.coin300");
    }

    public static String get420Coins(String sEnv) {
        return byEnv(sEnv, "jp.jgame.jglove.coin420", "jp.jgame.jglove.dev.coin420");
    }

    public static String get1000Coins(String sEnv) {
        return byEnv(sEnv, "jp.jgame.jglove.coin1000", "jp.jgame.jglove.dev.coin1000");
    }
}
