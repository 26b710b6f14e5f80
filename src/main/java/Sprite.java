import javax.microedition.lcdui.Graphics;

/**
 * Marker at a fixed spot: state 0 draws idle frame 7, state 1 plays animation 8 + animOffset, and
 * state 3 draws nothing.
 */
public final class Sprite implements Drawable {
    
    private int x, y;           // Position
    private int state;          // 0 = idle, 1 = animating, 3 = finished
    /**
     * getPoints hands out this array itself, so callers share it.
     */
    private int[] data = new int[3]; // Points (x, y, 6)
    int animOffset;             // Animation frame offset
    
    // Constructor
    public Sprite(int x, int y) {
        // Store position
        this.x = x;
        this.y = y;
        
        // Initial state
        state = 0;
        
        // Shared data
        data[0] = this.x;
        data[1] = this.y;
        data[2] = 6;
    }

    // Clean up resources
    public final void release() {
        data = null;
    }

    // Get shared data
    public final int[] getPoints() {
        return data;
    }
    
    // Draw idle sprite (state 0)
    public final void draw(Graphics g, int camX, int camY, int angle) {
        if (state != 0) {
            return;
        }
        
        // Apply camera offset
        int sx = x - camX;
        int sy = y - camY;
        
        // Apply rotation
        int sinAngle = TrigUtil.sin(angle);
        int cosAngle = TrigUtil.cos(angle);
        
        int screenX = ((sx * cosAngle - sy * sinAngle) >> 12) + 120;
        // Rotated into view, centred on (120, 160), then shifted vertically by MainCanvas.phase.
        int screenY = ((sx * sinAngle + sy * cosAngle) >> 12) + 160 + MainCanvas.phase;
        
        // Draw sprite
        MainCanvas.instance.drawAnim(g, MainCanvas.pursuerSprites, 7,
                                    screenX, screenY, 0);
    }
    
    // Draw animated sprite (state 1)
    public final void drawShadow(Graphics g, int camX, int camY, int angle) {
        if (state != 1) {
            return;
        }
        
        // Apply camera offset
        int sx = x - camX;
        int sy = y - camY;
        
        // Apply rotation
        int sinAngle = TrigUtil.sin(angle);
        int cosAngle = TrigUtil.cos(angle);
        
        int screenX = ((sx * cosAngle - sy * sinAngle) >> 12) + 120;
        int screenY = ((sx * sinAngle + sy * cosAngle) >> 12) + 160 + MainCanvas.phase;

        // Draw animation frame
        MainCanvas.instance.drawAnim(g, MainCanvas.pursuerSprites, 
                                    8 + animOffset,
                                    screenX, screenY, 0);
    }
    
    // Update animation
    public final void update(int deltaTime) {
        if (state == 0) {
            return;
        }
        
        if (state == 1) {
            // Advance animation
            if (!MainCanvas.instance.advanceAnim(8 + animOffset,
                                                deltaTime)) {
                // Animation finished: reset it and mark done
                MainCanvas.instance.setAnimEntry(8 + animOffset,
                                               0x800, 1);
                state = 3;
            }
        } else if (state == 1) {
            // Reset animation
            MainCanvas.instance.setAnimEntry(8 + animOffset,
                                           0x800, 1);
            state = 1;
        }
    }
    
    // Get current state
    public final int getState() {
        return state;
    }
    
    // Set animation state
    public final void setFrame(int s) {
        // Setting 1 starts the animation; 0 shows the idle frame again.
        state = s;
    }
    
}
