/*
 * Holds one trade record and acts as its own protostuff schema through the shared
 * DEFAULT_INSTANCE. Seven fields are required and checked by both isInitialized and writeTo:
 * subscription id, timestamp, price value and scale, size value and scale, and matchesSchedule.
 * providerTimestamp, dailyTradingVolume, tradeSide and id are optional and written only when
 * non-null. mergeFrom decodes fields 1 to 11 in any order, and writeTo emits them in ascending
 * field order. The nested TradeSide enum maps between side constants and their wire numbers.
 */
package eu.milaren.feed.proto.server;

import eu.milaren.feed.proto.Decimal;

import io.protostuff.EnumLite;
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
import java.util.HashMap;

public final  class Trade
    implements Externalizable, Message<Trade>, Schema<Trade>
{

    public static Schema<Trade> getSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public static Trade getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Returned as the schema by getSchema, getDefaultInstance and cachedSchema. Schema methods act
     * only on their message argument.
     */
    static final Trade DEFAULT_INSTANCE = new Trade();
    private Integer subscriptionId;
    private Long timestamp;
    /**
     * Price and size are each held as a value plus a separate scale. All four are signed and
     * travel as zigzag-encoded varints (fields 3 to 6).
     */
    private Long priceValue;
    private Integer priceScale;
    private Long sizeValue;
    private Integer sizeScale;
    private Long providerTimestamp;
    private Decimal dailyTradingVolume;
    private Boolean matchesSchedule;
    /**
     * Left null unless set or decoded. The getter and writeTo treat null differently, as noted at
     * getTradeSide.
     */
    private TradeSide tradeSide;
    private String id;

    public Trade()
    {
    }

    /**
     * Sets exactly the seven fields isInitialized requires. providerTimestamp, dailyTradingVolume,
     * tradeSide and id stay null and are left out of the encoding.
     */
    public Trade(
        Integer subscriptionId,
        Long timestamp,
        Long priceValue,
        Integer priceScale,
        Long sizeValue,
        Integer sizeScale,
        Boolean matchesSchedule
    )
    {
        this.subscriptionId = subscriptionId;
        this.timestamp = timestamp;
        this.priceValue = priceValue;
        this.priceScale = priceScale;
        this.sizeValue = sizeValue;
        this.sizeScale = sizeScale;
        this.matchesSchedule = matchesSchedule;
    }

    // getters

    @Override
    public String toString()
    {
        return "Trade{" + 
            "subscriptionId=" + subscriptionId
            + ", timestamp=" + timestamp
            + ", priceValue=" + priceValue
            + ", priceScale=" + priceScale
            + ", sizeValue=" + sizeValue
            + ", sizeScale=" + sizeScale
            + ", providerTimestamp=" + providerTimestamp
            + ", dailyTradingVolume=" + dailyTradingVolume
            + ", matchesSchedule=" + matchesSchedule
            + ", tradeSide=" + tradeSide
            + ", id=" + id
            + '}';
    }

    public Integer getSubscriptionId()
    {
        return subscriptionId;
    }

    public Trade setSubscriptionId(Integer subscriptionId)
    {
        this.subscriptionId = subscriptionId;
        return this;
    }

    public Long getTimestamp()
    {
        return timestamp;
    }

    public Trade setTimestamp(Long timestamp)
    {
        this.timestamp = timestamp;
        return this;
    }

    public Long getPriceValue()
    {
        return priceValue;
    }

    public Trade setPriceValue(Long priceValue)
    {
        this.priceValue = priceValue;
        return this;
    }

    public Integer getPriceScale()
    {
        return priceScale;
    }

    public Trade setPriceScale(Integer priceScale)
    {
        this.priceScale = priceScale;
        return this;
    }

    public Long getSizeValue()
    {
        return sizeValue;
    }

    public Trade setSizeValue(Long sizeValue)
    {
        this.sizeValue = sizeValue;
        return this;
    }

    public Integer getSizeScale()
    {
        return sizeScale;
    }

    public Trade setSizeScale(Integer sizeScale)
    {
        this.sizeScale = sizeScale;
        return this;
    }

    public Long getProviderTimestamp()
    {
        return providerTimestamp;
    }

    public Trade setProviderTimestamp(Long providerTimestamp)
    {
        this.providerTimestamp = providerTimestamp;
        return this;
    }

    public Decimal getDailyTradingVolume()
    {
        return dailyTradingVolume;
    }

    public Trade setDailyTradingVolume(Decimal dailyTradingVolume)
    {
        this.dailyTradingVolume = dailyTradingVolume;
        return this;
    }

    public Boolean getMatchesSchedule()
    {
        return matchesSchedule;
    }

    public Trade setMatchesSchedule(Boolean matchesSchedule)
    {
        this.matchesSchedule = matchesSchedule;
        return this;
    }

    // enum tradeSide

    public TradeSide getTradeSide()
    {
        // Null is reported as UNSPECIFIED here, but writeTo tests the raw field. An unset side is
        // omitted from the output, while an explicitly set UNSPECIFIED is written as 0, and this
        // getter cannot tell the two apart.
        return tradeSide == null ? TradeSide.UNSPECIFIED : tradeSide;
    }

    public Trade setTradeSide(TradeSide tradeSide)
    {
        this.tradeSide = tradeSide;
        return this;
    }


    public String getId()
    {
        return id;
    }

    public Trade setId(String id)
    {
        this.id = id;
        return this;
    }

    // java serialization

    @Override
    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges one length-delimited graph payload into this instance.
        GraphIOUtil.mergeDelimitedFrom(in, this, this);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Goes through writeTo, so any unset required field throws UninitializedMessageException.
        GraphIOUtil.writeDelimitedTo(out, this, this);
    }

    // message method

    @Override
    public Schema<Trade> cachedSchema()
    {
        return DEFAULT_INSTANCE;
    }

    @Override
    public Trade newMessage()
    {
        // Each decode gets its own empty instance rather than the shared DEFAULT_INSTANCE.
        return new Trade();
    }

    @Override
    public Class<Trade> typeClass()
    {
        return Trade.class;
    }

    @Override
    public String messageName()
    {
        return Trade.class.getSimpleName();
    }

    @Override
    public String messageFullName()
    {
        return Trade.class.getName();
    }

    @Override
    public boolean isInitialized(Trade message)
    {
        // True only when all seven required fields are non-null. For example, a trade built with
        // the no-argument constructor and given everything except matchesSchedule is reported as
        // uninitialized.
        return
            message.subscriptionId != null && 
            message.timestamp != null && 
            message.priceValue != null && 
            message.priceScale != null && 
            message.sizeValue != null && 
            message.sizeScale != null && 
            message.matchesSchedule != null;
    }

    @Override
    public void mergeFrom(Input input, Trade message) throws IOException
    {
        // Reads tags until readFieldNumber returns 0. Scalar fields seen twice keep their last
        // value.
        for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
        {
            switch(number)
            {
                case 0:
                    return;
                case 1:
                    message.subscriptionId = input.readUInt32();
                    break;
                case 2:
                    message.timestamp = input.readUInt64();
                    break;
                case 3:
                    // Zigzag decoding keeps small negatives short. For example, a scale of -2 is
                    // sent as 3 in one byte, whereas a plain varint of a negative number takes ten
                    // bytes.
                    message.priceValue = input.readSInt64();
                    break;
                case 4:
                    message.priceScale = input.readSInt32();
                    break;
                case 5:
                    message.sizeValue = input.readSInt64();
                    break;
                case 6:
                    message.sizeScale = input.readSInt32();
                    break;
                case 7:
                    message.providerTimestamp = input.readUInt64();
                    break;
                case 8:
                    // Passing the existing value merges a repeated field 8 into the Decimal
                    // already decoded; a null value starts a new one through Decimal's schema.
                    message.dailyTradingVolume = input.mergeObject(message.dailyTradingVolume, Decimal.getSchema());
                    break;

                case 9:
                    message.matchesSchedule = input.readBool();
                    break;
                case 10:
                    // A number outside 0 to 2 makes TradeSide.valueOf return null, so the field
                    // stays unset. The getter then reports UNSPECIFIED, and writeTo does not emit
                    // the side at all.
                    message.tradeSide = TradeSide.valueOf(input.readEnum());
                    break;

                case 11:
                    message.id = input.readString();
                    break;
                default:
                    // Field numbers beyond 11 go to the input's unknown-field handling and leave
                    // the message unchanged.
                    input.handleUnknownField(number, this);
            }   
        }
    }


    @Override
    public void writeTo(Output output, Trade message) throws IOException
    {
        // Required checks are interleaved with writes in field order. For example, a null
        // matchesSchedule throws only after fields 1 to 8 have already been written.
        if(message.subscriptionId == null)
            throw new UninitializedMessageException(message);
        output.writeUInt32(1, message.subscriptionId, false);

        if(message.timestamp == null)
            throw new UninitializedMessageException(message);
        output.writeUInt64(2, message.timestamp, false);

        if(message.priceValue == null)
            throw new UninitializedMessageException(message);
        output.writeSInt64(3, message.priceValue, false);

        if(message.priceScale == null)
            throw new UninitializedMessageException(message);
        output.writeSInt32(4, message.priceScale, false);

        if(message.sizeValue == null)
            throw new UninitializedMessageException(message);
        output.writeSInt64(5, message.sizeValue, false);

        if(message.sizeScale == null)
            throw new UninitializedMessageException(message);
        output.writeSInt32(6, message.sizeScale, false);

        // Optional fields have no null check that throws; leaving them unset just omits them.
        if(message.providerTimestamp != null)
            output.writeUInt64(7, message.providerTimestamp, false);

        if(message.dailyTradingVolume != null)
             output.writeObject(8, message.dailyTradingVolume, Decimal.getSchema(), false);


        if(message.matchesSchedule == null)
            throw new UninitializedMessageException(message);
        output.writeBool(9, message.matchesSchedule, false);

        // Writes the enum's number rather than its ordinal or name, so the wire values are the 0,
        // 1 and 2 declared in TradeSide.
        if(message.tradeSide != null)
            output.writeEnum(10, message.tradeSide.number, false);

        if(message.id != null)
            output.writeString(11, message.id, false);
    }

    @Override
    public String getFieldName(int number)
    {
        // Inverse of __fieldMap. Numbers outside 1 to 11 return null.
        switch(number)
        {
            case 1: return "subscriptionId";
            case 2: return "timestamp";
            case 3: return "priceValue";
            case 4: return "priceScale";
            case 5: return "sizeValue";
            case 6: return "sizeScale";
            case 7: return "providerTimestamp";
            case 8: return "dailyTradingVolume";
            case 9: return "matchesSchedule";
            case 10: return "tradeSide";
            case 11: return "id";
            default: return null;
        }
    }

    @Override
    public int getFieldNumber(String name)
    {
        final Integer number = __fieldMap.get(name);
        // An unknown name gives 0, which no field uses and which mergeFrom treats as end of
        // message.
        return number == null ? 0 : number.intValue();
    }

    /**
     * Filled once by the static block below and only read afterwards.
     */
    private static final HashMap<String,Integer> __fieldMap = new HashMap<String,Integer>();
    
    static
    {
        __fieldMap.put("subscriptionId", 1);
        __fieldMap.put("timestamp", 2);
        __fieldMap.put("priceValue", 3);
        __fieldMap.put("priceScale", 4);
        __fieldMap.put("sizeValue", 5);
        __fieldMap.put("sizeScale", 6);
        __fieldMap.put("providerTimestamp", 7);
        __fieldMap.put("dailyTradingVolume", 8);
        __fieldMap.put("matchesSchedule", 9);
        __fieldMap.put("tradeSide", 10);
        __fieldMap.put("id", 11);
    }

    /**
     * Wire numbers for the trade side. getNumber and the public number field give each constant's
     * value, and valueOf(int) maps a value back to a constant.
     */
    public enum TradeSide implements EnumLite<TradeSide>
    {
        UNSPECIFIED(0),
        BUY(1),
        SELL(2);
        
        public final int number;
        
        private TradeSide (int number)
        {
            this.number = number;
        }
        
        @Override
        public int getNumber()
        {
            return number;
        }
        
        /**
         * Overloads the standard enum valueOf(String). It returns null for any unlisted number
         * instead of throwing, and mergeFrom relies on that null.
         */
        public static TradeSide valueOf(int number)
        {
            switch(number)
            {
                case 0: return UNSPECIFIED;
                case 1: return BUY;
                case 2: return SELL;
                default: return null;
            }
        }
    }
}
