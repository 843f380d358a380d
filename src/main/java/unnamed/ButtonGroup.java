package unnamed;

/**
 * One button of the bottom panel: its place, its pressed state and its four frames (0 normal,
 * 1 pressed, 2 disabled, 3 idle).
 */
public final class ButtonGroup {

	/**
	 * left and top are the position; right and bottom hold the width and height.
	 */
	private final Bounds layout = new Bounds();

	private final BitmapHolder[] frames;

	private int state;

	public ButtonGroup(BitmapHolder[] frames) {
		this.frames = frames;
	}

	public Bounds getLayout() {
		return layout;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getState() {
		return state;
	}

	public BitmapHolder getFrame(int index) {
		return frames[index];
	}

	public BitmapHolder getCurrentFrame() {
		return frames[state];
	}

	void recycle() {
		for (BitmapHolder frame : frames) {
			frame.recycle();
		}
	}
}
