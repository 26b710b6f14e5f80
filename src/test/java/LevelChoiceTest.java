import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 4: levels above the highest unlocked one (record "13313") are locked; an unlocked one shows its best. */
public class LevelChoiceTest {
	@Test
	public void job4LevelChoice() throws Exception {
		final MainCanvas game = Menus.start(new String[] { "Glu-Locale: en" }, Phone.FIRE);
		// The unlock record follows the last level's record. Its first byte, 2, is the highest
		// unlocked level index, so indexes 0-2 are open.
		Phone.writeRecords(MainCanvas.levelSeeds[19] + 1, new byte[] { 2, 0 }); // levels 1-3 unlocked
		// These are six big-endian ints. 0x000145FA = 65536 + 69 * 256 + 250 = 83450 ms, drawn as
		// 1:23:45. The last is 4 * 256 + 210 = 1234.
		Phone.writeRecords(MainCanvas.levelSeeds[0], new byte[] { 0, 1, 69, (byte) 250, 0, 0, 0, 7, 0, 0, 0, 9, 0, 0, 0,
				2, 0, 0, 0, 5, 0, 0, 4, (byte) 210 }); // level 1's best: 83450 ms, fruit 7 of 9, 2 enemies, 5, 1234
		game.requestLoad(); // loading again: the front end reads the records
		assertTrue(Phone.waitState(5, 5000));
		assertTrue(Phone.waitState(1, 30000));
		assertEquals(2, game.selectedLevel);
		assertTrue(Menus.press(Phone.FIRE, 11));
		final MenuScreen hud = Menus.hud();
		assertEquals(2, hud.selectedIndex); // the highest unlocked level first
		assertEquals(Menus.string("en", 96), Menus.text());
		assertTrue(Menus.press(Phone.LEFT, () -> hud.selectedIndex == 0));
		assertEquals("Best time 1:23:45 Fruit 7/9 Enemies 2 LocoRoco 5 Score 1234", Menus.text());
		assertTrue(Menus.press(Phone.RIGHT, () -> hud.selectedIndex == 3));
		assertEquals(Menus.string("en", 95), Menus.text());
		// A locked level has no Select label.
		assertNull(Menus.keys()[0]);
		Phone.press(Phone.FIRE); // a locked level does not start
		assertEquals(1, Phone.state());
		assertTrue(Menus.press(Phone.UP, () -> hud.selectedIndex == 1));
		assertTrue(Menus.press(Phone.FIRE, () -> Phone.state() != 1));
		assertEquals(6, Phone.state()); // level 2: no intro
		assertEquals(1, ((Integer) Phone.get(game, "currentLevel")).intValue());
	}
}
