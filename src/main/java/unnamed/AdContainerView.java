/*
 * Hosts the game view together with one banner ad, and picks the ad network by device language:
 * Japanese uses an adstir view, and every other language uses an AdMob view. The constructor
 * derives a scale factor from the screen width and sizes the banner with it. It builds only the
 * chosen ad container and adds just the game view to the frame. localeMode is fixed in the
 * constructor and routes each later call. showAd and hideAd attach or detach the container through
 * the handler, guarded by the shown flags.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.openfeint.api.R;

import jp.evnoto.android.sarunpa1free.Sarunpa1Activity;

public final class AdContainerView extends FrameLayout implements HudController,
		AdListener {

	/**
	 * AdMobモード。
	 */
	private final int ADMOB_MODE = 0;

	/**
	 * adstirモード。
	 */
	private final int ADSTIR_MODE = 1;

	/**
	 * Androidのアクティビティ。
	 */
	private Sarunpa1Activity activity;

	/**
	 * ハンドラ。
	 */
	Handler handler;

	/**
	 * AdMobを利用するViewグループ。
	 */
	LinearLayout admobContainer;

	/**
	 * adstirを利用するViewグループ。
	 */
	LinearLayout adstirContainer;

	/**
	 * AdMobのビュー。
	 */
	AdView admobView;

	/**
	 * AdMobを表示したか。
	 */
	boolean admobShown;

	/**
	 * adstirを表示したか。
	 */
	boolean adstirShown;

	/**
	 * 表示されるadstirバナーの幅。
	 */
	int adstirWidth;

	/**
	 * 表示されるadstirバナーの高さ。
	 */
	int adstirHeight;

	/**
	 * 表示されるadstirバナーの上の高さ。
	 */
	int adstirTopOffset;

	/**
	 * adstirのView。
	 */
	private AdstirView adstirView;

	/**
	 * 表示されるAdMobバナーの高さ。
	 */
	int admobHeight;

	/**
	 * 表示されるAdMobバナーの上の高さ。
	 */
	int admobTopOffset;

	/**
	 * AdMobのサイズ。
	 */
	private AdSize adSize;

	/**
	 * ゲームのView。
	 */
	GameView gameView;

	/**
	 * レイアウトの幅？
	 */
	private int layoutWidth;

	/**
	 * スクリーンの幅。
	 */
	private int screenWidth;

	/**
	 * スクリーンの高さ。
	 */
	private int screenHeight;

	/**
	 * デバイスの密度？
	 */
	private double density;

	/**
	 * 現在のロケール設定。
	 */
	private String language;

	/**
	 * localeMode 現在のロケール設定対応するADロード処理。
	 */
	private int localeMode;

	/**
	 * 広告を表示する状態か。
	 */
	private boolean adsEnabled;

	/**
	 * 何もしない。
	 */
	public static void doNothing() {
	}

	/**
	 * リソースなど資源を開放する処理。
	 */
	public final void release() {
		activity = null;
		if (gameView != null) {
			// The game view is paused before it is released, then dropped, so getGameView returns
			// null afterwards.
			gameView.pause(false);
			gameView.release();
			gameView = null;
		}
	}

	/**
	 * コンストラクタ。
	 * 
	 * @param activity
	 *            アクティビティ。
	 */
	public AdContainerView(Sarunpa1Activity activity) {
		// The view is built on the application context, not on the activity itself.
		super(activity.getApplication());
		this.activity = activity;

		// The Handler binds to the Looper of the constructing thread, and every view change in
		// showAd and hideAd is posted to it.
		handler = new Handler();

		ApkIntegrityChecker checker = new ApkIntegrityChecker();
		checker.checkApk(this.activity);
		// When the checker reports tampering, the flag is true and the game view is asked to stop
		// further down.
		adsEnabled = checker.isTampered();

		// スクリーンサイズの取得。
		WindowManager windowManager = (WindowManager) this.activity
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		// Scale factor from screen width, for example 300 gives 0.5, 480 gives 1.0, 720 gives 1.5
		// and 960 gives 2.0; the two widest ranges share the width/480 formula.
		if (screenWidth < 320) {

			density = 0.5;
		} else if ((screenWidth >= 320) && (screenWidth < 480)) {

			density = 0.67;

		} else if ((screenWidth >= 480) && (screenWidth < 640)) {

			density = 1.0;

		} else if ((screenWidth >= 640) && (screenWidth < 768)) {

			density = screenWidth / 480.0;

		} else if (screenWidth >= 768) {

			density = screenWidth / 480.0;

		}

		// GUIサイズの決定
		layoutWidth = screenWidth;
		// A 76 px banner scaled by density, so a 320 px wide screen gives (int)(0.67*76) = 50.
		admobHeight = (int) (density * 76);
		admobTopOffset = 0;
		adstirWidth = screenWidth;
		adstirHeight = (int) (density * 76);
		adstirTopOffset = 0;

		adSize = AdSize.BANNER;
		// On screens of 768 px or wider the AdMob height is a fixed, unscaled 90, while adstir
		// uses 50*density, e.g. 100 at width 960.
		if (screenWidth >= 768) {
			adSize = AdSize.IAB_LEADERBOARD;
			admobHeight = 90;
			adstirHeight = (int) (50 * density);
		}

		// ゲームビュー初期化
		gameView = new GameView(this.activity, this);
		if (adsEnabled == true) {
			gameView.requestStop();
		}

		// インフレーターオブジェクトの取得
		LayoutInflater packageLayoutInflater = this.activity
				.getLayoutInflater();

		language = this.activity.getResources().getConfiguration().locale
				.getLanguage();
		// Only an exact "ja" language code selects adstir.
		if (language.compareTo("ja") == 0) {

			localeMode = ADSTIR_MODE;

			// Inflated without a parent, so it only joins the frame when showAd adds it.
			adstirContainer = (LinearLayout) packageLayoutInflater.inflate(
					R.layout.adstir, null);
			adstirView = new AdstirView(this.activity, ADSTIR_MODE);
			adstirContainer.addView(adstirView);
			adstirView.runAdapter();

		} else {

			localeMode = ADMOB_MODE;

			admobContainer = (LinearLayout) packageLayoutInflater.inflate(
					R.layout.admob, null);
			admobView = new AdView(this.activity, adSize, "YOUR_ADMOB_PUBLISHER_ID");
			admobView.setAdListener(this);
			admobContainer.addView(admobView);
			AdRequest request = new AdRequest();
			// The emulator is registered as a test device on the request.
			request.addTestDevice(AdRequest.TEST_EMULATOR);
			admobView.loadAd(request);
		
		}
		// Only the game view is attached here, and a container added later by showAd is drawn
		// above it.
		addView(gameView);

		admobShown = false;
		adstirShown = false;

		setFocusable(true);
	}

	/*--------------------------------------------------------------------------
	 * ゲームに関するメソッド
	 *--------------------------------------------------------------------------*/

	/**
	 * 広告の上端オフセットを設定する。
	 */
	public final void setTopOffset(int topOffset) {

		// Only the offset of the active mode changes, and showAd reads it when its posted task
		// runs.
		if (localeMode == ADSTIR_MODE)
		{
			adstirTopOffset = topOffset;
		} else {
			admobTopOffset = topOffset;
		}
	}

	/**
	 * バナー広告の高さを返す。
	 * 
	 * @return バナー広告の高さ。
	 */
	public final int getAdHeight() {

		if (localeMode == ADSTIR_MODE)
		{
			return adstirHeight;
		} else {

			return admobHeight;
		}
	}

	/**
	 * 広告を表示する。
	 */
	public final void showAd() {

		if (localeMode == ADSTIR_MODE)
		{

			// The outer check skips starting a thread, and the check inside repeats it on the
			// handler thread, because two queued tasks could otherwise add the same container
			// twice.
			if (!adstirShown) {

				new Thread(new Runnable() {

					@Override
					public void run() {

						// 別スレッドからはビューを直接操作できないため、
						// ハンドラを使う。
						handler.post(new Runnable() {

							@Override
							public void run() {

								if (!adstirShown) {

									// The left padding follows the board's x offset, and the added
									// height includes the offset, e.g. offset 20 plus height 76
									// gives 96.
									adstirContainer.setPadding(gameView
											.getBoardOffsetX(), adstirTopOffset, 0, 0);
									addView(adstirContainer, adstirWidth,
											adstirTopOffset + adstirHeight);
									adstirShown = true;
								}

							}

						});

					}

				}).start();
			}

		} else {

			if (!admobShown) {

				new Thread(new Runnable() {

					@Override
					public void run() {

						// 別スレッドからはビューを直接操作できないため、
						// ハンドラを使う。
						handler.post(new Runnable() {

							@Override
							public void run() {

								if (!admobShown) {

									admobContainer.setPadding(gameView
											.getBoardOffsetX(), admobTopOffset, 0, 0);
									// Unlike the adstir branch, no explicit width or height is
									// passed here.
									addView(admobContainer);
									admobView.setVisibility(View.VISIBLE);
									admobShown = true;
								}

							}

						});

					}

				}).start();
			}

		}

	}

	/**
	 * 広告を非表示にする。
	 */
	public final void hideAd() {

		// Always queues a task; whether anything is removed is decided by the flag on the handler
		// thread.
		if (localeMode == ADSTIR_MODE)
		{
			new Thread(new Runnable() {

				@Override
				public void run() {

					// 別スレッドからはビューを直接操作できないため、
					// ハンドラを使う。
					handler.post(new Runnable() {

						@Override
						public void run() {

							if (adstirShown) {

								// Clearing the flag lets a later showAd attach the container
								// again.
								adstirShown = false;
								removeView(adstirContainer);
							}

						}

					});

				}

			}).start();

		} else {

			new Thread(new Runnable() {

				@Override
				public void run() {

					// 別スレッドからはビューを直接操作できないため、
					// ハンドラを使う。
					handler.post(new Runnable() {

						@Override
						public void run() {

							if (admobShown) {

								admobShown = false;
								removeView(admobContainer);
							}
							// The AdMob view is hidden even if its container was never shown.
							admobView.setVisibility(View.INVISIBLE);

						}

					});

				}

			}).start();

		}

	}

	/**
	 * ゲームのViewを取得する。
	 * 
	 * @return ゲームのView。
	 */
	public final GameView getGameView() {
		return gameView;
	}

	/*--------------------------------------------------------------------------
	 * AdMobリスナーに関するメソッド
	 *--------------------------------------------------------------------------*/

	/**
	 * 画面から削除された際の処理。
	 */
	@Override
	public final void onDismissScreen(Ad ad) {
	}

	/**
	 * 情報受信に失敗した際の処理。
	 */
	@Override
	public final void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) {
	}

	/**
	 * アプリケーション外に移動する際の処理。
	 */
	@Override
	public final void onLeaveApplication(Ad ad) {
	}

	/**
	 * 画面表示された際の処理。
	 */
	@Override
	public final void onPresentScreen(Ad ad) {
	}

	/**
	 * 情報を受信できた際の処理。
	 */
	@Override
	public final void onReceiveAd(Ad ad) {
	}

	/*--------------------------------------------------------------------------
	 * adstirの操作
	 *--------------------------------------------------------------------------*/

	/**
	 * レジューム処理。
	 */
	public final void resumeAdstir() {
		// In AdMob mode adstirView stays null, so resume, pause and destroy do nothing.
		if (adstirView != null) {
			adstirView.runAdapter();

		}
	}

	/**
	 * 破棄処理。
	 */
	public final void destroyAdstir() {
		if (adstirView != null) {

			new ReportingHelper(activity);
			// Once it is cleared, resumeAdstir and pauseAdstir have no further effect.
			adstirView = null;
		}
	}

	/**
	 * ポーズ処理。
	 */
	public final void pauseAdstir() {
		if (adstirView != null) {
			// Removes the ad views while paused, and resumeAdstir restarts them with runAdapter.
			adstirView.removeAdViews();
		}
	}

}
