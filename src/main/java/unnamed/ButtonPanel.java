package unnamed;

import android.content.res.Resources;
import android.graphics.BitmapFactory;

import com.openfeint.api.R;

/**
 * The bottom panel's buttons: 0 rotate, 1 fire (bomb target), 2 menu, 3 bomb, 4 cancel (bomb
 * target). 0 and 1 share one place, and so do 3 and 4, so a press reaches both.
 */
public final class ButtonPanel {

	private static final int[][] frameResIds = {
		{ R.drawable.turn1, R.drawable.turn2, R.drawable.turn0, R.drawable.turn0 },
		{ R.drawable.p_fire_0, R.drawable.p_fire_1, R.drawable.p_fire_2, R.drawable.p_fire_2 },
		{ R.drawable.p_menu_0, R.drawable.p_menu_1, R.drawable.p_menu_2, R.drawable.p_menu_2 },
		{ R.drawable.p_bomb_0, R.drawable.p_bomb_1, R.drawable.p_bomb_2, R.drawable.p_bomb_2 },
		{ R.drawable.p_cancel_0, R.drawable.p_cancel_1, R.drawable.p_cancel_2, R.drawable.p_cancel_2 }
	};

	private final ButtonGroup[] groups = new ButtonGroup[frameResIds.length];

	public ButtonPanel(GameView view) {
		Resources resources = view.getResources();
		for (int i = 0; i < groups.length; i++) {
			BitmapHolder[] frames = new BitmapHolder[frameResIds[i].length];
			for (int j = 0; j < frames.length; j++) {
				frames[j] = new BitmapHolder(resources,
						BitmapFactory.decodeResource(resources, frameResIds[i][j]));
			}
			groups[i] = new ButtonGroup(frames);
		}
	}

	/**
	 * Places the menu button on the left, rotate in the middle and bomb on the right of the
	 * 480-unit content area, with their bottoms at bottom, or their tops at panelTop when it is
	 * set; smaller buttons are centred on the rotate button's height.
	 */
	public void layout(int x, int y, int width, int bottom, double scale, int panelTop) {
		int margin = (int) (24 * scale);
		int contentW = (int) (480 * scale);
		place(0, (width - frameWidth(0)) / 2, panelTop, bottom);
		place(1, (width - frameWidth(0)) / 2, panelTop, bottom);
		place(2, x + margin, panelTop, bottom);
		place(3, x + contentW - margin - frameWidth(3), panelTop, bottom);
		place(4, x + contentW - margin - frameWidth(3), panelTop, bottom);
	}

	private int frameWidth(int group) {
		return groups[group].getFrame(0).getBitmapWidth();
	}

	private void place(int group, int left, int panelTop, int bottom) {
		int w = frameWidth(group);
		int h = groups[group].getFrame(0).getBitmapHeight();
		int mainH = groups[0].getFrame(0).getBitmapHeight();
		int top = ((panelTop > 0) ? panelTop : bottom - mainH) + (mainH - h) / 2;
		groups[group].getLayout().setBounds(left, top, w, h);
	}

	public ButtonGroup getGroup(int index) {
		return groups[index];
	}

	public void resetStates() {
		for (ButtonGroup group : groups) {
			group.setState(0);
		}
	}

	public boolean isAnyActive() {
		for (ButtonGroup group : groups) {
			if (group.getState() == 1) {
				return true;
			}
		}
		return false;
	}

	public int getFirstState() {
		return groups[0].getState();
	}

	public int getThirdState() {
		return groups[2].getState();
	}

	public int getFourthState() {
		return groups[3].getState();
	}

	public int getFifthState() {
		return groups[4].getState();
	}

	public ButtonGroup getMainButton() {
		return groups[0];
	}

	public ButtonGroup getFlagButton() {
		return groups[1];
	}

	public ButtonGroup getMenuButton() {
		return groups[2];
	}

	public ButtonGroup getBombButton() {
		return groups[3];
	}

	public ButtonGroup getFlagBombButton() {
		return groups[4];
	}

	public void recycle() {
		for (ButtonGroup group : groups) {
			group.recycle();
		}
	}
}
