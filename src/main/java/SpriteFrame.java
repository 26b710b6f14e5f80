/*
 * Holds one sprite's rectangle within a shared image, together with its draw offset, and draws
 * that region at a given point.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFrame {
    private Image image;
    public short offsetX;
    public short offsetY;
    public short regionWidth;
    public short regionHeight;
    public short anchorX;
    public short anchorY;
    public short rotation;
    public short flags;
    short regionX;
    short regionY;

    SpriteFrame(Image image) {
        this.image = image;
    }

    public final void draw(Graphics g, int cx, int cy, int state) {
        // Bits 2 and 1 of the transform mirror the offset horizontally and vertically so the
        // region stays placed about the point; a region of zero size draws nothing.
        int x = cx + ((state & 2) != 0 ? -(this.offsetX + this.regionWidth) : this.offsetX);
        int y = cy + ((state & 1) != 0 ? -(this.offsetY + this.regionHeight) : this.offsetY);
        int w = this.regionWidth;
        int h = this.regionHeight;
        int u = this.regionX;
        int v = this.regionY;
        if (w > 0 && h > 0) {
            g.drawRegion(this.image, u, v, w, h, state, x, y, 20);
        }
    }
}
