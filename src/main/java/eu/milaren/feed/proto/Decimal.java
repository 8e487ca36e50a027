/*
 * Protostuff message holding a long value and an int scale that is also its own Schema, so the
 * shared DEFAULT_INSTANCE answers getSchema and cachedSchema. Both fields are required:
 * isInitialized checks both, and writeTo throws UninitializedMessageException when either is null.
 * Field 1 is value and field 2 is scale, both zigzag-encoded so negative numbers stay short, and
 * Java serialization writes the same schema as a length-delimited message.
 */
package eu.milaren.feed.proto;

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

public final class Decimal implements Externalizable, Message<Decimal>, Schema<Decimal>
{

    public static Schema<Decimal> getSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public static Decimal getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    static final Decimal DEFAULT_INSTANCE = new Decimal();

    

    /**
     * Null until set or read; null means the field is absent, which writeTo rejects.
     */
    private Long value;
    private Integer scale;

    public Decimal()
    {
        
    }

    public Decimal(
            Long value,
            Integer scale
    )
    {
        this.value = value;
        this.scale = scale;
    }

    @Override
    public String toString()
    {
        return "Decimal{" +
                "value=" + value +
                ", scale=" + scale +
                '}';
    }

    // getters and setters

    // value

    public Long getValue()
    {
        return value;
    }


    public Decimal setValue(Long value)
    {
        this.value = value;
        return this;
    }

    // scale

    public Integer getScale()
    {
        return scale;
    }


    public Decimal setScale(Integer scale)
    {
        this.scale = scale;
        return this;
    }

    // java serialization

    @Override
    public void readExternal(ObjectInput in) throws IOException
    {
        // Reads a length prefix, then merges the fields into this instance, so fields missing from
        // the stream keep their current values.
        GraphIOUtil.mergeDelimitedFrom(in, this, this);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, this);
    }

    // message method

    @Override
    public Schema<Decimal> cachedSchema()
    {
        return DEFAULT_INSTANCE;
    }

    // schema methods

    @Override
    public Decimal newMessage()
    {
        return new Decimal();
    }

    @Override
    public Class<Decimal> typeClass()
    {
        return Decimal.class;
    }

    @Override
    public String messageName()
    {
        return Decimal.class.getSimpleName();
    }

    @Override
    public String messageFullName()
    {
        return Decimal.class.getName();
    }

    @Override
    public boolean isInitialized(Decimal message)
    {
        return
                message.value != null &&
                message.scale != null;
    }

    @Override
    public void mergeFrom(Input input, Decimal message) throws IOException
    {
        // readFieldNumber returns 0 at the end of the message, which ends the loop; a field seen
        // twice keeps its last value, and unknown numbers are passed to handleUnknownField.
        for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
        {
            switch(number)
            {
                case 0:
                    return;
                case 1:
                    message.value = input.readSInt64();
                    break;
                case 2:
                    message.scale = input.readSInt32();
                    break;
                default:
                    input.handleUnknownField(number, this);
            }   
        }
    }


    @Override
    public void writeTo(Output output, Decimal message) throws IOException
    {
        if(message.value == null)
            throw new UninitializedMessageException(message);
        // value is written before scale is checked, so a missing scale throws after field 1 has
        // already reached the output.
        output.writeSInt64(1, message.value, false);

        if(message.scale == null)
            throw new UninitializedMessageException(message);
        output.writeSInt32(2, message.scale, false);
    }

    @Override
    public String getFieldName(int number)
    {
        switch(number)
        {
            case 1: return "value";
            case 2: return "scale";
            // Unknown numbers map to null; getFieldNumber maps unknown names to 0, the number
            // mergeFrom treats as end of message.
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
     * Name-to-number map filled once in the static block; it must match the numbers in mergeFrom,
     * writeTo and getFieldName.
     */
    private static final java.util.HashMap<String,Integer> __fieldMap = new java.util.HashMap<String,Integer>();
    static
    {
        __fieldMap.put("value", 1);
        __fieldMap.put("scale", 2);
    }
    
}
