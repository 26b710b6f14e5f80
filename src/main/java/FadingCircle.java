/*
 * Draws a filled circle at a world position, rotated about a camera point and mapped onto a screen
 * centred at 120,160, and can darken or brighten its colour in place.
 */
import javax.microedition.lcdui.Graphics;

public final class FadingCircle {
    private int centerX;
    private int centerY;
    private int radius;
    private int color;
    private int lastKey;
    private int[] bounds;
    private boolean hideOffscreen;

    public FadingCircle(int x, int y, int r, int color, boolean hideOffscreen) {
        this.centerX = x;
        this.centerY = y;
        this.radius = 100 * r / 100;
        this.color = color;
        this.hideOffscreen = hideOffscreen;
        this.bounds = new int[]{x - r, y - r, r << 1, r << 1};
    }

    public final void draw(Graphics g, int cx, int cy, int angle, int key, boolean checkOffscreen) {
        if (checkOffscreen && this.hideOffscreen) {
            return;
        }
        // Draws at most once per distinct key; lastKey starts at 0, so a first call with key 0
        // draws nothing.
        if (this.lastKey == key) {
            return;
        }
        this.lastKey = key;
        int dx = this.centerX - cx;
        int dy = this.centerY - cy;
        int s = TrigUtil.sin(angle);
        int c = TrigUtil.cos(angle);
        // Sine and cosine are used as 12-bit fixed point, so each product is shifted back by 12.
        int screenX = (dx * c - dy * s >> 12) + 120;
        int screenY = (dx * s + dy * c >> 12) + 160;
        g.setColor(this.color);
        // An arc size equal to the diameter turns the rounded rectangle into a circle.
        g.fillRoundRect(screenX - this.radius, screenY - this.radius, this.radius << 1, this.radius << 1, this.radius << 1, this.radius << 1);
    }

    /**
     * Scales each channel by factor/256 and clamps it at 255: factor 128 turns 200 into 100, and
     * factor 512 turns 200 into 255.
     */
    public final void fade(int factor) {
        int r = this.color >> 16 & 0xFF;
        int gr = this.color >> 8 & 0xFF;
        int b = this.color & 0xFF;
        r = Math.min((r * factor) >> 8, 255);
        gr = Math.min((gr * factor) >> 8, 255);
        b = Math.min((b * factor) >> 8, 255);
        this.color = r << 16 | gr << 8 | b;
    }

    public final int[] getBounds() {
        return this.bounds;
    }
}
