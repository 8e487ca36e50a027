/*
 * Protostuff message with one required field, timestamp, that is also its own Schema. writeTo
 * throws UninitializedMessageException when timestamp is null, and isInitialized reports whether
 * it is set. On the wire it is field 1 as an unsigned 64-bit varint, and Java serialization writes
 * the same schema as a length-delimited message.
 */
package eu.milaren.feed.proto.client;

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

public final class ClientHeartbeat implements Externalizable, Message<ClientHeartbeat>, Schema<ClientHeartbeat>
{

    public static Schema<ClientHeartbeat> getSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public static ClientHeartbeat getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    static final ClientHeartbeat DEFAULT_INSTANCE = new ClientHeartbeat();

    

    /**
     * Held as a signed long, so a uint64 value of 2^63 or more read by mergeFrom comes back
     * negative.
     */
    private Long timestamp;

    public ClientHeartbeat()
    {
        
    }

    public ClientHeartbeat(
            Long timestamp
    )
    {
        this.timestamp = timestamp;
    }

    @Override
    public String toString()
    {
        return "ClientHeartbeat" +
                "{timestamp=" + timestamp +
                '}';
    }


    // getters and setters

    // timestamp

    public Long getTimestamp()
    {
        return timestamp;
    }


    public ClientHeartbeat setTimestamp(Long timestamp)
    {
        this.timestamp = timestamp;
        return this;
    }

    // java serialization

    @Override
    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges a length-prefixed message into this instance; a stream without field 1 leaves the
        // current timestamp in place.
        GraphIOUtil.mergeDelimitedFrom(in, this, this);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, this);
    }

    // message method

    @Override
    public Schema<ClientHeartbeat> cachedSchema()
    {
        // Returns the shared instance, which getSchema and getDefaultInstance also return.
        return DEFAULT_INSTANCE;
    }

    // schema methods

    @Override
    public ClientHeartbeat newMessage()
    {
        return new ClientHeartbeat();
    }

    @Override
    public Class<ClientHeartbeat> typeClass()
    {
        return ClientHeartbeat.class;
    }

    @Override
    public String messageName()
    {
        return ClientHeartbeat.class.getSimpleName();
    }

    @Override
    public String messageFullName()
    {
        return ClientHeartbeat.class.getName();
    }

    @Override
    public boolean isInitialized(ClientHeartbeat message)
    {
        return
                message.timestamp != null;
    }

    @Override
    public void mergeFrom(Input input, ClientHeartbeat message) throws IOException
    {
        // readFieldNumber returns 0 at the end of the message; a repeated field 1 keeps its last
        // value, and other numbers go to handleUnknownField.
        for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
        {
            switch(number)
            {
                case 0:
                    return;
                case 1:
                    message.timestamp = input.readUInt64();
                    break;
                default:
                    input.handleUnknownField(number, this);
            }   
        }
    }


    @Override
    public void writeTo(Output output, ClientHeartbeat message) throws IOException
    {
        // Writing an unset heartbeat fails here, including when it is nested inside ClientMessage.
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
        // Unknown names give 0, the number mergeFrom treats as end of message.
        final Integer number = __fieldMap.get(name);
        return number == null ? 0 : number.intValue();
    }

    private static final java.util.HashMap<String,Integer> __fieldMap = new java.util.HashMap<String,Integer>();
    static
    {
        __fieldMap.put("timestamp", 1);
    }
    
}
