/*
 * Carries a cancellation for one subscription id with an optional reason, as a protostuff message
 * that serves as its own schema. writeTo requires the id and throws UninitializedMessageException
 * when it is null, while the reason is written only when present. mergeFrom reads tags 1 and 2
 * until field number 0. Java serialization uses GraphIOUtil's delimited format through
 * readExternal and writeExternal.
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

@SuppressWarnings("unused")
public final class SubscriptionCancel
    implements Externalizable, Message<SubscriptionCancel>, Schema<SubscriptionCancel>
{

    public static Schema<SubscriptionCancel> getSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public static SubscriptionCancel getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared and mutable instance that getSchema and cachedSchema return as the schema.
     */
    static final SubscriptionCancel DEFAULT_INSTANCE = new SubscriptionCancel();

    private Integer subscriptionId;
    private String reason;

    public SubscriptionCancel()
    {
        
    }

    /**
     * Sets only the required id; the reason stays null and is left off the wire.
     */
    public SubscriptionCancel(Integer subscriptionId)
    {
        this.subscriptionId = subscriptionId;
    }

    @Override
    public String toString()
    {
        return "SubscriptionCancel{" +
                "subscriptionId=" + subscriptionId +
                ", reason=" + reason +
                '}';
    }

    // getters and setters

    // subscriptionId

    public Integer getSubscriptionId()
    {
        return subscriptionId;
    }

    public SubscriptionCancel setSubscriptionId(Integer subscriptionId)
    {
        this.subscriptionId = subscriptionId;
        return this;
    }

    // reason

    public String getReason()
    {
        return reason;
    }

    public SubscriptionCancel setReason(String reason)
    {
        this.reason = reason;
        return this;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException
    {
        GraphIOUtil.mergeDelimitedFrom(in, this, this);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, this);
    }

    // non-static members

    public Schema<SubscriptionCancel> cachedSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public SubscriptionCancel newMessage()
    {
        return new SubscriptionCancel();
    }

    public Class<SubscriptionCancel> typeClass()
    {
        return SubscriptionCancel.class;
    }

    public String messageName()
    {
        return SubscriptionCancel.class.getSimpleName();
    }

    public String messageFullName()
    {
        return SubscriptionCancel.class.getName();
    }

    public boolean isInitialized(SubscriptionCancel message)
    {
        // The id is the only required field; a message without it fails this check and also makes
        // writeTo throw.
        return message.subscriptionId != null;
    }

    public void mergeFrom(Input input, SubscriptionCancel message) throws IOException
    {
        // mergeFrom does not check the id itself, so a payload without tag 1 leaves it null until
        // isInitialized or writeTo catches it.
        for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
        {
            switch(number)
            {
                case 0:
                    return;
                // A repeated tag overwrites the earlier id, so the last occurrence wins.
                case 1:
                    message.subscriptionId = input.readUInt32();
                    break;
                case 2:
                    message.reason = input.readString();
                    break;
                default:
                    input.handleUnknownField(number, this);
            }   
        }
    }


    public void writeTo(Output output, SubscriptionCancel message) throws IOException
    {
        // The id check runs before anything is written, so a missing id leaves the output
        // untouched.
        if(message.subscriptionId == null)
            throw new UninitializedMessageException(message);
        output.writeUInt32(1, message.subscriptionId, false);

        // The reason is optional, so null simply omits tag 2 instead of throwing.
        if(message.reason != null)
             output.writeString(2, message.reason, false);
    }
    
    public String getFieldName(int number)
    {
        switch(number)
        {
            case 1: return "subscriptionId";
            case 2: return "reason";
            default: return null;
        }
    }

    public int getFieldNumber(String name)
    {
        final Integer number = __fieldMap.get(name);
        // An unknown name gives 0, a number no field uses.
        return number == null ? 0 : number.intValue();
    }

    private static final HashMap<String,Integer> __fieldMap = new HashMap<String,Integer>();
    static
    {
        __fieldMap.put("subscriptionId", 1);
        __fieldMap.put("reason", 2);
    }
    
}
