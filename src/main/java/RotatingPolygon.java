import javax.microedition.lcdui.Graphics;

/*
 * Notes to changing some hard coded value in the constructor
 * 
 * posR = starting rotation of the first point
 * d = radius of the points
 * r = angle of each point
 * 
 * */

public final class RotatingPolygon
{
	/**
	 * posX and posY is a 20.12 fixed point
	 */
	private int posX, posY;

	private int [] localVerts, worldVerts;

	private int color;
	
	private short edgeTable[];

	public RotatingPolygon(int x, int y, int color)
	{
		// Stored as 20.12 fixed point, where 4096 is one pixel, so x = 10 becomes 40960.
		posX = x << 12;
		posY = y << 12;
		
		this.color = color;

		localVerts = new int[22];

		worldVerts = new int[22];

		int x1, y1, sinTheta, cosTheta, d, r, posR;
		//first point, made out of (0, 0), depends on d and posR
		posR = 192;
		sinTheta = TrigUtil.sinRaw(posR);
		cosTheta = TrigUtil.cosRaw(posR);
		
		d= 100;
		// Sine and cosine are scaled by 4096, so the product with d is shifted back by 12. This
		// radius-100 point becomes the origin of the other vertices.
		x1 = (cosTheta*d - sinTheta*0) >> 12;
		y1 = (sinTheta*d + cosTheta*0) >> 12;
		
		//the first point is the origin of the local verticles.
		int startX = x1;
		int startY = y1;
		
		for (int i = 0; i < 11; i++) 
		{
			// Angles step by 4.3 using integer division: i = 3 gives 170 + 12 = 182, and i = 10
			// gives 213.
			r = 170 + ((i*43)/10);
			sinTheta = TrigUtil.sinRaw(r);
			cosTheta = TrigUtil.cosRaw(r);

			d = 115;
			// Adding 2048, half of 4096, rounds to the nearest pixel instead of flooring.
			x1 = (cosTheta*d - sinTheta*0 + 2048) >> 12;
			y1 = (sinTheta*d + cosTheta*0 + 2048) >> 12;
			
			//create the verticles relative to the first point
			localVerts[(i << 1)]   = x1 - startX;
			localVerts[(i << 1)+1] = y1 - startY;
		}
		
		// Sized for 5 header slots plus 11 records of 9. buildEdges fills only the first 10
		// records.
		edgeTable = new short[104];
		
		buildEdges();
	}
	
	/**
	 * After release, getEdgeTable returns null and draw cannot run.
	 */
	public final void release()
	{
		localVerts = null;
		worldVerts = null;
		edgeTable = null;
	}

	public final void draw(Graphics g, int camX, int camY, int angle) {
		int sinTheta, cosTheta, d, r, x1, y1;

		int startSinTheta = TrigUtil.sin(192 + angle);
		int startCosTheta = TrigUtil.cos(192 + angle);
		
		d= 100;
		x1 = (startCosTheta*d - startSinTheta*0)>>12;
		y1 = (startSinTheta*d + startCosTheta*0)>>12;
		
		//the first point is the origin of the verticles.
		int startX = x1;
		int startY = y1;
		
		for (int i = 0; i < 11; i++) {
			
			r = 170+((i*43)/10);
			sinTheta = TrigUtil.sin(r + angle);
			cosTheta = TrigUtil.cos(r + angle);

			d = 115;
			x1 = (cosTheta*d - sinTheta*0)>>12;
			y1 = (sinTheta*d + cosTheta*0)>>12;
			
			//create the verticles relative to the first point, for calculation
			worldVerts[(i << 1)]   = x1 - startX;
			worldVerts[(i << 1)+1] = y1 - startY;
		}

		g.setColor(color);

		// The position is rounded to pixels, made camera-relative, rotated by angle, then offset
		// by 120, 160, which is half of 240x320.
		int x0 = ((posX + 2048) >> 12) - camX;
		int y0 = ((posY + 2048) >> 12) - camY;
		
		sinTheta = TrigUtil.sin(angle);
		cosTheta = TrigUtil.cos(angle);
		x1 = (x0*cosTheta - y0*sinTheta)>>12;
		y1 = (x0*sinTheta + y0*cosTheta)>>12;
		x0 = x1 + 120;
		y0 = y1 + 160;
		
		// The 11 vertices form a fan of 10 triangles sharing the first point.
		for(int i = 0; i < 10; i++)
		{
			MainCanvas.drawTriangle(g, x0, y0, x0 + worldVerts[(i <<1)], y0 + worldVerts[(i <<1)+1], x0 + worldVerts[(i <<1)+2], y0 + worldVerts[(i <<1)+3]);
		}
	}

	public final short[] getEdgeTable()
	{
		return edgeTable;
	}
	
	/*
	 * edge table
	 *
	 * [0] = flag (-1 while building, 5 when done)
	 * [1] = minVX
	 * [2] = maxVX
	 * [3] = minVY
	 * [4] = maxVY
	 * 
	 * from [5], 9 entries per edge:
	 * x1, y1, x2, y2, minX, maxX, minY, maxY, 5
	 *
	 */
	private void buildEdges()
	{
		int edgeOffset = 5;

		// Edges use the unrotated local vertices at the constructed position, so the table does
		// not follow the angle passed to draw.
		int ex = (posX + 2048) >> 12, ey = (posY + 2048) >> 12;

		for(int i = 0; i < localVerts.length-3; i+=2)
		{
			int x1 = ex + localVerts[i];
			int y1 = ey + localVerts[i+1];
			int x2 = ex + localVerts[i+2];
			int y2 = ey + localVerts[i+3];

			edgeTable[0] = -1;

			//edge
			edgeTable[edgeOffset]   = (short)x1;
			edgeTable[edgeOffset+1] = (short)y1;
			edgeTable[edgeOffset+2] = (short)x2;
			edgeTable[edgeOffset+3] = (short)y2;

			edgeTable[edgeOffset+8] = 5;

			//get the normal axis of the edge
			int ax = y2-y1;
			int ay = -(x2-x1);

			int len = TrigUtil.approxMagnitude(ax, ay);

			// A zero-length edge leaves its min and max slots at 0 from allocation.
			if(len > 0)
			{
				if(x2 < x1)
				{
					edgeTable[edgeOffset+4] = (short)x2;
					edgeTable[edgeOffset+5] = (short)x1;
				}
				else
				{
					edgeTable[edgeOffset+4] = (short)x1;
					edgeTable[edgeOffset+5] = (short)x2;
				}

				if(y2 < y1)
				{
					edgeTable[edgeOffset+6] = (short)y2;
					edgeTable[edgeOffset+7] = (short)y1;
				}
				else
				{
					edgeTable[edgeOffset+6] = (short)y1;
					edgeTable[edgeOffset+7] = (short)y2;
				}
			}

			edgeOffset += 9;

		}

		int min_x = Integer.MAX_VALUE;
		int max_x = Integer.MIN_VALUE;

		int min_y = Integer.MAX_VALUE;
		int max_y = Integer.MIN_VALUE;

		int offset = 5;
		// Runs 10 times, once per edge built above.
		for(int i = localVerts.length/2 - 1; i-- > 0; )
		{
			min_x = Math.min(min_x, edgeTable[offset + 4]);
			max_x = Math.max(max_x, edgeTable[offset + 5]);
			min_y = Math.min(min_y, edgeTable[offset + 6]);
			max_y = Math.max(max_y, edgeTable[offset + 7]);
			offset += 9;
		}

		edgeTable[1] = (short)min_x;
		edgeTable[2] = (short)max_x;
		edgeTable[3] = (short)min_y;
		edgeTable[4] = (short)max_y;
		edgeTable[0] = 5;

	}
}
