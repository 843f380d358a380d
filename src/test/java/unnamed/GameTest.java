package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import jp.evnoto.android.sarunpa1free.Device;
import jp.evnoto.android.sarunpa1free.R;
import jp.evnoto.android.sarunpa1free.Sarunpa1Activity;
import jp.evnoto.android.sarunpa1free.ShadowCanvasSurfaceView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi", shadows = ShadowCanvasSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest {

	private Sarunpa1Activity activity;
	private GameView view;

	@Before
	public void setUp() {
		activity = Device.start();
		view = Game.start(activity);
	}

	private boolean played(int resId) {
		return shadowOf((SoundPool) Game.get(view, "soundPool")).wasResourcePlayed(resId);
	}

	private int[] row(int r) {
		int[] values = new int[8];
		for (int c = 0; c < 8; c++) {
			values[c] = view.tiles[r][c].value;
		}
		return values;
	}

	@Test
	public void newGameOpensReachedStagesOnlyAndBuildsABoardWithNoMatch() {
		Game.call(view, "resetGame", false);
		Game.waitState(view, 20);
		Game.tap(view, 58 + 99, 70); // stage 2 is not reached yet
		assertEquals(20, view.getState());
		Game.tap(view, 58, 70);
		Game.waitState(view, 24);
		assertEquals(0, view.stage);
		assertEquals(10, view.lifeCount);
		assertEquals(3, view.bombCount);
		Game.tap(view, 240, 400);
		Game.waitState(view, 36);
		assertEquals(-1, Game.call(view, "findFallRow"));
		for (int r = 0; r < 7; r++) {
			for (int c = 0; c < 8; c++) {
				assertNotEquals(0, view.tiles[r][c].value);
			}
		}
		assertNotEquals(null, Device.surface(view).getFrame());
		drawnText(); // the whole board screen draws, header and board
	}

	@Test
	public void aRotationTurnsTheBlockClockwiseAndWithoutAMatchClearsTheBottomRow() {
		Game.playStage(view);
		Game.board(view, 4, 0, 1, 4, 1, 2, 5, 1, 3, 5, 0, 6);
		Game.rotate(view, 0, 4);
		// turned to 6 1 / 3 2, then the bottom row went and everything dropped one row
		assertEquals(6, view.tiles[5][0].value);
		assertEquals(1, view.tiles[5][1].value);
		assertEquals(2, view.tiles[6][1].value);
		assertEquals(3, view.tiles[6][0].value);
		assertEquals(9, view.lifeCount);
		assertTrue(played(R.raw.mawasu));
		assertTrue(played(R.raw.dansagaru));
	}

	@Test
	public void aBlockHoldingANikochanDoesNotTurn() {
		Game.playStage(view);
		Game.board(view, 4, 0, 4, 4, 1, 2);
		view.cursor.left = 0;
		view.cursor.top = 4;
		Game.tap(view, view.controlPanel.getMainButton());
		assertEquals(36, view.getState());
		assertEquals(4, view.tiles[4][0].value);
		assertEquals(10, view.lifeCount);
	}

	@Test
	public void aPieceAndItsCapWithFillersBetweenAreEatenAndScored() {
		Game.playStage(view);
		Game.board(view, 5, 1, 1, 6, 1, 2, 6, 3, 21);
		Game.rotate(view, 0, 5);
		assertEquals(view.pointValues[0] * 1, view.score);
		assertTrue(played(R.raw.eating));
		assertEquals(-1, Game.call(view, "findFallRow"));
	}

	@Test
	public void theCursorFollowsTapDragAndFling() {
		Game.playStage(view);
		int x0 = view.boardLeft;
		int y0 = view.boardTop;
		Game.tap(view, x0 + 3 * 57 + 5, y0 + 4 * 57 + 5);
		assertEquals(2, view.cursor.getLeft());
		assertEquals(3, view.cursor.getTop());
		long t = android.os.SystemClock.uptimeMillis();
		int x = x0 + 2 * 57 + 30;
		int y = y0 + 3 * 57 + 30;
		view.onTouchEvent(android.view.MotionEvent.obtain(t, t, 0, x, y, 0));
		view.onTouchEvent(android.view.MotionEvent.obtain(t, t + 200, 2, x + 114, y, 0));
		view.onTouchEvent(android.view.MotionEvent.obtain(t, t + 400, 2, x + 114, y, 0));
		view.onTouchEvent(android.view.MotionEvent.obtain(t, t + 450, 1, x + 114, y, 0));
		Device.idle();
		assertEquals(4, view.cursor.getLeft());
		Game.flingLeft(view, t + 500, x, y);
		Game.waitState(view, 36);
		assertEquals(0, view.cursor.getLeft());
	}

	/**
	 * Row 5 becomes 4, 12, 12, 4 after the turn: a nikochan clear.
	 */
	private void clearNikochan() {
		Game.board(view, 5, 0, 4, 5, 2, 1, 5, 3, 4, 6, 2, 2);
		view.cursor.left = 1;
		view.cursor.top = 5;
		Game.tap(view, view.controlPanel.getMainButton());
	}

	@Test
	public void nikochanClearsAdvanceTheStageAndUnlockTheNext() {
		Game.playStage(view);
		clearNikochan();
		Game.waitState(view, 36);
		assertEquals(1, view.numNikosona);
		view.numNikosona = view.stageThresholds[0] - 1;
		clearNikochan();
		Game.waitState(view, 27);
		assertEquals(1, activity.getSharedPreferences("Sarunpa1.0", 0).getInt("myMaxStage", 0));
		assertTrue(played(R.raw.stageclear));
		drawnText(); // the stage-clear panel draws its figures
		Game.tap(view, 240, 400);
		Game.waitState(view, 24);
		assertEquals(1, view.stage);
	}

	@Test
	public void clearingTheLastStageAddsAThousandPerLife() {
		Game.playStage(view);
		view.stage = view.stageThresholds.length - 1;
		view.numNikosona = view.stageThresholds[view.stage] - 1;
		clearNikochan();
		Game.waitState(view, 27);
		int lives = view.lifeCount;
		Game.tap(view, 240, 400);
		Game.waitState(view, 28);
		assertEquals(lives * 1000, view.bonusScore);
	}

	@Test
	public void aBombRefusesNikochanAndFillersAndExplodesAnythingElse() {
		Game.playStage(view);
		Game.board(view, 6, 0, 4, 6, 3, 2);
		Game.tap(view, view.controlPanel.getBombButton());
		assertEquals(44, view.getState());
		assertTrue(played(R.raw.bakudanmodein));
		for (int col : new int[] { 0, 5 }) { // a nikochan, then a filler
			Game.tap(view, view.boardLeft + col * 57 + 20, view.boardTop + 6 * 57 + 20);
			assertEquals(col, view.cursor.getLeft());
			Game.tap(view, view.controlPanel.getFlagButton());
			assertEquals(44, view.getState());
		}
		Game.tap(view, view.boardLeft + 3 * 57 + 20, view.boardTop + 6 * 57 + 20);
		Game.tap(view, view.controlPanel.getFlagButton());
		Game.waitState(view, 36);
		assertEquals(2, view.bombCount);
		assertTrue(played(R.raw.bakuhatsu));
		assertEquals(-1, Game.call(view, "findFallRow"));
	}

	@Test
	public void afterAFlingTheBombReachesTheBottomRightCell() throws InterruptedException {
		Game.playStage(view);
		Game.board(view, 5, 7, 3, 6, 7, 2);
		Game.flingLeft(view, android.os.SystemClock.uptimeMillis(), view.boardLeft + 100, view.boardTop + 100);
		Game.waitState(view, 36);
		Thread.sleep(500); // taps right after a slide are ignored
		Game.tap(view, view.controlPanel.getBombButton());
		Game.tap(view, view.boardLeft + 7 * 57 + 20, view.boardTop + 6 * 57 + 20);
		assertEquals(7, view.cursor.getLeft());
		assertEquals(6, view.cursor.getTop());
		Game.tap(view, view.controlPanel.getFlagButton());
		Game.waitState(view, 36);
		assertEquals(2, view.bombCount);
		assertEquals(3, view.tiles[6][7].value); // the piece above fell into the blown cell
	}

	@Test
	public void bombModeIsLeftByCancelOrBackAndAGameHasThreeBombs() {
		Game.playStage(view);
		Game.tap(view, view.controlPanel.getBombButton());
		Game.tap(view, view.controlPanel.getFlagBombButton());
		assertEquals(36, view.getState());
		Game.tap(view, view.controlPanel.getBombButton());
		activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN,
				android.view.KeyEvent.KEYCODE_BACK));
		assertEquals(36, view.getState());
		assertEquals(3, view.bombCount);
		view.bombCount = 0;
		Game.tap(view, view.controlPanel.getBombButton());
		assertEquals(36, view.getState());
	}

	private void loseLastLife() {
		Game.playStage(view);
		view.lifeCount = 1;
		Game.board(view);
		view.cursor.left = 0;
		view.cursor.top = 0;
		Game.tap(view, view.controlPanel.getMainButton());
		Game.waitState(view, 52);
		assertTrue(played(R.raw.gameover));
	}

	private void resultButton(int index) {
		Game.tap(view, view.stageButtonX[index] + 20, view.stageButtonY[index] + view.boardOffsetY + 20);
	}

	@Test
	public void gameOverOffersATweetOfTheScore() {
		loseLastLife();
		view.score = 1234;
		resultButton(0);
		Device.waitFor("the tweet", () -> shadowOf(activity).peekNextStartedActivity() != null);
		android.content.Intent tweet = shadowOf(activity).getNextStartedActivity();
		assertEquals(android.content.Intent.ACTION_VIEW, tweet.getAction());
		assertTrue(tweet.getDataString(), tweet.getDataString().startsWith(
				"http://twitter.com/?status=I+just+got+a+score+of+1234+in"));
		assertEquals(16, view.getState());
	}

	@Test
	public void gameOverSubmitsTheScoreThenReturnsToTheTitle() {
		loseLastLife();
		resultButton(1);
		Game.waitState(view, 16);
		loseLastLife();
		resultButton(2);
		assertEquals(16, view.getState());
	}

	private void openPractice(int index) {
		view.startPractice();
		Game.waitState(view, 21);
		Game.tap(view, 100, 60 + index * 90 + 20);
		Game.waitState(view, 36);
		view.settings.setTutorial(false);
	}

	@Test
	public void practiceIsClearedByItsListedAnswerOnly() {
		openPractice(0);
		assertEquals(1, view.getMode());
		assertEquals(1, view.tiles[3][2].value);
		assertEquals(21, view.tiles[2][5].value);
		view.cursor.left = 0;
		view.cursor.top = 0;
		Game.tap(view, view.controlPanel.getMainButton());
		Game.waitState(view, 32);
		Game.tap(view, 240, 400); // retry
		Game.waitState(view, 36);
		assertEquals(1, view.tiles[3][2].value);
		view.cursor.left = GameView.answerLeft[0][0];
		view.cursor.top = GameView.answerTop[0][0];
		Game.tap(view, view.controlPanel.getMainButton());
		Game.waitState(view, 30);
		assertTrue(view.practiceCleared[0]);
		Game.tap(view, 240, 400);
		Game.waitState(view, 21);
		Game.tap(view, view.resetButtonX + 20, view.resetButtonY + 20);
		Game.waitState(view, 16);
	}

	@Test
	public void pausingSavesTheGameAndContinueRestoresItOnce() {
		Game.playStage(view);
		Game.board(view, 0, 0, 1, 3, 4, 21, 6, 7, 7);
		view.score = 4321;
		view.lifeCount = 7;
		view.bombCount = 2;
		view.stage = 3;
		activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN,
				android.view.KeyEvent.KEYCODE_BACK));
		assertEquals(16, view.getState());
		Game.board(view);
		view.score = 0;
		Game.call(view, "resetGame", true);
		Game.waitState(view, 36);
		assertArrayEquals(new int[] { 1, 12, 12, 12, 12, 12, 12, 12 }, row(0));
		assertEquals(21, view.tiles[3][4].value);
		assertEquals(7, view.tiles[6][7].value);
		assertEquals(4321, view.score);
		assertEquals(7, view.lifeCount);
		assertEquals(2, view.bombCount);
		assertEquals(3, view.stage);
		assertFalse(activity.getSharedPreferences("Sarunpa1.0", 0).getBoolean("haveData", true));
	}

	/**
	 * @return the text that one frame of the current screen draws.
	 */
	private String drawnText() {
		StringBuilder text = new StringBuilder();
		android.graphics.Canvas canvas = new android.graphics.Canvas(
				android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String line, float x, float y, android.graphics.Paint paint) {
				text.append(line).append('\n');
			}
		};
		((ScreenRenderer) Game.get(view, "renderer")).drawScreen(canvas);
		return text.toString();
	}

	@Test
	public void theLivesGainedInAMoveAreDrawnHighestDigitFirst() {
		view.shownLives = 12;
		view.livesAtMoveStart = 0;
		java.util.List<android.graphics.Bitmap> drawn = new java.util.ArrayList<>();
		android.graphics.Canvas canvas = new android.graphics.Canvas(
				android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawBitmap(android.graphics.Bitmap bitmap, float x, float y, android.graphics.Paint paint) {
				drawn.add(bitmap);
			}
		};
		ScreenRenderer renderer = (ScreenRenderer) Game.get(view, "renderer");
		Game.call(renderer, "drawCounters", canvas);
		BitmapHolder[] digits = (BitmapHolder[]) Game.get(renderer, "digitSprites");
		assertSame(digits[1].getBitmap(), drawn.get(2)); // after the icon and the plus sign
		assertSame(digits[2].getBitmap(), drawn.get(3));
	}

	@Test
	public void tutorialMessagesShowWithTheirTokensWhileTheTutorialIsOn() {
		Game.playStage(view);
		view.settings.setTutorial(true);
		view.numNikosona = 2;
		view.uiMode = 5;
		String[] names = activity.getResources().getStringArray(R.array.tutorial5_str_id);
		String[] lines = activity.getResources().getStringArray(R.array.tutorial5_id);
		String text = drawnText();
		assertTrue(text, text.contains(names[1]));
		assertFalse(text, text.contains("X"));
		assertEquals(lines.length, text.split("\n").length);
		view.settings.setTutorial(false);
		assertEquals("", drawnText());
	}

	@Test
	public void soundsFollowTheSoundSettingAndSpeedSetsTheDropSteps() {
		Game.playStage(view);
		view.settings.setSound(false);
		view.settings.setSpeed(2);
		Game.board(view);
		Game.rotate(view, 0, 0);
		assertFalse(played(R.raw.mawasu));
		assertEquals(view.speedLevelLow, view.dropSteps);
		view.settings.setSpeed(1);
		Game.board(view);
		Game.rotate(view, 0, 0);
		assertEquals(view.speedLevelMid, view.dropSteps);
	}

	@Test
	public void achievementsAreUnlockedThroughTheActivity() {
		Game.playStage(view);
		activity.initOpenFeint();
		Device.waitFor("the ranking service", () -> OpenFeintManager.getInstance().isInitialized());
		boolean[] done = (boolean[]) Game.get(view, "achievementDone");
		view.lifeCount = 31;
		view.score = 100000;
		Game.board(view);
		Game.rotate(view, 0, 0);
		Device.waitFor("the unlocks", () -> done[0] && done[3]);
		assertFalse(done[1] || done[2] || done[4]);
	}
}
