/*
 * Each test starts a local ad server that serves files from stubs/adserver, sets what it serves
 * with server.set, and starts the activity, mostly in a Japanese locale, where the mediation view
 * AdstirView picks a network and shows its banner. tearDown stops the server and restores the
 * saved locale. Entries in the networks setting hold a network id, a weight and a priority, as the
 * first test's assertions show. Per-network state is read back from the spot-1 preference files:
 * distStatus marks whether a network may be chosen, distWeiths and distPriority hold the served
 * values and distResults counts shown banners.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.bribefen.adsta.DeviceIdentifier;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import adserver.AdServerStandIn;
import jp.evnoto.android.sarunpa1free.Device;
import jp.evnoto.android.sarunpa1free.Sarunpa1Activity;
import jp.evnoto.android.sarunpa1free.ShadowCanvasSurfaceView;

/**
 * The banner: mediation against the stand-in ad server in a Japanese locale, AdMob elsewhere.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi", shadows = ShadowCanvasSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdTest {

	private AdServerStandIn server;
	private Locale locale;

	@Before
	public void setUp() throws Exception {
		server = new AdServerStandIn(new File("stubs/adserver"));
		server.start();
		// startInJapanese changes the JVM default locale for the whole process, so it is saved
		// here for tearDown to restore.
		locale = Locale.getDefault();
	}

	@After
	public void tearDown() {
		server.stop();
		Locale.setDefault(locale);
	}

	private Sarunpa1Activity startInJapanese() {
		// Both the resource qualifiers and Locale.getDefault() are switched, so resources and code
		// that read the default locale agree.
		RuntimeEnvironment.setQualifiers("+ja-rJP");
		Locale.setDefault(Locale.JAPAN);
		return Device.start();
	}

	/**
	 * A new game, whose board screen shows the banner.
	 */
	private Sarunpa1Activity newGameInJapanese() {
		Sarunpa1Activity activity = startInJapanese();
		// resetGame(false), called by reflection, opens the board screen, where the game shows the
		// banner.
		Game.call(Game.start(activity), "resetGame", false);
		return activity;
	}

	private SharedPreferences prefs(Sarunpa1Activity activity, String name) {
		return activity.getSharedPreferences(name, 0);
	}

	private AdstirView adstir(Sarunpa1Activity activity) {
		// adstirView is a private field of the container read by reflection; outside Japanese it
		// is null, as a later test asserts.
		return (AdstirView) Game.get(Device.container(activity), "adstirView");
	}

	/**
	 * @return the banner view the mediation shows, once it is there.
	 */
	private View banner(Sarunpa1Activity activity, Class<?> type) {
		AdstirView adstir = adstir(activity);
		// Waits until the mediation view holds exactly one child of the wanted type, since a
		// change of network can replace that child.
		Device.waitFor("a " + type.getSimpleName(), () -> adstir.getChildCount() == 1
				&& type.isInstance(adstir.getChildAt(0)));
		return adstir.getChildAt(0);
	}

	private static Bitmap shown(ViewFlipper flipper) {
		// Assumes the current child is an ImageView holding a BitmapDrawable; anything else makes
		// the casts throw.
		return ((BitmapDrawable) ((ImageView) flipper.getCurrentView()).getDrawable()).getBitmap();
	}

	@Test
	public void settingsAndWeightsAreStoredAndTheSelectorPicksByWeightThenPriority() {
		server.set("networks", "7:100:1,3:0:2,26:100:1"); // the mediba SDK isn't there
		server.set("initial.26", "auid=a1");
		Sarunpa1Activity activity = startInJapanese();
		// With these entries network 7 is selected first.
		Device.waitFor("the selection", () -> "7".equals(adstir(activity).adapterType));
		assertEquals("100", prefs(activity, "distWeiths_1").getString("7", null));
		assertEquals("2", prefs(activity, "distPriority_1").getString("3", null));
		assertEquals("media1:delimiter:1", prefs(activity, "initialSdkSettings_1").getString("3", null));
		// With 7 marked unusable, a new selector that reads the same stored weights and priorities
		// chooses 3.
		prefs(activity, "distStatus_1").edit().putBoolean("7", false).commit();
		AdapterSelector selector = new AdapterSelector(activity, adstir(activity));
		selector.selectSdk();
		assertEquals("3", selector.getSelectedSdk());
	}

	@Test
	public void theAdServerBannerShowsWhenTheGameShowsItAndOpensItsLink() {
		Sarunpa1Activity activity = newGameInJapanese();
		ViewGroup container = Device.container(activity);
		// A second child in the container means the banner was added beside the game view.
		Device.waitFor("the banner", () -> container.getChildCount() == 2);
		AdServerView ad = (AdServerView) banner(activity, AdServerView.class);
		ViewFlipper flipper = (ViewFlipper) Game.get(ad, "flipper");
		// Waiting for width 320 skips the blank image shown before the served one arrives.
		Device.waitFor("the image", () -> shown(flipper).getWidth() == 320);
		assertEquals(View.VISIBLE, flipper.getVisibility());
		assertEquals(0xff2e7d32, shown(flipper).getPixel(2, 2));
		long now = SystemClock.uptimeMillis();
		// A single ACTION_UP counts as a click; the link it opens carries the InstallationId
		// device id as its uid parameter.
		ad.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
		// The click starts its activity from the application context, so the intent is read from
		// the application's shadow.
		Intent click = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("http://game.example/?uid=" + InstallationId.getDeviceId(activity),
				click.getDataString());
		((HudController) Device.container(activity)).hideAd();
		// Hiding removes the banner from the container, bringing the child count back to 1.
		Device.waitFor("the banner to go", () -> container.getChildCount() == 1);
		server.set("banner.type", "2"); // a text banner, drawn on the served background
		server.set("banner.text", "Text banner");
		((HudController) Device.container(activity)).showAd();
		Device.waitFor("the text banner", () -> { // shown again, the mediation may pick a new view
			Bitmap text = shown((ViewFlipper) Game.get(banner(activity, AdServerView.class), "flipper"));
			// Checking a background pixel and a pixel inside the text together keeps a blank or
			// text-less frame from passing.
			return text.getWidth() == 320 // a new view starts blank, 1 x 1
					&& text.getPixel(2, 2) == 0xff0d47a1 && text.getPixel(52, 22) == 0xffffffff;
		});
	}

	@Test
	public void theAdstaBannerShowsWhatTheServerServed() {
		// Network 3 is the only entry, so its AdView becomes the banner.
		server.set("networks", "3:100:1");
		Sarunpa1Activity activity = newGameInJapanese();
		View ad = banner(activity, com.bribefen.adsta.AdView.class);
		Device.waitFor("the image", () -> {
			// The flipper sits somewhere inside the AdView, so find searches the view tree; until
			// the banner is built and loaded a check may see null or a child that is not an image.
			ViewFlipper flipper = find(ad, ViewFlipper.class);
			return flipper != null && flipper.getCurrentView() instanceof ImageView
					&& ((ImageView) flipper.getCurrentView()).getDrawable() instanceof BitmapDrawable
					&& shown(flipper).getWidth() == 320 && shown(flipper).getPixel(2, 2) == 0xff6a1b9a;
		});
		// The AdView's refresh thread is captured before the view is detached and attached again.
		Thread loop = (Thread) Game.get(ad, "thread");
		ViewGroup parent = (ViewGroup) ad.getParent();
		parent.removeView(ad); // taken out and put back within one refresh: one loop goes on
		parent.addView(ad);
		// The old loop must end while a new, live thread takes its place in the same field.
		Device.waitFor("the first loop to end", () -> !loop.isAlive());
		assertTrue(((Thread) Game.get(ad, "thread")).isAlive());
	}

	@Test
	public void anAdstaNetworkWithNoStoredIdsFailsAndAnotherIsChosen() {
		server.set("networks", "3:100:1,7:0:2");
		// An empty initial value leaves network 3 with no stored ids, so it fails and is marked
		// unusable, and network 7, the priority-2 entry, shows an AdServerView.
		server.set("initial.3", "");
		Sarunpa1Activity activity = newGameInJapanese();
		banner(activity, AdServerView.class);
		assertFalse(prefs(activity, "distStatus_1").getBoolean("3", true));
	}

	/**
	 * Depth-first search that returns the first view of the type, the starting view included, or
	 * null when there is none.
	 */
	private static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void theAdMobNetworkShowsItsBannerAndItsLoadClearsTheRtbStockFlag() {
		server.set("networks", "2:100:1");
		server.set("initial.2", "adUnitID=unit1");
		Sarunpa1Activity activity = startInJapanese();
		banner(activity, com.google.ads.AdView.class);
		SharedPreferences status = prefs(activity, "distStatus_1");
		// Network 27's flag is set false first, so only the AdMob load rerun by runAdapter can set
		// it back to true.
		status.edit().putBoolean("27", false).commit();
		adstir(activity).runAdapter();
		Device.waitFor("the stock flag to clear", () -> status.getBoolean("27", false));
	}

	@Test
	public void theRtbNetworkLoadsItsPageIntoTheBanner() {
		server.set("networks", "27:100:1");
		Sarunpa1Activity activity = newGameInJapanese();
		android.webkit.WebView page = (android.webkit.WebView) ((ViewGroup) banner(activity, RtbView.class)).getChildAt(0);
		Device.waitFor("the page", () -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
		// The loaded page carries this app's id, which shows it was built for this app.
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("app_id: 'sarunpa1'"));
	}

	@Test
	public void aNetworkWithNoAdIsMarkedOutAndAnotherIsChosen() {
		// With banner type 6 served, network 7 ends without an ad, is marked unusable, and network
		// 3's AdView shows instead.
		server.set("banner.type", "6");
		Sarunpa1Activity activity = newGameInJapanese();
		banner(activity, com.bribefen.adsta.AdView.class);
		assertFalse(prefs(activity, "distStatus_1").getBoolean("7", true));
	}

	@Test
	public void whenEveryNetworkIsOutTheWeightsAreFetchedAgain() {
		Sarunpa1Activity activity = startInJapanese();
		Device.waitFor("the first selection", () -> adstir(activity).adapterType != null);
		WeightFetcher fetcher = new WeightFetcher(activity);
		fetcher.setSpotNo(1);
		fetcher.setAppId("sarunpa1");
		// While another network is still usable, fetchWeights keeps 7 marked out; once 3 is out as
		// well, it fetches again and both come back as usable.
		fetcher.recordStockOver("7");
		fetcher.fetchWeights();
		assertFalse(prefs(activity, "distStatus_1").getBoolean("7", true));
		fetcher.recordStockOver("3");
		fetcher.fetchWeights();
		assertTrue(prefs(activity, "distStatus_1").getBoolean("7", false));
		assertTrue(prefs(activity, "distStatus_1").getBoolean("3", false));
	}

	@Test
	public void shownBannersAreCountedAndReportedOnDestroy() {
		Sarunpa1Activity activity = newGameInJapanese();
		banner(activity, AdServerView.class);
		Device.waitFor("the banner", () -> Device.container(activity).getChildCount() == 2);
		SharedPreferences counts = prefs(activity, "distResults_1");
		// One shown banner gives exactly one count entry.
		assertEquals(1, counts.getAll().size());
		// Destroy sends the counts to the server as a report and then clears them.
		Device.controller.pause().stop().destroy();
		Device.waitFor("the report", () -> !server.reports().isEmpty());
		Map<String, String> report = server.reports().get(0);
		assertEquals("sarunpa1", report.get("app_id"));
		assertTrue(report.get("data"), report.get("data").contains("{\"sdk_id\":\"7\",\"impression\":\""));
		Device.waitFor("the counts to clear", () -> counts.getAll().isEmpty());
	}

	@Test
	public void countsOfEachStoredDayAreReportedOnDestroy() {
		Sarunpa1Activity activity = startInJapanese();
		Device.waitFor("the first selection", () -> adstir(activity).adapterType != null);
		SharedPreferences counts = prefs(activity, "distResults_1");
		// Replaces what the start recorded with two counts stored under different day values,
		// keyed as network id and day, so destroy sends one report per day.
		counts.edit().clear().putInt("7:1765670400", 3).putInt("3:1765756800", 2).commit();
		// The reporting flag for spot 1 is set true before destroy, along with the counts.
		prefs(activity, "reporting").edit().putBoolean("1", true).commit();
		Device.controller.pause().stop().destroy();
		Device.waitFor("two reports", () -> server.reports().size() == 2);
		String both = server.reports().toString();
		assertTrue(both, both.contains("date=1765670400") && both.contains("date=1765756800"));
		Device.waitFor("the counts to clear", () -> counts.getAll().isEmpty());
	}

	@Test
	public void outsideJapaneseTheAdMobBannerComesAndGoesWithTheGame() {
		Sarunpa1Activity activity = Device.start();
		GameView view = Game.start(activity);
		ViewGroup container = Device.container(activity);
		// Outside Japanese there is no mediation view; the AdMob view is used and the banner area
		// is 76 pixels high.
		assertNull(Game.get(container, "adstirView"));
		assertEquals(76, ((HudController) container).getAdHeight());
		Game.call(view, "resetGame", false);
		Device.waitFor("the banner", () -> container.getChildCount() == 2);
		View admob = (View) Game.get(container, "admobView");
		assertEquals(View.VISIBLE, admob.getVisibility());
		((HudController) Device.container(activity)).hideAd();
		Device.waitFor("the banner to go", () -> container.getChildCount() == 1);
		// Hiding both detaches the AdMob view and makes it INVISIBLE.
		assertEquals(View.INVISIBLE, admob.getVisibility());
	}

	@Test
	public void theDeviceIdStaysTheSameAcrossCallsAndStarts() throws Exception {
		Sarunpa1Activity activity = Device.start();
		// With ANDROID_ID cleared and both caches empty, each id class must make an id of its own;
		// the two must agree and keep it after the caches are cleared again.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		forgetIds();
		String id = InstallationId.getDeviceId(activity);
		assertNotNull(id);
		assertEquals(id, DeviceIdentifier.getDeviceId(activity));
		assertEquals(id, InstallationId.getDeviceId(activity));
		forgetIds(); // a new process
		assertEquals(id, InstallationId.getDeviceId(activity));
		assertEquals(id, DeviceIdentifier.getDeviceId(activity));
		// Once ANDROID_ID is set, both classes return it after their caches are cleared.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		forgetIds();
		assertEquals("a1b2c3", InstallationId.getDeviceId(activity));
		assertEquals("a1b2c3", DeviceIdentifier.getDeviceId(activity));
	}

	private static void forgetIds() throws ReflectiveOperationException {
		// Nulls the static id cache of both classes by reflection, which is how a new process is
		// modelled here.
		for (Field field : new Field[] { InstallationId.class.getDeclaredField("sID"),
				DeviceIdentifier.class.getDeclaredField("deviceId") }) {
			field.setAccessible(true);
			field.set(null, null);
		}
	}
}
