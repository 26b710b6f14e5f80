/*
 * Drives one level through the in-level menu. Right soft after the intro opens it, and the hud
 * shows the game's own menu panel, whose items toggle music and hints, restart, show help and
 * resume. The cheat JAD line lets left soft end the level; the same menu then opens over the
 * results, and quitting from it returns to the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: right soft in a level opens the menu (events to MainCanvas); the same menu over the results. */
public class PauseMenuTest {
	/**
	 * Reads a named flag of the running canvas by reflection; the field must hold a Boolean or the
	 * cast throws.
	 */
	static boolean is(String flag) throws Exception {
		return ((Boolean) Phone.get(MainCanvas.instance, flag)).booleanValue();
	}

	@Test
	public void job5MenuOverTheLevel() throws Exception {
		final MainCanvas game = Menus.start(new String[] { "Glu-Locale: en", "Glu-Cheats-Enable: true" }, Phone.FIRE);
		assertTrue(Menus.press(Phone.FIRE, 11));
		assertTrue(Menus.press(Phone.FIRE, () -> Phone.state() == 3)); // level 1: the intro
		assertTrue(Menus.press(Phone.RIGHT_SOFT, () -> Phone.state() != 3));
		assertTrue(Phone.waitState(2, 30000));
		assertTrue(Menus.press(Phone.RIGHT_SOFT, () -> is("inGame")));
		// The very same object, not just an equal one: the hud draws the canvas's menu panel.
		assertSame(Phone.get(game, "menuPanel"), Menus.hud().menu);
		assertArrayEquals(new String[] { "Select", "Resume" }, Menus.keys());
		assertTrue(Menus.select(3));
		assertTrue(Menus.press(Phone.FIRE, () -> !game.paused)); // music off
		assertTrue(Menus.select(4));
		assertTrue(Menus.press(Phone.FIRE, () -> !MainCanvas.soundEnabled)); // hints off, saved
		assertArrayEquals(new byte[] { 0 }, MainCanvas.readRecords(20));
		assertTrue(Menus.select(2));
		assertTrue(Menus.press(Phone.FIRE, () -> is("inMessage"))); // restart?
		// Left soft confirms the restart; the level reloads through state 6 before play resumes in
		// state 2.
		assertTrue(Menus.press(Phone.LEFT_SOFT, () -> Phone.state() == 6));
		assertTrue(Phone.waitState(2, 30000));
		assertEquals(0L, MainCanvas.elapsedTime); // the time counts from the restart
		assertTrue(Menus.press(Phone.RIGHT_SOFT, () -> is("inGame")));
		assertTrue(Menus.select(1));
		assertTrue(Menus.press(Phone.FIRE, () -> is("inDialog"))); // help
		assertTrue(Menus.press(Phone.RIGHT_SOFT, () -> is("inGame")));
		assertTrue(Menus.press(Phone.RIGHT_SOFT, () -> !is("inGame"))); // resume
		assertTrue(Menus.press(Phone.LEFT_SOFT, () -> is("bossActive"))); // the cheat: the goal
		assertTrue(Menus.press(Phone.LEFT_SOFT, () -> Phone.state() == 9));
		assertTrue(Menus.press(Phone.RIGHT_SOFT, () -> is("inGame")));
		assertEquals("Resume", Menus.hud().menu.getObjects()[0]);
		assertTrue(Menus.select(5));
		assertTrue(Menus.press(Phone.FIRE, () -> is("inMessage"))); // quit?
		assertTrue(Menus.press(Phone.LEFT_SOFT, () -> Phone.state() != 9));
		assertTrue(Phone.waitState(1, 30000));
		assertEquals(2, Menus.screen());
	}
}
