/*
 * Contract for world objects that update by elapsed time, draw themselves and a shadow, and
 * release resources.
 */
import javax.microedition.lcdui.Graphics;

public interface Drawable {
    void update(int timeDelta);

    void draw(Graphics g, int x, int y, int angle);

    void drawShadow(Graphics g, int x, int y, int angle);

    int[] getPoints();

    int getState();

    void setFrame(int frame);

    void release();
}
