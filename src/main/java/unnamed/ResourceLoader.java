/*
 * Loads the game's bitmaps and sound effects from Android resources into a ScreenRenderer and a
 * SoundPool. Resource ids sit in fixed tables, and loadImages walks the main table with a single
 * cursor, so each table position feeds one renderer field purely by order; it then fills the
 * backgrounds and the title-button grid. A failed decode is counted, its id remembered and logged,
 * and loading carries on. loadImages, loadBackground, loadTitleBackground and loadTitleButtons
 * read view's context with no null check, so they must run before detachView; loadSounds instead
 * skips its loads when view is null.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.SoundPool;
import android.util.Log;

import com.openfeint.api.R;

public final class ResourceLoader implements Runnable {
	/**
	 * Failed decodes in the current or latest loadImages call, reset to 0 when it starts;
	 * loadBackground, loadTitleBackground and loadTitleButtons never add to it.
	 */
	private int errorCount;

	/**
	 * Supplies the Context for Resources lookups and SoundPool.load; null after detachView.
	 */
	private GameView view;

	/**
	 * Goes true only when a loadImages call returns 0, and nothing shown sets it back to false.
	 */
	private boolean loaded;

	/**
	 * Resource id of the most recent failed decode in loadImages; it is not cleared when a call
	 * starts, so after a clean run it still holds an older failure's id, or 0 if none ever failed.
	 */
	private int lastFailedResId; 
	
	/**
	 * Advanced as decodes run in loadImages and overwritten with 99 at its end; loadImages resets
	 * it to 0 at its start.
	 */
	private int loadProgress;

	/**
	 * Null until loadSounds runs.
	 */
	private SoundPool soundPool;

	/**
	 * Parallel to soundResIds: soundIds[i] is what SoundPool.load returned for soundResIds[i], and
	 * it stays 0 when loading was skipped because view was null.
	 */
	private int[] soundIds;

	/**
	 * Fourteen raw sounds; a sound's position here is its index in soundIds.
	 */
	private int[] soundResIds = { R.raw.botan, R.raw.mawasu, R.raw.dansagaru,
			R.raw.esagasorou, R.raw.eating, R.raw.nikocorou, R.raw.lifeup,
			R.raw.bakudanmodein, R.raw.bakudanmodeout, R.raw.bakuhatsu,
			R.raw.stagestart, R.raw.stageclear, R.raw.gameover,
			R.raw.allstageclear };

	/**
	 * Ten backgrounds; position k fills renderer.backgroundSprites[k] and is the index
	 * loadBackground takes.
	 */
	private int[] backgroundResIds = { R.drawable.bg0 ,
										R.drawable.bg_bomb, R.drawable.bg_chara1,R.drawable.bg_chara2,R.drawable.bg_chara3,
										R.drawable.bg_chara4,R.drawable.bg_chara5,R.drawable.bg_chara6,R.drawable.bg_chara7,
										R.drawable.bg_chara8
	};

	/**
	 * Read in pairs: pair m fills menuItemSprites[m][0] and [m][1]. The last two pairs repeat one
	 * resource in both columns, so each of those rows holds two separately decoded copies.
	 */
	private int[] titleButtonResIds = { R.drawable.top_newgame_0,
			R.drawable.top_newgame_1, R.drawable.top_continue_0,
			R.drawable.top_continue_1, R.drawable.top_gamestart_0,
			R.drawable.top_gamestart_1, R.drawable.top_practice_0,
			R.drawable.top_practice_1, R.drawable.top_quit_0,
			R.drawable.top_quit_1, R.drawable.top_setting_0,
			R.drawable.top_setting_1, R.drawable.top_ranking_0,
			R.drawable.top_ranking_1, R.drawable.top_howto_0,
			R.drawable.top_howto_1, R.drawable.top_moregame_0,
			R.drawable.top_moregame_1, R.drawable.m_facebook,
			R.drawable.m_facebook, R.drawable.m_twitter, R.drawable.m_twitter

	};

	/**
	 * Consumed strictly by position in loadImages (181 entries, indices 0 to 180), so inserting or
	 * removing an entry shifts every later sprite into the wrong field. The -1 entries are skipped
	 * only inside the bigEdgeSprites loop.
	 */
	private int[] imageResIds = { R.drawable.bg, R.drawable.stage_top,
			R.drawable.stage_bottom, R.drawable.practice_top,
			R.drawable.tweet_point0, R.drawable.tweet_point1,
			R.drawable.m_submit_0, R.drawable.m_submit_1,
			R.drawable.m_topmenu_0, R.drawable.m_topmenu_1,
			R.drawable.stagechoice0, R.drawable.stagechoice1,
			R.drawable.stagechoice2, R.drawable.practice1,
			R.drawable.practice1_1, R.drawable.practice2,
			R.drawable.practice2_1, R.drawable.practice3,
			R.drawable.practice3_1, R.drawable.practice4,
			R.drawable.practice4_1, R.drawable.practice5,
			R.drawable.practice5_1, R.drawable.nb0, R.drawable.nb1,
			R.drawable.nb2, R.drawable.nb3, R.drawable.nb4, R.drawable.nb5,
			R.drawable.nb6, R.drawable.nb7, R.drawable.nb8, R.drawable.nb9,
			R.drawable.n0, R.drawable.n1, R.drawable.n2, R.drawable.n3, R.drawable.n4,
			R.drawable.n5, R.drawable.n6, R.drawable.n7, R.drawable.n8, R.drawable.n9,
			R.drawable.ns_0, R.drawable.ns_1, R.drawable.ns_2, R.drawable.ns_3, R.drawable.ns_4,
			R.drawable.ns_5, R.drawable.ns_6, R.drawable.ns_7, R.drawable.ns_8, R.drawable.ns_9,
			R.drawable.ns_plus, R.drawable.ns_minus, R.drawable.ns_plus_minus, R.drawable.ns_slash,
			R.drawable.k_stage_start, R.drawable.k_stage_clear,
			R.drawable.k_gameover, R.drawable.k_all_clear, R.drawable.score_b1, R.drawable.score_b2,
			R.drawable.turn1, R.drawable.turn2, R.drawable.turn0,
			R.drawable.c0,R.drawable.c1,R.drawable.c2,R.drawable.c_bomb0,R.drawable.c_bomb1,R.drawable.c_bomb2,
			R.drawable.c_practice1,R.drawable.c_practice2,
			R.drawable.kemuri1,R.drawable.kemuri2,R.drawable.kemuri3,R.drawable.kemuri4,
			R.drawable.bomb_0,R.drawable.bomb_1,R.drawable.i_target,R.drawable.i_target2,
			R.drawable.i_0,R.drawable.i_1,R.drawable.i_2,R.drawable.i_3,R.drawable.i_4,R.drawable.i_5,
			R.drawable.i_6,R.drawable.i_7,R.drawable.i_8,R.drawable.i_clear0,R.drawable.i_clear1,
			R.drawable.k_goodjob,R.drawable.k_miss,

			R.drawable.b_00,R.drawable.b_01,R.drawable.b_1_f0,R.drawable.b_1_f1,
			R.drawable.b_2_f0,R.drawable.b_2_f1,R.drawable.b_3_f0,R.drawable.b_3_f1,
			-1,-1,-1,-1,

			R.drawable.b_4_f0,
			R.drawable.b_4_f1,R.drawable.b_5_f0,R.drawable.b_5_f1,R.drawable.b_6_f0,R.drawable.b_6_f1,
			R.drawable.b_7_f0,R.drawable.b_7_f1,R.drawable.b_8_f0,R.drawable.b_8_f1,
			R.drawable.b_heart_f1,R.drawable.lifeup,R.drawable.blockdown,R.drawable.unlock,




			R.drawable.b_10,R.drawable.b_11,R.drawable.b_12,R.drawable.b_13,R.drawable.b_14,R.drawable.b_15,
			R.drawable.b_20,R.drawable.b_21,R.drawable.b_22,R.drawable.b_23,R.drawable.b_24,R.drawable.b_25,
			R.drawable.b_30,R.drawable.b_31,R.drawable.b_32,R.drawable.b_33,R.drawable.b_34,R.drawable.b_35,
			R.drawable.b_n0,R.drawable.b_n1,R.drawable.b_heart2,R.drawable.b_heart3,R.drawable.b_heart4,R.drawable.b_heart5,
			R.drawable.b_heart0,R.drawable.b_heart1,R.drawable.b_heart2,R.drawable.b_heart3,R.drawable.b_heart4,R.drawable.b_heart5,
			R.drawable.b_40,R.drawable.b_41,R.drawable.b_42,R.drawable.b_43,R.drawable.b_44,R.drawable.b_45,
			R.drawable.b_50,R.drawable.b_51,R.drawable.b_52,R.drawable.b_53,R.drawable.b_54,R.drawable.b_55,
			R.drawable.b_60,R.drawable.b_61,R.drawable.b_62,R.drawable.b_63,R.drawable.b_64,R.drawable.b_65,
			R.drawable.b_70,R.drawable.b_71,R.drawable.b_72,R.drawable.b_73,R.drawable.b_74,R.drawable.b_75,
			R.drawable.b_80,R.drawable.b_81,R.drawable.b_82,R.drawable.b_83,R.drawable.b_84,R.drawable.b_85,
	};

	/**
	 * Receives every decoded bitmap. Its arrays are written by index, so they must already be
	 * allocated at least as large as the loops that fill them, e.g. backgroundSprites with 10
	 * slots and menuItemSprites as 11 by 2.
	 */
	private ScreenRenderer renderer;

	/**
	 * Empty, so running this object on a thread loads nothing; the load methods have to be called
	 * directly.
	 */
	@Override
	public final void run() {
	}

	/**
	 * Only stores the references; nothing is decoded until a load method runs.
	 */
	public ResourceLoader(GameView view, ScreenRenderer renderer) {
		this.renderer = renderer;
		this.view = view;
		this.loaded = false;
	}

	/**
	 * Decodes the whole imageResIds table into the renderer, then the backgrounds, then the title
	 * buttons. Returns the number of failed decodes for this call. A return of 0 also sets
	 * loaded. When selectOnly is true, only the first two backgrounds are decoded.
	 */
	public final int loadImages(boolean selectOnly) {
		// i is the cursor into imageResIds. Every entry advances it by one, whether the decode
		// succeeds, fails or is skipped, which keeps the position-to-field mapping fixed. j serves
		// as a loop counter and later as the background count.
		int i = 0;
		int j = 0;

		Resources localResources = this.view.getContext().getResources();
		Bitmap localBitmap;
		
		// Both counters start from zero, so the return value reflects only this call.
		this.loadProgress = j;
		
		this.errorCount = i;

		// Index 0 goes to headerSprite. On a failed decode the renderer field is left as it was,
		// not set to null.
		localBitmap = BitmapFactory.decodeResource(localResources, this.imageResIds[i]);
		if (localBitmap == null) {
			this.errorCount = (1 + this.errorCount);
			this.lastFailedResId = this.imageResIds[i];
			Log.e("Sarunpa1", "loadImages err:" + this.errorCount + ":"
					+ this.lastFailedResId);
		}else{
			renderer.headerSprite = new BitmapHolder(localResources, localBitmap);
		}
		i++;

		this.loadProgress = (1 + this.loadProgress);

		// Index 1 fills titleSprite.
		localBitmap = BitmapFactory.decodeResource(localResources, this.imageResIds[i]);
		if (localBitmap == null) {
			this.errorCount = (1 + this.errorCount);
			this.lastFailedResId = this.imageResIds[i];
			Log.e("Sarunpa1", "loadImages err:" + this.errorCount + ":"
					+ this.lastFailedResId);
		
		}else{
			renderer.titleSprite = new BitmapHolder(localResources, localBitmap);
		}
		i++;

		this.loadProgress = (1 + this.loadProgress);
		// Index 2 fills footerSprite.
		localBitmap = BitmapFactory.decodeResource(localResources, this.imageResIds[i]);
		if (localBitmap == null) {
			this.errorCount = (1 + this.errorCount);
			this.lastFailedResId = this.imageResIds[i];
			Log.e("Sarunpa1", "loadImages err:" + this.errorCount + ":"
					+ this.lastFailedResId);
		}else{
			renderer.footerSprite = new BitmapHolder(localResources, localBitmap);
		}
		i++;

		this.loadProgress = (1 + this.loadProgress);
		// Index 3 fills headerAltSprite, leaving the cursor at 4 for the button grid.
		localBitmap = BitmapFactory.decodeResource(localResources, this.imageResIds[i]);
		if (localBitmap == null) {
			this.errorCount = (1 + this.errorCount);
			this.lastFailedResId = this.imageResIds[i];
			Log.e("Sarunpa1", "loadImages err:" + this.errorCount + ":"
					+ this.lastFailedResId);		
		}else{
			renderer.headerAltSprite = new BitmapHolder(localResources, localBitmap);
		}
		i++;

		this.loadProgress = (1 + this.loadProgress);

		// Table entries 4 to 9 (tweet_point0 to m_topmenu_1), row by row into buttonSprites[j][k].
		for (j = 0; j < 3; j++) {
			// Entry 4 + 2j + k feeds buttonSprites[j][k]; for example, [2][1] takes entry 9,
			// m_topmenu_1.
			for (int k = 0; k < 2; k++) {
				localBitmap = BitmapFactory.decodeResource(localResources, this.imageResIds[i]);
				if (localBitmap == null) {
					this.errorCount = (1 + this.errorCount);
					this.lastFailedResId = this.imageResIds[i];
					Log.e("Sarunpa1", "loadImages err:" + this.errorCount + ":" + this.lastFailedResId);
				}else{
					renderer.buttonSprites[j][k] = new BitmapHolder(localResources, localBitmap);
				}
				i++;
				this.loadProgress = (1 + this.loadProgress);
			}
		}

		// Entries 10 to 12, the three stagechoice images in order.
		for (j = 0; j < 3; j++) {
			localBitmap = BitmapFactory.decodeResource(localResources, this.imageResIds[i]);
			if (localBitmap == null) {
				this.errorCount = (1 + this.errorCount);
				this.lastFailedResId = this.imageResIds[i];
				Log.e("Sarunpa1", "loadImages err:" + this.errorCount + ":" + this.lastFailedResId);
			}else{
				renderer.cellSprites[j] = new BitmapHolder(localResources, localBitmap);
			}
			i++;
			this.loadProgress = (1 + this.loadProgress);
		}

		// Entries 13 to 22: row j gets practice(j+1) in column 0 and its _1 variant in column 1.
		for (j = 0; j < 5; j++) {
			for (int k = 0; k < 2; k++) {
				localBitmap = BitmapFactory.decodeResource(localResources, this.imageResIds[i]);
				if (localBitmap == null) {
					this.errorCount = (1 + this.errorCount);
					this.lastFailedResId = this.imageResIds[i];
					Log.e("Sarunpa1", "loadImages err:" + this.errorCount + ":" + this.lastFailedResId);
				}else{
					renderer.tileSprites[j][k] = new BitmapHolder(localResources, localBitmap);
				}
				i++;
				this.loadProgress = (1 + this.loadProgress);
			}
		}

		// Entries 23 to 32 (nb0 to nb9), so digit d lands at mediumDigitSprites[d].
		for (j = 0; j < 10; j++) {
			localBitmap = BitmapFactory.decodeResource(localResources, this.imageResIds[i]);
			if (localBitmap == null) {
				this.errorCount = (1 + this.errorCount);
				this.lastFailedResId = this.imageResIds[i];
				Log.e("Sarunpa1", "loadImages err:" + this.errorCount + ":" + this.lastFailedResId);
			}else{
				renderer.mediumDigitSprites[j] = new BitmapHolder(localResources, localBitmap);
			}
			i++;
			this.loadProgress = (1 + this.loadProgress);
		}

		// Entries 33 to 42 (n0 to n9), digit d at index d.
		for (j = 0; j < 10; j++) {
			localBitmap = BitmapFactory.decodeResource(localResources, this.imageResIds[i]);
			if (localBitmap == null) {
				this.errorCount = (1 + this.errorCount);
				this.lastFailedResId = this.imageResIds[i];
				Log.e("Sarunpa1", "loadImages err:" + this.errorCount + ":" + this.lastFailedResId);
			}else{
				renderer.smallDigitSprites[j] = new BitmapHolder(localResources, localBitmap);
			}
			i++;
			this.loadProgress = (1 + this.loadProgress);
		}

		// Entries 43 to 52 (ns_0 to ns_9), digit d at index d.
		for (j = 0; j < 10; j++) {
			localBitmap = BitmapFactory.decodeResource(localResources, this.imageResIds[i]);
			if (localBitmap == null) {
				this.errorCount = (1 + this.errorCount);
				this.lastFailedResId = this.imageResIds[i];
				Log.e("Sarunpa1", "loadImages err:" + this.errorCount + ":" + this.lastFailedResId);
			}else{
				renderer.digitSprites[j] = new BitmapHolder(localResources, localBitmap);
			}
			i++;
			this.loadProgress = (1 + this.loadProgress);
		}

		// Entries 53 to 56: plus, minus, plus_minus and slash, in that order.
		for (j = 0; j < 4; j++) {
			localBitmap = BitmapFactory.decodeResource(localResources, this.imageResIds[i]);
			if (localBitmap == null) {
				this.errorCount = (1 + this.errorCount);
				this.lastFailedResId = this.imageResIds[i];
				Log.e("Sarunpa1", "loadImages err:" + this.errorCount + ":" + this.lastFailedResId);
			}else{
				renderer.markSprites[j] = new BitmapHolder(localResources, localBitmap);
			}
			i++;
			this.loadProgress = (1 + this.loadProgress);
		}

		// Entries 57 to 60.
		for (j = 0; j < 4; j++) {
			localBitmap = BitmapFactory.decodeResource(localResources, this.imageResIds[i]);
			if (localBitmap == null) {
				this.errorCount = (1 + this.errorCount);
				this.lastFailedResId = this.imageResIds[i];
				Log.e("Sarunpa1", "loadImages err:" + this.errorCount + ":" + this.lastFailedResId);
			}else{
				renderer.labelSprites[j] = new BitmapHolder(localResources, localBitmap);
			}
			i++;
			this.loadProgress = (1 + this.loadProgress);
		}

		// Entries 61 and 62; unlike its neighbours, this loop does not advance loadProgress.
		for (j = 0; j < 2; j++) {
			localBitmap = BitmapFactory.decodeResource(localResources, this.imageResIds[i]);
			if (localBitmap == null) {
				this.errorCount = (1 + this.errorCount);
				this.lastFailedResId = this.imageResIds[i];
				Log.e("Sarunpa1", "loadImages err:" + this.errorCount + ":" + this.lastFailedResId);
			}else{
				renderer.tokenLabelSprites[j] = new BitmapHolder(localResources, localBitmap);
			}
			i++;
		}

		// Entries 63 to 65 are turn1, turn2 and turn0, so extraSprites[2] holds turn0, not turn2.
		for (j = 0; j < 3; j++) {
			localBitmap = BitmapFactory.decodeResource(localResources, this.imageResIds[i]);
			if (localBitmap == null) {
				this.errorCount = (1 + this.errorCount);
				this.lastFailedResId = this.imageResIds[i];
				Log.e("Sarunpa1", "loadImages err:" + this.errorCount + ":" + this.lastFailedResId);
			}else{
				renderer.extraSprites[j] = new BitmapHolder(localResources, localBitmap);
			}
			i++;
			this.loadProgress = (1 + this.loadProgress);
		}

		// Entries 66 to 71: c0 to c2, then c_bomb0 to c_bomb2.
		for (j = 0; j < 6; j++) {
			localBitmap = BitmapFactory.decodeResource(localResources, this.imageResIds[i]);
			if (localBitmap == null) {
				this.errorCount = (1 + this.errorCount);
				this.lastFailedResId = this.imageResIds[i];
				Log.e("Sarunpa1", "loadImages err:" + this.errorCount + ":" + this.lastFailedResId);
			}else{
				renderer.playerSprites[j] = new BitmapHolder(localResources, localBitmap);
			}
			i++;
			this.loadProgress = (1 + this.loadProgress);
		}

		// Entries 72 and 73.
		for (j = 0; j < 2; j++) {
			localBitmap = BitmapFactory.decodeResource(localResources, this.imageResIds[i]);
			if (localBitmap == null) {
				this.errorCount = (1 + this.errorCount);
				this.lastFailedResId = this.imageResIds[i];
				Log.e("Sarunpa1", "loadImages err:" + this.errorCount + ":" + this.lastFailedResId);
			}else{
				renderer.flagSprites[j] = new BitmapHolder(localResources, localBitmap);
			}
			i++;
			this.loadProgress = (1 + this.loadProgress);
		}

		// Entries 74 to 77, the four kemuri frames.
		for (j = 0; j < 4; j++) {
			localBitmap = BitmapFactory.decodeResource(localResources, this.imageResIds[i]);
			if (localBitmap == null) {
				this.errorCount = (1 + this.errorCount);
				this.lastFailedResId = this.imageResIds[i];
				Log.e("Sarunpa1", "loadImages err:" + this.errorCount + ":" + this.lastFailedResId);
			}else{
				renderer.indicatorSprites[j] = new BitmapHolder(localResources, localBitmap);
			}
			i++;
			this.loadProgress = (1 + this.loadProgress);
		}

		// Entries 78 and 79.
		for (j = 0; j < 2; j++) {
			localBitmap = BitmapFactory.decodeResource(localResources, this.imageResIds[i]);
			if (localBitmap == null) {
				this.errorCount = (1 + this.errorCount);
				this.lastFailedResId = this.imageResIds[i];
				Log.e("Sarunpa1", "loadImages err:" + this.errorCount + ":" + this.lastFailedResId);
			}else{
				renderer.toggleSprites[j] = new BitmapHolder(localResources, localBitmap);
			}
			i++;
			this.loadProgress = (1 + this.loadProgress);
		}

		// Entries 80 to 90: slots 0 and 1 get the two target images, then i_0 to i_8, so i_n lands
		// at moveSprites[n + 2]; for example, i_5 goes to slot 7.
		for (j = 0; j < 11; j++) {
			localBitmap = BitmapFactory.decodeResource(localResources, this.imageResIds[i]);
			if (localBitmap == null) {
				this.errorCount = (1 + this.errorCount);
				this.lastFailedResId = this.imageResIds[i];
				Log.e("Sarunpa1", "loadImages err:" + this.errorCount + ":" + this.lastFailedResId);
			}else{
				renderer.moveSprites[j] = new BitmapHolder(localResources, localBitmap);
			}
			i++;
			this.loadProgress = (1 + this.loadProgress);
		}

		// Entries 91 and 92.
		for (j = 0; j < 2; j++) {
			localBitmap = BitmapFactory.decodeResource(localResources, this.imageResIds[i]);
			if (localBitmap == null) {
				this.errorCount = (1 + this.errorCount);
				this.lastFailedResId = this.imageResIds[i];
				Log.e("Sarunpa1", "loadImages err:" + this.errorCount + ":" + this.lastFailedResId);
			}else{
				renderer.endSprites[j] = new BitmapHolder(localResources, localBitmap);
			}
			i++;
			this.loadProgress = (1 + this.loadProgress);
		}

		// Entries 93 and 94.
		for (j = 0; j < 2; j++) {
			localBitmap = BitmapFactory.decodeResource(localResources, this.imageResIds[i]);
			if (localBitmap == null) {
				this.errorCount = (1 + this.errorCount);
				this.lastFailedResId = this.imageResIds[i];
				Log.e("Sarunpa1", "loadImages err:" + this.errorCount + ":" + this.lastFailedResId);
			}else{
				renderer.resultSprites[j] = new BitmapHolder(localResources, localBitmap);
			}
			i++;
			this.loadProgress = (1 + this.loadProgress);
		}

		// Entries 95 and 96.
		for (j = 0; j < 2; j++) {
			localBitmap = BitmapFactory.decodeResource(localResources, this.imageResIds[i]);
			if (localBitmap == null) {
				this.errorCount = (1 + this.errorCount);
				this.lastFailedResId = this.imageResIds[i];
				Log.e("Sarunpa1", "loadImages err:" + this.errorCount + ":" + this.lastFailedResId);
			}else{
				renderer.specialSprites[j] = new BitmapHolder(localResources, localBitmap);
			}
			i++;
			this.loadProgress = (1 + this.loadProgress);
		}

		// Entries 97 to 116, two per row. Rows 3 and 4 map to -1 and are never written here, so
		// b_1 to b_3 fill rows 0 to 2 and b_4 to b_8 fill rows 5 to 9; for example, b_6 lands in
		// row 7.
		for (j = 0; j < 10; j++) {
			for (int k = 0; k < 2; k++) {
				// -1 marks an empty slot in the resource table
				if(imageResIds[i] == -1){
					// A skipped slot still moves the cursor, keeping the later rows aligned, but
					// it adds nothing to loadProgress or errorCount.
					i++;
					continue;
				}
				localBitmap = BitmapFactory.decodeResource(localResources, this.imageResIds[i]);
				if (localBitmap == null) {
					this.errorCount = (1 + this.errorCount);
					this.lastFailedResId = this.imageResIds[i];
					Log.e("Sarunpa1", "loadImages err:" + this.errorCount + ":" + this.lastFailedResId);
				}else{
					renderer.bigEdgeSprites[j][k] = new BitmapHolder(localResources, localBitmap);
				}
				i++;
				this.loadProgress = (1 + this.loadProgress);
			}
		}

		// Entries 117 to 120 fill selectSprite, bonusSprite, centerSprite and overlaySprite in
		// turn; the last three do not advance loadProgress.
		localBitmap = BitmapFactory.decodeResource(localResources, this.imageResIds[i]);
		if (localBitmap == null) {
			this.errorCount = (1 + this.errorCount);
			this.lastFailedResId = this.imageResIds[i];
			Log.e("Sarunpa1", "loadImages err:" + this.errorCount + ":" + this.lastFailedResId);
		}else{
			renderer.selectSprite = new BitmapHolder(localResources, localBitmap);
		}
		i++;
		this.loadProgress = (1 + this.loadProgress);

		localBitmap = BitmapFactory.decodeResource(localResources, this.imageResIds[i]);
		if (localBitmap == null) {
			this.errorCount = (1 + this.errorCount);
			this.lastFailedResId = this.imageResIds[i];
			Log.e("Sarunpa1", "loadImages err:" + this.errorCount + ":" + this.lastFailedResId);
		}else{
			renderer.bonusSprite = new BitmapHolder(localResources, localBitmap);
		}
		i++;
		localBitmap = BitmapFactory.decodeResource(localResources, this.imageResIds[i]);
		if (localBitmap == null) {
			this.errorCount = (1 + this.errorCount);
			this.lastFailedResId = this.imageResIds[i];
			Log.e("Sarunpa1", "loadImages err:" + this.errorCount + ":" + this.lastFailedResId);
		}else{
			renderer.centerSprite = new BitmapHolder(localResources, localBitmap);
		}
		i++;
		localBitmap = BitmapFactory.decodeResource(localResources, this.imageResIds[i]);
		if (localBitmap == null) {
			this.errorCount = (1 + this.errorCount);
			this.lastFailedResId = this.imageResIds[i];
			Log.e("Sarunpa1", "loadImages err:" + this.errorCount + ":" + this.lastFailedResId);
		}else{
			renderer.overlaySprite = new BitmapHolder(localResources, localBitmap);
		}
		i++;

		// Entries 121 to 180: pieceSprites[j][k] takes entry 121 + 6j + k. Row 4 starts at 145
		// with b_heart0, and b_heart2 to b_heart5 also appear in row 3, so those four are decoded
		// twice into separate holders.
		for (j = 0; j < 10; j++) {
			for (int k = 0; k < 6; k++) {
				localBitmap = BitmapFactory.decodeResource(localResources, this.imageResIds[i]);
				if (localBitmap == null) {
					this.errorCount = (1 + this.errorCount);
					this.lastFailedResId = this.imageResIds[i];
					Log.e("Sarunpa1", "loadImages err:" + this.errorCount + ":" + this.lastFailedResId);
				}else{
					renderer.pieceSprites[j][k] = new BitmapHolder(localResources, localBitmap);
				}
				i++;
				this.loadProgress = (1 + this.loadProgress);
			}
		}

		// Number of backgrounds to decode: all 10, or 2 when selectOnly is set.
		j = this.backgroundResIds.length;
		if (selectOnly) {
			j = 2;
		}
		Bitmap background;
		// Every slot is cleared first, including those past j, so after a selectOnly call slots 2
		// to 9 stay null until loadBackground fills them.
		for (int k = 0; k < this.backgroundResIds.length; k++)
			renderer.backgroundSprites[k] = null;
		for (int k = 0; k < j; k++) {
			background = BitmapFactory.decodeResource(localResources, this.backgroundResIds[k]);
			if (background == null) {
				// Background failures count toward the return value and loaded exactly like table
				// failures.
				this.errorCount += 1;
				this.lastFailedResId = this.backgroundResIds[k];
				Log.e("Sarunpa1", "loadImages err:" + this.errorCount + ":" + this.lastFailedResId);
			} else {
				renderer.backgroundSprites[k] = new BitmapHolder(localResources, background);
			}
		}
		// Failures in loadTitleButtons are not counted, so this call can still return 0 with some
		// menu sprites missing.
		loadTitleButtons();
		// Overwrites the running count with a fixed 99 once all decoding is done.
		this.loadProgress = 99;
		// loaded is only ever set to true here. A call with failures leaves any earlier true
		// value unchanged.
		if (this.errorCount == 0)
			this.loaded = true;
		return this.errorCount;
	}

	/**
	 * After this, every loader that calls view.getContext() would throw a NullPointerException,
	 * while loadSounds skips its loads.
	 */
	public final void detachView() {
		this.view = null;
	}

	/**
	 * Decodes one background on demand. index indexes backgroundResIds and must be in 0..9. A
	 * failure is logged but not added to errorCount, and the slot keeps its previous value, which
	 * is null after loadImages cleared it.
	 */
	public final void loadBackground(int index) {
		Resources localResources = this.view.getContext().getResources();
		Bitmap localBitmap = BitmapFactory.decodeResource(localResources,this.backgroundResIds[index]);
		if (localBitmap == null) {
			Log.e("Sarunpa1", "loadBg error n=" + index);
		}else{
			// Replaces any holder already in the slot, so calling this for a loaded index decodes
			// the bitmap again.
			this.renderer.backgroundSprites[index] = new BitmapHolder(localResources, localBitmap);
		}
	}

	public final void loadSounds() {
		int[] array = this.soundResIds;
		// Fourteen streams, one per sound, so every effect can sound at once; stream type 3 is
		// AudioManager.STREAM_MUSIC, and the final 0 is the source-quality argument.
		this.soundPool = new SoundPool(array.length, 3, 0);
		this.soundIds = new int[this.soundResIds.length];
		// Both soundPool and soundIds were just assigned from new, so this branch decides on view
		// alone; with no view, every id stays 0.
		if ((this.soundPool == null) || (this.soundIds == null)
				|| (this.view == null)) {
		} else {
			for (int i = 0; i < this.soundResIds.length; i++) {
				// SoundPool.load returns at once and decodes asynchronously, so a positive id here
				// does not mean the sample can play yet. The last argument is priority 0.
				this.soundIds[i] = this.soundPool.load(
						this.view.getContext(), this.soundResIds[i], 0);
				// A non-positive id marks a failed load; the value is kept in soundIds, and the
				// log gives the index and resource id.
				if (this.soundIds[i] <= 0) {
					Log.e("Sarunpa1", "SoundPool load error:" + i + ":" + this.soundResIds[i]);
				}
			}
		}
	}

	/**
	 * Null before loadSounds.
	 */
	public final SoundPool getSoundPool() {
		return this.soundPool;
	}

	/**
	 * Returns the field itself, so a caller changing the array changes this loader's ids too.
	 */
	public final int[] getSoundIds() {
		return this.soundIds;
	}

	/**
	 * Decodes only imageResIds[0] into headerSprite, the same pairing loadImages starts with, so
	 * that sprite can be filled without the full table; a failure is only logged.
	 */
	public final void loadTitleBackground() {
		Resources localResources = this.view.getContext().getResources();
		Bitmap localBitmap = BitmapFactory.decodeResource(localResources, this.imageResIds[0]);

		if (localBitmap == null) {
			Log.e("Sarunpa1", "loadTitleBg error");
		}else{
			this.renderer.headerSprite = new BitmapHolder(localResources, localBitmap);
		}
	}

	/**
	 * Fills the empty slots of menuItemSprites from titleButtonResIds; slots already holding a
	 * sprite are kept, so repeated calls only retry earlier failures.
	 */
	public final void loadTitleButtons() {
		Resources localResources = this.view.getContext().getResources();
		int index = 0;
		Bitmap localBitmap;

		for (int m = 0; m < 11; m++) {
			for (int n = 0; n < 2; n++) {
			
				// Only empty slots are decoded, so a sprite set by an earlier call is never
				// replaced here.
				if (this.renderer.menuItemSprites[m][n] == null) {
					localBitmap = BitmapFactory.decodeResource(localResources,
							this.titleButtonResIds[index]);
					if (localBitmap == null) {
						Log.e("Sarunpa1", "loadBg error n=" + index);
					} else {
						this.renderer.menuItemSprites[m][n] = new BitmapHolder(localResources,localBitmap);
					}
				}
				// Advances even for filled slots, keeping [m][n] tied to entry 2m + n; for
				// example, [4][1] always takes entry 9, top_quit_1.
				index += 1;

			}

		}

	}

}
