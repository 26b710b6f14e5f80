/**
 * Builds drawable data for one glyph outline read from the TrigUtil stream, and draws it through a
 * Camera. load() reads flags, a bounding box, a reference line, a value later passed to setColor,
 * and two lists of cubic segments; each stored segment is split in half at t = 0.5. computeCells()
 * must come next. It samples every half-curve and pairs each sample with its projection onto the
 * reference line to fill drawData with strip records. It also writes one line-piece cell per
 * sample into cellData, with per-cell and whole-glyph boxes, then drops the segment arrays. draw()
 * uses drawData, skips repeated keys and off-screen glyphs, and in mode 2 draws a fixed three-slot
 * grid instead of the strips.
 */
public final class GlyphOutline {
    /**
     * Read as an int in load and passed unchanged to camera.setColor in any draw that gets past
     * the culling checks.
     */
    public int width;
    private byte kind; // 1: reference line follows x, 2: reference line follows y
    private int glyphIndex;
    /**
     * Copied into all three hintModes on every grid draw: 0 gives a solid slot, 1 and 2 give the
     * two triangle patterns, and any other value leaves the slot empty.
     */
    public byte state;
    /**
     * readSegments writes two records per stored segment, so the length is always a multiple of
     * 20; set to null at the end of computeCells.
     */
    public int[] horizontalSegs; // per segment of 10: step count, flag, then 4 cubic control points (x,y)
    public int[] verticalSegs;
    /**
     * Each record's box covers the curve samples and the unshifted reference-line points, and its
     * count is 2 * stepCount + 2.
     */
    public short[] drawData; // [minX,minY,maxX,maxY,count, x,y,x,y...,minX',minY',maxX',maxY',count', x,y,x,y...]
    private int startX, startY, endX, endY; // reference line for kind 1
    /**
     * dy/dx of the kind 1 reference line scaled by 4096, set at the end of load.
     */
    private int slopeA;
    private int altStartX, altStartY, altEndX, altEndY; // reference line for kind 2
    /**
     * dx/dy of the kind 2 reference line scaled by 4096, so that line is projected by y rather
     * than by x.
     */
    private int slopeB;
    /**
     * Box as read from the stream in minX, minY, maxX, maxY order, unlike the minX, maxX, minY,
     * maxY order computeCells writes into the cellData header.
     */
    public int[] bounds;
    public byte mode; // 1 forces cell type 3, 2 draws the grid
    public short[] cellData; // [glyphIndex, minX, maxX, minY, maxY, [x1,y1,x2,y2, minX, maxX, minY, maxY, type], ...]
    /**
     * Starts at -1, so the first draw goes ahead for any other key.
     */
    private int lastKey = -1;
    public int pendingIndex = -1;
    /**
     * Checked only after lastKey is updated, so a skipped draw still uses up its key.
     */
    public boolean skipDraw = false;

    // grid only
    private int[] hintOffsets;
    /**
     * One mode per hintOffsets slot, overwritten from state on every grid draw.
     */
    private int[] hintModes;
    /**
     * Used only for the isOnScreen cull in draw.
     */
    private MainCanvas renderer;

    /**
     * Reads nothing; load and then computeCells must run before draw, which reads cellData and
     * drawData.
     */
    public GlyphOutline(MainCanvas renderer, int glyphIndex) {
        this.glyphIndex = glyphIndex;
        this.renderer = renderer;
    }

    /**
     * The reads run in a fixed order that the stored record must match, including the two values
     * that are read and dropped.
     */
    public final void load() {
        byte flags = TrigUtil.readByte();
        // If both kind bits are set, the 0x8 test runs last, so kind 2 wins; with neither bit set,
        // kind stays 0 and computeCells builds nothing.
        if ((flags & 0x10) != 0) kind = 1;
        if ((flags & 0x8) != 0) kind = 2;
        // Later tests win: 0x1 forces mode 0 over 0x4 (mode 1) and 0x2 (mode 2); with none of
        // these bits set, mode stays 0.
        if ((flags & 0x2) != 0) mode = 2;
        if ((flags & 0x4) != 0) mode = 1;
        if ((flags & 0x1) != 0) mode = 0;

        short minX = TrigUtil.readShort();
        short minY = TrigUtil.readShort();
        short maxX = TrigUtil.readShort();
        short maxY = TrigUtil.readShort();
        bounds = new int[]{minX, minY, maxX, maxY};
        // Only the line for the chosen kind is read, so a kind 0 record carries no line.
        if (kind == 1) {
            startX = TrigUtil.readShort();
            startY = TrigUtil.readShort();
            endX = TrigUtil.readShort();
            endY = TrigUtil.readShort();
        } else if (kind == 2) {
            altStartX = TrigUtil.readShort();
            altStartY = TrigUtil.readShort();
            altEndX = TrigUtil.readShort();
            altEndY = TrigUtil.readShort();
        }
        // This read and the one after width keep the position aligned for the segment lists, even
        // though their values are dropped.
        TrigUtil.readShort(); // unused value
        width = TrigUtil.readInt();
        TrigUtil.readByte(); // unused value
        // The horizontal list comes before the vertical one in the stream, and each starts with
        // its own count byte.
        horizontalSegs = readSegments();
        verticalSegs = readSegments();

        if (mode == 2) {
            // Left x offsets of the three 16-wide grid slots, measured from tileStartX in draw.
            hintOffsets = new int[]{23, 62, 104};
            hintModes = new int[hintOffsets.length];
        }

        // slopes in 12-bit fixed point
        if (kind == 1) {
            // Example: start (0,0) and end (8,4) give (4 << 12) / 8 = 2048, which reads as 2048 /
            // 4096 = 0.5; integer division truncates toward zero.
            slopeA = ((endY - startY) << 12) / (endX - startX);
        } else if (kind == 2) {
            // Same scaling with the axes swapped: the x span shifted by 12 bits, over the y span.
            slopeB = ((altEndX - altStartX) << 12) / (altEndY - altStartY);
        }
    }

    /**
     * The kind 1 and kind 2 branches differ only in which axis is projected onto the reference
     * line and which drawData coordinate gets the offset.
     */
    public final void computeCells() {
        if (kind == 1) {
            int horizontalLength = countSteps(horizontalSegs);
            int verticalLength = countSteps(verticalSegs);
            int horizontalSegCount = horizontalSegs.length / 10;
            int verticalSegCount = verticalSegs.length / 10;

            // index 0 = glyph index, indexes 1-4 = min/max, indexes 5-* = cells of 9
            cellData = new short[5 + (horizontalLength + verticalLength) * 9];
            short[] cellArr = cellData;
            int pos = 0;
            int[] outPos = new int[2];

            // Per record: a 5-short header, 4 shorts for the doubled start point, and 4 shorts per
            // sample; two records with stepCount 2 need 2 * (5 + 4 + 12) = 42.
            drawData = new short[(horizontalLength + verticalLength) * 4 + (horizontalSegCount + verticalSegCount) * 4 + (horizontalSegCount + verticalSegCount) * 5];
            int idx = 0;

            cellArr[pos++] = (short) glyphIndex;
            pos += 4; // leave max bounds blank for later

            // Pass 1 walks the horizontal records and pass 2 the vertical ones, both appending
            // through the same pos and idx cursors.
            for (int segType = 1; segType <= 2; segType++) {
                int seg = 0;
                int segCount = 0;
                int[] segments = null;

                int segStartX = startX, segStartY = startY;
                int exSlopeA = slopeA;
                if (segType == 1) {
                    segments = horizontalSegs;
                    segCount = horizontalSegCount;
                } else if (segType == 2) {
                    segments = verticalSegs;
                    segCount = verticalSegCount;
                }

                short offset = 0;
                if (segType == 1) {
                    offset = -3; // first pass is shifted, except at the line's endpoints
                }

                // Each record is 10 ints: step value, flag, then four control points.
                while (segCount-- > 0) {
                    int steps = segments[seg];
                    int bezierType = segments[seg + 1];
                    int sX1 = segments[seg + 2];
                    int sY1 = segments[seg + 3];

                    // The loop below makes stepCount + 1 samples, matching what countSteps
                    // reserved.
                    int stepCount = stepsFor(steps);
                    int lastX = sX1, lastY = sY1;
                    int monoLastX = sX1, monoLastY = sY1;
                    int monoMinX = sX1, monoMinY = sY1;
                    int monoMaxX = sX1, monoMaxY = sY1;
                    // Remembers where this record's header goes, so it can be written once the
                    // bounds are known.
                    int startIdx = idx;

                    idx += 5; // header is filled in after the loop
                    // The start point is written as both vertices of the first pair, so the strip
                    // opens with a zero-width pair.
                    drawData[idx++] = (short) lastX;
                    drawData[idx++] = (short) lastY;
                    drawData[idx++] = (short) monoLastX;
                    drawData[idx++] = (short) monoLastY;

                    // At i = 0, interpolate returns the start point itself, so each record's first
                    // cell has both ends equal.
                    for (int i = 0; i <= stepCount; i++) {
                        // For stepCount 3 this gives t = 0, 1365, 2730 and 4096.
                        int t = (i << 12) / stepCount;
                        if (i == stepCount) {
                            t = 1 << 12;
                        }
                        interpolate(segments, seg, t, outPos);
                        int x = outPos[0];
                        int y = outPos[1];
                        // Height of the reference line at this x: slope times distance in 12-bit
                        // fixed point, rounded up by adding 0xFFF before the shift; with slope
                        // 2048 and x three past the start, (6144 + 4095) >> 12 = 2.
                        int y2 = (int) (((x - segStartX) * exSlopeA + 0xFFF) >> 12) + segStartY;
                        int px = lastX, py = lastY;

                        // The record box covers both the curve sample and its reference-line
                        // point, but not the offset applied in drawData.
                        monoMinX = Math.min(monoMinX, x);
                        int minY = Math.min(monoMinY, y);
                        monoMaxX = Math.max(monoMaxX, x);
                        int maxY = Math.max(monoMaxY, y);
                        monoMinY = Math.min(minY, y2);
                        monoMaxY = Math.max(maxY, y2);

                        // Cell layout: previous sample, this sample, four box slots filled by the
                        // bounds pass, then the type at offset 8.
                        cellArr[pos] = (short) px;
                        cellArr[pos + 1] = (short) py;
                        cellArr[pos + 2] = (short) x;
                        cellArr[pos + 3] = (short) y;
                        pos += 9; // leave min bounds blank for later

                        // mode 1 forces type 3; otherwise the type is the record's flag, 0 or 1
                        // from readSegments.
                        if (mode == 1) {
                            cellArr[pos - 1] = 3;
                        } else {
                            cellArr[pos - 1] = (short) bezierType;
                        }

                        // Each sample adds a vertex pair: the curve point, then the reference-line
                        // point at the same x.
                        drawData[idx++] = (short) x;
                        drawData[idx++] = (short) y;
                        drawData[idx++] = (short) x;
                        // Points that fall exactly on the line's start or end keep their true
                        // position; every other reference point on this pass is moved by offset.
                        if (y2 == segStartY && x == segStartX) {
                            drawData[idx++] = (short) y2;
                        } else if (y2 == endY && x == endX) {
                            drawData[idx++] = (short) y2;
                        } else {
                            drawData[idx++] = (short) (y2 + offset);
                        }

                        lastX = x;
                        lastY = y;
                    }
                    // The header goes back at startIdx: box first, then the count.
                    drawData[startIdx++] = (short) monoMinX;
                    drawData[startIdx++] = (short) monoMinY;
                    drawData[startIdx++] = (short) monoMaxX;
                    drawData[startIdx++] = (short) monoMaxY;
                    // The count is 2 * (stepCount + 1); draw skips count * 2 + 4 shorts after the
                    // header, which is exactly the doubled start point plus four shorts per
                    // sample.
                    drawData[startIdx] = (short) (((stepCount + 1) << 1));
                    seg += 10;
                }
            }
        } else if (kind == 2) {
            // Mirror of the kind 1 branch, with x and y swapped in the projection and in the
            // vertex pairs.
            int horizontalLength = countSteps(horizontalSegs);
            int verticalLength = countSteps(verticalSegs);
            int horizontalSegCount = horizontalSegs.length / 10;
            int verticalSegCount = verticalSegs.length / 10;

            // index 0 = glyph index, indexes 1-4 = min/max, indexes 5-* = cells of 9
            cellData = new short[5 + (horizontalLength + verticalLength) * 9];
            short[] cellArr = cellData;
            int pos = 0;
            int[] outPos = new int[2];

            drawData = new short[(horizontalLength + verticalLength) * 4 + (horizontalSegCount + verticalSegCount) * 4 + (horizontalSegCount + verticalSegCount) * 5];
            int idx = 0;

            cellArr[pos++] = (short) glyphIndex;
            pos += 4; // leave max bounds blank for later

            for (int segType = 1; segType <= 2; segType++) {
                int seg = 0;
                int segCount = 0;
                int[] segments = null;

                int letterStartX = altStartX, letterStartY = altStartY;
                int alSlopeB = slopeB;
                if (segType == 1) {
                    segments = horizontalSegs;
                    segCount = horizontalSegCount;
                } else if (segType == 2) {
                    segments = verticalSegs;
                    segCount = verticalSegCount;
                }

                short offset = 0;
                if (segType == 1) {
                    offset = -3; // first pass is shifted, except at the line's endpoints
                }

                while (segCount-- > 0) {
                    int steps = segments[seg];
                    int bezierType = segments[seg + 1];
                    int sX1 = segments[seg + 2];
                    int sY1 = segments[seg + 3];

                    int stepCount = stepsFor(steps);
                    int lastX = sX1, lastY = sY1;
                    int monoLastX = sX1, monoLastY = sY1;
                    int monoMinX = sX1, monoMinY = sY1;
                    int monoMaxX = sX1, monoMaxY = sY1;
                    int startIdx = idx;

                    idx += 5; // header is filled in after the loop
                    drawData[idx++] = (short) lastX;
                    drawData[idx++] = (short) lastY;
                    drawData[idx++] = (short) monoLastX;
                    drawData[idx++] = (short) monoLastY;

                    for (int i = 0; i <= stepCount; i++) {
                        int t = (i << 12) / stepCount;
                        if (i == stepCount) {
                            t = 1 << 12;
                        }
                        interpolate(segments, seg, t, outPos);
                        int x = outPos[0];
                        int y = outPos[1];
                        // Reference-line x at this y, rounded up like the kind 1 projection; the
                        // record box is then widened in x only.
                        int x2 = ((y - letterStartY) * alSlopeB + 0xFFF >> 12) + letterStartX;
                        int px = lastX, py = lastY;

                        monoMinX = Math.min(monoMinX, x);
                        monoMinY = Math.min(monoMinY, y);
                        monoMaxX = Math.max(monoMaxX, x);
                        monoMaxY = Math.max(monoMaxY, y);
                        monoMinX = Math.min(monoMinX, x2);
                        monoMaxX = Math.max(monoMaxX, x2);

                        cellArr[pos] = (short) px;
                        cellArr[pos + 1] = (short) py;
                        cellArr[pos + 2] = (short) x;
                        cellArr[pos + 3] = (short) y;
                        pos += 9; // leave min bounds blank for later

                        if (mode == 1) {
                            cellArr[pos - 1] = 3;
                        } else {
                            cellArr[pos - 1] = (short) bezierType;
                        }

                        drawData[idx++] = (short) x;
                        drawData[idx++] = (short) y;
                        // Here the offset moves x, with the same exemption at the line's start and
                        // end points.
                        if (x2 == letterStartX && y == letterStartY) {
                            drawData[idx++] = (short) x2;
                        } else if (x2 == altEndX && y == altEndY) {
                            drawData[idx++] = (short) x2;
                        } else {
                            drawData[idx++] = (short) (x2 + offset);
                        }
                        drawData[idx++] = (short) y;
                        lastX = x;
                        lastY = y;
                    }
                    drawData[startIdx++] = (short) monoMinX;
                    drawData[startIdx++] = (short) monoMinY;
                    drawData[startIdx++] = (short) monoMaxX;
                    drawData[startIdx++] = (short) monoMaxY;
                    drawData[startIdx] = (short) (((stepCount + 1) << 1));
                    seg += 10; // step count, flag and 8 coordinates
                }
            }
        }

        // generate cell bounds
        int newMinX = Integer.MAX_VALUE;
        int newMaxX = Integer.MIN_VALUE;
        int newMinY = Integer.MAX_VALUE;
        int newMaxY = Integer.MIN_VALUE;
        // Cell count from the array size, leaving out the 5-short header.
        int triangleCount = (cellData.length - 5) / 9;
        int cellIdx = 5;
        while (triangleCount-- > 0) {
            int sX1 = cellData[cellIdx];
            int sY1 = cellData[cellIdx + 1];
            int sX2 = cellData[cellIdx + 2];
            int sY2 = cellData[cellIdx + 3];

            cellData[cellIdx + 4] = (short) Math.min(sX1, sX2);
            cellData[cellIdx + 5] = (short) Math.max(sX1, sX2);
            cellData[cellIdx + 6] = (short) Math.min(sY1, sY2);
            cellData[cellIdx + 7] = (short) Math.max(sY1, sY2);

            newMinX = Math.min(newMinX, cellData[cellIdx + 4]);
            newMaxX = Math.max(newMaxX, cellData[cellIdx + 5]);
            newMinY = Math.min(newMinY, cellData[cellIdx + 6]);
            newMaxY = Math.max(newMaxY, cellData[cellIdx + 7]);

            cellIdx += 9;
        }

        // set glyph bounds
        cellData[1] = (short) newMinX;
        cellData[2] = (short) newMaxX;
        cellData[3] = (short) newMinY;
        cellData[4] = (short) newMaxY;

        // Releases the parsed curves, so computeCells cannot run again without another load.
        horizontalSegs = null;
        verticalSegs = null;
    }

    /**
     * Draws the glyph at most once per key; x, y and h are only passed on to the isOnScreen cull.
     */
    public final void draw(Camera camera, int key, int x, int y, int h) {
        if (key == lastKey) {
            return;
        }
        lastKey = key;
        if (skipDraw) {
            return;
        }
        // Culled against the glyph box, reordered to minX, minY, maxX, maxY from the cellData
        // header.
        if (!renderer.isOnScreen(cellData[1], cellData[3], cellData[2], cellData[4], x, y, h)) {
            return;
        }

        camera.setColor(width);
        short[] arr = drawData;

        // grid drawing
        if (mode == 2) {
            // The grid spans the 140 units to the left of the first strip point; scaleX widens
            // each frame piece by one unit on each side so neighbours overlap.
            int shiftX = 140, scaleX = 1;

            // Anchored at the first record's start point, drawData[5] and drawData[6].
            int tileStartX = arr[5] - shiftX;
            short tileStartY = arr[6];
            int tileLengthY = 40;
            // All three slots share the one state value.
            hintModes[0] = state;
            hintModes[1] = state;
            hintModes[2] = state;
            if (arr != null) {
                // draw edges
                // left
                camera.drawTriangles(tileStartX - scaleX, tileStartY, tileStartX - scaleX, tileStartY + tileLengthY, tileStartX + scaleX + hintOffsets[0], tileStartY + tileLengthY);
                camera.drawTriangles(tileStartX - scaleX, tileStartY, tileStartX + scaleX + hintOffsets[0], tileStartY, tileStartX + scaleX + hintOffsets[0], tileStartY + tileLengthY);
                // inner
                for (int i = 0; i < hintOffsets.length - 1; i++) {
                    int innerStartX = tileStartX + hintOffsets[i] + 16;
                    camera.drawTriangles(innerStartX - scaleX, tileStartY, innerStartX - scaleX, tileStartY + tileLengthY, tileStartX + hintOffsets[i + 1] + scaleX, tileStartY + tileLengthY);
                    camera.drawTriangles(innerStartX - scaleX, tileStartY, tileStartX + hintOffsets[i + 1] + scaleX, tileStartY, tileStartX + hintOffsets[i + 1] + scaleX, tileStartY + tileLengthY);
                }
                // right
                int rightInnerStartX = tileStartX + hintOffsets[hintOffsets.length - 1] + 16;
                camera.drawTriangles(rightInnerStartX - scaleX, tileStartY, rightInnerStartX - scaleX, tileStartY + tileLengthY, tileStartX + shiftX + scaleX, tileStartY + tileLengthY);
                camera.drawTriangles(rightInnerStartX - scaleX, tileStartY, tileStartX + shiftX + scaleX, tileStartY, tileStartX + shiftX + scaleX, tileStartY + tileLengthY);

                // draw inners
                for (int i = 0; i < hintOffsets.length; i++) {
                    int sX = tileStartX + hintOffsets[i];
                    int sY = tileStartY;
                    // State 0 fills the slot with two triangles.
                    if (hintModes[i] == 0) {
                        // width = 16
                        camera.drawTriangles(sX, sY, sX, sY + tileLengthY, sX + 16, sY);
                        camera.drawTriangles(sX + 16, sY + tileLengthY, sX, sY + tileLengthY, sX + 16, sY);
                    } else if (hintModes[i] == 1) {
                        // width = 16
                        camera.drawTriangles(sX, sY, sX, sY + 13, sX + 6, sY);
                        camera.drawTriangles(sX + 10, sY + 16, sX, sY + 29, sX, sY + 7);
                        camera.drawTriangles(sX, sY + 25, sX + 11, sY + 34, sX + 7, sY + tileLengthY);
                        camera.drawTriangles(sX, sY + 25, sX, sY + tileLengthY, sX + 7, sY + tileLengthY);
                        camera.drawTriangles(sX + 8, sY, sX + 4, sY + 9, sX + 16, sY + 17);
                        camera.drawTriangles(sX + 8, sY, sX + 16, sY, sX + 16, sY + 17);
                        camera.drawTriangles(sX + 16, sY + 14, sX + 6, sY + 26, sX + 16, sY + 37);
                        camera.drawTriangles(sX + 16, sY + tileLengthY, sX + 8, sY + tileLengthY, sX + 16, sY + 29);
                    } else if (hintModes[i] == 2) {
                        camera.drawTriangles(sX, sY, sX, sY + 9, sX + 4, sY);
                        camera.drawTriangles(sX, sY + 10, sX + 10, sY + 16, sX, sY + 27);
                        camera.drawTriangles(sX, sY + 27, sX + 9, sY + 34, sX + 5, sY + tileLengthY);
                        camera.drawTriangles(sX, sY + 27, sX, sY + tileLengthY, sX + 5, sY + tileLengthY);
                        camera.drawTriangles(sX + 10, sY + tileLengthY, sX + 16, sY + 32, sX + 16, sY + tileLengthY);
                        camera.drawTriangles(sX + 8, sY + 27, sX + 16, sY + 35, sX + 16, sY + 17);
                        camera.drawTriangles(sX + 16, sY + 16, sX + 6, sY + 9, sX + 8, sY);
                        camera.drawTriangles(sX + 16, sY + 16, sX + 16, sY, sX + 8, sY);
                    }
                }
            }
            // Grid mode draws no strips.
            return;
        }
        if (arr != null) {
            int end = drawData.length;
            // each record: 4 bounds, vertex count, then the strip
            for (int i = 0; i < end; ) {
                // The count is read at i + 4 before i moves past the header.
                short triCount = arr[i + 4];
                short temp1 = arr[i++];
                short temp2 = arr[i++];
                short temp3 = arr[i++];
                short temp4 = arr[i++];
                // Skips the count slot so that i points at the first vertex.
                i++;
                // A record whose box fails the camera test is not drawn but is still stepped over.
                if (camera.isVisible(temp1, temp2, temp3, temp4)) {
                    camera.drawStrip(arr, i, triCount);
                }
                // Jumps to the next header; for stepCount 2 the count is 6 and the jump is 16
                // shorts.
                i += (triCount << 1) + 4;
            }
        }
    }

    /**
     * Reads one list of cubic segments and splits each at its midpoint into two 10-int records,
     * halving its step value.
     */
    private static int[] readSegments() {
        // The count is a signed byte, so a list holds at most 127 segments.
        int segments = TrigUtil.readByte();
        int entries = (segments * 2);
        int[] rawReal = new int[entries * 10];

        int outPos = 0;
        int lastX = 0, lastY = 0;
        for (int i = 0; i < segments; i++) {
            int flags = TrigUtil.readByte();
            // Flag bits: 0x80 reads an explicit anchor, 0x40 reads byte deltas instead of absolute
            // shorts, 0x20 sets the record flag to 1.
            boolean skipAnchor = (flags & 0x80) != 0;
            boolean correctionGroup = (flags & 0x40) != 0;
            boolean triStrip = (flags & 0x20) != 0;

            int anchorX, anchorY;
            if (skipAnchor) {
                anchorX = TrigUtil.readShort();
                anchorY = TrigUtil.readShort();
            } else {
                // continue from the previous end point
                anchorX = lastX;
                anchorY = lastY;
            }

            int shpCharX1, shpCharY1;
            int controlX1, controlY1;
            int wwmEndX2, wwmEndY2;
            if (correctionGroup) {
                // Each delta is a signed byte added to the previous point, so the points chain:
                // the second is relative to the first and the end to the second, each step within
                // -128..127.
                shpCharX1 = anchorX + TrigUtil.readByte();
                shpCharY1 = anchorY + TrigUtil.readByte();
                controlX1 = shpCharX1 + TrigUtil.readByte();
                controlY1 = shpCharY1 + TrigUtil.readByte();
                wwmEndX2 = controlX1 + TrigUtil.readByte();
                wwmEndY2 = controlY1 + TrigUtil.readByte();
            } else {
                // Absolute shorts; the anchor is still read or inherited as above.
                shpCharX1 = TrigUtil.readShort();
                shpCharY1 = TrigUtil.readShort();
                controlX1 = TrigUtil.readShort();
                controlY1 = TrigUtil.readShort();
                wwmEndX2 = TrigUtil.readShort();
                wwmEndY2 = TrigUtil.readShort();
            }

            // Halved for each half-curve, then stepsFor turns it into sample slices in units of
            // 1000.
            short steps = TrigUtil.readShort();

            int scX1 = anchorX;
            int scY1 = anchorY;
            int scX2 = shpCharX1;
            int scY2 = shpCharY1;
            int scX3 = controlX1;
            int scY3 = controlY1;
            int scX4 = wwmEndX2;
            int scY4 = wwmEndY2;

            // split the cubic curve in half by repeated midpoints
            int kcx1 = (scX1 * (1 << 11) + scX2 * (1 << 11) + 0x800) >> 12;
            int kcy1 = (scY1 * (1 << 11) + scY2 * (1 << 11) + 0x800) >> 12;
            int kcx2 = (scX2 * (1 << 11) + scX3 * (1 << 11) + 0x800) >> 12;
            int kcy2 = (scY2 * (1 << 11) + scY3 * (1 << 11) + 0x800) >> 12;
            int kcx3 = (scX3 * (1 << 11) + scX4 * (1 << 11) + 0x800) >> 12;
            int kcy3 = (scY3 * (1 << 11) + scY4 * (1 << 11) + 0x800) >> 12;
            int ab1x = (kcx1 * (1 << 11) + kcx2 * (1 << 11) + 0x800) >> 12;
            int ab1y = (kcy1 * (1 << 11) + kcy2 * (1 << 11) + 0x800) >> 12;
            int ab2x = (kcx2 * (1 << 11) + kcx3 * (1 << 11) + 0x800) >> 12;
            int ab2y = (kcy2 * (1 << 11) + kcy3 * (1 << 11) + 0x800) >> 12;
            // cx1, cy1 is the curve point at t = 0.5, shared as the end of the first half and the
            // start of the second.
            int cx1 = (ab1x * (1 << 11) + ab2x * (1 << 11) + 0x800) >> 12;
            int cy1 = (ab1y * (1 << 11) + ab2y * (1 << 11) + 0x800) >> 12;

            // compute subdivided curve
            rawReal[outPos] = steps / 2;
            if (triStrip) {
                rawReal[outPos + 1] = 1;
            } else {
                rawReal[outPos + 1] = 0;
            }
            rawReal[outPos + 2] = scX1;
            rawReal[outPos + 3] = scY1;
            rawReal[outPos + 4] = kcx1;
            rawReal[outPos + 5] = kcy1;
            rawReal[outPos + 6] = ab1x;
            rawReal[outPos + 7] = ab1y;
            rawReal[outPos + 8] = cx1;
            rawReal[outPos + 9] = cy1;
            outPos += 10;
            rawReal[outPos] = steps / 2;
            if (triStrip) {
                rawReal[outPos + 1] = 1;
            } else {
                rawReal[outPos + 1] = 0;
            }
            // The second half runs from the centre to the original end point.
            rawReal[outPos + 2] = cx1;
            rawReal[outPos + 3] = cy1;
            rawReal[outPos + 4] = ab2x;
            rawReal[outPos + 5] = ab2y;
            rawReal[outPos + 6] = kcx3;
            rawReal[outPos + 7] = kcy3;
            rawReal[outPos + 8] = scX4;
            rawReal[outPos + 9] = scY4;
            outPos += 10;

            // The original end point, not a rounded one, so a segment that inherits it joins
            // exactly.
            lastX = scX4;
            lastY = scY4;
        }
        return rawReal;
    }

    // cubic bezier point at t in 12-bit fixed point
    private static void interpolate(int[] arr, int off, int t, int[] outPos) {
        // The ends return the stored control points exactly, which keeps neighbouring records
        // joined without rounding error.
        if (t == 0) {
            outPos[0] = arr[off + 2];
            outPos[1] = arr[off + 3];
            return;
        } else if (t == (1 << 12)) {
            outPos[0] = arr[off + 8];
            outPos[1] = arr[off + 9];
            return;
        }

        // Bernstein weights (1-t)^3, 3t(1-t)^2, 3t^2(1-t) and t^3, each scaled by 4096^3 = 2^36;
        // long keeps their products with short coordinates in range.
        long oneMinT = (1 << 12) - t;
        long oneMinT2 = oneMinT * oneMinT;
        long oneMinT3 = oneMinT2 * oneMinT;
        long t2 = t * t;
        long t3 = t2 * t;

        long part1x = oneMinT3 * arr[off + 2];
        long part1y = oneMinT3 * arr[off + 3];
        long part2x = (part1x + (long) t * (3) * oneMinT2 * arr[off + 4]);
        long part2y = (part1y + (long) t * (3) * oneMinT2 * arr[off + 5]);
        long part3x = (part2x + 3 * t2 * oneMinT * arr[off + 6]);
        long part3y = (part2y + 3 * t2 * oneMinT * arr[off + 7]);
        long fx = (part3x + t3 * arr[off + 8]);
        long fy = (part3y + t3 * arr[off + 9]);
        // Adding 2^35 before shifting by 36 rounds to the nearest whole coordinate.
        outPos[0] = (int) ((fx + (1L << 35)) >> 36);
        outPos[1] = (int) ((fy + (1L << 35)) >> 36);
    }

    /**
     * Total samples in a list, stepCount + 1 per record, used to size cellData and drawData.
     */
    private int countSteps(int[] segments) {
        int allInterpolationSteps = 0;
        int start = 0;
        int segmentCount = segments.length / 10;
        while (segmentCount-- > 0) {
            // The + 1 counts the sample at t = 0 as well as one per slice.
            allInterpolationSteps += stepsFor(segments[start]) + 1;
            start += 10;
        }
        return allInterpolationSteps;
    }

    /**
     * One slice per 1000 units of the record's step value, never fewer than one (999 gives 1, 2500
     * gives 2), which keeps the divisor in computeCells above zero.
     */
    private static int stepsFor(int slices) {
        int interpolationSteps = slices / 1000;
        if (interpolationSteps < 1) {
            interpolationSteps = 1;
        }
        return interpolationSteps;
    }

}
