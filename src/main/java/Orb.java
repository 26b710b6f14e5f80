/*
 * Draws a circular bumper with three rotating bars and pushes vehicles off its rim. The
 * constructor fixes the centre, radius and colours and copies the centre and radius into anchor,
 * which update uses as the collision circle. setBodies must be given a Vector of Vehicle objects
 * before update runs. update advances the angle that draw then uses to turn the bars. After
 * release the arrays are null, so draw and update would throw.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Orb {

    private int originX, originY;     // original position
    private int outerColor;           // outer ring color
    private int innerColor;           // center color
    private int size;                 // size
    private int speed;                // revolution speed
    /**
     * Collision circle as {x, y, radius} in whole pixels, the same values as originX, originY and
     * size.
     */
    private int[] anchor;             // anchor point
    private int[][] corners;          // 4 corner coordinates
    private int[][] projected;        // projected (rotated) corners
    private static Vector bodies;     // shared list of physics bodies
    /**
     * Bar rotation in the raw angle units of TrigUtil.sinRaw; update adds step to it each tick
     * without wrapping it here.
     */
    private int angle = 0;            // current rotation angle

    // Constructor
    public Orb(int x, int y, int size, int col1, int col2, int revSpeed) {
        corners = new int[4][2];
        projected = new int[4][2];
        anchor = new int[3];

        // Position
        originX = x;
        originY = y;

        // Size
        this.size = size;

        // Colors
        outerColor = col2;
        innerColor = col1;

        // Revolution speed / direction
        speed = revSpeed;

        // Anchor
        anchor[0] = originX;
        anchor[1] = originY;
        anchor[2] = this.size;
    }

    // Release resources
    public final void release() {
        corners = null;
        projected = null;
        anchor = null;
    }

    // Set body list reference
    public static void setBodies(Vector v) {
        bodies = v;
    }

    // Draw the orb relative to the camera position and angle
    public final void draw(Graphics g, int trackX, int trackY, int viewAngle) {
        int cx = originX;
        int cy = originY;
        // Ring thickness and bar width, a sixth of size; for size 60, cs is 10, so the inner disc
        // has radius 50.
        int cs = ((size / 6) * 100) / 100;  // center/inner meter size

        int dx = cx - trackX;
        int dy = cy - trackY;

        int sa = TrigUtil.sin(viewAngle);
        int ca = TrigUtil.cos(viewAngle);

        // Rotates the camera-relative offset by the view angle in 12-bit fixed point, then the
        // screen centre (120, 160) is added.
        int sx = (dx * ca - dy * sa) >> 12;
        int sy = (dx * sa + dy * ca) >> 12;

        sx += 120;
        sy += 160;

        int r = (size * 100) / 100;

        // Draw outer ring
        g.setColor(outerColor);
        g.fillArc(sx - r, sy - r, r << 1, r << 1, 0, 360);

        // Draw inner circle
        g.setColor(innerColor);
        g.fillArc(sx - (r - cs), sy - (r - cs), ((r - cs) << 1), ((r - cs) << 1), 0, 360);

        // Corner coordinates before rotation
        g.setColor(outerColor);
        // A bar cs wide, running from 2*cs inside the bottom edge to 2*cs inside the top; for size
        // 60 it spans x ±5 and y from sy+40 to sy-40 before rotation.
        corners[0][0] = sx + (cs >> 1);
        corners[0][1] = sy + r - (cs << 1);
        corners[1][0] = sx - (cs >> 1);
        corners[1][1] = sy + r - (cs << 1);
        corners[2][0] = sx + (cs >> 1);
        corners[2][1] = sy - r + (cs << 1);
        corners[3][0] = sx - (cs >> 1);
        corners[3][1] = sy - r + (cs << 1);

        g.setColor(outerColor);

        // Rotate 3 shapes, 42 angle units apart
        for (int i = 0; i < 3; i++) {
            // Each of the three bars is turned a further 42 units from the previous one, around
            // the orb's screen centre.
            int rs = TrigUtil.sinRaw(angle + i * 42);
            int rc = TrigUtil.cosRaw(angle + i * 42);
            int m = corners.length;

            for (int j = 0; j < m; j++) {
                projected[j][0] = corners[j][0];
                projected[j][1] = corners[j][1];

                // Adding 2048, half of 4096, rounds the fixed-point product to the nearest pixel
                // instead of truncating.
                int px = (((projected[j][0] - sx) * rc
                    - (projected[j][1] - sy) * rs + 2048) >> 12) + sx;

                int py = (((projected[j][0] - sx) * rs
                    + (projected[j][1] - sy) * rc + 2048) >> 12) + sy;

                projected[j][0] = px;
                projected[j][1] = py;
            }

            // The four triangles cover the rectangle across both diagonals, so it is filled
            // whatever vertex order the rotation leaves.
            MainCanvas.drawTriangle(g, projected[0][0], projected[0][1],
                                       projected[1][0], projected[1][1],
                                       projected[2][0], projected[2][1]);

            MainCanvas.drawTriangle(g, projected[1][0], projected[1][1],
                                       projected[3][0], projected[3][1],
                                       projected[2][0], projected[2][1]);

            MainCanvas.drawTriangle(g, projected[0][0], projected[0][1],
                                       projected[1][0], projected[1][1],
                                       projected[3][0], projected[3][1]);

            MainCanvas.drawTriangle(g, projected[0][0], projected[0][1],
                                       projected[3][0], projected[3][1],
                                       projected[2][0], projected[2][1]);
        }

        g.setColor(0xFFFFFF);
    }

    // Update logic (rotation and bumper collisions)
    public final void update(int deltaTime) {
        // Spin per tick, scaled from speed and frame time; speed 5 with deltaTime 50 gives
        // (320*50)/10000 = 1 unit, and a negative speed spins the other way.
        int step = ((speed << 6) * deltaTime) / 10000;

        angle += step;

        for (int i = 0; i < bodies.size(); i++) {
            Vehicle v = (Vehicle) bodies.elementAt(i);

            // Vehicle positions and sizes are 12-bit fixed point, so they are shifted down to
            // pixels to compare with anchor.
            int scaledRadius = v.size >> 12;
            int cx = v.posX >> 12;
            int cy = v.posY >> 12;

            int dx = cx - anchor[0];
            int dy = cy - anchor[1];

            int totalRadius = scaledRadius + anchor[2];

            // Collision check with slight margin
            if (dx * dx + dy * dy <= totalRadius * totalRadius + 5) {
                int dist = TrigUtil.approxMagnitude(dx, dy);
                if (dist == 0) {
                    // centred on the anchor: push out upwards
                    dy = -1;
                    dist = 1;
                }

                // Unit normal from the orb centre to the vehicle, scaled by 4096; multiplying it
                // by a pixel radius gives fixed-point coordinates directly.
                int nx = (dx << 12) / dist;
                int ny = (dy << 12) / dist;

                // Push-out offsets from the orb center
                int limitRadius = size + scaledRadius;
                int mx = nx * limitRadius;
                int my = ny * limitRadius;

                int overlap = nx * (size + (scaledRadius << 1));
                int overlap2 = ny * (size + (scaledRadius << 1));

                // A grounded vehicle is snapped onto the rim. An airborne one is moved out to size
                // plus twice its radius only when its direction points toward the orb, so one
                // already moving away keeps its position.
                if (!v.airborne) {
                    v.posX = mx + (anchor[0] << 12);
                    v.posY = my + (anchor[1] << 12);
                } else {
                    int dot = nx * v.dirX + ny * v.dirY;
                    if (dot < 0) {
                        v.posX = overlap + (anchor[0] << 12);
                        v.posY = overlap2 + (anchor[1] << 12);
                    }
                }

                cx = v.posX >> 12;
                cy = v.posY >> 12;

                v.airborne = true;
                v.launched = false;
                v.angle -= step << 1;
                v.angle &= 255;

                // Launch motion based on rotation direction
                int rs = TrigUtil.sinRaw(step);
                int rc = TrigUtil.cosRaw(step);

                // Rotates the vehicle's new position about the centre by this tick's step, giving
                // where the spinning orb would carry it.
                int px = (((cx - anchor[0]) * rc - (cy - anchor[1]) * rs + 2048) >> 12) + originX;
                int py = (((cx - anchor[0]) * rs + (cy - anchor[1]) * rc + 2048) >> 12) + originY;

                // Displacement per unit time in fixed point; deltaTime must be non-zero, or the
                // division throws.
                int sx = ((px << 12) - v.posX) / deltaTime;
                int sy = ((py << 12) - v.posY) / deltaTime;

                int mag = TrigUtil.approxMagnitude(sx, sy);

                // The launch speed is applied along the tangent (-ny, nx) and flipped when the orb
                // spins backward.
                v.velX = -ny * mag >> 12;
                v.velY = nx * mag >> 12;

                if (step < 0) {
                    v.velX = -v.velX;
                    v.velY = -v.velY;
                }

                new StringBuffer().append("LEN: ").append(mag).toString();

            } else {
                // A vehicle in state 7 that is clear of the orb returns to state 0.
                if (v.getState() == 7) {
                    v.setState(0);
                }
            }
        }
    }

}
