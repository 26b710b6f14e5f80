/*
 * Projects world points onto a 240 by 320 screen: the stored offset is subtracted, the point is
 * rotated by the cached sine and cosine (12 fraction bits, hence the shift by 12), and the result
 * is moved to the centre (120, 160). setGraphics, setAngle and setOffset set the shared state that
 * drawTriangles, drawStrip and setColor rely on. Both drawing paths fill through
 * MainCanvas.drawTriangle.
 */
import javax.microedition.lcdui.Graphics;

public final class Camera {

   private Graphics graphics;
   private int sinA;
   private int cosA;
   /**
    * Kept only so isVisible can choose which transformed corners to test by the sign of the
    * rotation.
    */
   private int angle;
   private int offsetX;
   private int offsetY;

   /**
    * Adding 2048 before the shift rounds to nearest instead of truncating. Example at angle 0 with
    * offset (100,100): x1=0 gives -100+120=20, not past 240, and x2=10 gives 30, not below 0, so
    * the horizontal tests pass.
    */
   public final boolean isVisible(int x1, int y1, int x2, int y2) {
      int angleTmp = this.angle;
      int cosATmp = this.cosA;
      int sinATmp = this.sinA;
      int offsetXTmp = this.offsetX;
      int offsetYTmp = this.offsetY;
      x1 -= offsetXTmp;
      y1 -= offsetYTmp;
      x2 -= offsetXTmp;
      y2 -= offsetYTmp;
      int topLeftX = (x1 * cosATmp - y1 * sinATmp + 2048 >> 12) + 120;
      int topLeftY = (x1 * sinATmp + y1 * cosATmp + 2048 >> 12) + 160;
      int bottomRightX = (x2 * cosATmp - y2 * sinATmp + 2048 >> 12) + 120;
      int bottomRightY = (x2 * sinATmp + y2 * cosATmp + 2048 >> 12) + 160;
      int topRightX = (x2 * cosATmp - y1 * sinATmp + 2048 >> 12) + 120;
      int topRightY = (x2 * sinATmp + y1 * cosATmp + 2048 >> 12) + 160;
      int bottomLeftX = (x1 * cosATmp - y2 * sinATmp + 2048 >> 12) + 120;
      int bottomLeftY = (x1 * sinATmp + y2 * cosATmp + 2048 >> 12) + 160;
      boolean visible = true;
      // When rotated, one corner per screen edge is compared, picked by the angle's sign; at angle
      // 0 the offset-relative corners are used without rotation.
      if (angleTmp < 0) {
         if (topLeftX > 240) {
            visible = false;
         } else if (bottomRightX < 0) {
            visible = false;
         } else if (topRightY > 320) {
            visible = false;
         } else if (bottomLeftY < 0) {
            visible = false;
         }
      } else if (angleTmp > 0) {
         if (bottomLeftX > 240) {
            visible = false;
         } else if (topRightX < 0) {
            visible = false;
         } else if (topLeftY > 320) {
            visible = false;
         } else if (bottomRightY < 0) {
            visible = false;
         }
      } else if (x1 * 100 / 100 + 120 > 240) {
         visible = false;
      } else if (x2 * 100 / 100 + 120 < 0) {
         visible = false;
      } else if (y1 * 100 / 100 + 160 > 320) {
         visible = false;
      } else if (y2 * 100 / 100 + 160 < 0) {
         visible = false;
      }

      return visible;
   }

   /**
    * Unlike isVisible, this truncates with no rounding term.
    */
   public final void drawTriangles(int ax, int ay, int bx, int by, int cx, int cy) {
      int sin = this.sinA;
      int cos = this.cosA;
      int offsetXTmp = this.offsetX;
      int offsetYTmp = this.offsetY;
      ax -= offsetXTmp;
      bx -= offsetXTmp;
      cx -= offsetXTmp;
      ay -= offsetYTmp;
      by -= offsetYTmp;
      cy -= offsetYTmp;
      MainCanvas.drawTriangle(this.graphics, (ax * cos - ay * sin >> 12) + 120, (ax * sin + ay * cos >> 12) + 160, (bx * cos - by * sin >> 12) + 120, (bx * sin + by * cos >> 12) + 160, (cx * cos - cy * sin >> 12) + 120, (cx * sin + cy * cos >> 12) + 160);
   }

   /**
    * The first four shorts give two points, then each of the count following pairs forms a
    * triangle with the two points before it. It reads 4 + 2*count entries: count 2 reads 8 and
    * draws (p0,p1,p2) then (p1,p2,p3); count 0 draws nothing.
    */
   public final void drawStrip(short[] coords, int offset, int count) {
      int sin = this.sinA;
      int cos = this.cosA;
      int offsetXTmp = this.offsetX;
      int offsetYTmp = this.offsetY;
      int ax = coords[offset] - offsetXTmp;
      int ay = coords[offset + 1] - offsetYTmp;
      int bx = coords[offset + 2] - offsetXTmp;
      int by = coords[offset + 3] - offsetYTmp;
      offset += 4;

      int cx = (ax * cos - ay * sin >> 12) + 120;
      int cy = (ax * sin + ay * cos >> 12) + 160;
      int dx = (bx * cos - by * sin >> 12) + 120;
      int dy = (bx * sin + by * cos >> 12) + 160;
      Graphics g = this.graphics;

      for (int i = 0; i < count; ++i) {
         ax = coords[offset] - offsetXTmp;
         ay = coords[offset + 1] - offsetYTmp;
         offset += 2;
         bx = (ax * cos - ay * sin >> 12) + 120;
         by = (ax * sin + ay * cos >> 12) + 160;
         MainCanvas.drawTriangle(g, cx, cy, dx, dy, bx, by);
         // Slide the window so the two newest points start the next triangle.
         cx = dx;
         cy = dy;
         dx = bx;
         dy = by;
      }

   }

   public final void setColor(int color) {
      this.graphics.setColor(color);
   }

   public final void setGraphics(Graphics g) {
      this.graphics = g;
   }

   /**
    * Until setGraphics is called again, setColor and drawing throw NullPointerException.
    */
   public final void clearGraphics() {
      this.graphics = null;
   }

   public final void setAngle(int angle) {
      this.sinA = TrigUtil.sin(angle);
      this.cosA = TrigUtil.cos(angle);
      this.angle = angle;
   }

   public final void setOffset(int x, int y) {
      this.offsetX = x;
      this.offsetY = y;
   }
}
