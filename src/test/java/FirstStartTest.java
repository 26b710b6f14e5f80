import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 2: the first start asks about sound; yes turns the music on; a later start opens on the main menu. */
public class FirstStartTest {
	@Test
	public void job2YesTurnsTheMusicOnAndIsAskedOnce() throws Exception {
		MainCanvas game = Phone.start(new String[] { "Glu-Locale: en" });
		assertTrue(Phone.waitState(1, 30000));
		assertEquals(10, Menus.screen());
		assertEquals("Yes", Menus.keys()[0]);
		assertEquals("No", Menus.keys()[1]);
		assertFalse(game.paused);
		assertTrue(Menus.press(Phone.FIRE, 2));
		assertTrue(game.paused); // the flag that lets applyViewMode queue the music
		assertArrayEquals(new byte[] { 1 }, MainCanvas.readRecords(20));
		// the next start's front end: its loading steps read the records and build the lists
		MenuScreen next = new MenuScreen(game);
		next.preload(1);
		next.preload(2);
		next.setScreen(10);
		assertEquals(2, next.getState());
	}
}
