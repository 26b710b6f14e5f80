import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: in demo mode the limit holds; quitting a level shows the end screen, which offers the full game. */
public class DemoEndTest {
	@Test
	public void job6DemoEnd() throws Exception {
		final MainCanvas game = Menus.start(new String[] { "Glu-Locale: en", "Glu-Wap-Type: 2", "Glu-Demo-Enabled: true",
				"Glu-Demo-URL: http://localhost/demo", "Glu-Demo-Game-Limit: 2", "Glu-Upsell-Enabled: true",
				"Glu-Upsell-URL: http://localhost/more" }, Phone.FIRE);
		assertEquals(Menus.string("en", 84), Menus.hud().menu.getObjects()[4]); // the upsell item
		MainCanvas.writeRecords(MainCanvas.levelSeeds[19] + 1, new byte[] { 5, 0 }); // past the demo's 2 levels
		game.requestLoad();
		assertTrue(Phone.waitState(5, 5000));
		assertTrue(Phone.waitState(1, 30000));
		assertTrue(Menus.press(Phone.FIRE, 11));
		final MenuScreen hud = Menus.hud();
		assertEquals(5, hud.selectedIndex);
		assertEquals(Menus.string("en", 95), Menus.text()); // locked in the demo all the same
		assertNull(Menus.keys()[0]);
		assertTrue(Menus.press(Phone.LEFT, () -> hud.selectedIndex == 1));
		assertTrue(Menus.press(Phone.FIRE, () -> Phone.state() != 1));
		assertTrue(Phone.waitState(2, 30000));
		assertTrue(Menus.press(Phone.RIGHT_SOFT, () -> (Boolean) Phone.get(game, "inGame")));
		assertTrue(Menus.select(5));
		assertTrue(Menus.press(Phone.FIRE, () -> (Boolean) Phone.get(game, "inMessage"))); // quit?
		assertTrue(Menus.press(Phone.LEFT_SOFT, () -> Phone.state() != 2));
		assertTrue(Phone.waitState(1, 30000));
		assertEquals(21, Menus.screen());
		assertEquals(Menus.string("en", 102) + " " + Menus.string("en", 103), Menus.text());
		assertArrayEquals(new String[] { "Full Game", "Back" }, Menus.keys());
		assertTrue(Menus.press(Phone.FIRE, () -> game.stopRequested)); // the demo URL, then the end
	}
}
