/*
 * Holds the contents of one 240-by-240 region of a level and runs them each frame: collision
 * against a vehicle, per-frame updates, and drawing in two passes. The caller allocates the public
 * entity arrays and fills them through the add methods, which share a single write index that
 * reset() rewinds. handleCollisions tests the vehicle against gates, obstacles, ragdolls and
 * bumpers, then against pickups, and reports results to the owning MainCanvas through its
 * counters. paint draws entities with draw(), and paintBackground draws the same kinds with
 * drawShadow(). clear() releases the entities and drops the MainCanvas reference, so it ends the
 * layer's use.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class EntityLayer {

    private int originX;

    private int originY;

    private int width;

    private int height;

    /**
     * One write index shared by every add method, not one per array, so reset() must run before
     * filling each new array; otherwise writing starts where the previous array stopped.
     */
    private int count;

    public short[] tileIds;

    public short[] tileFlags;

    public short[] tileKinds;

    /**
     * Filled one value at a time by addTileX, addTileY and addTileWidth; each int is cast to
     * short, so values outside -32768..32767 wrap.
     */
    public short[] tileX;

    public short[] tileY;

    public short[] tileWidths;

    public int xOffset;

    public int yOffset;

    public int zOffset;

    /**
     * None of these arrays is created here: the caller must allocate them with the right length
     * before calling the matching add method, or the add throws.
     */
    public Drawable[] obstacles;

    public Drawable[] ragdolls;

    public Drawable[] gates;

    public Drawable[] bumpers;

    /**
     * The only collection that grows by itself: addPickup creates it on first use, so it stays
     * null for a layer with no pickups.
     */
    public Vector pickups;

    public ShadowMarker[] triggers;

    public Orb[] doors;

    public RotatingPolygon[] movers;

    public Drawable[] traps;

    public Outline[] sprites;

    public WireModel[] portals;

    public FadingCircle[] blocks;

    public Zone[] springs;

    private MainCanvas game;

    /**
     * The region's extent is fixed at 240 by 240, and the layerWidth and layerHeight arguments are
     * not kept, so overlaps() always tests against that square.
     */
    public EntityLayer(MainCanvas game, int originX, int originY, int layerWidth, int layerHeight) {
        this.game = game;
        this.originX = originX;
        this.originY = originY;
        this.width = 240;
        this.height = 240;
    }

    /**
     * Entities are released before their arrays are nulled, so any other holder of the same
     * objects sees them emptied; the game reference is dropped last, after which collideWith and
     * drawBlocks can no longer be used.
     */
    public final void clear() {
        this.tileIds = null;
        this.tileFlags = null;
        this.tileKinds = null;
        this.tileX = null;
        this.tileY = null;
        this.tileWidths = null;
        disposeAll(this.obstacles);
        this.obstacles = null;
        disposeAll(this.ragdolls);
        this.ragdolls = null;
        disposeAll(this.gates);
        this.gates = null;
        disposeAll(this.bumpers);
        this.bumpers = null;
        // pickups may never have been created if addPickup was not called, hence the null check.
        if (this.pickups != null) {
            this.pickups.removeAllElements();
        }

        this.pickups = null;
        int index;
        if (this.triggers != null) {
            for (index = 0; index < this.triggers.length; ++index) {
                this.triggers[index] = null;
            }
        }

        this.triggers = null;
        if (this.doors != null) {
            for (index = 0; index < this.doors.length; ++index) {
                this.doors[index].release();
                this.doors[index] = null;
            }
        }

        this.doors = null;
        if (this.movers != null) {
            for (index = 0; index < this.movers.length; ++index) {
                this.movers[index].release();
                this.movers[index] = null;
            }
        }

        this.movers = null;
        if (this.traps != null) {
            disposeAll(this.traps);
        }

        this.traps = null;
        Outline sprite;
        // Outline fields are nulled here by hand rather than through a release method.
        if (this.sprites != null) {
            for (index = 0; index < this.sprites.length; ++index) {
                (sprite = this.sprites[index]).segments = null;
                sprite.outline = null;
                sprite.buffer = null;
                sprite.boundsBox = null;
                this.sprites[index] = null;
            }
        }

        this.sprites = null;
        if (this.portals != null) {
            for (index = 0; index < this.portals.length; ++index) {
                this.portals[index] = null;
            }
        }

        this.portals = null;
        this.game = null;
    }

    /**
     * Requires obstacles to be allocated and count to have been reset for this array; past the
     * array's end this throws ArrayIndexOutOfBoundsException.
     */
    public final void addObstacle(Sprite obstacle) {
        this.obstacles[this.count] = obstacle;
        ++this.count;
    }

    public final void addRagdoll(Ragdoll ragdoll) {
        this.ragdolls[this.count] = ragdoll;
        ++this.count;
    }

    public final void addBumper(Spinner bumper) {
        this.bumpers[this.count] = bumper;
        ++this.count;
    }

    /**
     * Unlike the array-based adders, this ignores count and needs no pre-sized storage.
     */
    public final void addPickup(Pursuer pickup) {
        if (this.pickups == null) {
            this.pickups = new Vector();
        }

        this.pickups.addElement(pickup);
    }

    public final void addGate(Gate gate) {
        this.gates[this.count] = gate;
        ++this.count;
    }

    public final void addBlock(FadingCircle block) {
        this.blocks[this.count] = block;
        ++this.count;
    }

    public final void addSprite(Outline sprite) {
        this.sprites[this.count] = sprite;
        ++this.count;
    }

    public final void addTrap(Turret trap) {
        this.traps[this.count] = trap;
        ++this.count;
    }

    public final void addTileX(int value) {
        this.tileX[this.count] = (short) value;
        ++this.count;
    }

    public final void addTileY(int value) {
        this.tileY[this.count] = (short) value;
        ++this.count;
    }

    public final void addTileWidth(int value) {
        this.tileWidths[this.count] = (short) value;
        ++this.count;
    }

    public final void addPortal(WireModel portal) {
        this.portals[this.count] = portal;
        ++this.count;
    }

    public final void addTrigger(ShadowMarker trigger) {
        this.triggers[this.count] = trigger;
        ++this.count;
    }

    public final void addMover(RotatingPolygon mover) {
        this.movers[this.count] = mover;
        ++this.count;
    }

    public final void addDoor(Orb door) {
        this.doors[this.count] = door;
        ++this.count;
    }

    public final void addSpring(Zone spring) {
        this.springs[this.count] = spring;
        ++this.count;
    }

    /**
     * Axis-aligned rectangle test with strict comparisons, so touching edges do not count: with
     * originX 0 and width 240, a rectangle starting at x = 240 does not overlap.
     */
    public final boolean overlaps(int x, int y, int w, int h) {
        return this.originX < x + w && x < this.originX + this.width && this.originY < y + h && y < this.originY + this.height;
    }

    /**
     * Gates and obstacles go first, and they get the swept midpoint test in collideWith. A bumper
     * hit can move the vehicle, so pickups are then tested against the position after that push.
     */
    public final void handleCollisions(Vehicle vehicle) {
        this.collideWith(this.gates, vehicle);
        this.collideWith(this.obstacles, vehicle);
        this.collideWith(this.ragdolls, vehicle);
        this.collideWith(this.bumpers, vehicle);
        Vector pickupList = this.pickups;
        // Vehicle coordinates and size are 12-bit fixed point; shifting by 12 turns them into
        // whole world units to compare with each item's [x, y, radius] from getPoints().
        int x = vehicle.posX >> 12;
        int y = vehicle.posY >> 12;
        int radius = vehicle.size >> 12;
        if (pickupList != null) {
            for (int index = 0; index < pickupList.size(); ++index) {
                int[] points = ((Pursuer) pickupList.elementAt(index)).getPoints();
                int dx = x - points[0];
                int dy = y - points[1];
                int reach = radius + points[2];
                // Circle overlap on squared distances avoids a square root; only a pickup in state
                // 1 is switched to frame 2, so a pickup already moved on is not triggered again.
                if (dx * dx + dy * dy < reach * reach && ((Pursuer) pickupList.elementAt(index)).state == 1) {
                    ((Pursuer) pickupList.elementAt(index)).setFrame(2);
                }
            }
        }

    }

    /**
     * Mode 0 calls draw(); a Ragdoll draws itself here only while standing (state 0), since its
     * draw returns early in every other state.
     */
    public final void paint(Graphics graphics, int cameraX, int cameraY, int angle) {
        drawAll(graphics, this.gates, cameraX, cameraY, angle, 0);
        drawAll(graphics, this.ragdolls, cameraX, cameraY, angle, 0);
        drawAll(graphics, this.obstacles, cameraX, cameraY, angle, 0);
        drawAll(graphics, this.traps, cameraX, cameraY, angle, 0);
    }

    /**
     * Blocks are drawn separately from the other entities, with two extra arguments passed through
     * unchanged to FadingCircle.draw.
     */
    public final void drawBlocks(Graphics graphics, int cameraX, int cameraY, int angle, int extra, boolean flag) {
        if (this.blocks != null) {
            FadingCircle[] blockArray = this.blocks;

            for (int index = 0; index < blockArray.length; ++index) {
                FadingCircle block;
                if ((block = blockArray[index]) != null) {
                    int[] bounds = block.getBounds();
                    // getBounds() is read as [x, y, width, height] and turned into corner
                    // coordinates for the game's visibility test, so blocks off screen are
                    // skipped.
                    if (this.game.isOnScreen(bounds[0], bounds[1], bounds[0] + bounds[2], bounds[1] + bounds[3], cameraX, cameraY, angle)) {
                        blockArray[index].draw(graphics, cameraX, cameraY, angle, extra, flag);
                    }
                }
            }
        }

    }

    /**
     * Mode 1 calls drawShadow(); for a Ragdoll that draws the body only while it is flying (state
     * 1).
     */
    public final void paintBackground(Graphics graphics, int cameraX, int cameraY, int angle) {
        drawAll(graphics, this.gates, cameraX, cameraY, angle, 1);
        drawAll(graphics, this.ragdolls, cameraX, cameraY, angle, 1);
        drawAll(graphics, this.obstacles, cameraX, cameraY, angle, 1);
    }

    /**
     * Trigger and door arrays are walked without per-element null checks, so every slot must be
     * filled; the Drawable arrays go through updateAll, which skips empty slots.
     */
    public final void update(int delta) {
        ShadowMarker[] triggerArray;
        if ((triggerArray = this.triggers) != null) {
            for (int index = 0; index < triggerArray.length; ++index) {
                triggerArray[index].update();
            }
        }

        Orb[] doorArray;
        if ((doorArray = this.doors) != null) {
            for (int index = 0; index < doorArray.length; ++index) {
                doorArray[index].update(delta);
            }
        }

        if (this.pickups != null) {
            for (int index = 0; index < this.pickups.size(); ++index) {
                ((Pursuer) this.pickups.elementAt(index)).update(delta);
            }
        }

        updateAll(this.ragdolls, delta);
        updateAll(this.bumpers, delta);
        updateAll(this.traps, delta);
        updateAll(this.obstacles, delta);
        updateAll(this.gates, delta);
    }

    /**
     * Only rewinds the shared write index; nothing already stored is cleared.
     */
    public final void reset() {
        this.count = 0;
    }

    /**
     * Tests one entity array against the vehicle and applies each kind's reaction. Obstacles and
     * gates use a swept test along this frame's movement, so a fast vehicle cannot skip past them
     * between frames. Any item within reach gets its state changed, and a finished Ragdoll is
     * removed whatever its distance.
     */
    private void collideWith(Drawable[] items, Vehicle vehicle) {
        if (items == null) {
            return;
        }

        boolean sweep = false;
        // Identity comparison against the fields decides whether the swept test applies, so the
        // array passed in must be the field itself.
        if (items == this.obstacles || items == this.gates) {
            sweep = true;
        }

        // Vehicles spawned by a bumper hit below are marked with colorSpecial, so this check stops
        // them from setting off further collisions.
        if (vehicle.color == Vehicle.colorSpecial) {
            return;
        }

        int length = items.length;
        int x = vehicle.posX >> 12;
        int y = vehicle.posY >> 12;
        int prevX = vehicle.prevX >> 12;
        int prevY = vehicle.prevY >> 12;
        int moveX = x - prevX;
        int moveY = y - prevY;
        int radius = vehicle.size >> 12;
        // unit normal (12-bit fixed point) of this frame's movement
        int normalX = -moveY;
        int normalY = moveX;
        int distance = TrigUtil.approxMagnitude(normalX, normalY);
        // With zero movement the normal stays (0, 0) rather than dividing by zero. Example:
        // movement (3, 4) gives normal (-4, 3); if approxMagnitude returns 5, the result is
        // (-16384/5, 12288/5) = (-3276, 2457).
        if (distance != 0) {
            normalX = normalX << 12;
            normalY = normalY << 12;
            normalX /= distance;
            normalY /= distance;
        }

        if (sweep) {
            // Widening the radius to at least the step length and testing from the step's midpoint
            // lets one circle cover the whole path. Example: x 100 after moving 6 gives a test
            // point of 97.
            if (distance > radius) {
                radius = distance;
            }

            // test against the midpoint of the movement
            x -= moveX >> 1;
            y -= moveY >> 1;
        }

        for (int index = 0; index < length; ++index) {
            Drawable item;
            if ((item = items[index]) != null) {
                int[] points = item.getPoints();
                int dx = x - points[0];
                int dy = y - points[1];
                int reach = radius + points[2];
                if (dx * dx + dy * dy < reach * reach) {
                    // The dot product with the unit normal is the item centre's distance from the
                    // movement line; the hit needs it to be below the vehicle's own radius, not
                    // the widened one.
                    if (sweep && Math.abs((normalX * dx >> 12) + (normalY * dy >> 12)) < vehicle.size >> 12) {
                        // A Sprite in state 0 adds to the collect count once; any state except 3
                        // is set to frame 1.
                        if (item instanceof Sprite) {
                            if (item.getState() == 0) {
                                this.game.addCollectCount();
                            }

                            if (item.getState() != 3) {
                                item.setFrame(1);
                            }
                        } else if (item instanceof Gate) {
                            if (item.getState() == 0) {
                                this.game.addHitCount();
                                vehicle.advance(1);
                            }

                            if (item.getState() != 2) {
                                item.setFrame(1);
                            }
                        }
                    } else if (item instanceof Ragdoll) {
                        if (item.getState() == 0) {
                            item.setFrame(1);
                        }
                    } else if (item instanceof Spinner) {
                        // steerReady lets only one bumper hit through until something else sets it
                        // again; returning here also skips every later item in this array.
                        if (!vehicle.steerReady) {
                            return;
                        }
                        vehicle.steerReady = false;

                        long speed = TrigUtil.approxMagnitude(vehicle.velX, vehicle.velY);
                        int startX = vehicle.posX;
                        int startY = vehicle.posY;
                        int oldVelX;
                        int oldVelY;
                        if (speed != 0L) {
                            int stepX = vehicle.posX - vehicle.prevX;
                            int stepY = vehicle.posY - vehicle.prevY;
                            long stepLength = TrigUtil.approxMagnitude(stepX, stepY);
                            // The step is divided by its own length, giving a unit direction
                            // scaled to 20 world units, then shifted back into fixed point; the
                            // vehicle is pushed back 20 units along its path and stopped.
                            vehicle.posX = (int) ((long) vehicle.posX - ((long) (stepX * 20) / stepLength << 12));
                            vehicle.posY = (int) ((long) vehicle.posY - ((long) (stepY * 20) / stepLength << 12));
                            oldVelX = vehicle.velX;
                            oldVelY = vehicle.velY;
                            vehicle.velX = 0;
                            vehicle.velY = 0;
                        } else {
                            oldVelX = vehicle.velX;
                            oldVelY = vehicle.velY;
                            int signX = TrigUtil.sign(dx);
                            int signY = TrigUtil.sign(dy);
                            vehicle.velX = signX << 11;
                            vehicle.velY = signY << 11;
                            vehicle.posX = vehicle.prevX;
                            vehicle.posY = vehicle.prevY;
                        }

                        // The vehicle shrinks, and a new actor is created at the position it had
                        // before the push, marked colorSpecial so that it skips collideWith.
                        vehicle.shrink();
                        Vehicle spawned;
                        (spawned = this.game.createActor(startX, startY, 32768)).setColor(Vehicle.colorSpecial);
                        // The spawned actor's velocity ends as the vehicle's new velocity with x
                        // negated, multiplied by 3 when either component is below 512; the
                        // sign-based values are overwritten.
                        if (vehicle.velX < 512 || vehicle.velY < 512) {
                            int signX = TrigUtil.sign(oldVelX);
                            int signY = TrigUtil.sign(oldVelY);
                            spawned.velX = signX << 11;
                            spawned.velY = signY << 11;
                            spawned.velX = -3 * vehicle.velX;
                            spawned.velY = 3 * vehicle.velY;
                        } else {
                            int signX = TrigUtil.sign(oldVelX);
                            int signY = TrigUtil.sign(oldVelY);
                            spawned.velX = signX << 11;
                            spawned.velY = signY << 11;
                            spawned.velX = -vehicle.velX;
                            spawned.velY = vehicle.velY;
                        }
                    } else if (item instanceof Pursuer && ((Pursuer) item).state == 1) {
                        ((Pursuer) item).setFrame(2);
                    }
                }

                // A ragdoll whose flight has ended (state 2) is counted and its slot emptied here,
                // whether or not it overlaps the vehicle.
                if (item instanceof Ragdoll && item.getState() == 2) {
                    this.game.addSpriteCount();
                    items[index] = null;
                }
            }
        }

    }

    /**
     * Empty slots are skipped, so entries removed by collideWith cost nothing.
     */
    private static void updateAll(Drawable[] items, int delta) {
        if (items == null) {
            return;
        }

        int length = items.length;

        for (int index = 0; index < length; ++index) {
            Drawable item;
            if ((item = items[index]) != null) {
                item.update(delta);
                // index % 3 gives successive sprites offsets 0, 1, 2, 0, and so on.
                if (item instanceof Sprite) {
                    ((Sprite) item).animOffset = index % 3;
                }
            }
        }
    }

    /**
     * mode 0 selects draw() and any other value selects drawShadow().
     */
    private static void drawAll(Graphics graphics, Drawable[] items, int cameraX, int cameraY, int angle, int mode) {
        if (items == null) {
            return;
        }

        int length = items.length;

        for (int index = 0; index < length; ++index) {
            Drawable item;
            if ((item = items[index]) != null) {
                if (mode == 0) {
                    item.draw(graphics, cameraX, cameraY, angle);
                } else {
                    item.drawShadow(graphics, cameraX, cameraY, angle);
                }
            }
        }

    }

    /**
     * Releases and empties each filled slot but keeps the array; callers null the field
     * themselves.
     */
    private static void disposeAll(Drawable[] items) {
        if (items != null) {
            for (int index = 0; index < items.length; ++index) {
                if (items[index] != null) {
                    items[index].release();
                    items[index] = null;
                }
            }
        }

    }
}
