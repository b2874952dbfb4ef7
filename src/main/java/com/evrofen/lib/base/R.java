package com.evrofen.lib.base;

public final class R {

	/**
	 * ドローアブル
	 */
	public static final class drawable {
		/**
		 * 白で反転色（青）のアウトライン
		 */
		public static final int btn_frame_white_blue_selector = 0x7f02005c;
	}
	
	/**
	 * 識別子
	 */
	public static final class id {
		/**
		 * overlayer
		 */
		public static final int loOverlay = 0x7f090054;
		/**
		 * 円形プログレスバー
		 */
		public static final int pgbCircle = 0x7f090055;
		/**
		 * プログレスダイアログ：OKボタン
		 */
		public static final int btnProgressOK = 0x7f0900ef;
		/**
		 * プログレスダイアログ：キャンセルボタン
		 */
		public static final int btnProgressCancel = 0x7f0900f0;
		/**
		 * プログレスダイアログ：プログレスバー
		 */
		public static final int pgbProgress = 0x7f0900ed;
		/**
		 * プログレスダイアログ：メッセージテキスト
		 */
		public static final int txtProgressMsg = 0x7f0900ec;
		/**
		 * プログレスダイアログ：タイトルテキスト
		 */
		public static final int txtProgressTitle = 0x7f0900eb;
		/**
		 * リストオーバーレイ用のリストビュー
		 */
		public static final int listOverlay = 0x7f0900ee;
	}
	
	/**
	 * スタイル
	 */
	public static final class style {
		/**
		 * オーバーレイ内ボタン
		 */
		public static final int OverlayBtnStyle = 0x7f060007;
	}
	
	public static final class layout {
		
		/**
		 * オーバーレイ
		 */
		public static final int overlayer = 0x7f030034;
		/**
		 * オーバーレイリストアイテム
		 */
		public static final int overlayer_list_item = 0x7f030035;
	}

}
