/*
 * Draws a flat shape made of filled triangles and circles, turned by a rotation about the camera.
 * A constructor stores position, colour and a type code. computeBounds must then run once before
 * draw, because it picks the shared shape tables for the type, moves the origin by a per-type
 * offset and builds the bounds array that draw reads. draw checks those bounds with the canvas and
 * places the origin on screen by rotating its camera-relative position. It then rotates every
 * triangle corner and disc centre about that point with the same TrigUtil sine and cosine values.
 */
import javax.microedition.lcdui.Graphics;

public final class WireModel {

    /**
     * World origin of the shape tables; computeBounds subtracts a per-type offset from it, so a
     * second call would shift it again.
     */
    private int posX;
    private int posY;
    /**
     * Fill colour set before drawing; types 13, 14 and 15 replace it with fixed colours in draw.
     */
    private int color;
    /**
     * Type code: selects tables and offsets in computeBounds and colour rules in draw; type 12 is
     * a width-by-height rectangle.
     */
    private int type;
    /**
     * Read only by type 12; the first constructor leaves width and height at 0.
     */
    private int width;
    private int height;
    /**
     * Flat (x, y, radius) triples relative to the origin, or null when the type has no circles.
     */
    private int[] discs;
    /**
     * Six ints per triangle, three (x, y) corners relative to the origin, or null.
     */
    private int[] vertices;
    /**
     * World-space box {left, top, width, height} of the unrotated shape; null until computeBounds
     * runs.
     */
    private int[] bounds;
    /**
     * Angle argument of the last draw call; it starts at 0, so a first draw with angle 0 returns
     * at once.
     */
    private int lastAngle;
    /**
     * Canvas that draw asks whether the bounds are visible.
     */
    private MainCanvas clipper;

    /**
     * Shape tables are shared by all models of a type and only read here; every vertex table must
     * hold a multiple of six ints, because draw and computeBounds read one triangle per six.
     */
    private static final int[] vertsWheel = {
        30, -53, 18, -33, 60, -47, 40, -29, 28, -9, 70, -22, 50, -5, 38, 14, 80, -2, -1, -37, 9, -13, 30, -53,
        9, -13, 19, 10, 40, -29, 19, 10, 29, 34, 50, -5, -30, -53, -18, -33, -60, -47, -40, -29, -28, -9, -70, -22,
        -50, -5, -38, 14, -80, -2, 1, -37, -9, -13, -30, -53, -9, -13, -19, 10, -40, -29, -19, 10, -29, 34, -50, -5,
        31, 35, -31, 35, 0, -36
    };

    private static final int[] vertsBody = {
        58, 102, 10, 62, 10, 82, 60, 92, 58, 102, 10, 62, 62, 102, 110, 62, 110, 82, 60, 92,
        62, 102, 110, 62, 45, 79, 35, 39, 15, 39, 65, 97, 45, 84, 35, 39,
        60, 104, 55, 14, 35, 14, 75, 79, 85, 39, 105, 39, 55, 97, 75, 84,
        85, 39, 60, 104, 65, 14, 85, 14, 60, 202, 70, 202, 55, 52, 65, 52,
        70, 202, 55, 52
    };

    private static final int[] vertsTurret = {
        71, 174, 71, 132, 62, 144, 56, 101, 71, 132, 64, 58, 71, 60, 66, 112, 64, 58,
        71, 132, 56, 101, 62, 144, 94, 173, 71, 174, 71, 132, 61, 42, 25, 42, 68, 60,
        5, 50, 34, 24, 34, 44, 61, 42, 31, 44, 34, 24, 1, 24, 5, 50, 34, 24,
        82, 44, 114, 59, 68, 60, 131, 80, 116, 42, 106, 59, 82, 44, 106, 59, 116, 42,
        145, 59, 131, 80, 116, 42, 82, 43, 68, 60, 61, 42, 47, 24, 65, 21, 61, 44,
        44, 2, 49, 26, 65, 21, 28, 20, 44, 2, 54, 28, 80, 59, 55, 55, 65, 21,
        102, 31, 85, 21, 78, 47, 115, 15, 98, 33, 85, 21, 115, 36, 115, 15, 93, 34,
        61, 57, 82, 60, 85, 21, 102, 59, 116, 42, 145, 59, 106, 59, 131, 80, 145, 59,
        1, 24, 34, 24, 34, 45, 1, 24, 5, 50, 32, 44
    };

    private static final int[] vertsHull = {
        71, 174, 71, 132, 80, 144, 86, 101, 71, 132, 78, 58, 71, 60, 76, 112, 78, 58,
        71, 132, 86, 101, 80, 144, 48, 173, 71, 174, 71, 132, 81, 42, 117, 42, 74, 60,
        137, 50, 108, 24, 108, 44, 81, 42, 111, 44, 108, 24, 141, 24, 137, 50, 108, 24,
        60, 44, 28, 59, 74, 60, 11, 80, 26, 42, 36, 59, 60, 44, 36, 59,
        26, 42, -3, 59, 11, 80, 26, 42, 60, 43, 74, 60, 81, 42, 95, 24,
        77, 21, 81, 44, 98, 2, 93, 26, 77, 21, 114, 20, 98, 2, 88, 28,
        62, 59, 87, 55, 77, 21, 40, 31, 57, 21, 64, 47, 27, 15, 44, 33,
        57, 21, 27, 36, 27, 15, 49, 34, 81, 57, 60, 60, 57, 21, 40, 59,
        26, 42, -3, 59, 36, 59, 11, 80, -3, 59, 141, 24, 108, 24, 108, 45,
        141, 24, 137, 50, 110, 44
    };

    private static final int[] vertsCannon = {
        28, 152, 78, 172, 23, 172, 58, 127, 73, 147, 28, 152, 78, 172, 28, 152, 73, 147, 3, 127, 58, 127, 28, 152,
        0, 32, 18, 52, 3, 127, 23, 112, 3, 127, 18, 52, 3, 127, 58, 127, 23, 112, 8, 27, 18, 52, 0, 32,
        68, 57, 63, 67, 8, 27, 63, 67, 8, 27, 18, 52, 73, 27, 51, 52, 68, 59, 91, 94, 63, 67, 68, 57, 98, 92, 91, 94, 68, 57,
        107, 74, 113, 77, 92, 82, 113, 81, 98, 92, 113, 77, 113, 77, 98, 92, 86, 82, 73, 17, 73, 27, 54, 50, 100, 19, 103, 25, 73, 17,
        103, 25, 97, 30, 73, 27, 73, 17, 103, 25, 73, 27, 73, 12, 55, 52, 63, 7, 93, 7, 85, 3, 73, 12, 85, 3, 73, 12,
        63, 7, 58, 7, 48, 27, 53, 10, 58, 17, 53, 27, 58, 7, 48, 27, 58, 7, 53, 27, 59, 43, 48, 27, 53, 27,
        54, 50, 59, 43, 48, 27, 110, 27, 100, 26, 101, 23, 116, 72, 111, 81, 108, 77
    };

    private static final int[] vertsTrack = {
        84, 152, 34, 172, 89, 172, 54, 127, 39, 147, 84, 152, 34, 172, 84, 152, 39, 147, 109, 127, 54, 127, 84, 152,
        112, 32, 94, 52, 109, 127, 89, 112, 109, 127, 94, 52, 109, 127, 54, 127, 89, 112, 104, 27, 94, 52, 112, 32,
        44, 57, 49, 67, 104, 27, 49, 67, 104, 27, 94, 52, 39, 27, 61, 52, 44, 59, 21, 94, 49, 67, 44, 57,
        14, 92, 21, 94, 44, 57, 5, 74, -1, 77, 20, 82, -1, 81, 14, 92, -1, 77, -1, 77, 14, 92, 26, 82,
        39, 17, 39, 27, 58, 50, 12, 19, 9, 25, 39, 17, 9, 25, 15, 30, 39, 27, 39, 17, 9, 25, 39, 27,
        39, 12, 57, 52, 49, 7, 19, 7, 27, 3, 39, 12, 27, 3, 39, 12, 49, 7, 54, 7, 64, 27, 59, 10,
        54, 17, 59, 27, 54, 7, 64, 27, 54, 7, 59, 27, 53, 43, 64, 27, 59, 27, 58, 50, 53, 43, 64, 27,
        2, 27, 12, 26, 11, 23, -4, 72, 1, 81, 4, 77
    };

    private static final int[] vertsTruck = {
        7, 60, 2, 86, 12, 46, 7, 31, 12, 20, 12, 46, 17, 1, 32, 16, 12, 20, 27, 1, 32, 16,
        17, 1, 47, 30, 47, 45, 32, 16, 57, 65, 57, 86, 47, 45, 47, 45, 12, 20, 12, 46,
        32, 16, 47, 45, 12, 20, 2, 86, 12, 46, 47, 45, 57, 86, 2, 86, 47, 45
    };

    private static final int[] vertsJeep = {
        8, 38, 1, 64, 17, 32, 20, 21, 40, 17, 17, 32, 43, 2, 58, 5, 40, 17, 40, 17, 58, 5, 61, 20, 69, 38, 74, 26, 61, 20,
        75, 64, 80, 47, 69, 38, 1, 64, 17, 32, 40, 17, 75, 64, 69, 38, 61, 20, 1, 64, 40, 17, 75, 64, 61, 20, 40, 17, 75, 64
    };

    private static final int[] vertsTower = {
        0, 215, 10, 195, 10, 285, 65, 285, 10, 195, 10, 285, 10, 165, 25, 155, 10, 195, 65, 285, 10, 195, 25, 155,
        45, 135, 45, 230, 25, 155, 40, 80, 25, 155, 45, 135, 50, 90, 40, 80, 45, 135, 45, 70, 50, 90, 40, 80,
        45, 0, 50, 90, 45, 70, 50, 160, 43, 225, 45, 135
    };

    private static final int[] vertsDrone = {
        0, 162, 26, 237, 0, 157, 49, 237, 26, 237, 0, 157, 23, 144, 15, 158, 49, 237, 17, 187, 49, 237, 15, 158,
        23, 144, 31, 131, 20, 89, 20, 89, 21, 99, 13, 79, 40, 208, 23, 144, 41, 113, 41, 68, 50, 45,
        41, 113, 39, 169, 62, 133, 41, 113, 50, 45, 62, 133, 41, 113, 55, 15, 60, 20, 50, 45, 54, 82,
        50, 45, 60, 20, 75, 0, 60, 20, 55, 15, 75, 40, 56, 98, 54, 82, 59, 116, 62, 133, 80, 74,
        80, 55, 70, 55, 65, 65
    };

    /**
     * Vertex table for type 15 when the screen width is not 128; draw colours its ten triangles in
     * groups, switching at offsets 24 and 48.
     */
    private static final int[] offsetsA = {
        0, 0, -15, -14, -22, 2, 0, 24, -15, 17, 0, 0,
        0, 0, 15, 18, 22, 2, 0, -20, 15, -14, 0, 0,
        0, 24, 15, 18, 0, 0, 0, 0, -15, 17, -22, 2,
        0, -20, -15, -14, 0, 0, 0, 0, 15, -14, 22, 2,
        1, 24, -1, 115, -1, 24, 1, 115, 1, 24, -1, 115
    };

    /**
     * Same as offsetsA except for the last row's x values, which are ±2 instead of ±1; used when
     * the screen width is 128.
     */
    private static final int[] offsetsB = {
        0, 0, -15, -14, -22, 2, 0, 24, -15, 17, 0, 0,
        0, 0, 15, 18, 22, 2, 0, -20, 15, -14, 0, 0,
        0, 24, 15, 18, 0, 0, 0, 0, -15, 17, -22, 2,
        0, -20, -15, -14, 0, 0, 0, 0, 15, -14, 22, 2,
        2, 24, -2, 115, -2, 24, 2, 115, 2, 24, -2, 115
    };

    // Disc data: (x, y, radius) triples
    private static final int[] discRadii = {
        35, 30, 25, 60, 30, 20, 90, 25, 25, 115, 35, 15,
        19, 53, 15, 45, 65, 30, 89, 70, 35
    };

    /**
     * Triples read like the other disc tables: six circles of radius 10, used by type 3.
     */
    private static final int[] discsSmall = {
        10, 72, 10, 110, 72, 10, 25, 37, 10, 95, 37, 10,
        45, 12, 10, 75, 12, 10
    };

    /**
     * Two radius-10 circles, used by types 4 and 13.
     */
    private static final int[] discsLarge = {
        59, 61, 10, 74, 63, 10
    };

    /**
     * Two radius-10 circles, used by types 5 and 14.
     */
    private static final int[] discsHull = {
        83, 61, 10, 68, 63, 10
    };

    /**
     * One triple read like the other disc tables: a radius-8 circle at (0, 1), used by type 15.
     */
    private static final int[] discIndex = {
        0, 1, 8
    };

    /**
     * Sixteen radius-14 circles whose centres lie about 75 units from the origin, plus a radius-75
     * circle at the origin; used by type 0, which has no triangles.
     */
    private static final int[] discsRing = {
        75, 0, 14, 69, 28, 14, 53, 53, 14, 28, 69, 14,
        0, 75, 14, -28, 69, 14, -53, 53, 14, -69, 28, 14,
        -75, 0, 14, -69, -28, 14, -53, -53, 14, -28, -69, 14,
        0, -75, 14, 28, -69, 14, 53, -53, 14, 69, -28, 14,
        0, 0, 75
    };

    /**
     * The reserved argument is not stored, and width and height stay 0, so this form suits the
     * table-based types.
     */
    public WireModel(MainCanvas canvas, int posX, int posY, int reserved, int color, int type) {
        this.posX = posX;
        this.posY = posY;
        this.color = color;
        this.type = type;
        this.clipper = canvas;
    }

    /**
     * Form that sets width and height, which only type 12 reads.
     */
    public WireModel(MainCanvas canvas, int posX, int posY, int w, int h, int color, int type) {
        this.posX = posX;
        this.posY = posY;
        this.width = w;
        this.height = h;
        this.type = type;
        this.color = color;
        this.clipper = canvas;
    }

    /**
     * Only rotation turns the shape; angle serves only as the repeat check against lastAngle.
     */
    public final void draw(Graphics g, int camX, int camY, int rotation, int angle) {
        // Returns before any drawing when angle matches the previous call's value; the stored
        // value changes only when it differs.
        if (angle == this.lastAngle) {
            return;
        }
        this.lastAngle = angle;

        // Turns the stored width and height into right and bottom edges; bounds is null and this
        // throws if computeBounds has not run.
        int bl = this.bounds[0];
        int bt = this.bounds[1];
        int br = bl + this.bounds[2];
        int bb = bt + this.bounds[3];

        // Visibility is tested on the unrotated box, passed along with the camera position and
        // rotation.
        if (!this.clipper.isOnScreen(bl, bt, br, bb, camX, camY, rotation)) {
            return;
        }

        // Origin relative to the camera.
        int centerX = this.posX - camX;
        int centerY = this.posY - camY;

        int sinA = TrigUtil.sin(rotation);
        int cosA = TrigUtil.cos(rotation);

        // Rotates that offset by the rotation angle, adding 2048 before the 12-bit shift to round
        // to nearest, then adds 120 and 160; an origin at the camera position lands at (120, 160).
        int rotX = (centerX * cosA - centerY * sinA + 2048 >> 12) + 120;
        int rotY = (centerX * sinA + centerY * cosA + 2048 >> 12) + 160;

        g.setColor(this.color);

        if (this.vertices != null) {
            // Types 13 and 14 start the triangles in one fixed colour and switch at i == 30, so
            // triangles 0 to 4 use the first colour and the rest use the second.
            if (this.type == 13 || this.type == 14) {
                g.setColor(13011563);
            }
            if (this.type == 15) {
                g.setColor(13839622);
            }
            for (int i = 0; i < this.vertices.length; i += 6) {
                if ((this.type == 13 || this.type == 14) && i == 30) {
                    g.setColor(9731361);
                }
                // Type 15 switches colour at the fifth triangle (i == 24) and the ninth (i == 48),
                // giving groups of four, four and two in its ten-triangle table.
                if (this.type == 15) {
                    if (i == 24) {
                        g.setColor(10949632);
                    } else if (i == 48) {
                        g.setColor(1990154);
                    }
                }
                // Each corner is rotated about the model origin with the same rounding, then
                // offset by the origin's screen position.
                MainCanvas.drawTriangle(g,
                    (this.vertices[i] * cosA - this.vertices[i + 1] * sinA + 2048 >> 12) + rotX,
                    (this.vertices[i] * sinA + this.vertices[i + 1] * cosA + 2048 >> 12) + rotY,
                    (this.vertices[i + 2] * cosA - this.vertices[i + 3] * sinA + 2048 >> 12) + rotX,
                    (this.vertices[i + 2] * sinA + this.vertices[i + 3] * cosA + 2048 >> 12) + rotY,
                    (this.vertices[i + 4] * cosA - this.vertices[i + 5] * sinA + 2048 >> 12) + rotX,
                    (this.vertices[i + 4] * sinA + this.vertices[i + 5] * cosA + 2048 >> 12) + rotY);
            }
        }

        // Circles are drawn after triangles, so they paint over any they overlap.
        if (this.discs != null) {
            if (this.type == 13 || this.type == 14) {
                g.setColor(10840386);
            }
            if (this.type == 15) {
                g.setColor(12716800);
            }
            for (int i = 0; i < this.discs.length; i += 3) {
                // Disc centres rotate like corners but without the 2048 term, so the shift floors
                // instead of rounding.
                int dx = this.discs[i] * cosA - this.discs[i + 1] * sinA >> 12;
                int dy = this.discs[i] * sinA + this.discs[i + 1] * cosA >> 12;
                int r = this.discs[i + 2] * 100 / 100;
                // fillArc takes the top-left corner and size of a box, so the centre minus r, a 2r
                // square and a full 360-degree sweep give a filled circle.
                g.fillArc(dx + rotX - r, dy + rotY - r, r<<1, r<<1, 0, 360);
            }
        }
    }

    /**
     * Run once after construction and before draw: it sets the tables, moves the origin and fills
     * bounds; types outside 0 to 15 keep null tables.
     */
    public final void computeBounds() {
        // Each case subtracts an offset so that one table point lands on the constructor's
        // position; for type 4, table point (73, 175) ends up exactly there, and draw later
        // rotates around this shifted origin.
        switch (this.type) {
            case 0:
                this.posY -= 92;
                this.discs = discsRing;
                break;
            case 1:
                this.posY -= 38;
                this.vertices = vertsWheel;
                break;
            case 2:
                this.posX -= 65;
                this.posY -= 104;
                this.discs = discRadii;
                break;
            case 3:
                this.posX -= 58;
                this.posY -= 81;
                this.vertices = vertsBody;
                this.discs = discsSmall;
                break;
            case 4:
            // Types 13 and 14 share the tables of types 4 and 5 and differ only in the colours
            // draw applies.
            case 13:
                this.posX -= 73;
                this.posY -= 175;
                this.vertices = vertsTurret;
                this.discs = discsLarge;
                break;
            case 5:
            case 14:
                this.posX -= 73;
                this.posY -= 175;
                this.vertices = vertsHull;
                this.discs = discsHull;
                break;
            case 6:
                this.posX -= 30;
                this.posY -= 85;
                this.vertices = vertsTruck;
                break;
            case 7:
                this.posX -= 40;
                this.posY -= 63;
                this.vertices = vertsJeep;
                break;
            case 8:
                this.posX -= 56;
                this.posY -= 170;
                this.vertices = vertsCannon;
                break;
            case 9:
                this.posX -= 56;
                this.posY -= 170;
                this.vertices = vertsTrack;
                break;
            case 10:
                this.posX -= 37;
                this.posY -= 285;
                this.vertices = vertsTower;
                break;
            case 11:
                this.posX -= 37;
                this.posY -= 236;
                this.vertices = vertsDrone;
                break;
            case 12:
                // Built per instance because it depends on width and height: four triangles over
                // the rectangle from (0, 0) to (width, height), with no origin shift.
                this.vertices = new int[]{
                    0, 0, this.width, 0, 0, this.height,
                    0, this.height, this.width, 0, this.width, this.height,
                    0, 0, this.width, 0, this.width, this.height,
                    0, this.height, 0, 0, this.width, this.height
                };
                break;
            case 15:
                this.posY -= 113;
                // The table is chosen from the screen width at the time of this call.
                if (GameCanvasBase.screenWidth != 128) {
                    this.vertices = offsetsA;
                } else {
                    this.vertices = offsetsB;
                }
                this.discs = discIndex;
                break;
        }

        // Type 12 takes its box straight from width and height, without the +1 that the general
        // case adds.
        if (this.type == 12) {
            this.bounds = new int[]{this.posX, this.posY, this.width, this.height};
            return;
        }

        // Extremes start at the opposite limits so the first point sets them.
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;

        // Uses the unrotated corners, so the box describes the shape before rotation.
        if (this.vertices != null) {
            for (int i = 0; i < this.vertices.length; i += 6) {
                int x1 = this.vertices[i] + this.posX;
                int y1 = this.vertices[i + 1] + this.posY;
                int x2 = this.vertices[i + 2] + this.posX;
                int y2 = this.vertices[i + 3] + this.posY;
                int x3 = this.vertices[i + 4] + this.posX;
                int y3 = this.vertices[i + 5] + this.posY;

                minX = Math.min(minX, Math.min(Math.min(x1, x2), x3));
                maxX = Math.max(maxX, Math.max(Math.max(x1, x2), x3));
                minY = Math.min(minY, Math.min(Math.min(y1, y2), y3));
                maxY = Math.max(maxY, Math.max(Math.max(y1, y2), y3));
            }
        }

        // Each circle widens the box by its radius on every side.
        if (this.discs != null) {
            for (int i = 0; i < this.discs.length; i += 3) {
                int cx = this.discs[i] + this.posX;
                int cy = this.discs[i + 1] + this.posY;
                int r = this.discs[i + 2];

                minX = Math.min(minX, cx - r);
                maxX = Math.max(maxX, cx + r);
                minY = Math.min(minY, cy - r);
                maxY = Math.max(maxY, cy + r);
            }
        }

        // The +1 counts both edges; minX 10 and maxX 20 give a width of 11.
        this.bounds = new int[]{minX, minY, maxX - minX + 1, maxY - minY + 1};
    }

    public final int[] getBounds() {
        // Returns the stored array itself, so changes by the caller alter what draw tests.
        return this.bounds;
    }
}
