package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import jp.evnoto.android.sarunpa1free.Device;
import jp.evnoto.android.sarunpa1free.ShadowCanvasSurfaceView;

/**
 * The board rules that play rests on, and the loading of its art, on a game view parked at its
 * title.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi", shadows = ShadowCanvasSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest {

	private GameView view;

	@Before
	public void setUp() {
		view = Game.start(Device.start());
	}

	private boolean scan(int... row) {
		Game.board(view);
		for (int c = 0; c < row.length; c++) {
			view.tiles[6][c].value = row[c];
		}
		((Vector[]) Game.get(view, "rowMatches"))[6].removeAllElements();
		return (Boolean) Game.call(view, "scanRow", 6, true);
	}

	@Test
	public void scanRowPairsAPieceWithItsCapInEitherOrderAcrossFillers() {
		assertTrue(scan(1, 12, 12, 21));
		assertTrue(scan(23, 3));
		assertFalse(scan(1, 22));
		assertFalse(scan(1, 0, 21));
		assertFalse(scan(21, 21));
	}

	@Test
	public void scanRowPairsNikochanAndHeartsAndMarksThem() {
		assertTrue(scan(4, 12, 4));
		assertEquals(24, view.tiles[6][2].value);
		assertTrue(scan(5, 5));
		assertTrue(view.tiles[6][1].pairRight);
		assertFalse(view.tiles[6][0].pairRight);
	}

	@Test
	public void canPlaceRefusesABlockWithANikochanOnly() {
		Game.board(view, 2, 3, 24, 6, 7, 4);
		assertFalse(view.canPlace(2, 1));
		assertFalse(view.canPlace(3, 2));
		assertTrue(view.canPlace(4, 2));
		assertFalse(view.canPlace(6, 5));
		assertTrue(view.canPlace(5, 5));
		assertFalse(view.canPlace(-1, 0));
	}

	@Test
	public void pickNextColorTakesTheNextAllowedColourOrNone() {
		view.stage = 0; // colours 1 and 2 allowed
		assertEquals(2, Game.call(view, "pickNextColor", 1));
		assertEquals(1, Game.call(view, "pickNextColor", 2));
		assertEquals(1, Game.call(view, "pickNextColor", 12));
		view.stage = 1; // colours 1 and 3 allowed
		assertEquals(1, Game.call(view, "pickNextColor", 3));
		view.stage = 4; // colour 3 only
		assertEquals(-1, Game.call(view, "pickNextColor", 3));
		assertEquals(-1, Game.call(view, "pickNextColor", 23));
	}

	@Test
	public void fixFillingRecoloursNewPiecesUntilNoRowMatches() {
		view.stage = 0;
		Game.board(view, 3, 0, 1, 3, 2, 21, 5, 1, 2, 5, 4, 22);
		view.tiles[3][0].active = true;
		view.tiles[5][4].active = true;
		Game.call(view, "fixFilling");
		assertEquals(-1, Game.call(view, "findFallRow"));
		assertEquals(21, view.tiles[3][2].value);
		assertEquals(2, view.tiles[5][1].value);
		assertFalse(view.tiles[3][0].locked);
	}

	@Test
	public void dropCellsMovesEachStackDownOneRowPerCall() {
		Game.board(view);
		for (int r = 3; r < 7; r++) {
			view.tiles[r][2].value = 0;
		}
		view.tiles[1][2].value = 7;
		assertTrue((Boolean) Game.call(view, "dropCells"));
		assertEquals(7, view.tiles[2][2].value);
		assertEquals(12, view.tiles[3][2].value);
		assertEquals(0, view.tiles[0][2].value);
		while ((Boolean) Game.call(view, "dropCells")) {
		}
		assertEquals(7, view.tiles[5][2].value);
		assertEquals(12, view.tiles[6][2].value);
		assertEquals(42, view.getState());
	}

	@Test
	public void practiceAnswersMatchMoveKindAndPlace() {
		for (int stage = 0; stage < GameView.answerBomb.length; stage++) {
			for (int i = 0; i < GameView.answerBomb[stage].length; i++) {
				view.stage = stage;
				Game.set(view, "hitBomb", GameView.answerBomb[stage][i]);
				Game.set(view, "hitLeft", GameView.answerLeft[stage][i]);
				Game.set(view, "hitTop", GameView.answerTop[stage][i]);
				Game.call(view, "checkClearStage");
				assertEquals(29, view.getState());
				Game.set(view, "hitBomb", !GameView.answerBomb[stage][i]);
				Game.call(view, "checkClearStage");
				assertEquals(31, view.getState());
			}
		}
	}

	@Test
	public void aFailedDecodeLeavesTheLaterEntriesToTheirOwnSlots() {
		ResourceLoader loader = (ResourceLoader) Game.get(view, "resourceLoader");
		int[] ids = (int[]) Game.get(loader, "imageResIds");
		ids[0] = jp.evnoto.android.sarunpa1free.R.raw.allstageclear; // a sound: no image decodes
		ids[10] = ids[0]; // the first of a group that is read in a loop
		assertEquals(2, loader.loadImages(false));
	}
}
