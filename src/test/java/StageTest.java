import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The level (Stage) as MainCanvas runs it, from the game's start: a test per job, in play order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTest {
	/**
	 * One game serves all the tests. NAME_ASCENDING runs them by the jobNN names, and each starts
	 * where the one before stopped, so renaming one reorders play.
	 */
	static MainCanvas game;

	@BeforeClass
	public static void start() throws Exception {
		game = Phone.start(new String[] { "Glu-Locale: en" });
		assertTrue(Phone.waitState(1, 30000));
	}

	/** Job 1: level 1 is chosen, the intro is skipped, the level appears with the blob resting at the start. */
	@Test
	public void job01ChooseLevel1() throws Exception {
		final MenuScreen menu = (MenuScreen) get(game, "hud");
		assertTrue(press(Phone.FIRE, () -> menu.getState() == 2)); // first start: music on
		assertTrue(press(Phone.FIRE, () -> menu.getState() == 11)); // main menu: play
		assertTrue(press(Phone.FIRE, () -> Phone.state() == 3)); // level 1: the intro
		assertTrue(press(Phone.RIGHT_SOFT, () -> Phone.state() != 3));
		assertTrue(Phone.waitState(2, 30000));
		// Positions are 12-bit fixed point, and >> 12 gives pixels. The blob starts at x 80.
		assertEquals(80, lead().posX >> 12);
		assertTrue(until(() -> lead().posY >> 12 == 390, 3000, false)); // on the ground at y 400
		assertEquals(80, lead().posX >> 12);
		assertTrue(until(() -> screenPixel(120, 200) == 0x8a5a2e, 2000, false)); // the ground under the blob
	}

	/** Job 5: the start is in hint zone 1: the game stops for its text, any key closes it, it does not come back. */
	@Test
	public void job02Hint() throws Exception {
		// At step 3 the hint text is up and the game waits for a key.
		assertTrue(until(() -> (Integer) get(game, "cutsceneStep") == 3, 5000, false));
		Hotspot hint = (Hotspot) get(game, "cutscene");
		assertEquals(1, hint.getType());
		assertEquals(0, MainCanvas.cameraAngle);
		assertTrue(press(Phone.RIGHT, () -> get(game, "cutscene") == null));
		assertTrue(hint.isTriggered());
		// Half a second more shows that the hint is not raised again in the same zone.
		Thread.sleep(500);
		assertNull(get(game, "cutscene"));
		MainCanvas.soundEnabled = false; // hints off from here
	}

	/** Job 2: tilting rolls the blob along the ground, the camera follows; both keys held and let go jump. */
	@Test
	public void job03TiltAndJump() throws Exception {
		game.keyPressed(Phone.RIGHT);
		assertTrue(until(() -> MainCanvas.cameraAngle > 10 && lead().posX >> 12 > 150, 3000, false));
		game.keyReleased(Phone.RIGHT);
		// The camera stays within 20 px of the blob. Adding 2048, half of 4096, rounds posX to the
		// nearest pixel.
		assertEquals(lead().posX + 2048 >> 12, game.cameraX, 20);
		assertTrue(until(() -> MainCanvas.cameraAngle == 0, 2000, false));
		// The blob must be within 2 px of its resting y 390.
		assertEquals(390, lead().posY >> 12, 2); // on the ground, not through it
		game.keyPressed(Phone.LEFT);
		game.keyPressed(Phone.RIGHT);
		// Both keys are held 700 ms together, and the jump comes on their release.
		Thread.sleep(700);
		game.keyReleased(Phone.LEFT);
		game.keyReleased(Phone.RIGHT);
		assertTrue(until(() -> lead().posY >> 12 < 300, 2000, false));
		assertTrue(until(() -> Math.abs((lead().posY >> 12) - 390) < 2, 4000, false)); // down on the ground again
	}

	/** Job 3: fruit is eaten and counted; grow fruit makes the blob grow. */
	@Test
	public void job04Fruit() throws Exception {
		final int eaten = (Integer) get(game, "collectCounter");
		put(lead(), 820, 385);
		assertTrue(until(() -> (Integer) get(game, "collectCounter") == eaten + 1, 2000, false));
		put(lead(), 960, 385);
		assertTrue(until(() -> lead().splitCount == 2, 2000, false));
		assertEquals(12 << 12, lead().size);
		assertEquals(1, get(game, "hitCounter"));
	}

	/** Job 4: fire splits the blob; held again gathers and merges; one outside the live cells gets an arrow, is lost. */
	@Test
	public void job05SplitAndGather() throws Exception {
		// Fire splits the blob into splitCount pieces, here 2.
		assertTrue(press(Phone.FIRE, () -> actors().size() == 2));
		// Held fire gathers the pieces back into one, and splitCount stays 2.
		game.keyPressed(Phone.FIRE);
		assertTrue(until(() -> actors().size() == 1, 6000, false));
		game.keyReleased(Phone.FIRE);
		assertEquals(2, lead().splitCount);
		// A pause between the release and the next split press.
		Thread.sleep(300);
		assertTrue(press(Phone.FIRE, () -> actors().size() == 2));
		final Vehicle piece = (Vehicle) actors().elementAt(1);
		final int[] hits = (int[]) get(game, "arrowHits");
		assertTrue(until(() -> {
			// The piece is put again on each poll, so its own motion does not bring it back into
			// the live cells.
			put(piece, 1600, 410); // right of the live cells, lower than the lead (level with it: no arrow)
			return piece.getState() == 8 && piece.arrowSlot == 2 && hits[2] == 1; // the right edge's arrow, its count
		}, 2000, false));
		assertTrue(until(() -> {
			put(piece, 500, 410); // left of them
			// Another edge gets another arrow slot, counted once.
			return piece.arrowSlot != 2 && hits[piece.arrowSlot] == 1;
		}, 2000, false));
		((int[]) get(game, "arrowTimers"))[piece.arrowSlot] = 20000;
		// The timer raised just before makes the lost piece go, leaving only the lead.
		assertTrue(until(() -> actors().size() == 1, 2000, false));
	}

	/** Job 6: the goal plays the goal sequence and the results; the record is saved, level 2 unlocked and chosen. */
	@Test
	public void job06Goal() throws Exception {
		final int eaten = (Integer) get(game, "collectCounter");
		// The stored fruit total must equal stage.levelId, 11 in level 1.
		final int total = ((Stage) get(game, "stage")).levelId;
		put(lead(), 1815, 400);
		assertTrue(until(() -> (Boolean) get(game, "bossActive"), 2000, false));
		assertTrue(until(() -> Phone.state() == 9, 30000, true));
		MainCanvas.saveData = MainCanvas.readRecords(MainCanvas.levelSeeds[0]);
		MainCanvas.saveReadPos = 0;
		assertTrue(MainCanvas.readInt() > 0); // time
		assertEquals(eaten, MainCanvas.readInt()); // fruit eaten
		assertEquals(total, MainCanvas.readInt()); // of the level's
		assertEquals(11, total);
		// The unlock record's first byte is now 1, level index 1, that is level 2.
		assertEquals(1, MainCanvas.readRecords(MainCanvas.levelSeeds[19] + 1)[0]);
		assertTrue(press(Phone.LEFT_SOFT, () -> Phone.state() != 9));
		assertTrue(Phone.waitState(1, 10000));
		MenuScreen menu = (MenuScreen) get(game, "hud");
		assertEquals(11, menu.getState());
		// The level choice opens on the newly unlocked index 1.
		assertEquals(1, menu.getSelectedLevel());
	}

	/** Job 7: losing every blob shows the game over; retry plays the level again, the menu goes back. */
	@Test
	public void job07GameOver() throws Exception {
		assertTrue(press(Phone.FIRE, () -> Phone.state() != 1)); // level 2
		assertTrue(Phone.waitState(2, 30000));
		// y 800 is below the level. Losing the only blob ends it.
		put(lead(), 100, 800); // below the level
		assertTrue(Phone.waitState(10, 3000));
		assertTrue(press(Phone.LEFT_SOFT, () -> Phone.state() != 10)); // retry
		assertTrue(Phone.waitState(2, 30000));
		// Retry starts the level again with a single blob.
		assertEquals(1, actors().size());
		put(lead(), 100, 800);
		assertTrue(Phone.waitState(10, 3000));
		assertTrue(press(Phone.RIGHT_SOFT, () -> Phone.state() != 10)); // menu
		assertTrue(Phone.waitState(1, 10000));
		assertEquals(2, ((MenuScreen) get(game, "hud")).getState());
	}

	/** Job 8: winning level 20 plays the ending, then the main menu. */
	@Test
	public void job08LastLevel() throws Exception {
		// Index 19 is level 20.
		play(19);
		put(lead(), 665, 420);
		assertTrue(until(() -> Phone.state() == 9, 30000, true));
		assertTrue(press(Phone.LEFT_SOFT, () -> Phone.state() != 9));
		// State 4 is the ending. It must run through to the menu within 60 s of fast frames.
		assertTrue(until(() -> Phone.state() == 4, 10000, false));
		assertTrue(until(() -> Phone.state() == 1, 60000, true));
		assertEquals(2, ((MenuScreen) get(game, "hud")).getState());
	}

	/** Job 10: levels 2-20 each load and are played to their goal by holding right. */
	@Test
	public void job10Levels() throws Exception {
		// Indexes 1-19 are levels 2-20. Each is left once bossActive shows the goal reached, and
		// the next play() takes over from there.
		for (int level = 1; level < 20; level++) {
			play(level);
			game.keyPressed(Phone.RIGHT);
			assertTrue("level " + (level + 1), until(() -> (Boolean) get(game, "bossActive"), 60000, true));
			game.keyReleased(Phone.RIGHT);
		}
	}

	/** Job 11: level 14's grid piece: a blob dropped onto it cracks it, again, then breaks it and falls through. */
	@Test
	public void job11GridPiece() throws Exception {
		play(13);
		// Ground piece 3 of level 14 is the grid. Its state counts the cracks.
		final GlyphOutline grid = ((GlyphOutline[]) get(get(game, "stage"), "ground"))[3];
		put(lead(), 1030, 479); // on the grid: a blob does not stick to it, so one put above it falls
		// The first two drops crack it to states 1 and 2, and the third breaks it.
		for (int state = 1; state <= 2; state++) {
			// The pause lets the blob land before it is lifted again, so each drop counts once.
			Thread.sleep(300);
			put(lead(), 1030, 300);
			final int cracked = state;
			assertTrue(until(() -> grid.state == cracked, 3000, false));
		}
		Thread.sleep(300);
		put(lead(), 1030, 300);
		assertTrue(until(() -> lead().posY >> 12 > 540, 3000, false)); // through it, in the pit below
		// A broken grid is no longer drawn.
		assertTrue(grid.skipDraw);
	}

	/** Starts level index n (0 = level 1) as the level choice does. */
	static void play(int n) throws Exception {
		set(game, "currentLevel", n);
		set(game, "nextState", 6);
		// currentLevel and nextState are set directly, as the level choice would. Loading (6) must
		// begin within 5 s, and the level (2) must follow.
		assertTrue(Phone.waitState(6, 5000));
		assertTrue(until(() -> Phone.state() == 2, 30000, true));
	}

	/** Presses the key until the condition holds (a press shorter than a slow frame is not seen). */
	static boolean press(int key, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 5; i++) {
			Phone.press(key);
			// Each press gets up to 1 s to take effect, five presses at most.
			if (until(condition, 1000, false)) {
				return true;
			}
		}
		return false;
	}

	static Vector actors() throws Exception {
		return (Vector) get(game, "actors");
	}

	static Vehicle lead() throws Exception {
		return (Vehicle) actors().elementAt(0);
	}

	/** Puts a blob at rest at a world point. */
	static void put(Vehicle v, int x, int y) {
		// Zeroed, and prev set equal to pos, so the jump between points is not taken as motion.
		v.velX = v.velY = 0;
		// Pixels become 12-bit fixed point: x 80 becomes 80 * 4096 = 327680.
		v.posX = v.prevX = x << 12;
		v.posY = v.prevY = y << 12;
	}

	/** Waits until the condition holds; fast: the game's frames follow each other without sleeping. */
	static boolean until(Callable<Boolean> condition, long millis, boolean fast) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			// skipSleep lets the game run its next frame without its frame delay. It is set again
			// on every poll.
			if (fast) {
				game.skipSleep = true;
				Thread.yield();
			} else {
				Thread.sleep(10);
			}
		}
		return true;
	}

	/** A pixel of the game's last frame. */
	static int screenPixel(int x, int y) throws Exception {
		int[] rgb = new int[1];
		((Image) get(game, "offscreenBuffer")).getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	static Object get(Object owner, String name) throws Exception {
		return field(owner, name).get(owner);
	}

	static void set(Object owner, String name, Object value) throws Exception {
		field(owner, name).set(owner, value);
	}

	static Field field(Object owner, String name) throws Exception {
		// Walks up from the object's class, so inherited fields such as offscreenBuffer are found.
		// At the top it rethrows the NoSuchFieldException.
		for (Class c = owner.getClass();; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null) {
					throw e;
				}
			}
		}
	}
}
