import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 6: in demo mode no level past the demo's end can be chosen (limit 2: it ends after level 1); quitting a level
 * shows the end screen, which offers the full game.
 */
public class DemoEndTest {
	@Test
	public void job6DemoEnd() throws Exception {
		final MainCanvas game = Menus.start(new String[] { "Glu-Locale: en", "Glu-Wap-Type: 2", "Glu-Demo-Enabled: true",
				"Glu-Demo-URL: http://localhost/demo", "Glu-Demo-Game-Limit: 2", "Glu-Upsell-Enabled: true",
				"Glu-Upsell-URL: http://localhost/more" }, Phone.FIRE);
		// The upsell item comes fifth, after the first four entries.
		assertEquals(Menus.string("en", 84), Menus.hud().menu.getObjects()[4]); // the upsell item
		// Level index 1 is marked reached. With limit 2, isUnlocked still allows only index 0.
		Phone.writeRecords(MainCanvas.levelSeeds[19] + 1, new byte[] { 1, 0 }); // level 1 won: the demo's end
		game.requestLoad();
		assertTrue(Phone.waitState(5, 5000));
		assertTrue(Phone.waitState(1, 30000));
		assertTrue(Menus.press(Phone.FIRE, 11));
		final MenuScreen hud = Menus.hud();
		assertEquals(1, hud.selectedIndex);
		// Reached but past the demo, the level shows the locked text, and soft key 25 stays
		// hidden.
		assertEquals(Menus.string("en", 95), Menus.text()); // locked in the demo all the same
		assertNull(Menus.keys()[0]);
		Phone.press(Phone.FIRE); // a locked level does not start
		assertEquals(1, Phone.state());
		assertTrue(Menus.press(Phone.LEFT, () -> hud.selectedIndex == 0));
		assertTrue(Menus.press(Phone.FIRE, () -> Phone.state() == 3)); // level 1: the intro
		assertTrue(Menus.press(Phone.RIGHT_SOFT, () -> Phone.state() != 3));
		assertTrue(Phone.waitState(2, 30000));
		assertTrue(Menus.press(Phone.RIGHT_SOFT, () -> (Boolean) Phone.get(game, "inGame")));
		assertTrue(Menus.select(5));
		assertTrue(Menus.press(Phone.FIRE, () -> (Boolean) Phone.get(game, "inMessage"))); // quit?
		assertTrue(Menus.press(Phone.LEFT_SOFT, () -> Phone.state() != 2));
		assertTrue(Phone.waitState(1, 30000));
		assertEquals(21, Menus.screen());
		// Text 102 is added because the reached level, 1, is not below the limit minus one.
		assertEquals(Menus.string("en", 102) + " " + Menus.string("en", 103), Menus.text());
		assertArrayEquals(new String[] { "Full Game", "Back" }, Menus.keys());
		// Fire on the end screen sets action 5. The game then opens the demo URL and stops.
		assertTrue(Menus.press(Phone.FIRE, () -> game.stopRequested)); // the demo URL, then the end
	}
}
