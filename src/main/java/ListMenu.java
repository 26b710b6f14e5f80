import java.util.Vector;

public final class ListMenu
implements EventListener
{

    public final void reset()
    {
        itemObjects = new Vector();
        itemData = new Vector();
        groupCounts = new Vector();
    }

    public final void addItem( Object obj, int i, int j, int k )
    {
        insertItem( obj, i, j, k, 0, 0, 0 );
    }

    public final void addItemEx( Object obj, int i, int j, int k, int l )
    {
        insertItem( obj, i, j, k, l, 0, 0 );
    }

    public final void addItemFull( Object obj, int i, int j, int k, int l, int i1 )
    {
        insertItem( obj, i, j, k, l, i1, 0 );
    }

    private void insertItem( Object obj, int i, int j, int k, int l, int i1, int j1 )
    {
        for( int k1 = itemData.size(); k1 > 0; k1-- )
            if( ( (int[])itemData.elementAt( k1 - 1 ) )[0] <= i )
            {
                itemObjects.insertElementAt( obj, k1 );
                itemData.insertElementAt( new int[] {
                    i, j, k, l, i1, 0
                }, k1 );
                for( int l1 = 0; l1 < groupCounts.size(); l1++ )
                {
                    if( ( (int[])groupCounts.elementAt( l1 ) )[0] == i )
                    {
                        ( (int[])groupCounts.elementAt( l1 ) )[1]++;
                        return;
                    }
                    if( ( (int[])groupCounts.elementAt( l1 ) )[0] > i )
                    {
                        groupCounts.insertElementAt( new int[] {
                            i, 1
                        }, l1 );
                        return;
                    }
                }

                groupCounts.addElement( new int[] {
                    i, 1
                } );
                return;
            }

        // the list is empty, or the group comes before every other: the item goes first
        itemObjects.insertElementAt( obj, 0 );
        itemData.insertElementAt( new int[] {
            i, j, k, l, i1, 0
        }, 0 );
        groupCounts.insertElementAt( new int[] {
            i, 1
        }, 0 );
    }

    public final void build()
    {
        items = new Object[ itemData.size() ];
        // six ints per item: group id, item id, type, value and two bounds
        itemTable = new int[ itemData.size() * 6 ];
        // three ints per group: group id, first item offset, item count
        groupTable = new int[ groupCounts.size() * 3 ];
        int i = -1;
        int j = 0;
        maxGroupSize = 0;
        for( int k = 0; k < itemData.size(); k++ )
        {
            items[ k ] = itemObjects.elementAt( k );
            itemTable[ k * 6 ] = ( (int[])itemData.elementAt( k ) )[ 0 ];
            itemTable[ k * 6 + 1 ] = ( (int[])itemData.elementAt( k ) )[ 1 ];
            itemTable[ k * 6 + 2 ] = ( (int[])itemData.elementAt( k ) )[ 2 ];
            itemTable[ k * 6 + 3 ] = ( (int[])itemData.elementAt( k ) )[ 3 ];
            itemTable[ k * 6 + 4 ] = ( (int[])itemData.elementAt( k ) )[ 4 ];
            itemTable[ k * 6 + 5 ] = ( (int[])itemData.elementAt( k ) )[ 5 ];
            if( i != itemTable[ k * 6 ] )
            {
                i = itemTable[ k * 6 ];
                if( j > maxGroupSize )
                    maxGroupSize = j;
                j = 0;
            }
            j++;
        }

        if( j > maxGroupSize )
            maxGroupSize = j;
        int l = 0;
        for( int i1 = 0; i1 < groupCounts.size(); i1++ )
        {
            groupTable[ i1 * 3 ] = ( (int[])groupCounts.elementAt( i1 ) )[ 0 ];
            groupTable[ i1 * 3 + 2 ] = ( (int[])groupCounts.elementAt( i1 ) )[ 1 ];
            groupTable[ i1 * 3 + 1 ] = l;
            l += groupTable[ i1 * 3 + 2 ];
        }

        groupCount = groupCounts.size();
        cursorStack = new int[ groupCount ];
        groupStack = new int[ groupCount ];
        stackDepth = 0;
    }

    public ListMenu()
    {
        groupCount = 0;
        groupIndex = 0;
        selectedIndex = 0;
        groupSize = 0;
        maxGroupSize = 0;
        listener = this;
    }

    public ListMenu( EventListener listener )
    {
        groupCount = 0;
        groupIndex = 0;
        selectedIndex = 0;
        groupSize = 0;
        maxGroupSize = 0;
        this.listener = listener;
    }

    public final void handleKey(int key)
    {
        int i = 0;
        int j = 0;
        int cursor = 0;
        int state = 0;
        if( key == 32 && stackDepth != 0 )
        {
            jumpToGroup( groupStack[ stackDepth - 1 ], cursorStack[ stackDepth - 1 ] );
            stackDepth--;
        }
        if( key == 2 && selectedIndex < groupSize - 1 )
        {
            selectedIndex++;
            i |= 0x20;
        }
        if( key == 1 && selectedIndex > 0 )
        {
            selectedIndex--;
            i |= 0x20;
        }
        if( key == 16 )
        {
            if( itemTable[ ( groupOffset + selectedIndex ) * 6 + 2 ] == 1 )
            {
                groupStack[ stackDepth ] = currentGroupId();
                cursorStack[ stackDepth ] = selectedIndex;
                stackDepth++;
                jumpToGroup( itemTable[ ( groupOffset + selectedIndex ) * 6 + 3 ], 0 );
            } else
            if( itemTable[ ( groupOffset + selectedIndex ) * 6 + 2 ] == 0 || itemTable[ ( groupOffset + selectedIndex ) * 6 + 2 ] == 4 )
            {
                i |= 1;
                j = itemTable[ ( groupOffset + selectedIndex ) * 6 ];
                cursor = itemTable[ ( groupOffset + selectedIndex ) * 6 + 1 ];
                state = itemTable[ ( groupOffset + selectedIndex ) * 6 + 3 ];
            } else
            if( itemTable[ ( groupOffset + selectedIndex ) * 6 + 2 ] == 3 )
            {
                itemTable[ ( groupOffset + selectedIndex ) * 6 + 3 ] = ( itemTable[ ( groupOffset + selectedIndex ) * 6 + 3 ] + 1 ) % itemTable[ ( groupOffset + selectedIndex ) * 6 + 4 ];
                i |= 2;
                j = itemTable[ ( groupOffset + selectedIndex ) * 6 ];
                cursor = itemTable[ ( groupOffset + selectedIndex ) * 6 + 1 ];
                state = itemTable[ ( groupOffset + selectedIndex ) * 6 + 3 ];
            }
        } else
        if( key == 4 )
        {
            if( itemTable[ ( groupOffset + selectedIndex ) * 6 + 2 ] == 3 )
            {
                itemTable[ ( groupOffset + selectedIndex ) * 6 + 3 ] = ( itemTable[ ( groupOffset + selectedIndex ) * 6 + 3 ] - 1 + itemTable[ ( groupOffset + selectedIndex ) * 6 + 4 ] ) % itemTable[ ( groupOffset + selectedIndex ) * 6 + 4 ];
                i |= 4;
                j = itemTable[ ( groupOffset + selectedIndex ) * 6 ];
                cursor = itemTable[ ( groupOffset + selectedIndex ) * 6 + 1 ];
                state = itemTable[ ( groupOffset + selectedIndex ) * 6 + 3 ];
            } else
            if( itemTable[ ( groupOffset + selectedIndex ) * 6 + 2 ] == 2 )
            {
                itemTable[ ( groupOffset + selectedIndex ) * 6 + 3 ] = Math.max( itemTable[ ( groupOffset + selectedIndex ) * 6 + 3 ] - 1, itemTable[ ( groupOffset + selectedIndex ) * 6 + 4 ] );
                i |= 4;
                j = itemTable[ ( groupOffset + selectedIndex ) * 6 ];
                cursor = itemTable[ ( groupOffset + selectedIndex ) * 6 + 1 ];
                state = itemTable[ ( groupOffset + selectedIndex ) * 6 + 3 ];
            }
        } else
        if( key == 8 )
            if( itemTable[ ( groupOffset + selectedIndex ) * 6 + 2 ] == 3 )
            {
                itemTable[ ( groupOffset + selectedIndex ) * 6 + 3 ] = ( itemTable[ ( groupOffset + selectedIndex ) * 6 + 3 ] + 1 ) % itemTable[ ( groupOffset + selectedIndex ) * 6 + 4 ];
                i |= 2;
                j = itemTable[ ( groupOffset + selectedIndex ) * 6 ];
                cursor = itemTable[ ( groupOffset + selectedIndex ) * 6 + 1 ];
                state = itemTable[ ( groupOffset + selectedIndex ) * 6 + 3 ];
            } else
            if( itemTable[ ( groupOffset + selectedIndex ) * 6 + 2 ] == 2 )
            {
                itemTable[ ( groupOffset + selectedIndex ) * 6 + 3 ] = Math.min( itemTable[ ( groupOffset + selectedIndex ) * 6 + 3 ] + 1, itemTable[ ( groupOffset + selectedIndex ) * 6 + 5 ] );
                i |= 2;
                j = itemTable[ ( groupOffset + selectedIndex ) * 6 ];
                cursor = itemTable[ ( groupOffset + selectedIndex ) * 6 + 1 ];
                state = itemTable[ ( groupOffset + selectedIndex ) * 6 + 3 ];
            }
        if( i != 0 )
            listener.onEvent( i, j, cursor, state );
    }

    public final void onEvent( int i, int j, int k, int l )
    {
    }

    public final void jumpToGroup( int i, int j )
    {
        for( int k = 0; k < groupCount; k++ )
            if( groupTable[ k * 3 ] == i )
            {
                groupIndex = k;
                groupSize = groupTable[ k * 3 + 2 ];
                groupOffset = groupTable[ k * 3 + 1 ];
                selectedIndex = j;
                if( j >= groupSize )
                {
                    j = groupSize - 1;
                }
                listener.onEvent( 40, i, 0, 0 );
            }

    }

    public final int currentGroupId()
    {
        if( groupTable != null )
            return groupTable[ groupIndex * 3 ];
        else
            return -1;
    }

    public final int currentItemId()
    {
        if( itemTable != null )
            return itemTable[ ( groupOffset + selectedIndex ) * 6 + 1 ];
        else
            return -1;
    }

    public final void setListener( EventListener listener )
    {
        this.listener = listener;
    }

    public final int getItemState( int i )
    {
        return itemTable[ ( groupOffset + i ) * 6 + 3 ];
    }

    public final int getItemMax( int i )
    {
        return itemTable[ ( groupOffset + i ) * 6 + 4 ];
    }

    public final int getItemLimit( int i )
    {
        return itemTable[ ( groupOffset + i ) * 6 + 5 ];
    }

    public final Object[] getObjects()
    {
        Object aobj[] = new Object[ groupSize ];
        System.arraycopy( items, groupOffset, aobj, 0, groupSize );
        return aobj;
    }

    public final int[] getItemTypes()
    {
        int ai[] = new int[ groupSize ];
        for( int i = 0; i < groupSize; i++ )
            ai[ i ] = itemTable[ ( groupOffset + i ) * 6 + 2 ];

        return ai;
    }

    public final int[] getAllItemTypes()
    {
        int ai[] = new int[ itemTable.length / 6 ];
        for( int i = 0; i < ai.length; i++ )
            ai[ i ] = itemTable[ i * 6 + 2 ];

        return ai;
    }

    public final void advanceItemState( int i )
    {
        for( int j = 0; j < items.length; j++ )
            if( itemTable[ j * 6 + 1 ] == i )
                itemTable[ j * 6 + 3 ] = ( itemTable[ j * 6 + 3 ] + 1 ) % itemTable[ j * 6 + 4 ];

    }

    private Vector itemObjects;
    private Vector itemData;
    private Vector groupCounts;
    public Object items[];
    private int itemTable[];
    private int groupTable[];
    private int cursorStack[];
    private int groupCount;
    private int groupIndex;
    private int groupOffset;
    public int selectedIndex;
    private int groupSize;
    int maxGroupSize;
    private EventListener listener;
    private int groupStack[];
    private int stackDepth;
}
