import javax.microedition.lcdui.Graphics;

public final class MenuScreen {
	public static int inputState = -1;
	public static int frameTicks;
	public static int selectedLevel;
	ListMenu menu;
	SpriteFrame[] sprites;
	int selectedIndex;
	int action = -1;
	boolean dirty;

	public MenuScreen(MainCanvas game) {
	}

	public MenuScreen(MainCanvas game, ListMenu menu) {
		this.menu = menu;
	}

	public final void preload(int step) {
	}

	public final void setScreen(int id) {
	}

	public final int getState() {
		return 0;
	}

	public final void layoutPage(int centreX, int top, int align, int height) {
	}

	public final void update(int dt) {
	}

	public final void paint(Graphics g) {
	}

	public final void draw(Graphics g) {
	}

	public final void onKeyPressed(int key) {
	}

	public final int getSelectedLevel() {
		return 0;
	}

	public final void dispose() {
	}
}
