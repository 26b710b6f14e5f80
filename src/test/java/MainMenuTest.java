import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: the main menu; options toggle music and hints (read back at the next start); help scrolls; exit. */
public class MainMenuTest {
	@Test
	public void job3MainMenu() throws Exception {
		final MainCanvas game = Menus.start(new String[] { "Glu-Locale: de" }, Phone.FIRE);
		Object[] items = Menus.hud().menu.getObjects();
		assertEquals(5, items.length);
		assertEquals(Menus.string("de", 83), items[4]);
		// Item 1 opens the options (screen 3). The cursor starts on item 0, music, which
		// game.paused shows.
		assertTrue(Menus.select(1));
		assertTrue(Menus.press(Phone.FIRE, 3));
		assertTrue(Menus.press(Phone.FIRE, () -> !game.paused)); // music off
		// In the options, item 1 is hints.
		assertTrue(Menus.select(1));
		assertTrue(Menus.press(Phone.FIRE, () -> !MainCanvas.soundEnabled)); // hints off
		// Hints off is stored as the single byte 0 in record 20.
		assertArrayEquals(new byte[] { 0 }, MainCanvas.readRecords(20));
		// Set back to true first, so only preload's read of record 20 can make it false.
		MainCanvas.soundEnabled = true; // a new start: the front end reads the setting back
		new MenuScreen(game).preload(1);
		assertFalse(MainCanvas.soundEnabled);
		assertTrue(Menus.press(Phone.RIGHT_SOFT, 2));
		assertTrue(Menus.select(2));
		assertTrue(Menus.press(Phone.FIRE, 4));
		assertEquals(Menus.string("de", 16), Menus.text());
		final Object help = Phone.get(Menus.hud(), "text");
		// DOWN scrolls the help text by one line.
		assertTrue(Menus.press(Phone.DOWN, () -> ((Integer) Phone.get(help, "scrollOffset")).intValue() == 1));
		String word = "Donaudampfschifffahrtsgesellschaftskapitaen";
		// The 60 px wide panel is narrower than the word, so the word must be split across lines.
		String[] lines = (String[]) Phone.get(new TextPanel(game, MainCanvas.fontSetA, word, 0, 0, 60, 200, 0), "lines");
		assertTrue(lines.length > 1);
		assertEquals(word, String.join("", lines)); // a word wider than the text is broken, no letter lost
		assertTrue(Menus.press(Phone.RIGHT_SOFT, 2));
		assertTrue(Menus.select(4));
		assertTrue(Menus.press(Phone.FIRE, () -> game.stopRequested));
	}

	/** A menu keeps an item of a group numbered before the others, and each item's type. */
	@Test
	public void listMenuItems() {
		ListMenu list = new ListMenu();
		list.reset();
		// The second argument orders the items and the fourth is the type, so "a" (2) comes before
		// "b" (3) though added later.
		list.addItem("b", 3, 0, 4);
		list.addItem("a", 2, 0, 0);
		list.build();
		assertArrayEquals(new Object[] { "a", "b" }, list.items);
		assertArrayEquals(new int[] { 0, 4 }, list.getAllItemTypes());
	}
}
