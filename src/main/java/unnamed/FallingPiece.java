package unnamed;

/**
 * An eater that walks along a row from its target to its cap, or a life-up marker.
 */
public final class FallingPiece {

	public int kind;
	public int pairKind;
	public int age;
	public int dir;
	public int posX;
	public int posY;
	public int row;
	public int startCol;
	/**
	 * -1 until a start column is found.
	 */
	public int startX = -1;
	public int targetCol;
	public int targetX;
	public boolean bounces;
	public boolean clearsTarget = true;
	public boolean settled;
	/**
	 * Animation frame, counted by the renderer.
	 */
	public int frame;
	public boolean drawn;

	public FallingPiece() {
	}

	public FallingPiece(FallingPiece other) {
		kind = other.kind;
		pairKind = other.pairKind;
		age = other.age;
		dir = other.dir;
		posX = other.posX;
		posY = other.posY;
		row = other.row;
		startCol = other.startCol;
		startX = other.startX;
		targetCol = other.targetCol;
		targetX = other.targetX;
		bounces = other.bounces;
		clearsTarget = other.clearsTarget;
		settled = other.settled;
		frame = other.frame;
		drawn = other.drawn;
	}
}
