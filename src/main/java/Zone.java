/**
 * Axis-aligned area stored in fixed point with 12 fraction bits (x << 12), plus an id and a
 * one-way triggered flag that trigger sets. contains tests a Vehicle two ways: type 0 is a strict
 * rectangle test on its fixed-point position, so points on an edge are outside; any other type
 * drops the fraction bits and checks whether the zone centre lies strictly within the vehicle's
 * size plus 1, comparing squared distances.
 */
public class Zone {

   private int minX;
   private int minY;
   private int maxX;
   private int maxY;
   private boolean triggered = false;
   private int id;

   public Zone(int x, int y, int width, int height, int id) {
      this.minX = x << 12;
      this.minY = y << 12;
      this.maxX = this.minX + (width << 12);
      this.maxY = this.minY + (height << 12);
      this.id = id;
   }

   public final boolean contains(Vehicle v, int type) {
      boolean result = false;
      int x = v.posX;
      int y = v.posY;
      int size = v.size;
      if (type == 0) {
         if (x > this.minX && y > this.minY && x < this.maxX && y < this.maxY) {
            result = true;
         }
      } else {
         x >>= 12;
         y >>= 12;
         size >>= 12;
         int xx = (this.minX + this.maxX) / 2;
         int yy = (this.minY + this.maxY) / 2;
         xx >>= 12;
         yy >>= 12;
         x -= xx;
         y -= yy;
         size += 3 - 2;
         if (x * x + y * y < size * size) {
            result = true;
         }
      }

      return result;
   }

   public final boolean isTriggered() {
      return this.triggered;
   }

   public final int getId() {
      return this.id;
   }

   public final void trigger() {
      this.triggered = true;
   }
}
