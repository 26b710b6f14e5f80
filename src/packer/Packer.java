import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Packs the resource banks /RP1 ... /RP29 and /loco.png from the readable sources in src/main/res
 * (args: that directory, the classes directory). Bank n holds the ids n*1024 ... n*1024+1023.
 * <p>
 * strings/en.txt, fr, it, de, es, pt become the string tables 1046-1051 (a line per id from 0; "\n" a newline,
 * "\s" a space). levels/bankNN.txt become level bank NN through LevelPacker.entries. Every other resource is one
 * file &lt;id&gt;.txt ('#' starts a comment) whose first line names its kind; a file named otherwise (loco.txt) is
 * an image written to the jar root as /&lt;name&gt;.png. Colours are RRGGBB.
 * <pre>
 * sprites COLOUR              sprite set; its image (one flat colour, palette-indexed) takes the first free id
 *   frame X Y W H [*N]        after the highest id described in the bank; each frame: drawing offset and size, N times
 * anims                       anim block
 *   anim PLAYS                next animation; it runs PLAYS times (1-31) then holds its last frame; -1 loops forever
 *   frame MS [pos=X,Y] PART.. a frame shown MS ms (&gt; 0); pos = its position (read as moveDx/moveDy);
 *                             PART = SPRITE[@X,Y][h][v]: a frame of the set it is drawn with, offset, flipped
 * font SIZE INK OUTLINE [digits] [middle]   font set: glyphs of the TrueType font FONT at SIZE px for every
 *                             character of the string tables (digits: 0-9 and ':' only); middle: glyphs centred
 *                             on the y they are drawn at (font height 0)
 * text SIZE INK OUTLINE WORDS sprite set of one frame: WORDS drawn in that font
 * image COLOUR W H            a flat-colour image
 * image text SIZE INK OUTLINE WORDS   an image of WORDS
 * swap TARGET COLOUR..        palette swap for the set or image TARGET: its new colours (text: INK OUTLINE)
 * sine                        the sine table (64 shorts, a quarter wave of 256 steps, 8-bit)
 * midi BPM PROGRAM NOTE..     music (entry flag 0): a MIDI tune, NOTE = C4, F#5, ... or - (a rest), a beat each
 * </pre>
 */
public class Packer {
	static final String FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf";
	static final String[] LANGS = { "en", "fr", "it", "de", "es", "pt" };

	/** id -> entry bytes; id -> entry flag. */
	static final TreeMap<Integer, byte[]> out = new TreeMap<>();
	static final Map<Integer, String[]> desc = new TreeMap<>();
	/** palette layouts of images, by the id of the set or image described: colours are rebuilt for a swap. */
	static final Map<Integer, String[]> palettes = new TreeMap<>();
	static final TreeSet<Integer> used = new TreeSet<>();
	static String charset;

	public static void main(String[] args) throws Exception {
		File res = new File(args[0]);
		File dest = new File(args[1]);
		dest.mkdirs();
		StringBuilder chars = new StringBuilder();
		for (int i = 33; i < 127; i++) {
			chars.append((char) i);
		}
		for (int l = 0; l < LANGS.length; l++) {
			File f = new File(res, "strings/" + LANGS[l] + ".txt");
			if (f.exists()) {
				List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
				out.put(1046 + l, stringTable(lines));
				for (String s : lines) {
					chars.append(unescape(s));
				}
			}
		}
		TreeSet<Character> set = new TreeSet<>();
		for (char c : chars.toString().toCharArray()) {
			if (!Character.isWhitespace(c) && c != 0xA0) {
				set.add(c);
			}
		}
		StringBuilder sb = new StringBuilder();
		for (char c : set) {
			sb.append(c);
		}
		charset = sb.toString();
		Map<String, String[]> named = new TreeMap<>();
		File[] files = res.listFiles();
		Arrays.sort(files);
		for (File f : files) {
			String name = f.getName();
			if (!f.isFile() || !name.endsWith(".txt")) {
				continue;
			}
			List<String> lines = new ArrayList<>();
			for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
				int hash = line.indexOf('#');
				line = (hash >= 0 ? line.substring(0, hash) : line).trim();
				if (line.length() > 0) {
					lines.add(line);
				}
			}
			String base = name.substring(0, name.length() - 4);
			if (base.matches("\\d+")) {
				desc.put(Integer.valueOf(base), lines.toArray(new String[0]));
			} else {
				named.put(base, lines.toArray(new String[0]));
			}
		}
		used.addAll(desc.keySet());
		used.addAll(out.keySet());
		for (int pass = 0; pass < 2; pass++) { // swaps last: they rebuild their target's palette
			for (Map.Entry<Integer, String[]> e : desc.entrySet()) {
				try {
					if (e.getValue()[0].startsWith("swap") == (pass == 1)) {
						build(e.getKey(), e.getValue());
					}
				} catch (Exception x) {
					throw new IOException(new File(res, e.getKey() + ".txt") + ": " + x, x);
				}
			}
		}
		for (Map.Entry<String, String[]> e : named.entrySet()) {
			Object[] img = image(e.getValue()[0].split("\\s+"), 1);
			Files.write(new File(dest, e.getKey() + ".png").toPath(), (byte[]) img[0]);
		}
		TreeMap<Integer, TreeMap<Integer, byte[]>> banks = new TreeMap<>();
		for (Map.Entry<Integer, byte[]> e : out.entrySet()) {
			banks.computeIfAbsent(e.getKey() >> 10, k -> new TreeMap<>()).put(e.getKey() & 0x3FF, e.getValue());
		}
		for (int n = 10; n < 30; n++) {
			File f = new File(res, "levels/bank" + n + ".txt");
			if (f.exists()) {
				byte[][] entries = (byte[][]) Class.forName("LevelPacker").getMethod("entries", File.class)
						.invoke(null, f);
				TreeMap<Integer, byte[]> bank = banks.computeIfAbsent(n, k -> new TreeMap<>());
				for (int i = 0; i < entries.length; i++) {
					if (bank.put(i, entries[i]) != null) {
						throw new IOException("id " + (n * 1024 + i) + " is both a level entry and a description");
					}
				}
			}
		}
		for (Map.Entry<Integer, TreeMap<Integer, byte[]>> e : banks.entrySet()) {
			writeBank(new File(dest, "RP" + e.getKey()), e.getValue());
		}
	}

	/** Bank: flags byte (bit 0: 4-byte sizes), entry count, sizes, a flag byte per entry (0), data length, data. */
	static void writeBank(File file, TreeMap<Integer, byte[]> entries) throws IOException {
		int count = entries.lastKey() + 1;
		int total = 0;
		boolean wide = false;
		for (byte[] b : entries.values()) {
			total += b.length;
			wide |= b.length > 0xFFFF;
		}
		DataOutputStream o = new DataOutputStream(new FileOutputStream(file));
		o.write(wide ? 1 : 0);
		o.writeChar(count);
		for (int i = 0; i < count; i++) {
			byte[] b = entries.get(i);
			int size = b == null ? 0 : b.length;
			if (wide) {
				o.writeInt(size);
			} else {
				o.writeChar(size);
			}
		}
		o.write(new byte[count]);
		o.writeInt(total);
		for (byte[] b : entries.values()) {
			o.write(b);
		}
		o.close();
	}

	static String unescape(String s) {
		return s.replace("\\n", "\n").replace("\\s", " ");
	}

	/** String table: count, then each string as a short length and its UTF-8 bytes. */
	static byte[] stringTable(List<String> lines) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeShort(lines.size());
		for (String s : lines) {
			byte[] u = unescape(s).getBytes(StandardCharsets.UTF_8);
			o.writeShort(u.length);
			o.write(u);
		}
		return b.toByteArray();
	}

	/** The first id after the highest id in use in the bank of id. */
	static int freeId(int id) {
		int n = used.floor((id | 0x3FF)) + 1;
		used.add(n);
		return n;
	}

	static void build(int id, String[] lines) throws Exception {
		String[] w = lines[0].split("\\s+");
		switch (w[0]) {
		case "sprites": {
			List<int[]> frames = new ArrayList<>();
			int iw = 1, ih = 1;
			for (int i = 1; i < lines.length; i++) {
				String[] f = lines[i].split("\\s+");
				int n = f.length > 5 ? Integer.parseInt(f[5].substring(1)) : 1;
				int[] fr = { num(f[1]), num(f[2]), 0, 0, num(f[3]), num(f[4]), 0, 0, 0, 0 };
				iw = Math.max(iw, fr[4]);
				ih = Math.max(ih, fr[5]);
				while (n-- > 0) {
					frames.add(fr);
				}
			}
			int img = freeId(id);
			String[] pal = { w[1] };
			palettes.put(id, pal);
			byte[][] idx = new byte[ih][iw];
			out.put(img, png(idx, colours(pal), null));
			out.put(id, spriteTable(img, frames));
			break;
		}
		case "font":
		case "text": {
			int size = num(w[1]);
			String[] pal = { w[2], w[3] };
			palettes.put(id, pal);
			Object[] sheet = w[0].equals("font") ? fontSheet(size, lines[0].contains(" digits") ? "0123456789:" : charset,
					lines[0].contains(" middle")) : textSheet(size, words(w, 4));
			int img = freeId(id);
			out.put(img, png((byte[][]) sheet[0], textColours(pal), TEXT_ALPHA));
			@SuppressWarnings("unchecked")
			List<int[]> frames = (List<int[]>) sheet[1];
			out.put(id, spriteTable(img, frames));
			break;
		}
		case "image": {
			Object[] img = image(w, 1);
			palettes.put(id, (String[]) img[1]);
			out.put(id, (byte[]) img[0]);
			break;
		}
		case "anims":
			out.put(id, anims(lines));
			break;
		case "sine": {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			for (int i = 0; i < 64; i++) {
				int v = (int) Math.round(256 * Math.sin(i * Math.PI / 128));
				b.write(v >> 8);
				b.write(v);
			}
			out.put(id, b.toByteArray());
			break;
		}
		case "midi":
			out.put(id, midi(w));
			break;
		case "swap":
			out.put(id, swap(w));
			break;
		default:
			throw new IOException(id + ": unknown kind " + w[0]);
		}
	}

	static int num(String s) {
		return Integer.parseInt(s);
	}

	static String words(String[] w, int from) {
		return String.join(" ", Arrays.copyOfRange(w, from, w.length));
	}

	/** image COLOUR W H, or image text SIZE INK OUTLINE WORDS: the PNG and its palette colours. */
	static Object[] image(String[] w, int at) throws Exception {
		if (w[at].equals("text")) {
			String[] pal = { w[at + 2], w[at + 3] };
			Object[] sheet = textSheet(num(w[at + 1]), words(w, at + 4));
			return new Object[] { png((byte[][]) sheet[0], textColours(pal), TEXT_ALPHA), pal };
		}
		String[] pal = { w[at] };
		return new Object[] { png(new byte[num(w[at + 2])][num(w[at + 1])], colours(pal), null), pal };
	}

	/**
	 * Sprite set: image id, a byte, the length of what follows, the field bits (0: all ten fields present and two
	 * bytes wide), the frame count, then the fields column by column (every frame's field 0, then field 1, ...).
	 */
	static byte[] spriteTable(int img, List<int[]> frames) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeChar(img);
		o.write(0);
		o.writeShort(4 + frames.size() * 20);
		o.writeChar(0);
		o.writeChar(frames.size());
		for (int field = 0; field < 10; field++) {
			for (int[] f : frames) {
				o.writeShort(f[field]);
			}
		}
		return b.toByteArray();
	}

	// ---- text: glyph sheets drawn from the TrueType font; palette 0 clear, then 3 alphas x 4 ink shares

	static final int[] TEXT_ALPHA = new int[13];
	static {
		for (int i = 1; i < 13; i++) {
			TEXT_ALPHA[i] = 85 * (1 + (i - 1) / 4);
		}
	}

	static int[] colours(String[] pal) {
		int[] c = new int[pal.length];
		for (int i = 0; i < c.length; i++) {
			c[i] = Integer.parseInt(pal[i], 16);
		}
		return c;
	}

	static int[] textColours(String[] pal) {
		int ink = Integer.parseInt(pal[0], 16), line = Integer.parseInt(pal[1], 16);
		int[] c = new int[13];
		for (int i = 1; i < 13; i++) {
			int share = (i - 1) % 4;
			int rgb = 0;
			for (int s = 0; s < 24; s += 8) {
				rgb |= (((ink >> s & 0xFF) * share + (line >> s & 0xFF) * (3 - share) + 1) / 3) << s;
			}
			c[i] = rgb;
		}
		return c;
	}

	static Font face(int size) throws Exception {
		if (!new File(FONT).exists()) {
			throw new IOException(FONT + " is missing: install Debian's fonts-dejavu-core");
		}
		return Font.createFont(Font.TRUETYPE_FONT, new File(FONT)).deriveFont((float) size);
	}

	/** Draws s with a one-pixel outline; palette indices, baseline at row ascent + 1, origin at column 1. */
	static byte[][] draw(Font font, String s, int width) {
		BufferedImage im = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_GRAY);
		FontMetrics fm = im.createGraphics().getFontMetrics(font);
		int h = fm.getAscent() + fm.getDescent() + 2;
		im = new BufferedImage(width, h, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = im.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setFont(font);
		g.setColor(java.awt.Color.WHITE);
		g.drawString(s, 1, fm.getAscent() + 1);
		byte[][] idx = new byte[h][width];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < width; x++) {
				float ink = (im.getRaster().getSample(x, y, 0)) / 255f, a = ink;
				for (int dy = -1; dy <= 1; dy++) {
					for (int dx = -1; dx <= 1; dx++) {
						if (x + dx >= 0 && x + dx < width && y + dy >= 0 && y + dy < h) {
							a = Math.max(a, im.getRaster().getSample(x + dx, y + dy, 0) / 255f);
						}
					}
				}
				int ai = Math.round(a * 3);
				if (ai > 0) {
					idx[y][x] = (byte) (1 + (ai - 1) * 4 + Math.round(3 * Math.min(1, ink / a)));
				}
			}
		}
		return idx;
	}

	static int[] rows(byte[][] idx) {
		int top = -1, bottom = -1;
		for (int y = 0; y < idx.length; y++) {
			for (byte v : idx[y]) {
				if (v != 0) {
					bottom = y;
					top = top < 0 ? y : top;
				}
			}
		}
		return new int[] { top, bottom };
	}

	/** One frame: the words, cropped to their rows. */
	static Object[] textSheet(int size, String s) throws Exception {
		Font font = face(size);
		FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_GRAY).createGraphics().getFontMetrics(font);
		byte[][] idx = draw(font, s, fm.stringWidth(s) + 2);
		int[] r = rows(idx);
		byte[][] crop = Arrays.copyOfRange(idx, r[0], r[1] + 1);
		List<int[]> frames = new ArrayList<>();
		frames.add(new int[] { 0, 0, 0, 0, crop[0].length, crop.length, 0, 0, 0, 0 });
		return new Object[] { crop, frames };
	}

	/**
	 * Font set: frames 0-3 hold height, baseline, space width and the marker 255 (field 8, the one MainCanvas
	 * reads as the advance); then a frame per glyph sorted by character: the step from the previous character
	 * split over offsetX (high byte) and offsetY (low byte), its drawing offset in anchorX/anchorY, its width
	 * being the advance.
	 */
	static Object[] fontSheet(int size, String chars, boolean middle) throws Exception {
		Font font = face(size);
		FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_GRAY).createGraphics().getFontMetrics(font);
		List<byte[][]> glyphs = new ArrayList<>();
		List<Character> drawn = new ArrayList<>();
		int top = Integer.MAX_VALUE, bottom = 0;
		for (char c : chars.toCharArray()) {
			if (!font.canDisplay(c)) {
				throw new IOException("the font has no glyph for " + c);
			}
			byte[][] g = draw(font, String.valueOf(c), fm.charWidth(c) + 1);
			int[] r = rows(g);
			if (r[0] >= 0) {
				glyphs.add(g);
				drawn.add(c);
				top = Math.min(top, r[0]);
				bottom = Math.max(bottom, r[1]);
			}
		}
		int height = bottom - top + 1;
		int baseline = fm.getAscent() + 1 - top;
		int sheetW = 256, x = 0, y = 0;
		List<int[]> frames = new ArrayList<>();
		frames.add(new int[] { 0, 0, 0, 0, 0, height, 0, 0, middle ? 0 : height, 0 });
		frames.add(new int[] { 0, 0, 0, 0, 0, 0, 0, 0, middle ? baseline - height / 2 : baseline, 0 });
		frames.add(new int[] { 0, 0, 0, 0, 0, 0, 0, 0, fm.charWidth(' ') + 1, 0 });
		frames.add(new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 255, 0 });
		int prev = 0;
		for (int i = 0; i < glyphs.size(); i++) {
			byte[][] g = glyphs.get(i);
			int[] r = rows(g);
			int w = g[0].length;
			if (x + w > sheetW) {
				x = 0;
				y += height;
			}
			int step = drawn.get(i) - prev;
			prev = drawn.get(i);
			frames.add(new int[] { step >> 8, step & 0xFF, x, y + r[0] - top, w, r[1] - r[0] + 1, 0,
					r[0] - top - (middle ? height / 2 : 0), 0, 0 });
			x += w;
		}
		byte[][] sheet = new byte[y + height][sheetW];
		for (int i = 0; i < glyphs.size(); i++) {
			int[] f = frames.get(4 + i);
			byte[][] g = glyphs.get(i);
			for (int row = 0; row < f[5]; row++) {
				System.arraycopy(g[rows(g)[0] + row], 0, sheet[f[3] + row], f[2], f[4]);
			}
		}
		return new Object[] { sheet, frames };
	}

	// ---- PNG: 8-bit palette-indexed; a swap replaces the PLTE data and its CRC, so the swapped image stays valid

	static byte[] png(byte[][] idx, int[] colours, int[] alpha) throws IOException {
		int w = idx[0].length, h = idx.length;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
		ByteArrayOutputStream hdr = new ByteArrayOutputStream();
		DataOutputStream ho = new DataOutputStream(hdr);
		ho.writeInt(w);
		ho.writeInt(h);
		ho.write(new byte[] { 8, 3, 0, 0, 0 });
		chunk(o, "IHDR", hdr.toByteArray());
		chunk(o, "PLTE", plte(colours));
		if (alpha != null) {
			byte[] t = new byte[alpha.length];
			for (int i = 0; i < t.length; i++) {
				t[i] = (byte) alpha[i];
			}
			chunk(o, "tRNS", t);
		}
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (byte[] row : idx) {
			raw.write(0);
			raw.write(row);
		}
		Deflater d = new Deflater(9);
		d.setInput(raw.toByteArray());
		d.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!d.finished()) {
			z.write(buf, 0, d.deflate(buf));
		}
		chunk(o, "IDAT", z.toByteArray());
		chunk(o, "IEND", new byte[0]);
		return b.toByteArray();
	}

	static byte[] plte(int[] colours) {
		byte[] p = new byte[colours.length * 3];
		for (int i = 0; i < colours.length; i++) {
			p[i * 3] = (byte) (colours[i] >> 16);
			p[i * 3 + 1] = (byte) (colours[i] >> 8);
			p[i * 3 + 2] = (byte) colours[i];
		}
		return p;
	}

	static int crc(String type, byte[] data) {
		CRC32 c = new CRC32();
		c.update(type.getBytes(StandardCharsets.ISO_8859_1));
		c.update(data);
		return (int) c.getValue();
	}

	static void chunk(DataOutputStream o, String type, byte[] data) throws IOException {
		o.writeInt(data.length);
		o.writeBytes(type);
		o.write(data);
		o.writeInt(crc(type, data));
	}

	/** swap TARGET COLOUR..: the target's whole PLTE data in the new colours, then that chunk's CRC. */
	static byte[] swap(String[] w) throws IOException {
		String[] pal = palettes.get(num(w[1]));
		if (pal == null || pal.length != w.length - 2) {
			throw new IOException("the target needs " + (pal == null ? "to be a set or image" : pal.length + " colours"));
		}
		String[] swap = Arrays.copyOfRange(w, 2, w.length);
		byte[] p = plte(pal.length == 2 ? textColours(swap) : colours(swap));
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.write(p);
		o.writeInt(crc("PLTE", p));
		return b.toByteArray();
	}

	// ---- anim block (MainCanvas.loadGlyphBlock)

	/** Small unsigned value: a byte below 255, else 255 and a char. */
	static void u(DataOutputStream o, int v) throws IOException {
		if (v < 255) {
			o.write(v);
		} else {
			o.write(255);
			o.writeChar(v);
		}
	}

	/** Small signed value: a byte in -127..127, else -128 and a short. */
	static void s(DataOutputStream o, int v) throws IOException {
		if (v >= -127 && v <= 127) {
			o.write(v);
		} else {
			o.write(-128);
			o.writeShort(v);
		}
	}

	/**
	 * A byte; the animation count; per animation its frame count, then its plays; per frame the index of its
	 * duration, then (three passes) its shape, x, y; the shape count; per shape its part count; the parts' flips
	 * four to a byte; (three passes) each part's sprite frame, x, y; per shape 0 (no boxes); the durations.
	 */
	static byte[] anims(String[] lines) throws IOException {
		List<Integer> plays = new ArrayList<>(), counts = new ArrayList<>();
		List<int[]> frames = new ArrayList<>(); // duration index, shape, x, y
		Map<String, Integer> shapes = new LinkedHashMap<>();
		List<Integer> durations = new ArrayList<>();
		for (int i = 1; i < lines.length; i++) {
			String[] w = lines[i].split("\\s+");
			if (w[0].equals("anim")) {
				plays.add(num(w[1]));
				counts.add(0);
				continue;
			}
			int ms = num(w[1]);
			if (ms <= 0) {
				throw new IOException(lines[i] + ": a duration must be above 0");
			}
			if (!durations.contains(ms)) {
				durations.add(ms);
			}
			int px = 0, py = 0, at = 2;
			if (w.length > 2 && w[2].startsWith("pos=")) {
				String[] p = w[2].substring(4).split(",");
				px = num(p[0]);
				py = num(p[1]);
				at = 3;
			}
			String parts = words(w, at);
			shapes.putIfAbsent(parts, shapes.size());
			frames.add(new int[] { durations.indexOf(ms), shapes.get(parts), px, py });
			counts.set(counts.size() - 1, counts.get(counts.size() - 1) + 1);
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.write(0);
		o.writeChar(plays.size());
		for (int c : counts) {
			u(o, c);
		}
		for (int p : plays) {
			s(o, p);
		}
		for (int k = 0; k < 4; k++) {
			for (int[] f : frames) {
				if (k == 0 || k == 1) {
					u(o, f[k]);
				} else {
					s(o, f[k]);
				}
			}
		}
		o.writeChar(shapes.size());
		List<int[]> parts = new ArrayList<>(); // sprite, x, y, flip
		for (String shape : shapes.keySet()) {
			String[] w = shape.isEmpty() ? new String[0] : shape.split("\\s+");
			u(o, w.length);
			for (String p : w) {
				int flip = (p.endsWith("h") || p.endsWith("hv") ? 2 : 0) | (p.endsWith("v") ? 1 : 0);
				p = p.replaceAll("[hv]+$", "");
				String[] xy = p.contains("@") ? p.substring(p.indexOf('@') + 1).split(",") : new String[] { "0", "0" };
				parts.add(new int[] { num(p.replaceAll("@.*", "")), num(xy[0]), num(xy[1]), flip });
			}
		}
		for (int i = 0; i < parts.size(); i += 4) {
			int v = 0;
			for (int k = 0; k < 4; k++) {
				v = v << 2 | (i + k < parts.size() ? parts.get(i + k)[3] : 0);
			}
			u(o, v);
		}
		for (int k = 0; k < 3; k++) {
			for (int[] p : parts) {
				if (k == 0) {
					u(o, p[0]);
				} else {
					s(o, p[k]);
				}
			}
		}
		for (int i = 0; i < shapes.size(); i++) {
			u(o, 0);
		}
		o.writeChar(durations.size());
		for (int d : durations) {
			u(o, d);
		}
		return b.toByteArray();
	}

	// ---- music

	/** midi BPM PROGRAM NOTE..: a format 0 MIDI file, a beat per note. */
	static byte[] midi(String[] w) throws IOException {
		ByteArrayOutputStream t = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(t);
		int tempo = 60000000 / num(w[1]);
		o.write(new byte[] { 0, (byte) 0xFF, 0x51, 3, (byte) (tempo >> 16), (byte) (tempo >> 8), (byte) tempo });
		o.write(new byte[] { 0, (byte) 0xC0, (byte) num(w[2]) });
		int rest = 0;
		for (int i = 3; i < w.length; i++) {
			if (w[i].equals("-")) {
				rest += 96;
				continue;
			}
			String n = w[i];
			int key = "C D EF G A B".indexOf(n.charAt(0)) + (n.charAt(1) == '#' ? 1 : 0);
			int note = 12 * (n.charAt(n.length() - 1) - '0' + 1) + key;
			delta(o, rest);
			o.write(new byte[] { (byte) 0x90, (byte) note, 100 });
			delta(o, 96);
			o.write(new byte[] { (byte) 0x80, (byte) note, 64 });
			rest = 0;
		}
		delta(o, rest);
		o.write(new byte[] { (byte) 0xFF, 0x2F, 0 });
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream m = new DataOutputStream(b);
		m.writeBytes("MThd");
		m.writeInt(6);
		m.writeShort(0);
		m.writeShort(1);
		m.writeShort(96);
		m.writeBytes("MTrk");
		m.writeInt(t.size());
		m.write(t.toByteArray());
		return b.toByteArray();
	}

	static void delta(DataOutputStream o, int v) throws IOException {
		if (v >= 128) {
			o.write(0x80 | v >> 7);
		}
		o.write(v & 0x7F);
	}
}
