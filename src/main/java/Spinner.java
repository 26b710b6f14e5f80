/*
 * Draws a black shape of twelve filled triangles whose arm tips swing over time. update advances
 * time and recomputes the two arm lengths in armSwing. draw and drawWireframe each rebuild the 36
 * entries of the shared vertices array from those lengths: draw places them in screen space
 * itself, while drawWireframe passes world coordinates to a Camera. No shadow, frame or state is
 * kept; drawShadow and setFrame do nothing and getState reports 0.
 */
import javax.microedition.lcdui.Graphics;

public final class Spinner implements Drawable {

   private int originX;
   private int originY;
   /**
    * Fixed at 8; sets the base triangle width and is the third value getPoints reports.
    */
   private int size;
   private int[] armSwing;
   private int[] swingLimits;
   private int time;
   private int[] params;
   private int[][] vertices;

   public Spinner(int x, int y) {
      this.size = 8;
      this.armSwing = new int[2];
      int[] defaults = {500, 700};
      // Integer division gives 35*8/100 = 2 and 25*8/100 = 2, so both arms swing by the same
      // amount.
      this.swingLimits = new int[]{35 * this.size / 100, 25 * this.size / 100};
      this.params = new int[3];
      this.originX = x;
      this.originY = y;
      this.params[0] = this.originX;
      this.params[1] = this.originY;
      this.params[2] = this.size;
      // Twelve triangles of three points each, reused by draw and drawWireframe so nothing is
      // allocated per frame.
      this.vertices = new int[36][2];
   }

   /**
    * vertices survives, but armSwing does not, so draw, drawWireframe and update would throw
    * NullPointerException afterwards.
    */
   public final void release() {
      this.armSwing = null;
      this.swingLimits = null;
      this.params = null;
   }

   public final int[] getPoints() {
      return this.params;
   }

   public final void draw(Graphics g, int centerX, int centerY, int rotation) {
      int px = this.originX;
      int py = this.originY;
      int centerPx = 120;
      int centerPy = 160;
      px -= centerX;
      py -= centerY;
      // sRotation holds size, 8, used as the side reach of the base triangles.
      int sRotation = size;
      int sin = TrigUtil.sin(rotation);
      int cos = TrigUtil.cos(rotation);
      int relX = px;
      px = (px * cos - py * sin >> 12) + centerPx;
      py = (relX * sin + py * cos >> 12) + centerPy;
      // With size 8: 7094*8/2 = 28376, shifted right by 12 gives 6, the height of each base
      // triangle.
      int sizeTan = 7094 * sRotation / 2 >> 12;
      int arm0 = this.armSwing[0];
      int arm1 = this.armSwing[1];

      // Vertices 0 to 11 form four triangles below the centre line (py + sizeTan) and 12 to 23
      // four above it (py - sizeTan); each side pairs a triangle on the centre and a point at plus
      // or minus size with one reaching to an arm tip.
      this.vertices[0][0] = px;
      this.vertices[0][1] = py;
      this.vertices[1][0] = px + sRotation;
      this.vertices[1][1] = py;
      this.vertices[2][0] = px + (sRotation >> 1);
      this.vertices[2][1] = py + sizeTan;
      this.vertices[3][0] = px + arm0;
      this.vertices[3][1] = py + scale(arm0);
      this.vertices[4][0] = px + sRotation;
      this.vertices[4][1] = py;
      this.vertices[5][0] = px + (sRotation >> 1);
      this.vertices[5][1] = py + sizeTan;
      this.vertices[6][0] = px;
      this.vertices[6][1] = py;
      this.vertices[7][0] = px - sRotation;
      this.vertices[7][1] = py;
      this.vertices[8][0] = px - (sRotation >> 1);
      this.vertices[8][1] = py + sizeTan;
      this.vertices[9][0] = px - arm0;
      this.vertices[9][1] = py + scale(arm0);
      this.vertices[10][0] = px - sRotation;
      this.vertices[10][1] = py;
      this.vertices[11][0] = px - (sRotation >> 1);
      this.vertices[11][1] = py + sizeTan;
      this.vertices[12][0] = px;
      this.vertices[12][1] = py;
      this.vertices[13][0] = px + sRotation;
      this.vertices[13][1] = py;
      this.vertices[14][0] = px + (sRotation >> 1);
      this.vertices[14][1] = py - sizeTan;
      this.vertices[15][0] = px + arm0;
      this.vertices[15][1] = py - scale(arm0);
      this.vertices[16][0] = px + sRotation;
      this.vertices[16][1] = py;
      this.vertices[17][0] = px + (sRotation >> 1);
      this.vertices[17][1] = py - sizeTan;
      this.vertices[18][0] = px;
      this.vertices[18][1] = py;
      this.vertices[19][0] = px - sRotation;
      this.vertices[19][1] = py;
      this.vertices[20][0] = px - (sRotation >> 1);
      this.vertices[20][1] = py - sizeTan;
      // Of the four side tips, this upper-left one takes the second arm length; the other three
      // take the first.
      this.vertices[21][0] = px - arm1;
      this.vertices[21][1] = py - scale(arm1);
      this.vertices[22][0] = px - sRotation;
      this.vertices[22][1] = py;
      this.vertices[23][0] = px - (sRotation >> 1);
      this.vertices[23][1] = py - sizeTan;
      // Vertices 24 to 35 add two triangles reaching down to py + arm1 and two reaching up to py -
      // arm1.
      this.vertices[24][0] = px;
      this.vertices[24][1] = py;
      this.vertices[25][0] = px + (sRotation >> 1);
      this.vertices[25][1] = py + sizeTan;
      this.vertices[26][0] = px - (sRotation >> 1);
      this.vertices[26][1] = py + sizeTan;
      this.vertices[27][0] = px;
      this.vertices[27][1] = py + arm1;
      this.vertices[28][0] = px + (sRotation >> 1);
      this.vertices[28][1] = py + sizeTan;
      this.vertices[29][0] = px - (sRotation >> 1);
      this.vertices[29][1] = py + sizeTan;
      this.vertices[30][0] = px;
      this.vertices[30][1] = py;
      this.vertices[31][0] = px - (sRotation >> 1);
      this.vertices[31][1] = py - sizeTan;
      this.vertices[32][0] = px + (sRotation >> 1);
      this.vertices[32][1] = py - sizeTan;
      this.vertices[33][0] = px;
      this.vertices[33][1] = py - arm1;
      this.vertices[34][0] = px - (sRotation >> 1);
      this.vertices[34][1] = py - sizeTan;
      this.vertices[35][0] = px + (sRotation >> 1);
      this.vertices[35][1] = py - sizeTan;

      // Rotates every vertex about the shape's own screen position by the same angle used to place
      // it, so the shape turns with the view.
      for (int i = 0; i < this.vertices.length; ++i) {
         int tempX = ((this.vertices[i][0] - px) * cos - (this.vertices[i][1] - py) * sin >> 12) + px;
         int tempY = ((this.vertices[i][0] - px) * sin + (this.vertices[i][1] - py) * cos >> 12) + py;
         this.vertices[i][0] = tempX;
         this.vertices[i][1] = tempY;
      }

      g.setColor(0);

      // Triangles are read three vertices at a time, hence the step of 3.
      for (int i = 0; i < this.vertices.length; i += 3) {
         MainCanvas.drawTriangle(g, this.vertices[i][0], this.vertices[i][1], this.vertices[i + 1][0], this.vertices[i + 1][1], this.vertices[i + 2][0], this.vertices[i + 2][1]);
      }

   }

   public final void drawShadow(Graphics g, int centerX, int centerY, int rotation) {
   }

   /**
    * Builds the same twelve triangles as draw but at the world origin and unrotated, leaving
    * offset, rotation and screen centring to the Camera, whose graphics must already be set.
    */
   public final void drawWireframe(Camera cam) {
      int ox = this.originX;
      int oy = this.originY;
      int s = this.size;
      int sizeTan = 7094 * s / 2 >> 12;
      int armA = this.armSwing[0];
      int armB = this.armSwing[1];

      this.vertices[0][0] = ox;
      this.vertices[0][1] = oy;
      this.vertices[1][0] = ox + s;
      this.vertices[1][1] = oy;
      this.vertices[2][0] = ox + (s >> 1);
      this.vertices[2][1] = oy + sizeTan;
      this.vertices[3][0] = ox + armA;
      this.vertices[3][1] = oy + scale(armA);
      this.vertices[4][0] = ox + s;
      this.vertices[4][1] = oy;
      this.vertices[5][0] = ox + (s >> 1);
      this.vertices[5][1] = oy + sizeTan;
      this.vertices[6][0] = ox;
      this.vertices[6][1] = oy;
      this.vertices[7][0] = ox - s;
      this.vertices[7][1] = oy;
      this.vertices[8][0] = ox - (s >> 1);
      this.vertices[8][1] = oy + sizeTan;
      this.vertices[9][0] = ox - armA;
      this.vertices[9][1] = oy + scale(armA);
      this.vertices[10][0] = ox - s;
      this.vertices[10][1] = oy;
      this.vertices[11][0] = ox - (s >> 1);
      this.vertices[11][1] = oy + sizeTan;
      this.vertices[12][0] = ox;
      this.vertices[12][1] = oy;
      this.vertices[13][0] = ox + s;
      this.vertices[13][1] = oy;
      this.vertices[14][0] = ox + (s >> 1);
      this.vertices[14][1] = oy - sizeTan;
      this.vertices[15][0] = ox + armA;
      this.vertices[15][1] = oy - scale(armA);
      this.vertices[16][0] = ox + s;
      this.vertices[16][1] = oy;
      this.vertices[17][0] = ox + (s >> 1);
      this.vertices[17][1] = oy - sizeTan;
      this.vertices[18][0] = ox;
      this.vertices[18][1] = oy;
      this.vertices[19][0] = ox - s;
      this.vertices[19][1] = oy;
      this.vertices[20][0] = ox - (s >> 1);
      this.vertices[20][1] = oy - sizeTan;
      this.vertices[21][0] = ox - armB;
      this.vertices[21][1] = oy - scale(armB);
      this.vertices[22][0] = ox - s;
      this.vertices[22][1] = oy;
      this.vertices[23][0] = ox - (s >> 1);
      this.vertices[23][1] = oy - sizeTan;
      this.vertices[24][0] = ox;
      this.vertices[24][1] = oy;
      this.vertices[25][0] = ox + (s >> 1);
      this.vertices[25][1] = oy + sizeTan;
      this.vertices[26][0] = ox - (s >> 1);
      this.vertices[26][1] = oy + sizeTan;
      this.vertices[27][0] = ox;
      this.vertices[27][1] = oy + armB;
      this.vertices[28][0] = ox + (s >> 1);
      this.vertices[28][1] = oy + sizeTan;
      this.vertices[29][0] = ox - (s >> 1);
      this.vertices[29][1] = oy + sizeTan;
      this.vertices[30][0] = ox;
      this.vertices[30][1] = oy;
      this.vertices[31][0] = ox - (s >> 1);
      this.vertices[31][1] = oy - sizeTan;
      this.vertices[32][0] = ox + (s >> 1);
      this.vertices[32][1] = oy - sizeTan;
      this.vertices[33][0] = ox;
      this.vertices[33][1] = oy - armB;
      this.vertices[34][0] = ox - (s >> 1);
      this.vertices[34][1] = oy - sizeTan;
      this.vertices[35][0] = ox + (s >> 1);
      this.vertices[35][1] = oy - sizeTan;

      cam.setColor(0);

      for (int i = 0; i < this.vertices.length; i += 3) {
         cam.drawTriangles(this.vertices[i][0], this.vertices[i][1], this.vertices[i + 1][0], this.vertices[i + 1][1], this.vertices[i + 2][0], this.vertices[i + 2][1]);
      }

   }

   /**
    * Vertical reach of an arm tip for a horizontal reach: for 18, 7094*18 = 127692, /3 = 42564,
    * >>12 gives 10. Multiplying before dividing keeps precision.
    */
   private static int scale(int value) {
      return 7094 * value / 3 >> 12;
   }

   public final void setFrame(int state) {
   }

   public final int getState() {
      return 0;
   }

   /**
    * Each arm becomes 16 + (size>>2) = 18 plus swingLimits*(sin>>8)/10. If the sine peaks at 4096,
    * sin>>8 spans plus or minus 16 and 2*16/10 = 3, so arms stay between 15 and 21. Dividing time
    * by 3 and by 5 makes the two arms cycle at different rates.
    */
   public final void update(int maxAngle) {
      this.time += maxAngle;

      for (int i = 0; i < this.armSwing.length; ++i) {
         int sin = TrigUtil.sin(this.time / 3) >> 8;
         this.armSwing[0] = 16 + (this.size >> 2) + this.swingLimits[0] * sin / 10;
         sin = TrigUtil.sin(this.time / 5) >> 8;
         this.armSwing[1] = 16 + (this.size >> 2) + this.swingLimits[1] * sin / 10;
      }

   }
}
