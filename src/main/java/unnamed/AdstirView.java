/*
 * Hosts an ad view supplied by an adapter. The constructor reads the app id from manifest
 * metadata, prepares a WeightFetcher for the spot, and starts initTask on a new thread. InitTask
 * then selects an adapter type on the main handler and calls runAdapter, which hands this view to
 * AdapterBase.handle, and adapters put their view in through ViewUpdater and showAdView. Selection
 * runs again after recordStockOver and whenever the window turns visible, and while attached a
 * scheduler refreshes weights every 30 minutes.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bribefen.adstir.adapters.AdapterBase;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 広告を表示するビューです。
 */
public final class AdstirView extends RelativeLayout {

    public String appId = "";

    /**
     * Passed to AppUtil.appendSuffix to name this spot's preference files.
     */
    final Integer spotNo;

    final Context context;

    private SharedPreferences prefs;

    public WeakReference activityRef;

    public WeakReference viewRef;

	WeightFetcher weightFetcher;

	/** 定期実行用のスケジューラー */
    public ScheduledExecutorService scheduler;

    /**
     * Main Thread のハンドラ
     */
    public final Handler mainHandler = new Handler();

    /**
     * Starts as INVISIBLE so the first change to VISIBLE starts initTask.
     */
    int visibility = View.INVISIBLE;

	/**
	 * @param activity
	 *            メインアクティビティ
	 * @param spotNo
	 *            広告スポットを識別するための番号
	 */
	public AdstirView(Activity activity, Integer spotNo) {
		super(activity);

		this.context = activity;
		this.spotNo = spotNo;
		Log.i("AdstirView", "spotNo = "+ spotNo);

		// AndroidManifest.xmlからappId取得
		try {
		    ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(
	            activity.getPackageName(), PackageManager.GET_META_DATA);
		    Log.i("AdstirViewinfo",appInfo.toString());
            // A missing ADSTIR_APP_ID throws here, leaving appId empty and weightFetcher unset, so
            // the branch below only logs and no init thread starts.
            this.appId = appInfo.metaData.get("ADSTIR_APP_ID").toString();
            Log.i("AdstirView"+appId,appId);

			weightFetcher = new WeightFetcher(activity);
			weightFetcher.setSpotNo(spotNo);
			weightFetcher.setAppId(appId);
			weightFetcher.requestRefresh();
		} catch (Exception e) {
			Log.e("AdstirView","Exception", e);
		}

		if (!"".equals(appId)) {
			activityRef = new WeakReference(activity);
			this.viewRef = new WeakReference(this);
			new Thread(initTask).start();

			this.setHorizontalScrollBarEnabled(false);
			this.setVerticalScrollBarEnabled(false);
		} else {
			Log.e("AdstirView", "you need setting ADSTIR_APP_ID for AndroidManifest.xml.");
		}
	}

    /**
     * 初期化処理
     */
    private Runnable initTask = new InitTask(this);

    /**
     * 選択されたアダプター種別
     * nullの場合はアダプターを実行しない
     */
    String adapterType = null;

	/**
	 * 選択されたアダプターを実行します。
	 */
	public final void runAdapter() {
	    // 0 is View.VISIBLE: this records the view as visible and, if the stored visibility
	    // differed, starts initTask on a new thread.
	    this.onWindowVisibilityChanged(0);
        try {
            // adapterType stays null until InitTask has chosen one, so nothing runs before the
            // first selection.
            if (adapterType != null) {
                AdapterBase.handle(this, context, adapterType);
            }

        } catch (Throwable e) {
            Log.e("AdstirView", "adapterBaseRun Throwable", e);

        }
	}

    /**
     * 広告を表示します。
     */
    public final void showAdView(ViewGroup v) {
		// デリゲートに基づいてAdstirViewから広告ViewGroupを登録。
		AdstirView av = (AdstirView) viewRef.get();
	    if (av != null) {
	        // The previous ad view is removed first so only one is shown; a view without layout
	        // params gets WRAP_CONTENT in both directions.
	        av.removeAllViews();
	        if (v.getLayoutParams() == null) {
                v.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            }
	        av.addView(v);
			// Each shown ad is recorded for the selected adapter type and spot.
			new DistributionRecorder(context, adapterType, spotNo);
	    }
	}

    /**
     * 広告ViewGroupをAdstirViewに表示するRunnable
     */
    public static final class ViewUpdater implements Runnable {
        /**
         * Holds the view weakly so a pending runnable does not keep it alive; run does nothing
         * once the view or target is gone.
         */
        private final WeakReference outerRef;
        private final ViewGroup target;

        public ViewUpdater(AdstirView outer, ViewGroup target) {
            this.outerRef = new WeakReference(outer);
            this.target = target;
        }

        public final void run() {
        	AdstirView outer = (AdstirView) outerRef.get();
        	if (target != null && outer != null) {
        		outer.showAdView(target);
        	}
        }
    }

	/**
	 * アダプターの在庫切れをWeightFetcherに記録し、初期化処理を再実行します。
	 * @param sdkId 在庫切れになったアダプターの種別
	 */
	public final void recordStockOver(String sdkId) {
		// The stock-out is recorded first, then initTask runs on a new thread to choose an adapter
		// again.
		weightFetcher.recordStockOver(sdkId);
		new Thread(initTask).start();
	}

    /**
     * 登録されたViewGroupをすべてクリアします。
     */
    public final void removeAdViews() {
        AdstirView av = (AdstirView) viewRef.get();
        if (av != null) {
            av.removeAllViews();
        }
    }

    /**
     * RTB在庫切れフラグをクリアします。
     */
    public final void clearStockFlag() {
    	// 1. 現在の配信ステータスキー生成
        String rtbStockOverStatus = String.valueOf(27);

        // 2. 現在の最終配信ステータス取得
        prefs = context.getSharedPreferences(AppUtil.appendSuffix("distStatus", spotNo), Activity.MODE_PRIVATE);
        // A missing key counts as true, so only a stored false is reset to true.
        boolean rtbStockFlg = prefs.getBoolean(rtbStockOverStatus, true);

        // 3. rtb在庫切れの場合は初期化
        if (! rtbStockFlg) {
        	SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(rtbStockOverStatus, true);
            editor.commit();
            Log.i("AdstirView", "one impression is Completed. rtbStockOver flag is cleared.");
        }
    }

    /**
     * アプリIDを返却します。
     * @return アプリID
     */
    public final String getAppId() {
    	if (appId == null) {
    		Log.e("AdstirView", "Doesn't setting AdstirAppId.");
    	}
		return appId;
	}

    /**
     * 広告スポットを識別するための番号を返却します。
     * @return 広告スポットを識別するための番号
     */
    public final Integer getSpotNo() {
		return spotNo;
	}

	
	/**
	 * 定期的にリクエストを投げる
	 */
	@Override
	public final void onAttachedToWindow() {
	    super.onAttachedToWindow();

        // 定期的に実行するスケジュールを作成
        scheduler = Executors.newScheduledThreadPool(1);
        // A new single-thread scheduler is made per attach; the first weight fetch comes 1800
        // seconds (30 minutes) after attaching, then every 30 minutes.
        scheduler.scheduleAtFixedRate(new PeriodicTask(), 1800, 1800, TimeUnit.SECONDS);
        Log.i("AdstirView", "onAttachedToWindow");
	}

    /**
     * スケジューラーに対し、Shutdown命令を行います。
     *
     * もしスケジューラーが終了済みや終了中であれば何も行わない
     */
    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Shutdown stops later runs but lets a fetch already running finish; an already shut down
        // scheduler is left alone.
        if (!(scheduler == null || scheduler.isShutdown())) {
            scheduler.shutdown();
        }
    }

    /**
     * ウィンドウが表示状態に変わった場合は初期化処理を実行します。
     */
    @Override
    protected final void onWindowVisibilityChanged(final int newVisibility) {
        Log.d("AdstirView", "onWindowVisibilityChanged " + newVisibility);
        // Only a change into VISIBLE starts initTask; repeated VISIBLE calls do not.
        if (this.visibility != newVisibility && newVisibility == View.VISIBLE) {
            new Thread(initTask).start();
        }
        this.visibility = newVisibility;
    }

    /**
     * 定期実行タスク
     */
    private final class PeriodicTask implements Runnable {
        /**
         * コンストラクタ
         */
        public PeriodicTask() {}

        /**
         * 重み情報を取得します
         */
        public final void run() {
            weightFetcher.fetchWeights();
        }
    }
}
