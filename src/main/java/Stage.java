import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The level: its cells (EntityLayers of 240x240) with their objects, its ground pieces (GlyphOutlines), the start and
 * the goal. Read from entry 0 of the level's bank (src/main/res/levels, packed by src/packer/LevelPacker.java):
 * <pre>
 * short fruit total; short startX, startY; short goalX, goalY, goalW, goalH; short originX, originY; byte cols, rows
 * byte ground count, each: byte pass (0 behind, 1 before the moving shapes), a GlyphOutline record
 * each cell, row by row: lists of (byte list, byte count, byte shorts per object, the objects), then byte 0
 * </pre>
 * Lists are numbered as EntityLayer's: 1 obstacles (Sprite x, y), 3 gates (Gate x, y, tilt), 13 springs (Hotspot
 * x, y, w, h, type).
 */
public final class Stage {
	int levelId;
	int startX, startY;
	int originX, originY;
	int rowCount;
	int minCol, maxCol, minRow, maxRow;
	private int colCount;
	private MainCanvas game;
	private int stageCode;
	private Vector actors;
	private int loadStep;
	private EntityLayer[] cells;
	private GlyphOutline[] ground;
	private byte[] groundPass;
	private Zone goal;
	private int goalX, goalY, goalHeight;

	public Stage(MainCanvas game, int stageCode, Vector actors, int stageTheme) {
		this.game = game;
		this.stageCode = stageCode;
		this.actors = actors;
	}

	public final void advanceLoadStep() {
		switch (this.loadStep++) {
		case 0: {
			TrigUtil.initStream(this.stageCode);
			this.levelId = TrigUtil.readShort();
			this.startX = TrigUtil.readShort() << 12;
			this.startY = TrigUtil.readShort() << 12;
			final int x = TrigUtil.readShort();
			final int y = TrigUtil.readShort();
			final int w = TrigUtil.readShort();
			this.goalHeight = TrigUtil.readShort();
			this.goal = new Zone(x, y, w, this.goalHeight, 0);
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
			this.cells = new EntityLayer[this.colCount * this.rowCount];
			for (int i = 0; i < this.cells.length; ++i) {
				final EntityLayer cell = this.cells[i] = new EntityLayer(this.game,
						this.originX + i % this.colCount * 240, this.originY + i / this.colCount * 240, 240, 240);
				int list;
				while ((list = TrigUtil.readByte()) != 0) {
					final int count = TrigUtil.readByte();
					final int[] a = new int[TrigUtil.readByte()];
					cell.reset();
					if (list == 1) {
						cell.obstacles = new Drawable[count];
					} else if (list == 3) {
						cell.gates = new Drawable[count];
					} else if (list == 13) {
						cell.springs = new Zone[count];
					}
					for (int k = 0; k < count; ++k) {
						for (int n = 0; n < a.length; ++n) {
							a[n] = TrigUtil.readShort();
						}
						if (list == 1) {
							cell.addObstacle(new Sprite(a[0], a[1]));
						} else if (list == 3) {
							cell.addGate(new Gate(a[0], a[1], a[2]));
						} else if (list == 13) {
							cell.addSpring(new Hotspot(a[0], a[1], a[2], a[3], a[4]));
						}
					}
				}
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
		int col = (camX - this.originX) / 240;
		int row = (camY - this.originY) / 240;
		col = Math.max(0, Math.min(this.colCount - 1, col));
		row = Math.max(0, Math.min(this.rowCount - 1, row));
		this.minCol = Math.max(0, col - 1);
		this.maxCol = Math.min(this.colCount - 1, col + 1);
		this.minRow = Math.max(0, row - 1);
		this.maxRow = Math.min(this.rowCount - 1, row + 1);
	}

	/** Hands each body the ground pieces near it (Vehicle.applyInput has cleared them). */
	public final void processActors(int frame) {
		for (int i = 0; i < this.actors.size(); ++i) {
			final Vehicle v = (Vehicle) this.actors.elementAt(i);
			final int x = v.posX >> 12;
			final int y = v.posY >> 12;
			final int reach = (v.size >> 12) + 64;
			for (int k = 0; k < this.ground.length; ++k) {
				final short[] c = this.ground[k].cellData;
				if (x + reach > c[1] && x - reach < c[2] && y + reach > c[3] && y - reach < c[4]) {
					v.addShape(c);
				}
			}
		}
	}

	public final void tickCells(int dt) {
		for (int row = this.minRow; row <= this.maxRow; ++row) {
			for (int col = this.minCol; col <= this.maxCol; ++col) {
				this.cells[row * this.colCount + col].update(dt);
			}
		}
	}

	/** Bodies that fell below the level are lost. */
	public final void releaseResources() {
		final int bottom = this.originY + this.rowCount * 240 << 12;
		for (int i = this.actors.size() - 1; i >= 0; --i) {
			if (((Vehicle) this.actors.elementAt(i)).posY > bottom) {
				this.actors.removeElementAt(i);
			}
		}
	}

	/** Fruit and grow fruit, hint zones and the goal; a body touching ground can jump. */
	public final void updateInteractions() {
		for (int i = 0; i < this.actors.size(); ++i) {
			final Vehicle v = (Vehicle) this.actors.elementAt(i);
			v.canBounce = v.airborne;
			for (int row = this.minRow; row <= this.maxRow; ++row) {
				for (int col = this.minCol; col <= this.maxCol; ++col) {
					final EntityLayer cell = this.cells[row * this.colCount + col];
					cell.handleCollisions(v);
					final Zone[] zones = cell.springs;
					if (zones != null) {
						for (int k = 0; k < zones.length; ++k) {
							if (zones[k] instanceof Hotspot && !zones[k].isTriggered() && zones[k].contains(v, 0)) {
								this.game.setCutscene((Hotspot) zones[k]);
							}
						}
					}
				}
			}
			if (this.goal.contains(v, 0)) {
				this.game.setGameActive(true);
			}
		}
	}

	public final boolean tryHitSegment(int shapeId, int hit) {
		return false;
	}

	public final boolean isInteractive(int shapeId) {
		return false;
	}

	/** A carried item was taken off the level. */
	public final void onEvent(Turret turret) {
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
	}

	/** Fruit and grow fruit of the live cells, behind the ground (the stalks stand in it). */
	public final void renderCellsWithMarks(Graphics g, int camX, int camY, int angle, int frame) {
		for (int row = this.minRow; row <= this.maxRow; ++row) {
			for (int col = this.minCol; col <= this.maxCol; ++col) {
				this.cells[row * this.colCount + col].paintBackground(g, camX, camY, angle);
				this.cells[row * this.colCount + col].paint(g, camX, camY, angle);
			}
		}
	}

	public final void renderRegionModels(Graphics g, int camX, int camY, int angle, int frame) {
	}

	public final void renderDecor(Graphics g, int camX, int camY, int angle) {
	}

	public final void renderSegmentsA(Camera camera, int frame, int camX, int camY, int angle) {
		this.drawGround(camera, 0, frame, camX, camY, angle);
	}

	/** The goal post. */
	public final void renderTriangles(Camera camera, int camX, int camY, int angle) {
		final int x = this.goalX;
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

	public final void renderForeground(Graphics g, int camX, int camY, int angle, int frame) {
	}

	public final void renderAnchors(Graphics g, int camX, int camY, int angle) {
	}

	public final void renderTilesB(Graphics g, int camX, int camY, int angle) {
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
		this.actors = null;
		this.game = null;
	}
}
