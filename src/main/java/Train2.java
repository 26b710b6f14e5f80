public final class Train2
{

    public Train2( int i, int j, int k )
    {
        // positions are fixed point with 12 fractional bits
        posX = i << 12;
        maxX = j << 12;
        floorY = k << 12;
        minX = maxX - 0x32000;
        stepSize = stepSize * 100 / 100;
        wheelRadius = wheelRadius * 100 / 100;
        bodyRadius = bodyRadius * 100 / 100;
    }

    public static void setGame( MainCanvas maincanvas )
    {
        game = maincanvas;
    }

    public static void setCars( java.util.Vector vector )
    {
        cars = vector;
    }

    public final void update( int i, int j )
    {
        if( Math.abs( ( posX >> 12 ) - game.cameraX ) > GameCanvasBase.screenWidth )
            return;
        Vehicle train = (Vehicle)cars.elementAt( 0 );
        boolean flag = false;
        if( cars.size() == 1 )
        {
            if( Math.abs( posX - train.posX ) < 0x32000 )
            {
                if( train.kicked && train.getState() == 6 )
                {
                    train.setState( 0 );
                    state = 3;
                }
                if( train.posY + train.size <= minX )
                    train.setMode( 0, posX );
                else
                    train.setMode( 2, posX );
            } else
            {
                train.setMode( 3, posX );
            }
            if( train.getPrevMode() == 0 && train.getMode() == 2 && train.velY > 0 )
            {
                train.setState( 6 );
                train.setMode( 1, posX );
                train.setPendingState( j );
                state = 4;
                timer = 0;
            }
            if( train.getState() == 6 )
            {
                train.airborne = true;
                flag = true;
            }

        } else
        {
            for( int l = 0; l < cars.size(); l++ )
            {
                train = (Vehicle)cars.elementAt( l );
                train.setMode( 3, posX );
            }

        }
        if( train.getPendingState() != j )
            return;
        if( !flag )
            state = 3;
        if( state == 0 )
        {
            if( cars.size() == 1 )
            {
                train = (Vehicle)cars.elementAt( 0 );
                if( train.getState() == 6 )
                {
                    train.posY = minX - train.size;
                    if( train.velY > 0 )
                        train.velY = 0;
                    train.posX += ( posX - train.posX ) / 2;
                    train.velX = 0;
                    if( train.angle != 0 )
                        if( train.angle > 5 )
                            train.angle -= train.angle / 5;
                        else
                            train.angle = 0;
                }
            }
        } else
        if( state == 4 )
        {
            timer += i;
            if( cars.size() == 1 )
            {
                train = (Vehicle)cars.elementAt( 0 );
                if( train.getState() == 6 )
                {
                    train.posY = minX - train.size;
                    if( train.velY > 0 )
                        train.velY = 0;
                    train.posX += ( posX - train.posX ) / 2;
                    train.velX = 0;
                    if( train.angle != 0 )
                        if( train.angle > 5 )
                            train.angle -= train.angle / 5;
                        else
                            train.angle = 0;
                }
            }
            if( timer > 1500 && cars.size() == 1 && ( (Vehicle)cars.elementAt( 0 ) ).getState() == 6 )
                state = 1;
        } else
        if( state == 1 )
        {
            minX -= 0x5000;
            if( cars.size() == 1 )
            {
                train = (Vehicle)cars.elementAt( 0 );
                if( train.getState() == 6 )
                {
                    train.posY = minX - train.size;
                    if( train.velY > 0 )
                        train.velY = 0;
                    train.posX += ( posX - train.posX ) / 2;
                    train.velX = 0;
                }
            }
            if( minX <= floorY )
                state = 2;
        } else
        if( state == 3 )
        {
            minX += ( i * 0x12c000 ) / 1000;
            if( minX >= maxX - 0x32000 )
            {
                minX = maxX - 0x32000;
                state = 0;
            }
        } else
        if( state == 2 && cars.size() == 1 )
        {
            train = (Vehicle)cars.elementAt( 0 );
            if( train.getState() == 6 )
            {
                train.posY = minX - train.size;
                if( train.velY > 0 )
                    train.velY = 0;
                train.posX += ( posX - train.posX ) / 2;
                train.velX = 0;
            }
        }
    }

    public final void render( javax.microedition.lcdui.Graphics g, int i, int j, int k )
    {
        if( k == fc )
            return;
        fc = k;
        offsetY = ( maxX - minX >> 12 ) + 50;
        int l = TrigUtil.sin( MainCanvas.cameraAngle );
        int i1 = TrigUtil.cos( MainCanvas.cameraAngle );
        i = ( posX >> 12 ) - i;
        j = ( minX >> 12 ) - j;
        int j1 = ( ( i - 50 ) * i1 - ( j + 15 ) * l + 2048 >> 12 ) + 120;
        int k1 = ( ( i - 50 ) * l + ( j + 15 ) * i1 + 2048 >> 12 ) + 160;
        int l1 = ( ( i + 50 ) * i1 - ( j + 15 ) * l + 2048 >> 12 ) + 120;
        int i2 = ( ( i + 50 ) * l + ( j + 15 ) * i1 + 2048 >> 12 ) + 160;
        int j2 = ( ( i - 50 ) * i1 - ( j + offsetY ) * l + 2048 >> 12 ) + 120;
        int k2 = ( ( i - 50 ) * l + ( j + offsetY ) * i1 + 2048 >> 12 ) + 160;
        int l2 = ( ( i + 50 ) * i1 - ( j + offsetY ) * l + 2048 >> 12 ) + 120;
        int i3 = ( ( i + 50 ) * l + ( j + offsetY ) * i1 + 2048 >> 12 ) + 160;
        int j3 = ( ( i - 20 ) * i1 - ( j + 35 ) * l + 2048 >> 12 ) + 120;
        int k3 = ( ( i - 20 ) * l + ( j + 35 ) * i1 + 2048 >> 12 ) + 160;
        int l3 = ( ( i + 20 ) * i1 - ( j + 35 ) * l + 2048 >> 12 ) + 120;
        int i4 = ( ( i + 20 ) * l + ( j + 35 ) * i1 + 2048 >> 12 ) + 160;
        int j4 = ( i * i1 - ( j + 65 ) * l + 2048 >> 12 ) + 120;
        int k4 = ( i * l + ( j + 65 ) * i1 + 2048 >> 12 ) + 160;
        int l4 = ( ( i - 35 ) * i1 - j * l + 2048 >> 12 ) + 120;
        int i5 = ( ( i - 35 ) * l + j * i1 + 2048 >> 12 ) + 160;
        int j5 = ( ( i + 35 ) * i1 - j * l + 2048 >> 12 ) + 120;
        int k5 = ( ( i + 35 ) * l + j * i1 + 2048 >> 12 ) + 160;
        int l5 = ( ( i + 35 ) * i1 - ( j + 15 ) * l + 2048 >> 12 ) + 120;
        int i6 = ( ( i + 35 ) * l + ( j + 15 ) * i1 + 2048 >> 12 ) + 160;
        int j6 = ( ( i - 35 ) * i1 - ( j + 15 ) * l + 2048 >> 12 ) + 120;
        int k6 = ( ( i - 35 ) * l + ( j + 15 ) * i1 + 2048 >> 12 ) + 160;
        g.setColor( 15014490 );
        MainCanvas.drawTriangle( g, j1, k1, l1, i2, l2, i3 );
        MainCanvas.drawTriangle( g, j1, k1, j2, k2, l2, i3 );
        MainCanvas.drawTriangle( g, l4, i5, j5, k5, l2, i3 );
        MainCanvas.drawTriangle( g, l4, i5, j2, k2, l2, i3 );
        g.fillArc( l5 - stepSize, i6 - stepSize, stepSize << 1, stepSize << 1, 0, 360 );
        g.fillArc( j6 - stepSize, k6 - stepSize, stepSize << 1, stepSize << 1, 0, 360 );
        MainCanvas.smallIconSprites[ 2 ].draw( g, j3, k3, 0 );
        MainCanvas.smallIconSprites[ 2 ].draw( g, l3, i4, 0 );
        MainCanvas.smallIconSprites[ 3 ].draw( g, j3, k3, 0 );
        MainCanvas.smallIconSprites[ 3 ].draw( g, l3, i4, 0 );
        g.setColor( 6687744 );
        if( state != 1 )
        {
            int l6 = ( MainCanvas.cameraAngle * 360 ) >> 8;
            g.fillArc( j4 - bodyRadius, k4 - bodyRadius, bodyRadius << 1, bodyRadius << 1, 180 - l6, 180 );
            g.setColor( 15014490 );
            g.fillArc( j4 - wheelRadius, k4 - wheelRadius, wheelRadius << 1, wheelRadius << 1, ( 180 - l6 ) - 10, 200 );
        } else
        {
            int i7 = i;
            int k7 = j + 84;
            int j7 = ( i7 * i1 - k7 * l >> 12 ) + 120;
            int i8 = ( i7 * l + k7 * i1 >> 12 ) + 160;
            shapes = SHAPE_POINTS;
            for( int l7 = 0; l7 < shapes.length; l7 += 3 )
                MainCanvas.drawTriangle( g, ( shapes[ l7 ][ 0 ] * i1 - shapes[ l7 ][ 1 ] * l + 2048 >> 12 ) + j7, ( shapes[ l7 ][ 0 ] * l + shapes[ l7 ][ 1 ] * i1 + 2048 >> 12 ) + i8, ( shapes[ l7 + 1 ][ 0 ] * i1 - shapes[ l7 + 1 ][ 1 ] * l + 2048 >> 12 ) + j7, ( shapes[ l7 + 1 ][ 0 ] * l + shapes[ l7 + 1 ][ 1 ] * i1 + 2048 >> 12 ) + i8, ( shapes[ l7 + 2 ][ 0 ] * i1 - shapes[ l7 + 2 ][ 1 ] * l + 2048 >> 12 ) + j7, ( shapes[ l7 + 2 ][ 0 ] * l + shapes[ l7 + 2 ][ 1 ] * i1 + 2048 >> 12 ) + i8 );

        }
    }

    private int state = 0;
    private int posX;
    private int minX;
    private int maxX;
    private int floorY;
    private int stepSize = 15;
    private int wheelRadius = 20;
    private int bodyRadius = 25;
    private int offsetY;
    private int fc;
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
    private int shapes[][];
    private static MainCanvas game;
    private static java.util.Vector cars;
    private int timer;
}
