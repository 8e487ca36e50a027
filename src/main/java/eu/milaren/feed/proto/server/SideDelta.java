/*
 * Holds one side's delta as a protostuff message that also serves as its own schema: scalar scale,
 * yield and quote-id fields plus four repeated lists of operations, levels, price values and size
 * values. Callers fill it through chaining setters and add methods. writeTo emits each non-null
 * field under its tag number, and mergeFrom reads tags back until field number 0, appending to the
 * lists and overwriting scalars. Java serialization goes through readExternal and writeExternal,
 * which pass this object to GraphIOUtil as both message and schema. The tag numbers in mergeFrom,
 * writeTo, getFieldName and __fieldMap must stay identical for a round trip to work.
 */
package eu.milaren.feed.proto.server;

import io.protostuff.EnumLite;
import io.protostuff.GraphIOUtil;
import io.protostuff.Input;
import io.protostuff.Message;
import io.protostuff.Output;
import io.protostuff.Schema;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("unused")
public final class SideDelta
    implements Externalizable, Message<SideDelta>, Schema<SideDelta> {

    /**
     * Returns the shared default instance, because every SideDelta also implements
     * Schema<SideDelta> and its schema methods work only on the message passed to them.
     */
    public static Schema<SideDelta> getSchema() {
        return DEFAULT_INSTANCE;
    }

    public static SideDelta getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Single shared instance returned by getSchema, getDefaultInstance and cachedSchema. It is as
     * mutable as any other SideDelta, so fields set on it are seen by every caller of
     * getDefaultInstance.
     */
    static final SideDelta DEFAULT_INSTANCE = new SideDelta();

    /**
     * Wire numbers 0 to 2 for an operation; the operations list stores plain integers rather than
     * this enum, and this class never converts between the two.
     */
    public enum OperationType implements EnumLite<OperationType> {
        REMOVE(0),
        INSERT(1),
        UPDATE(2);

        public final int number;

        OperationType(int number) {
            this.number = number;
        }

        @Override
        public int getNumber() {
            return number;
        }

        /**
         * Maps a wire number back to its constant. Any number outside 0 to 2 yields null rather
         * than an exception, so callers must null-check the result.
         */
        public static OperationType valueOf(int number) {
            switch (number) {
                case 0:
                    return REMOVE;
                case 1:
                    return INSERT;
                case 2:
                    return UPDATE;
                default:
                    return null;
            }
        }
    }

    /**
     * The numbers 4 and 8 are distinct powers of two, so OR-ing them gives 12 with no overlapping
     * bits.
     */
    public enum UsedFieldMask implements EnumLite<UsedFieldMask> {
        PRICE(4),
        SIZE(8);

        public final int number;

        UsedFieldMask(int number) {
            this.number = number;
        }

        @Override
        public int getNumber() {
            return number;
        }

        /**
         * Only the exact values 4 and 8 map to a constant; a combined value such as 12 returns
         * null.
         */
        public static UsedFieldMask valueOf(int number) {
            switch (number) {
                case 4:
                    return PRICE;
                case 8:
                    return SIZE;
                default:
                    return null;
            }
        }
    }
    /**
     * All fields are boxed so that null can mean absent: writeTo skips null scalars and null
     * lists, and mergeFrom assigns only the fields whose tags appear in the input.
     */
    private Integer newPriceScale;
    private Integer newSizeScale;
    private List<Integer> operations;
    private List<Integer> operationLevels;
    private List<Long> priceValuesDeltaenc;
    private List<Long> sizeValues;
    private Boolean yieldRemoved;
    private Integer newYieldScale;
    private Long newYieldValue;
    private QuoteIds quoteIds;

    public SideDelta() {

    }

    @Override
    public String toString() {
        return "SideDelta{" +
                "newPriceScale=" + newPriceScale +
                ", newSizeScale=" + newSizeScale +
                ", operations=" + operations +
                ", operationLevels=" + operationLevels +
                ", priceValuesDeltaenc=" + priceValuesDeltaenc +
                ", sizeValues=" + sizeValues +
                ", yieldRemoved=" + yieldRemoved +
                ", newYieldScale=" + newYieldScale +
                ", newYieldValue=" + newYieldValue +
                ", quoteIds=" + quoteIds +
                '}';
    }

    // getters and setters

    // newPriceScale
    public Integer getNewPriceScale() {
        return newPriceScale;
    }

    public SideDelta setNewPriceScale(Integer newPriceScale) {
        this.newPriceScale = newPriceScale;
        return this;
    }

    // newSizeScale
    public Integer getNewSizeScale() {
        return newSizeScale;
    }

    public SideDelta setNewSizeScale(Integer newSizeScale) {
        this.newSizeScale = newSizeScale;
        return this;
    }

    // operations
    public List<Integer> getOperationsList() {
        // Returns the held list itself, not a copy, so edits made through it change this message.
        // It is null until an add, set or mergeFrom creates it.
        return operations;
    }

    public SideDelta setOperationsList(List<Integer> operations) {
        this.operations = operations;
        return this;
    }

    /**
     * Returns null when the list was never created; otherwise it calls List.get, which throws
     * IndexOutOfBoundsException for an index outside 0 to size minus 1.
     */
    public Integer getOperations(int index) {
        return operations == null ? null : operations.get(index);
    }

    public int getOperationsCount() {
        return operations == null ? 0 : operations.size();
    }

    /**
     * Creates the list on first add.
     */
    public SideDelta addOperations(Integer operations) {
        if (this.operations == null)
            this.operations = new ArrayList<Integer>();
        this.operations.add(operations);
        return this;
    }

    // operationLevels
    public List<Integer> getOperationLevelsList() {
        return operationLevels;
    }

    public SideDelta setOperationLevelsList(List<Integer> operationLevels) {
        this.operationLevels = operationLevels;
        return this;
    }

    public Integer getOperationLevels(int index) {
        return operationLevels == null ? null : operationLevels.get(index);
    }

    public int getOperationLevelsCount() {
        return operationLevels == null ? 0 : operationLevels.size();
    }

    public SideDelta addOperationLevels(Integer operationLevels) {
        if (this.operationLevels == null)
            this.operationLevels = new ArrayList<Integer>();
        this.operationLevels.add(operationLevels);
        return this;
    }

    // priceValuesDeltaenc
    public List<Long> getPriceValuesDeltaencList() {
        return priceValuesDeltaenc;
    }

    public SideDelta setPriceValuesDeltaencList(List<Long> priceValuesDeltaenc) {
        this.priceValuesDeltaenc = priceValuesDeltaenc;
        return this;
    }

    public Long getPriceValuesDeltaenc(int index) {
        return priceValuesDeltaenc == null ? null : priceValuesDeltaenc.get(index);
    }

    public int getPriceValuesDeltaencCount() {
        return priceValuesDeltaenc == null ? 0 : priceValuesDeltaenc.size();
    }

    public SideDelta addPriceValuesDeltaenc(Long priceValuesDeltaenc) {
        if (this.priceValuesDeltaenc == null)
            this.priceValuesDeltaenc = new ArrayList<Long>();
        this.priceValuesDeltaenc.add(priceValuesDeltaenc);
        return this;
    }

    // sizeValues
    public List<Long> getSizeValuesList() {
        return sizeValues;
    }

    public SideDelta setSizeValuesList(List<Long> sizeValues) {
        this.sizeValues = sizeValues;
        return this;
    }

    public Long getSizeValues(int index) {
        return sizeValues == null ? null : sizeValues.get(index);
    }

    public int getSizeValuesCount() {
        return sizeValues == null ? 0 : sizeValues.size();
    }

    public SideDelta addSizeValues(Long sizeValues) {
        if (this.sizeValues == null)
            this.sizeValues = new ArrayList<Long>();
        this.sizeValues.add(sizeValues);
        return this;
    }

    // Yield-related fields
    public Boolean getYieldRemoved() {
        return yieldRemoved;
    }

    /**
     * Because the field is boxed, null leaves tag 10 out of writeTo, whereas an explicit false is
     * written.
     */
    public SideDelta setYieldRemoved(Boolean yieldRemoved) {
        this.yieldRemoved = yieldRemoved;
        return this;
    }

    public Integer getNewYieldScale() {
        return newYieldScale;
    }

    public SideDelta setNewYieldScale(Integer newYieldScale) {
        this.newYieldScale = newYieldScale;
        return this;
    }

    public Long getNewYieldValue() {
        return newYieldValue;
    }

    public SideDelta setNewYieldValue(Long newYieldValue) {
        this.newYieldValue = newYieldValue;
        return this;
    }

    public QuoteIds getQuoteIds() {
        return quoteIds;
    }

    public SideDelta setQuoteIds(QuoteIds quoteIds) {
        this.quoteIds = quoteIds;
        return this;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException {
        // Reads a length-delimited protostuff payload from the Java stream and merges it into this
        // object, which acts as its own schema. List contents already present are kept and
        // appended to.
        GraphIOUtil.mergeDelimitedFrom(in, this, this);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Writes a length prefix before the message so that readExternal knows where it ends
        // within a larger ObjectOutput stream.
        GraphIOUtil.writeDelimitedTo(out, this, this);
    }

    // non-static members

    @Override
    public Schema<SideDelta> cachedSchema() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public SideDelta newMessage() {
        // Returns an empty instance for protostuff to fill; its lists start null.
        return new SideDelta();
    }

    @Override
    public Class<SideDelta> typeClass() {
        return SideDelta.class;
    }

    @Override
    public String messageName() {
        return SideDelta.class.getSimpleName();
    }

    @Override
    public String messageFullName() {
        return SideDelta.class.getName();
    }

    @Override
    public boolean isInitialized(SideDelta message) {
        // No field is required, so writeTo never throws for missing values.
        return true;
    }

    @Override
    public void mergeFrom(Input input, SideDelta message) throws IOException {
        // The finally block runs even when reading throws. Afterwards the four lists are always
        // non-null, and input without those fields leaves them empty rather than
        // null.
        try {
            // readFieldNumber yields the next tag's field number and returns 0 at the end of
            // input, which the case 0 branch turns into a return.
            for (int number = input.readFieldNumber(this);; number = input.readFieldNumber(this)) {
                switch (number) {
                    case 0:
                        return;
                    // Scalar tags overwrite the current value, so when a tag repeats, the last
                    // occurrence wins. readSInt32 reverses the zigzag encoding that writeSInt32
                    // applied in writeTo.
                    case 3:
                        // newPriceScale
                        message.newPriceScale = input.readSInt32();
                        break;
                    case 4:
                        // newSizeScale
                        message.newSizeScale = input.readSInt32();
                        break;
                    // Each tag-5 occurrence appends one element, so the list grows across repeated
                    // tags and also across several mergeFrom calls on the same message.
                    case 5:
                        // operations
                        if (message.operations == null)
                            message.operations = new ArrayList<Integer>();
                        message.operations.add(input.readUInt32());
                        break;
                    case 6:
                        // operationLevels
                        if (message.operationLevels == null)
                            message.operationLevels = new ArrayList<Integer>();
                        message.operationLevels.add(input.readUInt32());
                        break;
                    // The sint64 zigzag encoding keeps small negative values short on the wire: -1
                    // encodes as 1, and 1 encodes as 2.
                    case 7:
                        // priceValuesDeltaenc
                        if (message.priceValuesDeltaenc == null)
                            message.priceValuesDeltaenc = new ArrayList<Long>();
                        message.priceValuesDeltaenc.add(input.readSInt64());
                        break;
                    case 8:
                        // sizeValues
                        if (message.sizeValues == null)
                            message.sizeValues = new ArrayList<Long>();
                        message.sizeValues.add(input.readSInt64());
                        break;
                    case 10:
                        // yieldRemoved
                        message.yieldRemoved = input.readBool();
                        break;

                    case 11:
                        message.newYieldScale = input.readSInt32();
                        break;
                    case 12:
                        message.newYieldValue = input.readSInt64();
                        break;
                    case 13:
                        // Passes the current value to mergeObject so the nested message is read
                        // with QuoteIds' own schema rather than this one.
                        message.quoteIds = input.mergeObject(message.quoteIds, QuoteIds.getSchema());
                        break;
                    default:
                        // Any tag without a case of its own, such as 1, 2, 9 or anything above 13,
                        // is passed to the Input implementation to deal with.
                        input.handleUnknownField(number, this);
                }
            }
        } finally {

            // operations
            if (message.operations == null)
                message.operations = new ArrayList<Integer>();
            // operationLevels
            if (message.operationLevels == null)
                message.operationLevels = new ArrayList<Integer>();
            // priceValuesDeltaenc
            if (message.priceValuesDeltaenc == null)
                message.priceValuesDeltaenc = new ArrayList<Long>();
            // sizeValues
            if (message.sizeValues == null)
                message.sizeValues = new ArrayList<Long>();
        }
    }

    @Override
    public void writeTo(Output output, SideDelta message) throws IOException {
        // Scalars are written only when non-null, so an absent field costs no bytes and reads back
        // as null.
        if (message.newPriceScale != null)
            output.writeSInt32(3, message.newPriceScale, false);
        if (message.newSizeScale != null)
            output.writeSInt32(4, message.newSizeScale, false);
        // repeated uint32 operations = 5;
        if (message.operations != null) {
            // Each non-null element becomes its own tag-5 entry and null elements are dropped, so
            // a list [1, null, 2] reads back as [1, 2], which shifts later indices.
            for (Integer operations : message.operations) {
                if (operations != null)
                    output.writeUInt32(5, operations, true);
            }
        }
        // repeated uint32 operationLevels = 6;
        if (message.operationLevels != null) {
            for (Integer operationLevels : message.operationLevels) {
                if (operationLevels != null)
                    output.writeUInt32(6, operationLevels, true);
            }
        }
        // repeated sint64 priceValuesDeltaenc = 7;
        if (message.priceValuesDeltaenc != null) {
            for (Long priceValuesDeltaenc : message.priceValuesDeltaenc) {
                if (priceValuesDeltaenc != null)
                    output.writeSInt64(7, priceValuesDeltaenc, true);
            }
        }
        // repeated sint64 sizeValues = 8;
        if (message.sizeValues != null) {
            for (Long sizeValues : message.sizeValues) {
                if (sizeValues != null)
                    output.writeSInt64(8, sizeValues, true);
            }
        }

        // Written whenever non-null, including false, so the reader can tell an explicit false
        // apart from an absent value.
        if (message.yieldRemoved != null) {

            output.writeBool(10, message.yieldRemoved, false);

        }

        if (message.newYieldScale != null)
            output.writeSInt32(11, message.newYieldScale, false);
        if (message.newYieldValue != null) {
            output.writeSInt64(12, message.newYieldValue, false);
        }

        // Writes the nested message under tag 13 through QuoteIds' own schema, flagged as
        // non-repeated like the scalars.
        if (message.quoteIds != null)
            output.writeObject(13, message.quoteIds, QuoteIds.getSchema(), false);
    }

    @Override
    public String getFieldName(int number) {
        // Reverses __fieldMap and returns null for numbers that have no field, such as 1, 2 and 9.
        switch (number) {
            case 3:
                return "newPriceScale";
            case 4:
                return "newSizeScale";
            case 5:
                return "operations";
            case 6:
                return "operationLevels";
            case 7:
                return "priceValuesDeltaenc";
            case 8:
                return "sizeValues";
            case 10:
                return "yieldRemoved";
            case 11:
                return "newYieldScale";
            case 12:
                return "newYieldValue";
            case 13:
                return "quoteIds";
            default:
                return null;
        }
    }

    @Override
    public int getFieldNumber(String name) {
        // An unknown name, or null, gives 0, which is also the end-of-input value from
        // readFieldNumber, so 0 never names a real field.
        final Integer number = __fieldMap.get(name);
        return number == null ? 0 : number.intValue();
    }

    /**
     * Filled once in the static block below; it must hold the same name-number pairs that
     * getFieldName returns.
     */
    private static final HashMap<String,Integer> __fieldMap = new HashMap<String,Integer>();
    static
    {
        __fieldMap.put("newPriceScale", 3);
        __fieldMap.put("newSizeScale", 4);
        __fieldMap.put("operations", 5);
        __fieldMap.put("operationLevels", 6);
        __fieldMap.put("priceValuesDeltaenc", 7);
        __fieldMap.put("sizeValues", 8);
        __fieldMap.put("yieldRemoved", 10);
        __fieldMap.put("newYieldScale", 11);
        __fieldMap.put("newYieldValue", 12);
        __fieldMap.put("quoteIds", 13);
    }

}
