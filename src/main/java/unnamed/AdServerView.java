/*
 * Shows one banner ad in a fading ViewFlipper that holds two ImageViews, and fetches a new ad each
 * time the view is attached to a window. onAttachedToWindow starts a worker thread running
 * fetchTask. The request is built from the app id, device id, local IPv4 address and user agent
 * read in the constructor. The reply's type, image_url, link_url and text fields are parsed, and
 * either the fetched image or text drawn on a background image is rendered. The finished bitmap is
 * put into the hidden flipper child on the handler's thread, where the listener also hears
 * onReceived or onFailed, and downloaded images sit in an LRU cache shared by every instance.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.bribefen.adsta.AdListener2;

/**
 * 広告サーバーから取得したバナーを表示するビュー
 */
public final class AdServerView extends RelativeLayout {
	/**
	 * 詳細をログに出力するか
	 */
	private boolean debugOutput = false;

	/**
	 * テストモード(広告が出なくても常に何かの広告が出る)
	 */
	private boolean testMode = false;

	/**
	 * イメージのAlpha
	 */
	private int imageAlpha = 255;

	/**
	 * appId
	 */
	private String appId = "test";

	/**
	 * UID
	 */
	private String uid = "test";

	/**
	 * spotNo
	 */
	private Integer spotNo = null;

	/**
	 * 広告クリック時のリンク先
	 */
	private String linkUrl = "";

	/**
	 * IPアドレス
	 */
	private String ipAddress = "";

	/**
	 * 複数のバナーを連続して表示する用画像バッファ
	 */
	private Bitmap[] bitmaps = new Bitmap[2];

	/**
	 * ViewFlipper
	 */
	private ViewFlipper flipper;

	/**
	 * テキスト広告表示用背景
	 */
	private Bitmap backgroundBitmap;

	/**
	 * テキスト広告表示用テキストペイント
	 */
	private Paint textPaint;

	/**
	 * clientのUserAgent
	 */
	private String userAgent = "Android_app";

	/**
	 * requestの実行用スレッド
	 */
	private Thread worker;

	/**
	 * ConnectivityManager
	 */
	private ConnectivityManager connectivityManager;

	/**
	 * 画面更新ハンドラ
	 */
	private Handler handler;

	/**
	 * 広告イメージキャッシュ
	 */
	private static Map<String, Bitmap> bitmapCache = Collections.synchronizedMap(new BitmapLruCache());

	/**
	 * Access-ordered LinkedHashMap (third constructor argument true), so each get moves an entry
	 * to the newest end and removeEldestEntry drops the least recently used one as soon as a put
	 * makes the size 21; at most 20 images stay.
	 */
	private static final class BitmapLruCache extends LinkedHashMap<String, Bitmap> {
		BitmapLruCache() {
			super(20, 0.75f, true);
		}

		@Override
		protected final boolean removeEldestEntry(final Map.Entry<String, Bitmap> eldest) {
			return size() > 20;
		}
	}

	/** 広告取得結果を受け取るリスナー */
	private AdListener2 adListener = null;

	/**
	 * 広告取得用のワーカースレッドを開始する
	 */
	@Override
	protected final void onAttachedToWindow() {
		super.onAttachedToWindow();
		// attached must be true before the thread starts, because fetchTask returns at once when
		// it is false; one fetch runs per attach, so a new ad needs a new attach.
		attached = true;

		worker = new Thread(fetchTask);
		worker.start();
	}

	/**
	 * ウィンドウから切り離された場合は表示更新を行わないようにする
	 */
	@Override
	protected final void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Clearing attached makes a running fetchTask stop at its next check and skip both the
		// flipper update and the listener callback; the thread itself is not interrupted.
		if (worker != null) {
			attached = false;
		}
		worker = null;
	}

	/**
	 * onAttachedToWindow() - onDetachedFromWindow() の間で true
	 */
	private boolean attached = false;

	/**
	 * 広告受信結果のリスナーを設定します
	 * @param adListener 広告受信結果のリスナー
	 */
	public final void setAdListener(final AdListener2 adListener) {
		this.adListener = adListener;
	}

	/**
	 * @param context コンテキスト
	 */
	public AdServerView(final Context context) {
		super(context);

		try {
			// Any failure here, including a missing metaData bundle, lands in the outer catch and
			// keeps the field defaults: app id test, alpha 255, debug and test mode off.
			connectivityManager = (ConnectivityManager) this.getContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

			// AndroidManifest.xmlのメタデータ参照
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			try {
				// get(...).toString() also accepts a number stored as the app id; if that throws,
				// getString is tried, and a null result is replaced by test below.
				appId = ai.metaData.get("ADSERVER_APP_ID").toString();
			} catch(Exception e) {
				appId = ai.metaData.getString("ADSERVER_APP_ID");
			}
			if (appId == null) {
				appId = "test";
			}
			try {
				imageAlpha = ai.metaData.getInt("ADSERVER_IMAGE_ALPHA", 255);
			} catch(Exception e) {
			}
			// Alpha values below 128 are treated as unset: 100 becomes fully opaque 255, while 200
			// is kept.
			if (imageAlpha < 128) {
				imageAlpha = 255;
			}
			try {
				// Any nonzero integer turns the flag on.
				debugOutput = ai.metaData.getInt("ADSERVER_DEBUG_OUTPUT", 0) != 0;
			} catch(Exception e) {
			}
			try {
				testMode = ai.metaData.getInt("ADSERVER_TEST_MODE", 0) != 0;
			} catch(Exception e) {
			}
		} catch (Exception e) {
		}

		// UID
		try {
			// These three values go into every request URL; if one step throws, the ones after it
			// keep their defaults.
			uid = InstallationId.getDeviceId(context);
			// User-Agent取得
			userAgent = String.format("Android_app_%s_%d", URLEncoder.encode(Build.MODEL, "UTF-8"), Build.VERSION.SDK_INT);
			// IPアドレス取得
			ipAddress = getLocalIpAddress();
		} catch (Exception e) {
		}

		// デフォルトの大きさ(dp->px変換しておく)
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Default height is 50 per 320 of the shorter screen side, e.g. a 720x1280 display gives
		// 50*720/320 = 112 pixels; the 50L makes the product long before the division.
		int defaultHeight = (int) (50L * Math.min(display.getWidth(), display.getHeight()) / 320L);

		// Created on the constructing thread, so runnables posted from the worker run on that
		// thread's looper, which is how view updates and listener calls are handed back.
		handler = new Handler();

		// setup flipper
		flipper = new ViewFlipper(context);
		// The flipper is child 0 of this layout and fades between its two children on each
		// showNext.
		addView(flipper, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		flipper.setInAnimation(context, android.R.anim.fade_in);
		flipper.setOutAnimation(context, android.R.anim.fade_out);
		// setup image view
		{
			// Placeholder 1x1 bitmaps fill both slots so bitmaps never holds null when the first
			// ad replaces and recycles one.
			Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
			ImageView imageView = new ImageView(context);
			imageView.setImageBitmap(bitmap);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setAlpha(imageAlpha);
			imageView.setMinimumHeight(defaultHeight);
			flipper.addView(imageView, 0, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			bitmaps[0] = bitmap;
		}
		{
			Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
			ImageView imageView = new ImageView(context);
			imageView.setImageBitmap(bitmap);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setAlpha(imageAlpha);
			imageView.setMinimumHeight(defaultHeight);
			flipper.addView(imageView, 1, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			bitmaps[1] = bitmap;
		}
		// setup paint
		{
			textPaint = new Paint();
			textPaint.setColor(Color.WHITE);
			textPaint.setAntiAlias(true);
			// Text size 15 and the 48 pixel left offset used in fetchTask are fixed pixel values,
			// not scaled by screen density.
			textPaint.setTextSize(15);
		}
	}

	/**
	 * private method : エラーログ出力(デバッグ用)
	 * @param e 出力対象例外
	 */
	private void logError(final Throwable e) {
		// Stack traces are printed only when ADSERVER_DEBUG_OUTPUT is on.
		if (debugOutput && e != null) {
			e.printStackTrace();
		}
	}

	/**
	 * private method : ネットワークの接続状況をチェックする.
	 * @return true - ネットワーク接続, false - ネットワーク未接続
	 */
	private boolean isNetworkAvailable() {
		try {
			// Without a ConnectivityManager the result is false, so no fetch runs; only an
			// exception during the check counts as connected.
			if (connectivityManager != null) {
				NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
				return networkInfo != null && networkInfo.isConnected();
			}
		} catch (final Exception e) {
			// 判定できない場合は接続ありとみなす
			return true;
		}
		return false;
	}

	/**
	 * 画像を読み込みます
	 * キャッシュから流用するか、もしくはReacheableで無い場合nullを返却します
	 * @param url 画像のURL
	 * @return 画像、取得できない場合はnull
	 */
	private Bitmap loadImage(final String url) {
		log("loadImageFromUrl: " + url);
		Bitmap result = null;
		try {
			// A cache hit skips the network; only non-null decoded images are stored, so a failed
			// URL is tried again on the next call.
			if (bitmapCache.containsKey(url)) {
				log("use cache:" + url);
				result = bitmapCache.get(url);
			} else {
				URLConnection conn = new URL(url).openConnection();
				// 接続のタイムアウトは7秒
				conn.setConnectTimeout(7000);
				// 応答(読み込み)のタイムアウトは10秒
				conn.setReadTimeout(10000);
				// DL
				InputStream in = conn.getInputStream();
				// decodeStream returns null for data it cannot decode, which the caller treats
				// like a failed download.
				result = BitmapFactory.decodeStream(in);
				in.close();
				// キャッシュに入れる
				if (result != null) {
					bitmapCache.put(url, result);
					log("set cache(" + bitmapCache.size() + "):" + url);
				}
			}
		} catch (final Exception e) {
			logError(e);
			result = null;
		}
		return result;
	}

	/**
	 * InetAddress instance from Network Interface
	 * @return IpAddress
	 */
	private String getLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enIpAddr = intf.getInetAddresses();enIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enIpAddr.nextElement();
					String adr = inetAddress.getHostAddress();
					Pattern pattern = Pattern.compile("^(((\\d)|([1-9]\\d)|(1\\d{1,2})|(2[0-4]\\d)|(25[0-5]))\\.){3}((\\d)|([1-9]\\d)|(1\\d{1,2})|(2[0-4]\\d)|(25[0-5]))");
					Matcher matcher = pattern.matcher(adr);
					if (!"127.0.0.1".equals(adr) && !"0.0.0.0".equals(adr) && matcher.matches()) {
						return adr;
					}
				}
			}
		} catch (Exception e) {
			logError(e);
			e.printStackTrace();
		}
		return "127.0.0.1";
	}

	/**
	 * URLからテキストをダウンロードします
	 * @param sUrl ダウンロード元のURL
	 * @return 取得したテキスト、失敗した場合はnull
	 */
	private String downloadText(final String sUrl) {
		BufferedReader bufReader = null;
		try {
			URL url = new URL(sUrl);
			URLConnection conn = url.openConnection();
			// 接続のタイムアウトは7秒
			conn.setConnectTimeout(7000);
			// 応答(読み込み)のタイムアウトは10秒
			conn.setReadTimeout(10000);
			//DL
			bufReader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			// Every line, including the last, gets a trailing newline, so a one-line body abc
			// comes back as abc plus a newline; null is returned on any failure, and the reader is
			// closed in finally either way.
			StringBuffer sb = new StringBuffer();
			String line = bufReader.readLine();
			while (line != null) {
				sb.append(line);
				sb.append("\n");
				line = bufReader.readLine();
			}
			return sb.toString();
		} catch (final Exception e) {
			logError(e);
			return null;
		} finally {
			if (bufReader != null) {
				try {
					bufReader.close();
				} catch (final Exception e) {
				}
			}
		}
	}

	/** test用カウンタ */
	private int testCount;

    /**
     * 別スレッド
     */
	private Runnable fetchTask = new Runnable(){
		public final void run() {
			// Only one request is made per run; nothing loops here, so each onAttachedToWindow
			// gives at most one ad.
			if (attached == false) return;

			// インターネットに接続できない場合はリフレッシュしない。
			boolean received = false;
			if (isNetworkAvailable()) {
				try {
					// read type & text & click_url from server
					int type = 0;
					String image_url = "";
					String fulltext = "";
					String link_url = "";
					// リクエストURL
					StringBuilder requestURL = new StringBuilder(String.format("http://dist.bannerhost.example/ad?app_id=%s&uid=%s&ip=%s&enc=utf8&ua=%s",
							appId, uid, ipAddress, userAgent));
					// ad_spot_no is added only after setAppIdAndSpotNo has supplied a non-null
					// spot number.
					if (spotNo != null) {
						requestURL.append("&ad_spot_no=").append(spotNo);
					}
					String requestURLString = requestURL.toString();
					String responseString;
					// Test mode skips the network and alternates between two text ads by
					// testCount, giving indexes 0, 1, 0, and so on.
					if (testMode) {
						String[] responses = {
							"{\"type\": 2, \"image_url\": \"\", \"link_url\": \"http://admin.textbanner.example/\", \"text\": \"[TEST]\"}",
							"{\"type\": 2, \"image_url\": \"\", \"link_url\": \"http://admin.textbanner.example/\", \"text\": \"[TEST]原稿です\"}",
						};
						responseString = responses[(testCount++) % responses.length];
					} else {
					// サーバーにリクエスト投げる
						Log.i("AdServer", "requestURL = " + requestURLString);
						responseString = downloadText(requestURLString);
						// Checked right after the slow download so a view detached meanwhile
						// neither updates nor calls the listener.
						if (attached == false) return;
					}
					log(requestURLString);
					log(responseString);
					// レスポンスをJSONとしてパース
					try {
						// A minimal field splitter rather than a full JSON parser: it splits on
						// comma, space and quote, strips braces and quotes, and takes the value as
						// everything from two characters after the first colon. For example
						// {"type": 2, "image_url": ""} gives pieces type: 2 and image_url: ; the
						// first yields 2, while the second is only 10 long, so start 11 leaves the
						// value empty. A null response throws here and is caught, leaving type 0
						// so no ad is drawn.
						for (String jsonEntity : responseString.split(", \"", 10)) {
							jsonEntity = jsonEntity.replaceAll("[{}\"]", "").trim();
							int start = jsonEntity.indexOf(':') + 1 + 1;
							String name = "";
							if (start < jsonEntity.length()) {
								name = jsonEntity.substring(start);
							}
							log(name);
							if (jsonEntity.startsWith("type")) {
								type = Integer.parseInt(name);
							} else if (jsonEntity.startsWith("image_url")) {
								image_url = name;
							} else if (jsonEntity.startsWith("link_url")) {
								link_url = name;
							} else if (jsonEntity.startsWith("text")) {
								// Unescapes the text: backslash-n becomes a real line break, which
								// later splits the text into drawn lines; escaped quotes and
								// backslashes become single characters, and the other escapes are
								// dropped.
								fulltext = name.replaceAll("\\\\b", "").replaceAll("\\\\f", "").replaceAll("\\\\n", "\n").replaceAll("\\\\r", "").replaceAll("\\\\t", "").replaceAll("\\\\\"", "\"").replaceAll("\\\\\\\\", "\\\\");
							}
						}

						log(String.format("type=[%d], image_url=[%s], link_url=[%s], fulltext=[%s]", type, image_url, link_url, fulltext));
					} catch (Exception e) {
						log("JSON parse error!!");
						logError(e);
					}

					// type別に画像クリエイト
					Bitmap result = null;
					// Type 1 is an image ad and type 2 a text ad; any other type, including the 0
					// left by a failed parse, leaves result null and reports failure.
					switch (type) {
						case 1:
							//画像広告
							Bitmap imageBitmap = loadImage(image_url);
							if (imageBitmap != null) {
								// A mutable ARGB_8888 copy is used, so the bitmap later recycled
								// from the flipper is the copy and not the one held in the cache.
								result = imageBitmap.copy(Bitmap.Config.ARGB_8888, true);
							}
							break;
						case 2:
							// テキスト広告
							if (backgroundBitmap == null) {
								// The text background is downloaded once per view and kept in
								// backgroundBitmap; it also passes through the shared cache.
								backgroundBitmap = loadImage("http://bannerhost.example/images/sdkimg/txt_bg_2.gif");
							}
							if (backgroundBitmap != null) {
								result = backgroundBitmap.copy(Bitmap.Config.ARGB_8888, true);
								if (result != null) {
									Bitmap bitmap = null;
									// An optional icon is drawn at (4, 4), under the text, when
									// image_url is not empty.
									if (image_url != null && image_url.compareTo("") != 0) {
										bitmap = loadImage(image_url);
									}
									Canvas canvas = new Canvas(result);
									if (bitmap != null) {
										canvas.drawBitmap(bitmap, 4, 4, null);
									}
									String[] text = fulltext.split("\n");
									// Text starts at x 48. A single line sits at baseline -ascent
									// + 12, which moves it down; with two or more lines the first
									// sits at -ascent and the second at 17 - ascent, and further
									// lines are not drawn.
									canvas.drawText(text[0], 48.0f, -textPaint.getFontMetrics().ascent + (text.length > 1 ? 0 : 12), textPaint);
									if (text.length > 1) {
										canvas.drawText(text[1], 48.0f, 17.0f - textPaint.getFontMetrics().ascent, textPaint);
									}
								}
							}
							break;
						default:
							break;
					}

					// Rechecked after image loading, which can take up to the connect and read
					// timeouts.
					if (attached == false) return;

					if (result != null) {
						// linkUrl changes only when a new ad is shown, so a failed fetch keeps the
						// previous ad's link.
						linkUrl = link_url;
						final Bitmap finalBitmap = result;
						handler.post(new Runnable() {
							public final void run() {
								// Writes into the child that is not on screen: with child 0 shown,
								// index 1 is filled and showNext fades to it; the bitmap it
								// replaces is recycled once the ImageView no longer refers to it.
								int imageIndex = 1 - flipper.getDisplayedChild();
								ImageView imageView = (ImageView) flipper.getChildAt(imageIndex);
								imageView.setImageBitmap(finalBitmap);
								Bitmap b = bitmaps[imageIndex];
								bitmaps[imageIndex] = finalBitmap;
								b.recycle();
								flipper.showNext();
								flipper.setVisibility(VISIBLE);
							}
						});
						received = true;
					}
					Log.i("AdServerView", "AdServerResult = "+received);
				} catch (OutOfMemoryError e) {
				}
			} else {
				log("inactive network!!");
				received = false;
			}
			// Listener callbacks run on the handler thread and only while still attached; a
			// missing network, an unusable response and an OutOfMemoryError all end here with
			// received false and call onFailed.
			if(attached && adListener != null) {
				Log.i("AdServerView", "adListener = "+adListener);
				if (received) {
					handler.post(new Runnable() {
						public final void run() {
							if(adListener != null) {
								adListener.onReceived();
							}
						}
					});
				} else {
					Log.i("AdServerView","adListener Faile");
					handler.post(new Runnable() {
						public final void run() {
							if(adListener != null) {
								Log.i("AdServerView","adListner = Failed");
								adListener.onFailed();
							}
						}
					});
				}
			}
		}
	};

	/**
	 * private method : ロギングを出力(デバッグ用)
	 * @param message 出力メッセージ
	 */
	private void log(final String message) {
		if (debugOutput && message != null) {
			Log.d("adserver", message);
		}
	}

	/**
	 * アプリIDとスポット番号を設定します
	 * @param appId アプリID
	 * @param spotNo スポット番号
	 */
	public final void setAppIdAndSpotNo(String appId, Integer spotNo) {
		this.appId = appId;
		this.spotNo = spotNo;
		// Setting the ids also turns debug logging off, overriding the manifest flag.
		debugOutput = false;
	}

	/**
	 * 広告がタッチされた時の処理です
	 */
	@Override
	public final boolean onTouchEvent(final MotionEvent event) {
		// タッチバナーはかまわずクリック
		if (event.getAction() != MotionEvent.ACTION_DOWN) {
			// DOWN is consumed (returns true) so the view keeps getting the gesture. On UP, the
			// link with ?uid= and the device id appended opens in a view activity only for http or
			// https links. With no ad yet, linkUrl is empty, the URL has no scheme, and the event
			// goes to the superclass.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				try {
					String url = String.format("%s?uid=%s", linkUrl, uid);
					log("click:"+url);
					Uri uri = Uri.parse(url);
					String scheme = uri.getScheme();
					if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						getContext().startActivity(intent);
						return true;
					}
					log("unsupported link scheme:" + scheme);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return super.onTouchEvent(event);
		}
		return true;
	}
}
