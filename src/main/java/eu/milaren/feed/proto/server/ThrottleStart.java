/*
 * Holds a throttle-start record with a single required timestamp, and serves as its own protostuff
 * schema via the shared DEFAULT_INSTANCE. mergeFrom reads field 1 from a protostuff Input, and
 * writeTo throws UninitializedMessageException when the timestamp is null. The Java serialization
 * hooks route through GraphIOUtil with this object as message and schema.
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
* Indicates start of quotes throttling
*/
public final  class ThrottleStart
    implements Externalizable, Message<ThrottleStart>, Schema<ThrottleStart>
{

    public static Schema<ThrottleStart> getSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public static ThrottleStart getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Schema object handed out by the static accessors and cachedSchema. Its own timestamp is
     * never encoded, because the schema methods act on their argument.
     */
    static final ThrottleStart DEFAULT_INSTANCE = new ThrottleStart();
    private Long timestamp;

    public ThrottleStart()
    {
    }

    public ThrottleStart(
        Long timestamp
    )
    {
        this.timestamp = timestamp;
    }

    // getters

    @Override
    public String toString()
    {
        return "ThrottleStart{" + 
            "timestamp=" + timestamp
            + '}';
    }

    public Long getTimestamp()
    {
        return timestamp;
    }

    public ThrottleStart setTimestamp(Long timestamp)
    {
        this.timestamp = timestamp;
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
        // Goes through writeTo, so an unset timestamp throws here.
        GraphIOUtil.writeDelimitedTo(out, this, this);
    }

    // message method

    @Override
    public Schema<ThrottleStart> cachedSchema()
    {
        return DEFAULT_INSTANCE;
    }

    @Override
    public ThrottleStart newMessage()
    {
        // Fresh instance per decode, keeping decoded data off the shared DEFAULT_INSTANCE.
        return new ThrottleStart();
    }

    @Override
    public Class<ThrottleStart> typeClass()
    {
        return ThrottleStart.class;
    }

    @Override
    public String messageName()
    {
        return ThrottleStart.class.getSimpleName();
    }

    @Override
    public String messageFullName()
    {
        return ThrottleStart.class.getName();
    }

    @Override
    public boolean isInitialized(ThrottleStart message)
    {
        // Same single check as writeTo. An instance built with the no-argument constructor fails
        // until setTimestamp is called with a non-null value.
        return
            message.timestamp != null;
    }

    @Override
    public void mergeFrom(Input input, ThrottleStart message) throws IOException
    {
        // Reads tags until 0 marks the end. If field 1 repeats, the last value wins.
        for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
        {
            switch(number)
            {
                case 0:
                    return;
                case 1:
                    // An unsigned 64-bit value stored in a signed Long; a value with the top bit
                    // set reads back negative.
                    message.timestamp = input.readUInt64();
                    break;
                default:
                    // Field numbers other than 1 are left to the input's unknown-field handling.
                    input.handleUnknownField(number, this);
            }   
        }
    }


    @Override
    public void writeTo(Output output, ThrottleStart message) throws IOException
    {
        // The check comes before the write, so a missing timestamp produces no output for this
        // message.
        if(message.timestamp == null)
            throw new UninitializedMessageException(message);
        output.writeUInt64(1, message.timestamp, false);

    }

    @Override
    public String getFieldName(int number)
    {
        switch(number)
        {
            case 1: return "timestamp";
            default: return null;
        }
    }

    @Override
    public int getFieldNumber(String name)
    {
        final Integer number = __fieldMap.get(name);
        // Any name other than "timestamp" yields 0, which is not a field number.
        return number == null ? 0 : number.intValue();
    }

    private static final HashMap<String,Integer> __fieldMap = new HashMap<String,Integer>();
    
    static
    {
        __fieldMap.put("timestamp", 1);
    }

}
