/*
 * Runs the front-end screens and the list menu shown over a level, using the integer `screen` to
 * choose input handling, layout and drawing. `preload` is called step by step: sprites, then
 * stored sound and progress, then the `ListMenu`, whose events come back through `onEvent`. Keys
 * are held by `onKeyPressed` and used by `update`, which rebuilds the text panel when `dirty` is
 * set. When `screen` is -1, as in the menu over a level, keys go straight to the menu and back is
 * sent to the game.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The front end (state 1: language, first start, main menu, options, help, about, level choice, demo end) and the
 * menu over a level, the results and the game-over screen (built on MainCanvas's ListMenu, events to MainCanvas).
 */
public final class MenuScreen implements EventListener {
	public static int inputState = -1;
	public static int frameTicks;
	public static int selectedLevel;
	ListMenu menu;
	SpriteFrame[] sprites;
	/**
	 * Level index on the level-choice screen, kept in 0..19 by `chooseLevel`.
	 */
	int selectedIndex;
	/**
	 * Request read by the caller: 3 or 4 from main-menu items 0 and 6, 1 to start an unlocked
	 * level, 5 from confirm on screen 21; -1 means none.
	 */
	int action = -1;
	boolean dirty;
	private MainCanvas game;
	private SpriteFrame[] marks;
	private int screen = -1;
	/**
	 * One buffered key: `onKeyPressed` keeps only the first until `update` takes it.
	 */
	private int pendingKey;
	private int centreX, top, align, height;
	private TextPanel text;
	private static final String[] LOCALES = { "en", "fr", "it", "de", "es", "pt" };

	public MenuScreen(MainCanvas game) {
		this.game = game;
		MenuScreen.inputState = -1;
	}

	/**
	 * Menu events go to the game, not this screen, and both sprite sets load here, so preload step
	 * 0 is not needed.
	 */
	public MenuScreen(MainCanvas game, ListMenu menu) {
		this.game = game;
		this.menu = menu;
		menu.setListener(game);
		this.sprites = ResourceArchive.loadSprites(30720);
		this.marks = ResourceArchive.loadSprites(30721);
		MenuScreen.inputState = -1;
	}

	/**
	 * Step 1 must run before step 2 so the sound toggle built in `buildMenu` shows the stored
	 * setting.
	 */
	public final void preload(int step) {
		switch (step) {
		case 0: {
			this.sprites = ResourceArchive.loadSprites(30720);
			this.marks = ResourceArchive.loadSprites(30721);
			break;
		}
		case 1: {
			final byte[] settings = MainCanvas.readRecords(20);
			if (settings != null && settings.length > 0) {
				// A first byte of 1 means sound on, any other value off; a missing or empty record
				// keeps the current setting.
				MainCanvas.soundEnabled = settings[0] == 1;
			}
			// The progress record's first byte is the highest unlocked level; without it only
			// level 0 is open.
			final byte[] progress = MainCanvas.readRecords(MainCanvas.levelSeeds[19] + 1);
			MenuScreen.selectedLevel = progress == null ? 0 : progress[0];
			this.game.selectedLevel = MenuScreen.selectedLevel;
			break;
		}
		case 2: {
			this.buildMenu();
			break;
		}
		}
	}

	/**
	 * The third value of each item is the id `onEvent` switches on; in group 2, ids 3, 4, 5 and 11
	 * become screens through `setScreen`.
	 */
	private void buildMenu() {
		final MainCanvas g = this.game;
		this.menu = new ListMenu(this);
		this.menu.reset();
		this.menu.addItem(g.getString(80), 2, 11, 0);
		this.menu.addItem(g.getString(81), 2, 3, 0);
		this.menu.addItem(g.getString(13), 2, 4, 0);
		this.menu.addItem(g.getString(82), 2, 5, 0);
		if (LocoRocoMIDlet.upsellEnabled) {
			this.menu.addItem(g.getString(84), 2, 6, 0);
		}
		this.menu.addItem(g.getString(83), 2, 0, 0);
		// Toggle items show state 0 when paused or sound is on; their label array is indexed by
		// that state in `drawList`.
		this.menu.addItemFull(new Object[] { g.getString(36), g.getString(37) }, 3, 7, 3, g.paused ? 0 : 1, 2);
		this.menu.addItemFull(new Object[] { g.getString(70), g.getString(71) }, 3, 8, 3,
				MainCanvas.soundEnabled ? 0 : 1, 2);
		// Language item i maps to LOCALES[i], using strings 88 to 93.
		for (int i = 0; i < LOCALES.length; ++i) {
			this.menu.addItem(g.getString(88 + i), 17, i, 0);
		}
		this.menu.build();
	}

	public final void onEvent(int flags, int group, int item, int value) {
		// Any of bits 2 or 4 marks a toggle change; flags exactly 1 marks choosing an item.
		if ((flags & 6) != 0) {
			if (item == 7) {
				this.game.togglePause();
				this.game.applyViewMode(0);
			} else if (item == 8) {
				this.game.toggleSound();
			}
		} else if (flags == 1) {
			if (group == 17) {
				this.game.setLocale(LOCALES[item]);
				// Rebuilding makes all labels use the new locale, but it also replaces the menu
				// and loses its selection.
				this.buildMenu();
				this.setScreen(10);
			} else if (item == 0) {
				this.action = 3;
			} else if (item == 6) {
				this.action = 4;
			} else {
				this.setScreen(item);
			}
		}
	}

	public final void setScreen(int id) {
		this.screen = id;
		this.dirty = true;
		this.text = null;
		// Screens 2, 3 and 17 are menu groups, so the menu jumps to the first item of that group.
		if (id == 2 || id == 3 || id == 17) {
			this.menu.jumpToGroup(id, 0);
		}
		if (id == 11) {
			// Re-choosing the current level sets the confirm label by its lock state.
			this.chooseLevel(this.selectedIndex);
		} else if (id == 2 || id == 17) {
			this.game.setSoftKeyLabels(25, -1);
		} else if (id == 3) {
			this.game.setSoftKeyLabels(38, 24);
		} else if (id == 10) {
			this.game.setSoftKeyLabels(27, 28);
		} else if (id == 21) {
			this.game.setSoftKeyLabels(104, 24);
		} else {
			this.game.setSoftKeyLabels(-1, 24);
		}
	}

	public final int getState() {
		return this.screen;
	}

	public final void layoutPage(int centreX, int top, int align, int height) {
		this.centreX = centreX;
		this.top = top;
		this.align = align;
		this.height = height;
		this.dirty = true;
	}

	private boolean isUnlocked(int level) {
		// In demo mode levels from demoGameLimit - 1 up stay locked; with limit 3 and progress 5,
		// only levels 0 and 1 open.
		return level <= MenuScreen.selectedLevel && (!MainCanvas.demoMode || level < MainCanvas.demoGameLimit - 1);
	}

	private void chooseLevel(int level) {
		this.selectedIndex = Math.max(0, Math.min(19, level));
		this.dirty = true;
		this.game.setSoftKeyLabels(this.isUnlocked(this.selectedIndex) ? 25 : -1, 24);
	}

	public final void update(int dt) {
		// Key 64 is treated as confirm (16).
		final int key = this.pendingKey == 64 ? 16 : this.pendingKey;
		this.pendingKey = 0;
		switch (this.screen) {
		case 2:
		case 3:
		case 17: {
			// Back leaves only the options screen; on groups 2 and 17 it does nothing.
			if (key == 32 && this.screen == 3) {
				this.setScreen(2);
			} else if (key != 0 && key != 32) {
				this.menu.handleKey(key);
			}
			break;
		}
		case 10: {
			if (key == 16 || key == 32) {
				// Confirm also pauses, and advances toggle 7 so its label stays in step with the
				// pause state.
				if (key == 16 && !this.game.paused) {
					this.game.togglePause();
					this.menu.advanceItemState(7);
				}
				this.game.applyViewMode(0);
				this.setScreen(2);
			}
			break;
		}
		case 11: {
			if (key == 1 || key == 4) {
				this.chooseLevel(this.selectedIndex - 1);
			} else if (key == 2 || key == 8) {
				this.chooseLevel(this.selectedIndex + 1);
			} else if (key == 16 && this.isUnlocked(this.selectedIndex)) {
				this.action = 1;
			} else if (key == 32) {
				this.setScreen(2);
			}
			break;
		}
		default: {
			// On text screens, keys 1 and 2 scroll the panel.
			if ((key == 1 || key == 2) && this.text != null) {
				this.text.scroll(key);
			} else if (key == 32) {
				this.setScreen(2);
			} else if (key == 16 && this.screen == 21) {
				this.action = 5;
			}
			break;
		}
		}
		if (this.dirty) {
			this.layout();
		}
	}

	private void layout() {
		this.dirty = false;
		final MainCanvas g = this.game;
		String s = null;
		int y = this.top + 6;
		if (this.screen == 4) {
			s = g.getString(16);
		} else if (this.screen == 5) {
			s = g.getString(85);
		} else if (this.screen == 10) {
			s = g.getString(86);
		} else if (this.screen == 21) {
			s = g.getString(103);
			if (MenuScreen.selectedLevel >= MainCanvas.demoGameLimit - 1) {
				s = g.getString(102) + "\n" + s;
			}
		} else if (this.screen == 11) {
			g.setFontGlyphs(MainCanvas.levelSprites);
			// The text starts two font lines down to leave room for the level title that `paint`
			// draws at top + 6.
			y += g.getFontHeight() * 2;
			s = g.getString(95);
			if (this.isUnlocked(this.selectedIndex)) {
				MainCanvas.saveData = MainCanvas.readRecords(MainCanvas.levelSeeds[this.selectedIndex]);
				// Reading starts at the record's first int: time, fruit, fruit total, then three
				// more values; a missing record or a time of 0 gives string 96.
				MainCanvas.saveReadPos = 0;
				final int time = MainCanvas.saveData == null ? 0 : MainCanvas.readInt();
				if (time == 0) {
					s = g.getString(96);
				} else {
					final int fruit = MainCanvas.readInt();
					// Java evaluates concatenation left to right, so the `readInt` calls consume
					// the record in order.
					s = g.getString(97) + " " + MainCanvas.formatTime(time) + "\n" + g.getString(98) + " " + fruit
							+ "/" + MainCanvas.readInt() + "\n" + g.getString(99) + " " + MainCanvas.readInt() + "\n"
							+ g.getString(100) + " " + MainCanvas.readInt() + "\n" + g.getString(101) + " "
							+ MainCanvas.readInt();
				}
			}
		}
		this.text = null;
		if (s != null) {
			// This leaves a 10 px margin each side: a 240 px screen gives a 220 px panel starting
			// at centreX - 110.
			final int width = GameCanvasBase.screenWidth - 20;
			this.text = new TextPanel(g, MainCanvas.fontSetA, s, this.centreX - width / 2, y, width,
					this.top + this.height - 6 - y, 3);
		}
	}

	public final void paint(Graphics g) {
		g.setColor(0xFFF4C0);
		g.fillRect(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
		this.sprites[0].draw(g, 0, 0, 0);
		final int title = this.screen == 3 ? 81 : this.screen == 4 ? 13 : this.screen == 5 ? 82 : this.screen == 11 ? 80 : this.screen == 17 ? 87 : 100;
		this.game.setFontGlyphs(MainCanvas.levelSprites);
		this.game.drawString(g, this.game.getString(title), GameCanvasBase.screenWidth / 2,
				(this.sprites[0].offsetY + this.sprites[0].regionHeight - this.game.getFontHeight()) / 2, 17);
		if (this.screen == 2 || this.screen == 3 || this.screen == 17) {
			this.drawList(g);
		} else if (this.screen == 11) {
			final int h = this.game.getFontHeight();
			this.marks[1].draw(g, 20, this.top + 6 + h / 2, 0);
			this.marks[2].draw(g, GameCanvasBase.screenWidth - 20, this.top + 6 + h / 2, 0);
			this.game.drawString(g, this.game.getString(94) + " " + (this.selectedIndex + 1), this.centreX,
					this.top + 6, 17);
		}
		if (this.text != null) {
			this.text.drawWithArrows(g, this.game.dialogSprites[3], this.game.dialogSprites[4]);
		}
	}

	/**
	 * Used for the menu over a level: a backdrop at the page centre, then the list.
	 */
	public final void draw(Graphics g) {
		this.sprites[1].draw(g, this.centreX, this.top + this.height / 2, 0);
		this.drawList(g);
	}

	private void drawList(Graphics g) {
		final Object[] items = this.menu.getObjects();
		final int[] types = this.menu.getItemTypes();
		this.game.setFontGlyphs(MainCanvas.fontSetA);
		final int lineHeight = this.game.getFontHeight() + 6;
		// When align is 0 the list is centred: height 200, 5 items and 20 px lines give top + 50.
		int y = this.top + (this.align == 0 ? (this.height - items.length * lineHeight) / 2 : 0);
		for (int i = 0; i < items.length; ++i) {
			// Toggle items hold a label array, and the current state picks the label.
			final Object item = types[i] == 3 ? ((Object[]) items[i])[this.menu.getItemState(i)] : items[i];
			if (i == this.menu.selectedIndex) {
				this.marks[0].draw(g, this.centreX, y, 0);
				this.game.setFontGlyphs(MainCanvas.levelSprites);
			} else {
				this.game.setFontGlyphs(MainCanvas.fontSetA);
			}
			this.game.drawString(g, (String) item, this.centreX, y + 3, 17);
			y += lineHeight;
		}
	}

	public final void onKeyPressed(int key) {
		// With screen -1, back sends event (1, 4, 0, 0) to the game, key 64 is ignored, and other
		// keys reach the menu at once.
		if (this.screen == -1) {
			if (key == 32) {
				this.game.onEvent(1, 4, 0, 0);
			} else if (key != 64) {
				this.menu.handleKey(key);
			}
		} else if (this.pendingKey == 0) {
			this.pendingKey = key;
		}
	}

	public final int getSelectedLevel() {
		return this.selectedIndex;
	}

	/**
	 * `paint` and `draw` need both sprite sets, so preload step 0 must run again before they are
	 * used.
	 */
	public final void dispose() {
		TrigUtil.clearArray(this.sprites);
		TrigUtil.clearArray(this.marks);
		this.sprites = null;
		this.marks = null;
		this.text = null;
	}
}
