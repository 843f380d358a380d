/*
 * Mutable holder for four edge coordinates plus flags and alpha values, read and written through
 * plain getters and setters. Fields are protected, so code in the same package can change them
 * directly.
 */
package unnamed;

/**
 * General bounds structure
 */
public final class Bounds {

	protected int left, top, right, bottom, flags, alpha;
	
	public Bounds() {
		bottom = right = top = left = flags = alpha = 0;
	}
	
	/**
	 * The byte argument is ignored; this constructor differs from the default only by starting top
	 * at 5.
	 */
	public Bounds(byte b) {
		bottom = right = left = flags = alpha = 0;
		top = 5;
	}
	
	public int getLeft() {
		return left;
	}
	public void setLeft(int left) {
		this.left = left;
	}
	
	/**
	 * Changes only the four edges; flags and alpha keep their current values.
	 */
	public void setBounds(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}
	public int getTop() {
		return top;
	}
	public void setTop(int top) {
		this.top = top;
	}
	public int getRight() {
		return right;
	}
	public void setRight(int right) {
		this.right = right;
	}
	public int getBottom() {
		return bottom;
	}
	public void setBottom(int bottom) {
		this.bottom = bottom;
	}
	public int getAlpha() {
		return alpha;
	}
	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}
	
	public int getFlags() {
		return flags;
	}
	
	public void setFlags(int flags) {
		this.flags = flags;
	}
}
