/*
 * Holds one quote for a subscription and encodes it in protostuff's protocol-buffer format, with
 * the class acting as both the message and its own schema. The shared DEFAULT_INSTANCE is handed
 * out as the schema. Its schema methods read and write the message passed to them rather than
 * this, so one instance serves every Quote. Decoding runs through mergeFrom and encoding through
 * writeTo, and Java serialization wraps both with GraphIOUtil in a length-delimited form. Fields
 * 1, 2 and 5 are required, while bids, asks and providerTimestamp may stay null.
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

public final class Quote implements Externalizable, Message<Quote>, Schema<Quote>
{

    public static Schema<Quote> getSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public static Quote getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * This is built before __fieldMap in static-initialization order, which works because the
     * no-argument constructor touches no static state.
     */
    static final Quote DEFAULT_INSTANCE = new Quote();

    


    /**
     * Boxed types let null mean "never set", and writeTo relies on that to skip optional fields or
     * reject required ones.
     */
    private Integer subscriptionId;
    private Long timestamp;
    private Side bids;
    private Side asks;
    private Boolean matchesSchedule;
    private Long providerTimestamp;

    /**
     * Externalizable needs a public no-argument constructor to create the object before
     * readExternal runs, and newMessage uses it as well.
     */
    public Quote()
    {
        
    }

    /**
     * Sets exactly the three fields that isInitialized and writeTo require, so a Quote built here
     * can be written without calling any setter.
     */
    public Quote(
        Integer subscriptionId,
        Long timestamp,
        Boolean matchesSchedule
    )
    {
        this.subscriptionId = subscriptionId;
        this.timestamp = timestamp;
        this.matchesSchedule = matchesSchedule;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Quote{");
        sb.append("subscriptionId=").append(subscriptionId);
        sb.append(", timestamp=").append(timestamp);
        sb.append(", bids=").append(bids);
        sb.append(", asks=").append(asks);
        sb.append(", matchesSchedule=").append(matchesSchedule);
        sb.append(", providerTimestamp=").append(providerTimestamp);
        sb.append('}');
        return sb.toString();
    }

    // getters and setters

    // subscriptionId

    public Integer getSubscriptionId()
    {
        return subscriptionId;
    }

    public Quote setSubscriptionId(Integer subscriptionId)
    {
        this.subscriptionId = subscriptionId;
        return this;
    }

    // timestamp

    public Long getTimestamp()
    {
        return timestamp;
    }

    public Quote setTimestamp(Long timestamp)
    {
        this.timestamp = timestamp;
        return this;
    }

    // bids

    public Side getBids()
    {
        return bids;
    }

    public Quote setBids(Side bids)
    {
        this.bids = bids;
        return this;
    }

    // asks

    public Side getAsks()
    {
        return asks;
    }

    public Quote setAsks(Side asks)
    {
        this.asks = asks;
        return this;
    }

    // matchesSchedule

    public Boolean getMatchesSchedule()
    {
        return matchesSchedule;
    }

    public Quote setMatchesSchedule(Boolean matchesSchedule)
    {
        this.matchesSchedule = matchesSchedule;
        return this;
    }

    // providerTimestamp

    public Long getProviderTimestamp()
    {
        return providerTimestamp;
    }

    public Quote setProviderTimestamp(Long providerTimestamp)
    {
        this.providerTimestamp = providerTimestamp;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges into the current field values instead of clearing them, so fields missing from
        // the stream keep whatever they held before.
        GraphIOUtil.mergeDelimitedFrom(in, this, this);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, this);
    }

    // message method

    public Schema<Quote> cachedSchema()
    {
        return DEFAULT_INSTANCE;
    }

    // schema methods

    public Quote newMessage()
    {
        return new Quote();
    }

    public Class<Quote> typeClass()
    {
        return Quote.class;
    }

    public String messageName()
    {
        return Quote.class.getSimpleName();
    }

    public String messageFullName()
    {
        return Quote.class.getName();
    }

    /**
     * Checks the same three fields that writeTo rejects when null. Bids, asks and
     * providerTimestamp play no part.
     */
    public boolean isInitialized(Quote message)
    {
        return 
            message.subscriptionId != null && 
            message.timestamp != null && 
            message.matchesSchedule != null;
    }

    public void mergeFrom(Input input, Quote message) throws IOException
    {
        // Loops until readFieldNumber returns 0, which marks the end of the message. A scalar
        // field that appears twice keeps its last value.
        for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
        {
            switch(number)
            {
                case 0:
                    return;
                case 1:
                    // Reads an unsigned 32-bit value into a signed int, so values above
                    // Integer.MAX_VALUE come back negative.
                    message.subscriptionId = input.readUInt32();
                    break;
                case 2:
                    message.timestamp = input.readUInt64();
                    break;
                case 3:
                    // mergeObject merges into the Side already held, or builds a new one when it
                    // is null, so a second field 3 combines with the first instead of replacing
                    // it.
                    message.bids = input.mergeObject(message.bids, Side.getSchema());
                    break;

                case 4:
                    message.asks = input.mergeObject(message.asks, Side.getSchema());
                    break;

                case 5:
                    message.matchesSchedule = input.readBool();
                    break;
                case 6:
                    message.providerTimestamp = input.readUInt64();
                    break;
                default:
                    // Unknown field numbers are handed back to the input to skip, so a sender with
                    // extra fields does not break this reader.
                    input.handleUnknownField(number, this);
            }   
        }
    }


    public void writeTo(Output output, Quote message) throws IOException
    {
        // Required fields are checked only when they are reached. A Quote missing only
        // matchesSchedule has already sent fields 1 to 4 to output when the exception is thrown.
        if(message.subscriptionId == null)
            throw new UninitializedMessageException(message);
        // The trailing false marks the field as not repeated. Fields are written in ascending
        // number order.
        output.writeUInt32(1, message.subscriptionId, false);

        if(message.timestamp == null)
            throw new UninitializedMessageException(message);
        output.writeUInt64(2, message.timestamp, false);

        if(message.bids != null)
             output.writeObject(3, message.bids, Side.getSchema(), false);


        if(message.asks != null)
             output.writeObject(4, message.asks, Side.getSchema(), false);


        if(message.matchesSchedule == null)
            throw new UninitializedMessageException(message);
        output.writeBool(5, message.matchesSchedule, false);

        if(message.providerTimestamp != null)
            output.writeUInt64(6, message.providerTimestamp, false);
    }

    public String getFieldName(int number)
    {
        switch(number)
        {
            case 1: return "subscriptionId";
            case 2: return "timestamp";
            case 3: return "bids";
            case 4: return "asks";
            case 5: return "matchesSchedule";
            case 6: return "providerTimestamp";
            default: return null;
        }
    }

    /**
     * Returns 0 for an unknown name. Since 0 is never a field number, it signals that the name is
     * absent.
     */
    public int getFieldNumber(String name)
    {
        final Integer number = __fieldMap.get(name);
        return number == null ? 0 : number.intValue();
    }

    /**
     * This is the reverse of getFieldName. Both must match mergeFrom and writeTo whenever a field
     * is added or renumbered.
     */
    private static final java.util.HashMap<String,Integer> __fieldMap = new java.util.HashMap<String,Integer>();
    static
    {
        __fieldMap.put("subscriptionId", 1);
        __fieldMap.put("timestamp", 2);
        __fieldMap.put("bids", 3);
        __fieldMap.put("asks", 4);
        __fieldMap.put("matchesSchedule", 5);
        __fieldMap.put("providerTimestamp", 6);
    }
}
