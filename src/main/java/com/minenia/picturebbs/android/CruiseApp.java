/*
 * Application-wide state holder: onCreate restores saved login, book, scope and setting values
 * from the default SharedPreferences into package-visible fields, then builds a Volley request
 * queue and image loader, initializes the Universal Image Loader singleton, prepares two picture
 * folders and records screen density and size. Other classes read and change these fields
 * directly, then call the save methods, each of which writes only its own group of keys and
 * commits. Because load() reads through sp, sp must be assigned first, as onCreate does.
 * getTracker lazily creates and caches Google Analytics trackers.
 */
package com.minenia.picturebbs.android;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.evrofen.lib.base.FormatUtils326;
import com.evrofen.lib.base.Log;
import com.evrofen.lib.base.MediaUtils326;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

public class CruiseApp extends Application {

	public static int GENERAL_TRACKER = 0;
    /** 専用トラッカー */
    public enum TrackerName {
        APP_TRACKER,       // アプリ毎のトラッカー
        GLOBAL_TRACKER,    // 全ての Google アナリティクスを対象とした全社用トラッカー
        ECOMMERCE_TRACKER, // eCommerce のトラッキングのみに使用するトラッカー
    }
    /** Google Analytics Tracking ID */
    private final static String PROPERTY_ID = CruiseConfig.TRACKING_ID;
    /** Google Analytics Tracker 一覧 */
    /* シングルトンの Tracker インスタンス */
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
    /* Tracker 取得用メソッド */
    synchronized public Tracker getTracker(TrackerName trackerId) {
        // Synchronized, so two threads cannot both create a tracker for the same name; each name
        // gets one tracker on first request and the cached one afterwards. APP_TRACKER uses the
        // tracking ID, GLOBAL_TRACKER its XML resource, and any other name falls through to the
        // e-commerce resource.
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t;
            if (trackerId == TrackerName.APP_TRACKER) {
                t = analytics.newTracker(PROPERTY_ID);
            } else if (trackerId == TrackerName.GLOBAL_TRACKER) {
                t = analytics.newTracker(R.xml.global_tracker);
            } else {
                t = analytics.newTracker(R.xml.ecommerce_tracker);
            }
            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }
    /** Volley処理Queue */
    RequestQueue rqueue;
    /**
     * Built in onCreate; the loader sends its requests through rqueue, which is started before the
     * loader is created.
     */
    ImageLoader volleyImageLoader;
    /** ログイン維持 パラメータ */
	String mineniaId;
	/**
	 * These login fields and mineniaId are restored by load() and written back together by
	 * saveLogin(); token is also replaced by saveToken and saveBook.
	 */
	int themeId;
	String token;
	String loginId;
	boolean loginIniFlag;
	/** 最終DB更新時刻 */
	long lastUpdate;
	/** ブックID保存 パラメータ */
	int shareBookId;
	/**
	 * shareBookId and this ID are persisted by saveBook; load() defaults both to 0 when nothing
	 * has been saved.
	 */
	int lMarkBookId;
	/** 保存用ディレクトリ */
	File appPictDir;
	/**
	 * Both are set in onCreate: appPictDir is the app-specific Pictures folder, and pubPictDir is
	 * a CRUISE_DIR folder under the shared Pictures folder.
	 */
	File pubPictDir;
	/** 画面サイズ */
	Point displaySize;
	/**
	 * Display scale factor; for example, 2.0 means one dp is two pixels.
	 */
	float density;
	/** 設定パラメータ */
	boolean wifiOnPos;
	/**
	 * These setting values are read by load(); in this class only locMarkCheck is written back, by
	 * saveLocMark.
	 */
	boolean continuousPos;
	boolean saveScope;
	float scopeIni;
	float scopeStd;
	float scopeLongTap;
	float mapScaleView;
	float mapScaleShare;
	boolean locMarkCheck;
	int myPageCurrent;
	/** 最終スコープ保存 */
	double saveLat;
	/**
	 * Persisted by saveScope as text, so load() parses them back, defaulting to 0, 0 and 180.
	 */
	double saveLng;
	double saveDegree;
	/** Preferences */
	SharedPreferences sp;
	/** Parameter Keys */
	private final static String PF_LOGIN_INI = "login_ini";
	/**
	 * The stored key text, not the constant name, identifies each saved value; this one is
	 * "linver_id". Renaming any key string leaves values saved under the old key unread.
	 */
	private final static String PF_MINENIA_ID = "linver_id";
	private final static String PF_THEME_ID = "theme_id";
	private final static String PF_TOKEN = "token";
	private final static String PF_LOGIN_ID = "login_id";
	private final static String PF_CRUISE_LAST_UPDATE = "last_update";
	private final static String PF_SHARE_BOOK_ID = "share_book_id";
	private final static String PF_LMARK_BOOK_ID = "lmark_book_id";
	private final static String PF_SCOPE_STD = "scope_std";
	private final static String PF_SCOPE_LONGTAP = "scope_longtap";
	private final static String PF_SCOPE_INI = "scope_ini";
	private final static String PF_WIFI_POS = "setting_wifi_pos";
	private final static String PF_CONTINUOUS_POS = "setting_continuous_pos";
	private final static String PF_LAST_LATITUDE = "last_latitude";
	private final static String PF_LAST_LONGITUDE = "last_longitude";
	private final static String PF_LAST_DEGREE = "last_degree";
	private final static String PF_SAVE_SCOPE = "setting_save_scope";
	private final static String PF_MAP_SCALE_VIEW = "map_view";
	private final static String PF_MAP_SCALE_SHARE = "map_share";
	private final static String PF_LOCATION_MARK_CHECK = "locMarkCheck";
	/**
	 * Package-visible, unlike the other keys, so other classes in this package can refer to it.
	 */
	final static String PF_MYPAGE_CURRENT = "my_page_current";
	
	/** Cruiseディレクトリ */
	static final String CRUISE_DIR = "PictureBoard";

	@Override
	public void onCreate() {
		super.onCreate();
		
		/*
		 * 以下はMenuボタンを表示させるためのコード
		 * (端末のメニューキー有無フラグをリフレクションで無効化)
		 */
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			// If the private field does not exist on this Android version or access is refused,
			// the exception is only printed and startup continues with the real flag.
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");

			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {
			// Ignore
			ex.printStackTrace();
		}

		// sp must be set before load(), which reads every field through it.
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		load();
		/*
		 * RequestQueue(Cache cache, Network network, int threadPoolSize);
		 * BasicNetwork(HttpStack httpStack);
		 */
		DiskBasedCache cache = new DiskBasedCache(this.getCacheDir(),
				64 * 1024 * 1024);
		// 64 * 1024 * 1024 = 67,108,864 bytes of disk cache under getCacheDir(); the queue runs 5
		// network threads over HurlStack.
		rqueue = new RequestQueue(cache, new BasicNetwork(new HurlStack()), 5);
		rqueue.start(); // インスタンス生成時に1度だけ実行すれば良い
		// Volley's ImageLoader first asks the LruImageCache for a bitmap and issues a request
		// through rqueue only on a miss.
		volleyImageLoader = new ImageLoader(rqueue, new LruImageCache());
		
		/*
		 * sdcard/Android/data/{パッケージ}/files/Pictures 
		 */
		appPictDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		
		/* ディレクトリ作成 */
		if(appPictDir.mkdirs() || appPictDir.isDirectory()){
			// getExternalFilesDir has usually made the directory already, so mkdirs() alone would
			// skip the marker. createNomedia leaves an existing marker as it is.
			MediaUtils326.createNomedia(appPictDir);
		}

		/* Pictures直下にわかりやすい作業用途のアプリフォルダを作成 */
		pubPictDir = new File(new StringBuilder().append(
			Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES).getPath())
			.append(File.separator).append(CRUISE_DIR).toString());
		// The result is ignored; when the folder already exists, mkdirs() returns false and
		// nothing changes.
		pubPictDir.mkdirs();
		
		// ImageLoader 初期化
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.considerExifParams(false)
				.cacheInMemory(true)
				.cacheOnDisc(false) // ファイルI/O保存は使わない
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		
		// Uses 5 threads, an LRU memory cache of 2 * 1024 * 1024 = 2,097,152 bytes, and one
		// decoded size per image URI. The options keep images in memory only, subsample by powers
		// of two, and decode as RGB_565 at 2 bytes per pixel, so a 1000x1000 image takes 2,000,000
		// bytes instead of 4,000,000 for ARGB_8888.
		ImageLoaderConfiguration configuration = new ImageLoaderConfiguration
        		.Builder(getApplicationContext())
        		.threadPoolSize(5)
        		.denyCacheImageMultipleSizesInMemory()
        		.memoryCache(new LruMemoryCache(2 * 1024 * 1024))
        		.defaultDisplayImageOptions(options)
        		.build();

		// This must run before other code displays images through ImageLoader.getInstance().
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(configuration);

		density = getResources().getDisplayMetrics().density;
		
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		displaySize = new Point();
		// getSize fills displaySize with the default display's width and height in pixels.
		disp.getSize(displaySize);
	}
	
	/**
	 * Absent keys fall back to defaults: null for the ID strings, 0 for IDs, counters and
	 * lastUpdate, and true only for wifiOnPos. Scope and map values are stored as strings, so
	 * their defaults are CruiseConfig constants turned to text; for example, SCOPE_DISTANCE_STD
	 * becomes "10000.0" and parses back to 10000.0f.
	 */
	public void load() {
		mineniaId = sp.getString(PF_MINENIA_ID, null);
		themeId = sp.getInt(PF_THEME_ID, 0);
		token = sp.getString(PF_TOKEN, null);
		loginId = sp.getString(PF_LOGIN_ID, null);
		loginIniFlag = sp.getBoolean(PF_LOGIN_INI, false);
		lastUpdate = sp.getLong(PF_CRUISE_LAST_UPDATE, 0);
		shareBookId = sp.getInt(PF_SHARE_BOOK_ID, 0);
		lMarkBookId = sp.getInt(PF_LMARK_BOOK_ID, 0);
		wifiOnPos = sp.getBoolean(PF_WIFI_POS, true);
		continuousPos = sp.getBoolean(PF_CONTINUOUS_POS, false);
		saveScope = sp.getBoolean(PF_SAVE_SCOPE, false);
		saveLat = Double.parseDouble(sp.getString(PF_LAST_LATITUDE, "0"));
		saveLng = Double.parseDouble(sp.getString(PF_LAST_LONGITUDE, "0"));
		saveDegree = Double.parseDouble(sp.getString(PF_LAST_DEGREE, "180"));
		scopeIni = Float.parseFloat(sp.getString(PF_SCOPE_INI, String.valueOf(CruiseConfig.SCOPE_DISTANCE_INI)));
		scopeStd = Float.parseFloat(sp.getString(PF_SCOPE_STD, String.valueOf(CruiseConfig.SCOPE_DISTANCE_STD)));
		scopeLongTap = Float.parseFloat(sp.getString(PF_SCOPE_LONGTAP, String.valueOf(CruiseConfig.SCOPE_DISTANCE_LONGTAP)));
		mapScaleView = Float.parseFloat(sp.getString(PF_MAP_SCALE_VIEW, String.valueOf(CruiseConfig.SCOPE_DISTANCE_VIEW)));
		mapScaleShare = Float.parseFloat(sp.getString(PF_MAP_SCALE_SHARE, String.valueOf(CruiseConfig.SCOPE_DISTANCE_SHARE)));
		locMarkCheck = sp.getBoolean(PF_LOCATION_MARK_CHECK, false);
		myPageCurrent = sp.getInt(PF_MYPAGE_CURRENT, 0);
	}
	
	/** Tokenだけ差し替え */
	public void saveToken(String token, int errCd ){
		// An update of 0 fails the update > 0 test, so lastUpdate and its key stay unchanged.
		saveToken(token, errCd, 0);
	}
	
	/** Tokenだけ差し替え(前回更新時刻) */
	public void saveToken(String token, int errCd, long update){
		// For -3, nothing is saved, not even a non-empty token.
		if(errCd == -3){ // token error
			/*
			 * token error の場合はユーザ情報使ってリトライする
			 * そのために、MainActivityに戻す（再ログインする）
			 */
			Intent intent = new Intent(getApplicationContext(),
					MainActivity.class);
			// NEW_TASK is required because the start comes from the Application context rather
			// than an Activity; CLEAR_TOP drops activities above an existing MainActivity.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			
		}else if( !TextUtils.isEmpty(token) ){
			// A null or empty token writes nothing, so the stored token survives a reply that
			// carries none.
			SharedPreferences.Editor ep = sp.edit();
			
			this.token = token;
			ep.putString(PF_TOKEN, this.token);
			
			// Only a positive timestamp replaces lastUpdate.
			if(update > 0){
				lastUpdate = update;
				ep.putLong(PF_CRUISE_LAST_UPDATE, lastUpdate);
				
				Log.d("CruiseApp Save", FormatUtils326.strMatchLongDateTime(lastUpdate));
			}
			
			// commit() writes synchronously and returns after storing; every save method here uses
			// it.
			ep.commit();
		}
	}
	
	/** init時の場合はこちらを呼び出す(Login時) */
	public void saveLogin(){
		// Writes the login fields as the caller set them; the token is skipped when empty so that
		// a saved token is kept.
		SharedPreferences.Editor ep = sp.edit();
		ep.putString(PF_MINENIA_ID, mineniaId);
		ep.putInt(PF_THEME_ID, themeId);
		if(!TextUtils.isEmpty(token)) ep.putString(PF_TOKEN, token);
		ep.putString(PF_LOGIN_ID, loginId);
		ep.putBoolean(PF_LOGIN_INI, loginIniFlag);
		ep.commit();
	}
	
	/** init時 */
	public void saveBook(String token, int shareBookId, int lMarkBookId){
		
		this.shareBookId = shareBookId;
		this.lMarkBookId = lMarkBookId;
		// An empty token argument keeps the current token, which is still written back below.
		if(!TextUtils.isEmpty(token)) this.token = token;
		
		SharedPreferences.Editor ep = sp.edit();
		ep.putString(PF_TOKEN, this.token);
		ep.putInt(PF_SHARE_BOOK_ID, this.shareBookId);
		ep.putInt(PF_LMARK_BOOK_ID, this.lMarkBookId);
		ep.commit();
	}
	
	/** Scope変化時に保存 */
	public void saveScope(double lat, double lng, double degree){
		// Updates memory and storage together; String.valueOf text such as "35.6" is what load()
		// parses back.
		saveLat = lat;
		saveLng = lng;
		saveDegree = degree;
		
		SharedPreferences.Editor ep = sp.edit();
		ep.putString(PF_LAST_LATITUDE, String.valueOf(lat));
		ep.putString(PF_LAST_LONGITUDE, String.valueOf(lng));
		ep.putString(PF_LAST_DEGREE, String.valueOf(degree));
		ep.commit();
	}
	
	/** ノーマルリスト表示/ロケーションマークリスト表示を保存 */
	public void saveLocMark(){
		SharedPreferences.Editor ep = sp.edit();
		ep.putBoolean(PF_LOCATION_MARK_CHECK, locMarkCheck);
		ep.commit();
	}
	
	/** MyPageのタブ位置を保存 */
	public void saveMyPage(int page){
		SharedPreferences.Editor ep = sp.edit();
		ep.putInt(PF_MYPAGE_CURRENT, page);
		ep.commit();
	}
	
	/**
	 * 指定サービスの稼働確認
	 * 
	 * @param serviceName 最後がClassNameであること
	 * @return 稼働の有無
	 */
	boolean isServiceRunning(String serviceName) {
		String serviceClassName;
		ActivityManager manager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
		// Integer.MAX_VALUE puts no limit on the returned list. The comparison uses the
		// package-qualified name from getClassName, so serviceName must be in the form
		// Class.getName() returns.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			serviceClassName = service.service.getClassName();
			if (serviceName.equals( serviceClassName ) ) {
				return true;
			}
		}
		return false;
	}
}
