/*
 * Reports that a subscription failed, holding the subscription id, a message text and a Code, as a
 * protostuff message that serves as its own schema. All three fields are required: isInitialized
 * checks them, and writeTo throws UninitializedMessageException at the first null after writing
 * any earlier fields. mergeFrom reads tags 1 to 3 until field number 0 and turns the enum number
 * back into a Code through valueOf. Java serialization goes through GraphIOUtil's delimited format
 * in readExternal and writeExternal.
 */
package eu.milaren.feed.proto.server;

import io.protostuff.EnumLite;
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
public final class SubscriptionFailure
    implements Externalizable, Message<SubscriptionFailure>, Schema<SubscriptionFailure>
{

    public static Schema<SubscriptionFailure> getSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public static SubscriptionFailure getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared and mutable instance that getSchema and cachedSchema return as the schema.
     */
    static final SubscriptionFailure DEFAULT_INSTANCE = new SubscriptionFailure();

    /**
     * Wire numbers start at 1, and no constant uses 0.
     */
    public enum Code implements EnumLite<Code>
    {
        INVALID_INSTRUMENT(1),
        OTHER(2);

        public final int number;

        private Code (int number)
        {
            this.number = number;
        }

        public int getNumber()
        {
            return number;
        }

        /**
         * Numbers other than 1 and 2 give null, so an unrecognised code read by mergeFrom sets
         * errorCode to null and the message then fails isInitialized.
         */
        public static Code valueOf(int number)
        {
            switch(number)
            {
                case 1: return INVALID_INSTRUMENT;
                case 2: return OTHER;
                default: return null;
            }
        }
    }

    private Integer subscriptionId;
    private String errorMessage;
    private Code errorCode;

    public SubscriptionFailure()
    {
        
    }

    /**
     * Fills all three required fields at once. A null argument still builds the object, but it
     * makes writeTo throw.
     */
    public SubscriptionFailure(Integer subscriptionId, String errorMessage, Code errorCode)
    {
        this.subscriptionId = subscriptionId;
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
    }

    @Override
    public String toString()
    {
        return "SubscriptionFailure{" +
                "subscriptionId=" + subscriptionId +
                ", errorMessage=" + errorMessage +
                ", errorCode=" + errorCode +
                '}';
    }

    // getters and setters

    // subscriptionId

    public Integer getSubscriptionId()
    {
        return subscriptionId;
    }

    public SubscriptionFailure setSubscriptionId(Integer subscriptionId)
    {
        this.subscriptionId = subscriptionId;
        return this;
    }

    // errorMessage

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public SubscriptionFailure setErrorMessage(String errorMessage)
    {
        this.errorMessage = errorMessage;
        return this;
    }

    // errorCode

    public Code getErrorCode()
    {
        return errorCode;
    }

    public SubscriptionFailure setErrorCode(Code errorCode)
    {
        this.errorCode = errorCode;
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

    public Schema<SubscriptionFailure> cachedSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public SubscriptionFailure newMessage()
    {
        return new SubscriptionFailure();
    }

    public Class<SubscriptionFailure> typeClass()
    {
        return SubscriptionFailure.class;
    }

    public String messageName()
    {
        return SubscriptionFailure.class.getSimpleName();
    }

    public String messageFullName()
    {
        return SubscriptionFailure.class.getName();
    }

    /**
     * Every field must be non-null, which matches the three checks that writeTo performs.
     */
    public boolean isInitialized(SubscriptionFailure message)
    {
        return
            message.subscriptionId != null
            && message.errorMessage != null
            && message.errorCode != null;
    }

    public void mergeFrom(Input input, SubscriptionFailure message) throws IOException
    {
        // Loops until readFieldNumber returns 0. Repeated tags overwrite the earlier value, and
        // tags other than 1 to 3 go to handleUnknownField.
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
                    message.errorMessage = input.readString();
                    break;
                // An unknown enum number overwrites any earlier errorCode with null instead of
                // being kept as an unknown field.
                case 3:
                    message.errorCode = Code.valueOf(input.readEnum());
                    break;
                default:
                    input.handleUnknownField(number, this);
            }   
        }
    }


    public void writeTo(Output output, SubscriptionFailure message) throws IOException
    {
        // The checks run field by field between writes, so a null errorMessage throws only after
        // tag 1 has already reached the output, which leaves a partial message.
        if(message.subscriptionId == null)
            throw new UninitializedMessageException(message);
        output.writeUInt32(1, message.subscriptionId, false);

        if(message.errorMessage == null)
            throw new UninitializedMessageException(message);
        output.writeString(2, message.errorMessage, false);

        if(message.errorCode == null)
            throw new UninitializedMessageException(message);
        // Writes the enum's number, not its ordinal, so OTHER goes out as 2 even though its
        // ordinal is 1.
        output.writeEnum(3, message.errorCode.number, false);
    }
    
    public String getFieldName(int number)
    {
        switch(number)
        {
            case 1: return "subscriptionId";
            case 2: return "errorMessage";
            case 3: return "errorCode";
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
        __fieldMap.put("errorMessage", 2);
        __fieldMap.put("errorCode", 3);
    }
    
}
