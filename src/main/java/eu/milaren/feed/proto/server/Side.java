/*
 * Holds two required integer scales (priceScale and sizeScale), two repeated lists of longs, an
 * optional yieldScale and yieldValue pair and an optional nested QuoteIds. Like ServerMessage, it
 * acts as its own protostuff Schema through a shared static instance. All numbers use zigzag sint
 * encoding, so small negative values stay short on the wire. Both required scales must be set
 * before writing: isInitialized checks them, and writeTo throws UninitializedMessageException when
 * either is missing. Objects built through the constructors start with null lists, which the add
 * methods create on demand, while reading through mergeFrom leaves both lists non-null.
 */
package eu.milaren.feed.proto.server;

import io.protostuff.GraphIOUtil;
import io.protostuff.Input;
import io.protostuff.Message;
import io.protostuff.Output;
import io.protostuff.Schema;
import io.protostuff.UninitializedMessageException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

public final class Side implements Externalizable, Message<Side>, Schema<Side>
{

    public static Schema<Side> getSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public static Side getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared schema instance. The no-arg constructor leaves its required scales null, so it fails
     * isInitialized and writeTo rejects it as a message.
     */
    static final Side DEFAULT_INSTANCE = new Side();

    
    /**
     * Boxed types let null mean absent. For the two scales, absent makes the message unwritable.
     */
    private Integer priceScale;
    /**
     * Each list holds one entry per occurrence of its field on the wire. Null elements can sit in
     * the list in memory, but writeTo skips them.
     */
    private List<Long> priceValuesDeltaenc;
    private Integer sizeScale;
    private List<Long> sizeValues;
    private Integer yieldScale;
    private Long yieldValue;
    private QuoteIds quoteIds;

    public Side()
    {
        
    }

    /**
     * Sets only the two required scales, so the result passes isInitialized and can be written at
     * once. The lists stay null until something is added.
     */
    public Side(
        Integer priceScale,
        Integer sizeScale
    )
    {
        this.priceScale = priceScale;
        this.sizeScale = sizeScale;
    }

    // getters and setters

    @Override
    public String toString() {
        return "Side{" +
                "priceScale=" + priceScale +
                ", priceValuesDeltaenc=" + priceValuesDeltaenc +
                ", sizeScale=" + sizeScale +
                ", sizeValues=" + sizeValues +
                ", yieldScale=" + yieldScale +
                ", yieldValue=" + yieldValue +
                ", quoteIds=" + quoteIds +
                '}';
    }

    // priceScale

    public Integer getPriceScale()
    {
        return priceScale;
    }

    public Side setPriceScale(Integer priceScale)
    {
        this.priceScale = priceScale;
        return this;
    }

    // priceValuesDeltaenc

    public List<Long> getPriceValuesDeltaencList()
    {
        return priceValuesDeltaenc;
    }

    /**
     * Stores the given list itself, not a copy, so later changes made through either reference
     * show up here and in writeTo.
     */
    public Side setPriceValuesDeltaencList(List<Long> priceValuesDeltaenc)
    {
        this.priceValuesDeltaenc = priceValuesDeltaenc;
        return this;
    }

    public Long getPriceValuesDeltaenc(int index)
    {
        // A null list gives null for any index instead of throwing. A present list throws
        // IndexOutOfBoundsException from List.get when the index is out of range.
        return priceValuesDeltaenc == null ? null : priceValuesDeltaenc.get(index);
    }

    public int getPriceValuesDeltaencCount()
    {
        // Reports 0 both for a null list and for an empty one, so callers cannot tell the two
        // apart here.
        return priceValuesDeltaenc == null ? 0 : priceValuesDeltaenc.size();
    }

    public Side addPriceValuesDeltaenc(Long priceValuesDeltaenc)
    {
        // Creates the list on first add.
        if(this.priceValuesDeltaenc == null)
            this.priceValuesDeltaenc = new ArrayList<Long>();
        this.priceValuesDeltaenc.add(priceValuesDeltaenc);
        return this;
    }

    // sizeScale

    public Integer getSizeScale()
    {
        return sizeScale;
    }

    public Side setSizeScale(Integer sizeScale)
    {
        this.sizeScale = sizeScale;
        return this;
    }

    // sizeValues

    public List<Long> getSizeValuesList()
    {
        return sizeValues;
    }

    public Side setSizeValuesList(List<Long> sizeValues)
    {
        this.sizeValues = sizeValues;
        return this;
    }

    public Long getSizeValues(int index)
    {
        return sizeValues == null ? null : sizeValues.get(index);
    }

    public int getSizeValuesCount()
    {
        return sizeValues == null ? 0 : sizeValues.size();
    }

    public Side addSizeValues(Long sizeValues)
    {
        // Same lazy list creation as addPriceValuesDeltaenc.
        if(this.sizeValues == null)
            this.sizeValues = new ArrayList<Long>();
        this.sizeValues.add(sizeValues);
        return this;
    }

    // yieldScale

    public Integer getYieldScale()
    {
        return yieldScale;
    }

    public Side setYieldScale(Integer yieldScale)
    {
        this.yieldScale = yieldScale;
        return this;
    }

    // yieldValue

    public Long getYieldValue()
    {
        return yieldValue;
    }

    public Side setYieldValue(Long yieldValue)
    {
        this.yieldValue = yieldValue;
        return this;
    }

    // quoteIds

    public QuoteIds getQuoteIds()
    {
        return quoteIds;
    }

    public Side setQuoteIds(QuoteIds quoteIds)
    {
        this.quoteIds = quoteIds;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges a length-prefixed graph encoding into this object through mergeFrom, so its
        // finally block leaves both lists non-null.
        GraphIOUtil.mergeDelimitedFrom(in, this, this);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, this);
    }

    // message method

    public Schema<Side> cachedSchema()
    {
        return DEFAULT_INSTANCE;
    }

    // schema methods

    public Side newMessage()
    {
        return new Side();
    }

    public Class<Side> typeClass()
    {
        return Side.class;
    }

    public String messageName()
    {
        return Side.class.getSimpleName();
    }

    public String messageFullName()
    {
        return Side.class.getName();
    }

    /**
     * Only the two scales are required. The lists, the yield fields and quoteIds may all be
     * absent.
     */
    public boolean isInitialized(Side message)
    {
        return
            message.priceScale != null &&
            message.sizeScale != null;
    }

    @SuppressWarnings("unchecked")
    public void mergeFrom(Input input, Side message) throws IOException
    {
        try
        {
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // Scalar fields are overwritten, so if field 1 appears twice the last
                        // value wins. Zigzag decoding turns the wire value 5 back into -3.
                        message.priceScale = input.readSInt32();
                        break;
                    case 2:
                        // Each occurrence of field 2 appends one value. Entries carrying 10, -4
                        // and 7 land after any values already in the list, in that order.
                        if(message.priceValuesDeltaenc == null)
                            message.priceValuesDeltaenc = new ArrayList<Long>();
                        message.priceValuesDeltaenc.add(input.readSInt64());
                        break;
                    case 3:
                        message.sizeScale = input.readSInt32();
                        break;
                    case 4:
                        if(message.sizeValues == null)
                            message.sizeValues = new ArrayList<Long>();
                        message.sizeValues.add(input.readSInt64());
                        break;
                    case 5:
                        message.yieldScale = input.readSInt32();
                        break;
                    case 6:
                        message.yieldValue = input.readSInt64();
                        break;
                    case 7:
                        // Merges into any existing QuoteIds instead of replacing it, unlike the
                        // scalar cases.
                        message.quoteIds = input.mergeObject(message.quoteIds, QuoteIds.getSchema());
                        break;

                    default:
                        // Numbers 0 to 7 are handled above. Anything else, such as 8, goes to the
                        // input's unknown-field handling.
                        input.handleUnknownField(number, this);
                }
            }
        }
        finally
        {
            // Runs even if reading throws. Afterwards both lists are non-null: an absent list
            // becomes empty, and a later merge appends to them.
            if (message.priceValuesDeltaenc == null)
                message.priceValuesDeltaenc = new ArrayList<Long>();

            if (message.sizeValues == null)
                message.sizeValues = new ArrayList<Long>();
        }
    }

    public void writeTo(Output output, Side message) throws IOException
    {
        // Throws before anything is written if priceScale is missing.
        if(message.priceScale == null)
            throw new UninitializedMessageException(message);
        output.writeSInt32(1, message.priceScale, false);

        if(message.priceValuesDeltaenc != null)
        {
            // Each element becomes its own field-2 entry with the repeated flag set. Null elements
            // are dropped, so the list [5, null, 6] writes two entries.
            for(Long priceValuesDeltaenc : message.priceValuesDeltaenc)
            {
                if(priceValuesDeltaenc != null)
                    output.writeSInt64(2, priceValuesDeltaenc, true);
            }
        }

        // Reached only after fields 1 and 2 have gone to the output, so throwing here leaves those
        // entries already written.
        if(message.sizeScale == null)
            throw new UninitializedMessageException(message);
        output.writeSInt32(3, message.sizeScale, false);

        if(message.sizeValues != null)
        {
            for(Long sizeValues : message.sizeValues)
            {
                if(sizeValues != null)
                    output.writeSInt64(4, sizeValues, true);
            }
        }


        // Optional fields are written only when set, and they keep the order 5, 6, 7 that matches
        // their numbers.
        if(message.yieldScale != null)
        {
            output.writeSInt32(5, message.yieldScale, false);
        }


        if(message.yieldValue != null)
        {
            output.writeSInt64(6, message.yieldValue, false);
        }


        if(message.quoteIds != null)
             output.writeObject(7, message.quoteIds, QuoteIds.getSchema(), false);


    }

    public String getFieldName(int number)
    {
        switch(number)
        {
            case 1: return "priceScale";
            case 2: return "priceValuesDeltaenc";
            case 3: return "sizeScale";
            case 4: return "sizeValues";
            case 5: return "yieldScale";
            case 6: return "yieldValue";
            case 7: return "quoteIds";
            default: return null;
        }
    }

    /**
     * Unknown names return 0, the same value that ends mergeFrom's loop.
     */
    public int getFieldNumber(String name)
    {
        final Integer number = __fieldMap.get(name);
        return number == null ? 0 : number.intValue();
    }

    /**
     * Name-to-number index built once in the static block below. It must stay consistent with
     * getFieldName.
     */
    private static final java.util.HashMap<String,Integer> __fieldMap = new java.util.HashMap<String,Integer>();
    static
    {
        __fieldMap.put("priceScale", 1);
        __fieldMap.put("priceValuesDeltaenc", 2);
        __fieldMap.put("sizeScale", 3);
        __fieldMap.put("sizeValues", 4);
        __fieldMap.put("yieldScale", 5);
        __fieldMap.put("yieldValue", 6);
        __fieldMap.put("quoteIds", 7);
    }
}
