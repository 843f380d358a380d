package unnamed;

/**
 * One board cell. value 0 is empty, 1-3 and 6-10 animals, 4 nikochan, 5 heart, 12 filler and
 * +20 a cap; a negative value is cleared this pass.
 */
public final class Tile {

	public int value;

	/**
	 * Column and row of the cell.
	 */
	public int posX;
	public int posY;

	/**
	 * A newly placed tile that falls in from row depth (-1, -2, ...).
	 */
	public boolean active;
	public int depth;

	/**
	 * Hidden while its block turns.
	 */
	public boolean hidden;

	/**
	 * Recoloured once by fixFilling.
	 */
	public boolean locked;

	/**
	 * The right-hand tile of a 5/5 pair.
	 */
	public boolean pairRight;

	/**
	 * Hit by the bomb; resetCellFlags empties it.
	 */
	public boolean bombed;

	public Tile(int col, int row) {
		posX = col;
		posY = row;
	}

	public void restart(int v) {
		value = v;
		active = true;
	}

	public void reset() {
		value = 0;
		active = false;
		depth = 0;
		hidden = false;
		locked = false;
		pairRight = false;
		bombed = false;
	}

	public void negate() {
		value = -Math.abs(value);
	}

	public void explode() {
		bombed = true;
	}
}
