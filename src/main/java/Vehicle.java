/*
 * Simulates and draws one round body in 12-bit fixed point, where 4096 is one screen pixel, as it
 * slides over polygon edges. Each frame applyInput clears the edge shapes and turns input, damping
 * and the stored surface normal into velocity; shapes must then be re-added with addShape before
 * tick, whose checkCollisions sweep only sees the current list. tick moves the body, steers its
 * heading from velocity, times state 2 and splits the body into children in state 3. draw projects
 * through the static camera heading from setHeading and the per-body offset. The static
 * activeList, set by setActiveList, is what shrink removes small bodies from.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Vehicle {
    private Vector paths = new Vector();
    private Vector shapes = new Vector();
    public Vector attachments = new Vector();
    /**
     * Created on entry to state 3 and filled by tick with the attachments handed out to split
     * children; set to null once the last child takes the leftovers.
     */
    private Vector spawnQueue;
    /**
     * shrink compares against colorNormal before dropping a small body from activeList, and tick
     * only accumulates distance while color equals colorSpecial.
     */
    public static int colorNormal = 16169500;
    public static int colorSpecial = 11899999;
    /**
     * While steerReady is false, tick counts frames in steerCounter and sets it true again on the
     * tenth.
     */
    public boolean steerReady = true;
    private int steerCounter = 0;
    /**
     * Position and radius are fixed point; draw turns them into pixels with >> 12.
     */
    public int posX;
    public int posY;
    /**
     * Unit surface normal of the last resolved contact, stored as normal * 4096, so -4096 in dirY
     * means a normal pointing straight up the screen.
     */
    public int dirX;
    public int dirY;
    /**
     * size >> 12 is the radius in pixels and drives the leg layout, the split step of 8192 (two
     * pixels) and the drawing branch.
     */
    public int size;
    /**
     * Cross product kept so tick can reuse it when velocity runs almost parallel to the normal and
     * a fresh one would be near zero.
     */
    private int lastCross;
    /**
     * Heading in 256 steps per turn; tick sets it to the average of angleHistory masked to 0..255.
     */
    public int angle = 0;
    /**
     * Ring of recent raw headings; tick wraps its index with & 3, so the array needs at least four
     * entries.
     */
    private int[] angleHistory = new int[4];
    private int historyIndex = 0;
    private int inputX;
    private int inputY;
    public boolean attached;
    private boolean resetPending;
    /**
     * Shared by every instance: the camera rotation that draw applies to screen positions.
     */
    private static int cosAngle;
    private static int sinAngle;
    protected int offsetX;
    protected int offsetY;
    public int velX;
    protected int velY;
    protected int speed;
    /**
     * Frame step from applyInput; unlike speed it is not consumed by collisions, so state 2 times
     * itself with it.
     */
    private int timeStep;
    public boolean airborne = false;
    private boolean prevAirborne = false;
    /**
     * Shift register of the contact flag over three ticks; a change between the two older entries
     * starts the wobble.
     */
    private boolean[] airborneHistory = new boolean[3];
    private int pendingState;
    public boolean kicked = false;
    public boolean grounded = false;
    /**
     * Set by the upward probe in applyImpulse; when set, an overlapping contact leaves velocity
     * untouched instead of zeroing it.
     */
    boolean canBounce = false;
    /**
     * While true, checkCollisions finds contacts but skips every response, so applyImpulse can
     * test for surfaces without moving the body.
     */
    boolean probing = false;
    public boolean boosting = false;
    public boolean launched = false;
    private int lastHitId;
    public int distance;
    public int timer;
    boolean shapeChanged = false;
    public int splitCount;
    int arrowSlot;
    public int color;
    /**
     * Accumulates timeStep in state 2; draw also uses it to pulse the radius.
     */
    int stateTimer;
    /**
     * legX holds two rotated foot offsets as x,y pairs; legY holds the head offset in [0,1] and
     * the arc offset in [2,3], all rebuilt by updateLegs from the radius.
     */
    private int[] legX = new int[4];
    private int[] legY = new int[4];
    private boolean slowMode;
    public int prevX;
    public int prevY;
    public boolean collided = false;
    private boolean steered = false;
    /**
     * Static list shared by all bodies; shrink removes this body from it, so it must be set before
     * a shrink below radius 10.
     */
    private static Vector activeList;
    /**
     * State codes: 1 and 9 freeze tick, 2 is a timed wait, 3 triggers the split, 4 and 5 are the
     * special states, 6 and 7 skip heading updates.
     */
    private int state = 0;
    int impulse = 0;
    int unusedA = 0;
    int unusedB = 0;
    /**
     * Canvas that answers path checks and creates the child bodies during a split.
     */
    private MainCanvas world;
    public Zone controller;
    private int hitCount;
    private boolean wobbling = false;
    private int wobblePhase;
    // Contact record: [0,1] resolved centre, [2,3] contact point, [4,5] normal,
    // [6] endpoint flag, [7] step of impact (-1 when overlapping), [8,9] edge anchor,
    // [12] shape id, [13] edge type
    private int[] hitBuffer = new int[14];
    /**
     * mode 3 is the default; setMode guards re-entry to it with modeArg.
     */
    private int mode = 3;
    private int prevMode = 3;
    private int modeArg;

    /**
     * Ignores a repeated state, so a second setState(3) cannot replace a spawnQueue that is
     * already filled.
     */
    public final void setState(int newState) {
        if (state == newState) return;
        // Leaving state 4 snapshots the position, because applyInput in states 4 and 5 derives
        // velocity from posX - prevX and would otherwise see a jump.
        if (state == 4) {
            prevX = posX;
            prevY = posY;
        }
        if (newState == 6 || newState == 5 || newState == 4 || newState == 9) {
            MainCanvas.fallingFlag = false;
        }
        if (newState == 6) {
            launched = true;
            shapeChanged = false;
        }
        // tick's state-3 branch writes into spawnQueue, so entering state 3 must go through here;
        // tick's own state = 0 reset does not.
        if (newState == 3) spawnQueue = new Vector();
        state = newState;
    }

    public final void setPendingState(int s) { pendingState = s; }
    public final int getPendingState() { return pendingState; }

    /**
     * A switch to mode 3 is accepted only with the current modeArg: with modeArg 7, setMode(3, 5)
     * is dropped while setMode(3, 7) goes through; any other mode is always taken and replaces
     * modeArg.
     */
    public final void setMode(int mode, int arg) {
        if (mode == 3 && arg != modeArg) return;
        prevMode = this.mode;
        this.mode = mode;
        modeArg = arg;
    }

    public final int getMode() { return mode; }
    public final int getPrevMode() { return prevMode; }
    public final int getState() { return state; }

    public static void setActiveList(Vector list) { activeList = list; }

    public Vehicle(int x, int y, int r, MainCanvas canvasRef) {
        init(x, y, r, canvasRef);
    }

    /**
     * Builds a body that carries on another's heading: the history is copied into a new array of
     * the same length, so the average in tick starts from the given values.
     */
    public Vehicle(int x, int y, int r, int ang, int[] angleArr, int dx, int dy, MainCanvas canvasRef) {
        init(x, y, r, canvasRef);
        angle = ang;
        angleHistory = new int[angleArr.length];
        for (int i = 0; i < angleArr.length; i++) {
            angleHistory[i] = angleArr[i];
        }
        dirX = dx;
        dirY = dy;
    }

    /**
     * prevX and prevY start equal to the position so a first applyInput in a special state yields
     * zero velocity.
     */
    private void init(int x, int y, int r, MainCanvas canvasRef) {
        posX = x;
        posY = y;
        size = r;
        velX = 0;
        velY = 0;
        splitCount = 1;
        color = colorNormal;
        world = canvasRef;
        prevX = posX;
        prevY = posY;
        updateLegs();
    }

    /**
     * Drops the radius by two pixels and one split; at radius 12 it goes to 10 and stays listed, a
     * further shrink to 8 removes a normal-coloured body from activeList.
     */
    public final void shrink() {
        splitCount--;
        size -= 8192;
        attached = false;
        int level = size >> 12;
        if (level < 10 && color == colorNormal) {
            activeList.removeElement(this);
        }
        updateLegs();
    }

    /**
     * Radius 10 uses a fixed layout; otherwise offsets grow with how far the radius is from 10,
     * for example radius 14 gives legX[1] = -6, legY[1] = 2 and legY[3] = -11.
     */
    private void updateLegs() {
        int level = size >> 12;
        if (level == 10) {
            legX[0] = -3; legX[1] = -4;
            legX[2] = 4;  legX[3] = -4;
            legY[0] = 0;  legY[1] = 3;
            legY[2] = -7; legY[3] = -10;
        } else {
            legX[0] = -4;
            legX[1] = 10 - level - 2;
            legX[2] = 4;
            legX[3] = 10 - level - 2;
            legY[0] = 0;
            legY[1] = 10 - level + 6;
            legY[2] = -7;
            legY[3] = 10 - level - 7;
        }
    }

    public final void setColor(int c) { color = c; }
    public final void setController(Zone conn) { controller = conn; }
    public final void addShape(short[] shape) { shapes.addElement(shape); }

    /**
     * Clearing shapes here is why addShape must run after this call and before tick each frame.
     */
    public final void applyInput(int dx, int dy, int speed) {
        inputX = dx;
        inputY = dy;
        paths.removeAllElements();
        shapes.removeAllElements();
        steered = false;
        timeStep = speed;
        this.speed = speed;
        prevAirborne = airborne;
        // In states 4 and 5 the body is moved from outside, so velocity is just the displacement
        // since the previous frame and one full step is used.
        if (isSpecialState()) {
            velX = posX - prevX;
            velY = posY - prevY;
            this.speed = 1;
        } else {
            // Damping is minus the velocity divided by a divisor chosen below: 100 while in
            // contact and not grounded, 200 when grounded or in slow mode, 400 with no contact;
            // velX 4000 gives -40 in contact and -10 without.
            int brakeX = -velX;
            int brakeY = -velY;
            int gravX = 0;
            int gravY = 0;
            int gravMag = 0;
            if (canLatch(110)) attached = true;
            if (resetPending) {
                attached = false;
                airborne = false;
                resetPending = false;
            }
            // A positive shakeTimer drops both latch and contact for this frame, like the
            // resetPending case above.
            if (MainCanvas.shakeTimer > 0) {
                attached = false;
                airborne = false;
            }
            if (!airborne) attached = false;
            int gravMul2;
            int gravMul;
            // airborne is set by checkCollisions when the last sweep resolved at least one
            // contact, so this branch is the on-surface case.
            if (airborne) {
                // dx is widened by 5/3 in place, so the velocity update below also uses the
                // widened horizontal input; gravMag is the input strength used to push along the
                // normal.
                gravMag = TrigUtil.approxMagnitude(dx = dx * 5 / 3, dy);
                if (!grounded) {
                    if (slowMode) {
                        gravMul = brakeX / 200;
                        gravMul2 = brakeY / 200;
                    } else {
                        gravMul = brakeX / 100;
                        gravMul2 = brakeY / 100;
                    }
                } else {
                    gravMul = brakeX / 200;
                    gravMul2 = brakeY / 200;
                }
                if (attached) {
                    int latchMag;
                    // A latched body breaks free when input plus the normal push exceeds 1000 in
                    // magnitude.
                    if ((latchMag = TrigUtil.approxMagnitude((dx << 12) + dirX * gravMag, (dy << 12) + dirY * gravMag)) > 1000) {
                        attached = false;
                        airborne = true;
                    }
                    gravX = 0;
                    gravY = 0;
                }
                // The normal push is applied only when the stored normal has no upward component.
                if (dirY >= 0) {
                    gravX = (dirX * gravMag) >> 12;
                    gravY = (dirY * gravMag) >> 12;
                }
            } else {
                gravMul = brakeX / 400;
                gravMul2 = brakeY / 400;
            }
            // A latched body keeps its velocity; otherwise input, damping and push are added, each
            // scaled by the frame step.
            if (!attached) {
                velX += (dx + gravMul + gravX) * speed;
                velY += (dy + gravMul2 + gravY) * speed;
            }
            int totalSpeed = TrigUtil.approxMagnitude(velX, velY);
            // Without contact, speeds above 256 are cut to 220/256 each frame, so velX 1000
            // becomes 859.
            if (!airborne && totalSpeed > 256) {
                velX = (velX * 220) >> 8;
                velY = (velY * 220) >> 8;
            }
        }
        prevX = posX;
        prevY = posY;
    }

    /**
     * The impulse itself is applied on the next tick as velY -= impulse.
     */
    public final void applyImpulse(int imp) {
        if (launched || airborne) {
            impulse = imp;
            kicked = true;
            launched = false;
            airborne = false;
            // Probes with a fixed upward velocity of -240 while probing suppresses responses, then
            // restores velY; any reported contact enables canBounce.
            probing = true;
            int savedY = velY;
            velY = -240;
            int contactCount = checkCollisions();
            probing = false;
            velY = savedY;
            canBounce = contactCount != 0;
        }
        // Boost doubles the impulse and attachments cut it to a third, so 300 becomes 600 and then
        // 200.
        if (boosting) {
            impulse <<= 1;
            boosting = false;
        }
        if (attachments.size() > 0) impulse /= 3;
        attached = false;
    }

    /**
     * Grows the radius by two pixels per amount and steps the centre along the normal by amount +
     * 2 normal units, e.g. amount 1 moves about three pixels off the surface.
     */
    public final void advance(int amount) {
        size += (amount << 1) << 12;
        splitCount += amount;
        attached = false;
        posX += (amount + 2) * dirX;
        posY += (amount + 2) * dirY;
        updateLegs();
    }

    public final void tick(int steeringInput) {
        if (state == 1 || state == 9) {
            return;
        }
        int contactCount = 0;
        // A latched body skips the sweep entirely, so its speed and contact state stay as they
        // were.
        if (!attached) {
            contactCount = checkCollisions();
        }
        // speed here is what checkCollisions left of the step after contacts.
        if (color == colorSpecial) distance += speed;
        if (!steerReady) steerCounter++;
        if (steerCounter == 10) { steerCounter = 0; steerReady = true; }
        int totalSpeed = TrigUtil.approxMagnitude(velX, velY);
        int latchVelX = 0;
        int latchVelY = 0;
        // Only velocities above 120 move the body; slower ones leave latchVelX and latchVelY at
        // zero and may latch instead.
        if (totalSpeed > 120) {
            latchVelX = velX;
            latchVelY = velY;
        } else {
            // Steering lowers the latch threshold by three per unit, so input 4 gives 108, and
            // input of 5 or more prevents latching.
            int latchThreshold = 120 - Math.abs(steeringInput) * 3;
            if (!attached && Math.abs(steeringInput) < 5 && canLatch(latchThreshold) && !kicked) {
                attached = true;
                // Latching steps the centre back by one normal unit toward the surface.
                posX -= dirX;
                posY -= dirY;
            }
        }
        if (!attached) {
            posX += latchVelX * speed;
            posY += latchVelY * speed;
            int moved = TrigUtil.approxMagnitude(posX - prevX, posY - prevY);
            // Heading change per tick grows with the rounded pixel distance moved: 3 pixels gives
            // (3 + 1) * 5 / 2 = 10; it is capped at 15 without contact and zeroed when slow with
            // two or more contacts.
            int steerAmount = (((moved + 2048) >> 12) + 1) * 5 / 2;
            if (steerAmount > 15 && !airborne) steerAmount = 15;
            if (contactCount >= 2 && totalSpeed < 512) steerAmount = 0;
            if (state != 6 && state != 7) {
                // Reads the previous ring entry, then advances the index and writes the new
                // heading there, so each tick extends the last heading rather than the average.
                int prevAngle = angleHistory[historyIndex];
                historyIndex = (historyIndex + 1) & 3;
                int dot;
                // dot is the normalised velocity against the normal; within 200 of plus or minus
                // 4096 the velocity is nearly along the normal and dot becomes 1 to reuse
                // lastCross, and zero velocity gives MAX_VALUE so the zero cross turns the heading
                // positively.
                if ((dot = TrigUtil.approxMagnitude(latchVelX, latchVelY)) != 0) {
                    int ndx = (latchVelX << 12) / dot;
                    int ndy = (latchVelY << 12) / dot;
                    dot = ((ndx * dirX + 2048) >> 12) + ((ndy * dirY + 2048) >> 12);
                    if (Math.abs(4096 - Math.abs(dot)) < 200) dot = 1;
                } else {
                    dot = Integer.MAX_VALUE;
                }
                int cross = (dot == 1) ? lastCross : (dirX * latchVelY - dirY * latchVelX);
                lastCross = cross;
                int newAngle = prevAngle + ((cross < 0) ? -steerAmount : steerAmount);
                angleHistory[historyIndex] = newAngle;
                // Entries are unbounded sums; only the average is wrapped to 0..255.
                angle = 0;
                for (int i = 0; i < angleHistory.length; i++) angle += angleHistory[i];
                angle /= angleHistory.length;
                angle &= 0xFF;
            }
        }
        // grounded lasts exactly one tick after a kick; clearing it marks the shape as changed for
        // draw.
        if (grounded) { grounded = false; shapeChanged = true; }
        if (kicked) {
            velX += MainCanvas.cameraAngle * 60;
            velY -= impulse;
            kicked = false;
            grounded = true;
            shapeChanged = true;
        }
        // State 2 waits until more than 800 of accumulated frame steps, then enters state 3
        // through setState so spawnQueue exists, and sets shakeTimer so applyInput drops contact.
        if (state == 2) {
            if (stateTimer > 800) {
                setState(3);
                stateTimer = 0;
                MainCanvas.fallingFlag = false;
                MainCanvas.shakeTimer = 5;
            } else {
                stateTimer += timeStep;
            }
        } else if (state == 3) {
            // Moves all attachments but the last into the queue, always taking the front element.
            for (int i = attachments.size() - 1; i > 0; i--) {
                spawnQueue.addElement(attachments.elementAt(0));
                attachments.removeElementAt(0);
            }
            // Each of the splitCount - 1 children takes two pixels of this body's radius via
            // shrink and starts at radius 10 with the same heading and input.
            int splits = splitCount - 1;
            attached = false;
            airborne = false;
            airborneHistory[0] = false;
            airborneHistory[1] = false;
            airborneHistory[2] = false;
            for (int i = 0; i < splits; i++) {
                shrink();
                Vehicle child;
                (child = world.createPathActor(posX, posY, 10 << 12, angle, angleHistory, inputX, inputY)).airborneHistory[0] = false;
                child.airborneHistory[1] = false;
                child.airborneHistory[2] = false;
                child.angle = angle;
                child.attached = false;
                child.airborne = false;
                // Each child takes the front queued attachment; the last child also takes whatever
                // remains and the queue is discarded.
                if (spawnQueue.size() > 0) {
                    child.addAttachment((Turret) spawnQueue.elementAt(0));
                    spawnQueue.removeElementAt(0);
                }
                if (i == splits - 1 && spawnQueue.size() > 0) {
                    for (int j = 0; j < spawnQueue.size(); j++) {
                        child.addAttachment((Turret) spawnQueue.elementAt(j));
                    }
                    spawnQueue.removeAllElements();
                    spawnQueue = null;
                }
                // Children fan out evenly: angle i * (256 / splits) rotates the vector (1300,
                // 1300), so four splits use angles 0, 64, 128 and 192; the division only runs
                // inside the loop, so splits of 0 never reaches it.
                int waveSin = TrigUtil.sinRaw(i * (256 / splits));
                int waveCos = TrigUtil.cosRaw(i * (256 / splits));
                int launchX = waveCos * 1300 - waveSin * 1300 >> 12;
                int launchY = waveSin * 1300 + waveCos * 1300 >> 12;
                child.velX = launchX;
                child.velY = launchY;
                child.setState(0);
            }
            // State is reset directly, bypassing setState and its side effects.
            state = 0;
            attached = false;
            airborne = false;
        }
        // Wobble phase advances by the remaining step and ends past 500 or on launch.
        if (wobbling) wobblePhase += speed;
        if (wobblePhase > 500 || launched) {
            wobblePhase = 0;
            wobbling = false;
        }
        airborneHistory[2] = airborneHistory[1];
        airborneHistory[1] = airborneHistory[0];
        airborneHistory[0] = airborne;
        if (airborneHistory[1] != airborneHistory[2]) wobbling = true;
        // Drops the controlling zone once it no longer contains the body.
        if (controller != null && !controller.contains(this, 0)) controller = null;
    }

    /**
     * Resolves contacts, then stops the body; with velocity zeroed the magnitude is 0, the else
     * branch runs and the heading turns back by (0 + 1) * 10 / 2 = 5 per call.
     */
    public final void brake() {
        checkCollisions();
        velX = 0;
        velY = 0;
        int totalSpeed;
        if ((totalSpeed = TrigUtil.approxMagnitude(velX * speed, velY * speed)) > 2048) {
            velX = (velX * 220) >> 8;
            velY = (velY * 220) >> 8;
            totalSpeed = 4096;
        }
        prevX = posX;
        prevY = posY;
        if (velX > 0) {
            angle += (((totalSpeed + 2048) >> 12) + 1) * 10 / 2;
        } else {
            angle -= (((totalSpeed + 2048) >> 12) + 1) * 10 / 2;
        }
        angle &= 0xFF;
    }

    public final void addAttachment(Turret turret) {
        attachments.addElement(turret);
    }

    /**
     * States 4 and 5 are the externally driven ones; applyInput and checkCollisions both branch on
     * this.
     */
    public final boolean isSpecialState() {
        int s;
        return (s = state) == 4 || s == 5;
    }

    public final Vector getAttachments() { return attachments; }

    public final void addAttachments(Vector turrets) {
        for (int i = 0; i < turrets.size(); i++) {
            Turret turret = (Turret) turrets.elementAt(i);
            attachments.addElement(turret);
        }
    }

    public final void disableSlowMode() { slowMode = false; }
    public final void enableSlowMode() { slowMode = true; }

    /**
     * Position relative to the offset is rounded to pixels, rotated by the shared camera heading
     * and moved to screen centre (120, 160).
     */
    public final void draw(Graphics gfx) {
        int x = (posX - offsetX + 2048) >> 12;
        int y = (posY - offsetY + 2048) >> 12;
        int sz = size >> 12;
        int ang = angle;
        int ca = cosAngle;
        int sa = sinAngle;
        int sAng = TrigUtil.sin(ang);
        int cAng = TrigUtil.cos(ang);
        int wobX = 0;
        int wobY = 0;
        if (wobbling) {
            int wob = splitCount / 4;
            wobX = (wob * TrigUtil.sin(wobblePhase >> 1)) >> 12;
            wobY = (wob * TrigUtil.cos(wobblePhase >> 1)) >> 12;
        }
        // In state 2 the radius pulses between size - 3 and size + 2 with stateTimer, floored at
        // 10; radius 14 at timer 350 draws 11 + 3 = 14.
        if (state == 2 && (sz = (size >> 12) - 3 + stateTimer / 100 % 6) < 10) {
            sz = 10;
        }
        int cx = ((x * ca - y * sa + 2048) >> 12) + 120;
        int cy = ((x * sa + y * ca + 2048) >> 12) + 160;
        int drawSize = sz;
        // Bodies of radius 10 or more are a filled circle with dots ahead of the heading; smaller
        // ones are a plain disc, or a sprite on a 128-pixel-wide screen.
        if (drawSize >= 10) {
            int rx = drawSize + wobX;
            int ry = drawSize + wobY;
            int rw = rx * 100 / 100;
            int rh = ry * 100 / 100;
            gfx.setColor(color);
            gfx.drawArc(cx - rw, cy - rh, rw << 1, rh << 1, 0, 360);
            gfx.fillArc(cx - rw, cy - rh, rw << 1, rh << 1, 0, 360);
            gfx.drawArc(cx - rw, cy - rh, rw << 1, rh << 1, 0, 360);
            if (drawSize == 10) {
                gfx.setColor(color);
                // The first dot sits one radius out along the heading; sin and cos give the
                // rotated unit vector.
                gfx.fillArc(cx + ((drawSize * sAng + 2048) >> 12) - 2, cy + ((-drawSize * cAng + 2048) >> 12) - 2, 4, 4, 0, 360);
                gfx.fillArc(cx + ((cAng * 2 - (-drawSize - 2) * sAng + 2048) >> 12) - 2,
                    cy + ((sAng * 2 + (-drawSize - 2) * cAng + 2048) >> 12) - 2, 4, 4, 0, 360);
                gfx.fillArc(cx + ((cAng * 4 - (-drawSize - 2) * sAng + 2048) >> 12) - 2,
                    cy + ((sAng * 4 + (-drawSize - 2) * cAng + 2048) >> 12) - 2, 4, 4, 0, 360);
            } else {
                gfx.setColor(color);
                gfx.fillArc(cx + ((drawSize * sAng + 2048) >> 12) - 2, cy + ((-drawSize * cAng + 2048) >> 12) - 2, 4, 4, 0, 360);
                for (int i = 2; i < 5; i += 2) {
                    int drawX = cx + ((i * cAng - (-drawSize - 2 - i / 3) * sAng + 2048) >> 12) - 2;
                    int drawY = cy + ((i * sAng + (-drawSize - 2 - i / 3) * cAng + 2048) >> 12) - 2;
                    gfx.fillArc(drawX, drawY, 4, 4, 0, 360);
                    gfx.fillArc(cx + ((cAng * -2 - (-drawSize - 2) * sAng + 2048) >> 12) - 2,
                        cy + ((sAng * -2 + (-drawSize - 2) * cAng + 2048) >> 12) - 2, 4, 4, 0, 360);
                }
            }
            // k = 0 and 2 read the two foot offsets as x,y pairs from legX and rotate them by the
            // heading before placing the two sprites.
            for (int k = 0; k < 4; k += 2) {
                int ox = legX[k];
                int oy = legX[k + 1];
                int footX = cx + ((ox * cAng - oy * sAng + 2048) >> 12);
                int footY = cy + ((ox * sAng + oy * cAng + 2048) >> 12);
                MainCanvas.smallIconSprites[0].draw(gfx, footX, footY, 0);
                MainCanvas.smallIconSprites[1].draw(
                    gfx,
                    footX + ((-1 * sAng + 2048) >> 12),
                    footY + ((1 * cAng + 2048) >> 12),
                    0
                );
            }
            // A changed shape shows a head sprite at legY[0..1], the large one from radius 16;
            // otherwise an arc is drawn at legY[2..3].
            if (shapeChanged) {
                int headOffX = legY[0];
                int headOffY = legY[1];
                int hx = cx + ((headOffX * cAng - headOffY * sAng + 2048) >> 12);
                int hy = cy + ((headOffX * sAng + headOffY * cAng + 2048) >> 12);
                if (drawSize >= 16) {
                    MainCanvas.largeIconSprites[1].draw(gfx, hx, hy, 0);
                } else {
                    MainCanvas.largeIconSprites[0].draw(gfx, hx, hy, 0);
                }
            } else {
                int armX = legY[2];
                int armY = legY[3];
                gfx.setColor(10976286);
                // The arc start converts the 256-step heading to degrees and subtracts it from
                // 225, so heading 64 starts at 135.
                gfx.drawArc(cx + (((armX + 7) * cAng - (armY + 7) * sAng + 2048) >> 12) - 7,
                    cy + (((armX + 7) * sAng + (armY + 7) * cAng + 2048) >> 12) - 7,
                    7 << 1, 7 << 1,
                    225 - ((ang * 360) >> 8), 93);
            }
        } else {
            int rx = drawSize + wobX;
            int ry = drawSize + wobY;
            int rw = rx * 100 / 100;
            int rh = ry * 100 / 100;
            if (GameCanvasBase.screenWidth != 128) {
                gfx.setColor(color);
                gfx.fillArc(cx - rw, cy - rh, rw << 1, rh << 1, 0, 360);
            } else {
                MainCanvas.smallIconSprites[8].draw(gfx, cx, cy, 0);
            }
        }
        // Attachments get the pixel difference between offset and position plus both headings and
        // the radius.
        for (int i = 0; i < attachments.size(); i++) {
            Turret turret;
            (turret = (Turret) attachments.elementAt(i)).draw(
                gfx,
                offsetX - posX >> 12,
                offsetY - posY >> 12,
                MainCanvas.cameraAngle,
                angle,
                size >> 12
            );
        }
    }

    /**
     * Static, so one call sets the camera rotation for every body drawn afterwards.
     */
    public static void setHeading(int heading) {
        sinAngle = TrigUtil.sin(heading);
        cosAngle = TrigUtil.cos(heading);
    }

    public final void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    // Sweeps the body along its velocity against the edges of all shapes, resolving up to ten contacts.
    private int checkCollisions() {
        // Shape layout: [0] id, [1..4] min x, max x, min y, max y, then nine shorts per edge: x1,
        // y1, x2, y2, its box min x, max x, min y, max y, and a type where 0 is skipped; up to ten
        // passes each take the earliest contact, respond and sweep again with the new velocity.
        collided = false;
        lastHitId = -1;
        hitCount = 0;
        // scale is 1/4096, turning fixed point into pixels for the float maths.
        float scale = 0.00024414062f;
        float negOne = -1.0f;
        float negHalf = -0.5f;
        float four = 4.0f;
        float minSpeed = 640000.0f;
        float stepLen = 0.01f;
        float eps = 0.1f;
        int shapeCount = shapes.size();
        int hitTotal = 0;
        int limit = 0;
        for (int pass = 0; pass < 10; pass++) {
            float movX = this.velX;
            float movY = this.velY;
            float moveDx = movX * scale;
            float moveDy = movY * scale;
            // This pass's displacement is velocity times the remaining step, which each response
            // reduces.
            float dx = moveDx * speed;
            float dy = moveDy * speed;
            TrigUtil.sqrt(moveDx * moveDx + moveDy * moveDy);
            float px = posX * scale;
            float py = posY * scale;
            float r = size * scale;
            float minX;
            float maxX;
            // Swept box covers start and end circles padded by one pixel, then goes back to fixed
            // point for the box tests against shapes and edges.
            if (dx < 0.0f) {
                minX = px + dx - r - 1.0f;
                maxX = px + r + 1.0f;
            } else {
                minX = px - r - 1.0f;
                maxX = px + dx + r + 1.0f;
            }
            float minY;
            float maxY;
            if (dy < 0.0f) {
                minY = py + dy - r - 1.0f;
                maxY = py + r + 1.0f;
            } else {
                minY = py - r - 1.0f;
                maxY = py + dy + r + 1.0f;
            }
            int minXi = (int)(minX * 4096.0f);
            int maxXi = (int)(maxX * 4096.0f);
            int minYi = (int)(minY * 4096.0f);
            int maxYi = (int)(maxY * 4096.0f);
            int[] bestHit = null;
            float bestT = minSpeed;
            for (int si = 0; si < shapeCount; si++) {
                short[] shape = (short[])(short[])shapes.elementAt(si);
                int edgeCount = (shape.length - 5) / 9;
                int shapeMinX = shape[1] << 12;
                int shapeMaxX = shape[2] << 12;
                int shapeMinY = shape[3] << 12;
                int shapeMaxY = shape[4] << 12;
                // After a type-3 contact, shapes whose index 13 (the first edge's type) is 3 are
                // ignored for the rest of the call.
                if (limit != 0 && shape[13] == 3) continue;
                if (minXi >= shapeMaxX || shapeMinX >= maxXi) continue;
                if (minYi >= shapeMaxY || shapeMinY >= maxYi) continue;
                int ei = 5;
                while (edgeCount-- > 0) {
                    int bboxMinX = shape[ei + 4] << 12;
                    int bboxMaxX = shape[ei + 5] << 12;
                    int bboxMinY = shape[ei + 6] << 12;
                    int bboxMaxY = shape[ei + 7] << 12;
                    if (minXi < bboxMaxX && bboxMinX < maxXi && minYi < bboxMaxY && bboxMinY < maxYi && shape[ei + 8] != 0) {
                        float bMinX = shape[ei + 4];
                        float bMaxX = shape[ei + 5];
                        float bMinY = shape[ei + 6];
                        float bMaxY = shape[ei + 7];
                        float x1 = shape[ei];
                        float y1 = shape[ei + 1];
                        float x2 = shape[ei + 2];
                        float y2 = shape[ei + 3];
                        // Normal is (y2 - y1, -(x2 - x1)) normalised, so its side depends on the
                        // edge's point order.
                        float nx = shape[ei + 3] - shape[ei + 1];
                        float ny = -(shape[ei + 2] - shape[ei]);
                        float segLen = TrigUtil.sqrt(nx * nx + ny * ny);
                        nx /= segLen;
                        ny /= segLen;
                        float hitT = 0.0f;
                        float hitW = 0.0f;
                        int didHit = 0;
                        float dot = dx * nx + dy * ny;
                        float distStart = nx * (px - x1) + ny * (py - y1);
                        // Against the infinite line: when moving nearly parallel, a hit only
                        // counts at t = 0 if already within r; otherwise t is where the signed
                        // distance reaches r and -r, ordered, rejected outside [0, 1] and clamped
                        // to 0.
                        if (TrigUtil.abs(dot) < stepLen) {
                            if (TrigUtil.abs(distStart) <= r) {
                                hitT = 0.0f;
                                didHit = 1;
                            }
                        } else {
                            hitT = (r - distStart) / dot;
                            float t2 = (-r - distStart) / dot;
                            if (hitT > t2) {
                                float tmp = hitT;
                                hitT = t2;
                                t2 = tmp;
                            }
                            if (hitT > 1.0f || t2 < 0.0f) {
                                didHit = 0;
                            } else {
                                if (hitT < 0.0f) hitT = 0.0f;
                                didHit = 1;
                            }
                        }
                        // Already within r of the line: the foot of the perpendicular must lie in
                        // the edge box and swept box; the contact then uses step -1 and bestT -1
                        // so it outranks any swept hit.
                        if (TrigUtil.abs(distStart) < r) {
                            float perpPx = px - nx * TrigUtil.abs(distStart);
                            float perpPy = py - ny * TrigUtil.abs(distStart);
                            float edgeX = perpPx + nx * r;
                            float edgeY = perpPy + ny * r;
                            int inX = 1;
                            int inY = 1;
                            if (perpPx < bMinX || perpPx > bMaxX) inX = 0;
                            if (perpPy < bMinY || perpPy > bMaxY) inY = 0;
                            if (inX != 0 && inY != 0 && perpPx >= minX && perpPx <= maxX && perpPy >= minY && perpPy <= maxY) {
                                collided = true;
                                bestHit = hitBuffer;
                                bestHit[0] = (int)(edgeX * 4096.0f);
                                bestHit[1] = (int)(edgeY * 4096.0f);
                                bestHit[4] = (int)(nx * 4096.0f);
                                bestHit[5] = (int)(ny * 4096.0f);
                                bestHit[2] = (int)(perpPx * 4096.0f);
                                bestHit[3] = (int)(perpPy * 4096.0f);
                                bestHit[8] = bestHit[2];
                                bestHit[9] = bestHit[3];
                                bestHit[6] = 0;
                                bestHit[12] = shape[0];
                                bestHit[7] = -1;
                                bestHit[13] = shape[ei + 8];
                                bestT = -1.0f;
                            }
                            // An overlapped type-3 edge with a real id is reported to the canvas
                            // at once.
                            if (inX != 0 && inY != 0 && perpPx >= minX && perpPx <= maxX && perpPy >= minY && perpPy <= maxY && shape[ei + 8] == 3 && shape[0] != -1) {
                                world.checkPath(shape[0], 0, 0);
                            }
                        }
                        // For a swept hit, the touching point on the edge must lie in the edge box
                        // and swept box, and only an earlier t than the best so far replaces it.
                        if (didHit != 0) {
                            float hitX = px + hitT * dx;
                            float hitY = py + hitT * dy;
                            float hitEdgeX = hitX - nx * r;
                            float hitEdgeY = hitY - ny * r;
                            int inX = 1;
                            int inY = 1;
                            if (hitEdgeX < bMinX || hitEdgeX > bMaxX) inX = 0;
                            if (hitEdgeY < bMinY || hitEdgeY > bMaxY) inY = 0;
                            if (inX != 0 && inY != 0 && hitEdgeX >= minX && hitEdgeX <= maxX && hitEdgeY >= minY && hitEdgeY <= maxY && hitT < bestT) {
                                bestHit = hitBuffer;
                                bestHit[0] = (int)(hitX * 4096.0f);
                                bestHit[1] = (int)(hitY * 4096.0f);
                                bestHit[4] = (int)(nx * 4096.0f);
                                bestHit[5] = (int)(ny * 4096.0f);
                                bestHit[2] = (int)(hitEdgeX * 4096.0f);
                                bestHit[3] = (int)(hitEdgeY * 4096.0f);
                                bestHit[8] = shape[ei] << 12;
                                bestHit[9] = shape[ei + 1] << 12;
                                bestHit[6] = 0;
                                bestHit[12] = shape[0];
                                bestHit[7] = (int)(speed * hitT);
                                bestHit[13] = shape[ei + 8];
                                bestT = hitT;
                            }
                        }
                        // Each endpoint is tested as a point: solving |f + t d|^2 = r^2 with a =
                        // d.d, b = 2 d.f and c = f.f - r^2.
                        for (int endIdx = 0; endIdx < 2; endIdx++) {
                            float ex;
                            float ey;
                            if (endIdx == 1) {
                                ex = x2;
                                ey = y2;
                            } else {
                                ex = x1;
                                ey = y1;
                            }
                            float a = dx * dx + dy * dy;
                            float fx = px - ex;
                            float fy = py - ey;
                            float bCoef = 2.0f * (dx * fx + dy * fy);
                            float cCoef = fx * fx + fy * fy - r * r;
                            float disc = bCoef * bCoef - four * a * cCoef;
                            // Already inside the endpoint's radius: pushed out along the line from
                            // the endpoint to the centre, as an overlap with step -1.
                            if (fx * fx + fy * fy < r * r) {
                                collided = true;
                                bestHit = hitBuffer;
                                float len = (float)Math.sqrt(fx * fx + fy * fy);
                                nx = fx / len;
                                ny = fy / len;
                                bestHit[0] = (int)((px + nx * (r - len)) * 4096.0f);
                                bestHit[1] = (int)((py + ny * (r - len)) * 4096.0f);
                                bestHit[4] = (int)(nx * 4096.0f);
                                bestHit[5] = (int)(ny * 4096.0f);
                                bestHit[2] = (int)(ex * 4096.0f);
                                bestHit[3] = (int)(ey * 4096.0f);
                                bestHit[8] = bestHit[2];
                                bestHit[9] = bestHit[3];
                                bestHit[6] = 0;
                                bestHit[12] = shape[0];
                                bestHit[7] = -1;
                                bestHit[13] = shape[ei + 8];
                                bestT = -1.0f;
                            } else if (disc >= 0.0f) {
                                // Roots use q = -0.5 (b + sign(b) sqrt(disc)), t1 = q / a and t2 =
                                // c / q, which avoids subtracting nearly equal values; the
                                // earliest root in [0, 1] is taken.
                                float sign = (bCoef < 0.0f) ? negOne : 1.0f;
                                float den = negHalf * (bCoef + sign * TrigUtil.sqrt(disc));
                                float t1 = den / a;
                                float t2 = cCoef / den;
                                if (t1 > t2) {
                                    float tmp = t1;
                                    t1 = t2;
                                    t2 = tmp;
                                }
                                float sweepT = 0.0f;
                                int sweepHit = 0;
                                if (t1 >= 0.0f && t1 <= 1.0f) {
                                    sweepT = t1;
                                    sweepHit = 1;
                                } else if (t2 >= 0.0f && t2 <= 1.0f) {
                                    sweepT = t2;
                                    sweepHit = 1;
                                }
                                if (sweepHit != 0 && sweepT < bestT) {
                                    float impX = px + sweepT * dx;
                                    float impY = py + sweepT * dy;
                                    float dvx = impX - ex;
                                    float dvy = impY - ey;
                                    float dlen = TrigUtil.sqrt(dvx * dvx + dvy * dvy);
                                    dvx /= dlen;
                                    dvy /= dlen;
                                    bestHit = hitBuffer;
                                    bestHit[0] = (int)(impX * 4096.0f);
                                    bestHit[1] = (int)(impY * 4096.0f);
                                    bestHit[4] = (int)(dvx * 4096.0f);
                                    bestHit[5] = (int)(dvy * 4096.0f);
                                    bestHit[2] = (int)(ex * 4096.0f);
                                    bestHit[3] = (int)(ey * 4096.0f);
                                    bestHit[8] = (int)(ex * 4096.0f);
                                    bestHit[9] = (int)(ey * 4096.0f);
                                    // Endpoint contacts set [6] to 1 and use the direction from
                                    // endpoint to impact centre as normal.
                                    bestHit[6] = 1;
                                    bestHit[12] = shape[0];
                                    bestHit[7] = (int)(speed * t1);
                                    bestHit[13] = shape[ei + 8];
                                    bestT = sweepT;
                                }
                            }
                        }
                    }
                    ei += 9;
                }
            }
            // No contact left: the contact flag records whether any earlier pass resolved one, and
            // the count is returned.
            if (bestHit == null) {
                if (hitTotal == 0) {
                    airborne = false;
                } else {
                    airborne = true;
                }
                return hitTotal;
            }
            // A type-3 contact with a real id only triggers the path check and clears the normal;
            // velocity is kept, so the next pass sweeps again without type-3 shapes.
            if (bestHit[13] == 3 && bestHit[12] != -1) {
                world.checkPath(bestHit[12], 0, 0);
                lastHitId = bestHit[12];
                limit = 1;
                dirY = 0;
                dirX = 0;
            } else {
                lastHitId = bestHit[12];
                if (!probing) {
                    if (bestHit[13] == 5) {
                        boosting = true;
                    } else {
                        boosting = false;
                    }
                    if (bestHit[13] == 3) {
                        if (bestHit[12] != -1) {
                            world.checkPath(bestHit[12], 0, 0);
                        }
                    } else {
                        // Velocity before the response is saved for the path check further down.
                        float vx = velX / 4096.0f;
                        float vy = velY / 4096.0f;
                        int savedVx = velX;
                        int savedVy = velY;
                        if (state != 4 && state != 5) {
                            float speedLen = TrigUtil.sqrt(vx * vx + vy * vy);
                            float sx = vx / speedLen;
                            float sy = vy / speedLen;
                            vx *= speed;
                            vy *= speed;
                            float velMag = TrigUtil.sqrt(vx * vx + vy * vy);
                            float normX = bestHit[4] * scale;
                            float normY = bestHit[5] * scale;
                            float travelX = posX * scale + velX * scale * speed;
                            float travelY = posY * scale + velY * scale * speed;
                            // The centre moves to the contact and one normal unit further out, and
                            // the normal becomes dirX and dirY.
                            posX = bestHit[0] + bestHit[4];
                            posY = bestHit[1] + bestHit[5];
                            dirX = bestHit[4];
                            dirY = bestHit[5];
                            // The unblocked end point is projected onto the edge line through the
                            // anchor, moved one unit inward, and measured from the contact point;
                            // this m is the slide left after impact.
                            float dp = (travelX - bestHit[8] * scale) * normX + (travelY - bestHit[9] * scale) * normY;
                            float mx = travelX - dp * normX - normX;
                            float my = travelY - dp * normY - normY;
                            mx -= bestHit[2] * scale;
                            my -= bestHit[3] * scale;
                            float newLen = TrigUtil.sqrt(mx * mx + my * my);
                            if (bestHit[7] >= 0) {
                                // In slow mode on an upward normal the body slides along m at its
                                // old pixel speed, with the vector flipped so velY is not
                                // negative.
                                if (slowMode && normY < 0.0f) {
                                    velX = (int)(mx * speedLen * 4096.0f / newLen);
                                    velY = (int)(my * speedLen * 4096.0f / newLen);
                                    if (velY < 0.0f) {
                                        velX = -velX;
                                        velY = -velY;
                                    }
                                } else if (normY > 0.0f && !prevAirborne) {
                                    float ddx = -sx / 1.0f;
                                    float ddy = -sy / 1.0f;
                                    float tdp = ddx * normX + ddy * normY;
                                    float rx = normX * 2.0f * tdp - ddx;
                                    float ry = normY * 2.0f * tdp - ddy;
                                    velX = (int)(rx * speedLen * 4096.0f / velMag);
                                    velY = (int)(ry * speedLen * 4096.0f / velMag);
                                } else if (speed > bestHit[7] && bestHit[7] > 0) {
                                    float remain = speed - bestHit[7];
                                    mx /= remain;
                                    my /= remain;
                                    newLen = TrigUtil.sqrt(mx * mx + my * my);
                                    if (newLen > velMag * 3.0f) {
                                        velX = (int)(mx * 4096.0f / speed);
                                        velY = (int)(my * 4096.0f / speed);
                                    } else {
                                        velX = (int)(mx * 4096.0f);
                                        velY = (int)(my * 4096.0f);
                                    }
                                } else {
                                    velX = (int)(mx * 4096.0f / speed);
                                    velY = (int)(my * 4096.0f / speed);
                                }
                            } else if (!canBounce) {
                                velY = 0;
                                velX = 0;
                            }
                            hitCount++;
                            airborne = true;
                            shapeChanged = false;
                            // Each response uses up the steps before impact, at least one: speed 4
                            // with impact at step 2 leaves 2, and it never drops below 0.
                            int dec = bestHit[7];
                            if (dec <= 0) dec = 1;
                            speed -= dec;
                            if (speed < 0) speed = 0;
                        }
                        // Path checks use the velocity before the response and run on a downward
                        // normal, or on an upward one when there was no contact before; a true
                        // result detaches and sets resetPending for the next applyInput.
                        if (bestHit[12] != -1) {
                            int shouldCheck = 0;
                            if (bestHit[5] > 0) shouldCheck = 1;
                            if (bestHit[5] < 0 && !prevAirborne) {
                                shouldCheck = 1;
                            }
                            if (shouldCheck != 0) {
                                if (world.checkPath(bestHit[12], savedVx, savedVy)) {
                                    attached = false;
                                    airborne = false;
                                    resetPending = true;
                                }
                            }
                        }
                    }
                }
                hitTotal++;
                // A latched body stops after its first contact.
                if (attached) return hitTotal;
            }
            // Passes continue until velocity reaches zero, since raw magnitudes under 0.1 are only
            // possible at zero; states 4 and 5 stop after one pass.
            if (state != 4 && state != 5) {
                float vxv = velX * velX + velY * velY;
                if (TrigUtil.sqrt(vxv) < eps) return hitTotal;
            } else {
                return hitTotal;
            }
        }
        // Reaching all ten passes clears the contact flag and reports zero contacts.
        airborne = false;
        return 0;
    }

    /**
     * Latching needs contact on a nearly straight-up normal (dirY at most -4000 of -4096), speed
     * under the limit, no slow mode or controller, chain mode off and the canvas not flagging the
     * last shape hit.
     */
    private boolean canLatch(int maxSpeed) {
        int totalSpeed = TrigUtil.approxMagnitude(velX, velY);
        if (airborne && dirY <= -4000 && totalSpeed < maxSpeed && !slowMode && controller == null && !world.checkAt(lastHitId) && !MainCanvas.chainMode) {
            return true;
        }
        return false;
    }
}
