/*
 * Moves a platform that lifts a single vehicle and launches it, and draws the platform in camera
 * space. update runs only near the camera. It sets each vehicle's mode from its distance and
 * height relative to the train. Only the train whose ownerId the vehicle recorded then advances a
 * state machine: 0 rest, 4 wait, 1 rise, 2 hold, 5 fast rise and launch, 3 descend. Positions are
 * scaled by 4096, and the entity list and game are static, shared by every instance.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Train {
    private static Vector entities;
    private int posX;
	private int posY;
    private int groundY;
    private int state = 0;
    private int depth;
    private int stateTimer;
    private boolean attached = false;

    private int radius = 15;
    private int[][] shape;

    /**
     * 54 points read three at a time as 18 triangles around a pivot 94 units below the top, so the
     * length must stay a multiple of 3.
     */
    private static final int[][] SHAPE_POINTS = 
    		{{-36, -67}, {-6, -90}, {-1, -52}, {-4, -60}, {16, -87}, {40, -62}, {8, -22}, {-7, -22},
        		{3, -27}, {3, -27}, {-7, -22}, {-2, -27}, {6, -12}, {8, -22}, {12, -13}, {8, 23}, {-7, 23},
        		{3, 28}, {3, 28}, {-7, 23}, {-2, 28}, {6, 13}, {8, 23}, {12, 14}, {-5, 13}, {-7, 23}, {-11, 14},
        		{-5, -12}, {-7, -22}, {-11, -13}, {-4, -13}, {-11, -13}, {-11, 14}, {5, -13}, {12, -13}, {12, 14},
        		{12, 14}, {5, 14}, {8, -13}, {-11, 14}, {-4, 14}, {-7, -13}, {-7, 23}, {8, 23}, {8, -22}, {8, -22},
        		{-7, -22}, {-7, 23}, {12, -13}, {14, 3}, {12, 14}, {-11, -13}, {-13, 3}, {-11, 14}};

    private static MainCanvas game;

    public Train(int startX, int groundLevel) {
        // Positions are scaled by 4096; the body starts 50 units above groundLevel, which is its
        // resting height.
        posX = startX << 12;
		this.groundY = groundLevel << 12;
		posY = this.groundY - 50 * 4096;

        // Scale the radius
        radius = radius * 100 / 100;
    }

    public static void setGame(MainCanvas newGame) {
        game = newGame;
    }

    public static void setEntities(Vector newEntities) {
        entities = newEntities;
    }

    public final void update(int dt, int ownerId) {
        // Early culling - if too far from the camera, don't update
        if (Math.abs((posX >> 12) - game.cameraX) > GameCanvasBase.screenWidth) {
            return;
        }

        // Needs at least one entity; with several, the loop below leaves lead as the last one.
        Vehicle lead = (Vehicle) entities.elementAt(0);

        // Handle entity interaction
        if (entities.size() == 1) {
            // Within 50 units horizontally, a kicked vehicle in state 6 is freed and the train
            // descends. Mode is 0 when the vehicle's bottom (posY + size) is at or above the
            // train's top and 2 otherwise; beyond 50 units it is 3.
            if (Math.abs(posX - lead.posX) < 50 * 4096) {
                if (lead.kicked && lead.getState() == 6) {
                    lead.setState(0);
                    state = 3;
                }
                if (lead.posY + lead.size <= posY) {
                    lead.setMode(0, posX);
                } else {
                    lead.setMode(2, posX);
                }
            } else {
                lead.setMode(3, posX);
            }

            // A vehicle that went from mode 0 to mode 2 while moving down (positive velY), and is
            // not in state 9, is caught. It gets state 6, mode 1 and ownership by ownerId, and the
            // train starts waiting in state 4.
            if (lead.getPrevMode() == 0 && lead.getMode() == 2 && lead.velY > 0 && lead.getState() != 9) {
                lead.setState(6);
                lead.setMode(1, posX);
                lead.setPendingState(ownerId);
                state = 4;
            }

            if (lead.getState() == 6) {
                lead.airborne = true;
                lead.shapeChanged = false;
                attached = true;
            }
        } else {
            // With more than one vehicle none is carried, and every one is set to mode 3.
            for (int idx = 0; idx < entities.size(); idx++) {
                lead = (Vehicle) entities.elementAt(idx);
                lead.setMode(3, posX);
            }
        }

        // Only the train whose ownerId the vehicle holds runs the state machine; the others stop
        // here.
        if (lead.getPendingState() != ownerId) {
            return;
        }

        // Without an attached vehicle the train heads back to rest.
        if (!attached) {
            state = 3;
        }

        // State machine
        if (state == 0) {
            // Resting: keep the vehicle on top
            if (entities.size() == 1) {
                // Each carrying state pins a state-6 vehicle to the top. It sets posY to the train
                // top minus size, clears downward velY and moves x half way to the train. It also
                // cuts angle by a fifth (50, 40, 32, ...), which stops once |angle| is under 5.
                Vehicle veh = (Vehicle) entities.elementAt(0);
                if (veh.getState() == 6) {
                    veh.posY = posY - veh.size;
                    if (veh.velY > 0) {
                        veh.velY = 0;
                    }
                    veh.posX += (posX - veh.posX) >> 1;
                    veh.velX = 0;
                    if (veh.angle != 0) {
                        veh.angle -= veh.angle / 5;
                    }
                }
            }
        } else if (state == 1) {
            // Rise slowly
            posY -= ((dt * 5) << 12) / 100;

            for (int idx = 0; idx < entities.size(); idx++) {
                Vehicle veh = (Vehicle) entities.elementAt(idx);
                if (veh.getState() == 6) {
                    veh.posY = posY - veh.size;
                    if (veh.velY > 0) {
                        veh.velY = 0;
                    }
                    veh.posX += (posX - veh.posX) >> 1;
                    veh.velX = 0;
                    if (veh.angle != 0) {
                        veh.angle -= veh.angle / 5;
                    }
                }
            }

            // The rise above is (dt × 5 << 12) / 100 per update, 50 units per second: dt 40 gives
            // 819200 / 100 = 8192, two units. It stops 100 units above ground and clears the timer
            // for the hold.
            if (posY <= groundY - 100 * 4096) {
                state = 2;
                stateTimer = 0;
            }
        } else if (state == 5) {
            // Rise fast and launch the vehicle at the top
            posY -= 6451200 / dt;

            // The rise above divides by dt, so dt must be nonzero and shorter frames move farther:
            // dt 50 gives 129024, about 31.5 units.
            if (entities.size() == 1) {
                Vehicle veh = (Vehicle) entities.elementAt(0);
                veh.setOffset(veh.posX, veh.posY);

                // At 200 units above ground the vehicle is released with velY = -15000 + (dt - 35)
                // × 35, for example -14475 at dt 50, and the train descends.
                if (posY <= groundY - 200 * 4096) {
                    if (veh.getState() == 6) {
                        veh.posY = posY - veh.size;
                        veh.posX += (posX - veh.posX) >> 1;
                        veh.setOffset(veh.posX, veh.posY);
                        if (veh.velY > 0) {
                            veh.velY = 0;
                        }
                        veh.velY = -15000 + (dt - 35) * 35;
                        veh.setState(0);
                        veh.launched = false;
                        veh.airborne = false;
                        if (veh.angle != 0) {
                            veh.angle -= veh.angle / 5;
                        }
                    }
                    state = 3;
                } else {
                    if (veh.getState() == 6) {
                        veh.posY = posY - veh.size;
                        if (veh.velY > 0) {
                            veh.velY = 0;
                        }
                        veh.posX += (posX - veh.posX) >> 1;
                        veh.velX = 0;
                    }
                }
            }
        } else if (state == 4) {
            // Wait before rising
            stateTimer += dt;
            // Rises after more than 1500 ms only if exactly one vehicle is still in state 6.
            if (stateTimer > 1500 && entities.size() == 1 && ((Vehicle) entities.elementAt(0)).getState() == 6) {
                state = 1;
            }

            for (int idx = 0; idx < entities.size(); idx++) {
                Vehicle veh = (Vehicle) entities.elementAt(idx);
                if (veh.getState() == 6) {
                    veh.posY = posY - veh.size;
                    if (veh.velY > 0) {
                        veh.velY = 0;
                    }
                    veh.posX += (posX - veh.posX) >> 1;
                    veh.velX = 0;
                    if (veh.angle != 0) {
                        veh.angle -= veh.angle / 5;
                    }
                }
            }
        } else if (state == 2) {
            // Hold at the top
            stateTimer += dt;
            // After more than 2000 ms at the top, the fast rise begins.
            if (stateTimer > 2000) {
                state = 5;
            }

            if (entities.size() == 1) {
                Vehicle veh = (Vehicle) entities.elementAt(0);
                if (veh.getState() == 6) {
                    veh.posY = posY - veh.size;
                    if (veh.velY > 0) {
                        veh.velY = 0;
                    }
                    veh.posX += (posX - veh.posX) >> 1;
                    veh.velX = 0;
                    if (veh.angle != 0) {
                        veh.angle -= veh.angle / 5;
                    }
                }
            }
        } else if (state == 3) {
            // Return to the resting height
            attached = false;
            // Descends at 25 units per second and snaps to the resting height, 50 units above
            // ground.
            posY += ((dt * 25) << 12) / 100;

            if (posY >= groundY - 50 * 4096) {
                posY = groundY - 50 * 4096;
                state = 0;
            }
        }

        // Return to rest when the single vehicle is in state 9
        if (entities.size() == 1 && ((Vehicle) entities.elementAt(0)).getState() == 9 && state != 0) {
            // A lone vehicle in state 9 sends any train that is not resting back down, overriding
            // this update's transition.
            state = 3;
        }
    }
    

    public final void draw(Graphics graphics, int camX, int camY) {
        // Height of the body above its resting ground level
        depth = (groundY - posY) >> 12;

        // Camera rotation
        int sinA = TrigUtil.sin(MainCanvas.cameraAngle);
        // depth, set just above, is the top's height over ground in unscaled units and becomes the
        // bottom edge of the body.
        int cosA = TrigUtil.cos(MainCanvas.cameraAngle);

        // Train position relative to camera
        int dx = (posX >> 12) - camX;
        int dy = (posY >> 12) - camY;

        // Train body corners (top and bottom)
        int p1x = ((dx - 50) * cosA - (dy + 15) * sinA >> 12) + 120;
        // Each point is an offset from the train in unscaled units, rotated by the camera angle
        // with 4096-scaled sine and cosine and then moved by (120, 160).
        int p1y = ((dx - 50) * sinA + (dy + 15) * cosA >> 12) + 160;
        int p2x = ((dx + 50) * cosA - (dy + 15) * sinA >> 12) + 120;
        int p2y = ((dx + 50) * sinA + (dy + 15) * cosA >> 12) + 160;
        int p3x = ((dx - 50) * cosA - (dy + depth) * sinA >> 12) + 120;
        int p3y = ((dx - 50) * sinA + (dy + depth) * cosA >> 12) + 160;
        int p4x = ((dx + 50) * cosA - (dy + depth) * sinA >> 12) + 120;
        int p4y = ((dx + 50) * sinA + (dy + depth) * cosA >> 12) + 160;

        // Sprite attachment points
        int q1x = ((dx - 21) * cosA - (dy + 35) * sinA >> 12) + 120;
        int q1y = ((dx - 21) * sinA + (dy + 35) * cosA >> 12) + 160;
        int q2x = ((dx + 21) * cosA - (dy + 35) * sinA >> 12) + 120;
        int q2y = ((dx + 21) * sinA + (dy + 35) * cosA >> 12) + 160;

        // Additional side points
        int r1x = ((dx - 35) * cosA - dy * sinA >> 12) + 120;
        int r1y = ((dx - 35) * sinA + dy * cosA >> 12) + 160;
        int r2x = ((dx + 35) * cosA - dy * sinA >> 12) + 120;
        int r2y = ((dx + 35) * sinA + dy * cosA >> 12) + 160;

        // Wheel positions
        int w1x = ((dx + 35) * cosA - (dy + 15) * sinA >> 12) + 120;
        int w1y = ((dx + 35) * sinA + (dy + 15) * cosA >> 12) + 160;
        int w2x = ((dx - 35) * cosA - (dy + 15) * sinA >> 12) + 120;
        int w2y = ((dx - 35) * sinA + (dy + 15) * cosA >> 12) + 160;

        // Draw train body
        graphics.setColor(0xAAAA00);
        // Two triangles fill the quad from 15 below the top down to ground, and two more join the
        // side points at the top to the ground corners.
        MainCanvas.drawTriangle(graphics, p1x, p1y, p2x, p2y, p4x, p4y);
        MainCanvas.drawTriangle(graphics, p1x, p1y, p3x, p3y, p4x, p4y);
        MainCanvas.drawTriangle(graphics, r1x, r1y, r2x, r2y, p4x, p4y);
        MainCanvas.drawTriangle(graphics, r1x, r1y, p3x, p3y, p4x, p4y);

        // Draw wheels
        graphics.fillArc(w1x - radius, w1y - radius, radius << 1, radius << 1, 0, 360);
        // The wheels are discs of radius 15 at ±35 units, 15 below the top.
        graphics.fillArc(w2x - radius, w2y - radius, radius << 1, radius << 1, 0, 360);

        // Draw attachment sprites
        MainCanvas.smallIconSprites[4].draw(graphics, q1x, q1y, 0);
        // Sprites 4 and then 5 are drawn at the same two points, so 5 lands over 4.
        MainCanvas.smallIconSprites[4].draw(graphics, q2x, q2y, 0);
        MainCanvas.smallIconSprites[5].draw(graphics, q1x, q1y, 0);
        MainCanvas.smallIconSprites[5].draw(graphics, q2x, q2y, 0);

        // Draw the triangle shape above the body
        int pivotX = dx;
        // Adding 2048 before the shift in the loop below rounds each rotated shape offset to the
        // nearest unit.
        int pivotY = dy + 94;
        int hx = (pivotX * cosA - pivotY * sinA >> 12) + 120;
        int hy = (pivotX * sinA + pivotY * cosA >> 12) + 160;
        shape = SHAPE_POINTS;
        graphics.setColor(0xAAAA00);

        // The first two triangles keep the body color; from index 6 on they are dark red.
        for (int k = 0; k < shape.length; k += 3) {
            if (k == 6) {
                graphics.setColor(0x660000); // dark red for the remaining triangles
            }

            MainCanvas.drawTriangle(
                    graphics,
                    ((shape[k][0] * cosA - shape[k][1] * sinA + 2048) >> 12) + hx,
                    ((shape[k][0] * sinA + shape[k][1] * cosA + 2048) >> 12) + hy,
                    ((shape[k + 1][0] * cosA - shape[k + 1][1] * sinA + 2048) >> 12) + hx,
                    ((shape[k + 1][0] * sinA + shape[k + 1][1] * cosA + 2048) >> 12) + hy,
                    ((shape[k + 2][0] * cosA - shape[k + 2][1] * sinA + 2048) >> 12) + hx,
                    ((shape[k + 2][0] * sinA + shape[k + 2][1] * cosA + 2048) >> 12) + hy
            );
        }
    }
}
