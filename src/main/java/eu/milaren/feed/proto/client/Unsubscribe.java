/*
 * Defines a protostuff message with one required unsigned 32-bit subscription id. The class acts
 * as both message and schema, so the one shared default instance answers every schema lookup. Java
 * serialization goes through GraphIOUtil delimited reads and writes with this same object as
 * schema. Decoding loops over field numbers until 0, and encoding throws when the id is unset.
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

/**
 * Cancels the subscription with one required subscriptionId; it also acts as its own schema.
 */
public final class Unsubscribe implements Externalizable, Message<Unsubscribe>, Schema<Unsubscribe>
{

    public static Schema<Unsubscribe> getSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public static Unsubscribe getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared, mutable schema object returned by getSchema, getDefaultInstance and cachedSchema.
     */
    static final Unsubscribe DEFAULT_INSTANCE = new Unsubscribe();

    

    private Integer subscriptionId;

    public Unsubscribe()
    {
        
    }

    public Unsubscribe(
            Integer subscriptionId
    )
    {
        this.subscriptionId = subscriptionId;
    }

    @Override
    public String toString()
    {
        return "Unsubscribe" +
                "{subscriptionId=" + subscriptionId +
                '}';
    }


    // getters and setters

    // subscriptionId

    public Integer getSubscriptionId()
    {
        return subscriptionId;
    }


    public Unsubscribe setSubscriptionId(Integer subscriptionId)
    {
        this.subscriptionId = subscriptionId;
        return this;
    }

    // java serialization

    @Override
    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges into this existing instance, so the id changes only if the stream carries field
        // 1.
        GraphIOUtil.mergeDelimitedFrom(in, this, this);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, this);
    }

    // message method

    @Override
    public Schema<Unsubscribe> cachedSchema()
    {
        return DEFAULT_INSTANCE;
    }

    // schema methods

    @Override
    public Unsubscribe newMessage()
    {
        return new Unsubscribe();
    }

    @Override
    public Class<Unsubscribe> typeClass()
    {
        return Unsubscribe.class;
    }

    @Override
    public String messageName()
    {
        return Unsubscribe.class.getSimpleName();
    }

    @Override
    public String messageFullName()
    {
        return Unsubscribe.class.getName();
    }

    @Override
    public boolean isInitialized(Unsubscribe message)
    {
        // Only null fails the check, so zero is an accepted id.
        return
                message.subscriptionId != null;
    }

    @Override
    public void mergeFrom(Input input, Unsubscribe message) throws IOException
    {
        // readFieldNumber yields 0 at end of input, which the switch turns into a return. The loop
        // has no other exit apart from an exception.
        for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
        {
            switch(number)
            {
                case 0:
                    return;
                case 1:
                    // If field 1 appears twice, the later value overwrites the earlier one.
                    message.subscriptionId = input.readUInt32();
                    break;
                default:
                    // Unknown field numbers go to the input handler instead of ending the loop.
                    input.handleUnknownField(number, this);
            }   
        }
    }


    @Override
    public void writeTo(Output output, Unsubscribe message) throws IOException
    {
        if(message.subscriptionId == null)
            throw new UninitializedMessageException(message);
        // The false flag marks the field as not repeated. The null check above keeps the unboxing
        // here from failing.
        output.writeUInt32(1, message.subscriptionId, false);
    }

    @Override
    public String getFieldName(int number)
    {
        switch(number)
        {
            case 1: return "subscriptionId";
            // A null name signals a number this schema does not define.
            default: return null;
        }
    }

    @Override
    public int getFieldNumber(String name)
    {
        final Integer number = __fieldMap.get(name);
        // Unknown names map to 0, the end-of-input marker, so they never match a real field.
        return number == null ? 0 : number.intValue();
    }

    private static final java.util.HashMap<String,Integer> __fieldMap = new java.util.HashMap<String,Integer>();
    static
    {
        // This must stay in step with getFieldName and with case 1 in mergeFrom.
        __fieldMap.put("subscriptionId", 1);
    }
    
}
