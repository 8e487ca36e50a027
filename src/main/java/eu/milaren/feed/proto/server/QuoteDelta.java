/*
 * Describes a quote update for one subscription as timestamp deltas plus, for each side, optional
 * SideDelta and full Side fields, encoded in protostuff's protocol-buffer format with the class as
 * its own schema. Schema calls go to the shared DEFAULT_INSTANCE but act on the message argument,
 * so that single instance serves every QuoteDelta. mergeFrom decodes field by field, writeTo
 * encodes in field-number order, and readExternal and writeExternal wrap both with GraphIOUtil.
 * Only subscriptionId and timestampDelta are required. Nothing here limits which of the delta and
 * full fields a side carries.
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

public final class QuoteDelta implements Externalizable, Message<QuoteDelta>, Schema<QuoteDelta>
{

    public static Schema<QuoteDelta> getSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public static QuoteDelta getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    static final QuoteDelta DEFAULT_INSTANCE = new QuoteDelta();

    


    /**
     * Null means unset. writeTo omits null optional fields and throws for a null required one.
     */
    private Integer subscriptionId;
    private Long timestampDelta;
    private Long providerTimestampDelta;
    /**
     * Each side has a delta form and a full form under separate field numbers (4 and 5 for bids, 6
     * and 7 for asks), so a reader can tell which form arrived.
     */
    private SideDelta bidDelta;
    private Side bidFull;
    private SideDelta askDelta;
    private Side askFull;
    private Boolean matchesSchedule;

    /**
     * Externalizable needs this public no-argument constructor before readExternal runs, and
     * newMessage also calls it.
     */
    public QuoteDelta()
    {
        
    }

    /**
     * Sets only the two required fields, so the result can be written as it is, with every
     * optional field left out.
     */
    public QuoteDelta(
        Integer subscriptionId,
        Long timestampDelta
    )
    {
        this.subscriptionId = subscriptionId;
        this.timestampDelta = timestampDelta;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("QuoteDelta{");
        sb.append("subscriptionId=").append(subscriptionId);
        sb.append(", timestampDelta=").append(timestampDelta);
        sb.append(", providerTimestampDelta=").append(providerTimestampDelta);
        sb.append(", bidDelta=").append(bidDelta);
        sb.append(", bidFull=").append(bidFull);
        sb.append(", askDelta=").append(askDelta);
        sb.append(", askFull=").append(askFull);
        sb.append(", matchesSchedule=").append(matchesSchedule);
        sb.append('}');
        return sb.toString();
    }

    // getters and setters

    // subscriptionId

    public Integer getSubscriptionId()
    {
        return subscriptionId;
    }

    public QuoteDelta setSubscriptionId(Integer subscriptionId)
    {
        this.subscriptionId = subscriptionId;
        return this;
    }

    // timestampDelta

    public Long getTimestampDelta()
    {
        return timestampDelta;
    }

    public QuoteDelta setTimestampDelta(Long timestampDelta)
    {
        this.timestampDelta = timestampDelta;
        return this;
    }

    // providerTimestampDelta

    public Long getProviderTimestampDelta()
    {
        return providerTimestampDelta;
    }

    public QuoteDelta setProviderTimestampDelta(Long providerTimestampDelta)
    {
        this.providerTimestampDelta = providerTimestampDelta;
        return this;
    }

    // bidDelta

    public SideDelta getBidDelta()
    {
        return bidDelta;
    }

    public QuoteDelta setBidDelta(SideDelta bidDelta)
    {
        this.bidDelta = bidDelta;
        return this;
    }

    // bidFull

    public Side getBidFull()
    {
        return bidFull;
    }

    public QuoteDelta setBidFull(Side bidFull)
    {
        this.bidFull = bidFull;
        return this;
    }

    // askDelta

    public SideDelta getAskDelta()
    {
        return askDelta;
    }

    public QuoteDelta setAskDelta(SideDelta askDelta)
    {
        this.askDelta = askDelta;
        return this;
    }

    // askFull

    public Side getAskFull()
    {
        return askFull;
    }

    public QuoteDelta setAskFull(Side askFull)
    {
        this.askFull = askFull;
        return this;
    }

    // matchesSchedule

    public Boolean getMatchesSchedule()
    {
        return matchesSchedule;
    }

    public QuoteDelta setMatchesSchedule(Boolean matchesSchedule)
    {
        this.matchesSchedule = matchesSchedule;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges into the existing state, so any field missing from the stream keeps its previous
        // value.
        GraphIOUtil.mergeDelimitedFrom(in, this, this);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, this);
    }

    // message method

    public Schema<QuoteDelta> cachedSchema()
    {
        return DEFAULT_INSTANCE;
    }

    // schema methods

    public QuoteDelta newMessage()
    {
        return new QuoteDelta();
    }

    public Class<QuoteDelta> typeClass()
    {
        return QuoteDelta.class;
    }

    public String messageName()
    {
        return QuoteDelta.class.getSimpleName();
    }

    public String messageFullName()
    {
        return QuoteDelta.class.getName();
    }

    /**
     * Only these two fields are required. Unlike in Quote, matchesSchedule is optional here.
     */
    public boolean isInitialized(QuoteDelta message)
    {
        return 
            message.subscriptionId != null && 
            message.timestampDelta != null;
    }

    public void mergeFrom(Input input, QuoteDelta message) throws IOException
    {
        // Reads until field number 0, the end-of-message marker. A repeated scalar field keeps its
        // last value.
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
                    // writeUInt64 and readUInt64 carry all 64 bits, so a negative delta
                    // round-trips to the same long, though it travels as a ten-byte varint.
                    message.timestampDelta = input.readUInt64();
                    break;
                case 3:
                    message.providerTimestampDelta = input.readUInt64();
                    break;
                case 4:
                    // mergeObject merges into the SideDelta already held, or creates one when it
                    // is null, so repeated field 4 entries combine.
                    message.bidDelta = input.mergeObject(message.bidDelta, SideDelta.getSchema());
                    break;

                case 5:
                    message.bidFull = input.mergeObject(message.bidFull, Side.getSchema());
                    break;

                case 6:
                    message.askDelta = input.mergeObject(message.askDelta, SideDelta.getSchema());
                    break;

                case 7:
                    message.askFull = input.mergeObject(message.askFull, Side.getSchema());
                    break;

                case 8:
                    message.matchesSchedule = input.readBool();
                    break;
                default:
                    // Unknown field numbers are skipped by the input instead of failing the parse.
                    input.handleUnknownField(number, this);
            }   
        }
    }


    public void writeTo(Output output, QuoteDelta message) throws IOException
    {
        // If subscriptionId is set but timestampDelta is null, field 1 has already been written to
        // output when the exception is thrown.
        if(message.subscriptionId == null)
            throw new UninitializedMessageException(message);
        output.writeUInt32(1, message.subscriptionId, false);

        if(message.timestampDelta == null)
            throw new UninitializedMessageException(message);
        output.writeUInt64(2, message.timestampDelta, false);

        // Optional fields are skipped when null. A delta holding only the two required values
        // therefore encodes just fields 1 and 2.
        if(message.providerTimestampDelta != null)
            output.writeUInt64(3, message.providerTimestampDelta, false);

        // If both bidDelta and bidFull are set, both are written, field 4 before field 5, and
        // mergeFrom on the other end keeps both.
        if(message.bidDelta != null)
             output.writeObject(4, message.bidDelta, SideDelta.getSchema(), false);


        if(message.bidFull != null)
             output.writeObject(5, message.bidFull, Side.getSchema(), false);


        if(message.askDelta != null)
             output.writeObject(6, message.askDelta, SideDelta.getSchema(), false);


        if(message.askFull != null)
             output.writeObject(7, message.askFull, Side.getSchema(), false);


        if(message.matchesSchedule != null)
            output.writeBool(8, message.matchesSchedule, false);
    }

    public String getFieldName(int number)
    {
        switch(number)
        {
            case 1: return "subscriptionId";
            case 2: return "timestampDelta";
            case 3: return "providerTimestampDelta";
            case 4: return "bidDelta";
            case 5: return "bidFull";
            case 6: return "askDelta";
            case 7: return "askFull";
            case 8: return "matchesSchedule";
            default: return null;
        }
    }

    /**
     * Returns 0 for an unrecognised name, because 0 is never a valid field number.
     */
    public int getFieldNumber(String name)
    {
        final Integer number = __fieldMap.get(name);
        return number == null ? 0 : number.intValue();
    }

    /**
     * This is the reverse of getFieldName. Keep it in step with mergeFrom and writeTo when fields
     * change.
     */
    private static final java.util.HashMap<String,Integer> __fieldMap = new java.util.HashMap<String,Integer>();
    static
    {
        __fieldMap.put("subscriptionId", 1);
        __fieldMap.put("timestampDelta", 2);
        __fieldMap.put("providerTimestampDelta", 3);
        __fieldMap.put("bidDelta", 4);
        __fieldMap.put("bidFull", 5);
        __fieldMap.put("askDelta", 6);
        __fieldMap.put("askFull", 7);
        __fieldMap.put("matchesSchedule", 8);
    }
}
