/*
 * Base for items sorted into import order. Each item keeps a computed position, which starts at
 * NO_POSITION, and the fixed original position it was read at. The nested comparator orders items
 * by position and breaks ties by original position.
 */
package com.veldetia.cose.imp.preprocessor.model;

import java.util.Comparator;

/**
 * These items are considered for ordering.
 * 
 */
public abstract class OrderedItem {
    
    public static int NO_POSITION = -1;
    
    private int position = NO_POSITION;
    private final int originalPosition;
    
    public static class OrderedItemComparator implements Comparator<OrderedItem>
    {
        @Override
        public int compare(OrderedItem i1, OrderedItem i2)
        {
            // Ascending by position. For example, two items both at position 2 with original
            // positions 5 and 3 tie here, so the next line puts the item from 3 first.
            int positionComp = Integer.valueOf(i1.getPosition()).compareTo(Integer.valueOf(i2.getPosition()));
            if (positionComp == 0)
            {
                return Integer.valueOf(i1.getOriginalPosition()).compareTo(Integer.valueOf(i2.getOriginalPosition()));
            }
            return positionComp;
        }
        
    }

    public OrderedItem(int originalPosition) {
        this.originalPosition = originalPosition;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getOriginalPosition() {
        return originalPosition;
    }
    
}
