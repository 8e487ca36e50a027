/*
 * Holds one subscription request for one instrument and serializes it with protostuff, acting as
 * its own message, its own schema and a Java Externalizable. Callers fill three required fields
 * (subscription id, instrument id, quote level) and optional flags through chained setters.
 * writeTo then emits the fields by number, leaving out flags that still hold their default objects
 * and an unset option data level. mergeFrom reads numbered fields back until the input reports 0,
 * turning enum numbers into constants through the nested enums' valueOf. getFieldName,
 * getFieldNumber and the static name map must use the same numbering as the read and write
 * switches.
 */
package eu.milaren.feed.proto.client;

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

/**
 * The shared DEFAULT_INSTANCE serves as the Schema, so the schema methods work on the message
 * argument they receive rather than on the instance they are called on.
 */
public final class Subscribe implements Externalizable, Message<Subscribe>, Schema<Subscribe>
{

    public static Schema<Subscribe> getSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public static Subscribe getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * One shared object is returned by getSchema, getDefaultInstance and cachedSchema, so changing
     * its fields changes what every caller of getDefaultInstance sees.
     */
    static final Subscribe DEFAULT_INSTANCE = new Subscribe();

    /**
     * Each default is a separate Boolean object, and writeTo skips a flag only while the field
     * still refers to that same object.
     */
    static final Boolean DEFAULT_FORCE_SUBSCRIBE = new Boolean(false);
    static final Boolean DEFAULT_SEND_TRADES = new Boolean(true);
    static final Boolean DEFAULT_SEND_AUX_DATA = new Boolean(true);
    static final Boolean DEFAULT_PERSISTENT_SUBSCRIPTION = new Boolean(false);
    static final Boolean DEFAULT_FILTER_BY_SCHEDULE = new Boolean(true);
    static final Boolean DEFAULT_SNAPSHOT_ONLY = new Boolean(false);
    static final Boolean DEFAULT_SEND_BOND_DATA = new Boolean(true);
    
    private Integer subscriptionId;
    private String instrumentId;
    private QuoteLevel quoteLevel;
    /**
     * Flags start out pointing at their default objects, so a new Subscribe writes none of fields
     * 4, 5, 6, 8, 9, 10 or 11 until a flag is set.
     */
    private Boolean forceSubscribe = DEFAULT_FORCE_SUBSCRIBE;
    private Boolean sendTrades = DEFAULT_SEND_TRADES;
    private Boolean sendAuxData = DEFAULT_SEND_AUX_DATA;
    /**
     * Stays null until set or read; getOptionDataLevel reports null as ODL_NONE, but writeTo
     * checks the raw field.
     */
    private OptionDataLevel optionDataLevel;
    private Boolean persistentSubscription = DEFAULT_PERSISTENT_SUBSCRIPTION;
    
    private Boolean filterBySchedule = DEFAULT_FILTER_BY_SCHEDULE;

    private Boolean snapshotOnly = DEFAULT_SNAPSHOT_ONLY;

    private Boolean sendBondData = DEFAULT_SEND_BOND_DATA;
    
    public Subscribe()
    {
        
    }
    
    /**
     * Sets the three fields that isInitialized and writeTo require, while the flags keep their
     * defaults and optionDataLevel stays null.
     */
    public Subscribe(Integer subscriptionId, String instrumentId, QuoteLevel quoteLevel) {
        this.subscriptionId = subscriptionId;
        this.instrumentId = instrumentId;
        this.quoteLevel = quoteLevel;
    }

    @Override
    public String toString() {
        return "Subscribe{" +
                "subscriptionId=" + subscriptionId +
                ", instrumentId=" + instrumentId +
                ", quoteLevel=" + quoteLevel +
                ", forceSubscribe=" + forceSubscribe +
                ", sendTrades=" + sendTrades +
                ", sendAuxData=" + sendAuxData +
                ", optionDataLevel=" + optionDataLevel +
                ", persistentSubscription=" + persistentSubscription +
                ", filterBySchedule=" + filterBySchedule +
                ", snapshotOnly=" + snapshotOnly +
                ", sendBondData=" + sendBondData +
                '}';
    }

    // getters and setters

    // subscriptionId


    public Integer getSubscriptionId()
    {
        return subscriptionId;
    }


    /**
     * Setters return this so calls chain, e.g. new Subscribe(7, "X",
     * QuoteLevel.QL_BEST_PRICE).setSendTrades(false) builds a request that writes fields 1, 2, 3
     * and 5.
     */
    public Subscribe setSubscriptionId(Integer subscriptionId)
    {
        this.subscriptionId = subscriptionId;
        return this;
    }

    // instrumentId


    public String getInstrumentId()
    {
        return instrumentId;
    }


    public Subscribe setInstrumentId(String instrumentId)
    {
        this.instrumentId = instrumentId;
        return this;
    }

    // quoteLevel


    public QuoteLevel getQuoteLevel()
    {
        return quoteLevel;
    }


    public Subscribe setQuoteLevel(QuoteLevel quoteLevel)
    {
        this.quoteLevel = quoteLevel;
        return this;
    }

    // forceSubscribe


    public Boolean getForceSubscribe()
    {
        return forceSubscribe;
    }


    /**
     * Passing null keeps the flag out of writeTo's output, just as leaving it at its default does.
     */
    public Subscribe setForceSubscribe(Boolean forceSubscribe)
    {
        this.forceSubscribe = forceSubscribe;
        return this;
    }

    // sendTrades


    public Boolean getSendTrades()
    {
        return sendTrades;
    }


    public Subscribe setSendTrades(Boolean sendTrades)
    {
        this.sendTrades = sendTrades;
        return this;
    }

    // sendAuxData


    public Boolean getSendAuxData()
    {
        return sendAuxData;
    }


    public Subscribe setSendAuxData(Boolean sendAuxData)
    {
        this.sendAuxData = sendAuxData;
        return this;
    }

    // optionDataLevel


    public OptionDataLevel getOptionDataLevel()
    {
        // A null field reads as ODL_NONE, so this getter cannot tell an unset level from an
        // explicit ODL_NONE; writeTo sends field 7 with number 0 only in the explicit case.
        return optionDataLevel == null ? OptionDataLevel.ODL_NONE : optionDataLevel;
    }


    public Subscribe setOptionDataLevel(OptionDataLevel optionDataLevel)
    {
        this.optionDataLevel = optionDataLevel;
        return this;
    }

    // persistentSubscription


    public Boolean getPersistentSubscription()
    {
        return persistentSubscription;
    }


    public Subscribe setPersistentSubscription(Boolean persistentSubscription)
    {
        this.persistentSubscription = persistentSubscription;
        return this;
    }

    // filterBySchedule


    public Boolean getFilterBySchedule()
    {
        return filterBySchedule;
    }


    public Subscribe setFilterBySchedule(Boolean filterBySchedule)
    {
        this.filterBySchedule = filterBySchedule;
        return this;
    }

    // snapshotOnly


    public Boolean getSnapshotOnly()
    {
        return snapshotOnly;
    }


    public Subscribe setSnapshotOnly(Boolean snapshotOnly)
    {
        this.snapshotOnly = snapshotOnly;
        return this;
    }

    // sendBondData


    public Boolean getSendBondData()
    {
        return sendBondData;
    }


    public Subscribe setSendBondData(Boolean sendBondData)
    {
        this.sendBondData = sendBondData;
        return this;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException
    {
        // Reads one length-delimited protostuff graph from the stream and merges it into this
        // object through mergeFrom, so fields absent from the input keep their current values.
        GraphIOUtil.mergeDelimitedFrom(in, this, this);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Goes through writeTo, so it throws UninitializedMessageException when any of the three
        // required fields is null.
        GraphIOUtil.writeDelimitedTo(out, this, this);
    }

    @Override
    public Schema<Subscribe> cachedSchema()
    {
        return DEFAULT_INSTANCE;
    }

    @Override
    public Subscribe newMessage()
    {
        // Fresh instance with default flags, for protostuff to merge data into.
        return new Subscribe();
    }

    @Override
    public Class<Subscribe> typeClass()
    {
        return Subscribe.class;
    }

    @Override
    public String messageName()
    {
        return Subscribe.class.getSimpleName();
    }

    @Override
    public String messageFullName()
    {
        return Subscribe.class.getName();
    }

    @Override
    public boolean isInitialized(Subscribe message)
    {
        // Checks only the three fields writeTo refuses to write without; flags and optionDataLevel
        // do not affect the result.
        return 
            message.subscriptionId != null
            && message.instrumentId != null
            && message.quoteLevel != null;
    }

    @Override
    public void mergeFrom(Input input, Subscribe message) throws IOException
    {
        // readFieldNumber returns 0 when the message ends, and that is the only exit from the
        // loop; a field number seen twice overwrites the earlier value.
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
                    message.instrumentId = input.readString();
                    break;
                case 3:
                    // valueOf returns null for numbers outside 1 to 4, so an unrecognised level
                    // leaves quoteLevel null and a later writeTo throws.
                    message.quoteLevel = QuoteLevel.valueOf(input.readEnum());
                    break;
                case 4:
                    message.forceSubscribe = input.readBool();
                    break;
                case 5:
                    message.sendTrades = input.readBool();
                    break;
                case 6:
                    message.sendAuxData = input.readBool();
                    break;
                case 7:
                    // Numbers outside 0 to 2 become null, which getOptionDataLevel then reports as
                    // ODL_NONE.
                    message.optionDataLevel = OptionDataLevel.valueOf(input.readEnum());
                    break;
                case 8:
                    message.persistentSubscription = input.readBool();
                    break;
                case 9:
                    message.filterBySchedule = input.readBool();
                    break;
                case 10:
                    message.snapshotOnly = input.readBool();
                    break;
                case 11:
                    message.sendBondData = input.readBool();
                    break;
                default:
                    // Field numbers not handled above go to the input's handleUnknownField instead
                    // of failing here.
                    input.handleUnknownField(number, this);
            }   
        }
    }

    @Override
    public void writeTo(Output output, Subscribe message) throws IOException
    {
        // Fields 1 to 3 are required: a null one stops the write with
        // UninitializedMessageException.
        if(message.subscriptionId == null)
            throw new UninitializedMessageException(message);
        output.writeUInt32(1, message.subscriptionId, false);

        if(message.instrumentId == null)
            throw new UninitializedMessageException(message);
        output.writeString(2, message.instrumentId, false);

        if(message.quoteLevel == null)
            throw new UninitializedMessageException(message);
        output.writeEnum(3, message.quoteLevel.number, false);

        // Example: after setSendTrades(false), field 5 is written as false, while a forceSubscribe
        // that was never set still holds its default object and is skipped.
        if(message.forceSubscribe != null && message.forceSubscribe != DEFAULT_FORCE_SUBSCRIBE)
            output.writeBool(4, message.forceSubscribe, false);

        if(message.sendTrades != null && message.sendTrades != DEFAULT_SEND_TRADES)
            output.writeBool(5, message.sendTrades, false);

        if(message.sendAuxData != null && message.sendAuxData != DEFAULT_SEND_AUX_DATA)
            output.writeBool(6, message.sendAuxData, false);

        // No default applies to this field, so any non-null level is written, including ODL_NONE
        // as number 0.
        if(message.optionDataLevel != null)
            output.writeEnum(7, message.optionDataLevel.number, false);

        if(message.persistentSubscription != null && message.persistentSubscription != DEFAULT_PERSISTENT_SUBSCRIPTION)
            output.writeBool(8, message.persistentSubscription, false);

        if(message.filterBySchedule != null && message.filterBySchedule != DEFAULT_FILTER_BY_SCHEDULE)
            output.writeBool(9, message.filterBySchedule, false);

        if(message.snapshotOnly != null && message.snapshotOnly != DEFAULT_SNAPSHOT_ONLY)
            output.writeBool(10, message.snapshotOnly, false);

        if(message.sendBondData != null && message.sendBondData != DEFAULT_SEND_BOND_DATA)
            output.writeBool(11, message.sendBondData, false);
    }

    @Override
    public String getFieldName(int number)
    {
        // Must match the numbers used in mergeFrom, writeTo and __fieldMap; unknown numbers give
        // null.
        switch(number)
        {
            case 1: return "subscriptionId";
            case 2: return "instrumentId";
            case 3: return "quoteLevel";
            case 4: return "forceSubscribe";
            case 5: return "sendTrades";
            case 6: return "sendAuxData";
            case 7: return "optionDataLevel";
            case 8: return "persistentSubscription";
            case 9: return "filterBySchedule";
            case 10: return "snapshotOnly";
            case 11: return "sendBondData";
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
        __fieldMap.put("instrumentId", 2);
        __fieldMap.put("quoteLevel", 3);
        __fieldMap.put("forceSubscribe", 4);
        __fieldMap.put("sendTrades", 5);
        __fieldMap.put("sendAuxData", 6);
        __fieldMap.put("optionDataLevel", 7);
        __fieldMap.put("persistentSubscription", 8);
        __fieldMap.put("filterBySchedule", 9);
        __fieldMap.put("snapshotOnly", 10);
        __fieldMap.put("sendBondData", 11);
    }

    /**
     * Each constant's wire number is fixed by its number field, 1 to 4, and valueOf maps numbers
     * back, returning null for any other value.
     */
    public enum QuoteLevel implements EnumLite<QuoteLevel>
    {
        QL_BEST_PRICE(1),
        QL_BEST_PRICE_SIZE(2),
        QL_MARKET_DEPTH(3),
        QL_NONE(4);
        
        public final int number;
    
        private QuoteLevel (int number)
        {
            this.number = number;
        }
    
        @Override
        public int getNumber()
        {
            return number;
        }
    
        public static QuoteLevel valueOf(int number)
        {
            switch(number)
            {
                case 1: return QL_BEST_PRICE;
                case 2: return QL_BEST_PRICE_SIZE;
                case 3: return QL_MARKET_DEPTH;
                case 4: return QL_NONE;
                default: return null;
            }
        }
    }

    /**
     * Numbering starts at 0 with ODL_NONE, unlike QuoteLevel, which starts at 1.
     */
    public enum OptionDataLevel implements EnumLite<OptionDataLevel>
    {
        ODL_NONE(0),
        ODL_OPTION_SPECIFIC(1),
        ODL_ALL(2);
        
        public final int number;
    
        private OptionDataLevel (int number)
        {
            this.number = number;
        }
    
        @Override
        public int getNumber()
        {
            return number;
        }
    
        public static OptionDataLevel valueOf(int number)
        {
            switch(number)
            {
                case 0: return ODL_NONE;
                case 1: return ODL_OPTION_SPECIFIC;
                case 2: return ODL_ALL;
                default: return null;
            }
        }
    }
}
