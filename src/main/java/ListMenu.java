/*
 * Builds a grouped menu in two phases and then drives it from key codes. The add methods stage
 * items in vectors, kept sorted by group id, with a running count per group. build flattens them
 * into an object array, an int table of six slots per item and a table of three slots per group.
 * jumpToGroup selects the current group. handleKey then moves the cursor, follows links into other
 * groups through a stack, or changes item values, and reports each change to an EventListener,
 * which is the menu itself unless another is supplied.
 */
import java.util.Vector;

public final class ListMenu
implements EventListener
{

    /**
     * Must run before any add call, since the constructors leave the three staging vectors null;
     * the built tables stay as they are until the next build.
     */
    public final void reset()
    {
        itemObjects = new Vector();
        itemData = new Vector();
        groupCounts = new Vector();
    }

    /**
     * The three add variants differ only in which of value and max they set; the others stay 0.
     */
    public final void addItem( Object label, int group, int id, int type )
    {
        insertItem( label, group, id, type, 0, 0, 0 );
    }

    public final void addItemEx( Object label, int group, int id, int type, int value )
    {
        insertItem( label, group, id, type, value, 0, 0 );
    }

    public final void addItemFull( Object label, int group, int id, int type, int value, int max )
    {
        insertItem( label, group, id, type, value, max, 0 );
    }

    /**
     * Scans backward for the last item whose group is not above the new one and inserts right
     * after it, so items stay sorted by group and keep insertion order within a group. Example:
     * staged groups 1,1,3 plus an item in group 2 stops at index 1 and inserts at 2, giving
     * 1,1,2,3. The sixth slot always starts at 0.
     */
    private void insertItem( Object label, int group, int id, int type, int value, int max, int limit )
    {
        for( int pos = itemData.size(); pos > 0; pos-- )
            if( ( (int[])itemData.elementAt( pos - 1 ) )[0] <= group )
            {
                itemObjects.insertElementAt( label, pos );
                itemData.insertElementAt( new int[] {
                    group, id, type, value, max, 0
                }, pos );
                // groupCounts stays sorted by group id: bump the matching entry, insert a new one
                // before the first larger id, or append when every id is smaller.
                for( int i = 0; i < groupCounts.size(); i++ )
                {
                    if( ( (int[])groupCounts.elementAt( i ) )[0] == group )
                    {
                        ( (int[])groupCounts.elementAt( i ) )[1]++;
                        return;
                    }
                    if( ( (int[])groupCounts.elementAt( i ) )[0] > group )
                    {
                        groupCounts.insertElementAt( new int[] {
                            group, 1
                        }, i );
                        return;
                    }
                }

                groupCounts.addElement( new int[] {
                    group, 1
                } );
                return;
            }

        // the list is empty, or the group comes before every other: the item goes first
        itemObjects.insertElementAt( label, 0 );
        itemData.insertElementAt( new int[] {
            group, id, type, value, max, 0
        }, 0 );
        // A group that sorts before every staged item cannot have a count entry yet, so a new one
        // goes to the front.
        groupCounts.insertElementAt( new int[] {
            group, 1
        }, 0 );
    }

    /**
     * Must follow reset and the adds. It leaves groupOffset, groupSize and selectedIndex
     * untouched, so jumpToGroup has to run before handleKey has a current group.
     */
    public final void build()
    {
        items = new Object[ itemData.size() ];
        // six ints per item: group id, item id, type, value and two bounds
        itemTable = new int[ itemData.size() * 6 ];
        // three ints per group: group id, first item offset, item count
        groupTable = new int[ groupCounts.size() * 3 ];
        // Items are sorted, so each run of equal group ids is one whole group; a run ends when the
        // id changes, and the last run is checked after the loop.
        int groupId = -1;
        int count = 0;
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
            if( groupId != itemTable[ k * 6 ] )
            {
                groupId = itemTable[ k * 6 ];
                if( count > maxGroupSize )
                    maxGroupSize = count;
                count = 0;
            }
            count++;
        }

        if( count > maxGroupSize )
            maxGroupSize = count;
        // Offsets are running sums of the counts: counts 2,1,3 give offsets 0,2,3, so a group
        // occupies item rows offset to offset+count-1.
        int offset = 0;
        for( int i = 0; i < groupCounts.size(); i++ )
        {
            groupTable[ i * 3 ] = ( (int[])groupCounts.elementAt( i ) )[ 0 ];
            groupTable[ i * 3 + 2 ] = ( (int[])groupCounts.elementAt( i ) )[ 1 ];
            groupTable[ i * 3 + 1 ] = offset;
            offset += groupTable[ i * 3 + 2 ];
        }

        groupCount = groupCounts.size();
        // Each link followed pushes one entry, and a push beyond groupCount entries throws
        // ArrayIndexOutOfBoundsException.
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
        // This object's onEvent ignores everything, so events are dropped until setListener
        // supplies another listener.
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

    /**
     * Reads and writes the row at groupOffset + selectedIndex, so build and jumpToGroup must have
     * run and the current group must be non-empty. Branches set bits in flags plus the item's
     * group, id and new value, and one event goes out at the end only if a bit was set.
     */
    public final void handleKey(int key)
    {
        int flags = 0;
        int group = 0;
        int item = 0;
        int state = 0;
        // Key 32 returns to the group and cursor saved by the last link; jumpToGroup sends that
        // event, so flags stays 0 here.
        if( key == 32 && stackDepth != 0 )
        {
            jumpToGroup( groupStack[ stackDepth - 1 ], cursorStack[ stackDepth - 1 ] );
            stackDepth--;
        }
        // Keys 2 and 1 keep the cursor within 0..groupSize-1 and report with bit 0x20; at either
        // end nothing changes and no event is sent.
        if( key == 2 && selectedIndex < groupSize - 1 )
        {
            selectedIndex++;
            flags |= 0x20;
        }
        if( key == 1 && selectedIndex > 0 )
        {
            selectedIndex--;
            flags |= 0x20;
        }
        if( key == 16 )
        {
            // Type 1 uses its value slot as a target group id: the current group and cursor are
            // pushed, then the target opens at cursor 0.
            if( itemTable[ ( groupOffset + selectedIndex ) * 6 + 2 ] == 1 )
            {
                groupStack[ stackDepth ] = currentGroupId();
                cursorStack[ stackDepth ] = selectedIndex;
                stackDepth++;
                jumpToGroup( itemTable[ ( groupOffset + selectedIndex ) * 6 + 3 ], 0 );
            } else
            if( itemTable[ ( groupOffset + selectedIndex ) * 6 + 2 ] == 0 || itemTable[ ( groupOffset + selectedIndex ) * 6 + 2 ] == 4 )
            {
                // Types 0 and 4 only report bit 1 with their stored value; nothing changes.
                flags |= 1;
                group = itemTable[ ( groupOffset + selectedIndex ) * 6 ];
                item = itemTable[ ( groupOffset + selectedIndex ) * 6 + 1 ];
                state = itemTable[ ( groupOffset + selectedIndex ) * 6 + 3 ];
            } else
            if( itemTable[ ( groupOffset + selectedIndex ) * 6 + 2 ] == 3 )
            {
                // Type 3 cycles its value through 0..max-1, with max in slot 4, the same step key
                // 8 takes: value 2 with max 3 becomes 0. A max of 0 makes the modulo throw
                // ArithmeticException.
                itemTable[ ( groupOffset + selectedIndex ) * 6 + 3 ] = ( itemTable[ ( groupOffset + selectedIndex ) * 6 + 3 ] + 1 ) % itemTable[ ( groupOffset + selectedIndex ) * 6 + 4 ];
                flags |= 2;
                group = itemTable[ ( groupOffset + selectedIndex ) * 6 ];
                item = itemTable[ ( groupOffset + selectedIndex ) * 6 + 1 ];
                state = itemTable[ ( groupOffset + selectedIndex ) * 6 + 3 ];
            }
        } else
        if( key == 4 )
        {
            if( itemTable[ ( groupOffset + selectedIndex ) * 6 + 2 ] == 3 )
            {
                // Adding max before the modulo keeps the result non-negative: value 0 with max 3
                // gives (0-1+3)%3 = 2.
                itemTable[ ( groupOffset + selectedIndex ) * 6 + 3 ] = ( itemTable[ ( groupOffset + selectedIndex ) * 6 + 3 ] - 1 + itemTable[ ( groupOffset + selectedIndex ) * 6 + 4 ] ) % itemTable[ ( groupOffset + selectedIndex ) * 6 + 4 ];
                flags |= 4;
                group = itemTable[ ( groupOffset + selectedIndex ) * 6 ];
                item = itemTable[ ( groupOffset + selectedIndex ) * 6 + 1 ];
                state = itemTable[ ( groupOffset + selectedIndex ) * 6 + 3 ];
            } else
            if( itemTable[ ( groupOffset + selectedIndex ) * 6 + 2 ] == 2 )
            {
                // Type 2 is clamped instead of wrapped: slot 4 is its lower bound here, slot 5 its
                // upper bound under key 8.
                itemTable[ ( groupOffset + selectedIndex ) * 6 + 3 ] = Math.max( itemTable[ ( groupOffset + selectedIndex ) * 6 + 3 ] - 1, itemTable[ ( groupOffset + selectedIndex ) * 6 + 4 ] );
                flags |= 4;
                group = itemTable[ ( groupOffset + selectedIndex ) * 6 ];
                item = itemTable[ ( groupOffset + selectedIndex ) * 6 + 1 ];
                state = itemTable[ ( groupOffset + selectedIndex ) * 6 + 3 ];
            }
        } else
        if( key == 8 )
            if( itemTable[ ( groupOffset + selectedIndex ) * 6 + 2 ] == 3 )
            {
                itemTable[ ( groupOffset + selectedIndex ) * 6 + 3 ] = ( itemTable[ ( groupOffset + selectedIndex ) * 6 + 3 ] + 1 ) % itemTable[ ( groupOffset + selectedIndex ) * 6 + 4 ];
                flags |= 2;
                group = itemTable[ ( groupOffset + selectedIndex ) * 6 ];
                item = itemTable[ ( groupOffset + selectedIndex ) * 6 + 1 ];
                state = itemTable[ ( groupOffset + selectedIndex ) * 6 + 3 ];
            } else
            if( itemTable[ ( groupOffset + selectedIndex ) * 6 + 2 ] == 2 )
            {
                itemTable[ ( groupOffset + selectedIndex ) * 6 + 3 ] = Math.min( itemTable[ ( groupOffset + selectedIndex ) * 6 + 3 ] + 1, itemTable[ ( groupOffset + selectedIndex ) * 6 + 5 ] );
                flags |= 2;
                group = itemTable[ ( groupOffset + selectedIndex ) * 6 ];
                item = itemTable[ ( groupOffset + selectedIndex ) * 6 + 1 ];
                state = itemTable[ ( groupOffset + selectedIndex ) * 6 + 3 ];
            }
        if( flags != 0 )
            listener.onEvent( flags, group, item, state );
    }

    public final void onEvent( int flags, int group, int item, int value )
    {
    }

    /**
     * Linear search by group id; an unknown id changes nothing and sends no event. selectedIndex
     * takes the cursor as passed, and a match reports 40 with the group id to the listener.
     */
    public final void jumpToGroup( int group, int cursor )
    {
        for( int k = 0; k < groupCount; k++ )
            if( groupTable[ k * 3 ] == group )
            {
                groupIndex = k;
                groupSize = groupTable[ k * 3 + 2 ];
                groupOffset = groupTable[ k * 3 + 1 ];
                selectedIndex = cursor;
                if( cursor >= groupSize )
                {
                    cursor = groupSize - 1;
                }
                listener.onEvent( 40, group, 0, 0 );
            }

    }

    /**
     * Both id getters return -1 before the first build.
     */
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

    /**
     * Indexes here are relative to the current group, the same as selectedIndex.
     */
    public final int getItemState( int index )
    {
        return itemTable[ ( groupOffset + index ) * 6 + 3 ];
    }

    public final int getItemMax( int index )
    {
        return itemTable[ ( groupOffset + index ) * 6 + 4 ];
    }

    public final int getItemLimit( int index )
    {
        return itemTable[ ( groupOffset + index ) * 6 + 5 ];
    }

    /**
     * Returns a new array holding the current group's labels in item order; the label objects are
     * shared with items.
     */
    public final Object[] getObjects()
    {
        Object objects[] = new Object[ groupSize ];
        System.arraycopy( items, groupOffset, objects, 0, groupSize );
        return objects;
    }

    public final int[] getItemTypes()
    {
        int types[] = new int[ groupSize ];
        for( int i = 0; i < groupSize; i++ )
            types[ i ] = itemTable[ ( groupOffset + i ) * 6 + 2 ];

        return types;
    }

    /**
     * Covers every built item in sorted order, whatever the current group is.
     */
    public final int[] getAllItemTypes()
    {
        int types[] = new int[ itemTable.length / 6 ];
        for( int i = 0; i < types.length; i++ )
            types[ i ] = itemTable[ i * 6 + 2 ];

        return types;
    }

    /**
     * Matches by item id across all groups, so every row with that id advances; the cursor is
     * ignored and no event is sent. A row whose max is 0, as addItem and addItemEx leave it, makes
     * the modulo throw ArithmeticException.
     */
    public final void advanceItemState( int id )
    {
        for( int j = 0; j < items.length; j++ )
            if( itemTable[ j * 6 + 1 ] == id )
                itemTable[ j * 6 + 3 ] = ( itemTable[ j * 6 + 3 ] + 1 ) % itemTable[ j * 6 + 4 ];

    }

    /**
     * Staging data for build: labels, six-int rows, and {group id, count} pairs sorted by group
     * id.
     */
    private Vector itemObjects;
    private Vector itemData;
    private Vector groupCounts;
    public Object items[];
    private int itemTable[];
    private int groupTable[];
    /**
     * cursorStack and groupStack are parallel, and stackDepth counts the saved entries.
     */
    private int cursorStack[];
    private int groupCount;
    /**
     * groupIndex indexes groupTable, groupOffset is the first item row of the current group, and
     * selectedIndex is relative to that row.
     */
    private int groupIndex;
    private int groupOffset;
    public int selectedIndex;
    private int groupSize;
    int maxGroupSize;
    private EventListener listener;
    private int groupStack[];
    private int stackDepth;
}
