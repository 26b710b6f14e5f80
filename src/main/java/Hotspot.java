/**
 * Marks a rectangular Zone, always created with zone id 1, and adds a numeric type. getDescription
 * maps types 1 to 13 to text fetched from MainCanvas.getString, each type with its own fixed
 * string index; any other type, including 0 or negative values, keeps the literal fallback
 * message. Position and size pass to Zone unchanged, so contains and trigger behave exactly as
 * there.
 */
public final class Hotspot extends Zone {

   private int type;

   public Hotspot(int x, int y, int width, int height, int type) {
      super(x, y, width, height, 1);
      this.type = type;
   }

   public final int getType() {
      return this.type;
   }

   public final String getDescription() {
      String desc = "Invalid hotspot id";
      switch (this.type) {
         case 1:
            desc = MainCanvas.instance.getString(0x2e);
            break;
         case 2:
            desc = MainCanvas.instance.getString(0x32);
            break;
         case 3:
            desc = MainCanvas.instance.getString(0x33);
            break;
         case 4:
            desc = MainCanvas.instance.getString(0x34);
            break;
         case 5:
            desc = MainCanvas.instance.getString(0x38);
            break;
         case 6:
            desc = MainCanvas.instance.getString(0x3a);
            break;
         case 7:
            desc = MainCanvas.instance.getString(0x3c);
            break;
         case 8:
            desc = MainCanvas.instance.getString(0x40);
            break;
         case 9:
            desc = MainCanvas.instance.getString(0x41);
            break;
         case 10:
            desc = MainCanvas.instance.getString(0x42);
            break;
         case 11:
            desc = MainCanvas.instance.getString(0x43);
            break;
         case 12:
            desc = MainCanvas.instance.getString(0x44);
            break;
         case 13:
            desc = MainCanvas.instance.getString(0x45);
      }

      return desc;
   }
}
