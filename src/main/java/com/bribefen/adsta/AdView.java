/*
 * Shows a banner that swaps in a new ad image at a fixed interval while the view is attached to a
 * window. A background loop checks connectivity and fetches a small JSON-like ad description, or
 * cycles through two built-in samples in test mode. It parses a few fields, renders a bitmap, and
 * posts the swap into a two-pane ViewFlipper through the Handler made in the constructor, which
 * also delivers listener callbacks. The constructor reads settings from manifest meta-data;
 * attaching starts the loop thread and detaching stops it through the running and thread fields. A
 * finger lift opens the current clickUrl, with the uid appended, in a browser.
 */
package com.bribefen.adsta;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds a single ViewFlipper child at index 0 whose two ImageViews take turns showing ads.
 */
public class AdView extends RelativeLayout {

    /**
     * The swap code picks the hidden pane as 1 minus the shown pane, which only works with exactly
     * two panes.
     */
    private static final int AD_BITMAP_COUNT = 2;
    private static final int DEFAULT_SLOT_ID = 1;
    private static final int DEFAULT_ALPHA = 255;

    private Activity activity;
    private AdListener2 listener;

    /**
     * debugOutput gates log and logError; testMode replaces the network fetch with fixed samples;
     * imageAlpha is applied to both panes.
     */
    private boolean debugOutput = false;
    private boolean testMode = false;
    private int imageAlpha = DEFAULT_ALPHA;

    /** 更新間隔：15秒 */
    private int refreshInterval = 15;

    /**
     * These defaults stay in place when meta-data or device lookups fail, and are formatted
     * straight into the ad request URL.
     */
    private String mediaId = "test";
    private String slotId = String.valueOf(DEFAULT_SLOT_ID);
    private String uid = "test";
    private String operatorCode = "test";
    /**
     * Written by the loop thread when a new bitmap is queued and read by onTouchEvent on the UI
     * thread; it stays empty until the first ad succeeds.
     */
    private String clickUrl = "";
    private String ipAddress = "";

    private ViewFlipper flipper;
    /**
     * The bitmap currently set on each pane, kept so it can be recycled when replaced; it starts
     * as the 1x1 placeholders.
     */
    private Bitmap[] adBitmaps = new Bitmap[AD_BITMAP_COUNT];

    private String userAgent = "Android_app";
    /**
     * The loop compares itself with this field, so an older thread exits once a newer attach
     * replaces it or detach clears it.
     */
    private volatile Thread thread;
    /**
     * Created in the constructor, so posted runnables run on the looper of the thread that built
     * the view.
     */
    private Handler handler;
    private Paint textPaint;
    /**
     * Loaded lazily by the first text ad and copied as the template for types 2 and 5; while it
     * stays null the load is retried each round.
     */
    private Bitmap backgroundBitmap;

    /**
     * Static, so all AdView instances share it, and wrapped as synchronized because several loop
     * threads may read and write it at once.
     */
    private static Map<String, Bitmap> imageCache = Collections.synchronizedMap(new ImageCache());

    /**
     * Stays null if the constructor lookup fails, which makes isNetworkAvailable report no
     * network.
     */
    private ConnectivityManager connectivityManager;

    private volatile boolean running = false;
    /**
     * One round is: connectivity check, fetch and parse, render, swap, notify, then wait
     * refreshInterval seconds in one-second steps so a stop takes effect within about a second.
     */
    private Runnable adLoop = new Runnable() {
        @Override
        public final void run() {

            while (running && thread == Thread.currentThread()) {

                // Set to 1 only when a bitmap was queued for display; this picks onReceived over
                // onFailed.
                int succeeded = 0;

                // ネットワークが無効だった場合
                if (!isNetworkAvailable()) {
                    // With no network the round reports onFailed and waits a full interval before
                    // checking again.
                    log("inactive network!!");
                    // リトライして停止できるようスリープ
                    if (!running) break;
                    if (listener != null) handler.post(new Runnable() {
                        public final void run() {
                            if (listener != null) {
                                listener.onFailed();
                            }
                        }
                    });
                    for (int i = 0; i < refreshInterval && running && thread == Thread.currentThread(); i++) {
                        try { Thread.sleep(1000); } catch (Exception e) { /* ignore */ }
                    }
                    continue;
                }

                // adType 0 matches no case in the switch below, so a failed fetch or parse yields
                // no bitmap and counts as a failure.
                String content = null;
                int adType = 0;
                int adexType = 0;
                String imageUrl = "";
                String linkUrl = "";
                String fulltext = "";
                String adexId = "";

                // Only OutOfMemoryError is caught here; such a round leaves succeeded at 0 and is
                // reported as a failure.
                try {

                    // Any exception while fetching or parsing leaves the fields at their defaults;
                    // for example, a null from fetchContent makes content.split throw, which is
                    // caught below.
                    try {
                        // 広告JSON取得
                        String adUrl = String.format(
                            "http://adserver.example/s/l/?id=%s&ua=%s&url=%s&ip=%s&enc=utf8&slot=%s&uid=%s",
                            mediaId, userAgent, operatorCode, ipAddress, slotId, uid);

                        // テストモードの場合は固定値
                        if (testMode) {
                            String[] contents = new String[]{
                                "{\"type\": 2, \"image_url\": \"\", \"link_url\": \"http://admin.adserver.example/\", \"text\": \"[TEST]ここに広告が表示されます\"}",
                                "{\"type\": 2, \"image_url\": \"\", \"link_url\": \"http://admin.adserver.example/\", \"text\": \"[TEST]クリックするとブラウザーが\n開きます\"}"
                            };
                            // testIndex alternates 0, 1, 0, 1, so the two samples take turns each
                            // round.
                            content = contents[testIndex++ % contents.length];
                        } else {
                            content = fetchContent(adUrl);
                            // Returning ends run entirely when the view was detached during the
                            // fetch.
                            if (!running) return;
                        }

                        // ＜ログ＞
                        log(adUrl);
                        log(content);
                        // ＜ログ＞

                        // JSONで返ってくるのでパース（簡単な字句解析＆構文解析）
                        String[] elements = content.split(", \"", 10);
                        // Content is split on comma-space-quote into at most 10 pieces, and each
                        // piece has braces and quotes stripped. The value starts two characters
                        // after the first colon: type 2 becomes "type: 2", the colon is at 4, so
                        // the value is "2". For an empty image_url the piece trims to
                        // "image_url:", pos 11 exceeds length 10, and the value stays "".
                        for (String element : elements) {
                            element = element.replaceAll("[{}\"]", "").trim();
                            String value = "";
                            // コロンとその直後の1文字を飛ばす
                            int pos = element.indexOf(':') + 2;
                            // Guards the empty-value case, where the colon is the last character.
                            if (pos < element.length()) {
                                value = element.substring(pos);
                            }

                            // ＜ログ＞
                            log(value);
                            // ＜ログ＞

                            if (element.startsWith("type")) {				// タイプ
                                // A non-numeric value throws here, which skips the remaining
                                // pieces for this round.
                                adType = Integer.parseInt(value);
                            } else if (element.startsWith("image_url")) {	// 画像URL
                                imageUrl = value;
                            } else if (element.startsWith("link_url")) {	// リンクURL
                                linkUrl = value;
                            } else if (element.startsWith("text")) {		// テキスト付バナー
                                // A backslash-n becomes a real newline that later splits the text
                                // into two lines; b, f, r and t escapes are dropped, and the
                                // double-backslash rule runs last.
                                fulltext = value
                                        .replaceAll("\\\\b", "")
                                        .replaceAll("\\\\f", "")
                                        .replaceAll("\\\\n", "\n")
                                        .replaceAll("\\\\r", "")
                                        .replaceAll("\\\\t", "")
                                        .replaceAll("\\\\\"", "\"")
                                        .replaceAll("\\\\\\\\", "\\\\");
                            } else if (element.startsWith("adex_type")) {	// アドエクスチェンジタイプ
                                // adexType and adexId are only parsed and logged.
                                adexType = Integer.parseInt(value);
                            } else if (element.startsWith("adex_id")) {		// アドエクスチェンジID
                                adexId = value;
                            }
                        }

                        // ＜ログ＞
                        String msg = String.format(
                            "type=[%d], image_url=[%s], link_url=[%s], fulltext=[%s], extype=[%d], exid=[%s]",
                            adType, imageUrl, clickUrl, fulltext, adexType, adexId);
                        log(msg);
                        // ＜ログ＞
                    } catch (Exception e) {
                        // Logged as a warning even when debug output is off.
                        Log.w("ADSTA", "invalid JSON error.");
                        log("JSON parse error!!");
                        logError(e);
                    }

                    Bitmap bitmap = null;
                    // Only types 1, 2, 5 and 6 are handled; any other value leaves bitmap null.
                    switch (adType) {
                    case 1: // 画像のみの広告
                        {
                            // 画像を読み込む
                            Bitmap adimage = loadBitmap(imageUrl);
                            // A mutable copy is displayed instead of the cached bitmap, so
                            // recycling a replaced pane never touches a cache entry.
                            if (adimage != null) bitmap = adimage.copy(Bitmap.Config.ARGB_8888, true);
                            break;
                        }
                    case 5: // 画像付テキスト広告
                        {
                            // 画像と文字列を組み合わせる
                            if (backgroundBitmap == null) backgroundBitmap = loadBitmap("http://adserver.example/htdocs/image/txt_bg.gif");
                            if (backgroundBitmap != null) {
                                // Drawing needs a mutable bitmap, and the template must stay
                                // unchanged for later rounds.
                                bitmap = backgroundBitmap.copy(Bitmap.Config.ARGB_8888, true);
                                Bitmap adimage = loadBitmap(imageUrl);
                                if (adimage != null && bitmap != null) {
                                    Canvas canvas = new Canvas(bitmap);
                                    // The icon sits at (4, 4) and the text starts at x = 48 to its
                                    // right.
                                    canvas.drawBitmap(adimage, 4, 4, null);
                                    String[] texts = fulltext.split("\n");
                                    // Baselines are offset by minus the font ascent. A single line
                                    // gets 12 more to sit lower; with two lines the second is 17
                                    // below the first. With an ascent of -14, one line sits at 26,
                                    // and two lines at 14 and 31. Lines past the second are not
                                    // drawn.
                                    canvas.drawText(texts[0], 48, (texts.length > 1 ? 0 : 12) + (-textPaint.getFontMetrics().ascent), textPaint);
                                    if (texts.length > 1) canvas.drawText(texts[1], 48, 12 + 5 + (-textPaint.getFontMetrics().ascent), textPaint);
                                } else {
                                    // Without the icon the whole type 5 ad fails and nothing is
                                    // shown for it.
                                    bitmap = null;
                                }
                            }
                            break;
                        }
                    case 2: // テキストのみ広告
                        {
                            if (backgroundBitmap == null) backgroundBitmap = loadBitmap("http://adserver.example/htdocs/image/txt_bg.gif");
                            if (backgroundBitmap != null) {
                                bitmap = backgroundBitmap.copy(Bitmap.Config.ARGB_8888, true);
                                if (bitmap != null) {
                                    Canvas canvas = new Canvas(bitmap);
                                    String[] texts = fulltext.split("\n");
                                    // Text-only ads use the same baselines as type 5 but start at
                                    // x = 24, since there is no icon.
                                    canvas.drawText(texts[0], 24, (texts.length > 1 ? 0 : 12) + (-textPaint.getFontMetrics().ascent), textPaint);
                                    if (texts.length > 1) canvas.drawText(texts[1], 24, 12 + 5 + (-textPaint.getFontMetrics().ascent), textPaint);
                                }
                            }
                            break;
                        }
                    case 6: // 広告なし
                        {
                            // An explicit no-ad response: nothing is rendered and the current
                            // banner stays.
                            break;
                        }
                    }

                    // 広告入れ替え
                    if (!running) return;
                    // Type 6 counts as a failure but leaves the displayed ad and clickUrl
                    // untouched.
                    if (adType == 6) {
                        succeeded = 0;
                    } else if (bitmap != null) {
                        // clickUrl only changes when a new bitmap is queued, so failed rounds keep
                        // the previous link.
                        clickUrl = linkUrl;
                        final Bitmap next = bitmap;
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                // Fills the hidden pane, then flips to it; with pane 0 shown,
                                // index is 1.
                                int index = 1 - flipper.getDisplayedChild();
                                ((ImageView)flipper.getChildAt(index)).setImageBitmap(next);
                                // The previous bitmap of that pane, at first the 1x1 placeholder,
                                // is recycled after the ImageView has switched away from it.
                                adBitmaps[index].recycle();
                                adBitmaps[index] = next;
                                flipper.showNext();
                                flipper.setVisibility(VISIBLE);
                            }
                        });
                        succeeded = 1;
                    } else {
                        succeeded = 0;
                    }

                } catch (OutOfMemoryError e) {
                    // メモリ不足エラーなら何もしない
                }

                // Once stopped, no listener callback is posted for this round.
                if (!running) break;

                // 広告取得イベントを発行する
                if (listener != null) {
                    if (succeeded != 0) {
                        handler.post(new Runnable() {
                            public final void run() {
                                if (listener != null) {
                                    listener.onReceived();
                                }
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            public final void run() {
                                if (listener != null) {
                                    listener.onFailed();
                                }
                            }
                        });
                    }
                }

                // 次の更新まで待機
                for (int i = 0; i < refreshInterval && running && thread == Thread.currentThread(); i++) {
                    // Interruptions are ignored; only the flags checked in the loop condition end
                    // the wait.
                    try { Thread.sleep(1000); } catch (Exception e) { /* ignore */ }
                }

            }
        }
    };

    // テスト表示用インデックス
    private int testIndex = 0;


    /**
     * エラー出力（デバッグ時）
     *
     * @param e Exception
     */
    private void logError(Throwable e) {
        // Prints only in debug mode and skips a null throwable.
        if (debugOutput && e != null) {
            e.printStackTrace();
        }
    }

    /**
     * ネットワークが接続されているかどうか調べる
     *
     * @return true:ネットワーク接続中、false:接続されていない
     */
    private boolean isNetworkAvailable() {
        // Reports false with no manager or no active network, and true when the check itself
        // throws.
        boolean ret = true;
        try {
            if (connectivityManager != null) {
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                if (info != null) {
                    ret = info.isConnected();
                } else {
                    ret = false;
                }
            } else {
                ret = false;
            }
        } catch (Exception e) {
            // 例外発生時はとりあえずtrueとして返す
            ret = true;
        }
        return ret;
    }

    /**
     * 画像URLからBitmapを読み込む
     *
     * @param url 画像URL
     * @return Bitmap
     */
    private Bitmap loadBitmap(String url) {
        Bitmap result = null;
        try {
            // Cache hits return the shared cached bitmap, so callers must copy it before changing
            // or recycling it; the get also marks the entry as recently used.
            if (imageCache.containsKey(url)) {
                result = imageCache.get(url);
                log("use cache:" + url);
            } else {
                URLConnection con = new URL(url).openConnection();
                // Allows 7 seconds to connect and 10 seconds per read.
                con.setConnectTimeout(7000);
                con.setReadTimeout(10000);
                InputStream in = con.getInputStream();
                result = BitmapFactory.decodeStream(in);
                in.close();
                // A failed decode returns null and is not cached, so the URL is fetched again next
                // time.
                if (result != null) {
                    imageCache.put(url, result);
                    log("set cache(" + imageCache.size() + "):" + url);
                }
            }
        } catch (Exception e) {
            logError(e);
        }
        return result;
    }

    /**
     * このデバイスのIPアドレスを取得する
     *
     * @return IPアドレス文字列
     */
    private String getLocalIpAddress() {
        // Returns the first 4-byte address that is not loopback, wildcard, multicast or
        // link-local; interface enumeration order decides between several candidates.
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (inetAddress.getAddress().length == 4
                        && !inetAddress.isLoopbackAddress()
                        && !inetAddress.isAnyLocalAddress()
                        && !inetAddress.isMulticastAddress()
                        && !inetAddress.isLinkLocalAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            logError(e);
        }
        // The fallback for no matching address or any exception.
        return "127.0.0.1";
    }

    /**
     * URLから文字列を取得する
     *
     * @param url URL
     * @return 取得した文字列
     */
    private String fetchContent(String url) {
        // Reads the whole body as UTF-8 line by line, rejoined with a trailing newline each; any
        // failure returns null, which makes the caller's parse fail.
        String result = null;
        BufferedReader reader = null;
        try {
            URLConnection con = new URL(url).openConnection();
            con.setConnectTimeout(7000);
            con.setReadTimeout(10000);
            reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
            StringBuffer sb = new StringBuffer();
            while (true) {
                String line = reader.readLine();
                if (line == null) break;
                sb.append(line).append("\n");
            }
            result = sb.toString();
        } catch (Exception e) {
            logError(e);
        } finally {
            if (reader != null) {
                // Closing in finally releases the connection stream even when reading throws.
                try { reader.close(); } catch (Exception e) { /* ignore */ }
            }
        }
        return result;
    }

    /**
     * デバッグログ出力
     *
     * @param msg 出力したい文字列
     */
    private void log(String msg) {
        // Writes under the "adsta" tag only in debug mode; null messages are skipped.
        if (debugOutput && msg != null) {
            Log.d("adsta", msg);
        }
    }

    /**
     * アクティビティを設定する
     *
     * @param activity アクティビティ
     */
    public final void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * 広告の取得成功/失敗イベントを受け取るリスナを設定する
     *
     * @param listener AdListener2
     */
    public final void setListener(AdListener2 listener) {
        // The posted runnables check the listener again, so clearing it also suppresses callbacks
        // already queued.
        this.listener = listener;
    }

    /**
     * 広告IDを設定する
     *
     * @param mediaId メディアID（アプリID）
     * @param slotId スロットID（広告枠ID）
     */
    public final void setAdIds(String mediaId, String slotId) {
        // The loop reads these fields each round, so new IDs apply from the next fetch; this call
        // also turns debug output off regardless of meta-data.
        this.mediaId = mediaId;
        this.slotId = slotId;
        debugOutput = false;
    }

    /**
     * 画像キャッシュ（最大20件、アクセス順で古いものから削除）
     *
     */
    private static final class ImageCache extends LinkedHashMap<String, Bitmap> {
        /**
         * Access-ordered: once a put makes the size 21, removeEldestEntry drops the least recently
         * used entry.
         */
        private static final int MAX_ENTRIES = 20;
        ImageCache() {
            super(MAX_ENTRIES, 0.75f, true);
        }
        @Override
        protected final boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            return size() > MAX_ENTRIES;
        }
    }

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public AdView(Context context) {
        super(context);

        try {
            // Held for isNetworkAvailable; if this or the meta-data lookup throws, the rest of
            // this block is skipped and defaults remain.
            connectivityManager = (ConnectivityManager) getContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            // A missing meta-data bundle throws inside the inner try, and null falls back to
            // "test".
            try { mediaId = ai.metaData.getString("ADSTA_MEDIA_ID"); } catch (Exception e) { /* ignore */ }
            if (mediaId == null) mediaId = "test";

            // A missing key gives slot 1.
            try { slotId = "" + ai.metaData.getInt("ADSTA_SLOT_ID", DEFAULT_SLOT_ID); } catch (Exception e) { /* ignore */ }

            try { imageAlpha = ai.metaData.getInt("ADSTA_IMAGE_ALPHA", DEFAULT_ALPHA); } catch (Exception e) { /* ignore */ }
            // Values below 128 reset to fully opaque: 100 becomes 255, while 200 is kept.
            if (imageAlpha < 128) imageAlpha = DEFAULT_ALPHA;

            try { debugOutput = ai.metaData.getInt("ADSTA_DEBUG_OUTPUT", 0) != 0; } catch (Exception e) { /* ignore */ }

            try { testMode = ai.metaData.getInt("ADSTA_TEST_MODE", 0) != 0; } catch (Exception e) { /* ignore */ }

            // オペレータコードをMCC&MNCから取得
            Configuration config = getContext().getResources().getConfiguration();
            // MCC is padded to three digits and MNC to two, so 440 and 10 give "44010".
            operatorCode = String.format("%03d%02d", config.mcc, config.mnc);

        } catch (Exception e) { /* ignore */ }

        // One try covers all three, so a failure in uid lookup also leaves userAgent and ipAddress
        // at their defaults.
        try {
            uid = DeviceIdentifier.getDeviceId(context);
            // The model is URL-encoded, so a model with a space such as "A B" on SDK 30 gives
            // "Android_app_A+B_30".
            userAgent = String.format("Android_app_%s_%d", URLEncoder.encode(Build.MODEL, "UTF-8"), Build.VERSION.SDK_INT);
            ipAddress = getLocalIpAddress();
        } catch (Exception e) {
            // ignore...
        }

        // 実デバイスの幅＆高さを取得
        Display disp = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // 縦横モードでは実際の画面サイズと見え方が違うのでミニマムで調整
        int minimumHeight = (int)((long)Math.min(disp.getWidth(), disp.getHeight()) * 48L / 320L);

        // UIハンドラ
        handler = new Handler();

        // flipper作成
        flipper = new ViewFlipper(context);
        // flipper追加
        addView(flipper, 0, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        // アニメーション
        flipper.setInAnimation(context, android.R.anim.fade_in);
        // The panes cross-fade when the flipper moves to the next one.
        flipper.setOutAnimation(context, android.R.anim.fade_out);

        // アニメーション用の画像ペインを追加
        Bitmap bitmap1 = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
        // Each pane starts with a 1x1 placeholder so the first swap has something to recycle.
        ImageView iv1 = new ImageView(context);
        iv1.setImageBitmap(bitmap1);
        iv1.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv1.setAlpha(imageAlpha);
        // The minimum height scales 48 per 320 of the shorter screen side: a 720 by 1280 display
        // gives 720 * 48 / 320 = 108.
        iv1.setMinimumHeight(minimumHeight);
        flipper.addView(iv1, 0, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        // Recorded so the first swap into this pane recycles the placeholder.
        adBitmaps[0] = bitmap1;
        Bitmap bitmap2 = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
        ImageView iv2 = new ImageView(context);
        iv2.setImageBitmap(bitmap2);
        iv2.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv2.setAlpha(imageAlpha);
        iv2.setMinimumHeight(minimumHeight);
        flipper.addView(iv2, 1, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        adBitmaps[1] = bitmap2;

        // テキスト用ペイント
        textPaint = new Paint();
        // White, anti-aliased, size 15 text, drawn by the loop onto the background copies.
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(15);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each attach starts a fresh thread; an older one still inside a fetch exits once it sees
        // this field no longer points to it.
        running = true;
        thread = new Thread(adLoop);
        thread.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (thread != null) {
            // The thread is not interrupted; the loop notices within a second of sleeping, or
            // after the current fetch returns or times out.
            running = false;
            thread = null;
        }
    }

    /**
     * Click processing.
     *
     * @param event
     * @return processed
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // ACTION_DOWN is consumed by returning true so the matching ACTION_UP arrives; other
        // actions go to the superclass.
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                try {
                    // A clickUrl of L and a uid of U give "L?uid=U"; before any ad succeeds,
                    // clickUrl is empty and the URL starts with "?uid=".
                    String url = String.format("%s?uid=%s", clickUrl, uid);
                    log("click:" + url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    // With no component set, the system resolves which app handles the VIEW
                    // intent.
                    intent.setComponent(null);
                    getContext().startActivity(intent);
                    return true;
                } catch (Exception e) { /* ignore */ }
            }
            // If starting the activity throws, the event falls through to the superclass.
            return super.onTouchEvent(event);
        }
        return true;
    }

}
