/*
 * Shows an image at a world point, rotated into screen space around (120, 160), and on each update
 * checks every target for contact. A static target list shared by all turrets starts empty and can
 * be replaced through setTargets. On contact the world links the target to this turret, and the
 * turret's origin moves.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Turret implements Drawable {
    private static Vector targets;
    private MainCanvas world;
    private int phase = 0;
    private int originX;
    private int originY;
    private Image image;

    static {
        targets = new Vector();
    }

    public Turret(int startX, int startY, MainCanvas world, Image image) {
        originX = startX;
        originY = startY;
        this.world = world;
        // A phase offset from the clock, 0 to 255, added to phase2 when drawing with a radius.
        this.phase = Math.abs((int) System.currentTimeMillis()) % 256;
        this.image = image;
    }

    public final void release() {
        image = null;
    }

    public static void setTargets(Vector newTargets) {
        targets = newTargets;
    }

    @Override
    public final int[] getPoints() {
        return null;
    }

    @Override
    public final int getState() {
        return 0;
    }

    @Override
    public final void draw(Graphics graphics, int cameraX, int cameraY, int angle) {
        this.draw(graphics, cameraX, cameraY, angle, 0, 0);
    }

    public final void draw(Graphics graphics, int cameraX, int cameraY, int angle, int phase2, int radius) {
        // Calculate position relative to camera
        int dx = originX - cameraX;
        int dy = originY - cameraY;

        // Rotate by camera angle
        int sinA = TrigUtil.sin(angle);
        int cosA = TrigUtil.cos(angle);
        int sx = (dx * cosA - dy * sinA >> 12) + 120;
        int sy = (dx * sinA + dy * cosA >> 12) + 160;

        // Draw turret sprite
        if (radius != 0) {
            // With a radius, the point (radius, radius) is rotated by phase2 + phase and halved
            // before offsetting; anchor 3 combines HCENTER and VCENTER.
            int sinS = TrigUtil.sin(phase2 + phase);
            int cosS = TrigUtil.cos(phase2 + phase);
            graphics.drawImage(
                    image,
                    sx + (radius * cosS - radius * sinS >> 12 >> 1),
                    sy + (radius * sinS + radius * cosS >> 12 >> 1),
                    3
            );
        } else {
            graphics.drawImage(image, sx, sy, 3);
        }
    }

    public final void setFrame(int frame) {
        // No animation frames
    }

    public final void update(int timeDelta) {
        if (targets.size() == 0) return;

        for (int idx = 0; idx < targets.size(); idx++) {
            Vehicle vehicle = (Vehicle) targets.elementAt(idx);

            int dx = (vehicle.posX >> 12) - originX;
            int dy = (vehicle.posY >> 12) - originY;

            // Contact happens when the squared distance falls below ((size >> 12) + 6) squared;
            // vehicle positions are 4096-scaled, and the origin is not.
            int distThreshold = (vehicle.size >> 12) + 6;
            if (dx * dx + dy * dy < distThreshold * distThreshold) {
                world.linkActor(vehicle, this);
                Random random = new Random();
                random.setSeed(System.currentTimeMillis());
                // The origin is replaced by a value from -4 to 4 on each axis rather than offset
                // from the old one.
                originX = random.nextInt() % 5;
                originY = random.nextInt() % 5;
            }
        }
    }

    @Override
    public final void drawShadow(Graphics gc, int x, int y, int z) {
        // no shadow
    }
}
