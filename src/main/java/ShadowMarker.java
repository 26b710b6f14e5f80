public final class ShadowMarker
{

    public ShadowMarker( int i, int j, int k, int l, int i1 )
    {
        startX = i;
        startY = j;
        endX = k;
        endY = l;
        color = i1;
        centerX = ( i + k ) / 2;
        centerY = ( j + l ) / 2;
        halfWidth = Math.abs( i - k ) / 2 * 100 / 100;
        halfHeight = Math.abs( j - l ) / 2 * 100 / 100;
    }

    public static void setSegments( java.util.Vector vector )
    {
        segments = vector;
    }

    public final void update()
    {
        int i = TrigUtil.sinRaw( -MainCanvas.cameraAngle );
        int j = TrigUtil.cosRaw( -MainCanvas.cameraAngle );
        int k = startX;
        int l = startY;
        int i1 = centerX;
        int j1 = centerY;
        int k1 = ( ( k - i1 ) * j - ( l - j1 ) * i >> 12 ) + i1;
        int l1 = ( ( k - i1 ) * i + ( l - j1 ) * j >> 12 ) + j1;
        int i2 = ( ( endX - i1 ) * j - ( l - j1 ) * i >> 12 ) + i1;
        int j2 = ( ( endX - i1 ) * i + ( l - j1 ) * j >> 12 ) + j1;
        int k2 = ( ( k - i1 ) * i + ( endY - j1 ) * j >> 12 ) + j1;
        int l2 = ( ( endX - i1 ) * i + ( endY - j1 ) * j >> 12 ) + j1;
        int i3 = Math.max( k2, l2 );
        if( segments.size() > 0 )
        {
            segments.elementAt( 0 );
            for( int j3 = 0; j3 < segments.size(); j3++ )
            {
                Vehicle train = (Vehicle)segments.elementAt( j3 );
                int k3 = train.posX >> 12;
                int l3 = train.posY >> 12;
                int i4 = 0;
                int j4 = 0;
                boolean flag = false;
                if( l1 > j2 )
                {
                    if( k3 > k1 && k3 < i2 && l3 > j2 && l3 < i3 )
                    {
                        j4 = ( l1 << 12 ) + ( j2 - l1 ) * ( ( train.posX >> 12 ) - k1 << 12 ) / ( i2 - k1 );
                        i4 = j4 >> 12;
                        flag = true;
                    }
                } else
                if( k3 > k1 && k3 < i2 && l3 > l1 && l3 < i3 )
                {
                    j4 = ( l1 << 12 ) + ( j2 - l1 ) * ( ( train.posX >> 12 ) - k1 << 12 ) / ( i2 - k1 );
                    i4 = j4 >> 12;
                    flag = true;
                }
                if( flag && train.posY > j4 )
                {
                    train.velY = train.velY += ( ( i4 << 12 ) - train.posY ) / train.speed;
                    if( ( ( i4 << 12 ) - train.posY ) / train.speed == 0 )
                        train.velY = 0;
                    train.attachments.removeAllElements();
                }
            }

        }
    }

    public final void draw( javax.microedition.lcdui.Graphics g, int i, int j )
    {
        int k = TrigUtil.sin( MainCanvas.cameraAngle );
        int l = TrigUtil.cos( MainCanvas.cameraAngle );
        int i1 = centerX;
        int j1 = centerY;
        int k1 = i;
        int l1 = j;
        int i2 = ( ( i1 - k1 ) * l - ( j1 - l1 ) * k >> 12 ) + 120;
        int j2 = ( ( i1 - k1 ) * k + ( j1 - l1 ) * l >> 12 ) + 160;
        g.setColor( color );
        MainCanvas.drawTriangle( g, i2 - halfWidth, j2 - halfHeight, i2 + halfWidth, j2 - halfHeight, i2 + halfWidth, j2 + halfHeight );
        MainCanvas.drawTriangle( g, i2 - halfWidth, j2 - halfHeight, i2 + halfWidth, j2 + halfHeight, i2 - halfWidth, j2 + halfHeight );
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
