/*
 * Starts with the multi locale, so the language list (screen 17) comes first, and checks its six
 * names against English ids 88 to 93. Choosing the fourth name sets the static locale to German,
 * and the sound question and the main menu then take their texts from that table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: with Glu-Locale: multi the six languages are listed; the one chosen gives every later text. */
public class LanguageChoiceTest {
	@Test
	public void job1ChosenLanguageGivesEveryText() throws Exception {
		Phone.start(new String[] { "Glu-Locale: multi" });
		assertTrue(Phone.waitState(1, 30000));
		MenuScreen hud = Menus.hud();
		assertEquals(17, hud.getState());
		Object[] names = hud.menu.getObjects();
		assertEquals(6, names.length);
		for (int i = 0; i < 6; i++) {
			assertEquals(Menus.string("en", 88 + i), names[i]);
		}
		// Three presses move the cursor from index 0 to index 3.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		assertTrue(Menus.press(Phone.FIRE, 10)); // Deutsch
		assertEquals("de", Phone.get(MainCanvas.class, "locale"));
		assertEquals(Menus.string("de", 86), Menus.text());
		assertEquals(Menus.string("de", 27), Menus.keys()[0]);
		assertTrue(Menus.press(Phone.FIRE, 2));
		assertEquals(Menus.string("de", 80), Menus.hud().menu.getObjects()[0]);
		assertEquals(Menus.string("de", 25), Menus.keys()[0]);
	}
}
