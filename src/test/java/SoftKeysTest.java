/*
 * Checks that a soft key acts only where it has a label. With a null label on the main menu, a
 * locked level or the about screen nothing changes, while Select, Back and Change move between
 * screens or turn the music on. Answering No first leaves the music off.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: the soft keys do what their labels say; a key with no meaning on a screen does nothing. */
public class SoftKeysTest {
	@Test
	public void job7SoftKeys() throws Exception {
		final MainCanvas game = Menus.start(new String[] { "Glu-Locale: en" }, Phone.RIGHT_SOFT); // No
		assertFalse(game.paused); // no music
		assertArrayEquals(new String[] { "Select", null }, Menus.keys());
		// Right soft has no label here; neither it nor LEFT may leave the main menu or stop the
		// game.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.LEFT);
		assertEquals(2, Menus.screen());
		assertFalse(game.stopRequested);
		assertTrue(Menus.press(Phone.LEFT_SOFT, 11)); // Select: play
		assertArrayEquals(new String[] { "Select", "Back" }, Menus.keys());
		final MenuScreen hud = Menus.hud();
		assertTrue(Menus.press(Phone.RIGHT, () -> hud.selectedIndex == 1)); // locked
		assertArrayEquals(new String[] { null, "Back" }, Menus.keys());
		// The locked level clears the left label, so pressing it must not start the level.
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(1, Phone.state());
		assertTrue(Menus.press(Phone.RIGHT_SOFT, 2)); // Back
		assertTrue(Menus.select(1));
		assertTrue(Menus.press(Phone.LEFT_SOFT, 3));
		assertArrayEquals(new String[] { "Change", "Back" }, Menus.keys());
		assertTrue(Menus.press(Phone.LEFT_SOFT, () -> game.paused)); // Change: music on
		assertTrue(Menus.press(Phone.RIGHT_SOFT, 2));
		assertTrue(Menus.select(3));
		assertTrue(Menus.press(Phone.LEFT_SOFT, 5)); // about
		assertArrayEquals(new String[] { null, "Back" }, Menus.keys());
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.LEFT);
		assertEquals(5, Menus.screen());
		assertTrue(Menus.press(Phone.RIGHT_SOFT, 2));
	}
}
