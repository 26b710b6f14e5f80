import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Stage {
	int levelId;
	int startX, startY;
	int originX, originY;
	int rowCount;
	int minCol, maxCol, minRow, maxRow;

	public Stage(MainCanvas game, int stageCode, Vector actors, int stageTheme) {
	}

	public final void advanceLoadStep() {
	}

	public final int getLevelId() {
		return 0;
	}

	public final int getCenterX() {
		return 0;
	}

	public final int getCenterY() {
		return 0;
	}

	public final void updateViewport(int camX, int camY) {
	}

	public final void processActors(int frame) {
	}

	public final void tickCells(int dt) {
	}

	public final void updateInteractions() {
	}

	public final void releaseResources() {
	}

	public final boolean tryHitSegment(int shapeId, int hit) {
		return false;
	}

	public final boolean isInteractive(int shapeId) {
		return false;
	}

	public final void onEvent(Turret turret) {
	}

	public final void renderTilesA(Graphics g, int camX, int camY, int angle, int frame) {
	}

	public final void renderCellsWithMarks(Graphics g, int camX, int camY, int angle, int frame) {
	}

	public final void renderRegionModels(Graphics g, int camX, int camY, int angle, int frame) {
	}

	public final void renderDecor(Graphics g, int camX, int camY, int angle) {
	}

	public final void renderSegmentsA(Camera camera, int frame, int camX, int camY, int angle) {
	}

	public final void renderTriangles(Camera camera, int camX, int camY, int angle) {
	}

	public final void renderSegmentsB(Camera camera, int frame, int camX, int camY, int angle) {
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
	}
}
