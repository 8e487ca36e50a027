/*
 * Protostuff message of three optional booleans that is also its own Schema. Each field is null
 * until set or read, writeTo emits only the non-null ones, and isInitialized is always true, so an
 * empty message is valid. mergeFrom and writeTo use field numbers 1, 2 and 3 for tcpNodelay,
 * throttlingUpdates and forceThrottle, the same numbers that getFieldName and the name map give.
 */
package eu.milaren.feed.proto.client;

import io.protostuff.GraphIOUtil;
import io.protostuff.Input;
import io.protostuff.Message;
import io.protostuff.Output;
import io.protostuff.Schema;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

public final class ChannelOptions implements Externalizable, Message<ChannelOptions>, Schema<ChannelOptions>
{

    public static Schema<ChannelOptions> getSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public static ChannelOptions getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared instance returned by getSchema, getDefaultInstance and cachedSchema; calling its
     * setters changes the one object all those callers see.
     */
    static final ChannelOptions DEFAULT_INSTANCE = new ChannelOptions();

    

    /**
     * Null means not set; unboxing a null getter result straight into a boolean throws
     * NullPointerException.
     */
    private Boolean tcpNodelay;
    private Boolean throttlingUpdates;
    private Boolean forceThrottle;

    public ChannelOptions()
    {
        
    }

    @Override
    public String toString()
    {
        return "ChannelOptions{" +
                "tcpNodelay=" + tcpNodelay +
                ", throttlingUpdates=" + throttlingUpdates +
                ", forceThrottle=" + forceThrottle +
                '}';
    }

    // getters and setters

    // tcpNodelay

    public Boolean getTcpNodelay()
    {
        return tcpNodelay;
    }


    public ChannelOptions setTcpNodelay(Boolean tcpNodelay)
    {
        // Setters return this so calls can be chained.
        this.tcpNodelay = tcpNodelay;
        return this;
    }

    // throttlingUpdates

    public Boolean getThrottlingUpdates()
    {
        return throttlingUpdates;
    }


    public ChannelOptions setThrottlingUpdates(Boolean throttlingUpdates)
    {
        this.throttlingUpdates = throttlingUpdates;
        return this;
    }

    // forceThrottle

    public Boolean getForceThrottle()
    {
        return forceThrottle;
    }


    public ChannelOptions setForceThrottle(Boolean forceThrottle)
    {
        this.forceThrottle = forceThrottle;
        return this;
    }

    // java serialization

    @Override
    public void readExternal(ObjectInput in) throws IOException
    {
        // Reads a length-prefixed message and merges it into this instance, leaving fields the
        // stream lacks unchanged.
        GraphIOUtil.mergeDelimitedFrom(in, this, this);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, this);
    }

    // message method

    @Override
    public Schema<ChannelOptions> cachedSchema()
    {
        return DEFAULT_INSTANCE;
    }

    // schema methods

    @Override
    public ChannelOptions newMessage()
    {
        return new ChannelOptions();
    }

    @Override
    public Class<ChannelOptions> typeClass()
    {
        return ChannelOptions.class;
    }

    @Override
    public String messageName()
    {
        return ChannelOptions.class.getSimpleName();
    }

    @Override
    public String messageFullName()
    {
        return ChannelOptions.class.getName();
    }

    @Override
    public boolean isInitialized(ChannelOptions message)
    {
        // No field is required, so every state passes.
        return true;
    }

    @Override
    public void mergeFrom(Input input, ChannelOptions message) throws IOException
    {
        // readFieldNumber returns 0 at the end of the message; a field that appears twice keeps
        // its last value, and unknown numbers go to handleUnknownField.
        for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
        {
            switch(number)
            {
                case 0:
                    return;
                case 1:
                    message.tcpNodelay = input.readBool();
                    break;
                case 2:
                    message.throttlingUpdates = input.readBool();
                    break;
                case 3:
                    message.forceThrottle = input.readBool();
                    break;
                default:
                    input.handleUnknownField(number, this);
            }   
        }
    }


    @Override
    public void writeTo(Output output, ChannelOptions message) throws IOException
    {
        // A null field is skipped rather than written as false, so a reader sees it as absent.
        if(message.tcpNodelay != null)
            output.writeBool(1, message.tcpNodelay, false);

        if(message.throttlingUpdates != null)
            output.writeBool(2, message.throttlingUpdates, false);

        if(message.forceThrottle != null)
            output.writeBool(3, message.forceThrottle, false);
    }

    @Override
    public String getFieldName(int number)
    {
        switch(number)
        {
            case 1: return "tcpNodelay";
            case 2: return "throttlingUpdates";
            case 3: return "forceThrottle";
            // Unknown numbers give null; getFieldNumber gives 0 for unknown names.
            default: return null;
        }
    }

    @Override
    public int getFieldNumber(String name)
    {
        final Integer number = __fieldMap.get(name);
        return number == null ? 0 : number.intValue();
    }

    /**
     * Filled once in the static block; its entries must stay in step with the switch statements.
     */
    private static final java.util.HashMap<String,Integer> __fieldMap = new java.util.HashMap<String,Integer>();
    static
    {
        __fieldMap.put("tcpNodelay", 1);
        __fieldMap.put("throttlingUpdates", 2);
        __fieldMap.put("forceThrottle", 3);
    }
    
}
