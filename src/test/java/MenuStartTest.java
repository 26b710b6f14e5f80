import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The front end: the real MIDlet leaves loading for the menu (state 1), where the first start asks about sound. */
public class MenuStartTest {
	@Test
	public void loadingLeavesForTheMenu() throws Exception {
		Phone.start(new String[] { "Glu-Locale: en" });
		assertTrue(Phone.waitState(1, 30000));
		// Screen 10 is the sound question. Its text is string 86.
		assertEquals(10, Menus.screen());
		assertEquals(Menus.string("en", 86), Menus.text());
	}
}
