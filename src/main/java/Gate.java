/*
 * Draws a small shape of four filled triangles at a fixed world point, optionally tilted, with a
 * bonus sprite over it while state is 0. The constructor fixes origin and tilt, then buildShape
 * stores the outline already rotated by the tilt. draw turns each triangle to screen space through
 * the reusable buffer. state runs 0 (sprite shown), 1 (animation 93 advanced by update and drawn
 * by drawShadow), 2 (neither); setFrame sets it directly.
 */
import javax.microedition.lcdui.Graphics;

public final class Gate implements Drawable {

   private int originX;
   private int originY;
   private int tilt;
   private int state;
   private int[][] outline;
   private int[] buffer;
   private int[] params;

   public Gate(int x, int y, int tiltAngle) {
      this.params = new int[3];
      this.originX = x;
      this.originY = y + 4;
      // Tilt takes the opposite sign and applies only past 13: tiltAngle 20 gives -32, -20 gives
      // 32, and 13 or -13 gives 0.
      if (tiltAngle > 10 + 3) {
         this.tilt = -32;
      } else if (tiltAngle < -(10 + 3)) {
         this.tilt = 32;
      } else {
         this.tilt = 0;
      }

      this.params[0] = this.originX;
      this.params[1] = this.originY;
      this.params[2] = 12;
      this.buildShape();
   }

   /**
    * After this the outline and buffer are gone, so draw would throw NullPointerException.
    */
   public final void release() {
      this.outline = null;
      this.buffer = null;
      this.params = null;
   }

   public final int[] getPoints() {
      return this.params;
   }

   public final void draw(Graphics g, int centerX, int centerY, int angle) {
      int px = this.originX;
      int py = this.originY;
      int centerPx = 120;
      int centerPy = 160;
      px -= centerX;
      py -= centerY;
      int sin = TrigUtil.sin(angle);
      int cos = TrigUtil.cos(angle);
      int relX = px;
      // relX keeps the unrotated x because px is overwritten before py is computed.
      px = (px * cos - py * sin >> 12) + centerPx;
      py = (relX * sin + py * cos >> 12) + centerPy;
      g.setColor(1978390);

      int tempX;
      int tempY;
      int i;
      for (int j = 0; j < 4; ++j) {
         // Triangle j uses outline entries 3j to 3j+2; i/2 maps buffer slots 0, 2 and 4 to those
         // three points.
         for (i = 0; i < this.buffer.length; i += 2) {
            this.buffer[i] = this.outline[j * 3 + i / 2][0];
            this.buffer[i + 1] = this.outline[j * 3 + i / 2][1];
         }

         for (i = 0; i < this.buffer.length; i += 2) {
            this.buffer[i] -= centerX;
            this.buffer[i + 1] -= centerY;
            tempX = this.buffer[i];
            tempY = this.buffer[i + 1];
            // Rounded by adding 2048; tempX and tempY hold the pre-rotation values since buffer[i]
            // is overwritten first.
            this.buffer[i] = (this.buffer[i] * cos - this.buffer[i + 1] * sin + 2048 >> 12) + centerPx;
            this.buffer[i + 1] = (tempX * sin + tempY * cos + 2048 >> 12) + centerPy;
         }

         MainCanvas.drawTriangle(g, this.buffer[0], this.buffer[1], this.buffer[2], this.buffer[3], this.buffer[4], this.buffer[5]);
      }

      // The sprite is drawn only in state 0.
      if (this.state != 0) {
         return;
      }

      MainCanvas.bonusSprites[0].draw(g, px, py, 0);
   }

   public final void drawShadow(Graphics g, int centerX, int centerY, int angle) {
      if (this.state != 1) {
         return;
      }

      int px = this.originX;
      int py = this.originY;
      int centerPx = 120;
      int centerPy = 160;
      px -= centerX;
      py -= centerY;
      int sin = TrigUtil.sin(angle);
      int cos = TrigUtil.cos(angle);
      int relX = px;
      px = (px * cos - py * sin >> 12) + centerPx;
      py = (relX * sin + py * cos >> 12) + centerPy;
      g.setColor(1978390);
      MainCanvas.instance.drawAnim(g, MainCanvas.bonusSprites, 93, px, py, 0);
   }

   /**
    * The tilt rotation about the origin is applied once here, truncating, so draw only needs the
    * view rotation.
    */
   private void buildShape() {
      int ox = this.originX;
      int oy = this.originY;
      this.outline = new int[][]{
            {ox - 6, oy + 12 + 3},
            {ox - 3, oy + 12},
            {ox + 6, oy + 12 + 3},
            {ox + 3, oy + 12},
            {ox - 3, oy + 12},
            {ox + 6, oy + 12 + 3},
            {ox - 1, oy + 12 + 3},
            {ox - 1, oy + 12 + 6 + 10},
            {ox + 1, oy + 12 + 6 + 10},
            {ox - 1, oy + 12 + 3},
            {ox + 1, oy + 12 + 3},
            {ox + 1, oy + 12 + 6 + 10}
      };
      // Six ints: one triangle's three x,y pairs, refilled for each triangle in draw.
      this.buffer = new int[6];
      int sin = TrigUtil.sin(this.tilt);
      int cos = TrigUtil.cos(this.tilt);

      for (int i = 0; i < this.outline.length; ++i) {
         int tempX = ((this.outline[i][0] - this.originX) * cos - (this.outline[i][1] - this.originY) * sin >> 12) + this.originX;
         int tempY = ((this.outline[i][0] - this.originX) * sin + (this.outline[i][1] - this.originY) * cos >> 12) + this.originY;
         this.outline[i][0] = tempX;
         this.outline[i][1] = tempY;
      }

   }

   public final void setFrame(int frame) {
      this.state = frame;
   }

   public final int getState() {
      return this.state;
   }

   /**
    * When advanceAnim returns false the animation has ended: the entry is reset through
    * setAnimEntry and state moves to 2, which stops both this update and drawShadow.
    */
   public final void update(int deltaTime) {
      if (this.state != 1) {
         return;
      }

      if (!MainCanvas.instance.advanceAnim(93, deltaTime)) {
         MainCanvas.instance.setAnimEntry(93, 2049, 0);
         this.state = 2;
         return;
      }
   }
}
