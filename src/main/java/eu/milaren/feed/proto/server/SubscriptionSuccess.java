/*
 * Holds one successful-subscription record and also acts as its own protostuff schema. getSchema,
 * getDefaultInstance and cachedSchema all return the shared DEFAULT_INSTANCE, and its schema
 * methods work only on the message passed to them, never on their own fields. Only subscriptionId
 * (field 1) is required. The six nested objects (fields 2 to 7) are optional, and each is encoded
 * through its own type's getSchema. mergeFrom fills a message from a protostuff Input and writeTo
 * emits one, while the Java serialization hooks send both directions through GraphIOUtil with this
 * object as message and schema.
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
import java.util.HashMap;

/**
* Specific subscription was successful
*/
public final  class SubscriptionSuccess
    implements Externalizable, Message<SubscriptionSuccess>, Schema<SubscriptionSuccess>
{

    public static Schema<SubscriptionSuccess> getSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public static SubscriptionSuccess getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * This is the schema handed out by the static accessors and cachedSchema. Because every schema
     * method reads and writes its message argument, this instance's own fields play no part in
     * encoding or decoding.
     */
    static final SubscriptionSuccess DEFAULT_INSTANCE = new SubscriptionSuccess();
    private Integer subscriptionId;
    private FeedStatus feedStatus;
    private Quote quote;
    private Trade lastTrade;
    private AuxData auxData;
    private OptionData optionData;
    private BondData bondData;

    public SubscriptionSuccess()
    {
    }

    /**
     * Sets only the one field that isInitialized and writeTo insist on. The nested parts stay
     * null, and writeTo skips them.
     */
    public SubscriptionSuccess(
        Integer subscriptionId
    )
    {
        this.subscriptionId = subscriptionId;
    }

    // getters

    @Override
    public String toString()
    {
        return "SubscriptionSuccess{" + 
            "subscriptionId=" + subscriptionId
            + ", feedStatus=" + feedStatus
            + ", quote=" + quote
            + ", lastTrade=" + lastTrade
            + ", auxData=" + auxData
            + ", optionData=" + optionData
            + ", bondData=" + bondData
            + '}';
    }

    public Integer getSubscriptionId()
    {
        return subscriptionId;
    }

    public SubscriptionSuccess setSubscriptionId(Integer subscriptionId)
    {
        this.subscriptionId = subscriptionId;
        return this;
    }

    public FeedStatus getFeedStatus()
    {
        return feedStatus;
    }

    public SubscriptionSuccess setFeedStatus(FeedStatus feedStatus)
    {
        this.feedStatus = feedStatus;
        return this;
    }

    public Quote getQuote()
    {
        return quote;
    }

    public SubscriptionSuccess setQuote(Quote quote)
    {
        this.quote = quote;
        return this;
    }

    public Trade getLastTrade()
    {
        return lastTrade;
    }

    public SubscriptionSuccess setLastTrade(Trade lastTrade)
    {
        this.lastTrade = lastTrade;
        return this;
    }

    public AuxData getAuxData()
    {
        return auxData;
    }

    public SubscriptionSuccess setAuxData(AuxData auxData)
    {
        this.auxData = auxData;
        return this;
    }

    public OptionData getOptionData()
    {
        return optionData;
    }

    public SubscriptionSuccess setOptionData(OptionData optionData)
    {
        this.optionData = optionData;
        return this;
    }

    public BondData getBondData()
    {
        return bondData;
    }

    public SubscriptionSuccess setBondData(BondData bondData)
    {
        this.bondData = bondData;
        return this;
    }

    // java serialization

    @Override
    public void readExternal(ObjectInput in) throws IOException
    {
        // Reads one length-delimited, graph-format payload from the stream and merges it into this
        // instance, with this instance also serving as the schema that decodes it.
        GraphIOUtil.mergeDelimitedFrom(in, this, this);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Goes through writeTo, so a null subscriptionId throws UninitializedMessageException here
        // as well.
        GraphIOUtil.writeDelimitedTo(out, this, this);
    }

    // message method

    @Override
    public Schema<SubscriptionSuccess> cachedSchema()
    {
        return DEFAULT_INSTANCE;
    }

    @Override
    public SubscriptionSuccess newMessage()
    {
        // Gives each decode its own empty instance rather than the shared DEFAULT_INSTANCE.
        return new SubscriptionSuccess();
    }

    @Override
    public Class<SubscriptionSuccess> typeClass()
    {
        return SubscriptionSuccess.class;
    }

    @Override
    public String messageName()
    {
        return SubscriptionSuccess.class.getSimpleName();
    }

    @Override
    public String messageFullName()
    {
        return SubscriptionSuccess.class.getName();
    }

    @Override
    public boolean isInitialized(SubscriptionSuccess message)
    {
        // Mirrors the single null check in writeTo. A message with only subscriptionId set passes,
        // while one holding every nested part but no id fails.
        return
            message.subscriptionId != null;
    }

    @Override
    public void mergeFrom(Input input, SubscriptionSuccess message) throws IOException
    {
        // Keeps reading field tags until readFieldNumber returns 0, the end-of-message marker.
        // Tags may arrive in any order and may repeat.
        for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
        {
            switch(number)
            {
                case 0:
                    return;
                case 1:
                    // A repeated field 1 simply overwrites the earlier value. The unsigned 32-bit
                    // value is kept in a Java Integer, so anything above Integer.MAX_VALUE reads
                    // back negative.
                    message.subscriptionId = input.readUInt32();
                    break;
                case 2:
                    // Passing the current value means a second occurrence of field 2 merges into
                    // the object already decoded instead of replacing it. When the current value
                    // is null, a new object is built through FeedStatus's schema. The same pattern
                    // holds for fields 3 to 7.
                    message.feedStatus = input.mergeObject(message.feedStatus, FeedStatus.getSchema());
                    break;

                case 3:
                    message.quote = input.mergeObject(message.quote, Quote.getSchema());
                    break;

                case 4:
                    message.lastTrade = input.mergeObject(message.lastTrade, Trade.getSchema());
                    break;

                case 5:
                    message.auxData = input.mergeObject(message.auxData, AuxData.getSchema());
                    break;

                case 6:
                    message.optionData = input.mergeObject(message.optionData, OptionData.getSchema());
                    break;

                case 7:
                    message.bondData = input.mergeObject(message.bondData, BondData.getSchema());
                    break;

                default:
                    // Any number other than 0 to 7 is handed to the input to deal with, and the
                    // message itself is left unchanged.
                    input.handleUnknownField(number, this);
            }   
        }
    }


    @Override
    public void writeTo(Output output, SubscriptionSuccess message) throws IOException
    {
        // Field 1 is checked before anything is written, so a missing id throws before any of this
        // message reaches the output.
        if(message.subscriptionId == null)
            throw new UninitializedMessageException(message);
        output.writeUInt32(1, message.subscriptionId, false);

        // Optional parts are written only when set, in ascending field order, each through its own
        // type's schema. The final false marks the field as not repeated.
        if(message.feedStatus != null)
             output.writeObject(2, message.feedStatus, FeedStatus.getSchema(), false);


        if(message.quote != null)
             output.writeObject(3, message.quote, Quote.getSchema(), false);


        if(message.lastTrade != null)
             output.writeObject(4, message.lastTrade, Trade.getSchema(), false);


        if(message.auxData != null)
             output.writeObject(5, message.auxData, AuxData.getSchema(), false);


        if(message.optionData != null)
             output.writeObject(6, message.optionData, OptionData.getSchema(), false);


        if(message.bondData != null)
             output.writeObject(7, message.bondData, BondData.getSchema(), false);

    }

    @Override
    public String getFieldName(int number)
    {
        // Inverse of __fieldMap. Any number outside 1 to 7 returns null.
        switch(number)
        {
            case 1: return "subscriptionId";
            case 2: return "feedStatus";
            case 3: return "quote";
            case 4: return "lastTrade";
            case 5: return "auxData";
            case 6: return "optionData";
            case 7: return "bondData";
            default: return null;
        }
    }

    @Override
    public int getFieldNumber(String name)
    {
        final Integer number = __fieldMap.get(name);
        // Unknown names map to 0, the same number mergeFrom treats as end of message, because real
        // field numbers start at 1.
        return number == null ? 0 : number.intValue();
    }

    /**
     * Name-to-number table used by getFieldNumber. The static block below fills it once, and
     * nothing writes to it afterwards.
     */
    private static final HashMap<String,Integer> __fieldMap = new HashMap<String,Integer>();
    
    static
    {
        __fieldMap.put("subscriptionId", 1);
        __fieldMap.put("feedStatus", 2);
        __fieldMap.put("quote", 3);
        __fieldMap.put("lastTrade", 4);
        __fieldMap.put("auxData", 5);
        __fieldMap.put("optionData", 6);
        __fieldMap.put("bondData", 7);
    }

}
