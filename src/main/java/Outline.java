/**
 * Builds a fixed-point triangle mesh around a center point, tilted by one of three headings that
 * the constructor picks. The constructor stores only the center and heading. buildShape fills
 * segments with triangles from an ellipse and a fan, and builds a two-triangle outline strip. It
 * rotates both about the center, then writes two rotated edge records and their combined bounding
 * box into boundsBox. The arrays stay null until buildShape runs.
 */
public final class Outline {
    private int centerX;
    private int centerY;
    private int heading;
    private int cosHeading;
    private int sinHeading;

    /**
     * Half extents in world units; halfWidth also becomes the ellipse's horizontal radius in
     * buildShape.
     */
    private int halfWidth = 40;
    private int halfHeight = 50;

    /**
     * Each row holds one triangle as x0,y0,x1,y1,x2,y2, filled and then rotated by buildShape.
     */
    int[][] segments;
    int[] outline;
    int[] buffer;
    /**
     * Layout after buildShape: [0] is -1 and [1..4] are minX,maxX,minY,maxY over both edges. Two
     * 9-slot edge records follow at 5 and 14, each holding endpoints ax,ay,bx,by, then sorted
     * minX,maxX,minY,maxY, then a trailing 1.
     */
    short[] boundsBox;

    public Outline(int cx, int cy, int angle) {
        centerX = cx;
        centerY = cy;

        // The tilt snaps to three headings: angle 20 gives -32, -20 gives 32, and anything from
        // -13 to 13 gives 0. TrigUtil.sin goes into cosHeading and TrigUtil.cos into sinHeading,
        // and buildShape later overwrites both with the raw values.
        if (angle > 13) {
            heading = -32;
        } else if (angle < -13) {
            heading = 32;
        } else {
            heading = 0;
        }

        cosHeading = TrigUtil.sin(heading);
        sinHeading = TrigUtil.cos(heading);
    }

    public final void buildShape() {
        int left = this.centerX - halfWidth;
        int top = centerY - halfHeight;
        // The shift binds after the addition, so this is (left + centerX + halfWidth) >> 1, which
        // is the center itself: centerX 100 gives (60 + 140) >> 1 = 100, and halfSpan becomes
        // halfWidth, 40.
        int midX = left + (this.centerX + halfWidth) >> 1;
        int halfSpan = midX - left;

        int step = halfSpan / 3;
        int prevDx = 0;
        int prevDy = 0;

        // Sized for 55 triangles; the two loops below fill 38 + 7 = 45 rows, and the rest stay
        // zero before rotation.
        segments = new int[55][6];
        int idx = 0;

        // Draw first set of segments
        for (int ang = 0; ang <= 360; ang += 20) {
            // Points on an ellipse centered on (midX, top) with radii halfSpan and halfSpan/3 (40
            // and 13 by default); TrigUtil raw values are scaled by 4096, hence the >> 12. Each of
            // the 19 passes emits two triangles joining the current and previous points to the top
            // line, and the first pass uses the center as its previous point.
            int dx = (halfSpan * TrigUtil.sinRaw(ang)) >> 12;
            int dy = (halfSpan / 3 * TrigUtil.cosRaw(ang)) >> 12;

            segments[idx][0] = midX + dx;
            segments[idx][1] = dy + top;
            segments[idx][2] = midX + prevDx;
            segments[idx][3] = prevDy + top;
            segments[idx][4] = midX + prevDx;
            segments[idx][5] = top;

            // For steps up to 180, every y of the pair is pushed down by one.
            if (ang <= 180) {
                segments[idx][1] += 1;
                segments[idx][3] += 1;
                segments[idx][5] += 1;
            }
            idx++;

            segments[idx][0] = midX + dx;
            segments[idx][1] = dy + top;
            segments[idx][2] = midX + prevDx;
            segments[idx][3] = top;
            segments[idx][4] = midX + dx;
            segments[idx][5] = top;

            if (ang <= 180) {
                segments[idx][1] += 1;
                segments[idx][3] += 1;
                segments[idx][5] += 1;
            }
            idx++;

            prevDx = dx;
            prevDy = dy;
        }

        // Second set of segments
        int rx = halfSpan * 3 >> 1; // *1.5
        // The second fan uses radii 1.5 times the ellipse's: with halfSpan 40 and step 13, rx = 60
        // and ry = 39 >> 1 = 19.
        int ry = step * 3 >> 1;

        for (int a2 = 9; a2 < 256; a2 += 19) {
            int ex = (rx * TrigUtil.sinRaw(a2)) >> 12;
            int ey = (ry * TrigUtil.cosRaw(a2)) >> 12;

            // Of the 13 values 9, 28, ..., 237, only those with a2 % 38 == 9 (9, 47, 85, 123, 161,
            // 199, 237) add a triangle from the center to the points at a2 and a2 - 19, giving 7
            // alternating wedges.
            if (a2 % 38 == 9) {
                segments[idx][0] = midX;
                segments[idx][1] = top;
                segments[idx][2] = midX + ex;
                segments[idx][3] = top + ey;
                segments[idx][4] = midX + ((rx * TrigUtil.sinRaw(a2 - 19)) >> 12);
                segments[idx][5] = top + ((ry * TrigUtil.cosRaw(a2 - 19)) >> 12);
                idx++;
            }
        }

        // outline shape
        outline = new int[]{midX + 2, top, midX - 2, top, midX + 6, top + 110, midX - 2, top, midX + 2, top + 110, midX + 6, top + 110};
        buffer = new int[6];

        // The outline is two triangles 4 to 8 units wide, running 110 units down from the top
        // line.
        int sn = TrigUtil.sinRaw(this.heading);
        int cs = TrigUtil.cosRaw(this.heading);

        // Rotates each point about (centerX, centerY) by the heading with 4096-scaled sine and
        // cosine: x' = dx·cos - dy·sin and y' = dx·sin + dy·cos.
        for (int k = 0; k < outline.length; k += 2) {
            int nx = ((outline[k] - this.centerX) * cs - (outline[k + 1] - centerY) * sn >> 12) + this.centerX;
            int ny = ((outline[k] - this.centerX) * sn + (outline[k + 1] - centerY) * cs >> 12) + centerY;
            outline[k] = nx;
            outline[k + 1] = ny;
        }

        // Rotate all segments
        for (int r = 0; r < segments.length; r++) {
            for (int q = 0; q < segments[0].length; q += 2) {
                int nx = ((segments[r][q] - this.centerX) * cs - (segments[r][q + 1] - centerY) * sn >> 12) + this.centerX;
                int ny = ((segments[r][q] - this.centerX) * sn + (segments[r][q + 1] - centerY) * cs >> 12) + centerY;
                segments[r][q] = nx;
                segments[r][q + 1] = ny;
            }
        }

        // From here sinHeading holds the cosine and cosHeading the sine, so the edge rotations
        // below match the rotation applied to the mesh.
        cosHeading = TrigUtil.sinRaw(this.heading);
        this.sinHeading = TrigUtil.cosRaw(this.heading);

        // bounding box
        boundsBox = new short[23];

        // The first edge is the unrotated top side, from (centerX - halfWidth, top) to (centerX +
        // halfWidth, top), rotated like the mesh.
        int x0 = this.centerX - halfWidth;
        int y0 = centerY - halfHeight;
        int x1 = this.centerX + halfWidth;
        int y1 = centerY - halfHeight;

        int rotX0 = ((x0 - this.centerX) * this.sinHeading - (y0 - centerY) * cosHeading >> 12) + this.centerX;
        int rotY0 = ((x0 - this.centerX) * cosHeading + (y0 - centerY) * this.sinHeading >> 12) + centerY;
        int ax = rotX0;
        int ay = rotY0;

        int rotX1 = ((x1 - this.centerX) * this.sinHeading - (y1 - centerY) * cosHeading >> 12) + this.centerX;
        int rotY1 = ((x1 - this.centerX) * cosHeading + (y1 - centerY) * this.sinHeading >> 12) + centerY;
        int bx = rotX1;
        int by = rotY1;

        boundsBox[0] = -1;
        boundsBox[5] = (short) ax;
        boundsBox[6] = (short) ay;
        boundsBox[7] = (short) bx;
        boundsBox[8] = (short) by;
        boundsBox[13] = 1;

        // The sorted bounds are written only when the magnitude of the edge normal (dy, -dx) is
        // positive. Otherwise slots 9 to 12 keep 0, and the combined box below would include 0.
        int mag1 = TrigUtil.approxMagnitude(by - ay, -(bx - ax));
        if (mag1 > 0) {
            if (bx < ax) {
                boundsBox[9] = (short) bx;
                boundsBox[10] = (short) ax;
            } else {
                boundsBox[10] = (short) bx;
                boundsBox[9] = (short) ax;
            }
            if (by < ay) {
                boundsBox[11] = (short) by;
                boundsBox[12] = (short) ay;
            } else {
                boundsBox[12] = (short) by;
                boundsBox[11] = (short) ay;
            }
        }

        // OBB 2
        int x2 = this.centerX + halfWidth;
        // The second edge lies 2 units below the first and runs the other way, right to left, so
        // its normal (dy, -dx) points the opposite way.
        int y2 = centerY - halfHeight + 2;
        int x3 = this.centerX - halfWidth;
        int y3 = centerY - halfHeight + 2;

        int rotX2 = ((x2 - this.centerX) * this.sinHeading - (y2 - centerY) * cosHeading >> 12) + this.centerX;
        int rotY2 = ((x2 - this.centerX) * cosHeading + (y2 - centerY) * this.sinHeading >> 12) + centerY;
        int bx2 = rotX2;
        int by2 = rotY2;

        int rotX3 = ((x3 - this.centerX) * this.sinHeading - (y3 - centerY) * cosHeading >> 12) + this.centerX;
        int rotY3 = ((x3 - this.centerX) * cosHeading + (y3 - centerY) * this.sinHeading >> 12) + centerY;
        int bx3 = rotX3;
        int by3 = rotY3;

        boundsBox[14] = (short) bx2;
        boundsBox[15] = (short) by2;
        boundsBox[16] = (short) bx3;
        boundsBox[17] = (short) by3;
        boundsBox[22] = 1;

        int mag2 = TrigUtil.approxMagnitude(by3 - by2, -(bx3 - bx2));
        if (mag2 > 0) {
            if (bx3 < bx2) {
                boundsBox[18] = (short) bx3;
                boundsBox[19] = (short) bx2;
            } else {
                boundsBox[19] = (short) bx3;
                boundsBox[18] = (short) bx2;
            }
            if (by3 < by2) {
                boundsBox[20] = (short) by3;
                boundsBox[21] = (short) by2;
            } else {
                boundsBox[21] = (short) by3;
                boundsBox[20] = (short) by2;
            }
        }

        // AABB
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;

        // Each record is 9 shorts starting at 5, so (23 - 5) / 9 = 2 records, and offsets +4 to +7
        // hold the sorted bounds.
        int offset = 5;
        int count = (boundsBox.length - 5) / 9;

        while (count-- > 0) {
            minX = Math.min(minX, boundsBox[offset + 4]);
            maxX = Math.max(maxX, boundsBox[offset + 5]);
            minY = Math.min(minY, boundsBox[offset + 6]);
            maxY = Math.max(maxY, boundsBox[offset + 7]);
            offset += 9;
        }

        boundsBox[1] = (short) minX;
        boundsBox[2] = (short) maxX;
        boundsBox[3] = (short) minY;
        boundsBox[4] = (short) maxY;
    }
}
