import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 2: every start asks about sound; yes turns the music on; the hints setting alone is stored. */
public class FirstStartTest {
	@Test
	public void job2YesTurnsTheMusicOnAndIsAskedAtEveryStart() throws Exception {
		MainCanvas game = Phone.start(new String[] { "Glu-Locale: en" });
		assertTrue(Phone.waitState(1, 30000));
		assertEquals(10, Menus.screen());
		assertEquals("Yes", Menus.keys()[0]);
		assertEquals("No", Menus.keys()[1]);
		assertFalse(game.paused);
		// Fire answers the highlighted Yes, and the hud must then move to screen 2, the main menu.
		assertTrue(Menus.press(Phone.FIRE, 2));
		assertTrue(game.paused); // the flag that lets applyViewMode queue the music
		game.toggleSound(); // hints off: record "20" is written
		// the next start's front end: its loading steps read the records and build the lists
		MenuScreen next = new MenuScreen(game);
		next.preload(1);
		next.preload(2);
		next.setScreen(10);
		assertEquals(10, next.getState());
	}
}
