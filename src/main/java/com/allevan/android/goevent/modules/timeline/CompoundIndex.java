package com.allevan.android.goevent.modules.timeline;

/**
 * Position of an item in the timeline content: index of its list (a venue row) and its index
 * in that list. Packed into one int (toInt, fromInt), which the content adapter gives its cell
 * views as view id.
 */
public class CompoundIndex {

    public int index;
    public int innerIndex;

    public CompoundIndex() {
    }

    public CompoundIndex(int index, int innerIndex) {
        this.index = index;
        this.innerIndex = innerIndex;
    }

    public int toInt() {
        // Each part must lie in 0..65535, or innerIndex spills into index's bits. E.g. (3, 5)
        // gives 3 * 65536 + 5 = 196613.
        return (index << 16) | innerIndex;
    }

    public void fromInt(int value) {
        // The unsigned shift brings index back non-negative, even above 32767.
        index = value >>> 16;
        innerIndex = value & 0xFFFF;
    }
}
