/**
 * Holds a rectangle given by two corners that turns vehicles back toward its top edge and draws
 * itself as two filled triangles. update turns the corners by the negated camera angle around the
 * centre, treats the rotated top edge as a sloped surface, and changes the vertical velocity of
 * each Vehicle in the static vector set by setSegments whose position lies below that surface
 * inside the box. setSegments must run before update. draw turns only the centre by the camera
 * angle and fills an axis-aligned rectangle of the stored half sizes there.
 */
public final class ShadowMarker
{

    /**
     * Integer division: corners at x 10 and 51 give centre 30 and half width 20.
     */
    public ShadowMarker( int x1, int y1, int x2, int y2, int color )
    {
        startX = x1;
        startY = y1;
        endX = x2;
        endY = y2;
        this.color = color;
        centerX = ( x1 + x2 ) / 2;
        centerY = ( y1 + y2 ) / 2;
        halfWidth = Math.abs( x1 - x2 ) / 2;
        halfHeight = Math.abs( y1 - y2 ) / 2;
    }

    public static void setSegments( java.util.Vector actors )
    {
        segments = actors;
    }

    public final void update()
    {
        // The shift by 12 after each product treats the trig values as fixed point with 12
        // fractional bits. (x2,y2) is the end x paired with the start y, and y3 and y4 are the
        // rotated lower corners.
        int sin = TrigUtil.sinRaw( -MainCanvas.cameraAngle );
        int cos = TrigUtil.cosRaw( -MainCanvas.cameraAngle );
        int x1 = ( ( startX - centerX ) * cos - ( startY - centerY ) * sin >> 12 ) + centerX;
        int y1 = ( ( startX - centerX ) * sin + ( startY - centerY ) * cos >> 12 ) + centerY;
        int x2 = ( ( endX - centerX ) * cos - ( startY - centerY ) * sin >> 12 ) + centerX;
        int y2 = ( ( endX - centerX ) * sin + ( startY - centerY ) * cos >> 12 ) + centerY;
        int y3 = ( ( startX - centerX ) * sin + ( endY - centerY ) * cos >> 12 ) + centerY;
        int y4 = ( ( endX - centerX ) * sin + ( endY - centerY ) * cos >> 12 ) + centerY;
        int bottom = Math.max( y3, y4 );
        if( segments.size() > 0 )
        {
            segments.elementAt( 0 );
            for( int i = 0; i < segments.size(); i++ )
            {
                Vehicle actor = (Vehicle)segments.elementAt( i );
                int x = actor.posX >> 12;
                int y = actor.posY >> 12;
                int surfacePx = 0;
                int surfaceY = 0;
                boolean inside = false;
                // The box runs from the higher of the two top corners down to bottom; the strict x
                // test also keeps x2 - x1 positive for the division.
                if( y1 > y2 )
                {
                    if( x > x1 && x < x2 && y > y2 && y < bottom )
                    {
                        // Interpolates the top edge in fixed point, y1 + (y2-y1)(x-x1)/(x2-x1):
                        // ends at y 100 and 110 over x 0..20 give 105 at x 10.
                        surfaceY = ( y1 << 12 ) + ( y2 - y1 ) * ( ( actor.posX >> 12 ) - x1 << 12 ) / ( x2 - x1 );
                        surfacePx = surfaceY >> 12;
                        inside = true;
                    }
                } else
                if( x > x1 && x < x2 && y > y1 && y < bottom )
                {
                    surfaceY = ( y1 << 12 ) + ( y2 - y1 ) * ( ( actor.posX >> 12 ) - x1 << 12 ) / ( x2 - x1 );
                    surfacePx = surfaceY >> 12;
                    inside = true;
                }
                if( inside && actor.posY > surfaceY )
                {
                    // The step is the fixed-point gap divided by the vehicle's speed, negative
                    // while the vehicle is below the surface; once it truncates to 0 the velocity
                    // is zeroed.
                    actor.velY = actor.velY += ( ( surfacePx << 12 ) - actor.posY ) / actor.speed;
                    if( ( ( surfacePx << 12 ) - actor.posY ) / actor.speed == 0 )
                        actor.velY = 0;
                    actor.attachments.removeAllElements();
                }
            }

        }
    }

    public final void draw( javax.microedition.lcdui.Graphics g, int camX, int camY )
    {
        int sin = TrigUtil.sin( MainCanvas.cameraAngle );
        int cos = TrigUtil.cos( MainCanvas.cameraAngle );
        // Offsets of 120 and 160 place camera-relative coordinates on screen; only the centre
        // turns, so the rectangle stays axis-aligned.
        int sx = ( ( centerX - camX ) * cos - ( centerY - camY ) * sin >> 12 ) + 120;
        int sy = ( ( centerX - camX ) * sin + ( centerY - camY ) * cos >> 12 ) + 160;
        g.setColor( color );
        MainCanvas.drawTriangle( g, sx - halfWidth, sy - halfHeight, sx + halfWidth, sy - halfHeight, sx + halfWidth, sy + halfHeight );
        MainCanvas.drawTriangle( g, sx - halfWidth, sy - halfHeight, sx + halfWidth, sy + halfHeight, sx - halfWidth, sy + halfHeight );
    }

    private int startX;
    private int startY;
    private int endX;
    private int endY;
    private int centerX;
    private int centerY;
    private int halfWidth;
    private int halfHeight;
    private int color;
    private static java.util.Vector segments;
}
