/*
 * Drives one enemy through a numbered state. State 1 patrols left and right around its start, 2
 * chases the first entry of the shared targets list, 3 holds that target and pulls it in, 4 waits
 * near it, 5 falls away leaving a particle trail, and 6 stops both update and draw. update moves
 * the enemy and changes state through setFrame, which also resets whatever timers the new state
 * needs. draw rotates the position about the camera and picks the animation slot from the state.
 * canvas and targets are static, shared by every instance, and must be set before update or draw
 * runs.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Pursuer implements Drawable {
    static MainCanvas canvas;
    static Vector targets;
    private SpriteFrame[] frames;
    int state;
    /**
     * Positions are 12-bit fixed point, so the pixel x is posX >> 12.
     */
    int posX;
    int posY;
    private int[] pose = new int[3];
    private int startX;
    private int startY;
    private int direction = -1;
    private int pauseTime;
    private int stateTime;
    private int prevX;
    private int jitterX;
    /**
     * Ring of 20 x,y pixel points stored flat in 40 ints; it is created when state 5 begins.
     */
    private int[] trail;
    private int trailHead;
    private int trailCount;

    public Pursuer(int x, int y, SpriteFrame[] spr) {
        this.posX = this.startX = x << 12;
        this.posY = this.startY = y << 12;
        this.state = 1;
        this.pauseTime = 125;
        this.frames = spr;
    }

    public final void release() {
    }

    /**
     * Returns the same array on every call, holding the pixel position and pauseTime.
     */
    public final int[] getPoints() {
        this.pose[0] = this.posX >> 12;
        this.pose[1] = this.posY >> 12;
        this.pose[2] = this.pauseTime;
        return this.pose;
    }

    public final void draw(Graphics g, int cx, int cy, int angle) {
        if (this.state == 6) {
            return;
        }
        int vx = this.posX >> 12;
        int vy = this.posY >> 12;
        int relX = vx - cx;
        int relY = vy - cy;
        int s = TrigUtil.sin(angle);
        int c = TrigUtil.cos(angle);
        int screenX = (relX * c - relY * s >> 12) + 120;
        int screenY = (relX * s + relY * c >> 12) + 160;
        // A falling pursuer that leaves the 240x320 screen moves to state 6, after which neither
        // draw nor update does anything.
        if (this.state == 5 && (screenX <= 0 || screenX >= 240 || screenY <= 0 || screenY >= 320)) {
            this.state = 6;
        }
        int frameIdx = 0;
        switch (this.state) {
            case 1:
                frameIdx = 0;
                break;
            case 2:
                // Uses slot 1 when the last chase step moved left and slot 2 otherwise.
                frameIdx = this.prevX - this.posX > 0 ? 1 : 2;
                break;
            case 3:
            case 4:
                frameIdx = 3;
                break;
            case 5:
                frameIdx = 5;
                int i = 0;
                while (i < this.trailCount) {
                    // Starts at trailHead, which is the oldest point once the ring is full, and
                    // wraps modulo 20.
                    int idx = (this.trailHead + i + 20) % 20;
                    int tx = ((this.trail[idx << 1] - cx) * c - (this.trail[(idx << 1) + 1] - cy) * s >> 12) + 120;
                    int ty = ((this.trail[idx << 1] - cx) * s + (this.trail[(idx << 1) + 1] - cy) * c >> 12) + 160;
                    // Older points use particle sprite 4, then 9, then 14: i*3/20 is 0 for i up to
                    // 6, 1 for i from 7 to 13, and 2 for i from 14 to 19.
                    Particles.sprites[4 + 5 * (i * 3 / 20)].draw(g, tx, ty, 0);
                    i++;
                }
                break;
        }
        canvas.drawAnim(g, this.frames, frameIdx, screenX, screenY, 0);
    }

    public final void drawShadow(Graphics g, int cx, int cy, int angle) {
    }

    public final void update(int dt) {
        if (targets.size() == 0 || this.state == 6) {
            return;
        }
        Vehicle player = (Vehicle) targets.elementAt(0);
        switch (this.state) {
            case 1: {
                canvas.advanceAnim(0, dt);
                // 307200 is 75 pixels in fixed point, so the patrol covers 75 pixels per second of
                // dt while y eases back toward the start row.
                this.posX += this.direction * dt * 307200 / 1000;
                this.posY += ((this.startY - this.posY >> 12) * dt << 12) / 1000;
                // Turns around once it is more than 200 pixels from the start on the side it is
                // heading toward.
                if (this.direction == -1 && (this.startX - this.posX >> 12) > 200) {
                    this.direction = 1;
                    this.pauseTime = 125;
                }
                if (this.direction == 1 && (this.posX - this.startX >> 12) > 200) {
                    this.direction = -1;
                    this.pauseTime = 125;
                }
                return;
            }
            case 2: {
                canvas.advanceAnim(1, dt);
                canvas.advanceAnim(2, dt);
                // A zero delta becomes 1 so that an axis where the two are aligned still gets a
                // step; each step is the pixel gap scaled by dt/1000, so the pursuer closes faster
                // when it is far away.
                int dx = player.posX - this.posX >> 12;
                int dy = player.posY - this.posY >> 12;
                if (dx == 0) {
                    dx = 1;
                }
                if (dy == 0) {
                    dy = 1;
                }
                int moveX = dx;
                int moveY = dy;
                this.prevX = this.posX;
                this.posX += (moveX * dt << 12) / 1000;
                this.posY += (moveY * dt << 12) / 1000;
                int mag = TrigUtil.approxMagnitude(dx, dy);
                // Contact means being within 10 pixels plus the target's size in pixels. A fast
                // target, with speed above 1024, sends the pursuer into state 5, but only when it
                // is the sole target; a slower one is caught in state 3.
                if (mag < 10 + (player.size >> 12)) {
                    if (TrigUtil.approxMagnitude(player.velX, player.velY) > 1024) {
                        if (targets.size() == 1) {
                            this.setFrame(5);
                            // Sideways drift per tick for the fall, from -10 to 10 pixels, taken
                            // from the clock.
                            this.jitterX = (int) ((System.currentTimeMillis() % 21L) - 10L) << 12;
                            MainCanvas.incrementCombo();
                            player.velX = 0;
                            player.velY = 0;
                        }
                    } else {
                        this.setFrame(3);
                        player.setState(9);
                    }
                }
                // The leash check runs after the contact check, so beyond 200 pixels from the
                // start it overrides any state just set and sends the pursuer back to patrol.
                mag = TrigUtil.approxMagnitude(this.posX - this.startX >> 12, this.posY - this.startY >> 12);
                if (mag > 200) {
                    this.setFrame(1);
                    this.pauseTime = 20;
                }
                return;
            }
            case 3: {
                canvas.advanceAnim(3, dt);
                this.stateTime += dt;
                // Moves the target halfway toward the pursuer's x on each tick.
                player.posX += (this.posX - player.posX) / 2;
                if (this.stateTime > 3000) {
                    this.setFrame(4);
                    player.setState(0);
                }
                return;
            }
            case 4: {
                canvas.advanceAnim(3, dt);
                this.stateTime += dt;
                if (this.stateTime > 5000) {
                    this.setFrame(1);
                }
                int dx = player.posX - this.posX >> 12;
                int dy = player.posY - this.posY >> 12;
                if (dx == 0) {
                    dx = 1;
                }
                if (dy == 0) {
                    dy = 1;
                }
                // Clears the target's airborne flag on every tick spent in this state.
                player.airborne = false;
                int mag = TrigUtil.approxMagnitude(dx, dy);
                // Requires a single target, contact, and a target speed above 2048, twice the
                // threshold used while chasing.
                if (targets.size() != 1 || mag >= 10 + (player.size >> 12) || TrigUtil.approxMagnitude(player.velX, player.velY) <= 2048) {
                    return;
                }
                this.setFrame(5);
                MainCanvas.incrementCombo();
                player.velX = 0;
                player.velY = 0;
                // Spawns an actor at the pursuer's position moving upward; stateTime restarts so
                // the trail timer in state 5 counts from zero, while jitterX keeps whatever value
                // it last had.
                Vehicle boss = canvas.createActor(this.posX, this.posY, 40960);
                boss.velY = -1024;
                this.stateTime = 0;
                return;
            }
            case 5: {
                canvas.advanceAnim(5, dt);
                // Falls by dt/4 pixels per tick, because dt << 10 is in fixed point; dt 40 gives
                // 10 pixels.
                this.posY += dt << 10;
                this.posX += this.jitterX;
                this.stateTime += dt;
                // Once more than 50 ms have passed, trailHead moves on by two, and trailCount
                // stops growing at 20 when the ring is full.
                if (this.stateTime > 50) {
                    this.stateTime = 0;
                    // two jittered trail points per tick, pseudo-random offsets from the clock
                    int sr = (int) System.currentTimeMillis();
                    this.trail[this.trailHead % 20 << 1] = (this.posX >> 12) + ((sr % 383) % 21 - 11);
                    this.trail[(this.trailHead % 20 << 1) + 1] = (this.posY >> 12) + ((sr % 827) % 21 - 11);
                    this.trail[++this.trailHead % 20 << 1] = (this.posX >> 12) + ((sr % 733) % 21 - 11);
                    this.trail[(this.trailHead % 20 << 1) + 1] = (this.posY >> 12) + ((sr % 531) % 21 - 11);
                    ++this.trailHead;
                    if (this.trailCount < 20) {
                        this.trailCount += 2;
                    }
                }
            }
        }
    }

    public final int getState() {
        return this.state;
    }

    /**
     * A chase request made more than 200 pixels from the start becomes patrol. States 3 and 4
     * restart the timer, state 4 also shrinks the first target, and state 5 starts an empty trail.
     */
    public final void setFrame(int state) {
        if (state == 2) {
            int dist = TrigUtil.approxMagnitude(this.posX - this.startX >> 12, this.posY - this.startY >> 12);
            if (dist > 200) {
                state = 1;
            }
        }
        if (state == 3) {
            this.stateTime = 0;
        }
        if (state == 4) {
            Vehicle player = (Vehicle) targets.elementAt(0);
            player.shrink();
            this.stateTime = 0;
        }
        if (state == 5) {
            this.trailHead = 0;
            this.trailCount = 0;
            this.trail = new int[40];
        }
        this.state = state;
    }
}
