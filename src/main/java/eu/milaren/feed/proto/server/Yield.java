/*
 * Holds a bid and an ask, each an optional Decimal, and serves as its own protostuff schema, so
 * one instance both carries data and describes how to read and write it. mergeFrom and writeTo map
 * bid to field number 1 and ask to field number 2. Java serialization goes through the same schema
 * by way of GraphIOUtil's length-delimited format.
 */
package eu.milaren.feed.proto.server;

import eu.milaren.feed.proto.Decimal;

import io.protostuff.GraphIOUtil;
import io.protostuff.Input;
import io.protostuff.Message;
import io.protostuff.Output;
import io.protostuff.Schema;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class Yield
    implements java.io.Externalizable, Message<Yield>, Schema<Yield>
{


    public static Schema<Yield> getSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public static Yield getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared by getSchema, getDefaultInstance and cachedSchema; setting fields on it would change
     * what every caller of getDefaultInstance sees.
     */
    static final Yield DEFAULT_INSTANCE = new Yield();
    

    private Decimal bid;
    private Decimal ask;

    public Yield()
    {
        
    }

    // getters and setters

    // bid

    public Decimal getBid()
    {
        return bid;
    }

    
    /**
     * Returns this so calls can be chained; a null value means writeTo leaves the field out.
     */
    public Yield setBid(Decimal bid)
    {
        this.bid = bid;
        return this;
    }

    // ask

    public Decimal getAsk()
    {
        return ask;
    }

    
    public Yield setAsk(Decimal ask)
    {
        this.ask = ask;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges into the current object, so a field that is already set is combined with the
        // incoming one rather than replaced.
        GraphIOUtil.mergeDelimitedFrom(in, this, this);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, this);
    }

    // message method

    public Schema<Yield> cachedSchema()
    {
        return DEFAULT_INSTANCE;
    }

    // schema methods

    public Yield newMessage()
    {
        return new Yield();
    }

    public Class<Yield> typeClass()
    {
        return Yield.class;
    }

    public String messageName()
    {
        return Yield.class.getSimpleName();
    }

    public String messageFullName()
    {
        return Yield.class.getName();
    }

    public boolean isInitialized(Yield message)
    {
        // Always true because neither field is required.
        return true;
    }

    public void mergeFrom(Input input, Yield message) throws IOException
    {
        for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
        {
            switch(number)
            {
                // field number 0 marks the end of the message
                case 0:
                    return;
                case 1:
                    // Passing the current bid lets a repeated field 1 merge into the existing
                    // Decimal instead of dropping it.
                    message.bid = input.mergeObject(message.bid, Decimal.getSchema());
                    break;

                case 2:
                    message.ask = input.mergeObject(message.ask, Decimal.getSchema());
                    break;

                default:
                    // Unknown numbers are handed back to the input, so extra fields do not stop
                    // parsing.
                    input.handleUnknownField(number, this);
            }   
        }
    }


    public void writeTo(Output output, Yield message) throws IOException
    {
        // A null field is not written, so reading the output back leaves it null.
        if(message.bid != null)
             output.writeObject(1, message.bid, Decimal.getSchema(), false);


        if(message.ask != null)
             output.writeObject(2, message.ask, Decimal.getSchema(), false);

    }

    public String getFieldName(int number)
    {
        switch(number)
        {
            case 1: return "bid";
            case 2: return "ask";
            default: return null;
        }
    }

    public int getFieldNumber(String name)
    {
        Integer number = __fieldMap.get(name);
        // Unknown names give 0, which no field uses.
        return number == null ? 0 : number.intValue();
    }

    /**
     * Filled once in the static block and only read afterwards.
     */
    private static final java.util.HashMap<String,Integer> __fieldMap = new java.util.HashMap<String,Integer>();
    static
    {
        __fieldMap.put("bid", 1);
        __fieldMap.put("ask", 2);
    }

    @Override
    public String toString() {
        return "Yield{" +
                "bid=" + bid +
                ", ask=" + ask +
                '}';
    }
}
