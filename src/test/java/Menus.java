import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

/** What the front end (MenuScreen) shows, read from the running game; the string tables from src/main/res. */
final class Menus {
	static MainCanvas game() {
		return MainCanvas.instance;
	}

	static MenuScreen hud() throws Exception {
		return (MenuScreen) Phone.get(MainCanvas.instance, "hud");
	}

	/** The hud's screen id, -1 without a hud. */
	static int screen() throws Exception {
		MenuScreen hud = hud();
		return hud == null ? -1 : hud.getState();
	}

	/** Presses the key until the condition holds (a press during a slow frame is not seen). */
	static boolean press(int key, Callable<Boolean> condition) throws Exception {
		// The condition is checked before each press, so one already true costs no press. There
		// are five presses at most.
		for (int i = 0; i < 5 && !condition.call(); i++) {
			Phone.press(key);
		}
		return condition.call();
	}

	static boolean press(int key, final int screen) throws Exception {
		return press(key, () -> screen() == screen);
	}

	/** Moves the list's cursor to the item. */
	static boolean select(int item) throws Exception {
		ListMenu menu = hud().menu;
		// The cursor is stepped toward the item, ten presses at most.
		for (int i = 0; i < 10 && menu.selectedIndex != item; i++) {
			Phone.press(menu.selectedIndex < item ? Phone.DOWN : Phone.UP);
		}
		return menu.selectedIndex == item;
	}

	/** Starts the game with these JAD lines, waits for the menu and answers the first-start question. */
	static MainCanvas start(String[] jad, int answer) throws Exception {
		Phone.start(jad);
		// The answer key must bring the hud to screen 2, the main menu.
		if (!Phone.waitState(1, 30000) || !press(answer, 2)) {
			throw new AssertionError("no main menu");
		}
		return game();
	}

	/** The soft-key labels drawn, left and right. */
	static String[] keys() throws Exception {
		return (String[]) Phone.get(MainCanvas.instance, "softKeyLabels");
	}

	/** The lines of the hud's text panel, joined by spaces. */
	static String text() throws Exception {
		String[] lines = (String[]) Phone.get(Phone.get(hud(), "text"), "lines");
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			// A space joins the lines, as string() turns escaped newlines into spaces, so the two
			// compare equal.
			b.append(i == 0 ? "" : " ").append(lines[i]);
		}
		return b.toString();
	}

	/** String id of the table of a language, newlines as spaces (as text() joins them). */
	static String string(String lang, int id) throws Exception {
		BufferedReader in = new BufferedReader(
				new InputStreamReader(new FileInputStream("src/main/res/strings/" + lang + ".txt"), "UTF-8"));
		// Line n of the file holds string id n, so the first id lines are skipped.
		for (int i = 0; i < id; i++) {
			in.readLine();
		}
		// The table writes a newline as \n and a space as \s. Both become a plain space here.
		String s = in.readLine().replace("\\n", " ").replace("\\s", " ");
		in.close();
		return s;
	}

	/** A pixel of the game's last frame. */
	static int pixel(int x, int y) throws Exception {
		// offscreenBuffer is declared on GameCanvasBase's superclass, and getDeclaredField sees
		// only that exact class.
		Class c = GameCanvasBase.class.getSuperclass();
		java.lang.reflect.Field f = c.getDeclaredField("offscreenBuffer");
		f.setAccessible(true);
		int[] rgb = new int[1];
		((Image) f.get(MainCanvas.instance)).getRGB(rgb, 0, 1, x, y, 1, 1);
		// Alpha is dropped, so results compare with 0xRRGGBB literals.
		return rgb[0] & 0xFFFFFF;
	}
}
