/*
 * Holds a throttle-end record made of a start timestamp, an end timestamp and a count of skipped
 * quotes, and doubles as its own protostuff schema through the shared DEFAULT_INSTANCE. All three
 * fields are required: isInitialized demands each one, and writeTo throws
 * UninitializedMessageException at the first null it meets. mergeFrom decodes fields 1 to 3 from a
 * protostuff Input, ignoring their order. The Java serialization hooks pass this object to
 * GraphIOUtil as both message and schema.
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
* Indicates end of quotes throttling
*/
public final  class ThrottleEnd
    implements Externalizable, Message<ThrottleEnd>, Schema<ThrottleEnd>
{

    public static Schema<ThrottleEnd> getSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public static ThrottleEnd getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Returned as the schema by getSchema, getDefaultInstance and cachedSchema. The schema methods
     * act on their message argument, so this instance's fields are never encoded.
     */
    static final ThrottleEnd DEFAULT_INSTANCE = new ThrottleEnd();
    private Long startTimestamp;
    private Long endTimestamp;
    private Integer skippedQuotes;

    public ThrottleEnd()
    {
    }

    /**
     * The only constructor that produces a message writeTo can encode without calling further
     * setters, provided none of the three arguments is null.
     */
    public ThrottleEnd(
        Long startTimestamp,
        Long endTimestamp,
        Integer skippedQuotes
    )
    {
        this.startTimestamp = startTimestamp;
        this.endTimestamp = endTimestamp;
        this.skippedQuotes = skippedQuotes;
    }

    // getters

    @Override
    public String toString()
    {
        return "ThrottleEnd{" + 
            "startTimestamp=" + startTimestamp
            + ", endTimestamp=" + endTimestamp
            + ", skippedQuotes=" + skippedQuotes
            + '}';
    }

    public Long getStartTimestamp()
    {
        return startTimestamp;
    }

    public ThrottleEnd setStartTimestamp(Long startTimestamp)
    {
        this.startTimestamp = startTimestamp;
        return this;
    }

    public Long getEndTimestamp()
    {
        return endTimestamp;
    }

    public ThrottleEnd setEndTimestamp(Long endTimestamp)
    {
        this.endTimestamp = endTimestamp;
        return this;
    }

    public Integer getSkippedQuotes()
    {
        return skippedQuotes;
    }

    public ThrottleEnd setSkippedQuotes(Integer skippedQuotes)
    {
        this.skippedQuotes = skippedQuotes;
        return this;
    }

    // java serialization

    @Override
    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges one length-delimited graph payload into this instance, so values already set here
        // are overwritten only for the fields present in the stream.
        GraphIOUtil.mergeDelimitedFrom(in, this, this);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Goes through writeTo, so any of the three fields left null makes this throw.
        GraphIOUtil.writeDelimitedTo(out, this, this);
    }

    // message method

    @Override
    public Schema<ThrottleEnd> cachedSchema()
    {
        return DEFAULT_INSTANCE;
    }

    @Override
    public ThrottleEnd newMessage()
    {
        // Each decode gets its own empty instance rather than the shared DEFAULT_INSTANCE.
        return new ThrottleEnd();
    }

    @Override
    public Class<ThrottleEnd> typeClass()
    {
        return ThrottleEnd.class;
    }

    @Override
    public String messageName()
    {
        return ThrottleEnd.class.getSimpleName();
    }

    @Override
    public String messageFullName()
    {
        return ThrottleEnd.class.getName();
    }

    @Override
    public boolean isInitialized(ThrottleEnd message)
    {
        // True only when all three are set. For example, a message with both timestamps but no
        // skippedQuotes is reported as uninitialized.
        return
            message.startTimestamp != null && 
            message.endTimestamp != null && 
            message.skippedQuotes != null;
    }

    @Override
    public void mergeFrom(Input input, ThrottleEnd message) throws IOException
    {
        // Loops until readFieldNumber yields 0, the end-of-message marker. A field seen twice
        // keeps its last value.
        for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
        {
            switch(number)
            {
                case 0:
                    return;
                case 1:
                    // Both timestamps are unsigned 64-bit values stored in a signed Long, so one
                    // with the top bit set reads back negative. Nothing here checks that the end
                    // comes after the start.
                    message.startTimestamp = input.readUInt64();
                    break;
                case 2:
                    message.endTimestamp = input.readUInt64();
                    break;
                case 3:
                    // Stored in an Integer, so a count above Integer.MAX_VALUE reads back
                    // negative.
                    message.skippedQuotes = input.readUInt32();
                    break;
                default:
                    // Other field numbers are passed to the input's own unknown-field handling and
                    // do not touch the message.
                    input.handleUnknownField(number, this);
            }   
        }
    }


    @Override
    public void writeTo(Output output, ThrottleEnd message) throws IOException
    {
        // The null checks run between writes in field order. For example, if only endTimestamp is
        // null, field 1 has already gone to the output when the exception is thrown.
        if(message.startTimestamp == null)
            throw new UninitializedMessageException(message);
        output.writeUInt64(1, message.startTimestamp, false);

        if(message.endTimestamp == null)
            throw new UninitializedMessageException(message);
        output.writeUInt64(2, message.endTimestamp, false);

        if(message.skippedQuotes == null)
            throw new UninitializedMessageException(message);
        output.writeUInt32(3, message.skippedQuotes, false);

    }

    @Override
    public String getFieldName(int number)
    {
        // Any number other than 1, 2 or 3 returns null.
        switch(number)
        {
            case 1: return "startTimestamp";
            case 2: return "endTimestamp";
            case 3: return "skippedQuotes";
            default: return null;
        }
    }

    @Override
    public int getFieldNumber(String name)
    {
        final Integer number = __fieldMap.get(name);
        // An unknown name gives 0, a number no field uses, which mergeFrom reads as the end of the
        // message.
        return number == null ? 0 : number.intValue();
    }

    /**
     * Filled once by the static block below and only read afterwards.
     */
    private static final HashMap<String,Integer> __fieldMap = new HashMap<String,Integer>();
    
    static
    {
        __fieldMap.put("startTimestamp", 1);
        __fieldMap.put("endTimestamp", 2);
        __fieldMap.put("skippedQuotes", 3);
    }

}
