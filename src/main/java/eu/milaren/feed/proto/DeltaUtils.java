/*
 * Packs an operation type and two field-used flags into one int: the type's number fills the low
 * two bits, and the PRICE and SIZE mask numbers are ORed on top. The decoders read each part back
 * with masks.
 */
package eu.milaren.feed.proto;

import eu.milaren.feed.proto.server.SideDelta;

public class DeltaUtils {
    private static final int OPERATION_TYPE_MASK = 0x03;

    public static int encodeOperation(SideDelta.OperationType operationType, boolean priceUsed, boolean sizeUsed) {
        int result = operationType.getNumber();
        // REMOVE never carries the flags, so isPriceUsed and isSizeUsed both report false for it.
        if (operationType != SideDelta.OperationType.REMOVE) {
            if (priceUsed) {
                result |= SideDelta.UsedFieldMask.PRICE.getNumber();
            }
            if (sizeUsed) {
                result |= SideDelta.UsedFieldMask.SIZE.getNumber();
            }
        }
        return result;
    }

    public static SideDelta.OperationType getOperationType(int encodedOperation) {
        // Only the low two bits are kept, so decoding holds only while the field mask numbers stay
        // clear of those bits.
        return SideDelta.OperationType.valueOf(encodedOperation & OPERATION_TYPE_MASK);
    }

    private static boolean isFieldUsed(int encodedOperation, int fieldMask) {
        return (encodedOperation & fieldMask) != 0;
    }

    public static boolean isPriceUsed(int encodedOperation) {
        return isFieldUsed(encodedOperation, SideDelta.UsedFieldMask.PRICE.getNumber());
    }

    public static boolean isSizeUsed(int encodedOperation) {
        return isFieldUsed(encodedOperation, SideDelta.UsedFieldMask.SIZE.getNumber());
    }
}
