/*
 * Runs a short burst of 20 sprite particles under gravity. start seeds random velocities and
 * sprite types around a jittered origin. advance moves the particles by elapsed milliseconds and
 * reports when the lifetime has passed, and draw places each sprite. The sprites are loaded once
 * into a static set shared by every instance.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Particles {
    private MainCanvas world;
    private int[] particles;
    private int lifetime = 1500;
    private int elapsed;
    private Random random;
    static SpriteFrame[] sprites;
    private int originX = 0;
    private int originY = 0;
    private int variant = 0;

    public Particles(MainCanvas world) {
        this.world = world;
    }

    public static void loadSprites(MainCanvas canvas) {
        if (sprites == null) {
            sprites = MainCanvas.loadSpriteSet(2056);
        }
    }

    public final void start(int lifetime, int x, int y, int w, int h) {
        this.lifetime = lifetime;
        elapsed = 0;
        random = new Random();
        random.setSeed(System.currentTimeMillis());
        
        // Slot k*6 holds x, y, vx, vy, type and frame; positions start at 0 relative to the origin
        // and are scaled by 4096.
        particles = new int[120]; // 20 particles x (x, y, vx, vy, type, frame)
        variant = Math.abs(random.nextInt()) % 5;
        // The remainder can be negative, so the origin lands within half the width or height
        // either side; w or h below 2 divides by zero.
        originX = x + (random.nextInt() % (w / 2));
        originY = y + (random.nextInt() % (h / 2));
        
        for (int k = 0; k < 20; k++) {
            particles[(k * 6) + 2] = ((random.nextInt() % 81920) * 3);
            particles[(k * 6) + 3] = -Math.abs(random.nextInt() % 81920) * 3;
            // Variant 4 gives each particle its own type from 0 to 3; otherwise every particle
            // shares the variant.
            if (variant == 4) {
                particles[(k * 6) + 4] = Math.abs(random.nextInt()) % 4;
            } else {
                particles[(k * 6) + 4] = variant;
            }
        }
        if (sprites == null) {
            loadSprites(world);
        }
    }

    public final boolean advance(int dt) {
        this.elapsed += dt;
        for (int p = 0; p < 20; p++) {
            particles[(p * 6) + 0] += (particles[(p * 6) + 2] * dt) / 1000;
            particles[(p * 6) + 1] += (particles[(p * 6) + 3] * dt) / 1000;
            // Gravity is 240 × 1024 scaled units per second squared, 60 pixels per second squared
            // after the >> 12.
            particles[(p * 6) + 3] += (240 * 1024 * dt) / 1000;
            // The frame steps by 5 for every 50 pixels of |x| + |y|: 204800 gives (204800 << 2) /
            // 819200 × 5 = 5. It is added to the type to index sprites.
            particles[(p * 6) + 5] = (((Math.abs(particles[(p * 6) + 0]) + Math.abs(particles[(p * 6) + 1])) << 2) / 819200 * 5);
        }
        if (this.elapsed > this.lifetime) {
            return true;
        }
        return false;
    }

    public final void draw(Graphics graphics) {
        for (int p = 0; p < 20; p++) {
            sprites[particles[(p * 6) + 4] + particles[(p * 6) + 5]].draw(graphics, originX + (particles[(p * 6) + 0] >> 12), originY + (particles[(p * 6) + 1] >> 12), 0);
        }
    }
}
