/*
 * Keeps the most recent FlightSample objects in a fixed ring: push overwrites the oldest slot,
 * get(0) returns the newest, and get(1) returns the one before it.
 */
package app.math;

import app.ballistics.FlightSample;

import java.util.Arrays;

public class ObjectHistory implements Cloneable
{
    public FlightSample[] items = null;
    public int head = -1;
    public int capacity = 0;

    public ObjectHistory(int length)
    {
        this.capacity = length - 1;
        this.items = new FlightSample[length];
        clear();
    }

    public void clear()
    {
        this.head = -1;
        Arrays.fill(this.items, null);
    }

    /**
     * Returns null before any push and for offsets outside 0..length-1. With length 4, head 1 and
     * offset 3, the index -2 wraps to 2.
     */
    public FlightSample get(int offset)
    {
        if (this.head < 0)
            return null;
        if (offset < 0 || offset > this.capacity)
            return null;
        int index = this.head - offset;
        if (index < 0)
            index += this.items.length;
        return this.items[index];
    }

    public void push(FlightSample value)
    {
        this.head++;
        if (this.head >= this.items.length)
            this.head = 0;
        this.items[this.head] = value;
    }
}
