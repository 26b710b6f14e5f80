/*
 * Runs the whole game on one thread: run() loops once per frame, measuring the time step, latching
 * key edges, switching between numbered screen states, updating the current state and then
 * painting it, either straight to the screen or through an off-screen buffer. Moving between
 * states happens in two steps. A state sets nextState, and at the top of the next frame the old
 * state's resources are torn down and the new state's setup runs. In this flow, state 5 loads
 * shared assets, state 6 loads a level in 50 steps, state 2 plays it, state 9 shows results and
 * saves records, state 10 shows the failure screen and state 1 is the main menu. The same object
 * also serves the other classes: it owns the actor Vector that several classes receive through
 * static setters, a sprite-font text renderer, packed animation tables read by loadGlyphBlock and
 * stepped by advanceAnim, the localized string table, and record-store save helpers.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * onEvent takes menu item events keyed by group and item, and the Runnable body is the frame loop
 * that showNotify starts on a new thread the first time the canvas is shown.
 */
public final class MainCanvas extends GameCanvasBase implements EventListener, Runnable {
	private Image logoImage;
	private int logoWidth, logoHeight;
	/**
	 * drawLoadingScreen translates the whole loading screen up by this many pixels and restores
	 * the translation afterwards.
	 */
	private int scrollY = 20;
	/**
	 * Holds key bit masks from mapKeyToMask, not raw key codes: processState(0) sets it to 64
	 * (keys -3, 2, '4') and keyCodeB to 4 (keys -4, 5, '6'). In play, holding one of them rotates
	 * the camera, and holding both charges tiltAccum.
	 */
	private static int keyCodeA;
	private static int keyCodeB;
	public static boolean demoMode = false;
	private static String demoUrl = null;
	/**
	 * processState(0) replaces this only with a positive integer read from an application
	 * property, and only when demo mode is switched on.
	 */
	public static int demoGameLimit = 2;
	private int pendingInput;
	private boolean bonusFlag = false;
	/**
	 * During play this is forced to false unless the stage id is 18432 and sound is enabled. The
	 * hold-to-chain and split branches run only while it is false.
	 */
	public static boolean canSpawn = true;
	public static boolean debugMode = false;
	public static SoundPlayer soundPlayer;
	protected static MainCanvas instance;
	private MenuScreen hud;
	private SpriteFrame[] fontSprites;
	static SpriteFrame[] levelSprites;
	static SpriteFrame[] fontSetA;
	static SpriteFrame[] fontSetB;
	private SpriteFrame[] statSprites;
	private SpriteFrame[] digitSprites;
	private SpriteFrame[] labelSprites;
	private SpriteFrame[] titleSprites;
	static SpriteFrame[] pursuerSprites;
	static SpriteFrame[] extraSprites;
	static SpriteFrame[] bonusSprites;
	private SpriteFrame[] pointerSprites;
	private SpriteFrame[] buttonSprites;
	private int backgroundColor;
	static int phase;
	private SpriteFrame[] arrowSprites;
	static SpriteFrame[] smallIconSprites;
	static SpriteFrame[] largeIconSprites;
	private int viewMode;
	/**
	 * fadeState 1 fades in (fadeAlpha 255 down to 0) and 3 fades out (0 up to 255). Once fadeTimer
	 * reaches fadeDuration, these become 2 and 4, and in state 4 the full dark overlay is kept.
	 */
	private int fadeState;
	private int fadeTimer;
	int spawnCounter = 0;
	private int fadeAlpha = 0;
	private int loadStep;
	private int fadeDuration = 0;
	public boolean isPaused = false;
	public SpriteFrame[] dialogSprites;
	static int fontHeight;
	static int charSpacing;
	int bottomMargin;
	int leftMargin;
	private ListMenu menuPanel;
	private boolean inGame = false;
	private boolean inDialog = false;
	private boolean inMessage = false;
	String timeText;
	private TextPanel dialogBox;
	/**
	 * Indexed by level 0..19. Each value is the stage code passed to Stage, the stream opened by
	 * TrigUtil.initStream when the next level is unlocked, and the record store name holding that
	 * level's best results. levelSeeds[19] + 1 names the progress store.
	 */
	public static final int[] levelSeeds = { 18432, 14336, 26624, 22528, 10240, 19456, 15360, 27648, 23552, 11264,
			20480, 16384, 28672, 24576, 12288, 21504, 17408, 29696, 25600, 13312 };
	/**
	 * Entry 0 is drawn at the left screen edge and entry 1 at the right. Null means the label and
	 * its backing tiles are not drawn.
	 */
	private String[] softKeyLabels = new String[2];
	private boolean showSoftKeys = false;
	/**
	 * The four edge indicators for actors that have left the view, indexed by slot: 0 bottom, 1
	 * left, 2 right, 3 top. A slot's timer grows by dt while any actor is assigned to it, and
	 * arrowStates holds the animation slot drawn for that indicator.
	 */
	private int[] arrowTimers = new int[4];
	private int[][] arrowOffsets = new int[4][2];
	private int[][] arrowPositions = new int[4][2];
	private int[] arrowHits = new int[4];
	private int[] arrowStates = new int[4];
	/**
	 * Five emitters, created when the end sequence reaches phase 3 and then restarted whenever one
	 * finishes.
	 */
	private Particles[] particles;
	public int selectedLevel = 0;
	boolean skipIntro = false;
	static int shakeTimer;
	private long lastPaintTime;
	private long lastTickTime;
	/**
	 * The horizontal and vertical speeds given to bouncing actors in chain mode. Horizontal speed
	 * points toward the lead actor, and vertical speed is always negative.
	 */
	private int launchSpeedX;
	private int launchSpeedY;
	public static LocoRocoMIDlet midlet;
	/**
	 * Charge built up while both tilt keys are held: 16 per millisecond, capped at 8704, so it is
	 * full after 544 ms. It is released as an impulse when either key comes up.
	 */
	private int tiltAccum = 0;
	private boolean loadingFlag = false;
	private int stageCode;
	private int stageTheme;
	private int progressBarHeight = 10;
	public boolean paused = false;
	/**
	 * After each release this is set to 500, and charging resumes only once it has counted below
	 * zero. This gives a half-second gap between charges.
	 */
	private int noFallTimer;
	private static boolean endingFlag = false;
	private SpriteFrame[] loadingSprites;
	private int collectedCount;
	private int fruitTotal;
	private int enemyCount;
	private int blobCount;
	private int totalScore;
	private int recordTime;
	private boolean newCollectRecord;
	private boolean newHitRecord;
	private boolean newSpeedRecord;
	private boolean newScoreRecord;
	private boolean newTimeRecord;
	private Image titleImage;
	private Camera camera;
	/**
	 * Element 0 is the lead actor: the camera follows it, merge tests never remove it, and the
	 * level is lost when it shrinks below its starting size of 40960.
	 */
	private Vector actors = new Vector();
	/**
	 * cameraAngle is cameraRotation >> 12. The rotation is clamped to plus or minus 86016, so the
	 * angle stays within plus or minus 21.
	 */
	public static int cameraAngle;
	private static int idleTimer;
	private static int cameraRotation;
	/**
	 * These are starting values only. processState state 6 step 39 and every play frame recompute
	 * the camera from the lead actor's 12-bit fixed-point position.
	 */
	int cameraX = -1212;
	private int cameraY = -840;
	private int frameCount;
	/**
	 * Set while the hold-to-chain gesture is active. Any actor may absorb any overlapping actor
	 * while it is set, not only special-colored ones.
	 */
	public static boolean chainMode = false;
	public static int chainTimer;
	private Stage stage;
	private int levelSeed;
	private int collectCounter = 0;
	private int smashCounter = 0;
	private int hitCounter = 0;
	private static int comboCounter = 0;
	private long stateStartTime = 0L;
	/**
	 * Accumulated play time in milliseconds. Spans are banked from stateStartTime whenever the
	 * in-level menu opens, the canvas is hidden or the level ends, so menu time is excluded.
	 */
	public static long elapsedTime = 0L;
	/**
	 * Milliseconds key mask 256 has been held. It is updated after the chain and split checks, so
	 * those checks see the previous frame's value.
	 */
	private int idleMillis;
	public static boolean fallingFlag = false;
	/**
	 * The pending hotspot and its step: 1 waits for the lead to settle, 2 plays the intro
	 * animation, 3 shows the text box, 4 plays the closing animation and then triggers the
	 * hotspot.
	 */
	private Hotspot cutscene;
	private int cutsceneStep;
	public SpriteFrame[] gameSprites;
	private TextPanel cutsceneBox;
	/**
	 * Phase 1 waits for the lead to settle, 2 plays the rising effect for 2275 ms, and 3 shows
	 * particles until bossTimer passes 11375.
	 */
	private int bossPhase;
	private int bossTimer;
	private SpriteFrame[] effectSprites;
	private boolean bossActive;
	private BackgroundScroller transition;
	/**
	 * nextState is applied at the top of the following frame, after the current state's resources
	 * are released. Minus one means no change is pending.
	 */
	private int currentState = -1;
	private int nextState = -1;
	private int currentLevel = 0;
	private boolean demoRestart = false;
	private boolean restartFlag = false;
	private boolean firstRun = true;
	public static boolean multiLocale = false;
	public static boolean localeOverride = false;
	private static String locale = "";
	private int totalPoints;
	private int levelFruit;
	public static boolean soundEnabled = true;
	private static int arrowDirection;
	private static boolean cheatsEnabled = false;
	/**
	 * The current sprite font. Null makes the text methods fall back to defaultFont. In a sprite
	 * font, entries 0..3 carry font metrics in their rotation field.
	 */
	private SpriteFrame[] fontGlyphs;
	private char[] charBuffer;
	private Font defaultFont;
	/**
	 * Parallel per-block tables filled by loadGlyphBlock. The row index of every table equals the
	 * block's position in loadedIds.
	 */
	private short[] loadedIds;
	private int[][] glyphWidths;
	private byte[][] glyphCodes;
	private int[][] glyphOffsets;
	private char[][] glyphIndexes;
	private int[][] glyphCounts;
	private int[][] glyphParts;
	private int[][] glyphFlags;
	private char[][] glyphChars;
	private char[][] glyphAdvances;
	private DataInputStream dataStream;
	/**
	 * Eight shorts per animation slot: block row, animation id, current frame, loops left, elapsed
	 * ms in frame, last x, last y, shown frame.
	 */
	private short[] animStates;
	private int animIndex;
	/**
	 * Two 128-entry byte arrays swapped each frame by updateKeyStates. Bit 0 marks a press, 0x40 a
	 * hold and 0x80 a release.
	 */
	private byte[] keyStateCurrent;
	private byte[] keyStatePrevious;
	private boolean keyDirty;
	private boolean keyDirtyOld;
	public volatile boolean stopRequested;
	/**
	 * Record contents are staged in these static buffers. readByte, readShort and readInt consume
	 * saveData at saveReadPos, and writeInt fills saveBuffer at saveWritePos.
	 */
	public static byte[] saveData;
	private static byte[] saveBuffer;
	public static int saveReadPos;
	private static int saveWritePos;
	/**
	 * frameDelta is the step handed to updates, targetFrameMs the minimum frame length run()
	 * sleeps up to, and maxFrameMs the cap on a measured frame.
	 */
	private int frameDelta;
	private int targetFrameMs;
	private int maxFrameMs;
	/**
	 * Minus one means no request. Otherwise the value is a state request that run() services
	 * before it runs a frame; value 2 is the resume request.
	 */
	protected volatile int pendingState;
	private int runState;
	protected volatile long lastShownTime;
	public int moveDx, moveDy;
	private final Object lock = new Object();
	public volatile boolean needsRepaint;
	private volatile boolean lastRepaintFlag;
	static Thread gameThread;
	protected volatile boolean started;
	/**
	 * lastWidth and lastHeight are the logical drawing size. offsetX and offsetY centre that area
	 * when the real screen size differs.
	 */
	private int lastWidth, lastHeight;
	private int offsetX, offsetY;
	public boolean skipSleep;
	boolean destroyed;
	private boolean destroyedOnce;
	SoundPlayer backgroundScreen;
	private byte[] stringBytes;
	private char[] stringOffsets;
	private long lastFrameTime;
	/**
	 * One row of pixels, all the same colour, sized to the screen width on first use and refilled
	 * on every fillPolygon call.
	 */
	private static int[] scanlineBuffer;
	private static int magicCheck;
	public static boolean forceReset = false;
	/**
	 * keysHeld is changed by the key callbacks. Each frame run() derives keysPressed and
	 * keysReleased from keysHeld against keysPrev, then copies keysHeld into keysPrev.
	 */
	private static int keysHeld = 0;
	private static int keysPressed = 0;
	private static int keysReleased = 0;
	private static int keysPrev = 0;
	private static Image bufferImage = null;
	private static Graphics bufferGraphics = null;
	private static Graphics screenGraphics = null;
	private static int targetFps = LocoRocoMIDlet.idleThreshold;
	private int localeKey = -1;

	/**
	 * Registers the instance globally, gives it to the two train classes, sets default launch
	 * speeds and frame timing, and records the current screen size as the logical size.
	 */
	public MainCanvas(MIDlet dlet) {
		MainCanvas.instance = this;
		MainCanvas.midlet = (LocoRocoMIDlet) dlet;
		Train2.setGame(this);
		Train.setGame(this);
		this.launchSpeedX = 850;
		this.launchSpeedY = 2850;
		this.defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		this.keyStateCurrent = new byte[128];
		this.keyStatePrevious = new byte[128];
		this.frameDelta = 10;
		this.targetFrameMs = 10;
		this.maxFrameMs = 100;
		this.pendingState = -1;
		this.runState = 2;
		System.currentTimeMillis();
		this.needsRepaint = true;
		final int width = GameCanvasBase.screenWidth;
		final int height = GameCanvasBase.screenHeight;
		this.lastWidth = width;
		this.lastHeight = height;
		// The offset is half the size difference, and the increment makes negative halves round
		// toward zero. At construction both differences are zero, so the offsets start at zero. A
		// difference of -3 would become -2 and then -1.
		this.offsetX = width - this.lastWidth;
		this.offsetY = height - this.lastHeight;
		if (this.offsetX < 0) {
			this.offsetX++;
		}
		if (this.offsetY < 0) {
			this.offsetY++;
		}
		this.offsetX >>= 1;
		this.offsetY >>= 1;
	}

	/**
	 * Takes string table indices, with -1 clearing a label. When the MIDlet reports reversed soft
	 * keys, the two indices swap so the same action lands on the other side.
	 */
	public final void setSoftKeyLabels(int index0, int index1) {
		if (LocoRocoMIDlet.softkeyReversed) {
			final int temp = index0;
			index0 = index1;
			index1 = temp;
		}
		if (index0 != -1) {
			this.softKeyLabels[0] = this.getString(index0);
		} else {
			this.softKeyLabels[0] = null;
		}
		if (index1 != -1) {
			this.softKeyLabels[1] = this.getString(index1);
			return;
		}
		this.softKeyLabels[1] = null;
	}

	public final void setShowSoftKeys(final boolean b) {
		this.showSoftKeys = b;
	}

	/**
	 * State 0 is one-time setup on the game thread. State 1 arrives when run() enters its paused
	 * branch, and 5 is passed after a resume. Every state is then passed to the base class.
	 */
	@Override
	public final void processState(final int state) {
		if (state == 0) {
			MainCanvas.keyCodeA = 64;
			MainCanvas.keyCodeB = 4;
			// 752 shorts is 94 slots of eight, which covers slot 92, the highest one used.
			// setAnimEntry also grows the array on demand.
			this.animStates = ensureShortCapacity(this.animStates, 752);
			Vehicle.setActiveList(this.actors);
			TrigUtil.buildSinTable();
			ShadowMarker.setSegments(this.actors);
			Orb.setBodies(this.actors);
			Turret.setTargets(this.actors);
			this.camera = new Camera();
			this.targetFrameMs = 35;
			this.nextState = 5;
			final String localeProperty;
			// A locale property of "multi" enables the language-choice screen. Any other value is
			// stored as the locale code that setLocale reads during loading.
			if ((localeProperty = ((MIDlet) MainCanvas.midlet).getAppProperty("Glu-Locale")) != null) {
				if (localeProperty.equalsIgnoreCase("multi")) {
					MainCanvas.multiLocale = true;
				} else {
					MainCanvas.locale = localeProperty;
				}
			}
			final String s2;
			if ((s2 = ((MIDlet) MainCanvas.midlet).getAppProperty("Glu-Cheats-Enable")) != null
					&& s2.equalsIgnoreCase("true")) {
				MainCanvas.cheatsEnabled = true;
			}
			// A missing or malformed wap-type property leaves 0, and demo mode is considered only
			// when this value is 2.
			int n = 0;
			try {
				n = Integer.parseInt(((MIDlet) MainCanvas.midlet).getAppProperty("Glu-Wap-Type"));
			} catch (Exception ex) {
			}
			if (n == 2) {
				final String s3;
				if ((s3 = ((MIDlet) MainCanvas.midlet).getAppProperty("Glu-Demo-Enabled")) != null
						&& s3.equalsIgnoreCase("true")
						&& (MainCanvas.demoUrl = ((MIDlet) MainCanvas.midlet).getAppProperty("Glu-Demo-URL")) != null
						&& !MainCanvas.demoUrl.equals("")) {
					MainCanvas.demoMode = true;
					final String s4;
					// The game limit changes only when the property parses to a positive number.
					// Zero, negative or malformed text keeps the default of 2.
					if ((s4 = ((MIDlet) MainCanvas.midlet).getAppProperty("Glu-Demo-Game-Limit")) != null
							&& !s4.equals("")) {
						try {
							final int int1;
							if ((int1 = Integer.parseInt(s4)) > 0) {
								MainCanvas.demoGameLimit = int1;
							}
						} catch (Exception ex2) {
						}
					}
				}
			}
			(MainCanvas.soundPlayer = new SoundPlayer(this, 5)).restart(true);
		} else if (state == 1) {
			// The flag is cleared, and the toggle item is advanced to match: item 7 on the main
			// menu, item 4 in the in-level panel.
			if (this.paused) {
				this.paused = false;
				if (this.currentState == 1 && this.hud != null) {
					this.hud.menu.advanceItemState(7);
				}
				if (this.currentState > 1 && this.menuPanel != null) {
					this.menuPanel.advanceItemState(4);
				}
			}
			// When the level is being played with no overlay open, the time since stateStartTime
			// is banked into elapsedTime before the pause, and the clock text is refreshed.
			if (!this.inGame && this.currentState == 2 && MenuScreen.inputState == -1) {
				MainCanvas.elapsedTime += System.currentTimeMillis() - this.stateStartTime;
				this.timeText = formatTime((int) MainCanvas.elapsedTime);
			}
			// Any pause during play reopens the level with the in-level menu showing. skipSleep
			// makes the first frame after resume use the target step instead of the whole hidden
			// interval.
			if (this.currentState == 2) {
				this.frameDelta = this.targetFrameMs;
				this.skipSleep = true;
				this.targetFrameMs = 35;
				this.maxFrameMs = 100;
				this.inGame = true;
				this.inDialog = false;
				this.inMessage = false;
				MenuScreen.inputState = -1;
			}
			MainCanvas.soundPlayer.stopPlayback();
		} else if (state != 2 && state == 5 && !this.inGame && !this.inDialog && !this.inMessage
				&& (this.hud == null || !this.hud.dirty)) {
			// Restarts the current music only when no menu, dialog or message is open and the menu
			// screen is not dirty.
			this.applyViewMode(this.viewMode);
		}
		super.processState(state);
	}

	public static boolean isSoundEnabled() {
		return MainCanvas.soundEnabled;
	}

	/**
	 * Writes the bytes as record store slotId and returns true on success. On failure it loads the
	 * dialog art if needed, builds text panel string 76 between gameSprites 4 and 5, and switches
	 * to state 11, whose handler waits for a soft key.
	 */
	private boolean initSaveData(final int slotId, final byte[] array) {
		if (!writeRecords(slotId, array)) {
			if (this.gameSprites == null) {
				this.gameSprites = ResourceArchive.loadSprites(7171);
				this.loadGlyphBlock(7169);
			}
			this.setAnimEntry(91, 7169, 4);
			this.setFontGlyphs(MainCanvas.fontSetA);
			// The box top is measured from the screen bottom using sprite 4's offset plus its
			// height. Its height is the gap down to sprite 5.
			final int boxY = GameCanvasBase.screenHeight + this.gameSprites[4].offsetY
					+ this.gameSprites[4].regionHeight;
			final short boxX = this.gameSprites[4].offsetX;
			final int boxHeight = this.gameSprites[5].offsetY - this.gameSprites[4].offsetY
					- this.gameSprites[4].regionHeight;
			final short boxWidth = this.gameSprites[4].regionWidth;
			this.cutsceneBox = null;
			this.cutsceneBox = new TextPanel(this, MainCanvas.fontSetA, this.getString(76), boxX, boxY, boxWidth,
					boxHeight, 3);
			this.setSoftKeyLabels(-1, 23);
			this.currentState = 11;
			return false;
		}
		return true;
	}

	/**
	 * Flips sound and stores one byte in store 20: 1 for on, 0 for off. A write failure opens the
	 * state-11 message.
	 */
	public final void toggleSound() {
		MainCanvas.soundEnabled = !MainCanvas.soundEnabled;
		MainCanvas.saveBuffer = new byte[1];
		MainCanvas.saveWritePos = 0;
		final byte[] array = new byte[1];
		if (MainCanvas.soundEnabled) {
			array[0] = 1;
		} else {
			array[0] = 0;
		}
		this.initSaveData(20, array);
	}

	public final void pause() {
		this.paused = true;
	}

	public final void resume() {
		this.paused = false;
	}

	public final void togglePause() {
		if (this.paused) {
			this.paused = false;
			return;
		}
		this.paused = true;
	}

	/**
	 * Releases every loaded sound, then loads the track for modes 0..3 into the slot of the same
	 * number. Any other mode loads nothing. When paused is true, the mode is also queued on the
	 * player.
	 */
	public final void applyViewMode(final int viewMode) {
		this.viewMode = viewMode;
		MainCanvas.soundPlayer.release(-1);
		switch (viewMode) {
		case 0: {
			MainCanvas.soundPlayer.load(0, 9219, -1, 0);
			break;
		}
		case 1: {
			MainCanvas.soundPlayer.load(1, 9218, -1, 0);
			break;
		}
		case 2: {
			MainCanvas.soundPlayer.load(2, 9216, 1, 0);
			break;
		}
		case 3: {
			MainCanvas.soundPlayer.load(3, 9217, -1, 0);
			break;
		}
		}
		if (this.paused) {
			MainCanvas.soundPlayer.queue(viewMode);
		}
	}

	/**
	 * Builds minutes:seconds:hundredths with the two smaller parts padded to two digits. For
	 * example, 83456 ms gives 45 hundredths, 23 seconds and 1 minute, which is "1:23:45". 5070 ms
	 * gives "0:05:07".
	 */
	public static String formatTime(final int millis) {
		final int centis = millis % 1000 / 10;
		final int seconds = millis / 1000 % 60;
		final int minutes = millis / 1000 / 60;
		String centisText = String.valueOf(centis);
		if (centis < 10) {
			centisText = new StringBuffer().append("0").append(centisText).toString();
		}
		String secondsText = new StringBuffer().append(String.valueOf(seconds)).append(":").append(centisText).toString();
		if (seconds < 10) {
			secondsText = new StringBuffer().append("0").append(secondsText).toString();
		}
		return new StringBuffer().append(String.valueOf(minutes)).append(":").append(secondsText).toString();
	}

	/**
	 * Sums splitCount over all actors whose color is not the special one, and draws that total to
	 * the right of button sprite 0, centred on its height.
	 */
	private void drawScore(final Graphics graphics, final int n, final int n2) {
		int n3 = 0;
		for (int i = 0; i < this.actors.size(); ++i) {
			if (((Vehicle) this.actors.elementAt(i)).color != Vehicle.colorSpecial) {
				n3 += ((Vehicle) this.actors.elementAt(i)).splitCount;
			}
		}
		this.setFontGlyphs(this.fontSprites);
		this.drawString(graphics, Integer.toString(n3),
				this.buttonSprites[0].offsetX + this.buttonSprites[0].regionWidth + 8,
				this.buttonSprites[0].offsetY + (this.buttonSprites[0].regionHeight >> 1)
						- (this.fontSprites[0].regionHeight >> 1),
				0);
		this.buttonSprites[0].draw(graphics, 0, 0, 0);
	}

	/**
	 * Appends to the shared actor list. The first actor made after the list is cleared becomes
	 * element 0, the lead the camera follows.
	 */
	public final Vehicle createActor(final int x, final int y, final int size) {
		final Vehicle vehicle = new Vehicle(x, y, size, this);
		this.actors.addElement(vehicle);
		return vehicle;
	}

	public final Vehicle createPathActor(final int x, final int y, final int size, final int angle, final int[] angleHistory,
			final int dirX, final int dirY) {
		final Vehicle vehicle = new Vehicle(x, y, size, angle, angleHistory, dirX, dirY, this);
		this.actors.addElement(vehicle);
		return vehicle;
	}

	public static MainCanvas getInstance() {
		return MainCanvas.instance;
	}

	public final void addCollectCount() {
		++this.collectCounter;
	}

	public final void addHitCount() {
		++this.hitCounter;
	}

	public final boolean checkPath(final int shapeId, final int vx, final int vy) {
		return this.stage.tryHitSegment(shapeId, vy);
	}

	public final boolean checkAt(final int shapeId) {
		return this.stage.isInteractive(shapeId);
	}

	/**
	 * Rotates the box's corners about the camera in 12-bit fixed point, where 4096 is 1.0 and
	 * +2048 rounds. It then offsets them to the centre (120,160) of a 240×320 view and rejects the
	 * box when a corner lies past the matching edge.
	 */
	public final boolean isOnScreen(final int left, final int top, final int right, final int bottom, final int camX, final int camY,
			final int angle) {
		final int cos = TrigUtil.cos(angle);
		final int sin = TrigUtil.sin(angle);
		final int relLeft = left - camX;
		final int relTop = top - camY;
		final int relRight = right - camX;
		final int relBottom = bottom - camY;
		final int topLeftX = (relLeft * cos - relTop * sin + 2048 >> 12) + 120;
		final int topLeftY = (relLeft * sin + relTop * cos + 2048 >> 12) + 160;
		final int bottomRightX = (relRight * cos - relBottom * sin + 2048 >> 12) + 120;
		final int bottomRightY = (relRight * sin + relBottom * cos + 2048 >> 12) + 160;
		final int topRightX = (relRight * cos - relTop * sin + 2048 >> 12) + 120;
		final int topRightY = (relRight * sin + relTop * cos + 2048 >> 12) + 160;
		final int bottomLeftX = (relLeft * cos - relBottom * sin + 2048 >> 12) + 120;
		final int bottomLeftY = (relLeft * sin + relBottom * cos + 2048 >> 12) + 160;
		// Under rotation, the sign of the angle decides which corner is extreme toward each edge,
		// so only that corner is compared with each edge.
		if (angle < 0) {
			if (topLeftX > 240) {
				return false;
			}
			if (bottomRightX < 0) {
				return false;
			}
			if (topRightY > 320) {
				return false;
			}
			if (bottomLeftY < 0) {
				return false;
			}
		} else if (angle > 0) {
			if (bottomLeftX > 240) {
				return false;
			}
			if (topRightX < 0) {
				return false;
			}
			if (topLeftY > 320) {
				return false;
			}
			if (bottomRightY < 0) {
				return false;
			}
		} else {
			// With no rotation, a translated comparison is enough. For example, relLeft 130 gives
			// 250, which is beyond 240, so the box is off-screen.
			if (relLeft * 100 / 100 + 120 > 240) {
				return false;
			}
			if (relRight * 100 / 100 + 120 < 0) {
				return false;
			}
			if (relTop * 100 / 100 + 160 > 320) {
				return false;
			}
			if (relBottom * 100 / 100 + 160 < 0) {
				return false;
			}
		}
		return true;
	}

	public final void linkActor(final Vehicle target, final Turret turret) {
		target.addAttachment(turret);
		this.stage.onEvent(turret);
	}

	public final void addSpriteCount() {
		++this.smashCounter;
	}

	/**
	 * False means the level failed: restart is flagged, state 10 is queued and its font is loaded.
	 * True starts the end sequence: the clock stops, track 2 plays and phase 1 begins. Calls are
	 * ignored once the end sequence is active.
	 */
	public final void setGameActive(final boolean goalReached) {
		if (this.bossActive) {
			return;
		}
		if (!goalReached) {
			this.restartFlag = true;
			this.nextState = 10;
			this.titleSprites = ResourceArchive.decodeSprites(6144, ResourceArchive.readChunk(6146));
			return;
		}
		// Banks the last play span so the results screen sees the final time.
		MainCanvas.elapsedTime += System.currentTimeMillis() - this.stateStartTime;
		this.applyViewMode(2);
		this.bossActive = true;
		this.setSoftKeyLabels(32, 39);
		this.levelFruit = this.stage.levelId;
		this.bossPhase = 1;
		for (int i = 0; i < this.actors.size(); ++i) {
			if (((Vehicle) this.actors.elementAt(i)).splitCount > 1) {
				((Vehicle) this.actors.elementAt(i)).setState(3);
				MainCanvas.fallingFlag = false;
				MainCanvas.shakeTimer = 5;
			}
			this.setAnimEntry(12, 2050, 0);
			this.setAnimEntry(13, 2050, 1);
			this.setAnimEntry(14, 2050, 2);
		}
	}

	/**
	 * Ignored while sound is off. Only the first hotspot is kept until it finishes. A type-5
	 * hotspot still disables canSpawn even when another one is already pending.
	 */
	public final void setCutscene(final Hotspot cutscene) {
		if (!MainCanvas.soundEnabled) {
			return;
		}
		if (this.cutscene == null) {
			this.cutscene = cutscene;
			this.cutsceneStep = 1;
		}
		if (cutscene.getType() == 5) {
			MainCanvas.canSpawn = false;
		}
	}

	public final void onActorHit(final Vehicle vehicle) {
		if (vehicle.getState() == 0 && vehicle.splitCount > 1) {
			vehicle.setState(3);
			MainCanvas.fallingFlag = false;
		}
	}

	/**
	 * Draws in layers: background or the falling overlay, cells, the end effect, region models,
	 * decor, lines and triangles through the camera, foreground, actors, overlays, edge arrows,
	 * the score, cutscene art, particles and the menu overlays. It returns at once when no actors
	 * exist.
	 */
	private void paintWorld(final Graphics graphics) {
		if (this.actors.size() == 0) {
			return;
		}
		this.stage.updateViewport(this.cameraX, this.cameraY);
		// While actors are splitting, the background is black and the three pointer animations
		// 12-14 are drawn instead of the first tile layer.
		if (!MainCanvas.fallingFlag) {
			graphics.setColor(this.backgroundColor);
			graphics.fillRect(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
			this.stage.renderTilesA(graphics, this.cameraX, this.cameraY, MainCanvas.cameraAngle, this.frameCount);
		} else {
			graphics.setColor(0);
			graphics.fillRect(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
			this.drawAnim(graphics, this.pointerSprites, 12, 30, 0, 0);
			this.drawAnim(graphics, this.pointerSprites, 13, 120, 0, 0);
			this.drawAnim(graphics, this.pointerSprites, 14, 200, 0, 0);
		}
		this.stage.renderCellsWithMarks(graphics, this.cameraX, this.cameraY, MainCanvas.cameraAngle,
				this.frameCount);
		// The stage centre is projected like isOnScreen. In phase 2 the effect rises from lift =
		// rise down to 0 over 2275 ms. For example, with rise 80 and timer 1137, lift is 80 - 39,
		// which is 41.
		if (this.bossActive) {
			final int dx = this.stage.getCenterX() - this.cameraX;
			final int dy = this.stage.getCenterY() - this.cameraY;
			final int sin = TrigUtil.sin(MainCanvas.cameraAngle);
			final int cos = TrigUtil.cos(MainCanvas.cameraAngle);
			final int sx = (dx * cos - dy * sin + 2048 >> 12) + 120;
			final int sy = (dx * sin + dy * cos + 2048 >> 12) + 160;
			if (this.bossPhase != 1) {
				final int rise = this.effectSprites[0].regionHeight + this.effectSprites[5].regionHeight;
				int lift = 0;
				if (this.bossTimer < 2275) {
					lift = rise - rise * this.bossTimer / 2275;
				}
				this.drawAnim(graphics, this.effectSprites, 35, sx, sy + lift, 0);
			}
		}
		this.stage.renderRegionModels(graphics, this.cameraX, this.cameraY, MainCanvas.cameraAngle, this.frameCount);
		this.stage.renderDecor(graphics, this.cameraX, this.cameraY, MainCanvas.cameraAngle);
		final Camera camera = this.camera;
		camera.setGraphics(graphics);
		camera.setOffset(this.cameraX, this.cameraY);
		camera.setAngle(MainCanvas.cameraAngle);
		camera.setColor(0);
		this.stage.renderSegmentsA(camera, this.frameCount, this.cameraX, this.cameraY, MainCanvas.cameraAngle);
		this.stage.renderTriangles(camera, this.cameraX, this.cameraY, MainCanvas.cameraAngle);
		this.stage.renderSegmentsB(camera, this.frameCount, this.cameraX, this.cameraY, MainCanvas.cameraAngle);
		camera.clearGraphics();
		this.stage.renderForeground(graphics, this.cameraX, this.cameraY, MainCanvas.cameraAngle, this.frameCount);
		this.stage.renderAnchors(graphics, this.cameraX, this.cameraY, MainCanvas.cameraAngle);
		// Edge arrows are placed relative to the lead, so the lead is read once before the actor
		// loop.
		final int leadX = ((Vehicle) this.actors.elementAt(0)).posX;
		final int leadY = ((Vehicle) this.actors.elementAt(0)).posY;
		for (int k = 0; k < this.arrowHits.length; ++k) {
			this.arrowHits[k] = 0;
			this.arrowOffsets[k][0] = 0;
			this.arrowOffsets[k][1] = 0;
		}
		// Arrow counts and offsets are rebuilt from scratch each frame. The timers persist.
		for (int i = 0; i < this.actors.size(); ++i) {
			final Vehicle vehicle = (Vehicle) this.actors.elementAt(i);
			vehicle.setOffset(this.cameraX << 12, this.cameraY << 12);
			Vehicle.setHeading(MainCanvas.cameraAngle);
			vehicle.draw(graphics);
			// An off-screen actor (state 8 or 1) is given one of four edge slots by comparing its
			// screen y with the two diagonals through the centre. The diagonals' slope is the
			// screen shape reduced by the arrow size. For example, with a 16-pixel arrow on
			// 240×320 the slope is 5558 (about 1.36). A point at (300,160) then has diagonals at
			// 404 and -84, so it gets slot 2, the right edge.
			if (vehicle.getState() == 8 || vehicle.getState() == 1) {
				graphics.setColor(16711680);
				final int dx = (vehicle.posX >> 12) - (leadX >> 12);
				final int dy = (vehicle.posY >> 12) - (leadY >> 12);
				final int sin = TrigUtil.sin(MainCanvas.cameraAngle);
				final int cos = TrigUtil.cos(MainCanvas.cameraAngle);
				final int sx = (dx * cos - dy * sin >> 12) + 120;
				final int sy = (dx * sin + dy * cos >> 12) + 160;
				final int relX = sx - GameCanvasBase.screenWidth / 2;
				final int relY = sy - GameCanvasBase.screenHeight / 2;
				final int slope = (GameCanvasBase.screenHeight - this.arrowSprites[0].regionHeight << 12)
						/ (GameCanvasBase.screenWidth - this.arrowSprites[0].regionWidth);
				final int diagY = (slope * (sx - GameCanvasBase.screenWidth / 2) + 2048 >> 12)
						+ GameCanvasBase.screenHeight / 2;
				final int antiDiagY = -(slope * (sx - GameCanvasBase.screenWidth / 2) + 2048 >> 12)
						+ GameCanvasBase.screenHeight / 2;
				// An actor exactly level with the centre on either axis gets no arrow this frame,
				// which keeps both divisions valid.
				if (relX != 0 && relY != 0) {
					final int xPerY = (relX << 12) / relY;
					final int yPerX = (relY << 12) / relX;
					if (sy >= diagY && sy >= antiDiagY) {
						// When an actor moves to another slot, that slot inherits its old timer,
						// so the 20-second removal countdown is not restarted.
						if (vehicle.arrowSlot != 0) {
							this.arrowTimers[0] = this.arrowTimers[vehicle.arrowSlot];
						}
						vehicle.arrowSlot = 0;
						final int edgeY = GameCanvasBase.screenHeight / 2 - this.arrowSprites[0].regionHeight / 2;
						// The arrow sits on the bottom edge inset by half its height. Its x is the
						// x-per-y ratio scaled to that distance, rounded.
						this.arrowOffsets[0][0] = xPerY * edgeY + 2048 >> 12;
						this.arrowOffsets[0][1] = edgeY;
						this.arrowHits[0] += vehicle.splitCount;
					} else if (sy >= diagY && sy <= antiDiagY) {
						if (vehicle.arrowSlot != 1) {
							this.arrowTimers[1] = this.arrowTimers[vehicle.arrowSlot];
						}
						vehicle.arrowSlot = 1;
						final int edgeX = GameCanvasBase.screenWidth / 2 - this.arrowSprites[0].regionWidth / 2;
						final int edgeY = yPerX * edgeX + 2048 >> 12;
						this.arrowOffsets[1][0] = -edgeX;
						this.arrowOffsets[1][1] = -edgeY;
						this.arrowHits[1] += vehicle.splitCount;
					} else if (sy <= diagY && sy >= antiDiagY) {
						if (vehicle.arrowSlot != 2) {
							this.arrowTimers[2] = this.arrowTimers[vehicle.arrowSlot];
						}
						vehicle.arrowSlot = 2;
						final int edgeX = GameCanvasBase.screenWidth / 2 - this.arrowSprites[0].regionWidth / 2;
						final int edgeY = yPerX * edgeX + 2048 >> 12;
						this.arrowOffsets[2][0] = edgeX;
						this.arrowOffsets[2][1] = edgeY;
						this.arrowHits[2] += vehicle.splitCount;
					} else if (sy <= diagY && sy <= antiDiagY) {
						if (vehicle.arrowSlot != 3) {
							this.arrowTimers[3] = this.arrowTimers[vehicle.arrowSlot];
						}
						vehicle.arrowSlot = 3;
						final int edgeY = GameCanvasBase.screenHeight / 2 - this.arrowSprites[0].regionHeight / 2;
						final int edgeX = xPerY * edgeY + 2048 >> 12;
						this.arrowOffsets[3][0] = -edgeX;
						this.arrowOffsets[3][1] = -edgeY;
						this.arrowHits[3] += vehicle.splitCount;
					}
				}
			}
		}
		this.stage.renderTilesB(graphics, this.cameraX, this.cameraY, MainCanvas.cameraAngle);
		this.stage.renderOverlays(graphics, this.cameraX, this.cameraY, MainCanvas.cameraAngle);
		this.setFontGlyphs(MainCanvas.fontSetA);
		// Slots with actors draw the direction sprite, the state sprite and the count. A slot
		// playing its removal animation (45..48) keeps drawing at its last position. Any other
		// empty slot has its timer reset.
		for (int i = 0; i < this.arrowOffsets.length; ++i) {
			if (this.arrowHits[i] != 0) {
				final int arrowX = GameCanvasBase.screenWidth / 2 + this.arrowOffsets[i][0];
				final int arrowY = GameCanvasBase.screenHeight / 2 + this.arrowOffsets[i][1];
				this.arrowPositions[i][0] = arrowX;
				this.arrowPositions[i][1] = arrowY;
				this.drawAnim(graphics, this.arrowSprites, 36 + MainCanvas.arrowDirection, arrowX, arrowY, 0);
				this.drawAnim(graphics, this.arrowSprites, this.arrowStates[i], arrowX, arrowY, 0);
				this.drawString(graphics, new StringBuffer().append("").append(this.arrowHits[i]).toString(),
						arrowX + 10, arrowY - 8, 0);
			} else if (this.arrowStates[i] >= 45 && this.arrowStates[i] <= 48) {
				this.drawAnim(graphics, this.arrowSprites, 36 + MainCanvas.arrowDirection,
						this.arrowPositions[i][0], this.arrowPositions[i][1], 0);
				this.drawAnim(graphics, this.arrowSprites, this.arrowStates[i], this.arrowPositions[i][0],
						this.arrowPositions[i][1], 0);
			} else {
				this.arrowTimers[i] = 0;
			}
		}
		this.drawScore(graphics, 0, 0);
		// Steps 2 and 4 show only the cutscene art, and step 3 also shows the text panel with its
		// scroll arrows.
		if (this.cutscene != null) {
			switch (this.cutsceneStep) {
			case 2: {
				this.drawAnim(graphics, this.gameSprites, 6, 240, 320, 0);
				break;
			}
			case 3: {
				this.drawAnim(graphics, this.gameSprites, 6, 240, 320, 0);
				this.cutsceneBox.drawWithArrows(graphics, this.dialogSprites[3], this.dialogSprites[4]);
				break;
			}
			case 4: {
				this.drawAnim(graphics, this.gameSprites, 6, 240, 320, 0);
				break;
			}
			}
		}
		// Particles exist only from phase 3 on, so they are drawn only then.
		if (this.bossActive && this.bossPhase == 3) {
			for (int i = 0; i < 5; ++i) {
				this.particles[i].draw(graphics);
			}
		}
		// The elapsed time stays visible while the in-level menu, dialog or message is open.
		// inputState 2 means the panel is animating out, so the closing animation is drawn instead
		// of the menu.
		if (this.inGame) {
			this.setFontGlyphs(this.fontSprites);
			this.drawString(graphics, new StringBuffer().append(this.getString(79)).append(this.timeText).toString(),
					GameCanvasBase.screenWidth - 10, 10, 24);
			if (MenuScreen.inputState == 2) {
				this.drawAnim(graphics, this.gameSprites, 92, 0, GameCanvasBase.screenHeight, 0);
			} else {
				this.hud.draw(graphics);
			}
		}
		if (this.inDialog || this.inMessage) {
			this.setFontGlyphs(this.fontSprites);
			this.drawString(graphics, new StringBuffer().append(this.getString(79)).append(this.timeText).toString(),
					GameCanvasBase.screenWidth - 10, 10, 24);
			if (MenuScreen.inputState == 0) {
				this.drawAnim(graphics, this.gameSprites, 90, 0, GameCanvasBase.screenHeight, 0);
			} else if (MenuScreen.inputState == 1) {
				this.drawAnim(graphics, this.gameSprites, 91, 0, GameCanvasBase.screenHeight, 0);
				this.dialogBox.drawWithArrows(graphics, this.dialogSprites[3], this.dialogSprites[4]);
			}
		}
		// The frame counter feeds the stage's animated layers and is advanced only by painting.
		++this.frameCount;
	}

	/**
	 * An empty code loads table 1046 and records "en". Codes outside the six listed leave the
	 * loaded table unchanged but are still stored as the locale.
	 */
	public final void setLocale(final String s) {
		if (s.equalsIgnoreCase("")) {
			this.loadStrings(1046);
			MainCanvas.locale = "en";
			return;
		}
		if (s.equalsIgnoreCase("en")) {
			this.loadStrings(1046);
		} else if (s.equalsIgnoreCase("fr")) {
			this.loadStrings(1047);
		} else if (s.equalsIgnoreCase("it")) {
			this.loadStrings(1048);
		} else if (s.equalsIgnoreCase("de")) {
			this.loadStrings(1049);
		} else if (s.equalsIgnoreCase("es")) {
			this.loadStrings(1050);
		} else if (s.equalsIgnoreCase("pt")) {
			this.loadStrings(1051);
		}
		MainCanvas.locale = s;
	}

	/**
	 * Overlay handling for the results and failure states, using the same branches as the play
	 * state. It routes keys to the open menu, scrolls the dialog text, or answers the message
	 * where mask 8192 returns to the menu and 4096 confirms.
	 */
	private void handleInput(final int dt) {
		if (this.inGame) {
			if (MenuScreen.inputState == 2 && !this.advanceAnim(92, dt)) {
				MenuScreen.inputState = -1;
			}
			if (isPressed(16) || isPressed(16)) {
				this.hud.onKeyPressed(2);
			}
			if (isPressed(1) || isPressed(1)) {
				this.hud.onKeyPressed(1);
			}
			if (isPressed(64) || isPressed(MainCanvas.keyCodeA)) {
				this.hud.onKeyPressed(4);
			}
			if (isPressed(4) || isPressed(MainCanvas.keyCodeB)) {
				this.hud.onKeyPressed(8);
			}
			if (isPressed(256) || isPressed(256) || isPressed(4096)) {
				this.hud.onKeyPressed(16);
				this.bonusFlag = true;
			}
			if (isPressed(8192)) {
				this.hud.onKeyPressed(32);
			}
			if (isPressed(4096)) {
				this.hud.onKeyPressed(64);
			}
			// The key handling above can close the menu, so the labels are refreshed only if it is
			// still open. The two toggle items, 4 and 7, use label 38 instead of 25.
			if (!this.inGame) {
				return;
			}
			if (this.menuPanel.currentItemId() != 4 && this.menuPanel.currentItemId() != 7) {
				this.setSoftKeyLabels(25, 34);
				return;
			}
			this.setSoftKeyLabels(38, 34);
			return;
		}
		// The dialog panel first plays animation 90 to open. Once that ends, inputState becomes 1
		// and animation 91 runs while the text shows.
		if (this.inDialog) {
			if (MenuScreen.inputState == 0) {
				if (!this.advanceAnim(90, dt)) {
					MenuScreen.inputState = 1;
				}
			} else if (MenuScreen.inputState == 1) {
				this.advanceAnim(91, dt);
			}
			if (isPressed(8192)) {
				this.inGame = true;
				this.inDialog = false;
				this.dialogBox = null;
				MainCanvas.soundPlayer.stopPlayback();
				MenuScreen.inputState = 2;
				this.setAnimEntry(92, 7169, 5);
				return;
			}
			if (!isPressed(16) && !isPressed(16)) {
				if (isPressed(1) || isPressed(1)) {
					this.dialogBox.scroll(1);
				}
				return;
			}
			this.dialogBox.scroll(2);
			return;
		}
		// Confirming on menu item 5 reloads the menu through state 5, and confirming on item 3
		// restarts the level through state 6. In every case the dialog box is dropped.
		if (this.inMessage) {
			if (MenuScreen.inputState == 0) {
				if (!this.advanceAnim(90, dt)) {
					MenuScreen.inputState = 1;
				}
			} else if (MenuScreen.inputState == 1) {
				this.advanceAnim(91, dt);
			}
			if (isPressed(8192)) {
				this.inGame = true;
				MenuScreen.inputState = 2;
				this.setAnimEntry(92, 7169, 5);
				this.inMessage = false;
			} else {
				if (!isPressed(4096)) {
					return;
				}
				this.inGame = false;
				this.inMessage = false;
				MainCanvas.fallingFlag = false;
				if (this.menuPanel.currentItemId() == 5) {
					this.nextState = 5;
				} else if (this.menuPanel.currentItemId() == 3) {
					this.nextState = 6;
				}
			}
			this.dialogBox = null;
		}
	}

	public final void requestLoad() {
		this.nextState = 5;
	}

	public static void incrementCombo() {
		++MainCanvas.comboCounter;
	}

	/**
	 * Item events from the menu group 4: item 7 toggles sound, and item 4 toggles pause when flag
	 * bit 2 or 4 is set. With flags 1, selection of item 0 closes the menu, 2 opens the help text,
	 * 3 and 5 open confirmations, and 6 queues state 8.
	 */
	public final void onEvent(final int flags, final int group, final int item, final int value) {
		if (item == 7 && group == 4) {
			this.toggleSound();
		}
		if (item == 4 && (flags & 0x6) != 0x0) {
			this.togglePause();
		}
		if (flags == 1 && group == 4) {
			final int boxY = GameCanvasBase.screenHeight + this.gameSprites[4].offsetY
					+ this.gameSprites[4].regionHeight;
			int boxX = this.gameSprites[4].offsetX;
			final int boxHeight = this.gameSprites[5].offsetY - this.gameSprites[4].offsetY
					- this.gameSprites[4].regionHeight;
			int boxWidth;
			// A box wider than the screen less 20 pixels is narrowed by 20 and moved right by 10,
			// leaving a 10-pixel margin on both sides.
			if ((boxWidth = this.gameSprites[4].regionWidth) > GameCanvasBase.screenWidth - 20) {
				boxWidth -= 20;
				boxX += 10;
			}
			// Closing the menu restores the soft keys that belong to the state behind it. States 9
			// and 10 and the end sequence each override the default.
			switch (item) {
			case 0: {
				this.inGame = false;
				this.menuPanel.selectedIndex = 0;
				this.setSoftKeyLabels(-1, 39);
				if (this.paused) {
					this.applyViewMode(this.viewMode);
				}
				if (this.bossActive) {
					this.setSoftKeyLabels(32, 39);
				}
				if (this.currentState == 9) {
					this.setSoftKeyLabels(40, 39);
				} else if (this.currentState == 10) {
					this.setSoftKeyLabels(73, 39);
				}
				this.targetFrameMs = 35;
				this.maxFrameMs = 100;
				// Restarting the span here keeps menu time out of elapsedTime.
				this.stateStartTime = System.currentTimeMillis();
				return;
			}
			case 2: {
				this.setAnimEntry(90, 7169, 3);
				MenuScreen.inputState = 0;
				this.inDialog = true;
				this.inGame = false;
				this.setSoftKeyLabels(-1, 24);
				this.setFontGlyphs(MainCanvas.fontSetA);
				this.dialogBox = new TextPanel(this, MainCanvas.fontSetA, this.getString(16), boxX, boxY, boxWidth,
						boxHeight, 3);
				break;
			}
			case 3: {
				this.setAnimEntry(90, 7169, 3);
				MenuScreen.inputState = 0;
				this.inMessage = true;
				this.inGame = false;
				this.setSoftKeyLabels(27, 28);
				this.setFontGlyphs(MainCanvas.fontSetA);
				this.dialogBox = new TextPanel(this, MainCanvas.fontSetA, this.getString(75), boxX, boxY, boxWidth,
						boxHeight, 3);
				return;
			}
			case 5: {
				this.setAnimEntry(90, 7169, 3);
				MenuScreen.inputState = 0;
				this.inMessage = true;
				this.inGame = false;
				this.setSoftKeyLabels(27, 28);
				this.setFontGlyphs(MainCanvas.fontSetA);
				this.dialogBox = new TextPanel(this, MainCanvas.fontSetA, this.getString(74), boxX, boxY, boxWidth,
						boxHeight, 3);
				return;
			}
			case 6: {
				this.nextState = 8;
				return;
			}
			}
		}
	}

	/**
	 * A fade raises the frame cap to 1000 ms so long frames still move the fade. When the fade
	 * completes, the update loop lowers the cap back to 100.
	 */
	public final void setFadeParams(final int state, final int duration) {
		this.maxFrameMs = 1000;
		this.fadeState = state;
		this.fadeTimer = 0;
		if (state == 0) {
			this.fadeAlpha = 0;
		}
		this.fadeDuration = duration;
	}

	public final int getFadeState() {
		return this.fadeState;
	}

	public static void drawTriangle(final Graphics graphics, final int x1, final int y1, final int x2, final int y2,
			final int x3, final int y3) {
		graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	/**
	 * Writes big-endian at saveWritePos, so callers must size saveBuffer first: six ints need the
	 * 24 bytes used by the results code.
	 */
	private static void writeInt(final int value) {
		MainCanvas.saveBuffer[MainCanvas.saveWritePos] = (byte) (value >> 24);
		++MainCanvas.saveWritePos;
		MainCanvas.saveBuffer[MainCanvas.saveWritePos] = (byte) (value >> 16);
		++MainCanvas.saveWritePos;
		MainCanvas.saveBuffer[MainCanvas.saveWritePos] = (byte) (value >> 8);
		++MainCanvas.saveWritePos;
		MainCanvas.saveBuffer[MainCanvas.saveWritePos] = (byte) value;
		++MainCanvas.saveWritePos;
	}

	public static byte readByte() {
		return MainCanvas.saveData[MainCanvas.saveReadPos++];
	}

	/**
	 * Big-endian reads. Only the top byte keeps its sign and the lower bytes are masked to 0..255.
	 * For example, 00 00 01 2C reads as 300.
	 */
	public static short readShort() {
		return (short) (MainCanvas.saveData[MainCanvas.saveReadPos++] << 8
				| (MainCanvas.saveData[MainCanvas.saveReadPos++] & 0xFF));
	}

	public static int readInt() {
		return MainCanvas.saveData[MainCanvas.saveReadPos++] << 24
				| (MainCanvas.saveData[MainCanvas.saveReadPos++] & 0xFF) << 16
				| (MainCanvas.saveData[MainCanvas.saveReadPos++] & 0xFF) << 8
				| (MainCanvas.saveData[MainCanvas.saveReadPos++] & 0xFF);
	}

	/**
	 * fillPolygon always passes a height of 1, and one row of width pixels is drawn from rgbData
	 * at offset with alpha processing.
	 */
	private static void drawRgbPixels(final Graphics graphics, final int[] rgbData, final int offset, final int scanLength,
			final int x, final int y, final int width, final int height, final boolean processAlpha) {
		graphics.drawRGB(rgbData, offset, scanLength, x, y, width, 1, true);
	}

	/**
	 * The block must already be loaded by loadGlyphBlock, because the search looks only for its
	 * id. The loop count comes from bits 10-15 of the animation word, sign-extended: 1 plays once,
	 * and a negative value such as 0x3F (-1) loops without end because advanceAnim only counts
	 * down positive values.
	 */
	public final void setAnimEntry(final int slot, final int blockId, final int animId) {
		int i;
		for (i = 0; blockId != (this.loadedIds[i] & 0x7FFF); ++i) {
		}
		final int entry = slot << 3;
		this.animStates = ensureShortCapacity(this.animStates, entry + 8);
		this.animStates[entry] = (short) i;
		this.animStates[entry + 1] = (short) animId;
		this.animStates[entry + 2] = 0;
		this.animStates[entry + 3] = (short) (this.glyphWidths[i][animId] << 16 >> 26);
		this.animStates[entry + 4] = 0;
		this.animStates[entry + 5] = 0;
		this.animStates[entry + 6] = 0;
		this.animStates[entry + 7] = 0;
	}

	/**
	 * Loads a packed animation block once, appending one row to each table; a repeated id returns
	 * early. Each animation word holds first frame << 16, loop count in bits 10-15 and frame count
	 * in bits 0-9. Each frame has a code byte (duration index and priority) and an info word
	 * (pose, dx, dy, interpolation). Each pose points to a run of parts (sprite index, dx, dy,
	 * transform).
	 */
	public final void loadGlyphBlock(final int blockId) {
		if (this.loadedIds != null) {
			for (int i = 0; i < this.loadedIds.length; ++i) {
				if (blockId == (this.loadedIds[i] & 0x7FFF)) {
					return;
				}
			}
		}
		// The id is registered before reading. If reading throws, the exception is swallowed and
		// the id still counts as loaded.
		short[] ids = this.loadedIds;
		if (ids == null) {
			ids = new short[0];
		}
		final short[] grownIds = new short[ids.length + 1];
		System.arraycopy(ids, 0, grownIds, 0, ids.length);
		grownIds[ids.length] = (short) blockId;
		this.loadedIds = grownIds;
		final int block = this.loadedIds.length - 1;
		try {
			this.dataStream = ResourceArchive.openStream(blockId);
			// The first byte of the stream is skipped.
			this.dataStream.read();
			int value = this.dataStream.readChar();
			this.glyphWidths = appendIntRow(this.glyphWidths, value);
			final int[] anims = this.glyphWidths[block];
			final int total = this.fillOffsets(anims);
			// Only the low 6 bits of each signed value are kept as the loop count.
			for (int i = 0; i < value; ++i) {
				anims[i] |= (0x3F & this.readCompressedByte()) << 10;
			}
			byte[][] codes = this.glyphCodes;
			if (codes == null) {
				codes = new byte[0][];
			}
			final byte[][] grownCodes = new byte[codes.length + 1][];
			System.arraycopy(codes, 0, grownCodes, 0, codes.length);
			grownCodes[codes.length] = new byte[total];
			this.glyphCodes = grownCodes;
			final byte[] frameCodes = this.glyphCodes[block];
			this.glyphOffsets = appendIntRow(this.glyphOffsets, total);
			final int[] frames = this.glyphOffsets[block];
			// The low byte of each value becomes the frame's code, and the upper bits become the
			// low bits of its info word. advanceAnim reads those low bits as the interpolation
			// flag.
			for (int j = 0; j < total; ++j) {
				value = this.readUnsignedValue();
				frameCodes[j] = (byte) value;
				frames[j] = value >> 8;
			}
			// Adds the pose index (bits 22+) and the signed dx and dy of each frame.
			this.readPackedFlags(frames);
			final char poseCount = this.dataStream.readChar();
			this.glyphIndexes = appendCharRow(this.glyphIndexes, poseCount);
			this.glyphCounts = appendIntRow(this.glyphCounts, poseCount);
			final int partCount = this.fillOffsets(this.glyphCounts[block]);
			this.glyphParts = appendIntRow(this.glyphParts, partCount);
			final int[] parts = this.glyphParts[block];
			int bitsLeft = 0;
			// Part transforms come four to a byte, high bits first. For example, 0xB4 (10 11 01
			// 00) yields 2, 3, 1, 0.
			for (int k = 0; k < partCount; ++k) {
				if (bitsLeft == 0) {
					value = this.readUnsignedValue();
					bitsLeft = 8;
				}
				bitsLeft -= 2;
				parts[k] = 0x3 & value >> bitsLeft;
			}
			this.readPackedFlags(parts);
			int listTotal = 0;
			// Each pose's list size goes into bits 8+ of its count word, and glyphIndexes records
			// the running start of its list.
			for (int l = 0; l < poseCount; ++l) {
				final int listSize = this.readUnsignedValue();
				this.glyphCounts[block][l] |= listSize << 8;
				this.glyphIndexes[block][l] = (char) listTotal;
				listTotal += listSize;
			}
			this.glyphFlags = appendIntRow(this.glyphFlags, listTotal);
			this.glyphChars = appendCharRow(this.glyphChars, listTotal);
			final int[] flagRow = this.glyphFlags[block];
			final char[] charRow = this.glyphChars[block];
			// Each list entry is assembled from three passes: a signed byte at bits 21+, 11 bits
			// at bits 10-20, and a low unsigned value.
			int n10 = 0;
			while (n10 < listTotal) {
				flagRow[n10++] = this.readCompressedByte() << 21;
			}
			int n11 = 0;
			while (n11 < listTotal) {
				final int n12 = n11;
				++n11;
				flagRow[n12] |= this.readCompressedByte() << 21 >>> 11;
			}
			int n13 = 0;
			while (n13 < listTotal) {
				final int n14 = n13;
				++n13;
				flagRow[n14] |= this.readUnsignedValue();
			}
			// Char entries combine a high value shifted left by 6 with a low value ORed in.
			int n15 = 0;
			while (n15 < listTotal) {
				charRow[n15++] = (char) (this.readUnsignedValue() << 6);
			}
			int n16 = 0;
			while (n16 < listTotal) {
				final int n17 = n16;
				++n16;
				charRow[n17] |= (char) this.readUnsignedValue();
			}
			// The duration table ends the block. Frame code bits 0-5 index it.
			final char advanceCount = this.dataStream.readChar();
			this.glyphAdvances = appendCharRow(this.glyphAdvances, advanceCount);
			for (int i = 0; i < advanceCount; ++i) {
				this.glyphAdvances[block][i] = (char) this.readUnsignedValue();
			}
		} catch (Exception ex) {
		}
		// The stream reference is dropped whether or not reading succeeded.
		this.dataStream = null;
	}

	/**
	 * Draws the slot's shown frame: it finds the frame's pose, then draws every part in the pose's
	 * run from the given sprite set at (x, y) with the part's transform. A slot whose animation
	 * has no frames draws nothing.
	 */
	public final void drawAnim(final Graphics graphics, final SpriteFrame[] sprites, final int slot, final int x,
			final int y, final int n4) {
		if (this.getFrameSize(slot) == 0) {
			return;
		}
		final int entry = slot << 3;
		this.animIndex = this.animStates[entry];
		final short anim = this.animStates[entry + 1];
		final int frame = (this.glyphWidths[this.animIndex][anim] >>> 16) + this.animStates[entry + 7];
		final int pose = this.glyphOffsets[this.animIndex][frame] >>> 22;
		final int poseInfo = this.glyphCounts[this.animIndex][pose];
		int partIndex = poseInfo >>> 16;
		final int[] parts = this.glyphParts[this.animIndex];
		final int partEnd = partIndex + (poseInfo & 0xFF);
		// Part words hold the sprite index in bits 22+, signed dx in bits 12-21, signed dy in bits
		// 2-11 and the transform in bits 0-1.
		while (partIndex < partEnd) {
			final int part = parts[partIndex++];
			final int dx = part << 10 >> 22;
			final int dy = part << 20 >> 22;
			final SpriteFrame spriteFrame = sprites[part >>> 22];
			// The part offset is added to the shared sprite only for the draw and subtracted right
			// after, so the sprite's own offsets are left as they were.
			spriteFrame.offsetX += dx;
			spriteFrame.offsetY += dy;
			spriteFrame.draw(graphics, x, y, part & 0x3);
			spriteFrame.offsetX -= dx;
			spriteFrame.offsetY -= dy;
		}
	}

	/**
	 * Adds dt to the slot's elapsed time and steps through frames while it covers the current
	 * frame's duration. moveDx and moveDy are set to the movement since the last call. It returns
	 * false once the loop count reaches zero. For example, with 3 frames of 100 ms, one loop left,
	 * frame 2 at 50 ms and dt 80: the elapsed time becomes 130, the end is reached, loops drop to
	 * 0, and the slot holds frame 2 at 100 ms and returns false.
	 */
	public final boolean advanceAnim(final int slot, final int dt) {
		final int entry = slot << 3;
		int loopsLeft;
		// A spent animation reports no motion and does not advance.
		if ((loopsLeft = this.animStates[entry + 3]) == 0) {
			this.moveDx = 0;
			this.moveDy = 0;
			return false;
		}
		final short block = this.animStates[entry];
		int frame = this.animStates[entry + 2];
		// The elapsed time is stored as a short and read back unsigned, so up to 65535 ms carries
		// over.
		int elapsed = dt + (this.animStates[entry + 4] & 0xFFFF);
		int prevX = this.animStates[entry + 5];
		int prevY = this.animStates[entry + 6];
		final int anim = this.glyphWidths[block][this.animStates[entry + 1]];
		final int base = anim >>> 16;
		final int frameCount = anim & 0x3FF;
		int shownFrame = frame;
		// The shown frame is the highest-priority frame reached within one call. The threshold
		// starts at the current frame's priority when the shown frame lagged behind, otherwise at
		// 0, so a long dt does not skip a short important frame.
		int shownPriority = (frame != this.animStates[entry + 7]) ? (this.glyphCodes[block][base + shownFrame] >> 6 & 0x3) : 0;
		char duration;
		// A frame whose duration is zero would never stop this loop. Each duration comes from
		// glyphAdvances via the frame code's low 6 bits.
		while (elapsed >= (duration = this.glyphAdvances[block][this.glyphCodes[block][base + frame] & 0x3F])) {
			elapsed -= duration;
			// On the last loop the slot stays on its final frame with the elapsed time equal to
			// its duration. Otherwise it wraps to frame 0 and subtracts the last frame's offset
			// from the previous position, so the movement stays relative across the wrap.
			if (++frame == frameCount) {
				if (loopsLeft > 0 && --loopsLeft == 0) {
					frame--;
					elapsed = duration;
					break;
				}
				frame = 0;
				final int wrap = this.glyphOffsets[block][base + (frameCount - 1)];
				prevX -= wrap << 10 >> 22;
				prevY -= wrap << 20 >> 22;
			}
			final int priority;
			// Lower-priority frames are passed without being shown. Priority 3 stops stepping at
			// once so that frame is seen.
			if ((priority = this.glyphCodes[block][base + frame] >> 6 & 0x3) < shownPriority) {
				continue;
			}
			shownPriority = priority;
			shownFrame = frame;
			if (priority == 3) {
				break;
			}
		}
		final int frameInfo = this.glyphOffsets[block][base + frame];
		int x = frameInfo << 10 >> 22;
		int y = frameInfo << 20 >> 22;
		// Frames with the interpolation bits set move toward the next frame's offset in proportion
		// to the time spent. The next frame after the last one is frame 0 plus the last offset.
		// This is skipped on the final frame of the last loop.
		if ((frameInfo & 0x3) > 0 && loopsLeft != 0 && (frame + 1 != frameCount || loopsLeft != 1)) {
			int wrapX;
			int wrapY;
			int nextFrame;
			if (frame + 1 == frameCount) {
				final int last = this.glyphOffsets[block][base + frame];
				wrapX = last << 10 >> 22;
				wrapY = last << 20 >> 22;
				nextFrame = 0;
			} else {
				wrapX = 0;
				wrapY = 0;
				nextFrame = frame + 1;
			}
			final int nextInfo = this.glyphOffsets[block][base + nextFrame];
			final int nextX = wrapX + (nextInfo << 10 >> 22);
			final int nextY = wrapY + (nextInfo << 20 >> 22);
			// 12-bit fraction of the frame elapsed. For example, 25 ms of 100 gives 1024, so x
			// goes from 0 toward 8 by 8 × 1024 >> 12, which is 2.
			final int fraction = (elapsed << 12) / duration;
			x += (nextX - x) * fraction >> 12;
			y += (nextY - y) * fraction >> 12;
		}
		// moveDx is the change since the last call, which callers can apply as motion.
		this.moveDx = x - prevX;
		this.moveDy = y - prevY;
		this.animStates[entry + 2] = (short) frame;
		this.animStates[entry + 3] = (short) loopsLeft;
		this.animStates[entry + 4] = (short) elapsed;
		this.animStates[entry + 5] = (short) x;
		this.animStates[entry + 6] = (short) y;
		this.animStates[entry + 7] = (short) shownFrame;
		return loopsLeft != 0;
	}

	/**
	 * Deletes the store without recreating it, and returns false if the deletion throws.
	 */
	public final boolean clearSaveSlot(final int slotId) {
		return writeRecords(slotId, null);
	}

	/**
	 * Opens the store named by the decimal slot id without creating it, and concatenates records
	 * 1..n in order. It returns null if the store is missing or any read fails. Close errors are
	 * ignored.
	 */
	public static byte[] readRecords(final int slotId) {
		RecordStore recordStore = null;
		byte[] data;
		try {
			final int numRecords = (recordStore = RecordStore.openRecordStore(String.valueOf(slotId), false))
					.getNumRecords();
			int totalSize = 0;
			// Record ids are assumed to run from 1 to the record count, as they do in a store that
			// writeRecords has just recreated.
			for (int i = 1; i <= numRecords; ++i) {
				totalSize += recordStore.getRecordSize(i);
			}
			data = new byte[totalSize];
			int offset = 0;
			for (int j = 1; j <= numRecords; ++j) {
				offset += recordStore.getRecord(j, data, offset);
			}
		} catch (Throwable t) {
			data = null;
		}
		if (recordStore != null) {
			try {
				recordStore.closeRecordStore();
			} catch (Throwable t2) {
			}
		}
		return data;
	}

	/**
	 * Any existing store of that name is deleted first, so every write replaces the whole
	 * contents. Null data only deletes. The result is false if any step throws.
	 */
	private static boolean writeRecords(final int slotId, final byte[] data) {
		final String name = String.valueOf(slotId);
		RecordStore recordStore = null;
		boolean success = true;
		try {
			String[] listRecordStores;
			if ((listRecordStores = RecordStore.listRecordStores()) != null) {
				for (int i = 0; i < listRecordStores.length; ++i) {
					if (name.equals(listRecordStores[i])) {
						RecordStore.deleteRecordStore(name);
						break;
					}
				}
			}
			if (data != null) {
				recordStore = RecordStore.openRecordStore(name, true);
				// Data is split into records of at most 786432 bytes. A 480-byte array makes one
				// record, and an empty array creates an empty store.
				final int chunkCount = (data.length + 786432 - 1) / 786432;
				int offset = 0;
				for (int j = 1; j <= chunkCount; ++j) {
					int chunkSize;
					if ((chunkSize = data.length - offset) > 786432) {
						chunkSize = 786432;
					}
					recordStore.addRecord(data, offset, chunkSize);
					offset += chunkSize;
				}
			}
		} catch (Throwable t) {
			success = false;
		}
		if (recordStore != null) {
			try {
				recordStore.closeRecordStore();
			} catch (Throwable t2) {
			}
		}
		return success;
	}

	/**
	 * The buffer only grows and is shared by the text methods, so its contents are valid only
	 * until the next text call.
	 */
	private void ensureCharBuffer(final int size) {
		if (this.charBuffer == null || this.charBuffer.length < size) {
			this.charBuffer = new char[size];
		}
	}

	/**
	 * Returns a new outer array one row longer, with a fresh row of the given length at the end. A
	 * null input counts as no rows.
	 */
	private static char[][] appendCharRow(char[][] rows, final int length) {
		if (rows == null) {
			rows = new char[0][];
		}
		final char[][] grown = new char[rows.length + 1][];
		System.arraycopy(rows, 0, grown, 0, rows.length);
		grown[rows.length] = new char[length];
		return grown;
	}

	private static int[][] appendIntRow(int[][] rows, final int length) {
		if (rows == null) {
			rows = new int[0][];
		}
		final int[][] grown = new int[rows.length + 1][];
		System.arraycopy(rows, 0, grown, 0, rows.length);
		grown[rows.length] = new int[length];
		return grown;
	}

	/**
	 * Grows to exactly the capacity, keeps the old values and zeroes the new tail. A null input is
	 * treated as empty.
	 */
	private static short[] ensureShortCapacity(short[] array, final int capacity) {
		if (array == null) {
			array = new short[0];
		}
		if (capacity > array.length) {
			final short[] grown = new short[capacity];
			System.arraycopy(array, 0, grown, 0, array.length);
			array = grown;
		}
		return array;
	}

	/**
	 * With a sprite font, width is the sum of glyph widths, and a character without a glyph counts
	 * entry 2's rotation value. Otherwise the system font measures, and zero length
	 * short-circuits.
	 */
	private int measureChars(final char[] chars, int offset, final int length) {
		if (this.fontGlyphs != null) {
			final int end = length + offset;
			int width = 0;
			for (; offset < end; ++offset) {
				final SpriteFrame glyph = this.findGlyph(chars[offset]);
				width += glyph == null ? this.fontGlyphs[2].rotation : glyph.regionWidth;
			}
			return width;
		}
		if (length == 0) {
			return 0;
		}
		return this.defaultFont.charsWidth(chars, offset, length);
	}

	/**
	 * Measures one character through the shared buffer, so it follows the same font rules as
	 * strings.
	 */
	public final int charWidth(final char c) {
		this.ensureCharBuffer(1);
		this.charBuffer[0] = c;
		return this.measureChars(this.charBuffer, 0, 1);
	}

	/**
	 * Anchor bits follow the MIDP Graphics constants: BASELINE and BOTTOM raise the text, and
	 * RIGHT or HCENTER shift it left by the full or half width. For example, a 50-pixel string at
	 * anchor 17 (TOP|HCENTER) moves 25 left, and at 40 (BOTTOM|RIGHT) it moves 50 left and up by
	 * the font height.
	 */
	public final void drawString(final Graphics g, final String s, int tx, int ty, final int anchor) {
		final int length = s.length();
		this.ensureCharBuffer(length);
		for (int k = 0; k < length; ++k) {
			this.charBuffer[k] = s.charAt(k + 0);
		}
		// A sprite font's baseline comes from entry 1's rotation value.
		if ((anchor & 64) != 0) {
			ty -= (this.fontGlyphs != null) ? (int) this.fontGlyphs[1].rotation
					: this.defaultFont.getBaselinePosition();
		} else if ((anchor & 32) != 0) {
			ty -= this.getFontHeight();
		}
		// anchor & 1 is set only for HCENTER, so the width is shifted by one (halved) for centring
		// and by zero for right alignment.
		if ((anchor & 9) != 0) {
			tx -= this.measureChars(this.charBuffer, 0, length) >> (anchor & 1);
		}
		// Glyphs advance by their own width, and missing ones by the gap width from entry 2,
		// matching measureChars.
		if (this.fontGlyphs != null) {
			for (int k = 0; k < length; ++k) {
				final SpriteFrame glyph;
				if ((glyph = this.findGlyph(this.charBuffer[k])) != null) {
					glyph.draw(g, tx, ty, 0);
					tx += glyph.regionWidth;
				} else {
					tx += this.fontGlyphs[2].rotation;
				}
			}
		} else if (length != 0) {
			if (g.getFont() != this.defaultFont) {
				g.setFont(this.defaultFont);
			}
			g.drawChars(this.charBuffer, 0, length, tx, ty, 20);
		}
	}

	/**
	 * Binary search over the character codes that setFontGlyphs wrote into anchorX. It relies on
	 * those codes ascending and returns null for a character the font lacks.
	 */
	private SpriteFrame findGlyph(final char c) {
		int i = 0;
		int j = this.fontGlyphs.length - 1;
		while (i <= j) {
			final int mid = i + j >> 1;
			final char glyphChar;
			if ((glyphChar = (char) this.fontGlyphs[mid].anchorX) < c) {
				i = mid + 1;
				continue;
			}
			if (glyphChar <= c) {
				return this.fontGlyphs[mid];
			}
			j = mid - 1;
		}
		return null;
	}

	/**
	 * A sprite font stores its line height in entry 0's rotation field.
	 */
	public final int getFontHeight() {
		if (this.fontGlyphs != null) {
			return this.fontGlyphs[0].rotation;
		}
		return this.defaultFont.getHeight();
	}

	/**
	 * Unpacking replaces each sprite's anchorX with its character code and moves the original
	 * anchors into the offset fields. Resetting the marker makes the step happen only once per
	 * glyph table.
	 */
	public final void setFontGlyphs(final SpriteFrame[] fontGlyphs) {
		this.fontGlyphs = fontGlyphs;
		// a marker of 255 means the glyph table still needs its one-time unpacking
		if (this.fontGlyphs != null && fontGlyphs[3].rotation == 255) {
			fontGlyphs[3].rotation = 0;
			short code = 0;
			for (int i = 0; i < fontGlyphs.length; ++i) {
				final SpriteFrame spriteFrame = fontGlyphs[i];
				// Each sprite's offsetX and offsetY hold the high and low byte of the gap since
				// the previous code. For example, gaps of 32 and then 1 give codes 32 and 33.
				code += (spriteFrame.offsetX << 8) + (spriteFrame.offsetY & 0xFF);
				spriteFrame.offsetX = spriteFrame.anchorX;
				spriteFrame.offsetY = spriteFrame.anchorY;
				spriteFrame.anchorX = code;
			}
		}
	}

	/**
	 * Copies into the shared buffer and measures with the active font.
	 */
	public final int stringWidth(final String s) {
		final int length = s.length();
		this.ensureCharBuffer(length);
		for (int i = 0; i < length; ++i) {
			this.charBuffer[i] = s.charAt(i + 0);
		}
		return this.measureChars(this.charBuffer, 0, length);
	}

	/**
	 * The frame count is the low 10 bits of the animation word. Zero means drawAnim draws nothing.
	 */
	private int getFrameSize(final int slot) {
		final int entry = slot << 3;
		final short block = this.animStates[entry];
		final short anim = this.animStates[entry + 1];
		return this.glyphWidths[block][anim] & 0x3FF;
	}

	/**
	 * Encodes one key byte: bit 0 for the press mask, 0x40 for the hold mask and 0x80 for the
	 * release mask, the last after narrowing to a byte. A press also sets keyDirtyOld.
	 */
	private void setKeyBit(final int index, final int keys, final int pressMask, final int holdMask,
			final int releaseMask) {
		int bits = 0;
		if ((keys & pressMask) != 0x0) {
			bits = 1;
			this.keyDirtyOld = true;
		}
		if ((keys & holdMask) != 0x0) {
			bits |= 0x40;
		}
		if ((keys & releaseMask) != 0x0) {
			bits |= 0xFFFFFF80;
		}
		this.keyStateCurrent[index] = (byte) bits;
	}

	/**
	 * Swaps the two byte arrays and rolls the hold bits forward. It then rewrites five entries
	 * through setKeyBit and clears the dirty flags. The bitmask edges in run() are computed
	 * separately and are not touched here.
	 */
	public final void updateKeyStates() {
		final byte[] swap = this.keyStateCurrent;
		this.keyStateCurrent = this.keyStatePrevious;
		this.keyStatePrevious = swap;
		for (int i = 0; i < 128; ++i) {
			this.keyStatePrevious[i] = (byte) (this.keyStateCurrent[i] & 0x40);
			if ((this.keyStateCurrent[i] & 0x3F) != 0x0) {
				this.keyStateCurrent[i] |= 0x40;
			}
		}
		this.keyDirtyOld = false;
		this.keyDirty = false;
		this.setKeyBit(8, 256, 0, 0, 0);
		this.setKeyBit(1, 2, 0, 0, 0);
		this.setKeyBit(6, 64, 0, 0, 0);
		this.setKeyBit(2, 4, 0, 0, 0);
		this.setKeyBit(5, 32, 0, 0, 0);
		this.pendingInput = 0;
	}

	/**
	 * Entries currently held are marked as released (-128) in the previous array. All others are
	 * cleared, and the current array is zeroed from index 1.
	 */
	public final void clearKeyStates() {
		for (int i = 1; i < 128; ++i) {
			if ((this.keyStateCurrent[i] & 0x40) != 0x0) {
				this.keyStatePrevious[i] = -128;
			} else {
				this.keyStatePrevious[i] = 0;
			}
			this.keyStateCurrent[i] = 0;
		}
		this.keyDirty = false;
		this.keyDirtyOld = false;
		this.pendingInput = 0;
	}

	public static MIDlet getMidlet() {
		return MainCanvas.midlet;
	}

	/**
	 * Fills a triangle with the current colour at the given alpha, one clipped row at a time
	 * through drawRGB. The edges are walked in 16.16 fixed point from the upper vertices down.
	 */
	private void fillPolygon(final Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3, final int alpha) {
		final int screenWidth = GameCanvasBase.screenWidth;
		if (MainCanvas.scanlineBuffer == null) {
			MainCanvas.scanlineBuffer = new int[screenWidth];
		}
		// The alpha goes into the top byte of every pixel in the row buffer, so drawRGB with alpha
		// processing blends the fill over the frame.
		final int color = alpha << 24 | graphics.getColor() & 0xFFFFFF;
		for (int i = 0; i < screenWidth; ++i) {
			MainCanvas.scanlineBuffer[i] = color;
		}
		if (y2 < 0) {
			if (0 < y2) {
				y1 = 0;
				y3 = 0;
				x1 = x3;
				x3 = 0;
			} else {
				y1 = y2;
				y2 = 0;
				x1 = 0;
				x2 = 0;
			}
		}
		if (0 < y2) {
			final int swap = y2;
			y2 = 0;
			y3 = swap;
			x2 = x3;
			x3 = 0;
		}
		// Math.max(1, ...) keeps a flat edge from dividing by zero.
		final int dx12 = (x2 - x1 << 16) / Math.max(1, y2 - y1);
		final int dx13 = (x3 - x1 << 16) / Math.max(1, y3 - y1);
		final int dx23 = (x3 - x2 << 16) / Math.max(1, y3 - y2);
		int x12;
		// Adding half a pixel (32768) makes the >> 16 below round to the nearest column.
		int x13 = x12 = (x1 << 16) + 32768;
		final int clipX = graphics.getClipX();
		final int clipRight = clipX + graphics.getClipWidth() - 1;
		// Upper part of the triangle, between the first-to-second and first-to-third edges. Spans
		// are ordered and clipped to the clip rectangle before drawing.
		while (y1 < y2) {
			int startX = x12 >> 16;
			int endX = x13 >> 16;
			if (startX > endX) {
				final int swap = startX;
				startX = endX;
				endX = swap;
			}
			if (startX < clipX) {
				startX = clipX;
			}
			if (endX > clipRight) {
				endX = clipRight;
			}
			if (startX <= endX) {
				drawRgbPixels(graphics, MainCanvas.scanlineBuffer, startX, screenWidth, startX, y1, endX - startX + 1, 1, true);
			}
			++y1;
			x12 += dx12;
			x13 += dx13;
		}
		// Lower part of the triangle, which continues the long edge against the second-to-third
		// edge.
		int x23 = (x2 << 16) + 32768;
		while (y1 < y3) {
			int startX = x23 >> 16;
			int endX = x13 >> 16;
			if (startX > endX) {
				final int swap = startX;
				startX = endX;
				endX = swap;
			}
			if (startX < clipX) {
				startX = clipX;
			}
			if (endX > clipRight) {
				endX = clipRight;
			}
			if (startX <= endX) {
				drawRgbPixels(graphics, MainCanvas.scanlineBuffer, 0, screenWidth, startX, y1, endX - startX + 1, 1, true);
			}
			++y1;
			x23 += dx23;
			x13 += dx13;
		}
	}

	/**
	 * Requests the paused state unless the MIDlet has turned notifications off.
	 */
	public final void hideNotify() {
		if (!LocoRocoMIDlet.ignoreNotify) {
			this.requestState(GameCanvasBase.STATE_PAUSED);
		}
	}

	/**
	 * Requests the started state and starts the game thread the first time. Later calls reuse the
	 * running thread.
	 */
	public final void showNotify() {
		if (!LocoRocoMIDlet.ignoreNotify) {
			this.requestState(GameCanvasBase.STATE_STARTED);
			if (MainCanvas.gameThread == null) {
				(MainCanvas.gameThread = new Thread(this)).start();
			}
		}
	}

	/**
	 * Stops background playback and passes the URL to the platform. If the platform says the
	 * application must close first, the stopped state is requested. It returns false only if the
	 * request throws.
	 */
	private boolean launchUrl(final String url) {
		boolean success = true;
		if (this.backgroundScreen != null) {
			this.backgroundScreen.stopPlayback();
		}
		try {
			if (((MIDlet) MainCanvas.midlet).platformRequest(url)) {
				this.requestState(GameCanvasBase.STATE_STOPPED);
			}
		} catch (Throwable t) {
			success = false;
		}
		return success;
	}

	/**
	 * Joins the negative key codes, the small positive codes and the keypad digits onto shared
	 * masks: '2' gives 1, '8' 16, '4' 64, '6' 4 and '5' 256. The two codes -6 and -7 give 4096 and
	 * 8192. Unmapped keys give 0 and change nothing.
	 */
	private static int mapKeyToMask(final int keyCode) {
		switch (keyCode) {
		case -1:
		case 1:
		case 50: {
			return 1;
		}
		case -2:
		case 6:
		case 56: {
			return 16;
		}
		case -3:
		case 2:
		case 52: {
			return 64;
		}
		case -4:
		case 5:
		case 54: {
			return 4;
		}
		case -5:
		case 20:
		case 53: {
			return 256;
		}
		case -6:
		case 21: {
			return 4096;
		}
		case -7:
		case 22: {
			return 8192;
		}
		case 55: {
			return 32;
		}
		case 35: {
			return 512;
		}
		case 42: {
			return 2048;
		}
		case 48: {
			return 1024;
		}
		case 57: {
			return 8;
		}
		case 49: {
			return 128;
		}
		case 51: {
			return 2;
		}
		default: {
			return 0;
		}
		}
	}

	/**
	 * Runs on the event thread and only sets bits in keysHeld; run() turns them into per-frame
	 * edges. Both branches produce keysHeld | mask.
	 */
	@Override
	protected final void keyPressed(final int keyCode) {
		final int mask = mapKeyToMask(keyCode);
		if (MainCanvas.keysHeld == 0) {
			MainCanvas.keysHeld = mask;
			return;
		}
		MainCanvas.keysHeld |= mask;
	}

	/**
	 * Clears only the released key's bit, so other held keys stay down.
	 */
	@Override
	protected final void keyReleased(final int keyCode) {
		MainCanvas.keysHeld &= ~mapKeyToMask(keyCode);
	}

	private static boolean isHeld(final int mask) {
		if ((MainCanvas.keysHeld & mask) != 0x0) {
			return true;
		}
		return false;
	}

	/**
	 * 0x10FFF covers masks 1 through 2048 plus 65536, so the soft-key masks 4096 and 8192 do not
	 * count as any key.
	 */
	private static boolean hasAnyPressed() {
		if ((MainCanvas.keysPressed & 0x10FFF) != 0x0) {
			return true;
		}
		return false;
	}

	private static boolean isReleased(final int mask) {
		if ((MainCanvas.keysReleased & mask) != 0x0) {
			return true;
		}
		return false;
	}

	public static boolean isPressed(final int mask) {
		if ((MainCanvas.keysPressed & mask) != 0x0) {
			return true;
		}
		return false;
	}

	@Override
	protected final void keyRepeated(final int keyCode) {
	}

	/**
	 * Painting happens in the game loop. A system paint while the canvas is hidden or without
	 * graphics only flags a repaint.
	 */
	@Override
	public final void paint(final Graphics graphics) {
		if (this.isShown() && graphics != null) {
			super.paint(graphics);
			return;
		}
		this.needsRepaint = true;
	}

	/**
	 * Reads one count per entry and stores running start << 16 | count, returning the total. For
	 * example, counts 3, 2 and 4 give entries (0,3), (3,2), (5,4) and a total of 9.
	 */
	private int fillOffsets(final int[] entries) throws IOException {
		int total = 0;
		int i = 0;
		while (i < entries.length) {
			final int count = this.readUnsignedValue();
			entries[i++] = total << 16 | count;
			total += count;
		}
		return total;
	}

	/**
	 * ORs three fields into each word, one pass each: an unsigned value at bits 22+, and two
	 * signed 10-bit values at bits 12-21 and 2-11. Readers take them back out with << 10 >> 22 and
	 * << 20 >> 22.
	 */
	private void readPackedFlags(final int[] entries) throws IOException {
		final int length = entries.length;
		for (int i = 0; i < length; ++i) {
			entries[i] |= this.readUnsignedValue() << 22;
		}
		for (int j = 0; j < length; ++j) {
			entries[j] |= this.readCompressedByte() << 22 >>> 10;
		}
		for (int k = 0; k < length; ++k) {
			entries[k] |= this.readCompressedByte() << 22 >>> 20;
		}
	}

	/**
	 * A signed byte, where -128 escapes to a following signed 16-bit value.
	 */
	private int readCompressedByte() throws IOException {
		final byte value;
		if ((value = this.dataStream.readByte()) == -128) {
			return this.dataStream.readShort();
		}
		return value;
	}

	/**
	 * An unsigned byte, where 255 escapes to a following unsigned 16-bit value. For example, 254
	 * reads as 254, and 255 followed by 01 00 reads as 256.
	 */
	private int readUnsignedValue() throws IOException {
		final int value;
		if ((value = this.dataStream.read()) == 255) {
			return this.dataStream.readChar();
		}
		return value;
	}

	public static SpriteFrame[] loadSpriteSet(final int resourceId) {
		return ResourceArchive.loadSprites(2056);
	}

	/**
	 * The game thread. It sets up once and then, until stopRequested, services pause and resume
	 * requests and runs frames. Each frame applies pending state changes, updates, paints and
	 * flushes. While hidden or paused it sleeps 100 ms per pass.
	 */
	public final void run() {
		// When the MIDlet asks for double buffering, one screen-sized image is made here. Every
		// frame draws into it and then copies it to the screen.
		if (LocoRocoMIDlet.doubleBuffer) {
			MainCanvas.bufferGraphics = (MainCanvas.bufferImage = Image.createImage(GameCanvasBase.screenWidth,
					GameCanvasBase.screenHeight)).getGraphics();
		}
		// If a request is already pending at start, the thread waits until it becomes 2, clears
		// it, pauses 100 ms and only then does one-time setup.
		if (this.pendingState != -1 && !this.stopRequested) {
			// wait until the pending resume request arrives
			while (true) {
				synchronized (MainCanvas.gameThread) {
					if (this.pendingState != 2) {
						continue;
					}
					this.pendingState = -1;
				}
				try {
					Thread.sleep(100L);
					break;
				} catch (Throwable t) {
					break;
				}
			}
		}
		// processState(0) runs exactly once, before the first frame.
		this.started = true;
		this.processState(0);
		while (!this.stopRequested) {
			// While requests are pending, the paused handling runs once on entry. A request of 1
			// is dropped. A resume request of 2 is honoured only once 750 ms have passed since
			// lastShownTime, checking every 250 ms. It then runs processState(2) and (5) and
			// returns to running.
			while (this.pendingState != -1) {
				if (this.runState != 1) {
					this.processState(1);
					this.runState = 1;
				}
				if (this.pendingState == 1) {
					this.pendingState = -1;
				}
				while (this.pendingState == 2 && this.isShown()) {
					if ((int) (System.currentTimeMillis() - this.lastShownTime) < 750) {
						try {
							Thread.sleep(250L);
							Thread.yield();
							continue;
						} catch (Exception ex) {
							continue;
						}
					}
					if (this.pendingState == 2) {
						this.pendingState = -1;
						if (this.backgroundScreen != null) {
							this.backgroundScreen.stopPlayback();
						}
						this.processState(2);
						this.runState = 2;
						this.processState(5);
					}
				}
			}
			// Frames run only while shown and not paused. The measured gap is capped at maxFrameMs
			// (negative gaps count as the cap). A short frame sleeps up to the target and is
			// treated as exactly target long. For example, with a 35 ms target, a 20 ms frame
			// sleeps 15 and reports 35, while a 150 ms frame with a cap of 100 reports 100.
			if (this.isShown() && this.runState != 1) {
				long currentTimeMillis = System.currentTimeMillis();
				// After a resume the long hidden gap is ignored and one target-sized step is used.
				if (this.skipSleep) {
					this.skipSleep = false;
					this.frameDelta = this.targetFrameMs;
				} else {
					int frameDelta;
					if ((frameDelta = (int) (currentTimeMillis - this.lastFrameTime)) > this.maxFrameMs
							|| frameDelta < 0) {
						frameDelta = this.maxFrameMs;
					}
					this.frameDelta = frameDelta;
					// The sleep is at least 10 ms. The time is advanced only by the real
					// shortfall, so lastFrameTime stays in step.
					if (this.frameDelta < this.targetFrameMs) {
						int sleepMs;
						if ((sleepMs = this.targetFrameMs - this.frameDelta) < 10) {
							sleepMs = 10;
						}
						final int waitMs = this.targetFrameMs - this.frameDelta;
						this.frameDelta += waitMs;
						currentTimeMillis += (long) waitMs;
						try {
							Thread.sleep(sleepMs);
						} catch (Exception ex2) {
						}
					}
				}
				this.lastFrameTime = currentTimeMillis;
				// Edges are derived from the bitmask snapshot. For example, with keysPrev 0x41 and
				// keysHeld 0x44, the pressed mask is 0x04 and the released mask is 0x01.
				MainCanvas.keysPressed = ~MainCanvas.keysPrev & MainCanvas.keysHeld;
				MainCanvas.keysReleased = MainCanvas.keysPrev & ~MainCanvas.keysHeld;
				MainCanvas.keysPrev = MainCanvas.keysHeld;
				int n3;
				if ((MainCanvas.magicCheck & 0xFFFFFFF) == 178354490) {
					MainCanvas.magicCheck = -1;
					n3 = 1;
				} else {
					n3 = 0;
				}
				if (n3 != 0) {
					MainCanvas.forceReset = true;
				}
				this.lastTickTime = System.currentTimeMillis();
				final int dt = this.frameDelta;
				// Tear-down of the old state runs first. Setup of the new one follows, and
				// currentState is updated after that, so setup can still test the state being
				// left.
				if (this.nextState != -1) {
					switch (this.currentState) {
					case 1: {
						this.hud.dispose();
						this.hud = null;
						this.demoRestart = false;
						this.restartFlag = false;
						break;
					}
					case 2: {
						this.cutscene = null;
						this.cutsceneBox = null;
						// Leaving play releases the stage and every sprite set loaded by the
						// state-6 steps. Shared static references are nulled too, so other classes
						// no longer hold them.
						this.stage.release();
						this.stage = null;
						TrigUtil.clearArray(MainCanvas.pursuerSprites);
						MainCanvas.pursuerSprites = null;
						TrigUtil.clearArray(this.arrowSprites);
						this.arrowSprites = null;
						TrigUtil.clearArray(this.pointerSprites);
						this.pointerSprites = null;
						TrigUtil.clearArray(MainCanvas.smallIconSprites);
						MainCanvas.smallIconSprites = null;
						TrigUtil.clearArray(MainCanvas.largeIconSprites);
						MainCanvas.largeIconSprites = null;
						TrigUtil.clearArray(MainCanvas.extraSprites);
						MainCanvas.extraSprites = null;
						TrigUtil.clearArray(this.fontSprites);
						this.fontSprites = null;
						TrigUtil.clearArray(this.buttonSprites);
						this.buttonSprites = null;
						TrigUtil.clearArray(Particles.sprites);
						Particles.sprites = null;
						TrigUtil.clearArray(this.effectSprites);
						this.effectSprites = null;
						break;
					}
					case 3: {
						this.transition.release();
						this.transition = null;
						break;
					}
					case 4: {
						this.transition.release();
						this.transition = null;
						break;
					}
					case 9: {
						this.titleImage = null;
						TrigUtil.clearArray(this.digitSprites);
						TrigUtil.clearArray(this.labelSprites);
						TrigUtil.clearArray(this.statSprites);
						this.digitSprites = null;
						this.labelSprites = null;
						this.statSprites = null;
						this.hud.dispose();
						this.menuPanel = null;
						this.hud = null;
						break;
					}
					case 10: {
						TrigUtil.clearArray(this.titleSprites);
						this.titleSprites = null;
						break;
					}
					}
					// Entering the menu assumes the menu screen built during state-5 setup. The
					// page chosen depends on, in order: the language choice, first run, the end of
					// a demo or a level, and otherwise the default page 2.
					switch (this.nextState) {
					case 1: {
						this.hud.selectedIndex = this.selectedLevel;
						if (this.skipIntro) {
							this.hud.selectedIndex = 0;
						}
						// The language page is laid out on its own and returns early, so the music
						// and the later page overrides are skipped on that pass.
						if (MainCanvas.multiLocale) {
							final int top = this.hud.sprites[0].offsetY + this.hud.sprites[0].regionHeight;
							this.hud.layoutPage(GameCanvasBase.screenWidth / 2, top, 0,
									GameCanvasBase.screenHeight - top - this.bottomMargin);
							this.hud.setScreen(17);
							MainCanvas.multiLocale = false;
							this.firstRun = false;
							break;
						}
						if (this.firstRun) {
							this.hud.setScreen(10);
							this.firstRun = false;
						} else if (this.demoRestart) {
							if (MainCanvas.demoMode) {
								if (MenuScreen.selectedLevel >= MainCanvas.demoGameLimit - 1) {
									this.hud.setScreen(21);
								} else {
									this.hud.selectedIndex = this.currentLevel;
									this.hud.setScreen(11);
								}
							} else if (this.currentLevel < 19) {
								this.hud.selectedIndex = this.currentLevel + 1;
								this.hud.setScreen(11);
							} else {
								this.nextState = 8;
							}
						} else {
							this.hud.setScreen(2);
						}
						this.applyViewMode(0);
						final int top = this.hud.sprites[0].offsetY + this.hud.sprites[0].regionHeight;
						this.hud.layoutPage(GameCanvasBase.screenWidth / 2, top, 0,
								GameCanvasBase.screenHeight - top - this.bottomMargin);
						// Coming from play or the closing scroller always returns to page 2,
						// overriding the choice above.
						if (this.currentState == 2 || this.currentState == 4) {
							this.hud.setScreen(2);
						}
						// The ending flag shows page 21 unless the menu is already on page 2, and
						// it is cleared either way.
						if (MainCanvas.endingFlag) {
							if (this.hud.getState() != 2) {
								this.hud.setScreen(21);
							}
							MainCanvas.endingFlag = false;
						}
						break;
					}
					case 2: {
						this.logoImage = null;
						this.loadingSprites = null;
						this.setSoftKeyLabels(-1, 39);
						this.applyViewMode(this.viewMode);
						break;
					}
					case 3: {
						this.transition = new BackgroundScroller(this);
						this.transition.init(0);
						this.setSoftKeyLabels(-1, 32);
						break;
					}
					case 4: {
						this.transition = new BackgroundScroller(this);
						this.transition.init(1);
						this.setSoftKeyLabels(-1, 32);
						break;
					}
					// Builds the menu screen early so loading steps 1-9 can preload its pages. The
					// loading art matches the loaded string table key, and -1 (no table yet) uses
					// the default set. The logo image is loaded once and kept.
					case 5: {
						this.loadStep = 0;
						this.hud = new MenuScreen(this);
						if (this.localeKey == 1046) {
							this.loadingSprites = ResourceArchive.decodeSprites(1024, null);
						} else if (this.localeKey == 1047) {
							this.loadingSprites = ResourceArchive.decodeSprites(1025, null);
						} else if (this.localeKey == 1048) {
							this.loadingSprites = ResourceArchive.decodeSprites(1026, null);
						} else if (this.localeKey == 1049) {
							this.loadingSprites = ResourceArchive.decodeSprites(1027, null);
						} else if (this.localeKey == 1050) {
							this.loadingSprites = ResourceArchive.decodeSprites(1028, null);
						} else if (this.localeKey == 1051) {
							this.loadingSprites = ResourceArchive.decodeSprites(1029, null);
						} else {
							this.loadingSprites = ResourceArchive.decodeSprites(1030, null);
						}
						try {
							if (this.logoImage == null) {
								this.logoImage = Image.createImage("/loco.png");
							}
						} catch (Exception ex3) {
						}
						this.setSoftKeyLabels(-1, -1);
						break;
					}
					// Level loading picks the loading art for the current string table with an
					// extra chunk. No default branch exists here, so an unmatched key keeps the
					// previous art.
					case 6: {
						this.loadStep = 0;
						this.maxFrameMs = 100;
						if (this.localeKey == 1046) {
							this.loadingSprites = ResourceArchive.decodeSprites(1024, ResourceArchive.readChunk(1040));
						} else if (this.localeKey == 1047) {
							this.loadingSprites = ResourceArchive.decodeSprites(1025, ResourceArchive.readChunk(1041));
						} else if (this.localeKey == 1048) {
							this.loadingSprites = ResourceArchive.decodeSprites(1026, ResourceArchive.readChunk(1042));
						} else if (this.localeKey == 1049) {
							this.loadingSprites = ResourceArchive.decodeSprites(1027, ResourceArchive.readChunk(1043));
						} else if (this.localeKey == 1050) {
							this.loadingSprites = ResourceArchive.decodeSprites(1028, ResourceArchive.readChunk(1044));
						} else if (this.localeKey == 1051) {
							this.loadingSprites = ResourceArchive.decodeSprites(1029, ResourceArchive.readChunk(1045));
						}
						try {
							if (this.logoImage == null) {
								this.logoImage = Image.createImage("/loco.png");
							}
						} catch (Exception ex4) {
							ex4.printStackTrace();
						}
						this.setSoftKeyLabels(-1, -1);
						break;
					}
					// Loads the results art for the locale, sums the surviving non-special actors'
					// splitCount as blobCount and empties the actor list. It then computes the
					// score and merges it with the stored bests.
					case 9: {
						this.statSprites = ResourceArchive.loadSprites(4105);
						if (MainCanvas.locale.equalsIgnoreCase("en")) {
							this.titleImage = ResourceArchive.loadImage(4111);
						} else if (MainCanvas.locale.equalsIgnoreCase("fr")) {
							this.titleImage = ResourceArchive.loadImage(4113);
						} else if (MainCanvas.locale.equalsIgnoreCase("it")) {
							this.titleImage = ResourceArchive.loadImage(4115);
						} else if (MainCanvas.locale.equalsIgnoreCase("de")) {
							this.titleImage = ResourceArchive.loadImage(4114);
						} else if (MainCanvas.locale.equalsIgnoreCase("es")) {
							this.titleImage = ResourceArchive.loadImage(4116);
						} else if (MainCanvas.locale.equalsIgnoreCase("pt")) {
							this.titleImage = ResourceArchive.loadImage(4117);
						}
						this.digitSprites = ResourceArchive.loadSprites(4097);
						this.labelSprites = ResourceArchive.loadSprites(4096);
						this.totalPoints = 0;
						for (int i = 0; i < this.actors.size(); ++i) {
							if (((Vehicle) this.actors.elementAt(i)).color != Vehicle.colorSpecial) {
								this.totalPoints += ((Vehicle) this.actors.elementAt(i)).splitCount;
							}
						}
						this.actors.removeAllElements();
						final int levelTime = (int) MainCanvas.elapsedTime;
						this.setSoftKeyLabels(-1, -1);
						this.timeText = formatTime(levelTime);
						this.recordTime = levelTime;
						this.collectedCount = this.collectCounter;
						this.fruitTotal = this.levelFruit;
						this.enemyCount = this.smashCounter;
						this.blobCount = this.totalPoints;
						// The score is 600 minus whole seconds, plus blobs×300, collected×10,
						// combos×100 and hits×300. For example, 95 s, 12 blobs, 40 collected, 2
						// combos and 1 hit give 600 - 95 + 3600 + 400 + 200 + 300, which is 5005.
						final int score = this.totalScore = 600 - levelTime / 1000 + this.blobCount * 300
								+ this.collectedCount * 10 + MainCanvas.comboCounter * 100 + this.hitCounter * 300;
						int recordTime = this.recordTime;
						int collectedCount = this.collectedCount;
						int fruitTotal = this.fruitTotal;
						int enemyCount = this.enemyCount;
						int blobCount = this.blobCount;
						int totalScore = this.totalScore;
						// The stored record has six big-endian ints: time, collected, fruit total,
						// enemies, blobs and score. Time keeps the smaller value, where a stored 0
						// means no time yet, and every other field keeps the larger one.
						MainCanvas.saveData = readRecords(this.levelSeed);
						MainCanvas.saveReadPos = 0;
						if (MainCanvas.saveData != null) {
							final int storedTime;
							if ((storedTime = readInt()) == 0) {
								recordTime = levelTime;
							} else {
								recordTime = Math.min(levelTime, storedTime);
							}
							collectedCount = Math.max(this.collectedCount, readInt());
							fruitTotal = Math.max(this.fruitTotal, readInt());
							enemyCount = Math.max(this.enemyCount, readInt());
							blobCount = Math.max(this.blobCount, readInt());
							totalScore = Math.max(this.totalScore, readInt());
						}
						// The merged bests are rewritten in the same 24-byte layout. A failed
						// write switches to the state-11 message.
						MainCanvas.saveBuffer = new byte[24];
						MainCanvas.saveWritePos = 0;
						writeInt(recordTime);
						writeInt(collectedCount);
						writeInt(fruitTotal);
						writeInt(enemyCount);
						writeInt(blobCount);
						writeInt(totalScore);
						this.initSaveData(this.levelSeed, MainCanvas.saveBuffer);
						// The progress store holds the highest unlocked level and a finished flag.
						// Clearing the last level stores 19 and flag 1.
						if (this.currentLevel + 1 > this.selectedLevel) {
							final byte[] progress = new byte[2];
							progress[0] = (byte) (this.currentLevel + 1);
							if (this.currentLevel + 1 == 20) {
								progress[0] = 19;
								progress[1] = 1;
							}
							this.initSaveData(MainCanvas.levelSeeds[19] + 1, progress);
							// The next level's record is created with zeros and with its fruit
							// total, read as the first short of that level's stage stream.
							if (this.currentLevel + 1 != 20) {
								MainCanvas.saveBuffer = new byte[24];
								MainCanvas.saveWritePos = 0;
								writeInt(0);
								writeInt(0);
								TrigUtil.initStream(MainCanvas.levelSeeds[this.currentLevel + 1]);
								final short nextFruitTotal = TrigUtil.readShort();
								TrigUtil.releaseStream();
								writeInt(nextFruitTotal);
								writeInt(0);
								writeInt(0);
								writeInt(0);
								this.initSaveData(MainCanvas.levelSeeds[this.currentLevel + 1], MainCanvas.saveBuffer);
							}
						}
						// A record badge is shown whenever the merged best equals this run's
						// value, so ties count as records.
						this.newTimeRecord = recordTime == levelTime;
						this.newCollectRecord = collectedCount == this.collectCounter;
						this.newHitRecord = enemyCount == this.smashCounter;
						this.newSpeedRecord = blobCount == this.totalPoints;
						this.newScoreRecord = totalScore == score;
						this.setSoftKeyLabels(40, 39);
						break;
					}
					}
					this.currentState = this.nextState;
					this.nextState = -1;
				}
				// The labelled block holds the per-state update and the fade update that follows
				// it. Loading state 5 breaks out of the whole block.
				update: {
					switch (this.currentState) {
					case 1: {
						// Menu keys are translated to menu bits: '8' gives 2, '2' gives 1, the
						// left and right keys give 4 and 8, fire or 4096 gives 16, and the two
						// soft keys give 32 and 64.
						++MenuScreen.frameTicks;
						if (!this.isPaused) {
							this.updateKeyStates();
							if (isPressed(16) || isPressed(16)) {
								this.hud.onKeyPressed(2);
							}
							if (isPressed(1) || isPressed(1)) {
								this.hud.onKeyPressed(1);
							}
							if (isPressed(64) || isPressed(MainCanvas.keyCodeA)) {
								this.hud.onKeyPressed(4);
							}
							if (isPressed(4) || isPressed(MainCanvas.keyCodeB)) {
								this.hud.onKeyPressed(8);
							}
							if (isPressed(256) || isPressed(256) || isPressed(4096)) {
								this.hud.onKeyPressed(16);
							}
							if (isPressed(8192)) {
								this.hud.onKeyPressed(32);
							}
							if (isPressed(4096)) {
								this.hud.onKeyPressed(64);
							}
							if (isPressed(256)) {
								this.hud.onKeyPressed(64);
							}
							if (this.keyDirtyOld) {
								this.clearKeyStates();
							}
						} else {
							// While the menu is paused, any non-soft key is sent to it as bit 64.
							this.updateKeyStates();
							if (hasAnyPressed()) {
								this.hud.onKeyPressed(64);
							}
						}
						this.hud.update(dt);
						// Menu actions: 3 exits, 4 and 5 open a link and exit, and 1 starts the
						// chosen level. Level 0 goes through the intro scroller (state 7, then 3),
						// and other levels go straight to loading. The action is cleared every
						// frame.
						final int action = this.hud.action;
						if (action == 3) {
							this.requestState(GameCanvasBase.STATE_STOPPED);
						}
						if (action == 4) {
							this.launchUrl(LocoRocoMIDlet.upsellUrl);
							this.requestState(GameCanvasBase.STATE_STOPPED);
						}
						if (action == 5) {
							this.launchUrl(MainCanvas.demoUrl);
							this.requestState(GameCanvasBase.STATE_STOPPED);
						}
						if (action == 1) {
							final int chosen;
							if ((chosen = this.hud.getSelectedLevel()) == 0) {
								this.currentLevel = 0;
								this.nextState = 7;
							} else {
								this.currentLevel = chosen;
								this.nextState = 6;
							}
						}
						this.hud.action = -1;
						break;
					}
					case 2: {
						int inputLocked = 0;
						int tiltLocked = 0;
						// The level is lost when no actors remain or the lead has shrunk below its
						// starting size of 40960.
						if (this.actors.size() == 0) {
							this.setFontGlyphs(this.titleSprites);
							this.setGameActive(false);
							this.setSoftKeyLabels(73, 39);
							break;
						}
						final Vehicle lead = (Vehicle) this.actors.elementAt(0);
						if (lead.size < 40960) {
							this.setGameActive(false);
							this.setSoftKeyLabels(73, 39);
							break;
						}
						this.updateKeyStates();
						// While the in-level menu is open, the world is frozen and only menu keys
						// are handled.
						if (this.inGame) {
							if (MenuScreen.inputState == 2 && !this.advanceAnim(92, dt)) {
								MenuScreen.inputState = -1;
							}
							if (isPressed(16) || isPressed(16)) {
								this.hud.onKeyPressed(2);
							}
							if (isPressed(1) || isPressed(1)) {
								this.hud.onKeyPressed(1);
							}
							if (isPressed(64) || isPressed(MainCanvas.keyCodeA)) {
								this.hud.onKeyPressed(4);
							}
							if (isPressed(4) || isPressed(MainCanvas.keyCodeB)) {
								this.hud.onKeyPressed(8);
							}
							if (isPressed(256) || isPressed(256) || isPressed(4096)) {
								this.hud.onKeyPressed(16);
								this.bonusFlag = true;
							}
							if (isPressed(8192)) {
								this.hud.onKeyPressed(32);
							}
							if (isPressed(4096)) {
								this.hud.onKeyPressed(64);
							}
							if (this.inGame) {
								if (this.menuPanel.currentItemId() != 4 && this.menuPanel.currentItemId() != 7) {
									this.setSoftKeyLabels(25, 34);
									break;
								}
								this.setSoftKeyLabels(38, 34);
							}
							break;
						}
						// The help dialog pauses the world. Closing it with mask 8192 goes back to
						// the menu and restarts the play span.
						if (this.inDialog) {
							if (MenuScreen.inputState == 0) {
								if (!this.advanceAnim(90, dt)) {
									MenuScreen.inputState = 1;
								}
							} else if (MenuScreen.inputState == 1) {
								this.advanceAnim(91, dt);
							}
							if (isPressed(8192)) {
								this.inGame = true;
								this.inDialog = false;
								this.dialogBox = null;
								MainCanvas.soundPlayer.stopPlayback();
								MenuScreen.inputState = 2;
								this.setAnimEntry(92, 7169, 5);
								this.stateStartTime = System.currentTimeMillis();
								break;
							}
							if (!isPressed(16) && !isPressed(16)) {
								if (!isPressed(1) && !isPressed(1)) {
									break;
								}
								this.dialogBox.scroll(1);
								break;
							}
							this.dialogBox.scroll(2);
							break;
						}
						if (this.inMessage) {
							if (MenuScreen.inputState == 0) {
								if (!this.advanceAnim(90, dt)) {
									MenuScreen.inputState = 1;
								}
							} else if (MenuScreen.inputState == 1) {
								this.advanceAnim(91, dt);
							}
							if (isPressed(8192)) {
								this.inGame = true;
								MenuScreen.inputState = 2;
								this.setAnimEntry(92, 7169, 5);
								this.inMessage = false;
							} else {
								if (!isPressed(4096)) {
									break;
								}
								this.inGame = false;
								this.inMessage = false;
								MainCanvas.fallingFlag = false;
								if (this.menuPanel.currentItemId() == 5) {
									if (MainCanvas.demoMode) {
										MainCanvas.endingFlag = true;
										this.demoRestart = true;
										this.nextState = 5;
									} else {
										this.cutsceneStep = 0;
										this.nextState = 5;
									}
								} else if (this.menuPanel.currentItemId() == 3) {
									this.nextState = 6;
								}
							}
							this.dialogBox = null;
							break;
						}
						// Mask 8192 during play opens the in-level menu. The span played so far is
						// banked and shown.
						if (isPressed(8192)) {
							this.inGame = true;
							MainCanvas.soundPlayer.stopPlayback();
							MainCanvas.elapsedTime += System.currentTimeMillis() - this.stateStartTime;
							this.timeText = formatTime((int) MainCanvas.elapsedTime);
							this.setSoftKeyLabels(25, -1);
							break;
						}
						// The falling overlay switches off as soon as no actor is in state 2.
						int falling = 0;
						for (int i = 0; i < this.actors.size(); ++i) {
							if (((Vehicle) this.actors.elementAt(i)).getState() == 2) {
								++falling;
							}
						}
						if (falling == 0) {
							MainCanvas.fallingFlag = false;
						}
						// Mask 4096 ends the level at once when the cheat property was set. Either
						// way, the rest of this frame's simulation is skipped.
						if (isPressed(4096)) {
							if (MainCanvas.cheatsEnabled) {
								this.setGameActive(true);
							}
							break;
						}
						if (this.stage.getLevelId() != 18432) {
							MainCanvas.canSpawn = false;
						} else if (!MainCanvas.soundEnabled) {
							MainCanvas.canSpawn = false;
						}
						// Gravity is the downward vector rotated by the negated camera angle, so
						// tilting the view tilts the world. The raw values are scaled by 1/500
						// sideways and 1/600 downward.
						final int cosRaw = TrigUtil.cosRaw(-MainCanvas.cameraAngle);
						final int sinRaw = TrigUtil.sinRaw(-MainCanvas.cameraAngle);
						final int gravityX = -sinRaw / 500;
						final int gravityY = cosRaw / 600;
						// The camera snaps to the lead, rounding from 12-bit fixed point, before
						// physics, so the stage window matches the step.
						this.cameraX = lead.posX + 2048 >> 12;
						this.cameraY = lead.posY + 2048 >> 12;
						Vehicle.setHeading(MainCanvas.cameraAngle);
						this.stage.updateViewport(this.cameraX, this.cameraY);
						for (int i = 0; i < this.actors.size(); ++i) {
							((Vehicle) this.actors.elementAt(i)).applyInput(gravityX, gravityY, dt);
						}
						if (MainCanvas.shakeTimer > 0) {
							--MainCanvas.shakeTimer;
						}
						this.stage.processActors(this.frameCount);
						// The loaded window covers whole 240-pixel cells. An actor beyond it is
						// marked lost (state 8), unless the window already touches the map edge on
						// that side.
						final int minCol = this.stage.minCol;
						final int maxCol = this.stage.maxCol;
						final int minRow = this.stage.minRow;
						final int maxRow = this.stage.maxRow;
						final int left = minCol * 240 + this.stage.originX;
						final int right = maxCol * 240 + this.stage.originX + 240;
						final int top = minRow * 240 + this.stage.originY;
						final int bottom = maxRow * 240 + this.stage.originY + 240;
						for (int i = 0; i < this.actors.size(); ++i) {
							final Vehicle actor = (Vehicle) this.actors.elementAt(i);
							final int x = actor.posX >> 12;
							final int y = actor.posY >> 12;
							if (x < left && minCol != 0 || x > right && maxCol != this.stage.colCount - 1
									|| y < top && minRow != 0 || y > bottom && maxRow != this.stage.rowCount - 1) {
								if (actor.getState() != 4 && actor.getState() != 5) {
									// The arrow direction runs clockwise from 0 at the top: 1
									// upper right, 2 right, 3 lower right, 4 bottom, 5 lower left,
									// 6 left and 7 upper left.
									actor.setState(8);
									if (x < left) {
										if (y < top) {
											MainCanvas.arrowDirection = 7;
										} else if (y > bottom) {
											MainCanvas.arrowDirection = 5;
										} else {
											MainCanvas.arrowDirection = 6;
										}
									} else if (x > right) {
										if (y < top) {
											MainCanvas.arrowDirection = 1;
										} else if (y > bottom) {
											MainCanvas.arrowDirection = 3;
										} else {
											MainCanvas.arrowDirection = 2;
										}
									} else if (y < top) {
										MainCanvas.arrowDirection = 0;
									} else if (y > bottom) {
										MainCanvas.arrowDirection = 4;
									}
								}
							} else if (actor.getState() == 1) {
								actor.setState(8);
							}
						}
						// Lost actors that come back within one radius of the screen edges return
						// to state 0.
						for (int i = 0; i < this.actors.size(); ++i) {
							final Vehicle actor = (Vehicle) this.actors.elementAt(i);
							if (actor.getState() == 8) {
								final int dx = (actor.posX >> 12) - (actor.offsetX >> 12);
								final int dy = (actor.posY >> 12) - (actor.offsetY >> 12);
								final int radius = actor.size >> 12;
								final int sin = TrigUtil.sin(MainCanvas.cameraAngle);
								final int cos = TrigUtil.cos(MainCanvas.cameraAngle);
								final int sx = (dx * cos - dy * sin >> 12) + 120;
								final int sy = (dx * sin + dy * cos >> 12) + 160;
								if (sx >= -radius && sx <= GameCanvasBase.screenWidth + radius && sy >= -radius
										&& sy <= GameCanvasBase.screenHeight + radius) {
									actor.setState(0);
								}
							}
						}
						// While a slot shows actors, its timer grows. After 20 seconds, actors
						// still lost in that slot are removed and removal animation 45+slot plays.
						// When an animation ends, the slot is reloaded and the arrow shows idle
						// animation 44 again.
						for (int i = 0; i < this.arrowTimers.length; ++i) {
							if (this.arrowHits[i] != 0) {
								this.arrowTimers[i] += dt;
								this.arrowStates[i] = 44;
							}
							if (this.arrowTimers[i] > 20000) {
								for (int k = 0; k < this.actors.size(); ++k) {
									if (((Vehicle) this.actors.elementAt(k)).arrowSlot == i
											&& (((Vehicle) this.actors.elementAt(k)).getState() == 1
													|| ((Vehicle) this.actors.elementAt(k)).getState() == 8)) {
										this.actors.removeElementAt(k--);
									}
								}
								this.arrowStates[i] = i + 45;
							}
							if (!this.advanceAnim(this.arrowStates[i], dt)) {
								MainCanvas.instance.setAnimEntry(i + 45, 2052, 9);
								this.arrowStates[i] = 44;
							}
						}
						this.stage.tickCells(dt);
						// Actors in a special state only brake, and all others take a full physics
						// tick at the current angle.
						for (int i = 0; i < this.actors.size(); ++i) {
							final Vehicle actor = (Vehicle) this.actors.elementAt(i);
							if (!actor.isSpecialState()) {
								actor.tick(MainCanvas.cameraAngle);
							} else {
								actor.brake();
							}
						}
						this.stage.releaseResources();
						if (this.actors.size() == 0) {
							this.setGameActive(false);
							this.setSoftKeyLabels(73, 39);
							break;
						}
						this.stage.updateInteractions();
						// A normal-colored actor absorbs at most one overlapping actor per frame,
						// taking its attachments and split count. Overlap is checked on squared
						// pixel distances. For example, radii 10 and 8 with centres 15 apart give
						// 225 < 324. The inner loop starts at 1, so the lead is never absorbed.
						for (int i = 0; i < this.actors.size(); ++i) {
							final Vehicle actor = (Vehicle) this.actors.elementAt(i);
							if (actor.color == Vehicle.colorNormal) {
								final int ax = actor.posX >> 12;
								final int ay = actor.posY >> 12;
								final int ar = actor.size >> 12;
								for (int k = 1; k < this.actors.size(); ++k) {
									if (k != i) {
										final Vehicle other = (Vehicle) this.actors.elementAt(k);
										final int ox = other.posX >> 12;
										final int oy = other.posY >> 12;
										final int or = other.size >> 12;
										if (other.controller == null && actor.controller == null && other.getState() != 4
												&& other.getState() != 5
												&& (ax - ox) * (ax - ox) + (ay - oy) * (ay - oy) < (ar + or) * (ar + or)
												&& (other.color == Vehicle.colorSpecial && other.distance > 200
														|| MainCanvas.chainMode)) {
											actor.addAttachments(other.getAttachments());
											actor.advance(other.splitCount);
											actor.airborne = false;
											actor.canBounce = false;
											this.actors.removeElementAt(k);
											break;
										}
									}
								}
							}
						}
						if (this.actors.size() != 0) {
							// 86016 is 21 << 12, the largest camera angle. The rotation rate of
							// 258048 per second is 63 angle units per second, so a 35 ms frame
							// turns 9031, a little over 2 units.
							final int maxRotation = 86016;
							// A pending hotspot or the end sequence locks both tilt and the
							// tilt-charge input.
							if (this.cutscene != null || this.bossActive) {
								inputLocked = 1;
								tiltLocked = 1;
							}
							if (this.cutsceneStep == 1) {
								tiltLocked = 1;
								inputLocked = 1;
							}
							if (this.bossActive) {
								MainCanvas.chainMode = false;
								MainCanvas.chainTimer = 0;
							}
							if (tiltLocked == 0) {
								if (isHeld(4)) {
									MainCanvas.cameraRotation += dt * 258048 / 1000;
								}
								if (isHeld(64)) {
									MainCanvas.cameraRotation -= dt * 258048 / 1000;
								}
							}
							// Releasing one tilt key while the other is up restarts the idle
							// timer. After 350 ms with neither held, or while tilt is locked, the
							// rotation eases back to zero at the same rate.
							if (isReleased(MainCanvas.keyCodeB) && !isHeld(MainCanvas.keyCodeA)
									|| isReleased(MainCanvas.keyCodeA) && !isHeld(MainCanvas.keyCodeB)) {
								MainCanvas.idleTimer = 0;
							}
							MainCanvas.idleTimer += dt;
							if (MainCanvas.cameraRotation > maxRotation) {
								MainCanvas.cameraRotation = maxRotation;
							}
							if (MainCanvas.cameraRotation < -maxRotation) {
								MainCanvas.cameraRotation = -maxRotation;
							}
							if (MainCanvas.idleTimer > 350 && !isHeld(MainCanvas.keyCodeB)
									&& !isHeld(MainCanvas.keyCodeA) || tiltLocked != 0) {
								if (MainCanvas.cameraRotation > 0) {
									if ((MainCanvas.cameraRotation -= dt * 258048 / 1000) < 0) {
										MainCanvas.cameraRotation = 0;
									}
								} else if (MainCanvas.cameraRotation < 0
										&& (MainCanvas.cameraRotation += dt * 258048 / 1000) > 0) {
									MainCanvas.cameraRotation = 0;
								}
							}
							MainCanvas.cameraAngle = MainCanvas.cameraRotation >> 12;
							this.noFallTimer -= dt;
							if (inputLocked == 0) {
								// Releasing either key after holding both applies the stored
								// charge as an impulse to eligible actors. The charge is then
								// cleared and recharging waits 500 ms.
								if (isReleased(MainCanvas.keyCodeB) && isHeld(MainCanvas.keyCodeA)
										|| isReleased(MainCanvas.keyCodeA) && isHeld(MainCanvas.keyCodeB)
										|| isReleased(MainCanvas.keyCodeA) && isReleased(MainCanvas.keyCodeB)) {
									for (int i = 0; i < this.actors.size(); ++i) {
										final Vehicle actor = (Vehicle) this.actors.elementAt(i);
										if (this.actors.size() != 1) {
											actor.probing = false;
										}
										if (actor.color != Vehicle.colorSpecial && (actor.launched || actor.canBounce)
												|| actor.getState() == 7 || actor.getState() == 6) {
											actor.applyImpulse(this.tiltAccum);
										}
										// For an actor in state 6, the time slot 0 has played is
										// summed from its elapsed time and the durations of frames
										// already passed. If any time has passed, the three
										// falling animations restart and the actor's timer is
										// cleared.
										if (actor.getState() == 6) {
											int elapsed = this.animStates[4];
											if (this.getFrameSize(0) > 0) {
												final short block = this.animStates[0];
												final int base = this.glyphWidths[block][this.animStates[1]] >>> 16;
												int frame = this.animStates[2];
												while (--frame >= 0) {
													elapsed += this.glyphAdvances[block][this.glyphCodes[block][base
															+ frame] & 0x3F];
												}
											}
											if (elapsed > 0) {
												this.setAnimEntry(12, 2050, 0);
												this.setAnimEntry(13, 2050, 1);
												this.setAnimEntry(14, 2050, 2);
												actor.stateTimer = 0;
											}
										}
									}
									this.tiltAccum = 0;
									this.noFallTimer = 500;
								}
								if (isHeld(MainCanvas.keyCodeA) && isHeld(MainCanvas.keyCodeB)
										&& this.noFallTimer < 0) {
									// 16 per millisecond, so the 8704 cap is reached after 544 ms.
									this.tiltAccum += dt << 4;
									if (this.tiltAccum > 8704) {
										this.tiltAccum = 8704;
									}
								}
								// Holding mask 256 for more than 500 ms with at least two actors
								// starts chain mode. During the first 100 ms of every 500 ms of
								// chainTimer, bouncing normal actors are launched up and toward
								// the lead. For example, chainTimer 1030 launches, but 1150 does
								// not.
								if (this.idleMillis > 500 && !this.bonusFlag && !MainCanvas.canSpawn) {
									if (this.actors.size() > 1) {
										MainCanvas.chainMode = true;
										if ((MainCanvas.chainTimer += dt) / 100 % 5 == 0) {
											final int leadPosX = lead.posX;
											lead.airborne = false;
											for (int i = 0; i < this.actors.size(); ++i) {
												final Vehicle actor = (Vehicle) this.actors.elementAt(i);
												actor.airborne = false;
												actor.grounded = true;
												if (actor.getState() != 4 && actor.getState() != 5
														&& actor.color == Vehicle.colorNormal && actor.canBounce) {
													if (actor.posX > leadPosX) {
														actor.velX = -this.launchSpeedX;
														actor.velY = -this.launchSpeedY;
													} else if (actor.posX < leadPosX) {
														actor.velX = this.launchSpeedX;
														actor.velY = -this.launchSpeedY;
													}
												}
											}
										}
									}
								} else if (this.idleMillis > 0 && !isHeld(256) && !this.bonusFlag
										&& !MainCanvas.canSpawn) {
									// A shorter hold puts every resting actor with splitCount
									// above 1 into state 2 and turns the falling overlay on.
									for (int i = 0; i < this.actors.size(); ++i) {
										final Vehicle actor = (Vehicle) this.actors.elementAt(i);
										if (actor.getState() == 0 && actor.getState() == 0 && actor.splitCount > 1) {
											actor.setState(2);
											MainCanvas.fallingFlag = true;
										}
									}
								} else {
									MainCanvas.chainMode = false;
								}
								if (isHeld(256)) {
									this.idleMillis += dt;
								} else {
									this.idleMillis = 0;
								}
							}
							// The three falling animations loop by restarting when each one ends.
							if (MainCanvas.fallingFlag) {
								if (!this.advanceAnim(12, dt)) {
									this.setAnimEntry(12, 2050, 0);
								}
								if (!this.advanceAnim(13, dt)) {
									this.setAnimEntry(13, 2050, 1);
								}
								if (!this.advanceAnim(14, dt)) {
									this.setAnimEntry(14, 2050, 2);
								}
							}
							// Cutscene steps: 1 waits for a level camera and a lead that is slow
							// (under 150) or colliding. 2 plays the intro and then opens the
							// hotspot's text between gameSprites 8 and 9. 3 scrolls the text with
							// '2' and '8', and any other non-soft key closes it. 4 plays out and
							// then triggers the hotspot.
							if (this.cutscene != null && this.actors.size() != 0) {
								final Vehicle first = (Vehicle) this.actors.elementAt(0);
								switch (this.cutsceneStep) {
								case 1: {
									if (MainCanvas.cameraAngle == 0
											&& (TrigUtil.approxMagnitude(first.velX, first.velY) < 150
													|| first.collided)) {
										this.cutsceneStep = 2;
										this.setAnimEntry(6, 7169, 0);
									}
									break;
								}
								case 2: {
									if (!this.advanceAnim(6, dt)) {
										this.cutsceneStep = 3;
										this.setFontGlyphs(MainCanvas.fontSetA);
										final int boxX = GameCanvasBase.screenWidth + this.gameSprites[8].offsetX;
										final short boxWidth = this.gameSprites[8].regionWidth;
										final int boxY = GameCanvasBase.screenHeight + this.gameSprites[8].offsetY
												+ this.gameSprites[8].regionHeight;
										final int boxHeight = this.gameSprites[9].offsetY - this.gameSprites[8].offsetY
												- this.gameSprites[8].regionHeight;
										this.cutsceneBox = new TextPanel(this, MainCanvas.fontSetA,
												this.cutscene.getDescription(), boxX, boxY, boxWidth, boxHeight, 3);
										if (this.cutscene.getType() == 5) {
											MainCanvas.canSpawn = false;
										}
									}
									break;
								}
								case 3: {
									this.advanceAnim(6, dt);
									if (!isPressed(1) && !isPressed(1)) {
										if (!isPressed(16) && !isPressed(16)) {
											if (hasAnyPressed()) {
												this.cutsceneStep = 4;
												this.setAnimEntry(6, 7169, 2);
											}
											break;
										}
										this.cutsceneBox.scroll(2);
										break;
									}
									this.cutsceneBox.scroll(1);
									break;
								}
								case 4: {
									if (!this.advanceAnim(6, dt)) {
										this.cutscene.trigger();
										this.cutscene = null;
									}
									break;
								}
								}
							}
							// The end sequence advances to phase 2 once the lead can bounce, is
							// slow and the camera is level. Until then the falling overlay is kept
							// off.
							if (this.bossActive && this.actors.size() != 0) {
								final Vehicle first = (Vehicle) this.actors.elementAt(0);
								switch (this.bossPhase) {
								case 1: {
									if (first.canBounce && TrigUtil.approxMagnitude(first.velX, first.velY) < 150
											&& MainCanvas.cameraAngle == 0) {
										this.setAnimEntry(35, 2051, 0);
										this.bossPhase = 2;
										this.bossTimer = 0;
									}
									MainCanvas.fallingFlag = false;
									break;
								}
								// Phase 2 freezes every bouncing actor and cuts its timer by a
								// fifth each frame, for example 100, 80, 64. After 2275 ms it
								// starts the five particle emitters.
								case 2: {
									this.advanceAnim(35, dt);
									this.bossTimer += dt;
									if (this.bossTimer > 2275) {
										this.bossPhase = 3;
										final int seed = (int) System.currentTimeMillis();
										this.particles = new Particles[5];
										for (int i = 0; i < 5; ++i) {
											this.particles[i] = new Particles(this);
											this.particles[i].start(seed * (i + 3) % 500 + 1200,
													GameCanvasBase.screenWidth / 2, GameCanvasBase.screenHeight / 4,
													GameCanvasBase.screenWidth, GameCanvasBase.screenHeight / 3 << 1);
										}
									}
									for (int i = 0; i < this.actors.size(); ++i) {
										final Vehicle actor = (Vehicle) this.actors.elementAt(i);
										if (actor.canBounce) {
											actor.setState(9);
											actor.velX = 0;
											actor.velY = 0;
											if (actor.timer != 0) {
												actor.timer -= actor.timer / 5;
											}
										}
									}
									break;
								}
								// Emitters that finish are restarted with new clock-based values.
								// About 9100 ms after phase 3 begins, bossTimer passes 11375 and
								// the results state is queued.
								case 3: {
									final int seed = (int) System.currentTimeMillis();
									for (int i = 0; i < 5; ++i) {
										if (this.particles[i].advance(dt)) {
											this.particles[i].start(seed * (i + 3) % 500 + 1200,
													GameCanvasBase.screenWidth / 2, GameCanvasBase.screenHeight / 4,
													GameCanvasBase.screenWidth, GameCanvasBase.screenHeight / 3 << 1);
										}
									}
									this.bossTimer += dt;
									if (this.bossTimer > 11375) {
										this.nextState = 9;
									}
									break;
								}
								}
							}
							// Releasing mask 256 re-arms the hold gestures, and releasing 4096
							// during the end sequence skips straight to results.
							if (isReleased(256)) {
								this.bonusFlag = false;
							}
							if (this.bossActive && isReleased(4096)) {
								this.nextState = 9;
							}
							// The camera is recomputed after the physics step, so painting uses
							// final positions.
							this.cameraX = lead.posX + 2048 >> 12;
							this.cameraY = lead.posY + 2048 >> 12;
							Vehicle.setHeading(MainCanvas.cameraAngle);
							this.stage.updateViewport(this.cameraX, this.cameraY);
						}
						break;
					}
					// Once the intro scroller finishes, the level loads. The closing scroller in
					// state 4 instead returns to the menu through state 5 without a demo restart.
					case 3: {
						this.updateKeyStates();
						if (!this.inGame) {
							this.transition.advance(dt);
							if (this.transition.isFinished()) {
								this.nextState = 6;
							}
						}
						break;
					}
					case 4: {
						this.updateKeyStates();
						if (!this.inGame) {
							this.transition.advance(dt);
							if (this.transition.isFinished()) {
								this.demoRestart = false;
								this.nextState = 5;
							}
						}
						break;
					}
					// One loading step runs per frame: step 0 loads dialog art, strings and the
					// three shared font sets, and steps 1-9 preload menu pages 0-8. Every frame of
					// this state leaves through the labelled break, so the fade timer does not
					// advance while loading.
					case 5: {
						this.updateKeyStates();
						this.loadingFlag = true;
						if (this.loadingFlag) {
							this.loadingFlag = false;
							switch (this.loadStep) {
							case 0: {
								this.dialogSprites = ResourceArchive.loadSprites(1031);
								if (MainCanvas.multiLocale) {
									this.loadStrings(1046);
								} else {
									this.setLocale(MainCanvas.locale);
								}
								// Soft-key tiles use these dialog sprite widths: charSpacing sets
								// how many middle tiles a label needs, and the margins come from
								// the end caps.
								MainCanvas.fontHeight = this.dialogSprites[0].regionWidth;
								MainCanvas.charSpacing = this.dialogSprites[1].regionWidth;
								this.bottomMargin = this.dialogSprites[1].regionHeight;
								this.leftMargin = this.dialogSprites[2].regionWidth;
								if (MainCanvas.fontSetA == null) {
									MainCanvas.fontSetA = ResourceArchive.decodeSprites(6144,
											ResourceArchive.readChunk(6149));
								}
								if (MainCanvas.fontSetB == null) {
									MainCanvas.fontSetB = ResourceArchive.decodeSprites(6144,
											ResourceArchive.readChunk(6147));
								}
								if (MainCanvas.levelSprites == null) {
									MainCanvas.levelSprites = ResourceArchive.decodeSprites(6144,
											ResourceArchive.readChunk(6148));
								}
								break;
							}
							}
							if (this.loadStep > 0 && this.loadStep < 10) {
								this.hud.preload(this.loadStep - 1);
							}
							// Once the step counter reaches 9 it stops increasing. The final block
							// then runs each frame until the queued change to state 1 takes
							// effect.
							if (this.loadStep < 9) {
								if (this.loadStep < 38) {
									++this.loadStep;
								}
								break;
							}
							this.gameSprites = ResourceArchive.loadSprites(7171);
							this.loadGlyphBlock(7169);
							this.setAnimEntry(91, 7169, 4);
							// Without a settings store, 480 zero bytes are written to check for
							// space and then deleted. Only a successful write goes on to the menu.
							// A failure leaves the state-11 message set by initSaveData.
							if (readRecords(20) == null) {
								if (this.initSaveData(20, new byte[480])) {
									this.initSaveData(20, null);
									this.nextState = 1;
								}
							} else {
								this.nextState = 1;
							}
						}
						// once loading has passed step 9 the fade update is skipped for this frame
						break update;
					}
					// Level loading, one step per frame from 1 to 50, which also drives the
					// progress bar.
					case 6: {
						this.updateKeyStates();
						switch (this.loadStep) {
						// Item ids here are the ones onEvent tests: 0 resume, 2 help, 3 restart, 4
						// and 7 toggles, 5 quit.
						case 1: {
							synchronized (this) {
								this.menuPanel = new ListMenu();
								this.menuPanel.reset();
								this.menuPanel.addItem(this.getString(34), 4, 0, 0);
								this.menuPanel.addItem(this.getString(13), 4, 2, 0);
								this.menuPanel.addItem(this.getString(35), 4, 3, 0);
								// Each toggle starts at option 0 when its flag is on. Option 0 for
								// the item 4 toggle shows when paused is false, and for the item 7
								// toggle when sound is on.
								this.menuPanel.addItemFull(new Object[] { this.getString(36), this.getString(37) }, 4, 4,
										3, this.paused ? 0 : 1, 2);
								this.menuPanel.addItemFull(new Object[] { this.getString(70), this.getString(71) }, 4, 7,
										3, MainCanvas.soundEnabled ? 0 : 1, 2);
								this.menuPanel.addItem(this.getString(33), 4, 5, 0);
								this.menuPanel.build();
								break;
							}
						}
						// The in-level menu screen is built around the panel and laid out over the
						// full screen height.
						case 2: {
							this.hud = new MenuScreen(this, this.menuPanel);
							this.hud.menu.jumpToGroup(4, 0);
							this.hud.layoutPage(GameCanvasBase.screenWidth / 2, 0, 0, GameCanvasBase.screenHeight);
							break;
						}
						case 3: {
							this.fontSprites = ResourceArchive.loadSprites(4099);
							this.buttonSprites = ResourceArchive.loadSprites(2057);
							break;
						}
						// Steps 4-8 load the animation blocks and sprites for falling actors
						// (slots 12-14), edge arrows (slots 36-48), icons and particles.
						// paintWorld and the play update use all of these.
						case 4: {
							this.pointerSprites = ResourceArchive.loadSprites(2059);
							this.loadGlyphBlock(2050);
							this.setAnimEntry(12, 2050, 0);
							this.setAnimEntry(13, 2050, 1);
							this.setAnimEntry(14, 2050, 2);
							break;
						}
						case 5: {
							this.loadGlyphBlock(2052);
							this.setAnimEntry(44, 2052, 8);
							this.setAnimEntry(45, 2052, 9);
							this.setAnimEntry(46, 2052, 9);
							this.setAnimEntry(47, 2052, 9);
							this.setAnimEntry(48, 2052, 9);
							this.setAnimEntry(36, 2052, 0);
							break;
						}
						case 6: {
							this.setAnimEntry(37, 2052, 1);
							this.setAnimEntry(38, 2052, 2);
							this.setAnimEntry(39, 2052, 3);
							this.setAnimEntry(40, 2052, 4);
							break;
						}
						case 7: {
							this.setAnimEntry(41, 2052, 5);
							this.setAnimEntry(42, 2052, 6);
							this.setAnimEntry(43, 2052, 7);
							break;
						}
						case 8: {
							this.arrowSprites = ResourceArchive.loadSprites(2063);
							MainCanvas.smallIconSprites = ResourceArchive.loadSprites(2061);
							MainCanvas.largeIconSprites = ResourceArchive.loadSprites(2062);
							Particles.loadSprites(this);
							break;
						}
						// The theme cycles every five levels and picks the background colour and
						// music mode at step 39.
						case 9: {
							this.levelSeed = MainCanvas.levelSeeds[this.currentLevel];
							this.stageCode = this.levelSeed;
							this.stageTheme = this.currentLevel % 5;
							break;
						}
						// Per-level counters, arrow arrays, camera rotation and the actor list
						// start fresh for each attempt.
						case 10: {
							this.collectCounter = 0;
							this.smashCounter = 0;
							this.hitCounter = 0;
							MainCanvas.comboCounter = 0;
							this.arrowStates = new int[4];
							this.arrowTimers = new int[4];
							this.arrowOffsets = new int[4][2];
							this.arrowPositions = new int[4][2];
							this.arrowHits = new int[4];
							MainCanvas.cameraAngle = 0;
							MainCanvas.cameraRotation = 0;
							this.actors.removeAllElements();
							break;
						}
						case 11: {
							Pursuer.canvas = this;
							Pursuer.targets = this.actors;
							MainCanvas.pursuerSprites = ResourceArchive.loadSprites(2054);
							this.loadGlyphBlock(2048);
							this.setAnimEntry(7, 2048, 0);
							this.setAnimEntry(8, 2048, 1);
							this.setAnimEntry(9, 2048, 1);
							this.setAnimEntry(10, 2048, 1);
							break;
						}
						case 12: {
							this.cutscene = null;
							break;
						}
						case 13: {
							this.effectSprites = ResourceArchive.loadSprites(2060);
							this.loadGlyphBlock(2051);
							this.setAnimEntry(35, 2051, 0);
							this.bossActive = false;
							break;
						}
						// Step 14 has no work. From step 16 through 40, the stage advances its own
						// loading once per frame.
						case 15: {
							this.stage = new Stage(this, this.stageCode, this.actors, this.stageTheme);
							break;
						}
						}
						if (this.loadStep > 15 && this.loadStep <= 40) {
							this.stage.advanceLoadStep();
						}
						// By step 39 the stage has had its setup steps, so the lead actor is
						// created at its start point. It is then handed to both train classes and
						// the play clock starts.
						if (this.loadStep == 39) {
							this.createActor(this.stage.startX, this.stage.startY, 40960);
							this.cameraX = this.stage.startX >> 12;
							this.cameraY = this.stage.startY >> 12;
							Train2.setCars(this.actors);
							Train.setEntities(this.actors);
							this.stateStartTime = System.currentTimeMillis();
							switch (this.stageTheme) {
							case 0: {
								this.backgroundColor = 15919604;
								this.viewMode = 1;
								break;
							}
							case 1: {
								this.backgroundColor = 15201279;
								this.viewMode = 1;
								break;
							}
							case 2: {
								this.backgroundColor = 14414063;
								this.viewMode = 3;
								break;
							}
							case 3: {
								this.backgroundColor = 6530815;
								this.viewMode = 1;
								break;
							}
							case 4: {
								this.backgroundColor = 8073282;
								this.viewMode = 3;
								break;
							}
							}
						} else if (this.loadStep > 39) {
							// The remaining steps only collect garbage and pause briefly before
							// play begins at step 50.
							System.gc();
							try {
								Thread.sleep(10L);
							} catch (InterruptedException ex5) {
							}
						}
						if (this.loadStep == 50) {
							this.nextState = 2;
						}
						if (this.loadStep < 50) {
							++this.loadStep;
						}
						this.updateKeyStates();
						break;
					}
					case 7: {
						this.nextState = 3;
						break;
					}
					case 8: {
						this.nextState = 4;
						break;
					}
					// On the results screen, mask 4096 returns to the menu with the demo restart
					// flag set, so the next level is offered. Mask 8192 opens the menu.
					case 9: {
						this.updateKeyStates();
						if (!this.inGame && !this.inDialog && !this.inMessage) {
							if (isPressed(4096)) {
								this.nextState = 5;
								this.demoRestart = true;
								break;
							}
							if (isPressed(8192)) {
								this.inGame = true;
								MainCanvas.soundPlayer.stopPlayback();
							}
							break;
						}
						this.handleInput(dt);
						break;
					}
					// On the failure screen, mask 8192 returns to the menu. Mask 4096 restarts the
					// level, clearing the end-sequence and overlay flags that the restart message
					// had just set.
					case 10: {
						this.updateKeyStates();
						if (!this.inGame && !this.inDialog && !this.inMessage) {
							if (isPressed(8192)) {
								this.nextState = 5;
								this.demoRestart = false;
								break;
							}
							if (isPressed(4096)) {
								this.onEvent(1, 4, 3, 0);
								this.restartFlag = false;
								this.bossActive = false;
								this.bossPhase = 0;
								this.inGame = false;
								this.inMessage = false;
								this.inDialog = false;
								this.nextState = 6;
								MainCanvas.fallingFlag = false;
							}
							break;
						}
						this.handleInput(dt);
						break;
					}
					// The save-error message scrolls with '2' and '8'. Mask 8192 or 65536 passes
					// state 3 to processState, which only the base class handles.
					case 11: {
						this.advanceAnim(91, dt);
						this.updateKeyStates();
						if (!isPressed(8192) && !isPressed(65536)) {
							if (!isPressed(16) && !isPressed(16)) {
								if (isPressed(1) || isPressed(1)) {
									this.cutsceneBox.scroll(1);
								}
							} else {
								this.cutsceneBox.scroll(2);
							}
						} else {
							this.processState(3);
						}
						this.setSoftKeyLabels(-1, 23);
						break;
					}
					}
					// Fade in sets alpha from 255 down to 0 and fade out from 0 up to 255, both in
					// proportion to the time spent. For example, 125 ms of a 500 ms fade-in gives
					// alpha 192.
					this.fadeTimer += dt;
					if (this.fadeTimer >= this.fadeDuration) {
						if (this.fadeState == 1) {
							this.fadeState = 2;
							this.maxFrameMs = 100;
						} else if (this.fadeState == 3) {
							this.fadeState = 4;
							this.maxFrameMs = 100;
						}
					} else if (this.fadeState == 1) {
						this.fadeAlpha = 255 - 255 * this.fadeTimer / this.fadeDuration;
					} else if (this.fadeState == 3) {
						this.fadeAlpha = 255 * this.fadeTimer / this.fadeDuration;
					}
					System.currentTimeMillis();
				}
				// The stop flag is checked again around the background player, so a stop during
				// that call skips painting.
				if (this.stopRequested) {
					return;
				}
				if (this.backgroundScreen != null) {
					this.backgroundScreen.run();
				}
				if (this.stopRequested) {
					return;
				}
				// Painting is skipped while hidden or paused. A missing graphics object re-flags
				// the repaint for the next frame.
				if (this.isShown() && this.runState != 1) {
					this.lastRepaintFlag = this.needsRepaint;
					this.needsRepaint = false;
					final Graphics graphics = this.getGraphics();
					if (graphics == null) {
						this.needsRepaint = true;
					} else {
						final int width = GameCanvasBase.screenWidth;
						final int height = GameCanvasBase.screenHeight;
						// When the real size differs from the logical size, black borders are
						// filled on the first frame after a repaint request. The drawing is then
						// centred by the offsets.
						if (width != this.lastWidth || height != this.lastHeight) {
							if (this.lastRepaintFlag) {
								final int borderY = height - this.lastHeight + 1 >>> 1;
								graphics.setColor(-16777216);
								if (borderY > 0) {
									if (this.offsetY > 0) {
										graphics.fillRect(0, 0, width, this.offsetY);
									}
									graphics.fillRect(0, height - borderY, width, borderY);
								}
								final int borderX;
								if ((borderX = width - this.lastWidth + 1 >>> 1) > 0) {
									if (this.offsetX > 0) {
										graphics.fillRect(0, this.offsetY, this.offsetX, this.lastHeight);
									}
									graphics.fillRect(width - borderX, this.offsetY, borderX, this.lastHeight);
								}
							}
							graphics.translate(this.offsetX, this.offsetY);
						}
						// Drawing is clipped to the logical size so nothing spills into the
						// borders.
						graphics.setClip(0, 0, this.lastWidth, this.lastHeight);
						Graphics graphics3 = graphics;
						if (LocoRocoMIDlet.doubleBuffer) {
							MainCanvas.screenGraphics = graphics3;
							graphics3 = MainCanvas.bufferGraphics;
						}
						this.lastPaintTime = System.currentTimeMillis();
						switch (this.currentState) {
						case 1: {
							this.hud.paint(graphics3);
							this.frameCount++;
							break;
						}
						case 2: {
							this.paintWorld(graphics3);
							break;
						}
						case 3: {
							this.transition.draw(graphics3);
							break;
						}
						case 4: {
							this.transition.draw(graphics3);
							break;
						}
						// Both loading screens draw the progress bar against a different number of
						// steps: 9 for shared assets and 50 for a level.
						case 5: {
							graphics3.setColor(0);
							graphics3.fillRect(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
							this.drawLoadingScreen(graphics3, 9);
							break;
						}
						case 6: {
							graphics3.setColor(16777215);
							graphics3.fillRect(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
							this.drawLoadingScreen(graphics3, 50);
							break;
						}
						case 9: {
							graphics3.setColor(16777215);
							graphics3.fillRect(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
							graphics3.drawImage(this.titleImage, GameCanvasBase.screenWidth / 2, 10, 17);
							// Result rows are at fixed positions. The value is right-aligned at
							// 116 (anchor 40), stat sprite 3 sits at 120 and the second number is
							// left-aligned at 124 (anchor 20). The locale picks the record label
							// sprite and shifts the badges. "it" and "de" share sprite 19, and
							// unknown locales use 0.
							if (!this.inGame && !this.inDialog && !this.inMessage) {
								int newRecordSprite = 0;
								int badgeOffsetX = 25;
								int labelOffsetX = 0;
								if (MainCanvas.locale.equals("en")) {
									newRecordSprite = 18;
								} else if (MainCanvas.locale.equals("fr")) {
									newRecordSprite = 20;
								} else if (!MainCanvas.locale.equals("it") && !MainCanvas.locale.equals("de")) {
									if (MainCanvas.locale.equals("es")) {
										badgeOffsetX = 35;
										labelOffsetX = 10;
										newRecordSprite = 21;
									} else if (MainCanvas.locale.equals("pt")) {
										badgeOffsetX = 30;
										labelOffsetX = 5;
										newRecordSprite = 22;
									}
								} else {
									newRecordSprite = 19;
								}
								// The results layout is drawn 8 pixels to the right and the shift
								// is undone afterwards.
								graphics3.translate(8, 0);
								this.setFontGlyphs(this.labelSprites);
								this.drawString(graphics3, new StringBuffer().append("").append(this.blobCount).toString(),
										116, 72, 40);
								this.statSprites[3].draw(graphics3, 120, 72, 0);
								this.setFontGlyphs(this.digitSprites);
								this.drawString(graphics3, "10", 124, 72, 20);
								this.statSprites[4].draw(graphics3, 48, 72, 0);
								if (this.newSpeedRecord) {
									this.statSprites[13].draw(graphics3, 192 - badgeOffsetX, 63, 0);
									this.statSprites[newRecordSprite].draw(graphics3, 192 - labelOffsetX, 72, 0);
								}
								this.setFontGlyphs(this.labelSprites);
								this.drawString(graphics3,
										new StringBuffer().append("").append(this.collectedCount).toString(), 116, 112,
										40);
								this.statSprites[3].draw(graphics3, 120, 112, 0);
								this.setFontGlyphs(this.digitSprites);
								this.drawString(graphics3, new StringBuffer().append("").append(this.fruitTotal).toString(),
										124, 112, 20);
								this.statSprites[5].draw(graphics3, 48, 112, 0);
								if (this.newCollectRecord) {
									this.statSprites[13].draw(graphics3, 192 - badgeOffsetX, 103, 0);
									this.statSprites[newRecordSprite].draw(graphics3, 192 - labelOffsetX, 112, 0);
								}
								this.setFontGlyphs(this.labelSprites);
								this.drawString(graphics3, new StringBuffer().append("").append(this.enemyCount).toString(),
										116, 152, 40);
								this.statSprites[3].draw(graphics3, 120, 152, 0);
								this.setFontGlyphs(this.digitSprites);
								this.drawString(graphics3, "3", 124, 152, 20);
								this.statSprites[6].draw(graphics3, 48, 152, 0);
								if (this.newHitRecord) {
									this.statSprites[13].draw(graphics3, 192 - badgeOffsetX, 143, 0);
									this.statSprites[newRecordSprite].draw(graphics3, 192 - labelOffsetX, 152, 0);
								}
								this.setFontGlyphs(this.labelSprites);
								this.statSprites[7].draw(graphics3, 48, 192, 0);
								this.drawString(graphics3, this.timeText, 120, 192 - this.getFontHeight() / 2, 17);
								if (this.newTimeRecord) {
									this.statSprites[13].draw(graphics3, 192 - badgeOffsetX, 183, 0);
									this.statSprites[newRecordSprite].draw(graphics3, 192 - labelOffsetX, 192, 0);
								}
								this.drawString(graphics3, this.getString(78), 58, 232 - this.getFontHeight() / 2, 17);
								this.drawString(graphics3, new StringBuffer().append("").append(this.totalScore).toString(),
										137, 232 - this.getFontHeight() / 2, 17);
								if (this.newScoreRecord) {
									this.statSprites[13].draw(graphics3, 192 - badgeOffsetX, 223, 0);
									this.statSprites[newRecordSprite].draw(graphics3, 192 - labelOffsetX, 232, 0);
								}
								graphics3.translate(-8, 0);
							}
							if (this.inGame) {
								if (MenuScreen.inputState == 2) {
									this.drawAnim(graphics3, this.gameSprites, 92, 0, GameCanvasBase.screenHeight, 0);
								} else {
									this.hud.draw(graphics3);
								}
							}
							if (!this.inDialog && !this.inMessage) {
								break;
							}
							if (MenuScreen.inputState == 0) {
								this.drawAnim(graphics3, this.gameSprites, 90, 0, GameCanvasBase.screenHeight, 0);
								break;
							}
							if (MenuScreen.inputState == 1) {
								this.drawAnim(graphics3, this.gameSprites, 91, 0, GameCanvasBase.screenHeight, 0);
								this.dialogBox.drawWithArrows(graphics3, this.dialogSprites[3], this.dialogSprites[4]);
							}
							break;
						}
						case 10: {
							graphics3.setColor(0);
							graphics3.fillRect(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
							this.setFontGlyphs(this.titleSprites);
							this.drawString(graphics3, this.getString(77), GameCanvasBase.screenWidth / 2,
									GameCanvasBase.screenHeight / 2, 33);
							if (this.inGame) {
								this.hud.draw(graphics3);
							}
							if (!this.inDialog && !this.inMessage) {
								break;
							}
							if (MenuScreen.inputState == 0) {
								this.drawAnim(graphics3, this.gameSprites, 90, 0, GameCanvasBase.screenHeight, 0);
								break;
							}
							if (MenuScreen.inputState == 1) {
								this.drawAnim(graphics3, this.gameSprites, 91, 0, GameCanvasBase.screenHeight, 0);
								this.dialogBox.drawWithArrows(graphics3, this.dialogSprites[3], this.dialogSprites[4]);
							}
							break;
						}
						case 11: {
							graphics3.setColor(0);
							graphics3.fillRect(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
							this.drawAnim(graphics3, this.gameSprites, 91, 0, 320, 0);
							this.cutsceneBox.draw(graphics3);
							this.cutsceneBox.drawWithArrows(graphics3, this.dialogSprites[3], this.dialogSprites[4]);
							break;
						}
						}
						// Soft-key labels are drawn over every state while a panel is not
						// animating (inputState 0 or 2). They use font set B unless the menu
						// screen is on page 10.
						if (this.currentState != -1) {
							if (this.hud != null && this.hud.getState() != 10) {
								this.setFontGlyphs(MainCanvas.fontSetB);
							} else if (this.hud == null) {
								this.setFontGlyphs(MainCanvas.fontSetB);
							}
							if (this.softKeyLabels[0] != null && MenuScreen.inputState != 0
									&& MenuScreen.inputState != 2) {
								if (this.showSoftKeys) {
									// The backing strip takes (text width + 5) / charSpacing
									// middle tiles plus an end cap. For example, a 40-pixel label
									// with a spacing of 9 takes 5 tiles. The right label always
									// takes at least one tile.
									final int count = (this.stringWidth(this.softKeyLabels[0]) + 5)
											/ MainCanvas.charSpacing;
									int x = 0;
									for (int i = 0; i < count; ++i) {
										this.dialogSprites[1].draw(graphics3, x,
												2 + GameCanvasBase.screenHeight - this.dialogSprites[1].regionHeight, 0);
										x += this.dialogSprites[1].regionWidth;
									}
									this.dialogSprites[2].draw(graphics3, x,
											2 + GameCanvasBase.screenHeight - this.dialogSprites[1].regionHeight, 0);
								}
								this.drawString(graphics3, this.softKeyLabels[0], 5, GameCanvasBase.screenHeight, 36);
							}
							if (this.softKeyLabels[1] != null && MenuScreen.inputState != 0
									&& MenuScreen.inputState != 2) {
								if (this.showSoftKeys) {
									final int count = Math.max(1,
											(this.stringWidth(this.softKeyLabels[1]) + 5) / MainCanvas.charSpacing);
									int x = GameCanvasBase.screenWidth;
									for (int i = 0; i < count; ++i) {
										x -= this.dialogSprites[1].regionWidth;
										this.dialogSprites[1].draw(graphics3, x,
												2 + GameCanvasBase.screenHeight - this.dialogSprites[1].regionHeight, 0);
									}
									this.dialogSprites[0].draw(graphics3, x - this.dialogSprites[0].regionWidth,
											2 + GameCanvasBase.screenHeight - this.dialogSprites[1].regionHeight, 0);
								}
								this.drawString(graphics3, this.softKeyLabels[1], GameCanvasBase.screenWidth - 5,
										GameCanvasBase.screenHeight, 40);
							}
							// The fade overlay is a black triangle through (0,0), (0,2h) and
							// (2w,0), whose long edge passes through the far corner, so it covers
							// the whole screen. In state 4, fadeAlpha is pinned at 255, so from
							// the next frame the overlay is opaque.
							graphics3.setColor(0);
							int fading;
							if ((fading = this.fadeAlpha) < 0) {
								fading = 0;
							}
							final int alpha = fading & 0xFF;
							if (this.fadeState != 1 && this.fadeState != 3) {
								if (this.fadeState == 4) {
									this.fadeAlpha = 255;
									this.fillPolygon(graphics3, 0, 0, 0, GameCanvasBase.screenHeight << 1,
											GameCanvasBase.screenWidth << 1, 0, alpha);
								}
							} else {
								this.fillPolygon(graphics3, 0, 0, 0, GameCanvasBase.screenHeight << 1,
										GameCanvasBase.screenWidth << 1, 0, alpha);
							}
						}
						System.currentTimeMillis();
						// With double buffering, the finished frame is copied to the screen in one
						// drawImage.
						if (LocoRocoMIDlet.doubleBuffer) {
							MainCanvas.screenGraphics.setClip(0, 0, GameCanvasBase.screenWidth,
									GameCanvasBase.screenHeight);
							MainCanvas.screenGraphics.drawImage(MainCanvas.bufferImage, 0, 0, 20);
						}
					}
					this.flushGraphics();
				}
				// A frame that takes longer than the MIDlet's threshold, when that threshold is
				// non-zero, requests the started state again.
				if ((int) (System.currentTimeMillis() - currentTimeMillis) > MainCanvas.targetFps
						&& MainCanvas.targetFps != 0) {
					this.requestState(GameCanvasBase.STATE_STARTED);
				}
			} else {
				// While hidden or paused, the loop idles. skipSleep makes the first frame after
				// use a normal step instead of the whole gap.
				try {
					Thread.sleep(100L);
				} catch (Exception ex6) {
				}
				this.skipSleep = true;
			}
			Thread.yield();
		}
	}

	/**
	 * Needs the logo image and loading art that state 5 or 6 setup loads. The bar is an outer
	 * frame, an inner fill and a filled part of loadStep/steps. For example, a 100-pixel logo at
	 * step 25 of 50 fills 49 pixels.
	 */
	private void drawLoadingScreen(final Graphics graphics, final int steps) {
		this.logoWidth = this.logoImage.getWidth();
		this.logoHeight = this.logoImage.getHeight();
		graphics.translate(0, -this.scrollY);
		this.loadingSprites[0].draw(graphics, (GameCanvasBase.screenWidth - this.loadingSprites[0].regionWidth) / 2,
				(GameCanvasBase.screenHeight - this.logoHeight) / 2, 0);
		graphics.drawImage(this.logoImage, (GameCanvasBase.screenWidth - this.logoWidth) / 2,
				GameCanvasBase.screenHeight / 2, 0);
		final int barY = GameCanvasBase.screenHeight / 2 + this.loadingSprites[0].offsetY
				+ this.loadingSprites[0].regionHeight + 5;
		graphics.setColor(6645093);
		graphics.fillRect((GameCanvasBase.screenWidth - this.logoWidth) / 2, barY + this.logoHeight, this.logoWidth,
				this.progressBarHeight);
		graphics.setColor(15132390);
		graphics.fillRect((GameCanvasBase.screenWidth - this.logoWidth) / 2 + 1, barY + 1 + this.logoHeight,
				this.logoWidth - 2, this.progressBarHeight - 2);
		graphics.setColor(16235037);
		graphics.fillRect((GameCanvasBase.screenWidth - this.logoWidth) / 2 + 1, barY + 1 + this.logoHeight,
				(this.logoWidth - 2) * this.loadStep / steps, this.progressBarHeight - 2);
		graphics.translate(0, this.scrollY);
	}

	/**
	 * The table starts with a short count N, followed by N length-prefixed byte strings.
	 * stringOffsets gets N+1 entries, the last marking the end. Key -1 only clears the table. Read
	 * errors are swallowed, which can leave it partly filled.
	 */
	private void loadStrings(final int localeKey) {
		this.localeKey = localeKey;
		this.stringBytes = null;
		this.stringOffsets = null;
		if (localeKey == -1) {
			return;
		}
		try {
			final DataInputStream stream = ResourceArchive.openStream(localeKey);
			this.stringOffsets = new char[stream.readShort() + 1];
			// The count short and the N length shorts take 2(N+1) bytes of the chunk, so the rest
			// is exactly the string bytes.
			this.stringBytes = new byte[ResourceArchive.chunkSizes[localeKey & 0x3FF]
					- (this.stringOffsets.length << 1)];
			char offset = '\0';
			int i;
			for (i = 0; i < this.stringOffsets.length - 1; ++i) {
				this.stringOffsets[i] = offset;
				final short length;
				if ((length = stream.readShort()) > 0) {
					stream.readFully(this.stringBytes, offset, length);
				}
				offset += length;
			}
			this.stringOffsets[i] = offset;
		} catch (Exception ex) {
		}
	}

	/**
	 * Reads the bytes between two offsets, takes pure ASCII on a fast path, and then decodes one-,
	 * two- and three-byte UTF-8 style sequences. For example, C3 A9 decodes to 0xE9. It returns
	 * null if decoding throws.
	 */
	public final String getString(final int index) {
		final char start = this.stringOffsets[index];
		int length = this.stringOffsets[index + 1] - start;
		if (this.stringOffsets[0] != '\0') {
			length -= 2;
		}
		String result = null;
		try {
			final char[] chars = new char[length];
			int pos = 0;
			int count = 0;
			int ascii;
			while (pos < length && (ascii = this.stringBytes[start + pos] & 0xFF) <= 127) {
				++pos;
				chars[count++] = (char) ascii;
			}
			while (pos < length) {
				final int b = this.stringBytes[start + pos] & 0xFF;
				// The high nibble selects the sequence: 0-7 is a single byte, 12-13 takes one
				// continuation byte and 14 takes two.
				switch (b >> 4) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7: {
					++pos;
					chars[count++] = (char) b;
					continue;
				}
				case 12:
				case 13: {
					pos += 2;
					final byte b2 = this.stringBytes[start + pos - 1];
					chars[count++] = (char) ((b & 0x1F) << 6 | b2 & 0x3F);
					continue;
				}
				case 14: {
					pos += 3;
					final byte b2 = this.stringBytes[start + pos - 2];
					final byte b3 = this.stringBytes[start + pos - 1];
					chars[count++] = (char) ((b & 0xF) << 12 | (b2 & 0x3F) << 6 | b3 & 0x3F);
					continue;
				}
				default: {
					continue;
				}
				}
			}
			// The result is cut to the characters produced, which is fewer than the byte length
			// once multi-byte sequences appear.
			result = new String(chars, 0, count);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Sets destroyed on the first call only. destroyedOnce makes later calls do nothing.
	 */
	final synchronized void destroy() {
		if (!this.destroyedOnce) {
			this.destroyedOnce = true;
			this.destroyed = true;
		}
	}
}
