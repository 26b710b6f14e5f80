/*
 * Draws a standing figure that sways and, once hit, is thrown along a parabola before reporting
 * that it is done. Static templates hold the body in local coordinates, and each instance copies
 * them so that rotateLimbs can pose arms and legs on its own. update() moves it through states 0
 * (standing), 1 (flying) and 2 (finished); setFrame() starts the flight, and EntityLayer removes
 * the ragdoll once it reaches state 2. draw() and drawShadow() share drawBody and each one draws
 * only in its own state. Screens at least 240 wide get vector triangles and circles, and narrower
 * ones get a pre-rendered sprite chosen by angle.
 */
import javax.microedition.lcdui.Graphics;

public final class Ragdoll implements Drawable {

    /**
     * Triangle vertex pairs, six ints per triangle; rotateLimbs always reads these originals, so
     * rotations never accumulate.
     */
    private static final int[] bodyPoints;

    /**
     * Torso triangles, six ints each; they are copied into linePoints and never rotated.
     */
    private static final int[] bodyLines;

    /**
     * Joint circles as x, y, diameter triples; the posed copies live in jointPoints.
     */
    private static final int[] armPoints;

    /**
     * Head circles as x, y, diameter triples; entries from index 6 on are drawn as small white
     * squares.
     */
    private static final int[] headPoints;

    private int[] linePoints;

    private int[] circlePoints;

    private int[] limbLines;

    private int[] jointPoints;

    private int baseX;

    private int baseY;

    /**
     * Current arm angle in the units that TrigUtil.sinRaw takes.
     */
    private int swing;

    private int legSwing;

    private int time;

    /**
     * 0 standing, 1 flying, 2 finished.
     */
    private int state = 0;

    private int elapsed;

    /**
     * Base position at the moment of the hit; the flight parabola is measured from here.
     */
    private int anchorX;

    private int anchorY;

    /**
     * Collision circle [x, y, radius] handed out by getPoints: centred 24 units above the base
     * with radius 10.
     */
    private int[] position = new int[3];

    /**
     * The base sits 3 units below the given y. Each template is copied so that rotateLimbs can
     * write per-instance poses without changing the shared arrays.
     */
    public Ragdoll(int x, int y) {
        this.baseX = x;
        this.baseY = y + 3;
        this.position[0] = this.baseX;
        this.position[1] = this.baseY - 24;
        this.position[2] = 10;
        this.linePoints = new int[bodyLines.length];
        this.circlePoints = new int[headPoints.length];
        this.limbLines = new int[bodyPoints.length];
        this.jointPoints = new int[armPoints.length];
        System.arraycopy(bodyLines, 0, this.linePoints, 0, bodyLines.length);
        System.arraycopy(headPoints, 0, this.circlePoints, 0, headPoints.length);
        System.arraycopy(bodyPoints, 0, this.limbLines, 0, bodyPoints.length);
        System.arraycopy(armPoints, 0, this.jointPoints, 0, armPoints.length);
        // Sets limb 1's starting pose; update only moves limb 2 while standing, so this pose holds
        // until a flight starts.
        this.rotateLimbs(40, 1);
    }

    public final void release() {
        this.linePoints = null;
        this.circlePoints = null;
        this.limbLines = null;
        this.jointPoints = null;
        this.position = null;
    }

    public final int[] getPoints() {
        return this.position;
    }

    public final void draw(Graphics graphics, int cameraX, int cameraY, int angle) {
        if (this.state != 0) {
            return;
        }

        this.drawBody(graphics, cameraX, cameraY, angle);
    }

    private void drawBody(Graphics graphics, int cameraX, int cameraY, int angle) {
        // The vector figure is drawn only on screens at least 240 wide; the else branch uses a
        // sprite.
        if (GameCanvasBase.screenWidth >= 240) {
            int dx = this.baseX;
            int dy = this.baseY;
            // Moves the template's local origin so that the figure stands on its base point: 18
            // left and 44 up.
            dx = dx - 18;
            dy = dy - 48 + 4;
            dx -= cameraX;
            dy -= cameraY;
            int sin = TrigUtil.sin(angle);
            int cos = TrigUtil.cos(angle);
            // 12-bit fixed-point rotation around the camera, centred at (120, 160)
            int originX = (dx * cos - dy * sin + 2048 >> 12) + 120;
            int originY = (dx * sin + dy * cos + 2048 >> 12) + 160;
            graphics.setColor(2766666);
            // Each group of six ints is one triangle; every vertex gets the same camera rotation
            // and is offset to the figure's screen origin.
            for (int index = 0; index < this.linePoints.length; index += 6) {
                MainCanvas.drawTriangle(graphics,
                        (this.linePoints[index] * cos - this.linePoints[index + 1] * sin + 2048 >> 12) + originX,
                        (this.linePoints[index] * sin + this.linePoints[index + 1] * cos + 2048 >> 12) + originY,
                        (this.linePoints[index + 2] * cos - this.linePoints[index + 3] * sin + 2048 >> 12) + originX,
                        (this.linePoints[index + 2] * sin + this.linePoints[index + 3] * cos + 2048 >> 12) + originY,
                        (this.linePoints[index + 4] * cos - this.linePoints[index + 5] * sin + 2048 >> 12) + originX,
                        (this.linePoints[index + 4] * sin + this.linePoints[index + 5] * cos + 2048 >> 12) + originY);
            }

            for (int index = 0; index < this.limbLines.length; index += 6) {
                MainCanvas.drawTriangle(graphics,
                        (this.limbLines[index] * cos - this.limbLines[index + 1] * sin + 2048 >> 12) + originX,
                        (this.limbLines[index] * sin + this.limbLines[index + 1] * cos + 2048 >> 12) + originY,
                        (this.limbLines[index + 2] * cos - this.limbLines[index + 3] * sin + 2048 >> 12) + originX,
                        (this.limbLines[index + 2] * sin + this.limbLines[index + 3] * cos + 2048 >> 12) + originY,
                        (this.limbLines[index + 4] * cos - this.limbLines[index + 5] * sin + 2048 >> 12) + originX,
                        (this.limbLines[index + 4] * sin + this.limbLines[index + 5] * cos + 2048 >> 12) + originY);
            }

            // Head entries are x, y, diameter triples; the first two are filled circles in the
            // body colour.
            for (int index = 0; index < this.circlePoints.length; index += 3) {
                // The colour turns white (16777215 is 0xFFFFFF) from the third entry on and stays
                // white until it is reset after the loop.
                if (index >= 6) {
                    graphics.setColor(16777215);
                }

                int x = (this.circlePoints[index] * cos - this.circlePoints[index + 1] * sin + 2048 >> 12) + originX;
                int y = (this.circlePoints[index] * sin + this.circlePoints[index + 1] * cos + 2048 >> 12) + originY;
                // Entries at indices 6, 9 and 12 are drawn as fixed 2×2 squares, still centred by
                // half their stored diameter.
                if (index == 6 || index == 9 || index == 12) {
                    graphics.fillRect(x - (this.circlePoints[index + 2] >> 1), y - (this.circlePoints[index + 2] >> 1), 2, 2);
                } else {
                    graphics.fillArc(x - (this.circlePoints[index + 2] >> 1), y - (this.circlePoints[index + 2] >> 1), this.circlePoints[index + 2], this.circlePoints[index + 2], 0, 360);
                }
            }

            graphics.setColor(2766666);

            for (int index = 0; index < this.jointPoints.length; index += 3) {
                int x = (this.jointPoints[index] * cos - this.jointPoints[index + 1] * sin + 2048 >> 12) + originX;
                int y = (this.jointPoints[index] * sin + this.jointPoints[index + 1] * cos + 2048 >> 12) + originY;
                graphics.fillArc(x - (this.jointPoints[index + 2] >> 1), y - (this.jointPoints[index + 2] >> 1), this.jointPoints[index + 2], this.jointPoints[index + 2], 0, 360);
            }
        } else {
            // On narrow screens the base is raised 4 units and a single pre-rendered image stands
            // in for the vector body.
            int dx = this.baseX;
            int dy = this.baseY - 4;
            dx -= cameraX;
            dy -= cameraY;
            int sin = TrigUtil.sin(angle);
            int cos = TrigUtil.cos(angle);
            // The image index depends on the camera angle; for example, angle 4 selects
            // extraSprites[8].
            MainCanvas.extraSprites[10 - angle / 2].draw(graphics, (dx * cos - dy * sin + 2048 >> 12) + 120, (dx * sin + dy * cos + 2048 >> 12) + 160, 0);
        }

    }

    public final void update(int delta) {
        this.time += delta;
        if (this.state == 0) {
            // While standing, the arm swing follows a sine of time/8 with amplitude 30, and the
            // flight anchor tracks the base so it is current when setFrame(1) arrives.
            this.swing = 30 * TrigUtil.sinRaw(this.time >> 3) >> 12;
            this.anchorX = this.baseX;
            this.anchorY = this.baseY;
            this.rotateLimbs(-this.swing, 2);
        } else {
            if (this.state != 1) {
                return;
            }

            // The flight lasts until elapsed reaches 1000, then the state becomes 2.
            this.elapsed += delta;
            if (this.elapsed < 1000) {
                // Horizontal speed scales with the frame delta: delta 32 moves the base 10 units.
                this.baseX += (delta >> 4) * 5;
                // parabolic flight path relative to where the hit happened
                int step = this.baseX - this.anchorX >> 3;
                // Example: step 2 gives 2 × (2 − 5) = −6, six units above the anchor; step 5
                // brings it back to the anchor's height, and higher steps drop below it.
                this.baseY = this.anchorY + step * (step - 5);
                // During flight, opposite limbs get equal and opposite angles, so both arms and
                // both legs flail together.
                this.swing = 10 + (10 * TrigUtil.sinRaw(this.elapsed / 20) >> 12);
                this.legSwing = 10 + (10 * TrigUtil.sinRaw(this.elapsed / 20) >> 12);
                this.rotateLimbs(this.swing, 2);
                this.rotateLimbs(-this.swing, 1);
                this.rotateLimbs(this.legSwing, 4);
                this.rotateLimbs(-this.legSwing, 3);
                return;
            }

            this.state = 2;
            return;
        }

    }

    /**
     * Poses one limb by rotating its template triangles and joints around a fixed pivot. Because
     * it reads the static templates, each call sets an absolute angle. Limb values other than 1 to
     * 4 leave every range empty and change nothing.
     */
    private void rotateLimbs(int angle, int limb) {
        // Skipped on 128-wide screens; drawBody itself draws the vector form only on screens at
        // least 240 wide.
        if (GameCanvasBase.screenWidth != 128) {
            int sin = TrigUtil.sinRaw(angle);
            int cos = TrigUtil.cosRaw(angle);
            int pivotX = 0;
            int pivotY = 0;
            int lineStart = 0;
            int lineCount = 0;
            int jointStart = 0;
            int jointCount = 0;
            // Each limb owns a separate run of bodyPoints (arms 12–23 and 0–11, legs 24–41 and
            // 42–59) and of armPoints, so limbs never overwrite one another.
            switch (limb) {
                case 1:
                    pivotX = 28;
                    pivotY = 12;
                    lineStart = 12;
                    lineCount = 2;
                    jointStart = 6;
                    jointCount = 2;
                    break;
                case 2:
                    pivotX = 20;
                    pivotY = 12;
                    lineStart = 0;
                    lineCount = 2;
                    jointStart = 0;
                    jointCount = 2;
                    break;
                case 3:
                    pivotX = 22;
                    pivotY = 24;
                    lineStart = 24;
                    lineCount = 3;
                    jointStart = 15;
                    jointCount = 1;
                    break;
                case 4:
                    pivotX = 22;
                    pivotY = 24;
                    lineStart = 42;
                    lineCount = 3;
                    jointStart = 12;
                    jointCount = 1;
                    break;
                default:
                    break;
            }

            // Steps two ints at a time, one vertex per iteration; lineCount × 6 ints cover
            // lineCount triangles.
            for (int index = lineStart; index < lineStart + lineCount * 6; index += 2) {
                int x = (bodyPoints[index] - pivotX) * cos - (bodyPoints[index + 1] - pivotY) * sin + 2048 >> 12;
                int y = (bodyPoints[index] - pivotX) * sin + (bodyPoints[index + 1] - pivotY) * cos + 2048 >> 12;
                this.limbLines[index] = x + pivotX;
                this.limbLines[index + 1] = y + pivotY;
            }

            // Joint triples step by three; only x and y are rotated, and the diameter keeps its
            // copied value.
            for (int index = jointStart; index < jointStart + jointCount * 3; index += 3) {
                int x = (armPoints[index] - pivotX) * cos - (armPoints[index + 1] - pivotY) * sin + 2048 >> 12;
                int y = (armPoints[index] - pivotX) * sin + (armPoints[index + 1] - pivotY) * cos + 2048 >> 12;
                this.jointPoints[index] = x + pivotX;
                this.jointPoints[index + 1] = y + pivotY;
            }

        }
    }

    public final int getState() {
        return this.state;
    }

    /**
     * Entering state 1 records the current base as the flight anchor, so update measures the
     * parabola from the point of impact.
     */
    public final void setFrame(int newState) {
        this.state = newState;
        if (newState == 1) {
            this.anchorX = this.baseX;
            this.anchorY = this.baseY;
        }

    }

    /**
     * Draws only while flying, so a ragdoll is shown by paintBackground in flight and by paint
     * while standing.
     */
    public final void drawShadow(Graphics graphics, int cameraX, int cameraY, int angle) {
        if (this.state != 1) {
            return;
        }

        this.drawBody(graphics, cameraX, cameraY, angle);
    }

    static {
        int[] sequence = new int[]{0, 1, 2, 3, 2, 3, 2, 1, 0};
        // Vertex pairs for ten triangles (60 ints), split among the four limbs in rotateLimbs.
        bodyPoints = new int[]{2, 10, 2, 14, 20, 12, 2, 14, 22, 14, 22, 10, 46, 10, 46, 14, 28, 12, 26, 10, 46, 14, 26, 14, 32, 40, 26, 40, 24, 24, 32, 36, 28, 38, 28, 33, 33, 22, 30, 37, 22, 22, 16, 40, 22, 40, 24, 24, 16, 36, 20, 38, 20, 33, 15, 22, 18, 37, 26, 22};
        bodyLines = new int[]{15, 22, 17, 6, 24, 14, 33, 22, 31, 6, 24, 14, 22, 1, 22, -14, 25, 1, 25, 1, 26, -14, 26, 1, 22, 1, 24, 1, 19, -11, 24, 1, 26, 1, 29, -11};
        armPoints = new int[]{2, 12, 4, 5, 10, 2, 43, 10, 2, 46, 12, 4, 16, 38, 4, 32, 38, 4};
        headPoints = new int[]{24, 7, 14, 24, 21, 18, 22, 6, 2, 26, 6, 2, 24, 10, 2};
    }
}
