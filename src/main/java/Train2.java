/**
 * Runs a platform that one Vehicle can land on, wait on, ride upward and be released from, and
 * draws it turned by the camera angle. update sets the vehicle's mode from its horizontal distance
 * and its height against the platform top, latches a vehicle that crosses the top while falling,
 * then steps a state machine: 0 holds at rest, 4 waits, 1 rises, 2 holds at the top, 3 descends
 * back to rest. setGame and setCars must run before update. render draws the body, wheels and
 * icons, plus an arc or the SHAPE_POINTS triangles depending on the state.
 */
public final class Train2
{

    public Train2( int x, int y, int top )
    {
        // positions are fixed point with 12 fractional bits
        posX = x << 12;
        groundY = y << 12;
        topY = top << 12;
        // The platform top starts 50 pixels above the ground (0x32000 is 50 << 12), the same rest
        // height that state 3 returns to.
        posY = groundY - 0x32000;
    }

    public static void setGame( MainCanvas canvas )
    {
        game = canvas;
    }

    public static void setCars( java.util.Vector actors )
    {
        cars = actors;
    }

    public final void update( int dt, int ownerId )
    {
        // A train more than a screen width from the camera in x skips the whole update, the state
        // machine included.
        if( Math.abs( ( posX >> 12 ) - game.cameraX ) > GameCanvasBase.screenWidth )
            return;
        // With one car this is the vehicle handled; with several, the loop below leaves it
        // pointing at the last car.
        Vehicle actor = (Vehicle)cars.elementAt( 0 );
        boolean attached = false;
        if( cars.size() == 1 )
        {
            // Within 50 pixels horizontally the vehicle gets mode 0 when its bottom, posY + size,
            // is at or above the platform top, else mode 2; farther away it gets mode 3.
            if( Math.abs( posX - actor.posX ) < 0x32000 )
            {
                // A kicked vehicle in state 6 is released: its state resets to 0 and the platform
                // starts descending.
                if( actor.kicked && actor.getState() == 6 )
                {
                    actor.setState( 0 );
                    state = 3;
                }
                if( actor.posY + actor.size <= posY )
                    actor.setMode( 0, posX );
                else
                    actor.setMode( 2, posX );
            } else
            {
                actor.setMode( 3, posX );
            }
            // Going from mode 0 to mode 2 while moving down means the vehicle crossed the platform
            // top this step, so it is latched: state 6, mode 1, this train's id as its pending
            // state, and the wait starts with timer 0.
            if( actor.getPrevMode() == 0 && actor.getMode() == 2 && actor.velY > 0 )
            {
                actor.setState( 6 );
                actor.setMode( 1, posX );
                actor.setPendingState( ownerId );
                state = 4;
                timer = 0;
            }
            if( actor.getState() == 6 )
            {
                actor.airborne = true;
                attached = true;
            }

        } else
        {
            // With several cars none is latched; each just gets mode 3.
            for( int i = 0; i < cars.size(); i++ )
            {
                actor = (Vehicle)cars.elementAt( i );
                actor.setMode( 3, posX );
            }

        }
        // Only the train whose ownerId matches the vehicle's pending state goes on.
        if( actor.getPendingState() != ownerId )
            return;
        // Without a latched vehicle any state falls back to descending, so states 0, 4, 1 and 2
        // below run only while the vehicle is held.
        if( !attached )
            state = 3;
        if( state == 0 )
        {
            if( cars.size() == 1 )
            {
                actor = (Vehicle)cars.elementAt( 0 );
                if( actor.getState() == 6 )
                {
                    // Holding the vehicle: it sits on the platform top, cannot move down, closes
                    // half its horizontal gap per call and loses its x velocity. An angle above 5
                    // shrinks by a fifth (20 becomes 16); 5 or less, negatives included, snaps to
                    // 0.
                    actor.posY = posY - actor.size;
                    if( actor.velY > 0 )
                        actor.velY = 0;
                    actor.posX += ( posX - actor.posX ) / 2;
                    actor.velX = 0;
                    if( actor.angle != 0 )
                        if( actor.angle > 5 )
                            actor.angle -= actor.angle / 5;
                        else
                            actor.angle = 0;
                }
            }
        } else
        if( state == 4 )
        {
            timer += dt;
            if( cars.size() == 1 )
            {
                actor = (Vehicle)cars.elementAt( 0 );
                if( actor.getState() == 6 )
                {
                    actor.posY = posY - actor.size;
                    if( actor.velY > 0 )
                        actor.velY = 0;
                    actor.posX += ( posX - actor.posX ) / 2;
                    actor.velX = 0;
                    if( actor.angle != 0 )
                        if( actor.angle > 5 )
                            actor.angle -= actor.angle / 5;
                        else
                            actor.angle = 0;
                }
            }
            // The wait ends once timer passes 1500 with the vehicle still latched.
            if( timer > 1500 && cars.size() == 1 && ( (Vehicle)cars.elementAt( 0 ) ).getState() == 6 )
                state = 1;
        } else
        if( state == 1 )
        {
            // Rises 5 pixels per call (0x5000 is 5 << 12), not scaled by dt, until it reaches
            // topY.
            posY -= 0x5000;
            if( cars.size() == 1 )
            {
                actor = (Vehicle)cars.elementAt( 0 );
                if( actor.getState() == 6 )
                {
                    actor.posY = posY - actor.size;
                    if( actor.velY > 0 )
                        actor.velY = 0;
                    actor.posX += ( posX - actor.posX ) / 2;
                    actor.velX = 0;
                }
            }
            if( posY <= topY )
                state = 2;
        } else
        if( state == 3 )
        {
            // Descends 300 pixels per 1000 units of dt (0x12c000 is 300 << 12): dt 16 moves 19660
            // units, about 4.8 pixels. It then clamps at the rest height and goes back to state 0.
            posY += ( dt * 0x12c000 ) / 1000;
            if( posY >= groundY - 0x32000 )
            {
                posY = groundY - 0x32000;
                state = 0;
            }
        } else
        if( state == 2 && cars.size() == 1 )
        {
            // At the top the vehicle is only held; update leaves this state only through the fall
            // back to 3 once the vehicle is released.
            actor = (Vehicle)cars.elementAt( 0 );
            if( actor.getState() == 6 )
            {
                actor.posY = posY - actor.size;
                if( actor.velY > 0 )
                    actor.velY = 0;
                actor.posX += ( posX - actor.posX ) / 2;
                actor.velX = 0;
            }
        }
    }

    public final void render( javax.microedition.lcdui.Graphics g, int camX, int camY, int frame )
    {
        // Draws at most once per frame number, so repeated calls in the same frame do nothing.
        if( frame == lastFrame )
            return;
        lastFrame = frame;
        // offsetY is the platform's height above the ground in pixels plus 50, how far the body
        // reaches down from the top.
        offsetY = ( groundY - posY >> 12 ) + 50;
        int sin = TrigUtil.sin( MainCanvas.cameraAngle );
        int cos = TrigUtil.cos( MainCanvas.cameraAngle );
        int dx = ( posX >> 12 ) - camX;
        int dy = ( posY >> 12 ) - camY;
        // Each point is a local offset from the platform turned by the camera angle; adding 2048
        // before the shift by 12 rounds to the nearest pixel, and 120 and 160 move the result to
        // screen coordinates.
        int p1x = ( ( dx - 50 ) * cos - ( dy + 15 ) * sin + 2048 >> 12 ) + 120;
        int p1y = ( ( dx - 50 ) * sin + ( dy + 15 ) * cos + 2048 >> 12 ) + 160;
        int p2x = ( ( dx + 50 ) * cos - ( dy + 15 ) * sin + 2048 >> 12 ) + 120;
        int p2y = ( ( dx + 50 ) * sin + ( dy + 15 ) * cos + 2048 >> 12 ) + 160;
        int p3x = ( ( dx - 50 ) * cos - ( dy + offsetY ) * sin + 2048 >> 12 ) + 120;
        int p3y = ( ( dx - 50 ) * sin + ( dy + offsetY ) * cos + 2048 >> 12 ) + 160;
        int p4x = ( ( dx + 50 ) * cos - ( dy + offsetY ) * sin + 2048 >> 12 ) + 120;
        int p4y = ( ( dx + 50 ) * sin + ( dy + offsetY ) * cos + 2048 >> 12 ) + 160;
        int q1x = ( ( dx - 20 ) * cos - ( dy + 35 ) * sin + 2048 >> 12 ) + 120;
        int q1y = ( ( dx - 20 ) * sin + ( dy + 35 ) * cos + 2048 >> 12 ) + 160;
        int q2x = ( ( dx + 20 ) * cos - ( dy + 35 ) * sin + 2048 >> 12 ) + 120;
        int q2y = ( ( dx + 20 ) * sin + ( dy + 35 ) * cos + 2048 >> 12 ) + 160;
        int arcX = ( dx * cos - ( dy + 65 ) * sin + 2048 >> 12 ) + 120;
        int arcY = ( dx * sin + ( dy + 65 ) * cos + 2048 >> 12 ) + 160;
        int r1x = ( ( dx - 35 ) * cos - dy * sin + 2048 >> 12 ) + 120;
        int r1y = ( ( dx - 35 ) * sin + dy * cos + 2048 >> 12 ) + 160;
        int r2x = ( ( dx + 35 ) * cos - dy * sin + 2048 >> 12 ) + 120;
        int r2y = ( ( dx + 35 ) * sin + dy * cos + 2048 >> 12 ) + 160;
        int w1x = ( ( dx + 35 ) * cos - ( dy + 15 ) * sin + 2048 >> 12 ) + 120;
        int w1y = ( ( dx + 35 ) * sin + ( dy + 15 ) * cos + 2048 >> 12 ) + 160;
        int w2x = ( ( dx - 35 ) * cos - ( dy + 15 ) * sin + 2048 >> 12 ) + 120;
        int w2y = ( ( dx - 35 ) * sin + ( dy + 15 ) * cos + 2048 >> 12 ) + 160;
        g.setColor( 15014490 );
        // The body is two quads, the ±50 edge and the narrower ±35 edge each reaching down to
        // offsetY, each split into two triangles.
        MainCanvas.drawTriangle( g, p1x, p1y, p2x, p2y, p4x, p4y );
        MainCanvas.drawTriangle( g, p1x, p1y, p3x, p3y, p4x, p4y );
        MainCanvas.drawTriangle( g, r1x, r1y, r2x, r2y, p4x, p4y );
        MainCanvas.drawTriangle( g, r1x, r1y, p3x, p3y, p4x, p4y );
        g.fillArc( w1x - wheelRadius, w1y - wheelRadius, wheelRadius << 1, wheelRadius << 1, 0, 360 );
        g.fillArc( w2x - wheelRadius, w2y - wheelRadius, wheelRadius << 1, wheelRadius << 1, 0, 360 );
        MainCanvas.smallIconSprites[ 2 ].draw( g, q1x, q1y, 0 );
        MainCanvas.smallIconSprites[ 2 ].draw( g, q2x, q2y, 0 );
        MainCanvas.smallIconSprites[ 3 ].draw( g, q1x, q1y, 0 );
        MainCanvas.smallIconSprites[ 3 ].draw( g, q2x, q2y, 0 );
        g.setColor( 6687744 );
        if( state != 1 )
        {
            // Here cameraAngle counts 256 steps per turn, so 64 gives 90 degrees. The inner disc,
            // drawn over the half disc with a span 20 degrees wider, leaves only a band 5 pixels
            // wide of the outer colour.
            int degrees = ( MainCanvas.cameraAngle * 360 ) >> 8;
            g.fillArc( arcX - outerRadius, arcY - outerRadius, outerRadius << 1, outerRadius << 1, 180 - degrees, 180 );
            g.setColor( 15014490 );
            g.fillArc( arcX - innerRadius, arcY - innerRadius, innerRadius << 1, innerRadius << 1, ( 180 - degrees ) - 10, 200 );
        } else
        {
            // While rising, the shape turns about a pivot offset 84 in y from the platform
            // position, with no rounding term.
            int pivotY = dy + 84;
            int hx = ( dx * cos - pivotY * sin >> 12 ) + 120;
            int hy = ( dx * sin + pivotY * cos >> 12 ) + 160;
            points = SHAPE_POINTS;
            // Each run of three points is one triangle, so the table length must be a multiple of
            // three; it holds 54 points, 18 triangles.
            for( int k = 0; k < points.length; k += 3 )
                MainCanvas.drawTriangle( g, ( points[ k ][ 0 ] * cos - points[ k ][ 1 ] * sin + 2048 >> 12 ) + hx, ( points[ k ][ 0 ] * sin + points[ k ][ 1 ] * cos + 2048 >> 12 ) + hy, ( points[ k + 1 ][ 0 ] * cos - points[ k + 1 ][ 1 ] * sin + 2048 >> 12 ) + hx, ( points[ k + 1 ][ 0 ] * sin + points[ k + 1 ][ 1 ] * cos + 2048 >> 12 ) + hy, ( points[ k + 2 ][ 0 ] * cos - points[ k + 2 ][ 1 ] * sin + 2048 >> 12 ) + hx, ( points[ k + 2 ][ 0 ] * sin + points[ k + 2 ][ 1 ] * cos + 2048 >> 12 ) + hy );

        }
    }

    private int state = 0;
    private int posX;
    private int posY;
    private int groundY;
    private int topY;
    private int wheelRadius = 15;
    private int innerRadius = 20;
    private int outerRadius = 25;
    private int offsetY;
    /**
     * lastFrame starts at 0, so a first render with frame 0 draws nothing.
     */
    private int lastFrame;
    private static final int SHAPE_POINTS[][] = {
        {
            8, -15
        }, {
            -8, -15
        }, {
            3, -18
        }, {
            3, -18
        }, {
            -8, -15
        }, {
            -3, -18
        }, {
            7, -7
        }, {
            8, -15
        }, {
            13, -8
        }, {
            8, 19
        }, {
            -8, 19
        }, {
            3, 22
        }, {
            3, 22
        }, {
            -8, 19
        }, {
            -3, 22
        }, {
            6, 10
        }, {
            8, 19
        }, {
            13, 12
        }, {
            -5, 10
        }, {
            -8, 19
        }, {
            -13, 12
        }, {
            -7, -7
        }, {
            -8, -15
        }, {
            -13, -8
        }, {
            -5, -9
        }, {
            -13, -8
        }, {
            -13, 12
        }, {
            5, -9
        }, {
            13, -8
        }, {
            13, 12
        }, {
            13, 12
        }, {
            6, 14
        }, {
            7, -11
        }, {
            -13, 12
        }, {
            -6, 15
        }, {
            -7, -15
        }, {
            -8, 19
        }, {
            8, 19
        }, {
            8, -15
        }, {
            8, -15
        }, {
            -8, -15
        }, {
            -8, 19
        }, {
            13, -8
        }, {
            15, 4
        }, {
            13, 12
        }, {
            -13, -8
        }, {
            -15, 4
        }, {
            -13, 12
        }, {
            -12, -9
        }, {
            -15, 4
        }, {
            -12, 13
        }, {
            12, -9
        }, {
            15, 3
        }, {
            12, 13
        }
    };
    private int points[][];
    /**
     * Set by setGame and setCars and shared by every Train2.
     */
    private static MainCanvas game;
    private static java.util.Vector cars;
    private int timer;
}
