/*
 * Holds a single required timestamp and encodes it as field 1 in protostuff's protocol-buffer
 * format, with the class as its own schema through the shared DEFAULT_INSTANCE. readExternal and
 * writeExternal wrap mergeFrom and writeTo with GraphIOUtil for Java serialization.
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

public final class ServerHeartbeat implements Externalizable, Message<ServerHeartbeat>, Schema<ServerHeartbeat>
{

    public static Schema<ServerHeartbeat> getSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public static ServerHeartbeat getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    static final ServerHeartbeat DEFAULT_INSTANCE = new ServerHeartbeat();

    


    /**
     * Null until set. While it is null, isInitialized returns false and writeTo throws
     * UninitializedMessageException.
     */
    private Long timestamp;

    /**
     * Externalizable needs this public no-argument constructor to create the object before
     * readExternal fills it, and newMessage also uses it.
     */
    public ServerHeartbeat()
    {
        
    }

    /**
     * Passing null here still yields an object, but writing it fails until a timestamp is set.
     */
    public ServerHeartbeat(
        Long timestamp
    )
    {
        this.timestamp = timestamp;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("ServerHeartbeat{");
        sb.append("timestamp=").append(timestamp);
        sb.append('}');
        return sb.toString();
    }

    // getters and setters

    // timestamp

    public Long getTimestamp()
    {
        return timestamp;
    }

    public ServerHeartbeat setTimestamp(Long timestamp)
    {
        this.timestamp = timestamp;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges into the current state, so a stream without field 1 leaves timestamp unchanged,
        // which is null on a fresh instance.
        GraphIOUtil.mergeDelimitedFrom(in, this, this);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, this);
    }

    // message method

    public Schema<ServerHeartbeat> cachedSchema()
    {
        return DEFAULT_INSTANCE;
    }

    // schema methods

    public ServerHeartbeat newMessage()
    {
        return new ServerHeartbeat();
    }

    public Class<ServerHeartbeat> typeClass()
    {
        return ServerHeartbeat.class;
    }

    public String messageName()
    {
        return ServerHeartbeat.class.getSimpleName();
    }

    public String messageFullName()
    {
        return ServerHeartbeat.class.getName();
    }

    public boolean isInitialized(ServerHeartbeat message)
    {
        return 
            message.timestamp != null;
    }

    public void mergeFrom(Input input, ServerHeartbeat message) throws IOException
    {
        // Reads until field number 0 marks the end. If field 1 appears twice, the last value wins.
        for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
        {
            switch(number)
            {
                case 0:
                    return;
                case 1:
                    // Reads an unsigned 64-bit value into a signed long, so values above
                    // Long.MAX_VALUE come back negative.
                    message.timestamp = input.readUInt64();
                    break;
                default:
                    // Unknown field numbers are skipped by the input, so extra fields from a
                    // sender do not fail the parse.
                    input.handleUnknownField(number, this);
            }   
        }
    }


    public void writeTo(Output output, ServerHeartbeat message) throws IOException
    {
        // This is checked before anything is written, so a heartbeat without a timestamp sends no
        // bytes at all.
        if(message.timestamp == null)
            throw new UninitializedMessageException(message);
        output.writeUInt64(1, message.timestamp, false);
    }

    public String getFieldName(int number)
    {
        switch(number)
        {
            case 1: return "timestamp";
            default: return null;
        }
    }

    /**
     * Returns 0 for any name other than "timestamp", since 0 is never a field number.
     */
    public int getFieldNumber(String name)
    {
        final Integer number = __fieldMap.get(name);
        return number == null ? 0 : number.intValue();
    }

    private static final java.util.HashMap<String,Integer> __fieldMap = new java.util.HashMap<String,Integer>();
    static
    {
        __fieldMap.put("timestamp", 1);
    }
}
