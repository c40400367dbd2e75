package jp.almemex;

/**
 * 定数保持クラス
 * 
 */
public class Constants {
	
	/** タイムアウト(ミリ秒) */
	protected static final int CONNECT_TIMEOUT = 3000;
	protected static final int READ_TIMEOUT    = 3000;
	protected static final int READ_BUFFER_SIZE = 512;
	
	/** 非同期送信用タイムアウト(ミリ秒) */
	protected static final int ASYNC_CONNECT_TIMEOUT = 1000 * 10;
	protected static final int ASYNC_READ_TIMEOUT = 1000 * 10;
	
	/** 送信データ数 一度に送信するファイル数を指定する */
	protected static final int SENDFILES_PER_TIME = 10;
	
	/**
	 * 定数: バージョン
	 */
	protected static final String VERSION = "3.1";

	/**
	 * 定数: 作成するファイルのエンコード
	 */
	protected static final String FILE_ENCODING = "UTF-8";

	
	/**
	 * URLエンコード
	 */
	protected static final String URL_ENCODING = "UTF-8";

	/**
	 * 定数: 作成するファイルのディレクトリ名
	 */
	protected static final String XAID_SDK_DIR = ".xaid_sdk";

	/**
	 * 定数: APPOpenIDのサーバ送信先URL
	 */
	protected static final String SUFFIX_OPEN_URL = "app_open.php";

	/**
	 * 定数: APPCloseのサーバ送信先URL
	 */
	protected static final String SUFFIX_CLOSE_URL = "app_close.php";

	/**
	 * 定数: 計測風景データURL
	 */
	protected static final String SUFFIX_EVENT_URL = "app_event.php";

	/**
	 * 定数: ポイントエクスチェンジURL xstを除いたxaidドメインからのURL
	 */
	protected static final String SUFFIX_CHARGE_URL = "add.php";

	/**
	 * 定数: チェック先URL xstを除いたxaidドメインからのURL
	 */
	protected static final String SUFFIX_CHECK_URL = "p.php";

	/**
	 * 定数: コンバージョン計測URL xstを除いたxaidドメインからのURL
	 */
	protected static final String SUFFIX_PINGBACK_URL = "k.php";

}
