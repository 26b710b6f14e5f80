/*
 * Plays a timed sequence of scrolling scenes. init loads a sky sprite set, a ground sprite set and
 * a backdrop image, binds the animation slots each phase uses, and sets a time limit for each
 * phase. Each advance call runs the current phase's slots and adds the canvas's moveDx/moveDy to
 * the x,y offset stored for each of those slots, switching phase once the phase's time passes its
 * limit. draw paints the phase's background and then each of its slots at its offset. Mode 0 runs
 * four phases and other modes two; isFinished reports the end, or an early stop on a key press.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BackgroundScroller {
    /**
     * Length of each phase in advance's dt units; a phase is left on the first call after its
     * accumulated time exceeds this value.
     */
    private int[] phaseLimits;
    /**
     * Flat x,y pairs, one pair per animation slot, each moved by the canvas movement on every tick
     * while that slot's phase runs.
     */
    private int[] offsets;
    private int mode;
    /**
     * Inclusive first and last animation slot of each phase, so {52, 57} covers six slots.
     */
    private int[][] phaseTiles;
    private int phase;
    /**
     * Index of each phase's first pair in offsets: mode 0 phases have 3, 6, 10 and 6 slots, which
     * gives starts 0, 6, 18 and 38 and 50 ints in total.
     */
    private int[] offsetBase;
    private int phaseTicks;
    private boolean finished;
    private Image backdrop;
    private SpriteFrame[] skyFrames;
    private SpriteFrame[] groundFrames;
    private MainCanvas game;
    /**
     * Frame set chosen by draw for the current phase: sky frames for phases 0 and 2, ground frames
     * for phases 1 and 3.
     */
    private SpriteFrame[] currentFrames;

    public BackgroundScroller(MainCanvas game) {
        this.finished = false;
        this.game = game;
    }

    /**
     * Drops the image and frame references; init has to run again before draw, which reads the
     * backdrop's size.
     */
    public final void release() {
        this.backdrop = null;
        TrigUtil.clearArray(this.groundFrames);
        TrigUtil.clearArray(this.skyFrames);
    }

    /**
     * Loads the shared art first, then builds the tables for the chosen mode; both glyph blocks
     * are loaded before any slot is bound to an entry of block 3072 or 3073.
     */
    public final void init(int mode) {
        this.mode = mode;
        // Ids split into bank and chunk in ResourceArchive, so 3074 and 3075 are chunks 2 and 3 of
        // bank 3.
        this.skyFrames = ResourceArchive.loadSprites(3074);
        this.groundFrames = ResourceArchive.loadSprites(3075);
        this.backdrop = ResourceArchive.loadImage(8193);
        this.game.loadGlyphBlock(3072);
        this.game.loadGlyphBlock(3073);
        if (mode == 0) {
            this.phaseLimits = new int[4];
            this.offsets = new int[50];
            this.phaseTiles = new int[][]{{49, 51}, {52, 57}, {58, 67}, {68, 73}};
            this.offsetBase = new int[]{0, 6, 18, 38};
            // Binds the slots phase by phase; at the end of phase 3, slot 73 takes entry 7 and
            // slots 69 to 72 take entries 8 to 11, so slot order and entry order differ there.
            this.game.setAnimEntry(49, 3072, 0);
            this.game.setAnimEntry(50, 3072, 1);
            this.game.setAnimEntry(51, 3072, 2);
            this.game.setAnimEntry(52, 3073, 0);
            this.game.setAnimEntry(53, 3073, 1);
            this.game.setAnimEntry(54, 3073, 2);
            this.game.setAnimEntry(55, 3073, 3);
            this.game.setAnimEntry(56, 3073, 4);
            this.game.setAnimEntry(57, 3073, 5);
            this.game.setAnimEntry(58, 3072, 3);
            this.game.setAnimEntry(59, 3072, 4);
            this.game.setAnimEntry(60, 3072, 5);
            this.game.setAnimEntry(61, 3072, 6);
            this.game.setAnimEntry(62, 3072, 7);
            this.game.setAnimEntry(63, 3072, 8);
            this.game.setAnimEntry(64, 3072, 9);
            this.game.setAnimEntry(65, 3072, 10);
            this.game.setAnimEntry(66, 3072, 11);
            this.game.setAnimEntry(67, 3072, 12);
            this.game.setAnimEntry(68, 3073, 6);
            this.game.setAnimEntry(73, 3073, 7);
            this.game.setAnimEntry(69, 3073, 8);
            this.game.setAnimEntry(70, 3073, 9);
            this.game.setAnimEntry(71, 3073, 10);
            this.game.setAnimEntry(72, 3073, 11);
            // Each limit ends up as the largest value passed through Math.max, so phase 0 runs
            // past 5900, phase 1 past 11051, phase 2 past 12375 and phase 3 past 13295.
            this.phaseLimits[0] = Integer.MIN_VALUE;
            this.phaseLimits[0] = Math.max(this.phaseLimits[0], 5300);
            this.phaseLimits[0] = Math.max(this.phaseLimits[0], 5900);
            this.phaseLimits[0] = Math.max(this.phaseLimits[0], 5400);
            this.phaseLimits[1] = Integer.MIN_VALUE;
            this.phaseLimits[1] = Math.max(this.phaseLimits[1], 4001);
            this.phaseLimits[1] = Math.max(this.phaseLimits[1], 11051);
            this.phaseLimits[1] = Math.max(this.phaseLimits[1], 11051);
            this.phaseLimits[1] = Math.max(this.phaseLimits[1], 11051);
            this.phaseLimits[1] = Math.max(this.phaseLimits[1], 11051);
            this.phaseLimits[1] = Math.max(this.phaseLimits[1], 4001);
            this.phaseLimits[2] = Integer.MIN_VALUE;
            this.phaseLimits[2] = Math.max(this.phaseLimits[2], 12275);
            this.phaseLimits[2] = Math.max(this.phaseLimits[2], 12275);
            this.phaseLimits[2] = Math.max(this.phaseLimits[2], 12075);
            this.phaseLimits[2] = Math.max(this.phaseLimits[2], 12275);
            this.phaseLimits[2] = Math.max(this.phaseLimits[2], 4900);
            this.phaseLimits[2] = Math.max(this.phaseLimits[2], 4700);
            this.phaseLimits[2] = Math.max(this.phaseLimits[2], 4125);
            this.phaseLimits[2] = Math.max(this.phaseLimits[2], 2000);
            this.phaseLimits[2] = Math.max(this.phaseLimits[2], 12375);
            this.phaseLimits[3] = Integer.MIN_VALUE;
            this.phaseLimits[3] = Math.max(this.phaseLimits[3], 1000);
            this.phaseLimits[3] = Math.max(this.phaseLimits[3], 13205);
            this.phaseLimits[3] = Math.max(this.phaseLimits[3], 13295);
            this.phaseLimits[3] = Math.max(this.phaseLimits[3], 13245);
            this.phaseLimits[3] = Math.max(this.phaseLimits[3], 13270);
            this.phaseLimits[3] = Math.max(this.phaseLimits[3], 5050);
            // init resets progress as well, so calling it again restarts the sequence at phase 0.
            this.finished = false;
            this.phaseTicks = 0;
            this.phase = 0;
        } else {
            // Other modes use two phases of 8 and 6 slots, with their pairs starting at 0 and 16
            // in a 28-int offsets array.
            this.phaseLimits = new int[2];
            this.offsets = new int[28];
            this.phaseTiles = new int[][]{{74, 81}, {82, 87}};
            this.offsetBase = new int[]{0, 16};
            this.game.setAnimEntry(74, 3072, 13);
            this.game.setAnimEntry(75, 3072, 14);
            this.game.setAnimEntry(76, 3072, 15);
            this.game.setAnimEntry(77, 3072, 16);
            this.game.setAnimEntry(78, 3072, 17);
            this.game.setAnimEntry(79, 3072, 18);
            this.game.setAnimEntry(80, 3072, 19);
            this.game.setAnimEntry(81, 3072, 20);
            this.game.setAnimEntry(82, 3073, 12);
            this.game.setAnimEntry(83, 3073, 17);
            this.game.setAnimEntry(84, 3073, 13);
            this.game.setAnimEntry(85, 3073, 14);
            this.game.setAnimEntry(86, 3073, 15);
            this.game.setAnimEntry(87, 3073, 16);
            // These resolve to 6000 for phase 0 and 4900 for phase 1.
            this.phaseLimits[0] = Integer.MIN_VALUE;
            this.phaseLimits[0] = Math.max(this.phaseLimits[0], 6000);
            this.phaseLimits[0] = Math.max(this.phaseLimits[0], 2000);
            this.phaseLimits[0] = Math.max(this.phaseLimits[0], 5800);
            this.phaseLimits[0] = Math.max(this.phaseLimits[0], 2800);
            this.phaseLimits[0] = Math.max(this.phaseLimits[0], 2500);
            this.phaseLimits[0] = Math.max(this.phaseLimits[0], 2100);
            this.phaseLimits[0] = Math.max(this.phaseLimits[0], 2630);
            this.phaseLimits[0] = Math.max(this.phaseLimits[0], 4900);
            this.phaseLimits[1] = Integer.MIN_VALUE;
            this.phaseLimits[1] = Math.max(this.phaseLimits[1], 4900);
            this.phaseLimits[1] = Math.max(this.phaseLimits[1], 4900);
            this.phaseLimits[1] = Math.max(this.phaseLimits[1], 4900);
            this.phaseLimits[1] = Math.max(this.phaseLimits[1], 4900);
            this.phaseLimits[1] = Math.max(this.phaseLimits[1], 4900);
            this.phaseLimits[1] = Math.max(this.phaseLimits[1], 4900);
            this.finished = false;
            this.phaseTicks = 0;
            this.phase = 0;
        }
    }

    public final void advance(int dt) {
        // The phase switch is tested before the end test, so the call after the last phase
        // overruns its limit sets finished without running any slot.
        if (this.phaseTicks > this.phaseLimits[this.phase]) {
            ++this.phase;
            this.phaseTicks = 0;
        }
        // Mode 0 ends when phase reaches 4, any other mode when it reaches 2.
        if (this.mode == 0) {
            if (this.phase == 4) {
                this.finished = true;
                return;
            }
        } else if (this.phase == 2) {
            this.finished = true;
            return;
        }
        // Walks the phase's slots together with their offset pairs; off steps by two per slot,
        // once for x and once for y.
        int tile = this.phaseTiles[this.phase][0];
        int off = this.offsetBase[this.phase];
        while (tile <= this.phaseTiles[this.phase][1]) {
            this.game.advanceAnim(tile, dt);
            int[] arrn = this.offsets;
            int n = off++;
            arrn[n] = arrn[n] + this.game.moveDx;
            int[] arrn2 = this.offsets;
            int n2 = off++;
            arrn2[n2] = arrn2[n2] + this.game.moveDy;
            ++tile;
        }
        // Time is added after the slots run; with dt 50, phase 0 reaches 5950 after 119 calls,
        // which exceeds 5900, so the 120th call switches to phase 1.
        this.phaseTicks += dt;
        // A press of key code 8192 ends the sequence at once, after which draw paints nothing.
        if (MainCanvas.isPressed(8192)) {
            this.finished = true;
        }
    }

    public final void draw(Graphics g) {
        if (this.finished) {
            return;
        }
        // Phases 0 and 2 fill the screen with one colour and use the sky frames; phases 1 and 3
        // draw the backdrop anchored top-left and use the ground frames.
        if (this.phase == 0) {
            g.setColor(3493451);
            g.fillRect(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
            this.currentFrames = this.skyFrames;
        } else if (this.phase == 1) {
            g.drawImage(this.backdrop, 0, 0, 20);
            // A second copy placed right after the first covers screens that are wider than the
            // image.
            if (GameCanvasBase.screenWidth > this.backdrop.getWidth()) {
                g.drawImage(this.backdrop, this.backdrop.getWidth(), 0, 20);
            }
            this.currentFrames = this.groundFrames;
        } else if (this.phase == 2) {
            g.setColor(3493451);
            g.fillRect(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
            this.currentFrames = this.skyFrames;
        } else if (this.phase == 3) {
            g.drawImage(this.backdrop, 0, 0, 20);
            if (GameCanvasBase.screenWidth > this.backdrop.getWidth()) {
                g.drawImage(this.backdrop, this.backdrop.getWidth(), 0, 20);
            }
            this.currentFrames = this.groundFrames;
        }
        // Each slot draws at its x offset, and at a y measured from the backdrop's top when the
        // backdrop sits on the screen bottom: a 320-high screen and a 200-high backdrop give a
        // base of 120 plus the slot's y offset.
        int tile = this.phaseTiles[this.phase][0];
        int off = this.offsetBase[this.phase];
        while (tile <= this.phaseTiles[this.phase][1]) {
            this.game.drawAnim(g, this.currentFrames, tile, this.offsets[off], GameCanvasBase.screenHeight - this.backdrop.getHeight() + this.offsets[off + 1], 0);
            off += 2;
            ++tile;
        }
    }

    public final boolean isFinished() {
        return this.finished;
    }
}
