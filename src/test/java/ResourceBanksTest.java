import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.sound.midi.MidiSystem;

import org.junit.BeforeClass;
import org.junit.Test;

/** Each format the packer writes, read back through the game's own readers (the game paused while loading). */
public class ResourceBanksTest {
	static final String[] LOCALES = { "en", "fr", "it", "de", "es", "pt" };
	static final int SLOT = 100;
	static MainCanvas game;

	@BeforeClass
	public static void start() throws Exception {
		game = Phone.start(new String[] { "Glu-Locale: en" });
		// State 5 is loading. The readers are then tested with what loading has already set up,
		// not after the menu.
		assertTrue(Phone.waitState(5, 10000));
		// Once the game thread stops drawing, the calls below do not race the frame loop over the
		// readers' shared state.
		game.hideNotify(); // the game thread stops drawing: the readers' state is ours
		// Gives a frame already under way time to finish.
		Thread.sleep(500);
	}

	/** String tables: all six hold the same ids; UTF-8, newlines and the escaped trailing space come back. */
	@Test
	public void stringTables() throws Exception {
		int count = 0;
		for (int l = 0; l < LOCALES.length; l++) {
			game.setLocale(LOCALES[l]);
			// stringOffsets has one entry more than there are strings (see fontSet's length - 1).
			// Every table must hold the same count.
			int n = ((char[]) Phone.get(game, "stringOffsets")).length;
			assertTrue(n > 80);
			assertTrue(l == 0 || n == count);
			count = n;
		}
		game.setLocale("de");
		// The umlaut (UTF-8), the kept trailing space and a newline inside string 16 must come
		// back as written.
		assertEquals("Zurück", game.getString(24));
		assertEquals("Zeit: ", game.getString(79));
		assertTrue(game.getString(16).indexOf("\nHalte 4 und 6") > 0);
	}

	/** The text font: unpacked once, a glyph for every character of every string, a glyph's width its advance. */
	@Test
	public void fontSet() throws Exception {
		SpriteFrame[] font = ResourceArchive.decodeSprites(6144, ResourceArchive.readChunk(6149));
		// Frame 3's rotation reads 255 as unpacked and 0 after setFontGlyphs. The loop below calls
		// setFontGlyphs again on this same array.
		assertEquals(255, font[3].rotation);
		game.setFontGlyphs(font);
		assertEquals(0, font[3].rotation);
		// Frame 0's rotation holds the font height and frame 2's the space advance (see
		// stringWidth below).
		assertEquals(font[0].rotation, game.getFontHeight());
		assertTrue(game.getFontHeight() > 8 && game.getFontHeight() < 20);
		Method find = MainCanvas.class.getDeclaredMethod("findGlyph", new Class[] { char.class });
		find.setAccessible(true);
		for (int l = 0; l < LOCALES.length; l++) {
			game.setLocale(LOCALES[l]);
			game.setFontGlyphs(font);
			for (int id = 0; id < ((char[]) Phone.get(game, "stringOffsets")).length - 1; id++) {
				String s = game.getString(id);
				for (int i = 0; i < s.length(); i++) {
					// Characters up to ' ' (space, newline) need no glyph.
					assertTrue(s + ": " + s.charAt(i), s.charAt(i) <= ' ' || find.invoke(game, new Object[] { Character.valueOf(s.charAt(i)) }) != null);
				}
			}
		}
		SpriteFrame a = (SpriteFrame) find.invoke(game, new Object[] { Character.valueOf('W') });
		SpriteFrame b = (SpriteFrame) find.invoke(game, new Object[] { Character.valueOf('ä') });
		// "W ä" is W's width plus the space advance plus ä's width, with no extra gap between
		// glyphs.
		assertEquals(a.regionWidth + b.regionWidth + font[2].rotation, game.stringWidth("W ä"));
	}

	/** Palette swaps: the swapped images still decode (the PLTE CRC comes with the swap) and take the new ink. */
	@Test
	public void paletteSwaps() throws Exception {
		// Each pair is a sprite set and a chunk that carries a swapped palette for it.
		int[][] swaps = { { 6144, 6146 }, { 6144, 6147 }, { 6144, 6148 }, { 6144, 6149 }, { 1024, 1040 }, { 1029, 1045 } };
		for (int i = 0; i < swaps.length; i++) {
			byte[] swap = ResourceArchive.readChunk(swaps[i][1]);
			int ink = (swap[36] & 0xFF) << 16 | (swap[37] & 0xFF) << 8 | swap[38] & 0xFF; // palette entry 12: full ink
			SpriteFrame[] set = ResourceArchive.decodeSprites(swaps[i][0], swap);
			assertNotNull(set);
			// Only the last frame of each set is checked.
			SpriteFrame f = set[set.length - 1];
			int[] px = new int[f.regionWidth * f.regionHeight];
			((Image) Phone.get(f, "image")).getRGB(px, 0, f.regionWidth, f.regionX, f.regionY, f.regionWidth, f.regionHeight);
			boolean inked = false;
			for (int p = 0; p < px.length; p++) {
				// getRGB gives ARGB, so the ink must appear fully opaque.
				inked |= px[p] == (0xFF000000 | ink);
			}
			assertTrue(swaps[i][1] + " ink " + Integer.toHexString(ink), inked);
		}
	}

	/** Every animation the code starts exists and draws, frame by frame, from the set it is drawn with. */
	@Test
	public void animsDrawFromTheirSets() throws Exception {
		// Each row is a glyph block, the sprite set it draws from and the number of animations it
		// holds.
		int[][] blocks = { { 2048, 2054, 2 }, { 2049, 2053, 1 }, { 2050, 2059, 3 }, { 2051, 2060, 1 }, { 2052, 2063, 10 },
				{ 3072, 3074, 21 }, { 3073, 3075, 18 }, { 7169, 7171, 6 } };
		Graphics g = Image.createImage(240, 320).getGraphics();
		for (int b = 0; b < blocks.length; b++) {
			// The block is loaded before setAnimEntry refers to it.
			game.loadGlyphBlock(blocks[b][0]);
			SpriteFrame[] set = ResourceArchive.loadSprites(blocks[b][1]);
			for (int a = 0; a < blocks[b][2]; a++) {
				game.setAnimEntry(SLOT, blocks[b][0], a);
				// Each animation is stepped in 20 ms ticks for at most 3 s, or until advanceAnim
				// returns false.
				for (int t = 0; t < 3000; t += 20) {
					game.drawAnim(g, set, SLOT, 120, 160, 0);
					if (!game.advanceAnim(SLOT, 20)) {
						break;
					}
				}
			}
		}
	}

	/** Anim timing: the dialog slides in (3 x 60 ms) and ends, then stays shown and lays its body where the text goes. */
	@Test
	public void dialogAnim() throws Exception {
		game.loadGlyphBlock(7169);
		game.setAnimEntry(SLOT, 7169, 3);
		// Three 60 ms frames make 180 ms, so it still runs after 100 ms and has ended after 200
		// ms.
		assertTrue(game.advanceAnim(SLOT, 100));
		assertFalse(game.advanceAnim(SLOT, 100));
		game.setAnimEntry(SLOT, 7169, 4);
		// Animation 4 stays shown and is still running after 60 s.
		assertTrue(game.advanceAnim(SLOT, 60000));
		Image screen = Image.createImage(240, 320);
		SpriteFrame[] box = ResourceArchive.loadSprites(7171);
		game.drawAnim(screen.getGraphics(), box, SLOT, 0, 320, 0);
		// The text area runs from the bottom of frame 4 to the top of frame 5, both offsets from
		// the anchor at y 320.
		int top = 320 + box[4].offsetY + box[4].regionHeight, bottom = top + box[5].offsetY - box[4].offsetY - box[4].regionHeight;
		// The area must fit the 240x320 screen and hold more than five text lines.
		assertTrue(top > 0 && bottom < 300 && bottom - top > 5 * game.getFontHeight());
		int[] px = new int[1];
		screen.getRGB(px, 0, 1, box[4].offsetX + 1, (top + bottom) / 2, 1, 1);
		// This is one pixel just inside frame 4's left edge, halfway down the area.
		assertEquals(0xFFF4D6, px[0] & 0xFFFFFF);
		game.loadGlyphBlock(3072);
		game.setAnimEntry(SLOT, 3072, 0);
		game.advanceAnim(SLOT, 500);
		assertEquals(3, game.moveDx); // the cloud's second frame stands 3 px further on
	}

	/** Sprite sets hold every frame index the code reads; the screens' images load at their sizes. */
	@Test
	public void spriteSetsAndImages() throws Exception {
		int[][] counts = { { 1031, 5 }, { 2054, 4 }, { 2056, 25 }, { 2057, 1 }, { 2059, 3 }, { 2060, 6 }, { 2061, 9 },
				{ 2062, 2 }, { 2063, 10 }, { 3074, 3 }, { 3075, 4 }, { 4105, 23 }, { 7171, 10 }, { 1030, 1 } };
		for (int i = 0; i < counts.length; i++) {
			assertTrue(counts[i][0] + "", ResourceArchive.loadSprites(counts[i][0]).length >= counts[i][1]);
		}
		SpriteFrame[] bar = ResourceArchive.loadSprites(1031);
		// Frame 0's rotation of the soft-key font (chunk 6147) is that font's height.
		int softKeyFont = ResourceArchive.decodeSprites(6144, ResourceArchive.readChunk(6147))[0].rotation;
		assertTrue(bar[1].regionWidth > 0 && bar[1].regionHeight >= softKeyFont + 2); // the label sits on the bar
		assertEquals(240, ResourceArchive.loadImage(8193).getWidth());
		// /loco.png comes from the jar's resources, not from the archive.
		assertTrue(Image.createImage("/loco.png").getWidth() < 240);
		int[] titles = { 4111, 4113, 4114, 4115, 4116, 4117 };
		for (int i = 0; i < titles.length; i++) {
			assertTrue(ResourceArchive.loadImage(titles[i]).getWidth() < 240);
		}
	}

	/** The sine table: a quarter wave mirrored into 256 steps, 4096 at the peaks. */
	@Test
	public void sineTable() {
		assertEquals(0, TrigUtil.sin(0));
		assertEquals(4096, TrigUtil.sin(64));
		assertEquals(-4096, TrigUtil.sin(192));
		// The 256 steps make sin(32) 45 degrees: 4096 * 0.7071 = 2896, allowed 16 off.
		assertEquals(2896, TrigUtil.sin(32), 16);
	}

	/** Music: SoundPlayer takes each track as MIDI, and each is a MIDI file with notes. */
	@Test
	public void music() throws Exception {
		for (int id = 9216; id <= 9219; id++) {
			// Only slot 0 is loaded, and mimeTypes[0] and soundData[0] describe it.
			MainCanvas.soundPlayer.load(0, id, 1, 0);
			assertEquals("audio/midi", ((String[]) Phone.get(MainCanvas.soundPlayer, "mimeTypes"))[0]);
			byte[] data = ((byte[][]) Phone.get(MainCanvas.soundPlayer, "soundData"))[0];
			// javax.sound.midi parses the bytes, and a positive tick length means the track has
			// events.
			assertTrue(MidiSystem.getSequence(new ByteArrayInputStream(data)).getTickLength() > 0);
		}
	}
}
