import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 9: with Glu-Cheats-Enable, left soft in a level goes straight to the goal sequence. */
public class CheatTest {
	@Test
	public void job09LeftSoftReachesTheGoal() throws Exception {
		StageTest.game = Phone.start(new String[] { "Glu-Locale: en", "Glu-Cheats-Enable: true" });
		assertTrue(Phone.waitState(1, 30000));
		StageTest.play(1);
		// With cheats on, left soft must first set bossActive. State 9 must then follow within 30
		// seconds.
		assertTrue(StageTest.press(Phone.LEFT_SOFT, () -> (Boolean) StageTest.get(StageTest.game, "bossActive")));
		assertTrue(StageTest.until(() -> Phone.state() == 9, 30000, true));
	}
}
