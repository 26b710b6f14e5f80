import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The level objects as Stage joins them into the levels: each rule met in a level that has the object. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ObjectsTest {
	static MainCanvas game;

	@BeforeClass
	public static void start() throws Exception {
		// StageTest's helpers read StageTest.game, so the same instance is put there.
		game = StageTest.game = Phone.start(new String[] { "Glu-Locale: en" });
		assertTrue(Phone.waitState(1, 30000));
		// With hints on, a hint would stop the game and block the checks below.
		MainCanvas.soundEnabled = false; // no hints
	}

	/** Level 2: a smashed enemy flies off and is counted; the results record the count. */
	@Test
	public void enemySmashedAndCounted() throws Exception {
		StageTest.play(1);
		StageTest.put(lead(), 545, 405);
		assertTrue(StageTest.until(() -> (Integer) StageTest.get(game, "smashCounter") == 1, 5000, false));
		// The smashed enemy was held in the cell at column 2, row 1.
		assertNull(cell(2, 1).ragdolls[0]); // gone from its cell
		StageTest.put(lead(), 1115, 390);
		assertTrue(StageTest.until(() -> Phone.state() == 9, 30000, true));
		// This is the results record of level index 1. Its ints are read in stored order, and the
		// first three are skipped to reach the smash count.
		MainCanvas.saveData = MainCanvas.readRecords(MainCanvas.levelSeeds[1]);
		// readInt reads saveData from saveReadPos, so the position is reset before the first read.
		MainCanvas.saveReadPos = 0;
		MainCanvas.readInt(); // time
		MainCanvas.readInt(); // fruit eaten
		MainCanvas.readInt(); // of the level's
		assertEquals(1, MainCanvas.readInt()); // enemies smashed
		assertTrue(StageTest.press(Phone.LEFT_SOFT, () -> Phone.state() != 9));
		assertTrue(Phone.waitState(1, 10000));
	}

	/** Level 3: a blob that touches the spiky thing loses a grey piece, once per touch. */
	@Test
	public void spinnerSplitsOffAGreyPiece() throws Exception {
		StageTest.play(2);
		StageTest.put(lead(), 820, 426); // grow fruit
		assertTrue(StageTest.until(() -> lead().splitCount == 2, 2000, false));
		StageTest.put(lead(), 960, 484);
		assertTrue(StageTest.until(() -> actors().size() == 2, 2000, false));
		// Sizes are 12-bit fixed point. The lead is 10 while the grey piece is away and 12 once it
		// is back.
		assertEquals(10 << 12, lead().size);
		assertEquals(Vehicle.colorSpecial, ((Vehicle) actors().elementAt(1)).color);
		assertTrue(StageTest.until(() -> actors().size() == 1, 2000, false)); // gathered back
		assertEquals(12 << 12, lead().size);
	}

	/** Level 4: an item touched sticks to the blob and leaves the level's cell; water washes it off. */
	@Test
	public void itemCarriedThenWaterLifts() throws Exception {
		StageTest.play(3);
		StageTest.put(lead(), 130, 350);
		assertTrue(StageTest.until(() -> lead().getAttachments().size() == 1, 2000, false));
		assertNull(cell(0, 1).traps[0]);
		StageTest.put(lead(), 470, 450); // rolling on the floor under the water
		// 1024 is a quarter pixel in the 12-bit fixed point of positions.
		lead().velX = 1024;
		lead().attached = false;
		assertTrue(StageTest.until(() -> lead().posY >> 12 < 432, 3000, false)); // up to its surface at 425
		assertEquals(Boolean.TRUE, StageTest.get(lead(), "slowMode"));
		assertEquals(0, lead().getAttachments().size());
	}

	/** Level 4: a blob that carries four items and bursts keeps one and hands one to each piece. */
	@Test
	public void itemsSharedOnBurst() throws Exception {
		StageTest.play(3);
		StageTest.put(lead(), 130, 350);
		assertTrue(StageTest.until(() -> lead().getAttachments().size() == 1, 2000, false));
		Vector items = lead().getAttachments();
		// The same item is added three more times, so the blob carries four.
		for (int i = 0; i < 3; i++) {
			items.addElement(items.elementAt(0));
		}
		lead().advance(3);
		// Fire bursts the blob into four, and each of the four must hold exactly one item.
		assertTrue(StageTest.press(Phone.FIRE, () -> actors().size() == 4));
		for (int i = 0; i < 4; i++) {
			assertEquals(1, ((Vehicle) actors().elementAt(i)).getAttachments().size());
		}
	}

	/** Level 6: a blob dropped on the lift rides it up and is launched. */
	@Test
	public void liftLaunches() throws Exception {
		StageTest.play(5);
		StageTest.put(lead(), 380, 400);
		// State 6 of the lead is taken as riding the lift.
		assertTrue(StageTest.until(() -> lead().getState() == 6, 2000, false));
		assertTrue(StageTest.until(() -> lead().posY >> 12 < 300, 8000, false));
		assertTrue(StageTest.until(() -> lead().velY > 0, 5000, false)); // flying, then falling
	}

	/** Level 8: the tube takes the blob (split into its pieces) at its entrance and lets them all out at its end. */
	@Test
	public void trackCarriesToItsEnd() throws Exception {
		StageTest.play(7);
		StageTest.put(lead(), 700, 346); // grow fruit at the entrance
		assertTrue(StageTest.until(() -> lead().splitCount == 2, 2000, false));
		StageTest.put(lead(), 720, 350);
		assertTrue(StageTest.until(() -> actors().size() == 2, 2000, false));
		// Every piece must be out of the tube (state 0) and past x 1040.
		assertTrue(StageTest.until(() -> {
			for (int i = 0; i < actors().size(); i++) {
				Vehicle v = (Vehicle) actors().elementAt(i);
				if (v.getState() != 0 || v.posX >> 12 < 1040) {
					return false;
				}
			}
			return true;
		}, 10000, false));
		for (int i = 0; i < actors().size(); i++) {
			assertFalse(((Vehicle) actors().elementAt(i)).shapeChanged); // out of the tube: the face is free again
		}
	}

	/** Level 9: a blob centred on the wheel's axle is pushed out of the wheel. */
	@Test
	public void wheelPushesOut() throws Exception {
		StageTest.play(8);
		StageTest.put(lead(), 250, 418);
		// Cleared so the wheel acts on the blob as on one at rest from the first frame.
		lead().airborne = false;
		assertTrue(StageTest.until(() -> lead().posY >> 12 < 400, 2000, false));
	}

	static EntityLayer cell(int col, int row) throws Exception {
		Stage stage = (Stage) StageTest.get(game, "stage");
		// Cells are row-major: index = row * colCount + col. With 10 columns, cell(2, 1) is 12.
		return ((EntityLayer[]) StageTest.get(stage, "cells"))[row * (Integer) StageTest.get(stage, "colCount") + col];
	}

	static Vector actors() throws Exception {
		return StageTest.actors();
	}

	static Vehicle lead() throws Exception {
		return StageTest.lead();
	}
}
