import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The level: its cells (EntityLayers of 240x240) with their objects, its ground pieces (GlyphOutlines), the start and
 * the goal. Read from entry 0 of the level's bank (src/main/res/levels, packed by src/packer/LevelPacker.java):
 * <pre>
 * short fruit total; short startX, startY; short goalX, goalY, goalW, goalH; short originX, originY; byte cols, rows
 * byte ground count, each: byte pass (0 behind, 1 before the moving shapes), a GlyphOutline record
 * each cell, row by row: lists of (byte list, byte count, byte shorts per object, the objects), then byte 0
 * byte tube count, each a Track record (Track.build); byte lift count, each: byte kind (1 Train, 2 Train2), short x,
 * ground y, top y
 * </pre>
 * Lists are numbered as EntityLayer's: 1 obstacles (Sprite x, y), 2 ragdolls (Ragdoll x, y), 3 gates (Gate x, y,
 * tilt), 4 bumpers (Spinner x, y), 5 traps (Turret x, y), 6 pickups (Pursuer x, y), 7 triggers (water ShadowMarker
 * x1, y1, x2, y2), 8 doors (wheel Orb x, y, radius, speed), 9 movers (RotatingPolygon x, y), 10 sprites (mushroom
 * Outline x, y, tilt), 11 portals (WireModel x, y, type, w, h), 12 blocks (FadingCircle x, y, r), 13 springs (Hotspot
 * x, y, w, h, type; type 0 a plain Zone), 14 tiles (x, y, frame, transform, pass 0 behind / 1 before the blobs).
 */
public final class Stage {
	int levelId;
	int startX, startY;
	int originX, originY;
	int rowCount;
	int minCol, maxCol, minRow, maxRow;
	int colCount;
	private MainCanvas game;
	private int stageCode;
	private Vector actors;
	private int loadStep;
	private EntityLayer[] cells;
	private GlyphOutline[] ground;
	private byte[] groundPass;
	private Zone goal;
	private Track[] tracks;
	private Object[] lifts;
	private Vector water = new Vector();
	private SpriteFrame[] pursuerFrames, tileFrames;
	private javax.microedition.lcdui.Image itemImage;
	private int goalX, goalY, goalHeight;
	/** Speed into a grid piece that cracks it: jump landings come at about 850, rolling ones at 760 at most. */
	private static final int GRID_HIT = 800;

	public Stage(MainCanvas game, int stageCode, Vector actors, int stageTheme) {
		this.game = game;
		this.stageCode = stageCode;
		this.actors = actors;
		MainCanvas.elapsedTime = 0L;
	}

	public final void advanceLoadStep() {
		// Each call runs one step and moves on; calls after step 3 do nothing. The stream opened
		// in step 0 is read in steps 2 and 3. Step 1 must come before step 3, which uses
		// pursuerFrames and itemImage.
		switch (this.loadStep++) {
		case 0: {
			TrigUtil.initStream(this.stageCode);
			// The entry's first short is kept in levelId; the layout above names it the fruit
			// total.
			this.levelId = TrigUtil.readShort();
			// Start is kept in 12-bit fixed point. Goal and origin stay in pixels.
			this.startX = TrigUtil.readShort() << 12;
			this.startY = TrigUtil.readShort() << 12;
			final int x = TrigUtil.readShort();
			final int y = TrigUtil.readShort();
			final int w = TrigUtil.readShort();
			this.goalHeight = TrigUtil.readShort();
			this.goal = new Zone(x, y, w, this.goalHeight, 0);
			// Goal centre: x 100 with w 40 gives 120.
			this.goalX = x + w / 2;
			this.goalY = y + this.goalHeight / 2;
			this.originX = TrigUtil.readShort();
			this.originY = TrigUtil.readShort();
			this.colCount = TrigUtil.readByte();
			this.rowCount = TrigUtil.readByte();
			break;
		}
		case 1: {
			MainCanvas.bonusSprites = ResourceArchive.loadSprites(2053);
			this.game.loadGlyphBlock(2049);
			this.game.setAnimEntry(93, 2049, 0);
			MainCanvas.extraSprites = ResourceArchive.loadSprites(2064);
			this.pursuerFrames = ResourceArchive.loadSprites(2055);
			this.game.loadGlyphBlock(2058);
			for (int k = 0; k < 6; ++k) {
				this.game.setAnimEntry(k, 2058, k);
			}
			this.itemImage = ResourceArchive.loadImage(2065);
			this.tileFrames = ResourceArchive.loadSprites(2066);
			break;
		}
		case 2: {
			final int count = TrigUtil.readByte();
			this.ground = new GlyphOutline[count];
			this.groundPass = new byte[count];
			for (int i = 0; i < count; ++i) {
				this.groundPass[i] = TrigUtil.readByte();
				this.ground[i] = new GlyphOutline(this.game, i);
				this.ground[i].load();
				this.ground[i].computeCells();
			}
			break;
		}
		case 3: {
			// Cells run row by row. Cell i is at column i % colCount and row i / colCount; with
			// colCount 3, cell 4 sits 240 px right and 240 px down of the origin.
			this.cells = new EntityLayer[this.colCount * this.rowCount];
			for (int i = 0; i < this.cells.length; ++i) {
				final EntityLayer cell = this.cells[i] = new EntityLayer(this.game,
						this.originX + i % this.colCount * 240, this.originY + i / this.colCount * 240, 240, 240);
				int list;
				while ((list = TrigUtil.readByte()) != 0) {
					final int count = TrigUtil.readByte();
					// Sized by the shorts-per-object byte and reused for each object. Shorts
					// beyond those a list uses are read and ignored.
					final int[] values = new int[TrigUtil.readByte()];
					cell.reset();
					if (list == 1) {
						cell.obstacles = new Drawable[count];
					} else if (list == 2) {
						cell.ragdolls = new Drawable[count];
					} else if (list == 3) {
						cell.gates = new Drawable[count];
					} else if (list == 4) {
						cell.bumpers = new Drawable[count];
					} else if (list == 5) {
						cell.traps = new Drawable[count];
					} else if (list == 7) {
						cell.triggers = new ShadowMarker[count];
					} else if (list == 8) {
						cell.doors = new Orb[count];
					} else if (list == 9) {
						cell.movers = new RotatingPolygon[count];
					} else if (list == 10) {
						cell.sprites = new Outline[count];
					} else if (list == 11) {
						cell.portals = new WireModel[count];
					} else if (list == 12) {
						cell.blocks = new FadingCircle[count];
					} else if (list == 13) {
						cell.springs = new Zone[count];
					} else if (list == 14) {
						cell.tileIds = new short[count];
						cell.tileFlags = new short[count];
						cell.tileKinds = new short[count];
						cell.tileX = new short[count];
						cell.tileY = new short[count];
					}
					// List 6 gets no array here; addPickup fills cell.pickups, which is read as a
					// Vector.
					for (int k = 0; k < count; ++k) {
						for (int j = 0; j < values.length; ++j) {
							values[j] = TrigUtil.readShort();
						}
						if (list == 1) {
							cell.addObstacle(new Sprite(values[0], values[1]));
						} else if (list == 2) {
							cell.addRagdoll(new Ragdoll(values[0], values[1]));
						} else if (list == 3) {
							cell.addGate(new Gate(values[0], values[1], values[2]));
						} else if (list == 4) {
							cell.addBumper(new Spinner(values[0], values[1]));
						} else if (list == 5) {
							cell.addTrap(new Turret(values[0], values[1], this.game, this.itemImage));
						} else if (list == 6) {
							cell.addPickup(new Pursuer(values[0], values[1], this.pursuerFrames));
						} else if (list == 7) {
							cell.addTrigger(new ShadowMarker(values[0], values[1], values[2], values[3], 0x3070d0));
							// Water rectangles are also kept level-wide, in pixels, for the wet
							// test in processActors.
							this.water.addElement(new int[] { values[0], values[1], values[2], values[3] });
						} else if (list == 8) {
							cell.addDoor(new Orb(values[0], values[1], values[2], 0xe0b040, 0x805020, values[3]));
						} else if (list == 9) {
							cell.addMover(new RotatingPolygon(values[0], values[1], 0x40a040));
						} else if (list == 10) {
							final Outline mushroom = new Outline(values[0], values[1], values[2]);
							mushroom.buildShape();
							cell.addSprite(mushroom);
						} else if (list == 11) {
							// Only type 12 takes a width and height, from values 3 and 4.
							final WireModel model = values[2] == 12 ? new WireModel(this.game, values[0], values[1], values[3], values[4], 0x708090, 12)
									: new WireModel(this.game, values[0], values[1], 0, 0x708090, values[2]);
							model.computeBounds();
							cell.addPortal(model);
						} else if (list == 12) {
							cell.addBlock(new FadingCircle(values[0], values[1], values[2], 0xa0c8e0, false));
						} else if (list == 13) {
							// Type 0 zones take control of a body in processActors. Hotspots start
							// cutscenes in updateInteractions.
							cell.addSpring(values[4] == 0 ? new Zone(values[0], values[1], values[2], values[3], 0)
									: new Hotspot(values[0], values[1], values[2], values[3], values[4]));
						} else if (list == 14) {
							// Tile record order: x, y, frame, transform, pass.
							cell.tileIds[k] = (short) values[2];
							cell.tileFlags[k] = (short) values[3];
							cell.tileKinds[k] = (short) values[4];
							cell.tileX[k] = (short) values[0];
							cell.tileY[k] = (short) values[1];
						}
					}
				}
			}
			this.tracks = new Track[TrigUtil.readByte()];
			for (int i = 0; i < this.tracks.length; ++i) {
				// Every tube loads its own copy of sprites 2067 and shares the level's body list.
				this.tracks[i] = new Track(ResourceArchive.loadSprites(2067), this.game);
				this.tracks[i].build();
				this.tracks[i].balls = this.actors;
			}
			this.lifts = new Object[TrigUtil.readByte()];
			for (int i = 0; i < this.lifts.length; ++i) {
				final int kind = TrigUtil.readByte();
				final int x = TrigUtil.readShort();
				final int y = TrigUtil.readShort();
				final int top = TrigUtil.readShort();
				// Kind 1 is a Train, which ignores top. Every other kind makes a Train2.
				this.lifts[i] = kind == 1 ? (Object) new Train(x, y) : new Train2(x, y, top);
			}
			TrigUtil.releaseStream();
			break;
		}
		}
	}

	public final int getLevelId() {
		return this.stageCode;
	}

	public final int getCenterX() {
		return this.goalX;
	}

	public final int getCenterY() {
		return this.goalY;
	}

	public final void updateViewport(int camX, int camY) {
		// camX and camY are in pixels. The live window is the camera's cell plus one cell around
		// it, clipped to the grid: camX = originX + 500 gives column 2 and columns 1..3.
		int col = (camX - this.originX) / 240;
		int row = (camY - this.originY) / 240;
		col = Math.max(0, Math.min(this.colCount - 1, col));
		row = Math.max(0, Math.min(this.rowCount - 1, row));
		this.minCol = Math.max(0, col - 1);
		this.maxCol = Math.min(this.colCount - 1, col + 1);
		this.minRow = Math.max(0, row - 1);
		this.maxRow = Math.min(this.rowCount - 1, row + 1);
	}

	/**
	 * Hands each body the ground pieces, turning shapes and mushrooms near it (Vehicle.applyInput has cleared them);
	 * a body in a zone is held by it, one in water moves slowly.
	 */
	public final void processActors(int frame) {
		for (int i = 0; i < this.actors.size(); ++i) {
			final Vehicle actor = (Vehicle) this.actors.elementAt(i);
			final int x = actor.posX >> 12;
			final int y = actor.posY >> 12;
			// Body size in pixels plus a 64 px margin.
			final int reach = (actor.size >> 12) + 64;
			// Ground pieces are tested across the whole level, not only the live cells. Broken
			// pieces (skipDraw) are left out.
			for (int k = 0; k < this.ground.length; ++k) {
				final short[] bounds = this.ground[k].cellData;
				// cellData 1..4 act as minX, maxX, minY, maxY.
				if (!this.ground[k].skipDraw && x + reach > bounds[1] && x - reach < bounds[2] && y + reach > bounds[3]
						&& y - reach < bounds[4]) {
					actor.addShape(bounds);
				}
			}
			boolean wet = false;
			for (int row = this.minRow; row <= this.maxRow; ++row) {
				for (int col = this.minCol; col <= this.maxCol; ++col) {
					final EntityLayer cell = this.cells[row * this.colCount + col];
					for (int k = 0; cell.movers != null && k < cell.movers.length; ++k) {
						actor.addShape(cell.movers[k].getEdgeTable());
					}
					for (int k = 0; cell.sprites != null && k < cell.sprites.length; ++k) {
						actor.addShape(cell.sprites[k].boundsBox);
					}
					for (int k = 0; cell.springs != null && k < cell.springs.length; ++k) {
						// When several zones contain the body, the last one found keeps it.
						if (!(cell.springs[k] instanceof Hotspot) && cell.springs[k].contains(actor, 0)) {
							actor.setController(cell.springs[k]);
						}
					}
				}
			}
			for (int k = 0; k < this.water.size(); ++k) {
				final int[] w = (int[]) this.water.elementAt(k);
				// A body strictly inside any water rectangle is wet.
				wet |= x > w[0] && x < w[2] && y > w[1] && y < w[3];
			}
			if (wet) {
				actor.enableSlowMode();
			} else {
				actor.disableSlowMode();
			}
		}
	}

	public final void tickCells(int dt) {
		for (int row = this.minRow; row <= this.maxRow; ++row) {
			for (int col = this.minCol; col <= this.maxCol; ++col) {
				this.cells[row * this.colCount + col].update(dt);
			}
		}
		this.game.advanceAnim(7, dt);
		MainCanvas.phase = this.game.moveDy;
		for (int i = 0; i < this.tracks.length; ++i) {
			// Every tube checks every body before it advances.
			for (int k = 0; k < this.actors.size(); ++k) {
				this.tracks[i].trigger((Vehicle) this.actors.elementAt(k));
			}
			this.tracks[i].advance(dt);
		}
		// Lifts stop updating once no bodies are left.
		for (int i = 0; i < this.lifts.length && this.actors.size() > 0; ++i) {
			if (this.lifts[i] instanceof Train) {
				((Train) this.lifts[i]).update(dt, i + 1);
			} else {
				((Train2) this.lifts[i]).update(dt, i + 1);
			}
		}
	}

	/** Bodies that fell below the level are lost; the bodies meet the objects of the live cells where they moved to. */
	public final void releaseResources() {
		// The shift binds last: (originY + rowCount * 240) << 12, the level bottom in fixed point.
		final int bottom = this.originY + this.rowCount * 240 << 12;
		// The loop runs backwards so removals do not skip an element.
		for (int i = this.actors.size() - 1; i >= 0; --i) {
			if (((Vehicle) this.actors.elementAt(i)).posY > bottom) {
				this.actors.removeElementAt(i);
			}
		}
		for (int i = 0; i < this.actors.size(); ++i) {
			final Vehicle actor = (Vehicle) this.actors.elementAt(i);
			for (int row = this.minRow; row <= this.maxRow; ++row) {
				for (int col = this.minCol; col <= this.maxCol; ++col) {
					this.cells[row * this.colCount + col].handleCollisions(actor);
				}
			}
		}
	}

	/** Hint zones and the goal; a body touching ground can jump. */
	public final void updateInteractions() {
		for (int i = 0; i < this.actors.size(); ++i) {
			final Vehicle actor = (Vehicle) this.actors.elementAt(i);
			// Reset every frame from airborne before the zones are checked.
			actor.canBounce = actor.airborne;
			for (int row = this.minRow; row <= this.maxRow; ++row) {
				for (int col = this.minCol; col <= this.maxCol; ++col) {
					final Zone[] zones = this.cells[row * this.colCount + col].springs;
					if (zones != null) {
						for (int k = 0; k < zones.length; ++k) {
							// Each hotspot fires only while it is not yet triggered.
							if (zones[k] instanceof Hotspot && !zones[k].isTriggered() && zones[k].contains(actor, 0)) {
								this.game.setCutscene((Hotspot) zones[k]);
							}
						}
					}
				}
			}
			if (this.goal.contains(actor, 0)) {
				this.game.setGameActive(true);
			}
		}
	}

	/** A grid piece hit hard enough cracks one state further; the hit after its second crack breaks it: true. */
	public final boolean tryHitSegment(int shapeId, int hit) {
		// Only the size of the hit counts, not its sign. Anything below GRID_HIT leaves the piece
		// as it is.
		if (!this.isInteractive(shapeId) || Math.abs(hit) < GRID_HIT) {
			return false;
		}
		final GlyphOutline grid = this.ground[shapeId];
		// From state 0, the first two hard hits crack it to 1 and then 2. The third breaks it: it
		// is no longer drawn or handed to bodies.
		if (grid.state < 2) {
			++grid.state;
			return false;
		}
		return grid.skipDraw = true;
	}

	/** A grid piece: blobs do not stick to it. */
	public final boolean isInteractive(int shapeId) {
		return shapeId >= 0 && shapeId < this.ground.length && this.ground[shapeId].mode == 2;
	}

	/** A carried item was taken off the level. */
	public final void onEvent(Turret turret) {
		// All cells are searched, not only the live ones. The slot is set to null, so traps arrays
		// can hold nulls.
		for (int i = 0; i < this.cells.length; ++i) {
			final Drawable[] traps = this.cells[i].traps;
			for (int k = 0; traps != null && k < traps.length; ++k) {
				if (traps[k] == turret) {
					traps[k] = null;
				}
			}
		}
	}

	public final void renderTilesA(Graphics g, int camX, int camY, int angle, int frame) {
		this.drawTiles(g, 0, camX, camY, angle);
	}

	/** Scenery discs, then fruit and grow fruit of the live cells, behind the ground (the stalks stand in it). */
	public final void renderCellsWithMarks(Graphics g, int camX, int camY, int angle, int frame) {
		for (int row = this.minRow; row <= this.maxRow; ++row) {
			for (int col = this.minCol; col <= this.maxCol; ++col) {
				final EntityLayer cell = this.cells[row * this.colCount + col];
				cell.drawBlocks(g, camX, camY, angle, frame, false);
				cell.paintBackground(g, camX, camY, angle);
				cell.paint(g, camX, camY, angle);
			}
		}
	}

	/** Scenery models. */
	public final void renderRegionModels(Graphics g, int camX, int camY, int angle, int frame) {
		for (int row = this.minRow; row <= this.maxRow; ++row) {
			for (int col = this.minCol; col <= this.maxCol; ++col) {
				final WireModel[] models = this.cells[row * this.colCount + col].portals;
				for (int k = 0; models != null && k < models.length; ++k) {
					models[k].draw(g, camX, camY, angle, frame);
				}
			}
		}
	}

	public final void renderDecor(Graphics g, int camX, int camY, int angle) {
	}

	public final void renderSegmentsA(Camera camera, int frame, int camX, int camY, int angle) {
		this.drawGround(camera, 0, frame, camX, camY, angle);
	}

	/** Spiky things, mushrooms and the goal post. */
	public final void renderTriangles(Camera camera, int camX, int camY, int angle) {
		for (int row = this.minRow; row <= this.maxRow; ++row) {
			for (int col = this.minCol; col <= this.maxCol; ++col) {
				final EntityLayer cell = this.cells[row * this.colCount + col];
				for (int k = 0; cell.bumpers != null && k < cell.bumpers.length; ++k) {
					((Spinner) cell.bumpers[k]).drawWireframe(camera);
				}
				for (int k = 0; cell.sprites != null && k < cell.sprites.length; ++k) {
					final Outline mushroom = cell.sprites[k];
					camera.setColor(0xf0e0c0);
					camera.drawTriangles(mushroom.outline[0], mushroom.outline[1], mushroom.outline[2], mushroom.outline[3], mushroom.outline[4], mushroom.outline[5]);
					camera.drawTriangles(mushroom.outline[6], mushroom.outline[7], mushroom.outline[8], mushroom.outline[9], mushroom.outline[10], mushroom.outline[11]);
					camera.setColor(0xd03030);
					for (int r = 0; r < mushroom.segments.length; ++r) {
						final int[] t = mushroom.segments[r];
						camera.drawTriangles(t[0], t[1], t[2], t[3], t[4], t[5]);
					}
				}
			}
		}
		final int x = this.goalX;
		// The goal's bottom edge. The pole is 2 px wide and 48 px high, with the flag from 48 to
		// 32 px up pointing 20 px right.
		final int y = this.goalY + this.goalHeight / 2;
		camera.setColor(0x604020);
		camera.drawTriangles(x - 1, y, x + 1, y, x + 1, y - 48);
		camera.drawTriangles(x - 1, y, x - 1, y - 48, x + 1, y - 48);
		camera.setColor(0xe02020);
		camera.drawTriangles(x + 1, y - 48, x + 1, y - 32, x + 20, y - 40);
	}

	public final void renderSegmentsB(Camera camera, int frame, int camX, int camY, int angle) {
		this.drawGround(camera, 1, frame, camX, camY, angle);
	}

	private void drawGround(Camera camera, int pass, int frame, int camX, int camY, int angle) {
		for (int i = 0; i < this.ground.length; ++i) {
			if (this.groundPass[i] == pass) {
				this.ground[i].draw(camera, frame, camX, camY, angle);
			}
		}
	}

	/** Water, wheels, turning shapes, chasers, lifts and the tubes' markers, before the blobs. */
	public final void renderForeground(Graphics g, int camX, int camY, int angle, int frame) {
		for (int row = this.minRow; row <= this.maxRow; ++row) {
			for (int col = this.minCol; col <= this.maxCol; ++col) {
				final EntityLayer cell = this.cells[row * this.colCount + col];
				for (int k = 0; cell.triggers != null && k < cell.triggers.length; ++k) {
					cell.triggers[k].draw(g, camX, camY);
				}
				for (int k = 0; cell.doors != null && k < cell.doors.length; ++k) {
					cell.doors[k].draw(g, camX, camY, angle);
				}
				for (int k = 0; cell.movers != null && k < cell.movers.length; ++k) {
					cell.movers[k].draw(g, camX, camY, angle);
				}
				for (int k = 0; cell.pickups != null && k < cell.pickups.size(); ++k) {
					((Pursuer) cell.pickups.elementAt(k)).draw(g, camX, camY, angle);
				}
			}
		}
		for (int i = 0; i < this.lifts.length; ++i) {
			if (this.lifts[i] instanceof Train) {
				((Train) this.lifts[i]).draw(g, camX, camY);
			} else {
				((Train2) this.lifts[i]).render(g, camX, camY, frame);
			}
		}
		final int sin = TrigUtil.sin(angle);
		final int cos = TrigUtil.cos(angle);
		for (int i = 0; i < this.tracks.length; ++i) {
			final int[][] paths = this.tracks[i].paths;
			for (int lane = 0; lane < paths.length; ++lane) {
				// Each point takes three ints; only the first two, x and y, place a marker.
				for (int k = 0; k < paths[lane].length; k += 3) {
					final int dx = paths[lane][k] - camX;
					final int dy = paths[lane][k + 1] - camY;
					// The camera offset is turned by the angle (sin and cos scaled by 4096, hence
					// >> 12) around the screen point 120, 160.
					this.tracks[i].segments[0].draw(g, (dx * cos - dy * sin >> 12) + 120, (dx * sin + dy * cos >> 12) + 160, 0);
				}
			}
		}
	}

	public final void renderAnchors(Graphics g, int camX, int camY, int angle) {
	}

	public final void renderTilesB(Graphics g, int camX, int camY, int angle) {
		this.drawTiles(g, 1, camX, camY, angle);
	}

	/** Tiles of one pass: their anchors turn with the camera, the frames are drawn upright. */
	private void drawTiles(Graphics g, int pass, int camX, int camY, int angle) {
		final int sin = TrigUtil.sin(angle);
		final int cos = TrigUtil.cos(angle);
		for (int row = this.minRow; row <= this.maxRow; ++row) {
			for (int col = this.minCol; col <= this.maxCol; ++col) {
				final EntityLayer cell = this.cells[row * this.colCount + col];
				for (int k = 0; cell.tileIds != null && k < cell.tileIds.length; ++k) {
					// tileKinds holds the pass byte: 0 is drawn behind the blobs, 1 before them.
					if (cell.tileKinds[k] == pass) {
						final int dx = cell.tileX[k] - camX;
						final int dy = cell.tileY[k] - camY;
						// The anchor turns with the camera; at angle 0, a tile 30 px right of the
						// camera is drawn at x 150.
						this.tileFrames[cell.tileIds[k]].draw(g, (dx * cos - dy * sin >> 12) + 120,
								(dx * sin + dy * cos >> 12) + 160, cell.tileFlags[k]);
					}
				}
			}
		}
	}

	public final void renderOverlays(Graphics g, int camX, int camY, int angle) {
	}

	public final void release() {
		for (int i = 0; this.cells != null && i < this.cells.length; ++i) {
			this.cells[i].clear();
		}
		this.cells = null;
		this.ground = null;
		this.goal = null;
		TrigUtil.clearArray(MainCanvas.bonusSprites);
		MainCanvas.bonusSprites = null;
		this.tracks = null;
		this.lifts = null;
		this.actors = null;
		this.game = null;
	}
}
