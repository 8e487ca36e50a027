/*
 * Stores depth levels in a flat long array with three slots per level: the price value, the size
 * value, and both scales packed into one long, price scale in the high 32 bits and size scale in
 * the low 32. Level idx uses slots idx*3 to idx*3+2, so level 2 keeps its price at 6, size at 7
 * and scales at 8. The array must hold three slots per level; any other index throws
 * ArrayIndexOutOfBoundsException.
 */
package eu.milaren.feed.client.impl.handler;

public class PackedDepth {
    private static final long SizeScaleMask = 0x00000000ffffffffL;

    public static final int ValueWidth = 3;

    public static final int PriceValueOffset = 0;
    public static final int SizeValueOffset = 1;
    public static final int ScalesOffset = 2;

    private static long packScales(int priceScale, int sizeScale) {
        // The mask stops a negative size scale from sign-extending over the price half; without
        // it, -1 would set all 64 bits.
        return ((long) priceScale) << 32 | (sizeScale & SizeScaleMask);
    }

    private static int extractPriceScale(long packedScales) {
        return (int) (packedScales >> 32);
    }

    private static int extractSizeScale(long packedScales) {
        // Casting the low 32 bits back to int restores the sign, so 0xFFFFFFFF reads as -1.
        return (int) (packedScales & SizeScaleMask);
    }

    private static int priceValueIndex(int idx) {
        return idx * ValueWidth + PriceValueOffset;
    }

    public static long priceValue(long[] values, int idx) {
        return values[priceValueIndex(idx)];
    }

    public static void setPriceValue(long[] values, int idx, long newValue) {
        values[priceValueIndex(idx)] = newValue;
    }

    private static int sizeValueIndex(int idx) {
        return idx * ValueWidth + SizeValueOffset;
    }

    public static long sizeValue(long[] values, int idx) {
        return values[sizeValueIndex(idx)];
    }

    public static void setSizeValue(long[] values, int idx, long newValue) {
        values[sizeValueIndex(idx)] = newValue;
    }

    private static int scalesIndex(int idx) {
        return idx * ValueWidth + ScalesOffset;
    }

    public static int priceScale(long[] values, int idx) {
        return extractPriceScale(values[scalesIndex(idx)]);
    }

    public static int sizeScale(long[] values, int idx) {
        return extractSizeScale(values[scalesIndex(idx)]);
    }

    public static void setScales(long[] values, int idx, int priceScale, int sizeScale) {
        values[scalesIndex(idx)] = packScales(priceScale, sizeScale);
    }
}
