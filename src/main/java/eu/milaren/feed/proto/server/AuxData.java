/*
 * Carries extra market values for one subscription at one timestamp and serializes them with
 * protostuff, acting as its own message, its own schema and a Java Externalizable. Subscription id
 * and timestamp are required. A provider timestamp and six Decimal values are optional and are
 * written only when non-null. writeTo emits fields 1 to 9 in order and nests each Decimal through
 * Decimal's own schema, and mergeFrom reads numbered fields back until the input reports 0.
 * getFieldName, getFieldNumber and the static map share the numbering used by both switches.
 */
package eu.milaren.feed.proto.server;

import eu.milaren.feed.proto.Decimal;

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

/**
 * The shared DEFAULT_INSTANCE serves as the Schema, so the schema methods act on the message
 * argument they receive.
 */
public final class AuxData implements Externalizable, Message<AuxData>, Schema<AuxData>
{

    public static Schema<AuxData> getSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public static AuxData getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * One shared object is returned by getSchema, getDefaultInstance and cachedSchema, so changing
     * its fields changes what every caller of getDefaultInstance sees.
     */
    static final AuxData DEFAULT_INSTANCE = new AuxData();

    private Integer subscriptionId;
    private Long timestamp;
    private Long providerTimestamp;
    /**
     * Each Decimal is a nested message; null means absent, so it is not written and does not
     * affect isInitialized.
     */
    private Decimal limitLow;
    private Decimal limitHigh;
    private Decimal openInterest;
    private Decimal lastSessionClosePrice;
    private Decimal sessionOpenPrice;
    private Decimal dailyTradingVolume;

    public AuxData()
    {
    }

    /**
     * Sets just the two fields writeTo requires; every other field stays null and is left out of
     * the output.
     */
    public AuxData(Integer subscriptionId, Long timestamp) {
        this.subscriptionId = subscriptionId;
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return "AuxData{" +
                "subscriptionId=" + subscriptionId +
                ", timestamp=" + timestamp +
                ", providerTimestamp=" + providerTimestamp +
                ", limitLow=" + limitLow +
                ", limitHigh=" + limitHigh +
                ", openInterest=" + openInterest +
                ", lastSessionClosePrice=" + lastSessionClosePrice +
                ", sessionOpenPrice=" + sessionOpenPrice +
                ", dailyTradingVolume=" + dailyTradingVolume +
                '}';
    }

    // getters and setters

    // subscriptionId


    public Integer getSubscriptionId()
    {
        return subscriptionId;
    }


    public AuxData setSubscriptionId(Integer subscriptionId)
    {
        this.subscriptionId = subscriptionId;
        return this;
    }

    // timestamp


    public Long getTimestamp()
    {
        return timestamp;
    }


    /**
     * Sent with writeUInt64, so the Long's 64 bits go out as an unsigned varint and are read back
     * with readUInt64.
     */
    public AuxData setTimestamp(Long timestamp)
    {
        this.timestamp = timestamp;
        return this;
    }

    // providerTimestamp


    public Long getProviderTimestamp()
    {
        return providerTimestamp;
    }


    public AuxData setProviderTimestamp(Long providerTimestamp)
    {
        this.providerTimestamp = providerTimestamp;
        return this;
    }

    // limitLow


    public Decimal getLimitLow()
    {
        return limitLow;
    }


    public AuxData setLimitLow(Decimal limitLow)
    {
        this.limitLow = limitLow;
        return this;
    }

    // limitHigh


    public Decimal getLimitHigh()
    {
        return limitHigh;
    }


    public AuxData setLimitHigh(Decimal limitHigh)
    {
        this.limitHigh = limitHigh;
        return this;
    }

    // openInterest


    public Decimal getOpenInterest()
    {
        return openInterest;
    }


    public AuxData setOpenInterest(Decimal openInterest)
    {
        this.openInterest = openInterest;
        return this;
    }

    // lastSessionClosePrice


    public Decimal getLastSessionClosePrice()
    {
        return lastSessionClosePrice;
    }


    public AuxData setLastSessionClosePrice(Decimal lastSessionClosePrice)
    {
        this.lastSessionClosePrice = lastSessionClosePrice;
        return this;
    }

    // sessionOpenPrice


    public Decimal getSessionOpenPrice()
    {
        return sessionOpenPrice;
    }


    public AuxData setSessionOpenPrice(Decimal sessionOpenPrice)
    {
        this.sessionOpenPrice = sessionOpenPrice;
        return this;
    }

    // dailyTradingVolume


    public Decimal getDailyTradingVolume()
    {
        return dailyTradingVolume;
    }


    public AuxData setDailyTradingVolume(Decimal dailyTradingVolume)
    {
        this.dailyTradingVolume = dailyTradingVolume;
        return this;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException
    {
        // Reads one length-delimited protostuff graph and merges it into this object through
        // mergeFrom, so fields missing from the input keep their current values.
        GraphIOUtil.mergeDelimitedFrom(in, this, this);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Goes through writeTo, so it throws UninitializedMessageException if subscriptionId or
        // timestamp is null.
        GraphIOUtil.writeDelimitedTo(out, this, this);
    }

    @Override
    public Schema<AuxData> cachedSchema()
    {
        return DEFAULT_INSTANCE;
    }

    @Override
    public AuxData newMessage()
    {
        // Fresh empty instance, for protostuff to merge data into.
        return new AuxData();
    }

    @Override
    public Class<AuxData> typeClass()
    {
        return AuxData.class;
    }

    @Override
    public String messageName()
    {
        return AuxData.class.getSimpleName();
    }

    @Override
    public String messageFullName()
    {
        return AuxData.class.getName();
    }

    @Override
    public boolean isInitialized(AuxData message)
    {
        // Checks only the two required fields, so a message whose Decimal fields are all null
        // still counts as initialized.
        return
                message.subscriptionId != null
                        && message.timestamp != null;
    }

    @Override
    public void mergeFrom(Input input, AuxData message) throws IOException
    {
        // readFieldNumber returns 0 when the message ends, and that is the only exit; a field
        // number seen twice overwrites or merges into the earlier value.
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
                    message.providerTimestamp = input.readUInt64();
                    break;
                case 4:
                    // mergeObject merges into the Decimal already held when there is one, so a
                    // repeated field 4 updates that object; when the field is null, a new Decimal
                    // is created from the schema.
                    message.limitLow = input.mergeObject(message.limitLow, Decimal.getSchema());
                    break;

                case 5:
                    message.limitHigh = input.mergeObject(message.limitHigh, Decimal.getSchema());
                    break;

                case 6:
                    message.openInterest = input.mergeObject(message.openInterest, Decimal.getSchema());
                    break;

                case 7:
                    message.lastSessionClosePrice = input.mergeObject(message.lastSessionClosePrice, Decimal.getSchema());
                    break;

                case 8:
                    message.sessionOpenPrice = input.mergeObject(message.sessionOpenPrice, Decimal.getSchema());
                    break;

                case 9:
                    message.dailyTradingVolume = input.mergeObject(message.dailyTradingVolume, Decimal.getSchema());
                    break;
                default:
                    // Field numbers not handled above go to the input's handleUnknownField instead
                    // of failing here.
                    input.handleUnknownField(number, this);
            }
        }
    }

    @Override
    public void writeTo(Output output, AuxData message) throws IOException
    {
        // Fields 1 and 2 are required: a null one stops the write with
        // UninitializedMessageException.
        if(message.subscriptionId == null)
            throw new UninitializedMessageException(message);
        output.writeUInt32(1, message.subscriptionId, false);

        if(message.timestamp == null)
            throw new UninitializedMessageException(message);
        output.writeUInt64(2, message.timestamp, false);

        // The optional fields have no defaults, so any non-null value is written; e.g. new
        // AuxData(5, 1000L).setLimitLow(d) writes fields 1, 2 and 4 only.
        if(message.providerTimestamp != null)
            output.writeUInt64(3, message.providerTimestamp, false);

        if(message.limitLow != null)
            output.writeObject(4, message.limitLow, Decimal.getSchema(), false);

        if(message.limitHigh != null)
            output.writeObject(5, message.limitHigh, Decimal.getSchema(), false);

        if(message.openInterest != null)
            output.writeObject(6, message.openInterest, Decimal.getSchema(), false);

        if(message.lastSessionClosePrice != null)
            output.writeObject(7, message.lastSessionClosePrice, Decimal.getSchema(), false);

        if(message.sessionOpenPrice != null)
            output.writeObject(8, message.sessionOpenPrice, Decimal.getSchema(), false);

        if(message.dailyTradingVolume != null)
            output.writeObject(9, message.dailyTradingVolume, Decimal.getSchema(), false);
    }

    @Override
    public String getFieldName(int number)
    {
        // Must match the numbers used in mergeFrom, writeTo and __fieldMap; unknown numbers give
        // null.
        switch(number)
        {
            case 1: return "subscriptionId";
            case 2: return "timestamp";
            case 3: return "providerTimestamp";
            case 4: return "limitLow";
            case 5: return "limitHigh";
            case 6: return "openInterest";
            case 7: return "lastSessionClosePrice";
            case 8: return "sessionOpenPrice";
            case 9: return "dailyTradingVolume";
            default: return null;
        }
    }

    @Override
    public int getFieldNumber(String name)
    {
        final Integer number = __fieldMap.get(name);
        // Unknown names map to 0, which is not a field number and is the value mergeFrom treats as
        // the end of input.
        return number == null ? 0 : number.intValue();
    }

    /**
     * Filled once by the static block below and only read after that; it is the reverse of
     * getFieldName.
     */
    private static final java.util.HashMap<String,Integer> __fieldMap = new java.util.HashMap<String,Integer>();
    static
    {
        __fieldMap.put("subscriptionId", 1);
        __fieldMap.put("timestamp", 2);
        __fieldMap.put("providerTimestamp", 3);
        __fieldMap.put("limitLow", 4);
        __fieldMap.put("limitHigh", 5);
        __fieldMap.put("openInterest", 6);
        __fieldMap.put("lastSessionClosePrice", 7);
        __fieldMap.put("sessionOpenPrice", 8);
        __fieldMap.put("dailyTradingVolume", 9);
    }


}
