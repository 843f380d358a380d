/*
 * Each test starts a new activity, reaches the needed game state through the Game helpers, and
 * drives dialogs by clicking their buttons by id. After each event the test runs the main queue,
 * so posted work is done before the next assertion. Stored settings are read back through a new
 * GameSettings on the same preferences file the game writes, so each check sees what was committed
 * rather than what the dialog shows.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.KeyEvent;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import jp.co.mekira.android.widget.ImageButton2Phase;
import jp.co.mekira.android.widget.ImageButton3Phase;
import jp.evnoto.android.sarunpa1free.Device;
import jp.evnoto.android.sarunpa1free.R;
import jp.evnoto.android.sarunpa1free.Sarunpa1Activity;
import jp.evnoto.android.sarunpa1free.ShadowCanvasSurfaceView;

/**
 * The activity's dialogs, keys, links and ranking, run on the started activity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi", shadows = ShadowCanvasSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityTest {

	private Sarunpa1Activity activity;

	@Before
	public void setUp() {
		// Device.start resumes the activity, creates its surface and first shuts down any ranking
		// session left by an earlier test.
		activity = Device.start();
	}

	private SharedPreferences prefs() {
		// The file GameSettings and the save flag both use, opened with mode 0, the private mode.
		return activity.getSharedPreferences("Sarunpa1.0", 0);
	}

	private Dialog dialog() {
		// Only the most recently created dialog is reachable, so click() acts on whichever dialog
		// opened last.
		return ShadowDialog.getLatestDialog();
	}

	private void click(int id) {
		// Idling after the click lets posted work, such as a dismissal, finish before the caller
		// asserts.
		dialog().findViewById(id).performClick();
		Device.idle();
	}

	private void key(int code) {
		// Only a key press is sent, with no release, and then the main queue is run.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		Device.idle();
	}

	private GameView inGame() {
		// Game.start brings the view up and playStage plays into a stage, so the menu button and
		// pause paths act on a game in progress.
		GameView view = Game.start(activity);
		Game.playStage(view);
		return view;
	}

	@Test
	public void settingsShowTheCurrentValuesAndSaveTheChanges() {
		GameView view = inGame();
		Game.tap(view, view.controlPanel.getMenuButton());
		assertEquals("settings", Device.dialogShown(activity));
		ImageButton2Phase sound = (ImageButton2Phase) dialog().findViewById(R.id.setup_sound_button);
		ImageButton3Phase speed = (ImageButton3Phase) dialog().findViewById(R.id.setup_speed_button);
		// A fresh install starts with sound on and speed 0.
		assertTrue(sound.getStatus());
		assertEquals(0, speed.getStatus());
		click(R.id.setup_sound_button);
		click(R.id.setup_tap_button);
		// Two clicks step the three-phase speed button from 0 to 2, the value the saved speed
		// shows.
		click(R.id.setup_speed_button);
		click(R.id.setup_speed_button);
		// playStage turned the tutorial off, so this one click turns it back on.
		click(R.id.setup_tutorial_button);
		click(R.id.setup_close_button);
		assertEquals("none", Device.dialogShown(activity));
		// The close button must have committed every change, since a new GameSettings reads only
		// the stored values.
		GameSettings saved = new GameSettings(prefs(), prefs().edit());
		assertFalse(saved.isSound());
		assertTrue(saved.isSingleTap());
		assertEquals(2, saved.getSpeed());
		assertTrue(saved.isTutorial()); // playStage turned it off
		// The running view's own settings object also sees the change, not only the stored copy.
		assertFalse(view.settings.isSound());
	}

	@Test
	public void settingsGoToMenuPausesToTheTitleAndHelpOpensHelp() {
		GameView view = inGame();
		Game.tap(view, view.controlPanel.getMenuButton());
		click(R.id.setup_goto_help_button);
		assertEquals("help", Device.dialogShown(activity));
		click(R.id.help_close_button);
		assertEquals("none", Device.dialogShown(activity));
		// Reopened, the settings' go-to-menu button pauses back to the title and saves the game,
		// which the haveData flag shows.
		Game.tap(view, view.controlPanel.getMenuButton());
		click(R.id.setup_goto_menu_button);
		assertEquals(16, view.getState());
		assertTrue(prefs().getBoolean("haveData", false));
	}

	@Test
	public void menuKeyOpensTheSettingsAndAppliesThemWhilePending() {
		inGame();
		// Called directly with a null menu; the activity opens the settings from this call without
		// using the Menu argument.
		activity.onCreateOptionsMenu(null);
		Device.idle();
		assertEquals("settings", Device.dialogShown(activity));
		((ImageButton2Phase) dialog().findViewById(R.id.setup_sound_button)).performClick();
		// A menu key press while settings are open closes them and stores the pending sound
		// change.
		key(KeyEvent.KEYCODE_MENU);
		assertFalse(new GameSettings(prefs(), prefs().edit()).isSound());
	}

	@Test
	public void backAtTheTitleAsksToExitAndOkFinishes() {
		// The notice appears by itself after start and is closed before the back key is tested at
		// the title.
		Device.waitFor("the notice", () -> "notice".equals(Device.dialogShown(activity)));
		click(R.id.notice_close_button);
		key(KeyEvent.KEYCODE_BACK);
		assertEquals("exit", Device.dialogShown(activity));
		click(R.id.quit_no_button);
		assertEquals("none", Device.dialogShown(activity));
		// Declining the exit dialog leaves the activity running.
		assertFalse(activity.isFinishing());
		key(KeyEvent.KEYCODE_BACK);
		click(R.id.quit_ok_button);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backLeavesStageSelectAndRestartsPractice() {
		GameView view = Game.start(activity);
		// resetGame(false), called by reflection, leads to stage select, state 20.
		Game.call(view, "resetGame", false);
		Game.waitState(view, 20);
		key(KeyEvent.KEYCODE_BACK);
		assertEquals(16, view.getState());
		view.startPractice();
		Game.waitState(view, 21);
		// In practice, state 21, a tap near the top left moves to state 36; back from there
		// returns to practice.
		Game.tap(view, 100, 80);
		Game.waitState(view, 36);
		key(KeyEvent.KEYCODE_BACK);
		Game.waitState(view, 21);
	}

	@Test
	public void noticeClosesWithItsButton() {
		Device.waitFor("the notice", () -> "notice".equals(Device.dialogShown(activity)));
		click(R.id.notice_close_button);
		assertEquals("none", Device.dialogShown(activity));
	}

	@Test
	public void linksOpenTheirPagesInTheBrowser() {
		activity.openMarketPage();
		activity.openFacebookPage();
		activity.openTwitterPage();
		Set<String> expected = new HashSet<>(Arrays.asList(
				"market://search?q=pub:%22example%20publisher%22",
				"http://www.facebook.com/pages/examplepublisher/100000000000000",
				"http://twitter.com/#!/examplepublisher"));
		Set<String> opened = new HashSet<>();
		while (opened.size() < expected.size()) {
			Device.waitFor("a page", () -> shadowOf(activity).peekNextStartedActivity() != null);
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			opened.add(intent.getDataString());
		}
		assertEquals(expected, opened);
	}

	@Test
	public void rankingLogsInOnceSoTheNoticeIsNotShownAgain() {
		// Status is 0 before any ranking action; handleAction(1, 0) starts the login, and status 1
		// marks the dashboard.
		assertEquals(0, activity.getOpenFeintStatus());
		Device.waitFor("the notice", () -> "notice".equals(Device.dialogShown(activity)));
		activity.handleAction(1, 0);
		Device.waitFor("the dashboard", () -> activity.getOpenFeintStatus() == 1);
		// The login is stored in preferences, which the next start reads to skip the notice.
		assertTrue(prefs().getBoolean("openFeintLogin", false));
		// Destroying and starting again models a relaunch; Device.start shuts the ranking manager
		// down, so the new activity must initialise it again.
		Device.controller.pause().stop().destroy();
		Sarunpa1Activity next = Device.start();
		Device.waitFor("the title", () -> OpenFeintManager.getInstance().isInitialized());
		assertEquals("none", Device.dialogShown(next));
	}

	@Test
	public void rankingOfflineShowsTheOfflineDialog() {
		ConnectivityManager connectivity = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the ranking action ends at status 2 and shows the offline dialog.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		activity.handleAction(1, 0);
		Device.waitFor("the offline dialog", () -> "offline".equals(Device.dialogShown(activity)));
		assertEquals(2, activity.getOpenFeintStatus());
		click(R.id.offline_close_button);
		assertEquals("none", Device.dialogShown(activity));
	}

	@Test
	public void pauseSavesAnActiveGameAndResumeClosesTheSettingsApplyingThem() {
		GameView view = inGame();
		Game.tap(view, view.controlPanel.getMenuButton());
		((ImageButton2Phase) dialog().findViewById(R.id.setup_sound_button)).performClick();
		// Pausing in a game stores the save flag; resuming then closes the open settings dialog
		// and applies its pending sound change to the view.
		Device.controller.pause();
		assertTrue(prefs().getBoolean("haveData", false));
		Device.controller.resume();
		Device.idle();
		assertEquals("none", Device.dialogShown(activity));
		assertFalse(view.settings.isSound());
	}

	@Test
	public void destroyReleasesTheGame() {
		GameView view = inGame();
		Device.controller.pause().stop().destroy();
		// After destroy the gameThread field, read by reflection, is null and pause(false) reports
		// false.
		assertNull(Game.get(view, "gameThread"));
		assertFalse(view.pause(false));
	}
}
