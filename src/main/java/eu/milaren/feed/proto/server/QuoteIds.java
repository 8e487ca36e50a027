/*
 * Holds an ordered list of string ids and encodes it in protostuff's protocol-buffer format as
 * repeated field 1, with the class as its own schema through the shared DEFAULT_INSTANCE.
 * mergeFrom appends each decoded string to the list, and writeTo emits one field for each non-null
 * element. A new instance starts with a null list, so the count and index accessors treat null as
 * empty.
 */
package eu.milaren.feed.proto.server;

import io.protostuff.GraphIOUtil;
import io.protostuff.Input;
import io.protostuff.Message;
import io.protostuff.Output;
import io.protostuff.Schema;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

public final class QuoteIds implements Externalizable, Message<QuoteIds>, Schema<QuoteIds>
{

    public static Schema<QuoteIds> getSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public static QuoteIds getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    static final QuoteIds DEFAULT_INSTANCE = new QuoteIds();

    


    /**
     * Null until set or added. After mergeFrom it is never null.
     */
    private List<String> entries;

    public QuoteIds()
    {
        
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("QuoteIds{");
        sb.append("entries=").append(entries);
        sb.append('}');
        return sb.toString();
    }

    // getters and setters

    // entries

    public List<String> getEntriesList()
    {
        return entries;
    }

    /**
     * Stores the caller's list reference itself, so later changes through either reference are
     * seen by both.
     */
    public QuoteIds setEntriesList(List<String> entries)
    {
        this.entries = entries;
        return this;
    }

    /**
     * A null list gives null for any index. Otherwise an out-of-range index throws from List.get.
     */
    public String getEntries(int index)
    {
        return this.entries == null ? null : this.entries.get(index);
    }

    public int getEntriesCount()
    {
        return this.entries == null ? 0 : this.entries.size();
    }

    /**
     * Creates the list lazily on the first add, so an instance that never gets an entry keeps
     * entries null until mergeFrom runs.
     */
    public QuoteIds addEntries(String entries)
    {
        if(this.entries == null)
            this.entries = new ArrayList<String>();
        this.entries.add(entries);
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        GraphIOUtil.mergeDelimitedFrom(in, this, this);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, this);
    }

    // message method

    public Schema<QuoteIds> cachedSchema()
    {
        return DEFAULT_INSTANCE;
    }

    // schema methods

    public QuoteIds newMessage()
    {
        return new QuoteIds();
    }

    public Class<QuoteIds> typeClass()
    {
        return QuoteIds.class;
    }

    public String messageName()
    {
        return QuoteIds.class.getSimpleName();
    }

    public String messageFullName()
    {
        return QuoteIds.class.getName();
    }

    /**
     * Always true, because the only field is repeated and none is required.
     */
    public boolean isInitialized(QuoteIds message)
    {
        return 
            true;
    }

    public void mergeFrom(Input input, QuoteIds message) throws IOException
    {
        // The finally block runs even when parsing throws, so entries read before the failure are
        // kept.
        try {
        for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
        {
            switch(number)
            {
                case 0:
                    return;
                case 1:
                    // Entries are appended to what the message already holds, so merging two
                    // streams into one instance joins their ids in order.
                    if(message.entries == null)
                        message.entries = new ArrayList<String>();
                    message.entries.add(input.readString());
                    break;
                default:
                    input.handleUnknownField(number, this);
            }   
        }
        }
        finally {
            // Because mergeFrom always ends here, getEntriesList returns a non-null list after any
            // parse, even an empty one.
            if (message.entries == null)
                message.entries = new ArrayList<String>();
        }
    }


    public void writeTo(Output output, QuoteIds message) throws IOException
    {
        if(message.entries != null)
        {
            for(String entries : message.entries)
            {
                // Null elements are skipped, so ["a", null, "b"] encodes two entries and reads
                // back with size 2 and "b" at index 1. The trailing true marks the field as
                // repeated.
                if(entries != null)
                    output.writeString(1, entries, true);
            }
        }
    }

    public String getFieldName(int number)
    {
        switch(number)
        {
            // The name for field 1 must match the key in __fieldMap.
            case 1: return "entries";
            default: return null;
        }
    }

    public int getFieldNumber(String name)
    {
        final Integer number = __fieldMap.get(name);
        return number == null ? 0 : number.intValue();
    }

    private static final java.util.HashMap<String,Integer> __fieldMap = new java.util.HashMap<String,Integer>();
    static
    {
        __fieldMap.put("entries", 1);
    }
}
