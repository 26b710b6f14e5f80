/**
 * Integer math helpers plus a game-data reader whose state sits in MainCanvas static fields:
 * initStream loads a chunk and rewinds the read position, the read methods delegate to MainCanvas,
 * and releaseStream drops the buffer. buildSinTable reads through that stream to fill a 256-step
 * sine table, which sin, cos and their raw forms index with the angle masked to 0 to 255, so
 * angles wrap every 256 units.
 */
public final class TrigUtil {
    private static short[] sinTable;

    public static int approxMagnitude(int x, int y) {
        if (x < 0) x = -x;
        if (y < 0) y = -y;
        int lo, hi;
        if (x < y) { lo = x; hi = y; } else { lo = y; hi = x; }
        // The weights 1007/1024 and 441/1024 approximate the hypotenuse without a square root; for
        // (3, 4), 4*1007 + 3*441 + 512 = 5863, and shifting right by 10 gives 5.
        return hi * 1007 + lo * 441 + 512 >> 10;
    }

    public static int sign(int val) {
        // Bit 31 shifted down and doubled gives 2 for negatives and 0 otherwise, so the result is
        // -1 or 1; zero yields 1.
        return -((val >>> 31 << 1) - 1);
    }

    public static void clearArray(SpriteFrame[] arr) {
        if (arr == null) return;
        for (int i = 0; i < arr.length; i++) {
            arr[i] = null;
        }
    }

    // Game data stream
    public static void initStream(int id) {
        MainCanvas.saveData = ResourceArchive.readChunk(id);
        MainCanvas.saveReadPos = 0;
    }

    public static byte readByte() {
        return MainCanvas.readByte();
    }

    public static short readShort() {
        return MainCanvas.readShort();
    }

    public static int readInt() {
        return MainCanvas.readInt();
    }

    public static void releaseStream() {
        MainCanvas.saveData = null;
    }

    // Sine table (256 entries: quarter-sine mirrored)
    public static void buildSinTable() {
        sinTable = new short[256];
        initStream(5120);
        for (int i = 0; i < 64; i++) {
            short val = readShort();
            sinTable[i] = (short)(val << 4);
            sinTable[i + 128] = (short)(-(val << 4));
        }
        for (int i = 0; i < 64; i++) {
            // Relies on the first loop having filled 0 to 63: entries 64 to 127 mirror them in
            // reverse, and 192 to 255 are their negatives.
            sinTable[i + 64] = sinTable[64 - i - 1];
            sinTable[i + 192] = (short)(-sinTable[64 - i - 1]);
        }
        MainCanvas.saveData = null;
    }

    public static int sin(int angle) {
        return sinTable[angle & 0xFF] * 100 / 100;
    }

    public static int sinRaw(int angle) {
        return sinTable[angle & 0xFF];
    }

    public static int cos(int angle) {
        return sin(angle + 64);
    }

    public static int cosRaw(int angle) {
        return sinRaw(angle + 64);
    }

    public static float sqrt(float v) {
        return (float)Math.sqrt((double)v);
    }

    public static float abs(float v) {
        return Math.abs(v);
    }

    public static String replaceFirst(String str, String target, String replacement) {
        String result = null;
        int idx = str.indexOf(target);
        if (idx != -1) {
            result = new StringBuffer()
                .append(str.substring(0, idx))
                .append(replacement)
                .append(str.substring(idx + target.length()))
                .toString();
        } else {
            result = str;
        }
        return result;
    }
}
