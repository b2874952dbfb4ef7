/*
 * Compile-time constants shared across the app: identity and version strings, web page locations,
 * timing, picture naming and sizes, scope and map defaults, message-box colors and medal
 * thresholds. Both update terms evaluate to 1000 * 60 * 5 = 300,000 ms, or five minutes. The
 * SCOPE_DISTANCE values, in meters, supply the defaults read in CruiseApp.load.
 */
package com.minenia.picturebbs.android;

import android.graphics.Color;

/**
 * Cannot be instantiated; the private constructor leaves only static access.
 */
public final class CruiseConfig {
	
	/* -------------------------------------------------------- */
	
	private CruiseConfig(){}
	
	/** ターゲット 本番0/開発1 */
	static final int DEV_FLAG = 0;
	/** アプリID(リソースも含む) */
	static final String APP_ID = "0018";
	/** アプリバージョン(重要なのはメジャーとマイナーバージョン) */
	static final String APP_VER = "1.0.3";
	/** ユーザーエージェント */
	static final String USER_AGENT = "Example PictureBBS/"+APP_VER+" (Android)";
	/** ホスト名とディレクトリ(静的ページ置き場) */
	static final String MY_HOST = "doc.pictureboard.example";
	static final String CRUISE_WEB_DIR = "/0018a/";
	/** WebPage(サイトの言語は設定ファイルで) */
	static final String GUIDE_PAGE_HTML = "guide.html";
	static final String POLICY_PAGE_HTML = "kiyaku.html";
	static final String JA_DIR = "ja";
	static final String ZH_CN_DIR = "zh_cn";
	static final String ZH_TW_DIR = "zh_tw";
	/** WIFI接続リトライ回数 */
	static final int WIFI_RETRY = 1;
	/** 位置情報取得周期(ミリ秒)*/
	static final long LOCATION_UPDATE_TERM = 1000 * 60 * 5;
	/** 位置情報精度 */
	static final float LOCATION_UPDATE_ACURACY = 200.0f;
	/** NULL time */
	static final long NULL_TIME = -1;
	/** Data reflash term(millisecond) */
	static final long DB_UPDATE_TERM = 1000 * 60 * 5;
	/** ThemeのLineverID */
	static final String CRUISE_MINENIA_ID = "L00181dzb3sup41kkj4j";
	/**
	 * Each book ID pairs with the ID string just above it.
	 */
	static final int CRUISE_BOOK_ID = 1;
	static final String CRUISE_MARK_MINENIA_ID = "L001816pb3t30h1kkjm6";
	static final int CRUISE_MARK_BOOK_ID = 1;
	/** Chip Type(pattern) */
	static final String CHIP_TYPE = "00180001";
	/* APP_IDと連動 */
	static final String THUMBNAIL_S = APP_ID+"small";
	/**
	 * Both thumbnail names are built from APP_ID, giving "0018small" and "0018medium"; changing
	 * APP_ID renames them.
	 */
	static final String THUMBNAIL_M = APP_ID+"medium";
	static final String PICT_ORIGINAL = "original";
	static final String DEV_SMALL_PREFIX = "devs";
	static final String DEV_MEDIUM_PREFIX = "devm";
	static final String CRUISE_MEDIUM_PREFIX = "pictbbs_m_";
	static final String CRUISE_ORG_PREFIX = "pictbbs_";
	/** 共有のタイプ 0Line / 1SNS */
	static final int SHARE_TYPE = 1;
	/** Bitmap保存時の横幅値(Pixel) */
	static final int SHORTWIDTH_PX = 720;
	/** Bitamap縮小時のサイズ(Pixel。縦横同じ) */
	static final int THUMBNAIL_PX = 200;
	/** スコープ初期値(メートル) */
	static final float SCOPE_DISTANCE_INI = 0.0f;
	/** スコープ標準値(メートル) */
	static final float SCOPE_DISTANCE_STD = 10000.0f;
	/** マップ長押し後スコープ標準値(メートル) */
	static final float SCOPE_DISTANCE_LONGTAP = 1000.0f;	
	/** マップ表示スケール(メートル) */
	static final float SCOPE_DISTANCE_VIEW = 10000.0f;
	/** マップ共有スケール(メートル) */
	static final float SCOPE_DISTANCE_SHARE = 10000.0f;	
	/** 最小スコープ範囲(度) */
	static final double SCOPE_DEGREE_MIN = 0.0001d;
	/** BookTmplId */
	static final String CRUISE_SHARE_BOOK_TPL = "00180002";
	/**
	 * CruiseCreateBook recognizes a user's share book and location-mark book by these two template
	 * IDs and creates whichever is missing.
	 */
	static final String CRUISE_LMARK_BOOK_TPL = "00180003";
	/* 以下、カスタムMsgBoxの色設定 */
	static final int COLOR_MSGBOX = Color.parseColor("#FF000000");
	/**
	 * parseColor reads #AARRGGBB; all four colors have alpha FF and are fully opaque.
	 */
	static final int COLOR_MSGBOX_ALERT = Color.parseColor("#FF444444");
	static final int COLOR_MSGBOX_CONFIRM = Color.parseColor("#FF99CC00");
	static final int COLOR_MSGBOX_INFO = Color.parseColor("#FF33B5E5");
	/** メダル閾値 */
	static final int MEDAL_GOLD_LIMIT = 10000;
	/**
	 * The thresholds descend from gold to silver to bronze, each ten times the next.
	 */
	static final int MEDAL_SILVER_LIMIT = 1000;
	static final int MEDAL_BRONZE_LIMIT = 100;
	/** 違法報告文頭 */
	static final String REPORT_NAME = "[セルフィ投稿者]";
	/** Store URL */
	static final String GOOGLE_PLAY_URL = "https://play.google.com/store/apps/details?id=com.minenia.picturebbs.android";
	static final String APP_STORE_URL = "Coming Soon !";
	/** Google Analytics TrackingID */
	static final String TRACKING_ID = "UA-00000000-0";
	/** AdMob UnitID */
	static final String AD_FIN_UNIT_ID = "ca-app-pub-0000000000000000/0000000000"; // インタースティシャル
	
}
