/*
 * Protostuff envelope with four optional nested messages, each written with its own schema: a
 * ClientHeartbeat, a Subscribe, an Unsubscribe and a ChannelOptions as fields 1 to 4. Nothing
 * limits it to one of them; any combination, including none, can be set, and writeTo emits every
 * non-null one. The class is also its own Schema, reading nested fields with mergeObject and
 * writing them with writeObject, and Java serialization writes that schema as a length-delimited
 * message.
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

public final class ClientMessage implements Externalizable, Message<ClientMessage>, Schema<ClientMessage>
{

    public static Schema<ClientMessage> getSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public static ClientMessage getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    static final ClientMessage DEFAULT_INSTANCE = new ClientMessage();

    

    /**
     * A null field means not present, and its getter returns null.
     */
    private ClientHeartbeat clientHeartbeat;
    private Subscribe subscribe;
    private Unsubscribe unsubscribe;
    private ChannelOptions channelOptions;

    public ClientMessage()
    {
        
    }

    // getters and setters

    @Override
    public String toString()
    {
        return "ClientMessage{" +
                "clientHeartbeat=" + clientHeartbeat +
                ", subscribe=" + subscribe +
                ", unsubscribe=" + unsubscribe +
                ", channelOptions=" + channelOptions +
                '}';
    }

    // clientHeartbeat

    public ClientHeartbeat getClientHeartbeat()
    {
        return clientHeartbeat;
    }


    public ClientMessage setClientHeartbeat(ClientHeartbeat clientHeartbeat)
    {
        // Stores the reference given, so later changes to the nested object show in this message.
        this.clientHeartbeat = clientHeartbeat;
        return this;
    }

    // subscribe

    public Subscribe getSubscribe()
    {
        return subscribe;
    }


    public ClientMessage setSubscribe(Subscribe subscribe)
    {
        this.subscribe = subscribe;
        return this;
    }

    // unsubscribe

    public Unsubscribe getUnsubscribe()
    {
        return unsubscribe;
    }


    public ClientMessage setUnsubscribe(Unsubscribe unsubscribe)
    {
        this.unsubscribe = unsubscribe;
        return this;
    }

    // channelOptions

    public ChannelOptions getChannelOptions()
    {
        return channelOptions;
    }


    public ClientMessage setChannelOptions(ChannelOptions channelOptions)
    {
        this.channelOptions = channelOptions;
        return this;
    }

    // java serialization

    @Override
    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges a length-prefixed message into this instance and its existing nested objects.
        GraphIOUtil.mergeDelimitedFrom(in, this, this);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, this);
    }

    // message method

    @Override
    public Schema<ClientMessage> cachedSchema()
    {
        return DEFAULT_INSTANCE;
    }

    // schema methods

    @Override
    public ClientMessage newMessage()
    {
        return new ClientMessage();
    }

    @Override
    public Class<ClientMessage> typeClass()
    {
        return ClientMessage.class;
    }

    @Override
    public String messageName()
    {
        return ClientMessage.class.getSimpleName();
    }

    @Override
    public String messageFullName()
    {
        return ClientMessage.class.getName();
    }

    @Override
    public boolean isInitialized(ClientMessage message)
    {
        // Reports true even when a nested heartbeat lacks its required timestamp; that case fails
        // only when writeTo reaches ClientHeartbeat.writeTo.
        return true;
    }

    @Override
    public void mergeFrom(Input input, ClientMessage message) throws IOException
    {
        for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
        {
            switch(number)
            {
                case 0:
                    return;
                case 1:
                    // mergeObject merges into the current nested object, creating one through the
                    // schema when it is null, so a field seen twice combines its contents instead
                    // of replacing them.
                    message.clientHeartbeat = input.mergeObject(message.clientHeartbeat, ClientHeartbeat.getSchema());
                    break;

                case 2:
                    message.subscribe = input.mergeObject(message.subscribe, Subscribe.getSchema());
                    break;

                case 3:
                    message.unsubscribe = input.mergeObject(message.unsubscribe, Unsubscribe.getSchema());
                    break;

                case 4:
                    message.channelOptions = input.mergeObject(message.channelOptions, ChannelOptions.getSchema());
                    break;

                default:
                    // Unknown field numbers go to handleUnknownField, and the loop continues.
                    input.handleUnknownField(number, this);
            }   
        }
    }


    @Override
    public void writeTo(Output output, ClientMessage message) throws IOException
    {
        // Nested objects are written in field order 1 to 4, each with its own schema; a heartbeat
        // without a timestamp throws UninitializedMessageException from there.
        if(message.clientHeartbeat != null)
             output.writeObject(1, message.clientHeartbeat, ClientHeartbeat.getSchema(), false);


        if(message.subscribe != null)
             output.writeObject(2, message.subscribe, Subscribe.getSchema(), false);


        if(message.unsubscribe != null)
             output.writeObject(3, message.unsubscribe, Unsubscribe.getSchema(), false);


        if(message.channelOptions != null)
             output.writeObject(4, message.channelOptions, ChannelOptions.getSchema(), false);

    }

    @Override
    public String getFieldName(int number)
    {
        switch(number)
        {
            case 1: return "clientHeartbeat";
            case 2: return "subscribe";
            case 3: return "unsubscribe";
            case 4: return "channelOptions";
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
     * Name-to-number map filled in the static block; it must match getFieldName and the switch in
     * mergeFrom.
     */
    private static final java.util.HashMap<String,Integer> __fieldMap = new java.util.HashMap<String,Integer>();
    static
    {
        __fieldMap.put("clientHeartbeat", 1);
        __fieldMap.put("subscribe", 2);
        __fieldMap.put("unsubscribe", 3);
        __fieldMap.put("channelOptions", 4);
    }

}
