import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Starts the real LocoRocoMIDlet in MicroEmulator without a window, in this JVM (record stores in memory), and
 * drives it by key presses. One start per JVM: surefire forks a fresh JVM for each test class.
 */
public final class Phone {
	/**
	 * These are the key codes the game reads from keyPressed. All are negative.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/** Starts the MIDlet with the built JAD's properties plus the given "Name: value" lines. */
	public static MainCanvas start(String[] jadLines) throws Exception {
		File jad = File.createTempFile("locoroco", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		// These JAD attributes name LocoRocoMIDlet. The test's lines follow, so a property such as
		// Glu-Locale is read from this file.
		out.write("MIDlet-1: LocoRoco,,LocoRocoMIDlet\nMIDlet-Name: LocoRoco\nMIDlet-Vendor: Glu\nMIDlet-Version: 1.0.0\n");
		for (int i = 0; i < jadLines.length; i++) {
			out.write(jadLines[i] + "\n");
		}
		out.close();
		// --usesystemclassloader loads the MIDlet from this JVM's classpath, so the test sees the
		// very static fields the game writes.
		org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "LocoRocoMIDlet", "--propertiesjad",
				jad.getPath() });
		// The canvas appears on the emulator's thread, so the wait lasts up to 10 s. The result is
		// null if it never appears.
		long end = System.currentTimeMillis() + 10000;
		while (MainCanvas.instance == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		return MainCanvas.instance;
	}

	/** MainCanvas's screen state (1 menu, 2 level, 3 intro, 4 ending, 5/6 loading, 9 results, 10 game over). */
	public static int state() throws Exception {
		return ((Integer) get(MainCanvas.instance, "currentState")).intValue();
	}

	/** Waits until MainCanvas reaches the state; true if it did within the time. */
	public static boolean waitState(int state, int millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (state() != state && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		// Checked once more after the loop, so a state reached at the deadline still counts.
		return state() == state;
	}

	/** Presses and releases a key, each held long enough for the game's frame loop to see it. */
	public static void press(int keyCode) throws Exception {
		MainCanvas.instance.keyPressed(keyCode);
		// Both the press and the release are held 150 ms, long enough for the frame loop to see
		// each.
		Thread.sleep(150);
		MainCanvas.instance.keyReleased(keyCode);
		Thread.sleep(150);
	}

	/** Writes a record store as the game does (MainCanvas.writeRecords). */
	public static void writeRecords(int id, byte[] data) throws Exception {
		// writeRecords is private and static, so it is invoked by reflection with a null receiver.
		Method m = MainCanvas.class.getDeclaredMethod("writeRecords", int.class, byte[].class);
		m.setAccessible(true);
		m.invoke(null, id, data);
	}

	/** Reads a field, private ones too, of an object (or of a class, for a static one). */
	public static Object get(Object owner, String name) throws Exception {
		// Only the exact class is searched, not its superclasses. StageTest.field walks those.
		Class c = owner instanceof Class ? (Class) owner : owner.getClass();
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner instanceof Class ? null : owner);
	}
}
