package unnamed;

/**
 * The game's current state number. The UI thread writes it and the game thread reads it.
 */
public final class GameState {

	/**
	 * State 1 is the boot screen, where the game loop does its one-time set-up.
	 */
	private volatile int value = 1;

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public void copyFrom(GameState other) {
		value = other.value;
	}
}
