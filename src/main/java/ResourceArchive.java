/*
 * Loads resources from packed archive files named /RP followed by a bank number. An id splits into
 * a bank (id >> 10) and a chunk index (its low 10 bits). Selecting a bank reads the file's size
 * table, per-chunk flags and one data block, and a chunk's offset is the sum of the sizes before
 * it. Sprite sets are decoded from a column-wise field table together with an image chunk, and an
 * image can have a byte buffer swapped into its data while it is decoded. All state is static, so
 * only one bank is held at a time.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class ResourceArchive {
    private static int bank = -1;
    /**
     * Byte length of each chunk in the current bank, indexed by the low 10 bits of an id.
     */
    static int[] chunkSizes;
    private static byte[] data;
    protected static byte[] chunkFlags;
    private static boolean[] bitFlags;
    private static int readPos;
    private static ResourceArchive instance;
    private static StringBuffer pathBuilder = new StringBuffer(8);

    private ResourceArchive() {
    }

    public static SpriteFrame[] loadSprites(int id) {
        return decodeSprites(id, null);
    }

    public static SpriteFrame[] decodeSprites(int id, byte[] swapBuf) {
        SpriteFrame[] result;
        try {
            DataInputStream in = openStream(id);
            // The header holds the image chunk's id, a skipped byte, a length from which 4 is
            // taken for the field table, a flag word, and a count whose low 12 bits give the
            // number of sprites.
            char imgId = in.readChar();
            in.readByte();
            byte[] blob = new byte[in.readShort() - 4];
            char f = in.readChar();
            char frameCount = in.readChar();
            in.readFully(blob);
            if (bitFlags == null) {
                bitFlags = new boolean[17];
            }
            int spriteCount = frameCount & 0xFFF;
            for (int i = 0; i < 16; ++i) {
                // A clear bit means on: bits 0 to 2 switch the three field groups on, and the
                // per-field width bits are read from bit 5 upward.
                bitFlags[i] = (f >> i & 1) == 0;
            }
            // byte width of each of the 10 fields: 0 (absent), 1 or 2
            int bitPos = 5;
            int idx = 0;
            int[] util = new int[10];
            // Group 0 holds 2 fields and groups 1 and 2 hold 4 each; every field of an absent
            // group gets width 0 and reads as 0.
            for (int group = 0; group < 3; ++group) {
                int nFields = group != 0 ? 4 : 2;
                for (int j = 0; j < nFields; ++j) {
                    util[idx++] = bitFlags[group] ? (bitFlags[bitPos++] ? 2 : 1) : 0;
                }
            }
            Image image = createImage(imgId, swapBuf);
            short[] row = new short[10];
            SpriteFrame[] result2 = new SpriteFrame[spriteCount];
            int fi = 0;
            while (fi < spriteCount) {
                result2[fi] = new SpriteFrame(image);
                int dataPos = 0;
                int fj = 0;
                while (fj < row.length) {
                    int fieldBytes;
                    int value = 0;
                    if ((fieldBytes = util[fj] - 1) >= 0) {
                        // Each field is stored as a column across all sprites. Sprite fi reads at
                        // the column start plus fi times the width, and the next column begins
                        // after the remaining sprites: with 3 sprites and 1-byte fields, sprite 1
                        // reads at start+1 and the next column begins at start+3.
                        int p = dataPos + (fi << fieldBytes);
                        if (fieldBytes == 0) {
                            byte b = blob[p];
                            // One-byte fields 0, 1, 6 and 7 are signed and the others unsigned;
                            // two-byte fields are big-endian and are stored as signed shorts.
                            value = fj > 1 && fj != 6 && fj != 7 ? (b & 0xFF) : b;
                        } else {
                            value = blob[p] << 8 & 0xFF00 | blob[p + 1] & 0xFF;
                        }
                        dataPos = p + (spriteCount - fi << fieldBytes);
                    }
                    row[fj] = (short)value;
                    ++fj;
                }
                SpriteFrame sp = result2[fi];
                short[] values = row;
                sp.offsetX = values[0];
                sp.offsetY = values[1];
                sp.regionX = values[2];
                sp.regionY = values[3];
                sp.regionWidth = values[4];
                sp.regionHeight = values[5];
                sp.anchorX = values[6];
                sp.anchorY = values[7];
                sp.rotation = values[8];
                sp.flags = values[9];
                ++fi;
            }
            result = result2;
        }
        catch (Exception e) {
            // Any read error gives null rather than a partial array.
            result = null;
        }
        return result;
    }

    public static Image loadImage(int id) {
        return createImage(id, null);
    }

    private static Image createImage(int id, byte[] swapBuf) {
        Image result = null;
        ResourceArchive.selectBank(id);
        int index = id & 0x3FF;
        int offset = ResourceArchive.chunkOffset(index);
        // The buffer is swapped in, the image is decoded, and the same swap is repeated to undo
        // it, so the archive bytes and the caller's buffer end up as they were.
        ResourceArchive.swapChunk(data, offset, swapBuf);
        result = Image.createImage(data, offset, chunkSizes[index]);
        ResourceArchive.swapChunk(data, offset, swapBuf);
        return result;
    }

    private static void swapChunk(byte[] data, int offset, byte[] swapBuf) {
        if (swapBuf != null) {
            // Skips the 8-byte PNG signature and walks length/type headers; readPos ends just past
            // the header of the first matching chunk.
            DataInputStream in = ResourceArchive.wrapStream(data, offset, data.length - offset);
            try {
                in.skip(8L);
                readPos = 8;
                while (true) {
                    int chunkSize = in.readInt();
                    int type = in.readInt();
                    readPos += 8;
                    // PNG chunk types PLTE and IEND
                    if (1347179589 == type || 1229278788 == type) break;
                    // Skips the chunk's data and its 4-byte CRC.
                    in.skip(chunkSize + 4);
                    readPos += chunkSize + 4;
                }
                int i2 = 0;
                int p = offset + readPos;
                // Exchanges swapBuf.length bytes in place, so running it twice restores both
                // arrays.
                while (i2 < swapBuf.length) {
                    byte tmp = data[p];
                    data[p++] = swapBuf[i2];
                    swapBuf[i2++] = tmp;
                }
            }
            catch (Exception exception) {
            }
        }
    }

    public static byte[] readChunk(int id) {
        ResourceArchive.selectBank(id);
        int index = id & 0x3FF;
        byte[] result = new byte[chunkSizes[index]];
        System.arraycopy(data, ResourceArchive.chunkOffset(index), result, 0, result.length);
        return result;
    }

    public static DataInputStream openStream(int id) {
        ResourceArchive.selectBank(id);
        int index = id & 0x3FF;
        return ResourceArchive.wrapStream(data, ResourceArchive.chunkOffset(index), chunkSizes[index]);
    }

    private static int chunkOffset(int index) {
        int offset = 0;
        // Sums the sizes of all earlier chunks, so index 2 starts at size0 + size1.
        while (--index >= 0) {
            offset += chunkSizes[index];
        }
        return offset;
    }

    private static void selectBank(int id) {
        int newBank = id >> 10;
        // Bank 0 never triggers a load, and a request for the bank already held keeps it.
        if (newBank == 0 || newBank == bank) {
            return;
        }
        // Clears the old bank before reading the new file; if the read fails, the tables stay null
        // but bank is still set to the new number.
        ResourceArchive.loadIndex(null);
        if (newBank > 0) {
            try {
                DataInputStream rpStream;
                StringBuffer path = pathBuilder;
                path.setLength(0);
                path.append('/');
                path.append("RP");
                path.append(newBank);
                String rpPath = path.toString();
                if (instance == null) {
                    instance = new ResourceArchive();
                }
                Class cls = instance.getClass();
                ResourceArchive.loadIndex(rpStream = new DataInputStream(cls.getResourceAsStream(rpPath)));
                rpStream.close();
            }
            catch (Exception exception) {
            }
        }
        bank = newBank;
    }

    private static boolean loadIndex(DataInputStream rpStream) {
        chunkSizes = null;
        chunkFlags = null;
        data = null;
        if (rpStream == null) {
            bank = -1;
            return false;
        }
        bank = 0;
        boolean ok;
        try {
            // entry sizes are stored 2 or 4 bytes wide
            int sizeLen = 1 + (rpStream.read() & 1) << 1;
            char count = rpStream.readChar();
            byte[] uids = new byte[sizeLen * count];
            rpStream.readFully(uids);
            chunkSizes = new int[count];
            int p = 0;
            int i = 0;
            while (i < count) {
                int n = sizeLen - 1;
                while (n >= 0) {
                    // Sizes are big-endian, so the first byte read lands in the highest position.
                    ResourceArchive.chunkSizes[i] |= (0xFF & uids[p++]) << (n << 3);
                    --n;
                }
                ++i;
            }
            chunkFlags = new byte[count];
            rpStream.readFully(chunkFlags);
            // The data block follows, preceded by its own 4-byte length.
            data = new byte[rpStream.readInt()];
            rpStream.readFully(data);
            ok = true;
        }
        catch (Exception exception) {
            ok = false;
        }
        return ok;
    }

    private static DataInputStream wrapStream(byte[] data, int offset, int length) {
        return new DataInputStream(new ByteArrayInputStream(data, offset, length));
    }
}
