/*
 * Runs a puzzle board of 7 rows by 8 columns of Tile values on a SurfaceView: touch callbacks run
 * on the UI thread, and a game thread in run dispatches on the integer held in stateNow. Touch
 * handlers set a new state and call wakeRenderer, whose notifyAll releases the thread from wait();
 * each animated state then draws timed frames through repaint and ScreenRenderer. A move rotates
 * the 2x2 block under the cursor (state 37). scanRow then finds a plain tile and its cap (value +
 * 20) in one row, processMatches negates them and builds FallingPiece chains, animateFalling plays
 * them, dropCells lets cells fall, and refillPieces with fixFilling tops the board up to
 * stageQuotas. Progress and the board go to SharedPreferences through saveGame and come back
 * through loadGame. surfaceCreated must run first: it creates stateNow and starts the thread,
 * whose state 1 builds the board and scales every size before anything else reads them.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.SoundPool;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.File;
import java.net.URLEncoder;
import java.util.Random;
import java.util.Vector;

import com.openfeint.api.R;

import jp.evnoto.android.sarunpa1free.Sarunpa1Activity;

public final class GameView
extends SurfaceView
implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, SurfaceHolder.Callback, Runnable{
	/**
	 * Indexed by bounceStep during a slide (state 53): each frame multiplies velX and velY by one
	 * entry, and every step past the last entry keeps using 0.01. A fling of 30 px per frame drops
	 * to 27, 21.6, 15.1, 9.1, 4.5, 1.4 and 0.14, so the slide stops on its seventh frame.
	 */
	private static final double[] velocityDecay = {
		0.9, 0.8, 0.7, 0.6, 0.5, 0.3, 0.1, 0.01 };       //スライド値の減衰量
	/**
	 * Loaded in order into tutorialTexts during setup, one string array per entry.
	 */
	private static final int[] tutorialIds = {
		R.array.tutorial1_id, R.array.tutorial2_id, R.array.tutorial3_id,
		R.array.tutorial4_id, R.array.tutorial5_id, R.array.tutorial6_id,
		R.array.tutorial7_id, R.array.tutorial8_id, R.array.tutorial9_id,
		R.array.tutorial10_id
	};
	/**
	 * Each entry is loaded into introTexts, and the matching practiceClearIds entry into
	 * practiceTexts; both lists follow the order of the five practice layouts that
	 * startSelectedStage builds.
	 */
	private static final int[] practiceTextIds = {
		R.array.practice1_str_id, R.array.practice2_str_id,
		R.array.practice3_str_id, R.array.practice4_str_id,
		R.array.practice5_str_id
	};
	private static final int[] practiceClearIds = {
		R.array.practice1_clear_id, R.array.practice2_clear_id,
		R.array.practice3_clear_id, R.array.practice4_clear_id,
		R.array.practice5_clear_id
	};
	/**
	 * answerBomb, answerLeft and answerTop are parallel tables indexed [practice stage][answer].
	 * checkClearStage accepts a move when all three entries of any one answer match, so their
	 * lengths must stay equal, and practiceCleared takes its size from answerBomb.
	 */
	protected static final boolean[][] answerBomb = {
		{ false, false }, { false, false }, { false, false },
		{ false, false }, { true }
	};
	protected static final int[][] answerLeft = {
		{ 2, 4 }, { 4, 5 }, { 3, 4 }, { 5, 3 }, { 4 }
	};
	protected static final int[][] answerTop = {
		{ 2, 2 }, { 3, 3 }, { 2, 1 }, { 3, 3 }, { 2 }
	};
	
	protected int mode;	//0:ゲームモード 1:練習モード
	
	/**
	 * score is the committed total. scoreTmp is the figure shown while a chain plays out:
	 * animateFalling recomputes it as score + itemScoreTmp * chainCount, and it is set back to
	 * score when a move starts or settles.
	 */
	protected int score;
	protected int scoreTmp;
	protected int bonusScore;	//最終ステージクリア時に加算するボーナス
	protected int chainScore;
	protected int stageScore;	//ステージ開始直後のスコア
	protected int stageLife;	//ステージ開始直後のライフ
	protected int stage;
	protected int itemScore;
	protected int itemScoreTmp;
	protected int maxStage;
	protected int selectedStage;			//選択されたステージ番号
	/**
	 * Raised once per advanceNikochan call and compared with stageThresholds[stage] in state 40 to
	 * decide a stage clear.
	 */
	protected int numNikosona;
	/**
	 * lifeCount is the real life total. shownLives rises piece by piece during the animation and
	 * is set back to lifeCount when the move settles; livesAtMoveStart holds the count from when
	 * the move began.
	 */
	protected int lifeCount;
	protected int shownLives;
	protected int livesAtMoveStart;
	protected int rotateFrame;
	protected int waitFrames;
	protected int dropStep;
	/**
	 * Counts passes through state 42; reset to 0 when a drop or a stage generation begins.
	 */
	protected int phaseCounter;
	/**
	 * Colour given to plain tiles by advanceNikochan. It starts at 1 and skips 4 and 5, so it runs
	 * 1, 2, 3, 6, 7 and on.
	 */
	protected int nikochanCount;
	protected int bounceStep;	//スライド減衰の段階
	protected int frameCounter;
	protected int endFrames;		//ゲームオーバー時のカウント
	protected int clearFrames;
	protected boolean[] lineClear;
	
	protected boolean largeScreen;	//大型画面
	protected int animFrame;
	protected int stepHeight;
	protected int lowSpeedStepHeight;
	protected int columnCount;
	/**
	 * Set by scanHorizontal when a 4/24 match is found. processMatches, the state-39 handler and
	 * advanceNikochan act on it, and advanceNikochan clears it.
	 */
	protected boolean refillPending;
	/**
	 * Raised by processMatches when 4/24 matches are consumed. In state 42 it makes the first
	 * settling pass only release effects, skipping the end-of-move scoring and achievement checks.
	 */
	protected boolean fallingLock;
	/**
	 * Bombs left: 3 at stage start, checked by useBomb, and decremented only when a target is
	 * confirmed in state 44.
	 */
	protected int bombCount;
	protected boolean awaitingBombTarget;	//ボム位置の入力待ちフラグ
	protected int playCount;
	protected int chainCount;
	protected int chain;
	protected int unusedCounter;
	protected boolean clearFlash;
	protected int seStat;	
	protected boolean hasSave;
	
	protected int selectedButton;		//選択されたボタン
	protected int selectedMenu;	//メニュー
	protected int defaultSel;		//メニュー初期選択
	
	protected int startCount;
	protected boolean resumeFlag;		//保存データからの再開はtrue
	
	protected Vector introTexts;
	protected Vector practiceTexts;
	protected int selectedStageIndex;
	
	protected boolean stageCleared;
	/**
	 * One flag per practice layout, set by checkClearStage.
	 */
	protected boolean practiceCleared[];
	
	protected int panelY;
	
	protected Vector tutorialTexts;
	protected String[] tutorialHint;
	protected int uiMode;
	
	protected BackgroundAnimator waitAnimation;
	
	protected Bitmap logoBitmap;
	
	private SoundPool soundPool;
	private int[] soundIds;
	private ScreenRenderer renderer;
	private String languageCode;
	private TouchPoint tapPointDown;
	private TouchPoint tapPointStart;
	private int dragOffX;
	private int dragOffY;
	private double velX;
	private double velY;
	
	private Random random;
	private Tile emptyTile;
	
	/**
	 * Scratch lists for refillPieces: pendingBlocks holds the blocks still to place, blockPool the
	 * candidates for the current cell, tokenFiltered the non-4/24 fallbacks, and freeTiles the
	 * empty cells left to fill.
	 */
	private Vector pendingBlocks;
	private Vector blockPool;
	private Vector tokenFiltered;
	private Vector freeTiles;
	
	/**
	 * One Vector per board row, seven of each. scanRow appends matched tiles to rowMatches,
	 * processMatches copies them into rowCleared, rowNikoMatches holds 4/24 matches from
	 * scanHorizontal, and rowPieces receives every FallingPiece built.
	 */
	private Vector[] rowMatches;
	private Vector[] rowCleared;
	private Vector[] rowNikoMatches;
	private Vector[] rowPieces;
	
	private int stageTmp;
	
	private Thread gameThread;
	
	protected Paint paint;
	
	private int maxChain;
	
	private int stageIndexTmp;
	
	private int lastStage;
	
	/**
	 * Filled per row as processMatches consumes 4/24 matches: pendingColumns takes the tile's
	 * column, columnColors its row. columnColors is reset to -1 for every row when ordinary
	 * matches are processed.
	 */
	private int[] columnColors;
	
	private int[][] pendingColumns;
	
	/**
	 * Indexed by colour - 1. Column 0 counts plain tiles and column 1 counts caps (value + 20);
	 * refillPieces fills colorCounts and stores the quota shortfall in colorShortfall.
	 */
	private int[][] colorCounts;
	private int[][] colorShortfall;
	
	/**
	 * Integer objects for 0 to 29, indexed by block value, so blockIntegers[21] is a colour-1 cap;
	 * the pending lists hold one shared instance per value.
	 */
	private Integer[] blockIntegers;
	
	private boolean clearPending;
	private boolean chainPendingFlag;
	private boolean bombUsed;
	private boolean menuTouched;
	
	/**
	 * The last practice move, as a bomb flag and the cursor cell, compared against the answer
	 * tables by checkClearStage.
	 */
	private int hitLeft;
	private int hitTop;
	private boolean hitBomb;
	
	private boolean loadFailed;
	private boolean resourcesLoaded;
	
	/**
	 * Indexed by achievement number. An unlock is requested only while achievementDone is false;
	 * markAchievement sets done, and clearAchievement clears the pending flag.
	 */
	private boolean[] achievementPending;
	private boolean[] achievementDone;
	
	protected ResourceLoader resourceLoader;	//画像・サウンドの読み込み
	/**
	 * stateNow selects what the run loop does. stateNext keeps the state to return to after a
	 * slide (53) or after a wait on the activity (60).
	 */
	protected GameState stateNow;
	protected GameState stateNext;
	
	protected GameSettings settings;
	protected double pixelScale;		// ロゴ画像の幅 / 360
	protected int boardOffsetX;
	protected int boardOffsetY;
	protected int boardLeft;	//盤の左端
	protected int boardTop;		//盤の上端
	protected int cursorOffsetX;
	protected int cursorOffsetY;
	protected int scrollY;		//スクロール値
	protected ButtonPanel controlPanel;
	protected boolean dragging;
	/**
	 * Cursor position, held both in cells (left, top) and in board-relative pixels stored in its
	 * alpha and flags values; setup sets its right and bottom to the tap-square size.
	 */
	protected Bounds cursor;
	
	protected Tile tiles[][];	// [行][列]
	
	/**
	 * touchDragging is true while a finger moves the cursor. The three times are wall-clock
	 * milliseconds used for the tap-length and post-slide checks.
	 */
	protected boolean touchDragging;
	protected long touchDownTime;
	protected long slideEndTime;
	protected long touchStartTime;
	protected boolean stageStarting;
	/**
	 * Per-row FallingPiece chains that processMatches builds and animateFalling advances;
	 * effectList holds short-lived copies that updateEffects ages out.
	 */
	protected Vector[] rowLists;
	protected Vector effectList;
	
	public final int tileColumns;
	public final int tileRows;
	public final int cellRows;
	public final int cellCols;
	
	public final int maxDrop;
	public final int minDrop;
	
	/**
	 * Sub-steps per row of falling. The run loop resets it from the speed setting together with
	 * stepHeight, which is tileHeight / dropSteps.
	 */
	protected int dropSteps;
	
	/**
	 * Sub-step counts used for speed settings 1 and 2.
	 */
	protected int speedLevelMid;
	protected int speedLevelLow;
	private final int frameDelayMs;
	private final int idleDelayMs;
	
	/**
	 * These sizes are in 360-pixel reference units until setup multiplies them once by pixelScale.
	 * The compound assignment truncates, so 57 at scale 1.5 becomes 85.
	 */
	protected int boardMargin;
	protected int boardMarginY;
	protected int tileWidth;
	protected int tileHeight;
	protected int dropRate;
	protected int panelOffset;
	protected int cellInset;
	// カーソルのタップ判定サイズ（360px基準）
	private int buttonPixelW;
	private int buttonPixelH;
	private final int hitMin;
	private final int hitMax;
	protected final int gridW;
	protected final int gridH;
	protected final int tapSlop;
	protected final int menuColumns;
	protected final int menuRows;
	protected final int stageRows;
	protected final int stageCols;
	protected final int rowSpan;
	private final int tutorialRows;
	private final int tutorialMax;
	/**
	 * Points per colour, indexed by colour - 1. A cleared cap adds pointValues[value - 21] to
	 * itemScore, so a 21 adds 5 and a 26 adds 8; indices 3 and 4 give nothing.
	 */
	public final byte[] pointValues = {
		5, 6, 7, 0, 0, 8, 9, 10, 11, 12, 0 };
	/**
	 * Per stage, four entries of {plain count, cap count}. refillPieces tops the board up to these
	 * counts for colours 1 to 4, and pickNextColor only picks among the first three colours whose
	 * plain count is above zero. Stage 0, for example, wants eight 1s and twelve 21s.
	 */
	public final byte[][][] stageQuotas = {
		{{ 8, 12}, { 4, 6}, { 0, 0}, {10,10}}, {{ 6, 8}, { 0, 0}, { 6, 8}, { 9, 9}},
		{{ 4, 6}, { 7, 8}, { 0, 0}, { 8, 8}}, {{ 0, 0}, { 4, 4}, { 4, 4}, { 6, 6}},
		{{ 0, 0}, { 0, 0}, { 7,10}, { 8, 8}}, {{ 0, 0}, { 9, 7}, { 5, 5}, { 6, 6}},
		{{ 6, 8}, { 2, 3}, { 0, 0}, { 5, 5}}, {{ 3, 4}, { 3, 3}, { 4, 3}, { 5, 5}},
		{{ 0, 0}, { 2, 6}, { 3, 6}, { 6, 6}}, {{ 6,10}, { 6,10}, { 6,10}, { 6, 6}},
		{{ 2, 2}, { 2, 2}, { 2, 2}, { 5, 5}}, {{ 3, 4}, { 3, 4}, { 3, 4}, { 5, 5}},
		{{ 4, 8}, { 1, 5}, { 1, 5}, { 6, 6}}, {{ 2, 2}, {15,10}, { 2, 2}, { 6, 6}},
		{{ 0, 0}, {10,15}, {10,15}, { 5, 5}}, {{ 4, 3}, { 4, 3}, { 6, 3}, { 5, 5}},
		{{ 7, 3}, { 4, 3}, { 4, 3}, { 5, 5}}, {{ 4, 3}, { 8, 3}, { 4, 3}, { 5, 5}},
		{{ 2, 2}, { 2, 2}, { 2, 2}, { 5, 5}}, {{ 5, 5}, { 5, 5}, { 5, 5}, { 4, 4}},
		{{ 5, 5}, { 5, 5}, { 5, 5}, { 4, 4}}, {{ 5, 5}, { 5, 5}, { 5, 5}, { 4, 4}},
		{{ 5, 5}, { 5, 5}, { 5, 5}, { 4, 4}}, {{ 2, 5}, { 2, 5}, { 2, 5}, { 4, 4}},
		{{ 2, 5}, { 2, 5}, { 2, 5}, { 4, 4}}, {{ 2, 5}, { 2, 5}, { 2, 5}, { 4, 4}},
		{{ 2, 5}, { 2, 5}, { 2, 5}, { 4, 4}}, {{ 2, 5}, { 2, 5}, { 2, 5}, { 4, 4}},
		{{ 5, 5}, { 5, 5}, { 5, 5}, { 3, 3}}, {{ 5, 5}, { 5, 5}, { 5, 5}, { 3, 3}},
		{{ 5, 5}, { 5, 5}, { 5, 5}, { 3, 3}}, {{ 5, 5}, { 5, 5}, { 5, 5}, { 3, 3}},
		{{ 5, 5}, { 5, 5}, { 5, 5}, { 3, 3}}, {{ 2, 5}, { 2, 5}, { 2, 5}, { 3, 3}},
		{{ 2, 5}, { 2, 5}, { 2, 5}, { 3, 3}}, {{ 2, 5}, { 2, 5}, { 2, 5}, { 3, 3}},
		{{ 2, 5}, { 2, 5}, { 2, 5}, { 3, 3}}, {{ 2, 5}, { 2, 5}, { 2, 5}, { 3, 3}},
		{{ 2, 5}, { 2, 5}, { 2, 5}, { 3, 3}} };
	/**
	 * ステージクリア条件
	 */
	public final byte[] stageThresholds = {
		3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 4, 5, 6, 7, 8, 8, 8, 8, 8, 8 };
	public final byte[] unusedWeights = {
		1, 1, 1, 1, 1 };
	/**
	 * Per stage, how many 4/24 tiles a column may already hold before refillPieces stops placing
	 * another there. With a limit of 2, a column holding one still takes a 4, and a column holding
	 * two does not.
	 */
	public final byte[] nikoLimits = {
		2, 2, 2, 1, 2, 1, 1, 1, 1, 1,
		1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
	/**
	 * Title-screen buttons 0 to 10 in reference units; layoutBoard scales them in place, and state
	 * 16 hit-tests them.
	 */
	protected int[] buttonX;
	protected int[] buttonY;
	protected int[] buttonW;
	protected int[] buttonH;
	
	/**
	 * The three result-menu buttons of states 28 and 52; layoutBoard centres each one horizontally
	 * by its sprite width.
	 */
	public int[] stageButtonX;
	public int[] stageButtonY;
	public int resetButtonX;	//リセットへ戻るボタン
	public int resetButtonY;
	private Sarunpa1Activity activity;
	private HudController hud;
	/**
	 * surfaceReady gates drawing, and assetsLoaded marks the one-time setup in surfaceCreated.
	 * running is set once state 1 finishes, and it gates touch handling, pause and returnToTitle.
	 */
	private boolean surfaceReady;
	private boolean assetsLoaded;
	private boolean running;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	private boolean stopRequested;
	private int minApkSize;	//最小APKサイズ
	private int maxApkSize;	//最大APKサイズ
	private SurfaceHolder surfaceHolder;
	private GestureDetector gestureDetector;
	/**
	 * Create the game view with all display parameters, controls, and saved state.
	 */
	public GameView(Sarunpa1Activity activity, HudController hud) {
		// Fixed layout values are set here. The scalable ones are multiplied by pixelScale only
		// after surfaceCreated has decoded the logo bitmap and the thread has run state 1.
		super(activity);
		tileColumns = 4;
		tileRows = 7;
		cellRows = 8;
		cellCols = 7;
		maxDrop = 3;
		minDrop = 4;
		dropSteps = 4;
		speedLevelMid = 3;
		speedLevelLow = 2;
		frameDelayMs = 200;
		idleDelayMs = 50;
		boardMargin = 72;
		boardMarginY = 72;
		tileWidth = 57;
		tileHeight = 57;
		dropRate = 45;
		panelOffset = 645;
		cellInset = 14;
		buttonPixelW = 132;
		buttonPixelH = 132;
		hitMin = 4;
		hitMax = 20;
		gridW = 20;
		gridH = 12;
		tapSlop = 1;
		menuColumns = 21;
		menuRows = 5;
		stageRows = 25;
		stageCols = 4;
		rowSpan = 24;
		tutorialRows = 3;
		tutorialMax = 10;
		// Button rectangles for the title screen in reference pixels. The index order matters:
		// state 16 skips index 2 when a save exists and uses it otherwise.
		buttonX = new int[]{30, 210, 90, 150, 30, 135, 240, 345, 270, 15, 75};
		buttonY = new int[]{300, 285, 285, 450, 555, 555, 555, 555, 660, 660, 660};
		buttonW = new int[]{180, 225, 300, 180, 105, 105, 105, 105, 195, 48, 48};
		buttonH = new int[]{135, 165, 165, 90, 90, 90, 90, 90, 45, 48, 48};
		stageButtonX = new int[]{0, 0, 0};
		stageButtonY = new int[]{375, 455, 535};
		resetButtonX = 135;
		resetButtonY = 543;
		this.activity = activity;
		this.hud = hud;
		this.surfaceReady = false;
		this.assetsLoaded = false;
		this.running = false;
		// Progress, settings and the saved board all share this private preferences file;
		// prefsEditor is reused and committed explicitly.
		this.prefs = activity.getSharedPreferences("Sarunpa1.0", Context.MODE_PRIVATE);
		this.prefsEditor = this.prefs.edit();
		this.stopRequested = false;
		this.minApkSize = 5094510;
		this.maxApkSize = 5094710;
		setFocusable(true);
		requestFocus();
		this.surfaceHolder = getHolder();
		// With this callback registered, surfaceCreated, not the constructor, creates the state
		// objects and starts the game thread.
		this.surfaceHolder.addCallback(this);
		this.gestureDetector = new GestureDetector(this);
	}
	/**
	 * Does nothing until setup has finished. It reloads the title buttons, clears the selection
	 * and sets state 16, which the run loop handles in its waiting branch, so no wakeRenderer call
	 * follows.
	 */
	private void returnToTitle() {
		if (assetsLoaded && running) {
			resourceLoader.loadTitleButtons();
			hud.hideAd();
			selectedButton = -1;
			stateNow.setValue(16);
			repaint();
		}
	}
	/**
	 * The run loop blocks in wait() on this view whenever its state has no animation. Every state
	 * change made from the UI thread that the loop must act on is therefore followed by this
	 * notifyAll; without it, the new state would not run until some other wake-up.
	 */
	private void wakeRenderer() {
		synchronized (this) {
			notifyAll();
		}
	}
	/**
	 * Runs once during setup, after the sprites are loaded, because it reads sprite sizes and
	 * scales the button arrays in place. The board is 480 reference pixels wide and centred: a
	 * 720-pixel view at scale 1.5 gives boardOffsetX (720 - 720) / 2 = 0.
	 */
	private void layoutBoard() {
		boardOffsetX = (int) (getWidth() - 480.0 * pixelScale) / 2;
		boardLeft = (int) (3.0 * pixelScale) + boardOffsetX;
		cursorOffsetX = (int) (-15.0 * pixelScale);
		cursorOffsetY = (int) (-12.0 * pixelScale);
		int panelEnd = hud.getAdHeight() + panelOffset;
		int panelScroll;
		// When the panel plus the ad does not fit, tile height is recomputed so that seven rows
		// fit. At height 800, ad 75, scale 1.5 and a 60-pixel sprite this gives (800 - 75 - 171 -
		// 36 - 60) / 7 = 65.
		if (panelEnd > getHeight()) {
			boardOffsetY = 0;
			scrollY = 0;
			tileHeight = (int) (getHeight() - hud.getAdHeight() - pixelScale * 114.0
					- 24.0 * pixelScale - renderer.extraSprites[0].getBitmapHeight()) / 7;
			panelScroll = (int) (pixelScale * 114.0 + tileHeight * 7 + tileHeight / 2);
		} else {
			// Otherwise the board is centred vertically: height 1280 with panelEnd 1042 gives
			// boardOffsetY 119 and scrollY -119.
			boardOffsetY = (getHeight() - panelEnd) / 2;
			scrollY = (panelEnd - getHeight()) / 2;
			panelScroll = 0;
		}
		boardTop = (int) (boardOffsetY + pixelScale * 114.0);
		for (int col = 0; col < buttonX.length; col++) {
			buttonX[col] = (int) (buttonX[col] * pixelScale + boardOffsetX);
			buttonY[col] = (int) (buttonY[col] * pixelScale);
			buttonW[col] = (int) (buttonW[col] * pixelScale);
			buttonH[col] = (int) (buttonH[col] * pixelScale);
		}
		for (int col = 0; col < stageButtonX.length; col++) {
			stageButtonX[col] = (getWidth() - renderer.buttonSprites[col][0]
					.getBitmapWidth()) / 2;
			stageButtonY[col] = (int) (stageButtonY[col] * pixelScale);
		}
		resetButtonX = (int) (resetButtonX * pixelScale);
		resetButtonY = (int) (resetButtonY * pixelScale);
		// The HUD's top edge sits directly above the ad area.
		panelY = getHeight() - hud.getAdHeight();
		hud.setTopOffset(panelY);
		controlPanel.layout(boardOffsetX, boardOffsetY, getWidth(),
				getHeight() - hud.getAdHeight() - boardOffsetY / 2, pixelScale,
				panelScroll);
	}
	/**
	 * Frees the header bitmap; checkLoad loads it again whenever it is null.
	 */
	private void releaseStageImages() {
		if (renderer.headerSprite != null) {
			renderer.headerSprite.recycle();
			renderer.headerSprite = null;
		}
	}
	/**
	 * Backgrounds 2 to 9 are loaded only on large screens (see loadStageImage), so they are
	 * recycled only there. Each slot is nulled so that loadStageImage loads it again on demand.
	 */
	private void releaseEffects() {
		if (largeScreen) {
			for (int col = 2; col <= 9; col++) {
				if (renderer.backgroundSprites[col] != null) {
					renderer.backgroundSprites[col].recycle();
					renderer.backgroundSprites[col] = null;
				}
			}
		}
	}
	/**
	 * Frees the menu item bitmaps after title buttons 0 to 3; slots are nulled, so a repeated call
	 * skips them.
	 */
	private void releaseCells() {
		for (int col = 0; col < renderer.menuItemSprites.length; col++) {
			for (int col2 = 0; col2 < renderer.menuItemSprites[col].length; col2++) {
				if (renderer.menuItemSprites[col][col2] != null) {
					renderer.menuItemSprites[col][col2].recycle();
					renderer.menuItemSprites[col][col2] = null;
				}
			}
		}
	}
	/**
	 * Highest unlocked stage, written in state 26. It is 0 when nothing is stored, so only the
	 * first stage can be chosen.
	 */
	private void loadMaxStage() {
		maxStage = prefs.getInt("myMaxStage", 0);
	}
	/**
	 * Ages each effect by one per call, and an effect that has reached age 6 is removed on the
	 * next call, so one added at age 0 lasts seven calls. The index steps back after a removal so
	 * the element that slides into its place is not skipped.
	 */
	private void updateEffects() {
		for (int col = 0; col < effectList.size(); col++) {
			FallingPiece piece = (FallingPiece) effectList.elementAt(col);
			if (piece.age < 6) {
				piece.age++;
			}
			else {
				effectList.removeElementAt(col);
				col--;
			}
		}
	}
	/**
	 * Cells flagged bombed become empty, and state 38 then resolves whatever falls into place.
	 */
	private void resetCellFlags() {
		for (int col = 0; col < 8; col++) {
			for (int row = 0; row < 7; row++) {
				if (tiles[row][col].bombed) {
					tiles[row][col].value = 0;
					tiles[row][col].bombed = false;
				}
			}
		}
		stateNow.setValue(38);
	}
	/**
	 * Only enters target selection, and only in state 36 with at least one bomb left. The bomb is
	 * spent later, in handleStateTransition, when a valid target is confirmed; retryStage leaves
	 * selection without spending it.
	 */
	private boolean useBomb() {
		boolean success = true;
		if (stateNow.getValue() != 36 || bombCount <= 0) {
			success = false;
		}
		else {
			awaitingBombTarget = true;
			uiMode = 6;
			stateNow.setValue(44);
			playSound(7);
			repaint();
		}
		return success;
	}
	/**
	 * In target selection the cursor may reach column 7 or row 6, which would put the 2x2 block of
	 * state 36 past the board edge. This pulls it back one cell before play returns to 36.
	 */
	private void clampCursorToBlock() {
		if (cursor.left >= 7) {
			cursor.left = 6;
		}
		if (cursor.top >= 6) {
			cursor.top = 5;
		}
	}
	/**
	 * Used by state 41 after a rotation that made no match: row 6 is emptied, and the drop that
	 * follows in state 40 brings everything down one row.
	 */
	private void clearBottomRow() {
		for (int col = 0; col < 8; col++) {
			tiles[6][col].value = 0;
		}
		playSound(2);
	}
	/**
	 * One fall step per call. Each column is scanned from row 5 upward, so a whole stack moves:
	 * once row 5 drops into an empty row 6, row 4 finds row 5 empty and drops too, and every
	 * floating cell falls one row per pass.
	 */
	private boolean dropCells() {
		boolean hasMoved = false;
		for (int col = 0; col < 8; col++) {
			for (int row = 5; row >= 0; row--) {
				if (tiles[row][col].value != 0
						&& tiles[row + 1][col].value == 0) {
					tiles[row + 1][col].value = tiles[row][col].value;
					tiles[row][col].value = 0;
					// The return value is true only when a moved cell still has an empty cell
					// below it. The row < 5 test keeps row + 2 inside the seven rows.
					if (row < 5 && tiles[row + 2][col].value == 0) {
						hasMoved = true;
					}
				}
			}
		}
		// When nothing is left falling, findFallRow picks the next state: 42 to settle when no
		// match remains, or 38 to clear a new one.
		if (!hasMoved) {
			repaint();
			if (findFallRow() == -1) {
				stateNow.setValue(42);
				phaseCounter = 0;
			}
			else {
				stateNow.setValue(38);
			}
		}
		return hasMoved;
	}
	private void clearRowBuckets() {
		for (int col = 0; col < 7; col++) {
			rowMatches[col].removeAllElements();
		}
	}
	private void clearBlockBuckets() {
		for (int col = 0; col < 7; col++) {
			rowCleared[col].removeAllElements();
		}
	}
	private void clearPendingBuckets() {
		for (int col = 0; col < 7; col++) {
			rowNikoMatches[col].removeAllElements();
		}
	}
	/**
	 * Cells negated by processMatches have finished animating and become empty, except -4 and -24,
	 * which stay on the board. rowMatches is emptied first, ready for the findFallRow that
	 * follows.
	 */
	private void clearNegativeCells() {
		clearRowBuckets();
		for (int row = 0; row < 7; row++) {
			for (int col = 0; col < 8; col++) {
				if ((tiles[row][col].value < 0)
						&& tiles[row][col].value != -4
						&& tiles[row][col].value != -24) {
					tiles[row][col].value = 0;
				}
			}
		}
	}
	/**
	 * Acts only when scanHorizontal has set refillPending. Every 4 or 24 cell, negated or not,
	 * becomes a plain 5, 5s stay, other plain values take nikochanCount, and caps become 20 +
	 * nikochanCount. With nikochanCount 3, a 2 becomes 3 and a 22 becomes 23.
	 */
	private void advanceNikochan() {
		int maxRow = 6;
		if (refillPending) {
			for (int row = 0; row < 7; row++) {
				for (int col = 0; col < 8; col++) {
					if ((tiles[row][col].value == 4)
							|| (tiles[row][col].value == -4)
							|| (tiles[row][col].value == 24)
							|| (tiles[row][col].value == -24)) {
						tiles[row][col].value = 5;
					}
					else if (tiles[row][col].value == 5) {
					}
					else if ((tiles[row][col].value > 0)
							&& (tiles[row][col].value < 12)) {
						tiles[row][col].value = nikochanCount;
					}
					else if (tiles[row][col].value > 20) {
						tiles[row][col].value = 20 + nikochanCount;
					}
				}
			}
			// The colour then advances, skipping 4 and 5, and numNikosona counts one more toward
			// the stage threshold.
			nikochanCount++;
			if (nikochanCount == 4) {
				nikochanCount = 6;
			}
			numNikosona++;
			refillPending = false;
			// Rows are rescanned from the bottom with pair marking and the scan stops at the first
			// row that matches, so that row's tiles wait in rowMatches for processMatches.
			clearRowBuckets();
			for (int row = 0; row < 7; row++) {
				boolean matched = scanRow(maxRow - row, true);
				if (matched) {
					break;
				}
			}
		}
	}
	/**
	 * Marks matched tiles as cleared by negating them, then builds the animation pieces. The
	 * result is always false, and its one caller ignores it.
	 */
	private boolean processMatches() {
		FallingPiece prevPiece = null;
		// 4/24 matches found by scanHorizontal are consumed first. The first such tile over all
		// rows stores its column in slot 0 of pendingColumns for its row, every later one in slot
		// 1; its row goes to columnColors, and the tile is negated.
		if (refillPending) {
			for (int col = 0, col2 = 0; col < 7; col++) {
				for (int col3 = 0; col3 < rowNikoMatches[col].size(); col3++) {
					Tile tile = (Tile) rowNikoMatches[col]
							.elementAt(col3);
					fallingLock = true;
					chainPendingFlag = true;
					pendingColumns[col][col2] = tile.posX;
					columnColors[col] = tile.posY;
					col2 = 1;
					tile.negate();
				}
			}
			clearPendingBuckets();
		}
		int totalMatches = 0;
		for (int col = 0; col < 7; col++) {
			totalMatches += rowMatches[col].size();
		}
		// With no ordinary matches, only the 4/24 work above is done.
		if (totalMatches == 0) {
		}
		else {
			clearBlockBuckets();
			for (int col = 0; col < 7; col++) {
				columnColors[col] = -1;
			}
			int col2 = 0;
			for (int col = 0; col < 7; col++) {
				for (int col3 = 0; col3 < rowMatches[col]
						.size(); col3++) {
					Tile tile = (Tile) rowMatches[col]
							.elementAt(col3);
					rowCleared[col].addElement(tile);
					// A 5 flagged as a pair's right tile becomes 25 and gives one life. The same
					// count is added to chain.
					if (tile.value == 5 && tile.pairRight) {
						tile.value += 20;
						col2++;
					}
					// A cap (above 20) scores pointValues[value - 21], so a 23 adds 7. Negation
					// then marks the tile as cleared.
					if (tile.value > 20) {
						itemScore += pointValues[tile.value - 20 - 1];
					}
					tile.negate();
				}
			}
			lifeCount += col2;
			chain += col2;
			// Animation pieces are built only when no 4/24 refill is pending.
			if (refillPending) {
			}
			else {
				int totalCleared = 0;
				for (int col = 0; col < 7; col++) {
					totalCleared += rowCleared[col].size();
				}
				if (totalCleared == 0) {
				}
				else {
					for (int col = 0; col < 7; col++) {
						rowLists[col].removeAllElements();
					}
					// Each row gets its own chain of FallingPiece objects. Walking the cleared
					// tiles from left to right, a negated cap gives a piece its start (pairKind,
					// startCol) and a negated plain tile gives its kind and target. prevPiece
					// links to the piece before the current one, so a run spanning several caps or
					// tiles can hand its cap on.
					for (int col = 0; col < 7; col++) {
						FallingPiece piece = new FallingPiece();
						prevPiece = null;
						rowLists[col].addElement(piece);
						for (int col3 = 0; col3 < rowCleared[col]
								.size(); col3++) {
							Tile tile = (Tile) rowCleared[col]
									.elementAt(col3);
							// A zero-valued entry ends the current run: the piece loses its start
							// and kind, so the next cap begins afresh.
							if (tile.value == 0) {
								prevPiece = null;
								piece.startX = -1;
								piece.kind = 0;
							}
							else if (tile.value < -20) {
								// A negated cap becomes the piece's start, unless the piece
								// already has this cap and no plain tile yet.
								if (piece.pairKind != -tile.value
										|| piece.kind != 0) {
									if (piece.startX < 0) {
										piece.startX = tile.posX;
										piece.startCol = tile.posX;
									}
									else if (piece.kind > 0) {
										piece.startX = tile.posX;
										piece.startCol = tile.posX;
									}
									piece.pairKind = -tile.value;
									// When the piece already holds a plain tile, the cells right
									// of the cap are scanned. Fillers (12 or -12) are skipped, an
									// equal negated cap or the row end stops the scan, and any
									// other value means the run goes on past this cap, so a fresh
									// piece is chained with prevPiece set to the current one.
									if (piece.kind > 0) {
										boolean foundWall = true;
										int tileRow = tile.posY;
										for (int scanCol = tile.posX + 1; scanCol < 8; scanCol++) {
											int cellValue = tiles[tileRow][scanCol].value;
											if (cellValue == tile.value) {
												break;
											}
											if (cellValue != 12 && cellValue != -12) {
												foundWall = false;
												break;
											}
										}
										if (!foundWall) {
											FallingPiece nextPiece = new FallingPiece();
											rowLists[col].addElement(nextPiece);
											prevPiece = piece;
											piece = nextPiece;
										}
									}
									else if (piece.bounces) {
										piece.startX = tile.posX;
										piece.startCol = tile.posX;
										piece.pairKind = -tile.value;
									}
								}
							}
							else if (tile.value > -12) {
								// A negated plain value (-1 to -11) sets the piece's kind and
								// target. If a chained piece exists and the cell to the right
								// holds a value under 20 other than 12 and this colour (an empty
								// cell counts), the piece ends here. It is marked to bounce, takes
								// the previous cap when it has none, and a new piece starts.
								if (tile.posX < 6 && prevPiece != null) {
									int nextValue = Math.abs(tiles[tile.posY][tile.posX + 1].value);
									if (nextValue != 12 && nextValue < 20
											&& nextValue != Math.abs(tile.value)) {
										piece.kind = -tile.value;
										piece.targetX = tile.posX;
										piece.targetCol = tile.posX;
										piece.row = tile.posY;
										piece.clearsTarget = false;
										piece.bounces = true;
										if (piece.pairKind == 0) {
											piece.pairKind = prevPiece.pairKind;
											piece.startX = prevPiece.startX;
											piece.startCol = prevPiece.startCol;
										}
										prevPiece = null;
										piece = new FallingPiece();
										rowLists[col].addElement(piece);
										continue;
									}
								}
								piece.kind = -tile.value;
								piece.targetX = tile.posX;
								piece.targetCol = tile.posX;
								piece.row = tile.posY;
								piece.clearsTarget = false;
								// When the piece already has a cap, the tile is shared: a new
								// piece targets the same cell, taking the colour only if a
								// matching negated cap lies further right past fillers.
								if (piece.pairKind > 0) {
									FallingPiece nextPiece = new FallingPiece();
									if (hasCapToRight(tile.posY, tile.posX + 1, -tile.value)) {
										nextPiece.kind = -tile.value;
									}
									nextPiece.targetX = tile.posX;
									nextPiece.targetCol = tile.posX;
									nextPiece.row = tile.posY;
									rowLists[col].addElement(nextPiece);
									prevPiece = piece;
									piece = nextPiece;
								}
								else if (prevPiece != null) {
									// With no cap yet but a chained piece, look left past fillers
									// for this colour's negated cap, -(20 + colour). If it is
									// found, the current piece takes the previous cap and a new
									// piece carries on, as a copy when another cap lies to the
									// right. Otherwise only the start column is inherited.
									boolean foundCap = false;
									int tileRow = tile.posY;
									for (int scanCol = tile.posX - 1; scanCol >= 0; scanCol--) {
										int cellValue = tiles[tileRow][scanCol].value;
										if (cellValue == -(20 + -tile.value)) {
											foundCap = true;
											break;
										}
										if (cellValue != 12 && cellValue != -12) {
											break;
										}
									}
									if (foundCap) {
										FallingPiece nextPiece;
										if (hasCapToRight(tile.posY, tile.posX + 1, -tile.value)) {
											nextPiece = new FallingPiece(piece);
										}
										else {
											nextPiece = new FallingPiece();
										}
										piece.pairKind = prevPiece.pairKind;
										piece.startX = prevPiece.startX;
										piece.startCol = prevPiece.startCol;
										rowLists[col].addElement(nextPiece);
										prevPiece = piece;
										piece = nextPiece;
									}
									else {
										piece.startX = prevPiece.startX;
										piece.startCol = prevPiece.startCol;
									}
								}
							}
						}
					}
					clearBlockBuckets();
					// Every piece is copied to rowPieces; rowLists then keeps only complete pairs,
					// and those get pixel coordinates.
					for (int col = 0; col < 7; col++) {
						for (int col3 = 0; col3 < rowLists[col]
								.size(); col3++) {
							FallingPiece piece = (FallingPiece) rowLists[col]
									.elementAt(col3);
							rowPieces[col]
									.addElement(piece);
						}
						for (int col3 = 0; col3 < rowLists[col]
								.size(); col3++) {
							FallingPiece piece = (FallingPiece) rowLists[col]
									.elementAt(col3);
							// Only pieces whose plain colour plus 20 equals their cap survive;
							// every piece is still copied to rowPieces before this filtering.
							if (piece.kind == 0 || piece.pairKind == 0
									|| 20 + piece.kind != piece.pairKind) {
								rowLists[col].removeElementAt(col3);
								col3--;
							}
						}
						for (int col3 = 0; col3 < rowLists[col]
								.size(); col3++) {
							FallingPiece piece = (FallingPiece) rowLists[col]
									.elementAt(col3);
							// Columns become pixels: startCol 5 with tileWidth 85 and boardLeft 10
							// gives startX 435. A piece begins at its target and heads toward its
							// start, so dir is 1 (rightward) when the start lies to the right.
							piece.startX = piece.startCol * tileWidth
									+ boardLeft;
							piece.targetX = piece.targetCol * tileWidth
									+ boardLeft;
							piece.posX = piece.targetX;
							piece.posY = piece.row * tileHeight
									+ boardTop;
							if (piece.targetCol < piece.startCol) {
								piece.dir = 1;
							}
							else {
								piece.dir = -1;
							}
						}
					}
				}
			}
			clearRowBuckets();
			clearPendingBuckets();
		}
		return false;
	}
	/**
	 * Returns true while any unsettled piece has not yet reached its start position. The method
	 * only compares positions; posX is not changed here. When a piece arrives, it settles and
	 * raises chainCount and maxChain.
	 */
	private boolean animateFalling() {
		boolean hasMovement = false;
		for (int row = 0; row < 7; row++) {
			for (int i = 0; i < rowLists[row]
					.size(); i++) {
				FallingPiece piece = (FallingPiece) rowLists[row]
						.elementAt(i);
				if (!piece.settled) {
					if (piece.dir < 0 && piece.posX > piece.startX) {
						hasMovement = true;
					}
					else if (piece.dir > 0 && piece.posX < piece.startX) {
						if (piece.kind == 5) {
							// A kind-5 piece looks three cellInset widths ahead. Passing over
							// another 5 or 25 on its row spawns an effect and adds one to shownLives.
							int aheadX = piece.posX + cellInset * 3 - boardLeft;
							int aheadCol = aheadX / tileWidth;
							if (aheadCol != piece.targetCol && aheadCol != piece.startCol
									&& ((Math.abs(tiles[piece.row][aheadCol].value) == 5)
									|| (Math.abs(tiles[piece.row][aheadCol].value) == 25))) {
								FallingPiece effect = new FallingPiece(piece);
								effect.startX = aheadX;
								effectList.addElement(effect);
								shownLives++;
								playSound(6);
							}
							hasMovement = true;
						}
						else {
							hasMovement = true;
						}
					}
					else {
						// On arrival, a kind-5 piece adds an effect and one shown life. The piece
						// is then settled and chainCount rises, which raises the multiplier for
						// later points.
						if (piece.kind == 5) {
							effectList.addElement(new FallingPiece(piece));
							shownLives++;
							playSound(6);
						}
						piece.settled = true;
						piece.age = 0;
						waitFrames = 0;
						chainCount++;
						if (maxChain < chainCount) {
							maxChain = chainCount;
						}
					}
					// The leading edge is three cellInset widths ahead when moving right and one
					// when moving left. With posX 300, cellInset 21, boardLeft 10 and tileWidth
					// 85, moving right gives column (300 + 63 - 10) / 85 = 4.
					int edgeRow = (piece.posY - boardTop) / tileHeight;
					int edgeCol;
					if (piece.dir > 0) {
						edgeCol = (piece.posX + cellInset * 3 - boardLeft) / tileWidth;
					}
					else {
						edgeCol = (piece.posX + cellInset - boardLeft) / tileWidth;
					}
					// The cell under the leading edge is emptied when it holds the negated cap,
					// the negated kind or -12. Hitting the cap adds pointValues[kind - 1] to
					// itemScoreTmp. For example, itemScoreTmp 12 with chainCount 3 shows score + 36.
					if (piece.clearsTarget
							&& ((tiles[edgeRow][edgeCol].value == -piece.pairKind)
							|| (tiles[edgeRow][edgeCol].value == -piece.kind) || (tiles[edgeRow][edgeCol].value == -12))) {
						if (tiles[edgeRow][edgeCol].value == -piece.pairKind) {
							int kind = Math.abs(piece.kind);
							itemScoreTmp += pointValues[kind - 1];
							scoreTmp = score + itemScoreTmp * chainCount;
						}
						tiles[edgeRow][edgeCol].value = 0;
					}
				}
			}
		}
		return hasMovement;
	}
	/**
	 * Clears every pairRight flag, so a flag left from an earlier scan cannot turn a 5 into 25 in
	 * processMatches.
	 */
	private void clearCellFlags() {
		for (int row = 0; row < 7; row++) {
			for (int col = 0; col < 8; col++) {
				tiles[row][col].pairRight = false;
			}
		}
	}
	/**
	 * Scans every row, not only one. It keeps just the 4/24 matches, in rowNikoMatches, and sets
	 * refillPending when any are found; rowMatches is left empty.
	 */
	private boolean scanHorizontal() {
		clearRowBuckets();
		boolean found = false;
		for (int col = 0; col < 7; col++) {
			scanRow(col, false);
			for (int col2 = 0; col2 < rowMatches[col]
					.size(); col2++) {
				Tile tile = (Tile) rowMatches[col]
						.elementAt(col2);
				if ((tile.value == 4) || (tile.value == 24)) {
					rowNikoMatches[col].addElement(tile);
					refillPending = true;
					found = true;
				}
			}
		}
		clearRowBuckets();
		return found;
	}
	/**
	 * Logs each row as value:active pairs, with a leading 0 for values under 10; fixFilling calls
	 * it when a match survives refilling.
	 */
	private void dumpBoard() {
		Log.d("Sarunpa1", "--------------------------------------------------");
		String str;
		for (int row = 0; row < 7; row++) {
			str = "";
			for (int col = 0; col < 8; col++) {
				if (tiles[row][col].value < 10) {
					str += " 0" + tiles[row][col].value + ":" + tiles[row][col].active;
				}
				else {
					str += " " + tiles[row][col].value + ":" + tiles[row][col].active;
				}
			}
			Log.d("Sarunpa1", str);
		}
		Log.d("Sarunpa1", "++++++++++++++++++++++++++++++++++++++++++++++++++");
	}
	/**
	 * Practice stages clear only when the last action matches one of the listed answers: bomb or
	 * rotation (answerBomb), plus cursor.left (answerLeft) and cursor.top (answerTop).
	 * For example, practice 0 accepts a rotation at left 2, top 2 or at left 4, top 2.
	 */
	private void checkClearStage() {
		// Resets the move flags and frameCounter, so states 29 and 31 count their display frames
		// from zero.
		fallingLock = false;
		refillPending = false;
		frameCounter = 0;
		stageCleared = false;
		for (int i = 0; i < answerBomb[stage].length; i++) {
			if ((hitBomb == answerBomb[stage][i])
			&& (hitLeft == answerLeft[stage][i])
			&& (hitTop == answerTop[stage][i])) {
				stageCleared = true;
				practiceCleared[stage] = true;
			}
		}
		if (stageCleared) {
			stateNow.setValue(29);
		}
		else {
			stateNow.setValue(31);
		}
	}
	/**
	 * Fills all 56 cells with filler 12, the blank layout on which the practice boards place their
	 * few tiles.
	 */
	private void fillCellsWithBlocks() {
		for (int row = 0; row < 7; row++) {
			for (int col = 0; col < 8; col++) {
				tiles[row][col].restart(12);
			}
		}
	}
	/**
	 * Tops the board up to stageQuotas[stage]. It counts plain tiles and caps per colour and
	 * queues the shortfall: quota {8, 12} with five 1s and twelve 21s on the board queues three
	 * 1s. It then fills every empty cell with 12 and places the queued blocks one by one into
	 * random former empty cells, rejecting any block that would complete a row match.
	 */
	private void refillPieces() {
		for (int col = 0; col < 8; col++) {
			lineClear[col] = false;
		}
		for (int color = 0; color < 4; color++) {
			colorCounts[color][0] = 0;
			colorCounts[color][1] = 0;
		}
		for (int row = 0; row < 7; row++) {
			for (int col = 0; col < 8; col++) {
				int value = tiles[row][col].value;
				// Values above 20 count in column 1 and plain values 1 to 11 in column 0. For
				// example, value 23 increments colorCounts[2][1].
				if (value > 20) {
					colorCounts[value - 20 - 1][1]++;
				}
				else if ((value > 0) && (value < 12)) {
					colorCounts[value - 1][0]++;
				}
			}
		}
		// A negative shortfall, with more on the board than the quota, queues nothing because the
		// loop does not run.
		pendingBlocks.removeAllElements();
		for (int color = 0; color < 4; color++) {
			colorShortfall[color][0] = stageQuotas[stage][color][0] - colorCounts[color][0];
			for (int i = 0; i < colorShortfall[color][0]; i++) {
				pendingBlocks.addElement(blockIntegers[color + 1]);
			}
			colorShortfall[color][1] = stageQuotas[stage][color][1] - colorCounts[color][1];
			colorShortfall[3][1] = 0;	// 4番目の色の[1]側は補充しない
			for (int i = 0; i < colorShortfall[color][1]; i++) {
				pendingBlocks.addElement(blockIntegers[color + 1 + 20]);
			}
		}
		freeTiles.removeAllElements();
		for (int row = 0; row < 7; row++) {
			for (int col = 0; col < 8; col++) {
				if (tiles[row][col].value == 0) {
					freeTiles.addElement(tiles[row][col]);
				}
			}
		}
		clearCellFlags();
		for (int row = 0; row < 7; row++) {
			for (int col = 0; col < 8; col++) {
				if (tiles[row][col].value == 0) {
					tiles[row][col].restart(12);
				}
			}
		}
		// Each pass takes one random empty cell. Math.abs(nextInt() % n) lies in 0 to n - 1,
		// because the remainder keeps the sign of nextInt and stays below n in size. When no cell
		// is left, the remaining queued blocks stay unplaced.
		nextTile:
		while (pendingBlocks.size() > 0) {
			Tile tile;
			if (freeTiles.size() == 0) {
				tile = null;
			}
			else {
				int freeIdx = Math.abs(random.nextInt() % freeTiles.size());
				tile = (Tile) freeTiles.elementAt(freeIdx);
				freeTiles.removeElementAt(freeIdx);
			}
			if (tile == null) {
				break;
			}
			// Candidates are drawn at random from a copy of the queue, and each rejected one
			// leaves the copy, so a cell gives up once every queued value has been tried and stays
			// filler.
			blockPool.removeAllElements();
			for (int col = 0; col < pendingBlocks.size(); col++) {
				Integer poolBlock = (Integer) pendingBlocks.elementAt(col);
				blockPool.addElement(poolBlock);
			}
			while (blockPool.size() > 0) {
				int poolIdx = Math.abs(random.nextInt() % blockPool.size());
				Integer resolvedBlock = (Integer) blockPool.elementAt(poolIdx);
				// A 4 or 24 is refused when its column already holds nikoLimits[stage] of them. A
				// random queued block that is not 4/24 is tried instead, and when none is queued
				// the cell stays filler.
				if ((resolvedBlock.intValue() == 4) || (resolvedBlock.intValue() == 24)) {
					int colIdx = tile.posX;
					int yellowCount = 0;
					boolean skipYellow = false;
					for (int row = 0; row < 7; row++) {
						if ((tiles[row][colIdx].value == 4) || (tiles[row][colIdx].value == 24)) {
							yellowCount++;
							if (nikoLimits[stage] <= yellowCount) {
								skipYellow = true;
								break;
							}
						}
					}
					if (skipYellow) {
						tokenFiltered.removeAllElements();
						for (int col = 0; col < pendingBlocks.size(); col++) {
							Integer candidate = (Integer) pendingBlocks.elementAt(col);
							if ((candidate.intValue() != 4) && (candidate.intValue() != 24)) {
								tokenFiltered.addElement(candidate);
							}
						}
						if (tokenFiltered.size() == 0) {
							resolvedBlock = null;
						}
						else {
							int fallbackIdx = Math.abs(random.nextInt() % tokenFiltered.size());
							resolvedBlock = (Integer) tokenFiltered.elementAt(fallbackIdx);
						}
						if (resolvedBlock == null) {
							continue nextTile;
						}
					}
				}
				// The block is tried in place and the row scanned without pair marking. With no
				// match it stays and one equal entry leaves the queue; otherwise the cell returns
				// to 12 and the drawn candidate leaves the copy.
				tile.restart(resolvedBlock.intValue());
				boolean hasMatch = scanRow(tile.posY, false);
				if (!hasMatch) {
					tile.restart(tile.value);
					pendingBlocks.removeElement(resolvedBlock);
					break;
				}
				tile.restart(12);
				blockPool.removeElementAt(poolIdx);
			}
		}
	}
	/**
	 * Frame loops pass a target time minus the time already spent, which is zero or negative when
	 * drawing took longer; such values skip the sleep. An interrupt only ends the sleep early.
	 */
	private static void sleepMillis(long millis) {
		if (millis > 0) {
			try {
				Thread.sleep(millis);
			}
			catch (Exception ex) {
			}
		}
	}
	/**
	 * Stores the offset from the finger to the cursor's pixel origin, so later moves keep the
	 * cursor at the same place relative to the finger. Cursor column 2 with tileWidth 85 and a
	 * touch at x 200 gives dragOffX -30.
	 */
	private void updateCursorFromTouch(MotionEvent event) {
		int cursorPixelX = cursorX();
		int cursorPixelY = cursorY();
		dragOffX = (int) (cursorPixelX - event.getX());
		dragOffY = (int) (cursorPixelY - event.getY());
	}
	/**
	 * Walks right from startCol over fillers (12 or -12). It returns true at the first negated cap
	 * of the colour, -(20 + color), and false at any other value or at the row end; for colour 3,
	 * a row going on -12, -23 gives true.
	 */
	private boolean hasCapToRight(int row, int startCol, int color) {
		for (int col = startCol; col < 8; col++) {
			int value = tiles[row][col].value;
			if (value == -(20 + color) || value == 12 || value == -12) {
				if (value == -(20 + color)) {
					return true;
				}
			}
			else {
				break;
			}
		}
		return false;
	}
	/**
	 * Scans one row of tiles (tiles[row][*]) from left to right and appends matched tiles to
	 * rowMatches[row]. It never clears rowMatches first, so callers empty the buckets before calling it. A
	 * negative row returns false without scanning. A match is a plain value n followed by n + 20
	 * (in either order), or two 4s, or two 5s. Cells holding 12 are skipped without resetting
	 * lastTile, so a pair can span filler cells. For example, a row starting 1, 12, 21 adds
	 * columns 0, 1 and 2.
	 */
	private boolean scanRow(int row, boolean markPairs) {
		boolean matched = false;
		if (row >= 0) {
			boolean isYellow = false;
			boolean lastMatch = false;
			Tile lastTile = null;
			matched = false;
			for (int col = 0; col < 8; col++) {
				// A cleared (negative) cell adds the shared emptyTile as a placeholder and breaks
				// any pair.
				if (tiles[row][col].value < 0) {
					rowMatches[row].addElement(emptyTile);
					lastTile = null;
				}
				else if (tiles[row][col].value == 0) {
					lastMatch = false;
					lastTile = null;
				}
				else if (tiles[row][col].value != 12
						&& (lastTile == null || lastMatch || lastTile.value <= 20
						|| lastTile.value == 24 || lastTile.value != tiles[row][col].value)) {
					// Filler 12 never reaches this point, and neither does a repeat of an
					// unmatched cap other than 24; both leave lastTile unchanged.
					if (lastTile != null) {
						if (lastTile.value == 0) {
							lastMatch = false;
							lastTile = null;
							continue;
						}
						// After a cap, a match is its plain colour (21 then 1), another equal cap
						// that continues a run which has just matched, or a second 24.
						if (lastTile.value > 20) {
							if ((lastTile.value == tiles[row][col].value + 20)
									|| (lastMatch && (lastTile.value == tiles[row][col].value))
									|| ((lastTile.value == 24)
									&& (lastTile.value == tiles[row][col].value))) {
								int col2 = 0;
								// After a match, only tiles right of the previous one are added,
								// so no tile enters rowMatches twice. Otherwise the span starts at
								// the previous tile and takes in any filler between.
								if (lastMatch) {
									col2 = lastTile.posX + 1;
								}
								else {
									col2 = lastTile.posX;
								}
								// The second of two 24s becomes 4, and further down the second of
								// two 4s becomes 24; isYellow later filters the row's matches.
								if (lastTile.value == 24) {
									tiles[row][col].value = 4;
									isYellow = true;
								}
								for (int col3 = col2; col3 <= col; col3++) {
									rowMatches[row].addElement(tiles[row][col3]);
								}
								lastMatch = true;
								matched = true;
							}
							else {
								lastMatch = false;
							}
							lastTile = tiles[row][col];
							continue;
						}
						if (lastTile.value <= 0) {
							continue;
						}
						// After a plain tile, a match is its cap (1 then 21), a second 4, or a
						// second 5.
						if ((lastTile.value == tiles[row][col].value - 20)
								|| ((lastTile.value == 4)
								&& (lastTile.value == tiles[row][col].value))
								|| ((lastTile.value == 5)
								&& (lastTile.value == tiles[row][col].value))) {
							int col2 = 0;
							if (lastMatch) {
								col2 = lastTile.posX + 1;
							}
							else {
								col2 = lastTile.posX;
							}
							if (lastTile.value == 4) {
								tiles[row][col].value = 24;
								isYellow = true;
							}
							// With markPairs set, the right-hand tile of a 5/5 pair is flagged, and
							// processMatches turns it into 25 and counts it as an extra life.
							if ((lastTile.value == 5) && markPairs) {
								tiles[row][col].pairRight = true;
							}
							for (int col3 = col2; col3 <= col; col3++) {
								rowMatches[row].addElement(tiles[row][col3]);
							}
							lastMatch = true;
							matched = true;
						}
						else {
							lastMatch = false;
						}
					}
					else {
						lastMatch = false;
					}
					lastTile = tiles[row][col];
				}
			}
			// Once a 4/24 pair occurs, the row's other matches are dropped from rowMatches, so
			// only the 4/24 tiles go on.
			if (isYellow) {
				for (int col = 0; col < rowMatches[row].size(); col++) {
					Tile tile = (Tile) rowMatches[row].elementAt(col);
					if ((tile.value != 4) && (tile.value != 24)) {
						rowMatches[row].removeElementAt(col);
						col--;
					}
				}
			}
		}
		return matched;
	}
	/**
	 * Turns a fling into a slide, but only in states 36 and 44. Velocity becomes pixels per frame,
	 * scaled by 0.02 at speed 2 and 0.01 otherwise, so 3000 gives 60 or 30. The previous state is
	 * saved in stateNext, which clampCursor reads for the block limits, and the thread is woken to
	 * run state 53.
	 */
	private boolean handleTap(TouchPoint event) {
		boolean success = false;
		if ((stateNow.getValue() != 36) && (stateNow.getValue() != 44)) {
		}
		else {
			bounceStep = 0;
			setDragging(true);
			if (settings.getSpeed() == 2) {
				velX = event.getVelocityX() * 0.02;
				velY = event.getVelocityY() * 0.02;
			}
			else {
				velX = event.getVelocityX() * 0.01;
				velY = event.getVelocityY() * 0.01;
			}
			stateNext.copyFrom(stateNow);
			stateNow.setValue(53);
			wakeRenderer();
			success = true;
		}
		return success;
	}
	/**
	 * A release counts as a tap when it stays within 20 reference pixels of the press on both
	 * axes; at scale 1.5 that means under 30 pixels.
	 */
	private boolean hitTest(TouchPoint down, MotionEvent up) {
		float dx = Math.abs(down.getLastX() - up.getX());
		float dy = Math.abs(down.getLastY() - up.getY());
		return dx < pixelScale * 20.0 && dy < pixelScale * 20.0;
	}
	/**
	 * Turns every 25 back into a 5 and clears its pair flag, so the refill scans see plain 5s.
	 */
	private void restoreBombs() {
		for (int row = 6; row >= 0; row--) {
			for (int col = 7; col >= 0; col--) {
				if (tiles[row][col].value == 25) {
					tiles[row][col].value = 5;
					tiles[row][col].pairRight = false;
				}
			}
		}
	}
	/**
	 * Removes matches that refilling created, row by row from the bottom. In a matching row, the
	 * first active, unlocked matched tile gets a colour from pickNextColor, 4 when it returns -1;
	 * the tile is locked and the row scanned again.
	 */
	private void fixFilling() {
		clearRowBuckets();
		restoreBombs();
		for (int row = 6; row >= 0; row--) {
			boolean matched = scanRow(row, false);
			if (matched) {
				int col3 = 0;
				boolean replaced = false;
				for (int col2 = 0; col2 < rowMatches[row].size(); col2++) {
					Tile tile = (Tile) rowMatches[row].elementAt(col2);
					// col3 is the value to avoid: the first entry's value, then each later value
					// that is not filler.
					if ((col2 == 0) || (tile.value != 12)) {
						col3 = tile.value;
					}
					if (tile.active && !tile.locked) {
						int randomColor = pickNextColor(col3);
						if (randomColor == -1) {
							randomColor = 4;
						}
						tiles[tile.posY][tile.posX].value = randomColor;
						tiles[tile.posY][tile.posX].locked = true;
						replaced = true;
						break;
					}
				}
				// The row is incremented so that the loop's decrement rescans the same row after
				// one tile has changed; its bucket is emptied first, as scanRow appends.
				if (replaced) {
					// 同じ行を再検査する
					rowMatches[row].removeAllElements();
					row++;
				}
				else {
					// When no matched tile may change, unlocked active cells in the row become
					// caps of a new colour one at a time, until the row stops matching or nothing
					// is left to change.
					boolean done = false;
					while (!done) {
						done = true;
						boolean matchFound = scanRow(row, false);
						if (matchFound) {
							for (int col2 = 0; col2 < 8; col2++) {
								if (!tiles[row][col2].locked && tiles[row][col2].active) {
									int color = pickNextColor(tiles[row][col2].value);
									if (color == -1) {
										color = 4;
									}
									tiles[row][col2].value = 20 + color;
									tiles[row][col2].locked = true;
									done = false;
									break;
								}
							}
						}
					}
				}
			}
		}
		// A final bottom-up pass logs and dumps any row that still matches; the locks are then
		// cleared for the next refill.
		restoreBombs();
		for (int col = 6; col >= 0; col--) {
			boolean matched = scanRow(col, false);
			if (matched) {
				Log.e("Sarunpa1", "-------------- fixFilling ERROR y=" + col + " stage=" + stage);
				dumpBoard();
			}
		}
		for (int col = 0; col < 7; col++) {
			for (int col2 = 0; col2 < 8; col2++) {
				tiles[col][col2].locked = false;
			}
		}
	}
	/**
	 * Numbers the active cells of each column from the bottom: the lowest gets -1 and the next -2,
	 * so a column with active rows 6 and 4 gives them -1 and -2. Inactive cells keep their depth.
	 */
	private void assignDepths() {
		int depth = 7;
		for (int col = 0; col < 8; col++) {
			boolean started = false;
			for (int row = 6; row >= 0; row--) {
				if (!started && tiles[row][col].active) {
					depth = -1;
					started = true;
				}
				if (started && tiles[row][col].active) {
					tiles[row][col].depth = depth;
					depth--;
				}
			}
		}
	}
	/**
	 * Returns 0 when any 4/24 match exists, otherwise the lowest row with a match, or -1. Callers
	 * only test for -1, so a 0 result does not tell which case occurred. The matching row's tiles
	 * stay in rowMatches for processMatches.
	 */
	private int findFallRow() {
		clearCellFlags();
		boolean hMatch = scanHorizontal();
		if (hMatch) {
			return 0;
		}
		for (int col = 6; col >= 0; col--) {
			boolean vMatch = scanRow(col, true);
			if (vMatch) {
				return col;
			}
		}
		return -1;
	}
	/**
	 * True while any lineClear flag is set; state 42 waits until none is.
	 */
	private boolean hasPendingRemoval() {
		boolean found = false;
		for (int col = 0; col < 8; col++) {
			if (lineClear[col]) {
				found = true;
				break;
			}
		}
		return found;
	}
	/**
	 * Marks every cell inactive with depth 0. It runs before a practice board starts and when a
	 * move settles in state 42.
	 */
	private void clearCellStates() {
		for (int row = 0; row < 7; row++) {
			for (int col = 0; col < 8; col++) {
				tiles[row][col].active = false;
				tiles[row][col].depth = 0;
			}
		}
	}
	/**
	 * Resets every tile before a saved board is loaded and before a new stage board is generated.
	 */
	private void updateAllCells() {
		for (int row = 0; row < 7; row++) {
			for (int col = 0; col < 8; col++) {
				tiles[row][col].reset();
			}
		}
	}
	/**
	 * Moves the cursor's pixel position (alpha, flags) to the finger plus the stored offset,
	 * clamps it and snaps it to the nearest cell. The offset is then recomputed from the snapped
	 * position, so the cursor moves in whole cells and only once the finger passes half a tile.
	 */
	private void dragBoard(MotionEvent event) {
		int targetX = (int) (event.getX() + dragOffX);
		int targetY = (int) (event.getY() + dragOffY);
		// deltaX is added straight back, so newX equals targetX.
		int deltaX = targetX - cursor.getAlpha();
		int deltaY = targetY - cursor.getFlags();
		int newX = cursor.getAlpha() + deltaX;
		int newY = cursor.getFlags() + deltaY;
		cursor.setAlpha(newX);
		cursor.setFlags(newY);
		clampCursor();
		snapToGrid();
		double snappedX = cursor.getAlpha();
		double snappedY = cursor.getFlags();
		dragOffX = (int) (snappedX - event.getX());
		dragOffY = (int) (snappedY - event.getY());
	}
	/**
	 * Starting a drag clears pressed panel buttons, so the release that ends the drag does not act
	 * on a button.
	 */
	private void setDragging(boolean active) {
		touchDragging = active;
		if (touchDragging) {
			controlPanel.resetStates();
		}
	}
	/**
	 * Starts game mode from the title. resumeFlag chooses between the save and a new game, and
	 * state 22 makes the thread call loadGame.
	 */
	private void resetGame(boolean loadSaved) {
		releaseStageImages();
		hud.showAd();
		mode = 0;
		resumeFlag = loadSaved;
		stateNow.setValue(22);
		wakeRenderer();
	}
	/**
	 * Tests only the vertical span of the seven rows below boardTop; any x counts.
	 */
	private boolean inBoardRange(MotionEvent event) {
		return (event.getY() >= boardTop) && (event.getY() <= tileHeight * 7 + boardTop);
	}
	/**
	 * Hit-tests the first five panel groups and sets each to pressed (1) or released (0), treating
	 * a layout's right and bottom as width and height. In tutorial mode with uiMode above 0, no
	 * group is tested. Returns the last group hit, or -1.
	 */
	private int hitMenuButtons(MotionEvent event) {
		int hitIndex = -1;
		for (int col = 0; col < 5; col++) {
			if (settings.isTutorial() && uiMode > 0) {
			}
			else {
				ButtonGroup button = controlPanel.getGroup(col);
				Bounds buttonRect = button.getLayout();
				int touchX = (int) event.getX();
				int touchY = (int) event.getY();
				if (touchX >= buttonRect.getLeft() && touchX <= buttonRect.getLeft() + buttonRect.getRight()
						&& touchY >= buttonRect.getTop()
						&& touchY <= buttonRect.getBottom() + buttonRect.getTop()) {
					button.setState(1);
					hitIndex = col;
				}
				else {
					button.setState(0);
				}
			}
		}
		return hitIndex;
	}
	public static void noop() {
	}
	/**
	 * Practice mode never saves. Everything needed to resume is written, each cell under the key
	 * "np:col:row". With hasSaveData false the values stay but the title offers no resume, and
	 * commit writes synchronously.
	 */
	private void saveGame(boolean hasSaveData) {
		if (mode != 1) {
			hasSave = hasSaveData;
			prefsEditor.putBoolean("haveData", hasSaveData);
			prefsEditor.putInt("status", stateNow.getValue());
			prefsEditor.putInt("stage", stage);
			prefsEditor.putInt("stageTmp", stageTmp);
			prefsEditor.putInt("score", score);
			prefsEditor.putInt("scoreTmp", scoreTmp);
			prefsEditor.putInt("nLife", lifeCount);
			prefsEditor.putInt("nLifeTmp", shownLives);
			prefsEditor.putInt("nLifeTmp2", livesAtMoveStart);
			prefsEditor.putInt("itemScore", itemScore);
			prefsEditor.putInt("itemScoreTmp", itemScoreTmp);
			prefsEditor.putInt("sChain", chainCount);
			prefsEditor.putInt("nNikochan", nikochanCount);
			prefsEditor.putInt("numNikosona", numNikosona);
			prefsEditor.putInt("stageLife", stageLife);
			prefsEditor.putInt("stageScore", stageScore);
			prefsEditor.putInt("numBomb", bombCount);
			for (int row = 0; row < 7; row++) {
				for (int col = 0; col < 8; col++) {
					prefsEditor.putInt("np:" + col
					+ ":" + row,
					tiles[row][col].value);
				}
			}
			prefsEditor.commit();
		}
	}
	/**
	 * Searches colour slots 0 to 2 of stageQuotas[stage] for a plain count above zero. It starts
	 * at slot excludeColor when that is 1 or 2 and at slot 0 otherwise, and wraps. It returns the
	 * slot + 1, or -1 when that equals excludeColor, with a cap counting as its plain colour.
	 * Stage 0: excluding 1 starts at slot 1 (quota 4) and returns 2, and excluding 22 returns 1.
	 */
	private int pickNextColor(int excludeColor) {
		int currentStage = stage;
		int tries = stageQuotas[currentStage].length - 1;
		int col2;
		if (excludeColor == 12) {
			col2 = 0;
		}
		else if (excludeColor >= 3) {
			col2 = 0;
		}
		else {
			col2 = excludeColor;
		}
		if (excludeColor >= 21) {
			excludeColor -= 20;
		}
		int col4 = -1;
		for (int col5 = 0; col5 < tries; col5++) {
			if (stageQuotas[currentStage][col2][0] > 0) {
				col4 = col2 + 1;
				break;
			}
			col2++;
			if (col2 >= stageQuotas[currentStage].length - 1) {
				col2 = 0;
			}
		}
		return (excludeColor == col4) ? -1 : col4;
	}
	/**
	 * The resume path restores every saved counter, the board and the saved state, then saves at
	 * once with haveData false, so the same save cannot be resumed twice. The new-game path goes
	 * to stage selection (state 20) with the unlocked range from loadMaxStage.
	 */
	private void loadGame(boolean resume) {
		chainCount = 0;
		itemScore = 0;
		if (resume) {
			updateAllCells();
			stage = prefs.getInt("stage", 0);
			stageTmp = prefs.getInt("stageTmp", 0);
			score = prefs.getInt("score", 0);
			scoreTmp = prefs.getInt("scoreTmp", 0);
			playCount = prefs.getInt("numPlayed", 0);
			lifeCount = prefs.getInt("nLife", 0);
			shownLives = prefs.getInt("nLifeTmp", 0);
			livesAtMoveStart = prefs.getInt("nLifeTmp2", 0);
			itemScore = prefs.getInt("itemScore", 0);
			itemScoreTmp = prefs.getInt("itemScoreTmp", 0);
			chainCount = prefs.getInt("sChain", 0);
			nikochanCount = prefs.getInt("nNikochan", 0);
			numNikosona = prefs.getInt("numNikosona", 0);
			stageLife = prefs.getInt("stageLife", 0);
			stageScore = prefs.getInt("stageScore", 0);
			bombCount = prefs.getInt("numBomb", 0);
			for (int row = 0; row < 7; row++) {
				for (int col = 0; col < 8; col++) {
					tiles[row][col].value = prefs.getInt(
					"np:" + col + ":" + row, 0);
				}
			}
			stateNow.setValue(prefs.getInt("status", 0));
			saveGame(false);
			loadMaxStage();
		}
		else {
			playCount = 0;
			loadMaxStage();
			selectedStage = -1;
			uiMode = 1;
			stateNow.setValue(20);
		}
		// shownLives always matches lifeCount after loading, whatever "nLifeTmp" held.
		shownLives = lifeCount;
		repaint();
	}
	/**
	 * Moves the cursor to the tapped cell and reports whether its cell changed. In target
	 * selection (44) the tap maps straight to one cell. In 36 the block's top-left is chosen so
	 * the tap falls near the block's centre: tileWidth 85, boardLeft 10 and x 300 give tapX 205
	 * and column (42 + 205) / 85 = 2.
	 */
	private boolean moveCursor(MotionEvent event) {
		resetDrag();
		TouchPoint touch2 = new TouchPoint(event);
		int prevLeft = cursor.getLeft();
		int prevTop = cursor.getTop();
		int maxX;
		int maxY;
		int tapX;
		int tapY;
		int cellX;
		int cellY;
		if (stateNow.getValue() == 44) {
			maxX = 7;
			tapX = (int) touch2.getLastX() - boardLeft;
			tapY = (int) touch2.getLastY() - boardTop;
			cellX = tapX / tileWidth;
			cellY = tapY / tileHeight;
			maxY = 6;
		}
		else {
			maxY = 5;
			tapX = (int) touch2.getLastX() - tileWidth - boardLeft;
			tapY = (int) touch2.getLastY() - tileHeight - boardTop;
			cellX = (tileWidth / 2 + tapX) / tileWidth;
			cellY = (tileHeight / 2 + tapY) / tileHeight;
			maxX = 6;
		}
		// Pixel offsets are floored at 0 after the cell has been computed; a negative cell is left
		// for clampCursor.
		if (tapX < 0) {
			tapX = 0;
		}
		if (tapY < 0) {
			tapY = 0;
		}
		// A tap more than seven rows plus boardOffsetY below the board top leaves the cursor where
		// it was.
		if (tapY <= tileHeight * 7 + boardOffsetY) {
			int clampX;
			if (cellX > maxX) {
				clampX = maxX;
			}
			else {
				clampX = cellX;
			}
			int clampY;
			if (cellY > maxY) {
				clampY = maxY;
			}
			else {
				clampY = cellY;
			}
			cursor.setLeft(clampX);
			cursor.setTop(clampY);
			cursor.setAlpha(tapX);
			cursor.setFlags(tapY);
			clampCursor();
		}
		boolean moved = (prevLeft != cursor.getLeft())
				|| (prevTop != cursor.getTop());
		setDragging(false);
		repaint();
		return moved;
	}
	public static void idle() {
	}
	/**
	 * A gain of 10 or more lives over the stage (lifeCount - stageLife) requests achievement 6,
	 * once.
	 */
	private void checkBonusMilestone(int bonus) {
		if (bonus >= 10) {
			if (!achievementDone[6]) {
				achievementPending[6] = true;
				activity.unlockAchievement(6);
			}
		}
	}
	/**
	 * Each call requests only the highest band reached, so 160000 requests achievement 4 but not
	 * 3.
	 */
	private void checkScoreAchievement(int sc) {
		if (sc >= 200000) {
			if (!achievementDone[5]) {
				achievementPending[5] = true;
				activity.unlockAchievement(5);
			}
		}
		else if (sc >= 150000) {
			if (!achievementDone[4]) {
				achievementPending[4] = true;
				activity.unlockAchievement(4);
			}
		}
		else if (sc >= 100000) {
			if (!achievementDone[3]) {
				achievementPending[3] = true;
				activity.unlockAchievement(3);
			}
		}
	}
	/**
	 * Starts a rotation of the 2x2 block at the cursor unless one is already animating (state 37).
	 * In practice mode the move is recorded before the placement check. The four cells stay hidden
	 * while state 37 animates; the life cost and the value swap come when that animation ends.
	 */
	private boolean placeBlock() {
		boolean placed = false;
		if (stateNow.getValue() != 37) {
			if (mode == 1) {
				hitBomb = false;
				hitLeft = cursor.getLeft();
				hitTop = cursor.getTop();
			}
			boolean canPlace = canPlace(cursor.getLeft(),
					cursor.getTop());
			if (canPlace) {
				tiles[cursor.getTop()][cursor.getLeft()].hidden = true;
				tiles[cursor.getTop()][cursor.getLeft() + 1].hidden = true;
				tiles[cursor.getTop() + 1][cursor.getLeft()].hidden = true;
				tiles[cursor.getTop() + 1][cursor.getLeft() + 1].hidden = true;
				rotateFrame = 0;
				chain = 0;
				playCount++;
				stateNow.setValue(37);
				wakeRenderer();
				placed = true;
			}
			else {
				repaint();
			}
		}
		return placed;
	}
	/**
	 * Board-relative pixel origin of the cursor cell; updateCursorFromTouch compares it with
	 * screen coordinates.
	 */
	private int cursorX() {
		return cursor.getLeft() * tileWidth;
	}
	private int cursorY() {
		return cursor.getTop() * tileHeight;
	}
	private void resetDrag() {
		dragOffX = dragOffY = 0;
	}
	/**
	 * Puts the pixel position back on the cursor's cell, dropping any drag offset.
	 */
	private void snapCursor() {
		int pixelX = cursor.getLeft() * tileWidth;
		int pixelY = cursor.getTop() * tileHeight;
		cursor.setAlpha(pixelX);
		cursor.setFlags(pixelY);
	}
	/**
	 * Rounds the pixel position to the nearest cell, then clamps: alpha 130 with tileWidth 85
	 * gives (130 + 42) / 85 = column 2.
	 */
	private void snapToGrid() {
		int cellX = (cursor.getAlpha() + tileWidth / 2)
				/ tileWidth;
		int cellY = (cursor.getFlags() + tileHeight / 2)
				/ tileHeight;
		cursor.setLeft(cellX);
		cursor.setTop(cellY);
		clampCursor();
	}
	/**
	 * In state 36 the cursor is a 2x2 block, limited to columns 0 to 6 and rows 0 to 5; otherwise
	 * it covers one cell, limited to 0 to 7 and 0 to 6. While a slide (state 53) runs, stateNext is
	 * also checked so that a slide started from state 36 keeps the block limits. Returns true when
	 * anything was clamped, which ends a slide.
	 */
	private boolean clampCursor() {
		int maxRow = 6;
		int cellY = 0;
		boolean clamped = true;
		int pixelX = cursor.getAlpha();
		int pixelY = cursor.getFlags();
		int maxCol;
		if ((stateNow.getValue() != 36)
				&& ((stateNow.getValue() != 53) || (stateNext.getValue() != 36))) {
			maxCol = 7;
		}
		else {
			maxRow = 5;
			maxCol = 6;
		}
		boolean outOfRange;
		if (pixelX < 0) {
			pixelX = 0;
			outOfRange = true;
		}
		else if (pixelX > tileWidth * maxCol) {
			pixelX = tileWidth * maxCol;
			outOfRange = true;
		}
		else {
			outOfRange = false;
		}
		if (pixelY < 0) {
			pixelY = 0;
			outOfRange = true;
		}
		else if (pixelY > tileHeight * maxRow) {
			pixelY = tileHeight * maxRow;
			outOfRange = true;
		}
		cursor.setAlpha(pixelX);
		cursor.setFlags(pixelY);
		int left = cursor.getLeft();
		int top = cursor.getTop();
		int cellX;
		if (left < 0) {
			cellX = 0;
			outOfRange = true;
		}
		else if (left > maxCol) {
			cellX = maxCol;
			outOfRange = true;
		}
		else {
			cellX = left;
		}
		// A negative top leaves cellY at 0 and the result true; only an in-range top lets the
		// result fall back to outOfRange.
		if (top >= 0) {
			if (top > maxRow) {
				cellY = maxRow;
			}
			else {
				cellY = top;
				clamped = outOfRange;
			}
		}
		cursor.setLeft(cellX);
		cursor.setTop(cellY);
		return clamped;
	}
	/**
	 * Opens dialog 0 and clears pressed buttons, so the settings button is not seen as still held.
	 */
	private void showSettingsDialog() {
		activity.showDialog(0);
		controlPanel.resetStates();
	}
	/**
	 * Accepts only an unlocked stage. The save is marked unused first, then a fresh run begins
	 * with 10 lives and 3 bombs, and state 24 waits for a touch before the board is generated.
	 */
	private void startStage() {
		if ((selectedStage >= 0) && (selectedStage <= maxStage)) {
			saveGame(false);
			stage = selectedStage;
			stageTmp = stage;
			stageIndexTmp = 0;
			numNikosona = 0;
			score = 0;
			scoreTmp = 0;
			stageScore = 0;
			itemScore = 0;
			itemScoreTmp = 0;
			chainCount = 0;
			nikochanCount = 1;
			lifeCount = 10;
			shownLives = lifeCount;
			livesAtMoveStart = lifeCount;
			stageLife = lifeCount;
			bombCount = 3;
			uiMode = 2;
			playSound(0);
			stateNow.setValue(24);
		}
	}
	/**
	 * selectedStageIndex -10 is the back button of the practice list, and 0 to 4 build a practice
	 * board. Counters reset as for a normal stage and the board becomes all filler with a few
	 * tiles placed. Play goes straight to state 36 with no refill, so the position matches
	 * answerLeft and answerTop.
	 */
	private void startSelectedStage() {
		if (selectedStageIndex == -10) {
			returnToTitle();
		}
		else if (selectedStageIndex >= 0) {
			stage = selectedStageIndex;
			stageTmp = stage;
			stageIndexTmp = 0;
			numNikosona = 0;
			score = 0;
			scoreTmp = 0;
			stageScore = 0;
			itemScore = 0;
			itemScoreTmp = 0;
			chainCount = 0;
			nikochanCount = 1;
			lifeCount = 10;
			shownLives = lifeCount;
			livesAtMoveStart = lifeCount;
			stageLife = lifeCount;
			bombCount = 3;
			uiMode = 0;
			switch (selectedStageIndex) {
			// Practice 0 has a 1 at row 3, column 2 and a 21 at row 2, column 5. Rotating at (2,
			// 2) or at (4, 2) brings them into one row with only filler between.
			case 0:
				fillCellsWithBlocks();
				tiles[3][2].restart(1);
				tiles[2][5].restart(21);
				break;
			case 1:
				fillCellsWithBlocks();
				tiles[0][5].restart(23);
				tiles[1][2].restart(23);
				tiles[1][3].restart(23);
				tiles[1][5].restart(2);
				tiles[2][0].restart(3);
				tiles[2][2].restart(22);
				tiles[2][7].restart(3);
				tiles[3][5].restart(1);
				tiles[4][5].restart(21);
				break;
			case 2:
				fillCellsWithBlocks();
				tiles[1][7].restart(3);
				tiles[2][2].restart(4);
				tiles[2][4].restart(21);
				tiles[2][6].restart(4);
				tiles[3][1].restart(2);
				break;
			case 3:
				fillCellsWithBlocks();
				tiles[0][5].restart(22);
				tiles[1][0].restart(22);
				tiles[1][3].restart(3);
				tiles[1][5].restart(4);
				tiles[2][6].restart(4);
				tiles[3][4].restart(21);
				tiles[4][0].restart(2);
				tiles[4][1].restart(23);
				tiles[4][2].restart(2);
				tiles[4][5].restart(1);
				break;
			case 4:
				fillCellsWithBlocks();
				tiles[0][4].restart(4);
				tiles[1][3].restart(4);
				tiles[2][4].restart(21);
				tiles[4][0].restart(1);
				tiles[4][2].restart(23);
				tiles[4][3].restart(23);
				tiles[4][5].restart(2);
				tiles[5][2].restart(22);
				tiles[5][5].restart(1);
				tiles[5][7].restart(23);
				tiles[6][1].restart(3);
				tiles[6][3].restart(22);
				break;
			default:
				break;
			}
			clearCellStates();
			playSound(0);
			stateNow.setValue(36);
			repaint();
		}
	}
	/**
	 * Returns to state 44 if a bomb target was pending, otherwise to 36. slideEndTime makes
	 * onSingleTapUp ignore taps for the next 500 ms.
	 */
	private void finishSlide() {
		if (stateNow.getValue() == 53) {
			slideEndTime = System.currentTimeMillis();
			snapToGrid();
			if (awaitingBombTarget) {
				stateNow.setValue(44);
			}
			else {
				stateNow.setValue(36);
			}
			// The release handling of the restored state then runs, as it would after a tap.
			handleStateTransition();
		}
	}
	/**
	 * Runs when a touch is released and dispatches on stateNow. It returns true for states 16, 20,
	 * 21, 28 and 52 and false for all others, and onTouchEvent returns that value.
	 */
	private boolean handleStateTransition() {
		boolean consumed = true;
		// State 16 handles the title buttons.
		if (stateNow.getValue() == 16) {
			// APKサイズが範囲外なら停止する
			try {
				String apkPath = activity.getApplicationInfo().sourceDir;
				File apkFile = new File(apkPath);
				if (apkFile.length() < minApkSize
						|| apkFile.length() > maxApkSize) {
					stopRequested = true;
					gameThread = null;
				}
			}
			catch (Exception ex) {
			}
			// A failure while reading the package file is ignored. With a stop requested, dialog
			// 10 is shown in place of handling the button.
			if (stopRequested) {
				activity.showDialog(10);
				gameThread = null;
			}
			else if (!menuTouched) {
				selectedButton = -1;
			}
			else {
				// Buttons 0 and 2 start a new game, 1 resumes the save, 3 opens practice, and 4, 5
				// and 7 open dialogs. 6 waits in state 60 while the activity handles action 1, and
				// 8 to 10 open external pages. Menu bitmaps are freed only for buttons 0 to 3.
				boolean actionTaken = true;
				if (selectedButton == 0) {
					resetGame(false);
					releaseCells();
				}
				else if (selectedButton == 1) {
					resetGame(true);
					releaseCells();
				}
				else if (selectedButton == 2) {
					resetGame(false);
					releaseCells();
				}
				else if (selectedButton == 3) {
					startPractice();
					releaseCells();
				}
				else if (selectedButton == 4) {
					activity.showDialog(2);
				}
				else if (selectedButton == 5) {
					activity.showDialog(0);
				}
				else if (selectedButton == 6) {
					repaint();
					stateNext.copyFrom(stateNow);
					stateNow.setValue(60);
					wakeRenderer();
					activity.handleAction(1, 0);
				}
				else if (selectedButton == 7) {
					activity.showDialog(1);
				}
				else if (selectedButton == 8) {
					activity.openMarketPage();
				}
				else if (selectedButton == 9) {
					activity.openFacebookPage();
				}
				else if (selectedButton == 10) {
					activity.openTwitterPage();
				}
				else {
					actionTaken = false;
				}
				if (actionTaken) {
					playSound(0);
				}
				menuTouched = false;
				selectedButton = -1;
				repaint();
				repaint();
			}
			menuTouched = false;
		}
		else if (stateNow.getValue() == 20) {
			// In each menu state the third panel button opens settings; any other release acts on
			// the screen's current selection.
			if (controlPanel.getThirdState() == 1) {
				showSettingsDialog();
			}
			else {
				startStage();
				repaint();
			}
		}
		else if (stateNow.getValue() == 21) {
			if (controlPanel.getThirdState() == 1) {
				showSettingsDialog();
			}
			else {
				startSelectedStage();
			}
		}
		else if (stateNow.getValue() == 24) {
			if (controlPanel.getThirdState() == 1) {
				showSettingsDialog();
			}
			else {
				// Leaving state 24 starts board generation in state 25; the thread must be woken
				// because it is waiting.
				stageStarting = true;
				numNikosona = 0;
				stateNow.setValue(25);
				playSound(10);
				wakeRenderer();
				repaint();
			}
			consumed = false;
		}
		else if (stateNow.getValue() == 27) {
			if (controlPanel.getThirdState() == 1) {
				showSettingsDialog();
			}
			else {
				stageStarting = true;
				clearFlash = false;
				// Records the score and lives at stage start, which checkBonusMilestone later
				// compares against.
				stageScore = score;
				stageLife = lifeCount;
				chainPendingFlag = false;
				itemScore = 0;
				chainCount = 0;
				// While stages remain, play advances and waits in 24. After the last stage the
				// bonus is 1000 per remaining life (7 lives give 7000); it is checked for score
				// achievements together with the score, and the finished run's save is marked
				// unused.
				if (stage < lastStage) {
					numNikosona = 0;
					stage++;
					stageTmp++;
					uiMode = 2;
					stateNow.setValue(24);
				}
				else {
					uiMode = 10;
					bonusScore = lifeCount * 1000;
					checkScoreAchievement(score + bonusScore);
					saveGame(false);
					stateNow.setValue(28);
					playSound(13);
				}
				releaseEffects();
				repaint();
			}
			consumed = false;
		}
		else if (stateNow.getValue() == 30 || stateNow.getValue() == 32) {
			if (controlPanel.getThirdState() == 1) {
				showSettingsDialog();
			}
			else {
				// After a cleared practice the list reopens. After a failed one,
				// startSelectedStage rebuilds the same layout, since selectedStageIndex still
				// holds it.
				if (stageCleared) {
					startPractice();
				}
				else {
					startSelectedStage();
				}
			}
			consumed = false;
		}
		else if (stateNow.getValue() == 52 || stateNow.getValue() == 28) {
			if (controlPanel.getThirdState() == 1) {
				showSettingsDialog();
			}
			else if (menuTouched) {
				// Result menu. 0 returns to the title, builds a share message with the score
				// (Japanese when the locale language is "ja"), URL-encodes it as UTF-8 and hands
				// it to the activity. 1 waits in state 61 while the activity handles action 2 with
				// the score, and 2 returns to the title.
				if (selectedMenu == 0) {
					repaint();
					stateNext.copyFrom(stateNow);
					returnToTitle();
					languageCode = activity.getResources().getConfiguration().locale.getLanguage();
					String displayText;
					if (languageCode.compareTo("ja") == 0) {
						displayText = "パズル【Spinky！Zoologic】で"
								+ score
								+ "点でした。 #spinkyzoologic http://game.example/ @examplestudio";
					}
					else {
						displayText = "I just got a score of "
								+ score
								+ " in Spinky Zoologic http://game.example/ #spinkyzoologic";
					}
					try {
						String encoded = URLEncoder.encode(displayText, "UTF-8");
						activity.shareOnTwitter(encoded);
					}
					catch (Exception ex) {
					}
				}
				else if (selectedMenu == 1) {
					repaint();
					stateNext.copyFrom(stateNow);
					stateNow.setValue(61);
					wakeRenderer();
					activity.handleAction(2, score);
				}
				else if (selectedMenu == 2) {
					returnToTitle();
				}
				menuTouched = false;
				selectedMenu = -1;
				playSound(0);
			}
		}
		else if (stateNow.getValue() == 36 || stateNow.getValue() == 44) {
			// On release during play, dragging is set to whether canPlace allows the block at the
			// cursor.
			boolean canPlaceHere = false;
			setDragging(false);
			canPlaceHere = canPlace(cursor.getLeft(), cursor.getTop());
			if (canPlaceHere) {
				dragging = true;
			}
			else {
				dragging = false;
			}
			// The first panel button confirms. In target selection, a cell that is not 4, 24 or
			// filler takes the bomb: the bomb is spent, the per-move counters reset as for a
			// rotation, and the state-43 animation starts. Otherwise the block is rotated.
			if (controlPanel.getFirstState() == 1) {
				if (awaitingBombTarget) {
					boolean targetHere = isBombTarget(cursor.left, cursor.top);
					if (targetHere) {
						if (mode == 1) {
							hitBomb = true;
							hitLeft = cursor.getLeft();
							hitTop = cursor.getTop();
						}
						playSound(9);
						clearFlash = true;
						awaitingBombTarget = false;
						bombUsed = true;
						bombCount--;
						scoreTmp = score;
						shownLives = lifeCount;
						livesAtMoveStart = lifeCount;
						chainCount = 0;
						itemScore = 0;
						itemScoreTmp = 0;
						tiles[cursor.top][cursor.left].explode();
						clearFrames = 0;
						clampCursorToBlock();
						stateNow.setValue(43);
						wakeRenderer();
					}
				}
				else {
					placeBlock();
				}
			}
			else if (controlPanel.getThirdState() == 1) {
				showSettingsDialog();
			}
			else if (controlPanel.getFifthState() == 1) {
				// The fifth button cancels target selection in 44 or starts it in 36; the fourth
				// also starts it, in 36 only.
				if (stateNow.getValue() == 44) {
					retryStage();
				}
				else {
					useBomb();
				}
			}
			else if (controlPanel.getFourthState() == 1
					&& stateNow.getValue() == 36) {
				useBomb();
			}
			// Afterwards the drag offset is dropped and the cursor's pixels are put back on its
			// cell.
			controlPanel.resetStates();
			resetDrag();
			int cursorPixelX = cursorX();
			int cursorPixelY = cursorY();
			cursor.setAlpha(cursorPixelX);
			cursor.setFlags(cursorPixelY);
			repaint();
			consumed = false;
		}
		else {
			consumed = false;
		}
		return consumed;
	}
	// public lifecycle
	public final void release() {
		// Tears the view down: flags off, sound samples unloaded and the pool released, bitmaps
		// and panel freed. gameThread is cleared before wakeRenderer, so a thread blocked in
		// wait() wakes, finds it null and leaves run.
		assetsLoaded = false;
		running = false;
		activity = null;
		surfaceHolder = null;
		gestureDetector = null;
		surfaceReady = false;
		if (soundIds != null) {
			for (int sndCol = 0; sndCol < soundIds.length; sndCol++) {
				if (soundIds[sndCol] >= 0) {
					if (soundPool != null) {
						soundPool.unload(soundIds[sndCol]);
					}
				}
			}
		}
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
		if (waitAnimation != null) {
			waitAnimation.release();
			waitAnimation = null;
		}
		gameThread = null;
		activity = null;
		prefs = null;
		prefsEditor = null;
		wakeRenderer();
		if (logoBitmap != null) {
			logoBitmap.recycle();
			logoBitmap = null;
		}
		if (renderer != null) {
			renderer.releaseSprites();
		}
		if (controlPanel != null) {
			controlPanel.recycle();
		}
		if (resourceLoader != null) {
			resourceLoader.detachView();
		}
	}
	// package helpers
	protected final void playSound(int soundIndex) {
		// Plays only when sound is on. The pool is fetched lazily from resourceLoader, so the call
		// stays silent while the pool is not ready; a negative id marks a sample that is not
		// loaded.
		if (settings.isSound()) {
			if (soundPool == null) {
				soundPool = resourceLoader.getSoundPool();
				if (soundPool == null) {
					return;
				}
				soundIds = resourceLoader.getSoundIds();
			}
			if (soundIds[soundIndex] >= 0) {
				soundPool.play(soundIds[soundIndex], 1.0f, 1.0f, 0, 0, 1.0f);
			}
		}
	}
	/**
	 * A block may rotate only when none of its four cells holds 4 or 24. Negative coordinates are
	 * refused, and the right and lower cells are skipped at column 7 and row 6, so those edges
	 * check fewer cells.
	 */
	protected final boolean canPlace(int col, int row) {
		boolean allow = true;
		if (col < 0 || row < 0)
			allow = false;
		if (allow) {
			if (tiles[row][col].value == 4 || tiles[row][col].value == 24) {
				allow = false;
			}
		}
		if (allow && col < 7) {
			if (tiles[row][col + 1].value == 4
					|| tiles[row][col + 1].value == 24) {
				allow = false;
			}
		}
		if (allow && row < 6) {
			if (tiles[row + 1][col].value == 4
					|| tiles[row + 1][col].value == 24) {
				allow = false;
			}
		}
		if (allow && col < 7 && row < 6) {
			if (tiles[row + 1][col + 1].value == 4
					|| tiles[row + 1][col + 1].value == 24) {
				allow = false;
			}
		}
		return allow;
	}
	/**
	 * Returns false before setup has finished. In states 24, 27, 36 and 44 the game is saved for
	 * resume, except in state 27 after the last stage. It then returns to the title from the menu
	 * states, after saving, or when forceReturn is set.
	 */
	public final boolean pause(final boolean forceReturn) {
		boolean result = true;
		if (assetsLoaded && running) {
			boolean savedGame = false;
			if (stateNow.getValue() == 36 || stateNow.getValue() == 24 || stateNow.getValue() == 27 || stateNow.getValue() == 44) {
				if (stateNow.getValue() != 27 || stage != lastStage) {
					savedGame = true;
					saveGame(true);
					selectedButton = -1;
				}
			}
			if (stateNow.getValue() == 20
					|| stateNow.getValue() == 21
					|| stateNow.getValue() == 52
					|| stateNow.getValue() == 28 || savedGame
					|| forceReturn) {
				returnToTitle();
			}
		}
		else {
			result = false;
		}
		return result;
	}
	/**
	 * The loop ends the next time it tests gameThread; a thread blocked in wait() needs
	 * wakeRenderer first.
	 */
	public final void requestStop() {
		stopRequested = true;
		gameThread = null;
	}
	/**
	 * Only large screens use backgrounds above 1, and each is loaded once until releaseEffects
	 * frees it.
	 */
	public final void loadStageImage(final int index) {
		if (largeScreen && index > 1
				&& renderer.backgroundSprites[index] == null) {
			resourceLoader.loadBackground(index);
		}
	}
	/**
	 * A bomb cannot target 4, 24 or filler cells.
	 */
	protected final boolean isBombTarget(final int col, final int row) {
		return tiles[row][col].value != 4
		&& tiles[row][col].value != 24
		&& tiles[row][col].value != 12;
	}
	public final GameSettings getSettings() {
		return settings;
	}
	public final void clearAchievement(final int col) {
		achievementPending[col] = false;
	}
	/**
	 * Once marked done, an achievement is never requested again.
	 */
	public final void markAchievement(final int col) {
		achievementDone[col] = true;
	}
	/**
	 * A wait on the activity (state 60 or 61) is abandoned for the title, and a move in progress
	 * in state 36 is saved for resume.
	 */
	public final void onResumeCheck() {
		if (running) {
			if (stateNow.getValue() == 60 || stateNow.getValue() == 61) {
				returnToTitle();
			}
			else if (stateNow.getValue() == 36) {
				saveGame(true);
			}
		}
	}
	/**
	 * Draws one frame when the surface exists. Both the game thread and the UI thread call it,
	 * serialised by the holder lock. State 1 shows only the logo centred on a grey fill, and every
	 * other state goes to ScreenRenderer. A failed draw is logged, and the canvas is posted
	 * whenever it was locked.
	 */
	public final void repaint() {
		if (surfaceReady) {
			Canvas canvas = null;
			try {
				canvas = surfaceHolder.lockCanvas();
				synchronized (surfaceHolder)
				{
					if (stateNow.getValue() == 1) {
						if (logoBitmap != null) {
							int logoX = (getWidth() - logoBitmap.getWidth()) / 2;
							int logoY = (getHeight() - logoBitmap.getHeight()) / 2;
							// 背景を塗りつぶす
							canvas.drawRect(0, 0, getWidth(), getHeight(),
							paint);
							canvas.drawBitmap(logoBitmap, logoX, logoY, paint);
						}
					}
					else {
						renderer.drawScreen(canvas);
					}
				}
			}
			catch (Exception ex) {
				Log.e("Sarunpa1", "repaint lock error:" + ex.getMessage());
			}
			finally {
				if (canvas != null) {
					surfaceHolder.unlockCanvasAndPost(canvas);
				}
			}
		}
	}
	public final int getMode() {
		return mode;
	}
	/**
	 * Returns 0 before surfaceCreated has created stateNow.
	 */
	public final int getState() {
		return stateNow != null ? stateNow.getValue() : 0;
	}
	public final int getBoardOffsetX() {
		return boardOffsetX;
	}
	/**
	 * Switches to practice mode (1), which saveGame skips, and opens the practice list in state 21
	 * with nothing selected.
	 */
	public final void startPractice() {
		releaseStageImages();
		hud.showAd();
		stageCleared = false;
		hitBomb = false;
		selectedStageIndex = -1;
		selectedStage = -1;
		uiMode = 0;
		mode = 1;
		stateNow.setValue(21);
		wakeRenderer();
	}
	/**
	 * Reloads the title background after releaseStageImages has freed it.
	 */
	public final void checkLoad() {
		if (renderer.headerSprite == null) {
			resourceLoader.loadTitleBackground();
		}
	}
	protected final boolean canPlaceCursor() {
		return canPlace(cursor.left, cursor.top);
	}
	/**
	 * Leaves bomb targeting without spending a bomb and returns to state 36, with the cursor
	 * pulled back inside the block range.
	 */
	public final void retryStage() {
		awaitingBombTarget = false;
		clampCursorToBlock();
		stateNow.setValue(36);
		playSound(8);
		repaint();
	}
	@Override
	public final boolean onDoubleTap(final MotionEvent e) {
		return false;
	}
	@Override
	public final boolean onDoubleTapEvent(final MotionEvent e) {
		return false;
	}
	@Override
	public final boolean onDown(final MotionEvent e) {
		return false;
	}
	@Override
	public final boolean onFling(final MotionEvent e1, final MotionEvent e2,
	final float velocityX, final float velocityY) {
		return false;
	}
	@Override
	public final void onLongPress(final MotionEvent e) {
	}
	@Override
	public final boolean onScroll(final MotionEvent e1, final MotionEvent e2,
	final float distanceX, final float distanceY) {
		return false;
	}
	@Override
	public final void onShowPress(final MotionEvent e) {
	}
	@Override
	public final boolean onSingleTapConfirmed(final MotionEvent e) {
		return false;
	}
	/**
	 * Called by onTouchEvent for a short tap. It returns true when the tap was fully handled,
	 * which keeps handleStateTransition from running. Taps within 500 ms of a slide's end are
	 * ignored.
	 */
	@Override
	public final boolean onSingleTapUp(final MotionEvent e) {
		boolean consumed = false;
		if (stateNow.getValue() == 36
		|| stateNow.getValue() == 44) {
			long tapNow = System.currentTimeMillis();
			if (tapNow - slideEndTime >= 500 && stateNow.getValue() != 53) {
				int cursorScreenX = cursor.getLeft() * tileWidth
						+ cursorOffsetX + boardLeft;
				int cursorScreenY = cursor.getTop() * tileHeight
						+ cursorOffsetY + boardTop;
				// The cursor's tap square starts at the cursor cell shifted by cursorOffsetX and
				// cursorOffsetY and spans buttonPixelW by buttonPixelH.
				boolean tapOnCursor = e.getX() >= cursorScreenX
						&& e.getX() <= cursorScreenX + buttonPixelW
						&& e.getY() >= cursorScreenY
						&& e.getY() <= cursorScreenY + buttonPixelH;
				if (tapOnCursor) {
					// Without the single-tap setting, a tap on the cursor only moves it and
					// returns false, so the release also passes through handleStateTransition.
					if (!settings.isSingleTap()) {
						moveCursor(e);
					}
					else {
						boolean canPlaceHere = canPlace(cursor.getLeft(),
								cursor.getTop());
						// With the setting, a quick tap (under 200 ms, in state 36) that leaves
						// the cursor on the same cell rotates the block at once.
						if (canPlaceHere) {
							boolean moved = moveCursor(e);
							if (!moved) {
								long holdDuration = tapNow - touchDownTime;
								controlPanel.resetStates();
								if (holdDuration < 200
										&& stateNow.getValue() == 36) {
									placeBlock();
									setDragging(false);
									consumed = true;
								}
							}
						}
						else {
							moveCursor(e);
							consumed = true;
						}
					}
				}
				else {
					boolean inRange = inBoardRange(e);
					if (inRange) {
						moveCursor(e);
						consumed = true;
					}
				}
			}
		}
		return consumed;
	}
	/**
	 * Handles every touch. A touch during a slide ends it. A release is either a tap, passed to
	 * onSingleTapUp and then handleStateTransition, or a fling, passed to handleTap; other events
	 * update the selection for the current state.
	 */
	@Override
	public final boolean onTouchEvent(final MotionEvent event) {
		if (!running)
			return false;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchStartTime = System.currentTimeMillis();
			tapPointStart.update(event);
		}
		if (stateNow.getValue() == 53) {
			finishSlide();
			updateCursorFromTouch(event);
			snapCursor();
			return true;
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			long touchDuration = System.currentTimeMillis() - touchStartTime;
			// A release counts as a tap when tapPointDown reports no fling or the finger stayed
			// within tap distance; taps shorter than 500 ms try onSingleTapUp first.
			if (!tapPointDown.isFling() || hitTest(tapPointStart, event)) {
				if (hitTest(tapPointStart, event)
				&& touchDuration < 500) {
					if (onSingleTapUp(event)) {
						return true;
					}
				}
				return handleStateTransition();
			}
			// A fling starts the slide; the state is now 53, so none of the branches below match.
			handleTap(tapPointDown);
		}
		if (stateNow.getValue() == 16) {
			int prevSelected = selectedButton;
			int buttonIdx;
			int buttonCount;
			// Title hit test. With a save, indices 0, 1 and 3 to 10 are tried, as index 2 is
			// skipped after 1; without one, 2 to 10. Missing every button leaves selectedButton at
			// -1.
			if (hasSave) {
				buttonIdx = 0;
				buttonCount = 10;
			}
			else {
				buttonIdx = 2;
				buttonCount = 9;
			}
			for (int col = 0; col < buttonCount; col++, buttonIdx++) {
				if (event.getX() >= buttonX[buttonIdx]
				&& event.getX() <= buttonX[buttonIdx] + buttonW[buttonIdx]
				&& event.getY() >= buttonY[buttonIdx]
				&& event.getY() <= buttonY[buttonIdx] + buttonH[buttonIdx]) {
					selectedButton = buttonIdx;
					menuTouched = true;
					break;
				}
				selectedButton = -1;
				menuTouched = false;
				if (hasSave && buttonIdx == 1) {
					buttonIdx++;
				}
			}
			if (prevSelected != selectedButton) {
				repaint();
			}
		}
		else if (stateNow.getValue() == 20) {
			hitMenuButtons(event);
			// Stage grid of 4 columns by 5 rows, with cells 99 by 90 reference pixels starting at
			// (48, 60). At scale 1.5 with boardOffsetX 0, a touch at (300, 400) gives column (300
			// - 72) / 148 = 1 and row (400 - 90) / 135 = 2, so stage 9; a locked stage gives -1.
			int startX = (int) (48.0 * pixelScale) + boardOffsetX;
			int startY = (int) (60.0 * pixelScale);
			int cellW = (int) (99.0 * pixelScale);
			int cellH = (int) (90.0 * pixelScale);
			if (event.getX() >= startX && event.getX() <= cellW * 4 + startX
			&& event.getY() >= startY
			&& event.getY() <= cellH * 5 + startY) {
				int selectedCol = (int) ((event.getX() - startX) / cellW);
				int selectedRow = (int) ((event.getY() - startY) / cellH);
				selectedStage = selectedRow * 4 + selectedCol;
				if (selectedStage <= maxStage) {
					selectedStage = selectedCol + selectedRow * 4;
				}
				else {
					selectedStage = -1;
				}
			}
			else {
				selectedStage = -1;
			}
			repaint();
		}
		else if (stateNow.getValue() == 21) {
			hitMenuButtons(event);
			// Practice list: one column as wide as the tile sprite, with five rows of 90 reference
			// pixels. The row is the practice index, and the back button sets -10.
			int startX = (getWidth() - renderer.tileSprites[0][0]
					.getBitmapWidth()) / 2;
			int startY = (int) (60.0 * pixelScale);
			int cellW = renderer.tileSprites[0][0].getBitmapWidth();
			int cellH = (int) (90.0 * pixelScale);
			if (event.getX() >= startX && event.getX() <= startX + cellW
			&& event.getY() >= startY
			&& event.getY() <= startY + cellH * 5) {
				int selectedRow = (int) ((event.getY() - startY) / cellH);
				selectedStageIndex = selectedRow;
			}
			else {
				selectedStageIndex = -1;
			}
			int resetBtnW = renderer.buttonSprites[0][0]
					.getBitmapWidth();
			int resetBtnH = renderer.buttonSprites[0][0]
					.getBitmapHeight();
			if (event.getX() >= resetButtonX
			&& event.getX() <= resetBtnW + resetButtonX
			&& event.getY() >= resetButtonY
			&& event.getY() <= resetBtnH + resetButtonY) {
				selectedStageIndex = -10;
			}
			repaint();
		}
		else if (stateNow.getValue() == 24) {
			hitMenuButtons(event);
		}
		else if (stateNow.getValue() == 27) {
			hitMenuButtons(event);
		}
		else if (stateNow.getValue() == 30
		|| stateNow.getValue() == 32) {
			hitMenuButtons(event);
		}
		else if (stateNow.getValue() == 52
		|| stateNow.getValue() == 28) {
			hitMenuButtons(event);
			int prevMenu = selectedMenu;
			this.selectedMenu = -1;
			this.menuTouched = false;
			// Three result buttons, offset by the board origin; the first one hit wins.
			for (int col = 0; col < stageButtonX.length; col++) {
				double btnLeft = stageButtonX[col] + boardOffsetX;
				double btnRight = renderer.buttonSprites[col][0]
						.getBitmapWidth() + btnLeft;
				double btnTop = stageButtonY[col] + boardOffsetY;
				double btnBottom = renderer.buttonSprites[col][0]
						.getBitmapHeight() + btnTop;
				if (event.getX() >= btnLeft && event.getX() <= btnRight
				&& event.getY() >= btnTop && event.getY() <= btnBottom) {
					selectedMenu = col;
					menuTouched = true;
					break;
				}
				selectedMenu = -1;
				menuTouched = false;
			}
			if (selectedMenu != prevMenu) {
				repaint();
			}
		}
		else if (stateNow.getValue() == 36
		|| stateNow.getValue() == 44) {
			// touchDownTime is taken only while no drag is running, so it marks the start of the
			// gesture for the 200 ms quick-tap test.
			if (!touchDragging) {
				touchDownTime = System.currentTimeMillis();
			}
			if (clearFlash) {
				clearFlash = false;
			}
			tapPointDown.update(event);
			// On the board, a press sets the finger offset (unless a panel button is hit) and a
			// move drags the cursor. Off the board, a panel hit keeps the cursor in place. A drag
			// that began earlier continues while no panel button is active, and any other event
			// resets the panel.
			if (inBoardRange(event)) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					int hitButton = hitMenuButtons(event);
					if (hitButton == -1) {
						updateCursorFromTouch(event);
					}
					snapCursor();
				}
				else {
					dragBoard(event);
				}
				setDragging(true);
				repaint();
			}
			else if (!touchDragging
			&& hitMenuButtons(event) >= 0) {
				updateCursorFromTouch(event);
				repaint();
			}
			else {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					updateCursorFromTouch(event);
					snapCursor();
				}
				else if (touchDragging
				&& !controlPanel.isAnyActive()) {
					dragBoard(event);
				}
				else {
					updateCursorFromTouch(event);
					snapCursor();
					controlPanel.resetStates();
				}
				setDragging(true);
				repaint();
			}
		}
		// Every event that reaches this point resets uiMode to 0.
		uiMode = 0;
		return true;
	}
	@Override
	public final boolean onTrackballEvent(final MotionEvent event) {
		return false;
	}
	// Runnable implementation
	@Override
	public final void run() {
		// Game thread loop, running until gameThread is cleared. Each state either animates with
		// timed frames and continues, or falls to the final branch and waits for wakeRenderer.
		while (gameThread != null) {
			// State 1 is one-time setup, in this order: settings, input helpers, the 7 by 8 board,
			// the per-row lists, the texts, then the scaled sizes.
			if (stateNow.getValue() == 1) {
				languageCode =
				activity.getResources().getConfiguration().locale
				.getLanguage();
				AudioRecorder.isSupported();
				settings = new GameSettings(prefs, prefsEditor);
				activity.setSettings(settings);
				
				Context context = getContext();
				
				waitAnimation = new BackgroundAnimator(context);
				controlPanel = new ButtonPanel(this);
				tapPointDown = new TouchPoint();
				tapPointStart = new TouchPoint();
				dragOffX = 0;
				dragOffY = 0;
				long curTime = System.currentTimeMillis();
				// Seeded with the current time, so refills differ from launch to launch.
				random = new Random(curTime);
				cursor = new Bounds((byte) 0);
				lineClear = new boolean[8];
				touchDragging = false;
				emptyTile = new Tile(0, 0);
				tiles = new Tile[7][8];
				for (int row = 0; row < 7; row++) {
					for (int col = 0; col < 8; col++) {
						tiles[row][col] = new Tile(col, row);
					}
				}
				// lastStage is the last index of stageThresholds (19), which bounds stage
				// progress.
				lastStage = stageThresholds.length - 1;
				colorCounts = new int[14][2];
				colorShortfall = new int[14][2];
				pendingColumns = new int[7][2];
				columnColors = new int[7];
				for (int col = 0; col < 7; col++) {
					columnColors[col] = -1;
				}
				rowMatches = new Vector[7];
				rowCleared = new Vector[7];
				rowNikoMatches = new Vector[7];
				rowLists = new Vector[7];
				rowPieces = new Vector[7];
				for (int col = 0; col < 7; col++) {
					rowMatches[col] = new Vector();
					rowCleared[col] = new Vector();
					rowNikoMatches[col] = new Vector();
					rowLists[col] = new Vector();
					rowPieces[col] = new Vector();
				}
				pendingBlocks = new Vector();
				tokenFiltered = new Vector();
				blockPool = new Vector();
				freeTiles = new Vector();
				effectList = new Vector();
				blockIntegers = new Integer[30];
				for (int row = 0; row < 30; row++) {
					blockIntegers[row] = new Integer(row);
				}
				selectedButton = -1;
				selectedMenu = -1;
				chain = 0;
				unusedCounter = 0;
				if (prefs != null) {
					seStat = prefs.getInt("seStat", 0);
					hasSave = prefs.getBoolean("haveData", false);
				}
				else {
					seStat = 0;
					hasSave = false;
				}
				resourcesLoaded = false;
				achievementPending = new boolean[OpenFeintManager.getAchievementCount()];
				achievementDone = new boolean[OpenFeintManager.getAchievementCount()];
				tutorialTexts = new Vector();
				for (int row = 0; row < tutorialIds.length; row++) {
					String[] strArray = getContext().getResources().getStringArray(tutorialIds[row]);
					tutorialTexts
					.addElement(strArray);
				}
				tutorialHint = getResources().getStringArray(
				R.array.tutorial5_str_id);
				practiceCleared = new boolean[answerBomb.length];
				introTexts = new Vector();
				for (int row = 0; row < practiceTextIds.length; row++) {
					String[] strArray = getContext().getResources().getStringArray(practiceTextIds[row]);
					introTexts
					.addElement(strArray);
				}
				practiceTexts = new Vector();
				for (int row = 0; row < practiceClearIds.length; row++) {
					String[] strArray = getContext().getResources().getStringArray(practiceClearIds[row]);
					practiceTexts
					.addElement(strArray);
				}
				// pixelScale is the logo width over 360. A 540-pixel logo gives 1.5, turning
				// tileWidth 57 into 85 and cellInset 14 into 21, so columnCount is 4.
				pixelScale = logoBitmap.getWidth() / 360.0;
				cellInset *= pixelScale;
				tileWidth *= pixelScale;
				boardMargin *= pixelScale;
				tileHeight *= pixelScale;
				boardMarginY *= pixelScale;
				buttonPixelW *= pixelScale;
				buttonPixelH *= pixelScale;
				dropRate *= pixelScale;
				panelOffset *= pixelScale;
				columnCount = tileWidth / cellInset;
				cursor.setRight(buttonPixelW);
				cursor.setBottom(buttonPixelH);
				dropSteps = 4;
				stepHeight = tileHeight / dropSteps;
				lowSpeedStepHeight = tileHeight / speedLevelLow;
				// The renderer and loader must exist and the images be loaded before layoutBoard,
				// which reads sprite sizes.
				renderer = new ScreenRenderer(this, languageCode);
				resourceLoader = new ResourceLoader(this, renderer);
				resourceLoader.loadImages(largeScreen);
				resourceLoader.loadSounds();
				if (hasSave) {
					defaultSel = 0;
				}
				else {
					defaultSel = 1;
				}
				startCount = 7;
				layoutBoard();
				running = true;
				// When the login setting is off, the notice dialog is shown; otherwise the
				// activity's sign-in setup starts, at most once because of loadFailed.
				if (!resourcesLoaded && !settings.isOpenFeintLogin()) {
					resourcesLoaded = true;
					activity.showNoticeDialog();
				}
				else if (!loadFailed) {
					loadFailed = true;
					activity.initOpenFeint();
				}
				returnToTitle();
				continue;
			}
			else if (stateNow.getValue() == 60 || stateNow.getValue() == 61) {
				
				// States 60 and 61 redraw the waiting animation about every 200 ms, cycling
				// animFrame through its frames, while they poll the activity's status.
				long startTime = System.currentTimeMillis();
				repaint();
				long endTime = System.currentTimeMillis();
				int waitTime = 200 - (int) (endTime - startTime);
				animFrame++;
				if (animFrame >= waitAnimation.getFrameCount()) {
					animFrame = 0;
				}
				sleepMillis(waitTime);
				
				int status = activity.getOpenFeintStatus();
				// States 60 and 61 wait until getOpenFeintStatus() returns 1 or 2. Then 61 goes to
				// the title, and 60 restores the state saved in stateNext.
				if ((status != 1) && (status != 2)) {
					continue;
				}
				else if (stateNow.getValue() == 61) {
					returnToTitle();
					continue;
				}
				else {
					stateNow.copyFrom(stateNext);
					repaint();
					continue;
				}
			}
			else if ((stateNow.getValue() == 22) || (stateNow.getValue() == 23)) {
				// Loads the save or opens stage selection; loadGame sets the next state.
				repaint();
				loadGame(resumeFlag);
				repaint();
				continue;
			}
			else if (stateNow.getValue() == 25) {	//ステージ盤面の生成
				// Generates a stage: every tile is reset, filled to quota and given its depth,
				// then state 40 drops the new pieces in.
				nikochanCount = 1;
				updateAllCells();
				refillPieces();
				assignDepths();
				phaseCounter = 0;
				dropStep = 0;
				stateNow.setValue(40);
				wakeRenderer();
				continue;
			}
			else if (stateNow.getValue() == 26) {	// ステージクリア
				long startTime, endTime;
				int tmpStage;
				startTime = System.currentTimeMillis();
				repaint();
				endTime = System.currentTimeMillis();		//カウントアップ処理
				// Stage clear: after 8 frames of about 100 ms, the next stage is unlocked, stage
				// achievements are requested, and state 27 waits for a touch.
				frameCounter++;
				if (frameCounter > 7) {
					tmpStage = stage + 1;
					// Stores stage + 1 as the unlocked maximum only when it is not below the
					// current maximum and does not pass the last stage.
					if ((tmpStage >= maxStage) && (tmpStage <= lastStage)) {
						prefsEditor.putInt("myMaxStage", tmpStage);
						prefsEditor.commit();
					}
					tmpStage = stage;
					if (tmpStage == lastStage) {
						if (!achievementDone[10]) {
							achievementPending[10] = true;
							activity.unlockAchievement(10);
						}
					}
					else if (tmpStage == 9) {
						if (!achievementDone[9]) {
							achievementPending[9] = true;
							activity.unlockAchievement(9);
						}
					}
					else if (tmpStage == 0) {
						if (!achievementDone[8]) {
							achievementPending[8] = true;
							activity.unlockAchievement(8);
						}
					}
					checkBonusMilestone(lifeCount - stageLife);
					checkScoreAchievement(score);
					if (stage == lastStage) {
						uiMode = 9;
					}
					else {
						uiMode = 8;
					}
					stateNow.setValue(27);
					repaint();
				}
				long eW = (endTime - startTime);	//ウェイト処理
				sleepMillis((int) (100 - eW));
				continue;
			}
			else if ((stateNow.getValue() == 29) || (stateNow.getValue() == 31)) {
				long startTime, endTime;
				startTime = System.currentTimeMillis();
				repaint();
				endTime = System.currentTimeMillis();		//カウントアップ処理
				frameCounter++;
				// Practice result: after 8 frames of about 100 ms, 29 becomes 30 (cleared) and 31
				// becomes 32 (failed).
				if (frameCounter > 7) {
					if (stateNow.getValue() == 29) {
						stateNow.setValue(30);
					}
					else {
						stateNow.setValue(32);
					}
					repaint();
				}
				long eW = (endTime - startTime);	//ウェイト処理
				sleepMillis((int) (100 - eW));
				continue;
			}
			else if (stateNow.getValue() == 37) {
				long startTime;
				startTime = System.currentTimeMillis();
				repaint();
				sleepMillis((int) (70 - (int) (System.currentTimeMillis() - startTime)));
				// The rotation animation lasts four frames of about 70 ms; only then are the
				// values moved.
				rotateFrame++;
				if (rotateFrame > 3) {
					tiles[cursor.getTop()][cursor.getLeft()].hidden
					= false;
					tiles[cursor.getTop()][cursor.getLeft() + 1].hidden
					= false;
					tiles[cursor.getTop() + 1][cursor.getLeft()].hidden
					= false;
					tiles[cursor.getTop() + 1][cursor.getLeft() + 1].hidden
					= false;
					controlPanel.resetStates();
					clearFlash = true;
					boolean placed = false;
					if ((cursor.left < 0) || (cursor.top < 0)
					|| (cursor.left > 6) || (cursor.top > 5)) {
					}
					else {
						playSound(1);
						// Each rotation costs one life and restarts the chain count, the item
						// score and the displayed score.
						lifeCount--;
						shownLives = lifeCount;
						livesAtMoveStart = lifeCount;
						scoreTmp = score;
						chainCount = 0;
						itemScore = 0;
						itemScoreTmp = 0;
						// Values turn clockwise: bottom-left goes to top-left, bottom-right to
						// bottom-left, top-right to bottom-right, and top-left to top-right.
						int tmpI = tiles[cursor.top][cursor.left].value;
						tiles[cursor.top][cursor.left].value = tiles[cursor.top + 1][cursor.left].value;
						tiles[cursor.top + 1][cursor.left].value = tiles[cursor.top + 1][cursor.left + 1].value;
						tiles[cursor.top + 1][cursor.left + 1].value =
						tiles[cursor.top][cursor.left + 1].value;
						tiles[cursor.top][cursor.left + 1].value = tmpI;
						// Pair flags are cleared first. A 4/24 match anywhere takes priority, then
						// the block's lower row, then its upper row; a match goes to 38, and no
						// match goes to 41.
						clearCellFlags();
						clearRowBuckets();
						placed = scanHorizontal();
						if (!placed) {
							placed = scanRow(cursor.top + 1, true);
							if (!placed) {
								placed = scanRow(
								cursor.top, true);
							}
						}
					}
					if (placed) {
						stateNow.setValue(38);
						continue;
					}
					stateNow.setValue(41);
					repaint();
				}
				continue;
			}
			else if (stateNow.getValue() == 38 || stateNow.getValue() == 39
			|| stateNow.getValue() == 40
			|| stateNow.getValue() == 42) {
				long startTime, endTime;
				long eW = 0;
				startTime = System.currentTimeMillis();
				// Whenever waitFrames is 0 (after processMatches and after each piece settles),
				// the frame holds for 300 ms.
				if (stateNow.getValue() == 39) {
					if (waitFrames == 0) {
						repaint();
						waitFrames++;
						sleepMillis(300);
					}
					else {
						repaint();
					}
				}
				else {//38or40or42
					repaint();
				}
				endTime = System.currentTimeMillis();		//ウェイト処理
				// The speed setting sets both the drop granularity and the frame time. Setting 2
				// uses 2 steps per row at 10 ms, setting 1 uses 3 steps at 30 ms, and any other
				// setting uses 4 steps at 30 ms. stepHeight is tileHeight divided by the step
				// count.
				if ((stateNow.getValue() == 40)
				|| (stateNow.getValue() == 42)) {
					if (settings.getSpeed() == 2) {
						dropSteps = speedLevelLow;
						stepHeight = tileHeight / dropSteps;
						eW = (10 - (int) (endTime - startTime));
					}
					else if (settings.getSpeed() == 1) {
						dropSteps = speedLevelMid;
						stepHeight = tileHeight / dropSteps;
						eW = (30 - (int) (endTime - startTime));
					}
					else {
						dropSteps = 4;
						stepHeight = tileHeight / dropSteps;
						eW = (30 - (int) (endTime - startTime));
					}
				}
				else if (stateNow.getValue() == 38) {
					// Frames of states 38, 39 and 42 take 30, 60 or 120 ms for speed 2, speed 1
					// and any other setting.
					if (settings.getSpeed() == 2) {
						eW = (30 - (int) (endTime - startTime));
					}
					else if (settings.getSpeed() == 1) {
						eW = (60 - (int) (endTime - startTime));
					}
					else {
						eW = (120 - (int) (endTime - startTime));
					}
				}
				else if (stateNow.getValue() == 39) {
					if (settings.getSpeed() == 2) {
						eW = (30 - (int) (endTime - startTime));
					}
					else if (settings.getSpeed() == 1) {
						eW = (60 - (int) (endTime - startTime));
					}
					else {
						eW = (120 - (int) (endTime - startTime));
					}
				}
				else {
					if (settings.getSpeed() == 2) {
						eW = (30 - (int) (endTime - startTime));
					}
					else if (settings.getSpeed() == 1) {
						eW = (60 - (int) (endTime - startTime));
					}
					else {
						eW = (120 - (int) (endTime - startTime));
					}
				}
				sleepMillis((int) eW);
				// 38 marks matches and moves to 39. 39 animates until every piece has arrived and
				// every effect has expired, then removes cleared cells and goes to 38 for another
				// match or to 40 to drop.
				if (stateNow.getValue() == 38) {
					processMatches();
					repaint();
					stateNow.setValue(39);
					waitFrames = 0;
				}
				else if (stateNow.getValue() == 39) {
					updateEffects();
					if (animateFalling() || effectList.size() != 0) {
					}
					else {
						clearNegativeCells();
						int colTmp = findFallRow();
						if (colTmp == -1) {
							stateNow.setValue(40);
						}
						else {
							stateNow.setValue(38);
						}
					}
					// A pending 4/24 refill plays a sound, pauses 500 ms, rescans, recolours the
					// board through advanceNikochan, and clears again in 38.
					if (refillPending) {
						playSound(5);
						repaint();
						sleepMillis(500);
						findFallRow();
						advanceNikochan();
						stateNow.setValue(38);
					}
				}
				else if (stateNow.getValue() == 40) {
					// 40 calls dropCells once every dropSteps frames, so falling one row takes
					// dropSteps frames.
					dropStep++;
					if (dropStep >= dropSteps) {
						// Scoring runs only when the drop has finished and dropCells has moved to
						// state 42. The chain bonus is itemScore * chainCount; for example, 20 * 3
						// adds 60.
						if (!(dropCells()) && stateNow.getValue() == 42) {
							chainScore = itemScore * chainCount;
							score += chainScore;
							scoreTmp = score;
							// Running out of lives ends the game (51) and marks the save unused.
							// Reaching the stage threshold clears the stage (26). Otherwise game
							// mode refills and repairs the board, and practice mode judges the
							// move.
							if (lifeCount <= 0) {
								saveGame(false);
								endFrames = 0;
								selectedMenu = -1;
								stateNow.setValue(51);
								checkScoreAchievement(score);
								repaint();
								playSound(12);
							}
							else if (stageThresholds[stage] <= numNikosona) {
								fallingLock = false;
								frameCounter = 0;
								stateNow.setValue(26);
								playSound(11);
								sleepMillis(500);
							}
							else {
								repaint();
								if (mode == 0) {
									refillPieces();
									fixFilling();
									assignDepths();
								}
								else {
									checkClearStage();
								}
							}
						}
						dropStep = 0;
					}
				}
				else if (stateNow.getValue() == 42) {
					// 42 waits for pending removals, then settles the move if nothing matches.
					// After a 4/24 round, fallingLock makes the first settling pass only release
					// effects, and the next pass hands control back to the player.
					phaseCounter++;
					if (!hasPendingRemoval()) {
						if (stageStarting) {
							uiMode = 3;
						}
						stageStarting = false;
						clearCellStates();
						int colTmp = findFallRow();
						if (colTmp == -1) {
							shownLives = lifeCount;
							scoreTmp = score;
							if (fallingLock) {
								fallingLock = false;
								releaseEffects();
								clearCellFlags();
							}
							else {
								if (chainPendingFlag) {
									uiMode = 5;
								}
								chainPendingFlag = false;
								chain = 0;
								itemScore = 0;
								if (clearPending) {
									clearPending = false;
								}
								if (!settings.isTutorial()) {
									uiMode = 0;
								}
								checkScoreAchievement(score);
								// Life achievements: 50 or more requests 2, 40 or more requests 1,
								// and 30 or more requests 0, only the highest band per pass. A
								// chainCount of 20 or more requests 7.
								if (lifeCount >= 50) {
									if (!achievementDone[2]) {
										achievementPending[2] = true;
										activity.unlockAchievement(2);
									}
								}
								else if (lifeCount >= 40) {
									if (!achievementDone[1]) {
										achievementPending[1] = true;
										activity.unlockAchievement(1);
									}
								}
								else if (lifeCount >= 30) {
									if (!achievementDone[0]) {
										achievementPending[0] = true;
										activity.unlockAchievement(0);
									}
								}
								if (chainCount + 1 > 20) {
									if (!achievementDone[7]) {
										achievementPending[7] = true;
										activity.unlockAchievement(7);
									}
								}
								checkBonusMilestone(lifeCount - stageLife);
								stateNow.setValue(36);
							}
						}
						else {
							stateNow.setValue(38);
						}
						repaint();
					}
				}
				continue;
			}
			else if (stateNow.getValue() == 41) {
				long startTime, endTime;
				startTime = System.currentTimeMillis();
				repaint();
				endTime = System.currentTimeMillis();
				// After 700 ms the bottom row is cleared; in game mode uiMode is set to 7.
				long eW = (700 - ((int) (endTime - startTime)));
				sleepMillis((int) (eW));
				if (mode == 0) {
					uiMode = 7;
				}
				clearPending = true;
				clearBottomRow();
				stateNow.setValue(40);
				continue;
			}
			else if (stateNow.getValue() == 43) {
				long startTime, endTime;
				startTime = System.currentTimeMillis();
				repaint();
				endTime = System.currentTimeMillis();
				long eW = (100 - ((int) (endTime - startTime)));
				sleepMillis((int) (eW));
				// The bomb animation lasts four frames of about 100 ms before resetCellFlags
				// empties the bombed cells.
				clearFrames++;
				if (clearFrames > 3) {
					resetCellFlags();
				}
				continue;
			}
			else if (stateNow.getValue() == 51) {
				long startTime, endTime;
				startTime = System.currentTimeMillis();
				repaint();
				endTime = System.currentTimeMillis();		//カウントアップ処理
				if (stateNow.getValue() == 51) {
					// Game over holds 8 frames of about 200 ms before the result menu (52).
					endFrames++;
					if (endFrames > 7) {
						stateNow.setValue(52);
						repaint();
					}
				}
				long eW = (endTime - startTime);
				sleepMillis((int) (200 - eW));
				continue;
			}
			else if (stateNow.getValue() == 53) {
				long startTime, endTime;
				startTime = System.currentTimeMillis();
				boolean done = false;
				if (stateNow.getValue() == 53) {
					int tmpX, tmpY;
					// Every frame of about 20 ms moves the cursor by its velocity and decays it by
					// velocityDecay, until clampCursor reports an edge or both speeds drop below
					// 1.
					tmpX = (int) (cursor.getAlpha() + velX);
					tmpY = (int) (cursor.getFlags() + velY);
					cursor.setAlpha(tmpX);
					cursor.setFlags(tmpY);
					double decayRate = 0;
					if (bounceStep < velocityDecay.length - 1) {
						decayRate = velocityDecay[bounceStep];
					}
					else {
						decayRate = velocityDecay[velocityDecay.length - 1];
					}
					velX *= decayRate;
					velY *= decayRate;
					done = clampCursor();
					if ((Math.abs(velX) < 1) && (Math.abs(velY) < 1)) {
						done = true;
					}
				}
				repaint();
				if (done) {
					finishSlide();
				}
				endTime = System.currentTimeMillis();
				long eW = (20 - ((int) (endTime - startTime)));
				sleepMillis((int) (eW));
				bounceStep++;
				continue;
			}
			else {
				// No animated state: draw once and wait for wakeRenderer, or leave when a stop was
				// requested.
				if (!stopRequested) {
					synchronized (this) {
						try {
							repaint();
							wait();
						}
						catch (Exception ex) {
						}
					}
				}
				else {
					gameThread = null;
					break;
				}
			}
		}
	}
	// SurfaceHolder.Callback
	@Override
	public final void surfaceChanged(final SurfaceHolder holder, final int format,
	final int width, final int height) {
	}
	/**
	 * A height under 1.43 times the width switches to fullscreen; a 960 by 1280 view has ratio
	 * 1.33. The first call creates the state objects, the logo, the grey paint and the game
	 * thread, and later calls only redraw.
	 */
	@Override
	public final void surfaceCreated(final SurfaceHolder holder) {
		float aspect = (float) getHeight() / getWidth();
		if (aspect < 1.43) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		surfaceReady = true;
		if (!assetsLoaded) {
			assetsLoaded = true;
			stateNow = new GameState();
			stateNext = new GameState();
			logoBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.evnoto_logo);
			{
				paint = new Paint();
				paint.setStyle(Paint.Style.FILL);
				int alpha = 255;
				
				int red = 204;
				int green = 204;
				int blue = 204;
				
				paint.setARGB(alpha, red, green, blue);
			}
			DisplayMetrics metrics = new DisplayMetrics();
			((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
			// Screens at least 480 pixels wide count as large and use the extra stage backgrounds.
			if (metrics.widthPixels >= 480) {
				largeScreen = true;
			}
			else {
				largeScreen = false;
			}
			repaint();
			gameThread = new Thread(this);
			gameThread.start();
		}
		else {
			repaint();
		}
	}
	/**
	 * Drawing stops, and pending preference edits are committed so they are not lost when the
	 * surface goes away.
	 */
	@Override
	public final void surfaceDestroyed(final SurfaceHolder holder) {
		surfaceReady = false;
		if (prefsEditor != null) {
			prefsEditor.commit();
		}
	}
}
