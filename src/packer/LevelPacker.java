import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Packs a level source (src/main/res/levels/bankNN.txt) into its bank's entries; read back by Stage.
 * One statement a line, '#' starts a comment; coordinates are world pixels (y down):
 * <pre>
 * size COLS ROWS              cells across and down, 240 x 240 each
 * origin X Y                  world position of cell 0,0
 * start X Y                   where the first blob is made
 * goal X Y W H                the goal box (the post stands at its bottom centre)
 * ground RRGGBB fill-y Y      a ground piece filled from its outline down (or up) to the line y = Y;
 * ground RRGGBB fill-x X      or sideways to the line x = X; add "front" to draw it before moving shapes,
 *                              "grid" for a grid piece (GlyphOutline mode 2: a 140 x 40 grid drawn left of and below
 *                              its first point, instead of the fill)
 *   M X Y L X Y C X1 Y1 X2 Y2 X Y ...   its outline (on the following lines): move, line to, cubic curve to;
 *                              every edge is solid on its left side (walk it with the open side on the left);
 *                              each M starts a path, two at most; the first path's fill stops 3 px short of the line
 * fruit X Y                   fruit (counted for the level's fruit total)
 * grow X Y TILT               grow fruit on a stalk (TILT in degrees tilts it when past 13)
 * hint X Y W H TYPE           a hint zone (Hotspot type 1-13)
 * zone X Y W H                 an area that holds a blob inside it (Zone)
 * enemy X Y                   an enemy standing on X Y (Ragdoll)
 * chaser X Y                  an enemy that patrols and chases (Pursuer)
 * spiky X Y                   a spiky thing (Spinner)
 * item X Y                    an item that sticks to a blob (Turret)
 * water X1 Y1 X2 Y2           water, surface at Y1 (ShadowMarker)
 * wheel X Y R SPEED           a turning wheel of radius R (Orb; SPEED signed)
 * dome X Y                    a turning dome (RotatingPolygon), its top about 15 px above X Y
 * mushroom X Y TILT           a mushroom platform (Outline), its cap top 50 px above X Y
 * model X Y TYPE [W H]        a scenery model (WireModel type 0-15; W H for type 12)
 * disc X Y R                  a scenery disc (FadingCircle)
 * tile X Y FRAME FLIP PASS    a tile of sprite set 2066 (FLIP: drawRegion transform; PASS 0 behind, 1 before blobs)
 * track X Y X1 Y1 X2 Y2 X3 Y3 ...   a tube from X Y along cubic curves (Track)
 * lift X GROUND               a lift that launches (Train) on the ground y GROUND
 * lift2 X GROUND TOP          a lift that rises to y TOP (Train2)
 * </pre>
 * Objects belong to the cell their point (a box's centre) lies in.
 */
public class LevelPacker {
	/** Object name, EntityLayer list number (as Stage reads it), number of values. */
	private static final Object[][] OBJECTS = { { "fruit", 1, 2 }, { "grow", 3, 3 }, { "hint", 13, 5 },
			{ "zone", 13, 5 }, { "enemy", 2, 2 }, { "chaser", 6, 2 }, { "spiky", 4, 2 }, { "item", 5, 2 },
			{ "water", 7, 4 }, { "wheel", 8, 4 }, { "dome", 9, 2 }, { "mushroom", 10, 3 }, { "model", 11, 5 },
			{ "disc", 12, 3 }, { "tile", 14, 5 } };

	public static byte[][] entries(File levelSource) throws IOException {
		int cols = 0, rows = 0, fruit = 0;
		int[] origin = new int[2], start = null, goal = null;
		ByteArrayOutputStream groundBytes = new ByteArrayOutputStream();
		int groundCount = 0;
		List<int[]> objects = new ArrayList<>(); // kind, values...
		String[] header = null;
		List<String> path = new ArrayList<>();
		List<String[]> tracks = new ArrayList<>(), lifts = new ArrayList<>();
		List<String> lines = new ArrayList<>(Files.readAllLines(levelSource.toPath()));
		lines.add("end");
		for (String line : lines) {
			int hash = line.indexOf('#');
			String[] t = (hash < 0 ? line : line.substring(0, hash)).trim().split("\\s+");
			if (t[0].isEmpty()) {
				continue;
			}
			if (t[0].length() == 1 && "MLC".contains(t[0])) {
				for (String s : t) {
					path.add(s);
				}
				continue;
			}
			if (header != null) {
				ground(header, path, new DataOutputStream(groundBytes));
				groundCount++;
				header = null;
				path.clear();
			}
			switch (t[0]) {
			case "size":
				cols = Integer.parseInt(t[1]);
				rows = Integer.parseInt(t[2]);
				break;
			case "origin":
				origin = ints(t, 2);
				break;
			case "start":
				start = ints(t, 2);
				break;
			case "goal":
				goal = ints(t, 4);
				break;
			case "ground":
				header = t;
				break;
			case "track":
				tracks.add(t);
				break;
			case "lift":
			case "lift2":
				lifts.add(t);
				break;
			case "end":
				break;
			default:
				int kind = -1;
				for (int i = 0; i < OBJECTS.length; i++) {
					if (OBJECTS[i][0].equals(t[0])) {
						kind = i;
					}
				}
				if (kind < 0) {
					throw new IOException(levelSource + ": unknown statement: " + line);
				}
				int[] v = ints(t, t[0].equals("model") ? t.length - 1 : t[0].equals("zone") ? 4 : (Integer) OBJECTS[kind][2]);
				v = java.util.Arrays.copyOf(v, (Integer) OBJECTS[kind][2]);
				int[] o = new int[v.length + 1];
				o[0] = kind;
				System.arraycopy(v, 0, o, 1, v.length);
				objects.add(o);
				if (kind == 0) {
					fruit++;
				}
			}
		}
		if (start == null || goal == null || cols < 1 || rows < 1) {
			throw new IOException(levelSource + ": size, start and goal are needed");
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(fruit);
		out.writeShort(start[0]);
		out.writeShort(start[1]);
		for (int g : goal) {
			out.writeShort(g);
		}
		out.writeShort(origin[0]);
		out.writeShort(origin[1]);
		out.writeByte(cols);
		out.writeByte(rows);
		out.writeByte(groundCount);
		out.write(groundBytes.toByteArray());
		for (int cell = 0; cell < cols * rows; cell++) {
			for (int list = 1; list <= 14; list++) {
				List<int[]> here = new ArrayList<>();
				int width = 0;
				for (int[] o : objects) {
					int x = o[1], y = o[2];
					if (o[0] == 2 || o[0] == 3) { // a zone by its centre
						x += o[3] / 2;
						y += o[4] / 2;
					} else if (o[0] == 8) { // water by its centre
						x = (x + o[3]) / 2;
						y = (y + o[4]) / 2;
					}
					int col = Math.floorDiv(x - origin[0], 240), row = Math.floorDiv(y - origin[1], 240);
					if (col < 0 || col >= cols || row < 0 || row >= rows) {
						throw new IOException(levelSource + ": outside the cells: " + OBJECTS[o[0]][0] + " " + x + " " + y);
					}
					if ((Integer) OBJECTS[o[0]][1] == list && row * cols + col == cell) {
						here.add(o);
						width = o.length - 1;
					}
				}
				if (here.isEmpty()) {
					continue;
				}
				out.writeByte(list);
				out.writeByte(here.size());
				out.writeByte(width);
				for (int[] o : here) {
					for (int i = 1; i < o.length; i++) {
						out.writeShort(o[i]);
					}
				}
			}
			out.writeByte(0);
		}
		out.writeByte(tracks.size());
		for (String[] t : tracks) {
			int[] v = ints(t, t.length - 1);
			if (v.length < 8 || (v.length - 2) % 6 != 0) {
				throw new IOException(levelSource + ": a track is X Y then curves of 3 points: " + String.join(" ", t));
			}
			out.writeByte((v.length - 2) / 6);
			for (int i = 2; i < v.length; i += 6) {
				out.writeShort(0);
				out.writeShort(v[i - 2]);
				out.writeShort(v[i - 1]);
				for (int k = 0; k < 6; k++) {
					out.writeShort(v[i + k]);
				}
			}
		}
		out.writeByte(lifts.size());
		for (String[] t : lifts) {
			int[] v = ints(t, t.length - 1);
			out.writeByte(t[0].equals("lift") ? 1 : 2);
			out.writeShort(v[0]);
			out.writeShort(v[1]);
			out.writeShort(v.length > 2 ? v[2] : 0);
		}
		return new byte[][] { bytes.toByteArray() };
	}

	private static int[] ints(String[] t, int n) {
		int[] v = new int[n];
		for (int i = 0; i < n; i++) {
			v[i] = Integer.parseInt(t[i + 1]);
		}
		return v;
	}

	/** A GlyphOutline record, as GlyphOutline.load reads it. */
	private static void ground(String[] h, List<String> path, DataOutputStream out) throws IOException {
		int colour = Integer.parseInt(h[1], 16);
		boolean fillY = h[2].equals("fill-y");
		int line = Integer.parseInt(h[3]);
		List<String> options = java.util.Arrays.asList(h).subList(4, h.length);
		boolean front = options.contains("front");
		// each path: its segments as [flags, anchor x, y, c1 x, y, c2 x, y, end x, y, steps]
		List<List<int[]>> lists = new ArrayList<>();
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
		int x = 0, y = 0;
		boolean anchor = false;
		for (int i = 0; i < path.size();) {
			String c = path.get(i++);
			int[] p = new int[c.equals("C") ? 6 : 2];
			for (int k = 0; k < p.length; k++) {
				p[k] = Integer.parseInt(path.get(i++));
			}
			for (int k = 0; k < p.length; k += 2) {
				minX = Math.min(minX, p[k]);
				maxX = Math.max(maxX, p[k]);
				minY = Math.min(minY, p[k + 1]);
				maxY = Math.max(maxY, p[k + 1]);
			}
			if (c.equals("M")) {
				lists.add(new ArrayList<>());
				anchor = true;
			} else {
				int[] s;
				if (c.equals("L")) {
					s = new int[] { x + (p[0] - x) / 3, y + (p[1] - y) / 3, x + (p[0] - x) * 2 / 3, y + (p[1] - y) * 2 / 3,
							p[0], p[1] };
				} else {
					s = p;
				}
				double length = Math.hypot(s[0] - x, s[1] - y) + Math.hypot(s[2] - s[0], s[3] - s[1])
						+ Math.hypot(s[4] - s[2], s[5] - s[3]);
				int steps = c.equals("L") ? 1 : Math.max(1, Math.min(16, (int) (length / 48)));
				lists.get(lists.size() - 1).add(new int[] { anchor ? 0xa0 : 0x20, x, y, s[0], s[1], s[2], s[3], s[4],
						s[5], steps * 2000 });
				anchor = false;
			}
			x = p[p.length - 2];
			y = p[p.length - 1];
		}
		if (lists.isEmpty() || lists.size() > 2 || (fillY ? maxX == minX : maxY == minY)) {
			throw new IOException("ground needs one or two paths along its line: " + String.join(" ", h));
		}
		out.writeByte(front ? 1 : 0);
		out.writeByte((fillY ? 0x10 : 0x08) | (options.contains("grid") ? 0x02 : 0x01));
		int[] bounds = { Math.min(minX, fillY ? minX : line), Math.min(minY, fillY ? line : minY),
				Math.max(maxX, fillY ? maxX : line), Math.max(maxY, fillY ? line : maxY) };
		for (int b : bounds) {
			out.writeShort(b);
		}
		if (fillY) {
			out.writeShort(minX);
			out.writeShort(line);
			out.writeShort(maxX);
			out.writeShort(line);
		} else {
			out.writeShort(line);
			out.writeShort(minY);
			out.writeShort(line);
			out.writeShort(maxY);
		}
		out.writeShort(0);
		out.writeInt(colour);
		out.writeByte(0);
		for (int l = 0; l < 2; l++) {
			List<int[]> segs = l < lists.size() ? lists.get(l) : new ArrayList<>();
			out.writeByte(segs.size());
			for (int[] s : segs) {
				out.writeByte(s[0]);
				if ((s[0] & 0x80) != 0) {
					out.writeShort(s[1]);
					out.writeShort(s[2]);
				}
				for (int k = 3; k < 10; k++) {
					out.writeShort(s[k]);
				}
			}
		}
	}
}
