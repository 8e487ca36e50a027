/*
 * Holds one feed message as up to thirteen optional sub-message fields, numbered 1 to 13, and acts
 * as its own protostuff Schema, so one class both carries the data and encodes it. A shared static
 * instance serves as the schema everywhere: readExternal and writeExternal pass through
 * GraphIOUtil, which calls back into mergeFrom and writeTo with that schema. Nothing limits how
 * many fields are set at once; writeTo emits every non-null field in number order, and mergeFrom
 * fills whichever numbers arrive. Field names and numbers live in two places, the getFieldName
 * switch and the static name map, and the two must agree.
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

public final class ServerMessage implements Externalizable, Message<ServerMessage>, Schema<ServerMessage>
{

    /**
     * Returns the shared instance rather than a new object. mergeFrom and writeTo read only the
     * message passed to them, never fields of the schema object itself.
     */
    public static Schema<ServerMessage> getSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public static ServerMessage getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Created during class initialization, before __fieldMap is filled. That order is harmless
     * because the constructor touches no static state. The instance has the same setters as any
     * other, so a field set on it is seen by every caller of getDefaultInstance.
     */
    static final ServerMessage DEFAULT_INSTANCE = new ServerMessage();

    
    /**
     * Every field starts null, and null means absent. writeTo skips a null field, and its getter
     * returns null rather than an empty sub-message.
     */
    private ServerHeartbeat serverHeartbeat;
    private QuoteDelta quoteDelta;
    private Trade trade;
    private SubscriptionSuccess subscriptionSuccess;
    private SubscriptionFailure subscriptionFailure;
    private SubscriptionCancel subscriptionCancel;
    private ThrottleStart throttleStart;
    private ThrottleEnd throttleEnd;
    private AuxData auxData;
    private OptionData optionData;
    private FeedStatus feedStatus;
    private Quote fullQuote;
    private BondData bondData;

    public ServerMessage()
    {
        
    }

    
    /**
     * Prints all thirteen fields, including nulls, and relies on each sub-message's own toString
     * for the nested parts.
     */
    @Override
    public String toString() {
        return "ServerMessage{" +
                "serverHeartbeat=" + serverHeartbeat +
                ", quoteDelta=" + quoteDelta +
                ", trade=" + trade +
                ", subscriptionSuccess=" + subscriptionSuccess +
                ", subscriptionFailure=" + subscriptionFailure +
                ", subscriptionCancel=" + subscriptionCancel +
                ", throttleStart=" + throttleStart +
                ", throttleEnd=" + throttleEnd +
                ", auxData=" + auxData +
                ", optionData=" + optionData +
                ", feedStatus=" + feedStatus +
                ", fullQuote=" + fullQuote +
                ", bondData=" + bondData +
                '}';
    }

    public ServerHeartbeat getServerHeartbeat() { return serverHeartbeat; }
    /**
     * Each setter returns this so calls can be chained. Passing null clears the field, which then
     * drops it from writeTo's output.
     */
    public ServerMessage setServerHeartbeat(ServerHeartbeat serverHeartbeat) { this.serverHeartbeat = serverHeartbeat; return this; }
    public QuoteDelta getQuoteDelta() { return quoteDelta; }
    public ServerMessage setQuoteDelta(QuoteDelta quoteDelta) { this.quoteDelta = quoteDelta; return this; }
    public Trade getTrade() { return trade; }
    public ServerMessage setTrade(Trade trade) { this.trade = trade; return this; }
    public SubscriptionSuccess getSubscriptionSuccess() { return subscriptionSuccess; }
    public ServerMessage setSubscriptionSuccess(SubscriptionSuccess subscriptionSuccess) { this.subscriptionSuccess = subscriptionSuccess; return this; }
    public SubscriptionFailure getSubscriptionFailure() { return subscriptionFailure; }
    public ServerMessage setSubscriptionFailure(SubscriptionFailure subscriptionFailure) { this.subscriptionFailure = subscriptionFailure; return this; }
    public SubscriptionCancel getSubscriptionCancel() { return subscriptionCancel; }
    public ServerMessage setSubscriptionCancel(SubscriptionCancel subscriptionCancel) { this.subscriptionCancel = subscriptionCancel; return this; }
    public ThrottleStart getThrottleStart() { return throttleStart; }
    public ServerMessage setThrottleStart(ThrottleStart throttleStart) { this.throttleStart = throttleStart; return this; }
    public ThrottleEnd getThrottleEnd() { return throttleEnd; }
    public ServerMessage setThrottleEnd(ThrottleEnd throttleEnd) { this.throttleEnd = throttleEnd; return this; }
    public AuxData getAuxData() { return auxData; }
    public ServerMessage setAuxData(AuxData auxData) { this.auxData = auxData; return this; }
    public OptionData getOptionData() { return optionData; }
    public ServerMessage setOptionData(OptionData optionData) { this.optionData = optionData; return this; }
    public FeedStatus getFeedStatus() { return feedStatus; }
    public ServerMessage setFeedStatus(FeedStatus feedStatus) { this.feedStatus = feedStatus; return this; }
    public Quote getFullQuote() { return fullQuote; }
    public ServerMessage setFullQuote(Quote fullQuote) { this.fullQuote = fullQuote; return this; }
    public BondData getBondData() { return bondData; }
    public ServerMessage setBondData(BondData bondData) { this.bondData = bondData; return this; }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Reads a length-prefixed protostuff graph encoding from the stream and merges it into
        // this object. Fields already set stay unless the stream carries them. Java serialization
        // takes this path for an Externalizable after running the public no-arg constructor.
        GraphIOUtil.mergeDelimitedFrom(in, this, this);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Writes the same length-prefixed graph form that readExternal expects, with this object
        // as the schema, so the encoding comes from writeTo.
        GraphIOUtil.writeDelimitedTo(out, this, this);
    }

    // message method

    public Schema<ServerMessage> cachedSchema()
    {
        // Same shared instance as getSchema, so protostuff sees one schema object for this type.
        return DEFAULT_INSTANCE;
    }

    // schema methods

    public ServerMessage newMessage()
    {
        return new ServerMessage();
    }

    public Class<ServerMessage> typeClass()
    {
        return ServerMessage.class;
    }

    public String messageName()
    {
        return ServerMessage.class.getSimpleName();
    }

    public String messageFullName()
    {
        return ServerMessage.class.getName();
    }

    /**
     * No field is required at this level, so even an empty message passes. Sub-messages are
     * checked by their own schemas when they are written.
     */
    public boolean isInitialized(ServerMessage message)
    {
        return true;
    }

    @SuppressWarnings("unchecked")
    public void mergeFrom(Input input, ServerMessage message) throws IOException
    {
        // readFieldNumber returns 0 once the input has no more fields, which is the loop's only
        // normal exit.
        for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
        {
            switch(number)
            {
                case 0:
                    return;
                case 1:
                    // mergeObject receives the current value. If field 1 appears twice, the second
                    // occurrence is merged into the first ServerHeartbeat instead of replacing it,
                    // and every case below works the same way.
                    message.serverHeartbeat = input.mergeObject(message.serverHeartbeat, ServerHeartbeat.getSchema());
                    break;
                case 2:
                    message.quoteDelta = input.mergeObject(message.quoteDelta, QuoteDelta.getSchema());
                    break;
                case 3:
                    message.trade = input.mergeObject(message.trade, Trade.getSchema());
                    break;
                case 4:
                    message.subscriptionSuccess = input.mergeObject(message.subscriptionSuccess, SubscriptionSuccess.getSchema());
                    break;
                case 5:
                    message.subscriptionFailure = input.mergeObject(message.subscriptionFailure, SubscriptionFailure.getSchema());
                    break;
                case 6:
                    message.subscriptionCancel = input.mergeObject(message.subscriptionCancel, SubscriptionCancel.getSchema());
                    break;
                case 7:
                    message.throttleStart = input.mergeObject(message.throttleStart, ThrottleStart.getSchema());
                    break;
                case 8:
                    message.throttleEnd = input.mergeObject(message.throttleEnd, ThrottleEnd.getSchema());
                    break;
                case 9:
                    message.auxData = input.mergeObject(message.auxData, AuxData.getSchema());
                    break;
                case 10:
                    message.optionData = input.mergeObject(message.optionData, OptionData.getSchema());
                    break;
                case 11:
                    message.feedStatus = input.mergeObject(message.feedStatus, FeedStatus.getSchema());
                    break;
                case 12:
                    message.fullQuote = input.mergeObject(message.fullQuote, Quote.getSchema());
                    break;
                case 13:
                    message.bondData = input.mergeObject(message.bondData, BondData.getSchema());
                    break;
                default:
                    // Any number outside 0 to 13, such as 14, is handed to the input's
                    // unknown-field handling, and the loop moves on to the next field.
                    input.handleUnknownField(number, this);
            }
        }
    }

    public void writeTo(Output output, ServerMessage message) throws IOException
    {
        // Fields go out in ascending number order. The false flag marks each one as a single,
        // non-repeated value.
        if(message.serverHeartbeat != null)
             output.writeObject(1, message.serverHeartbeat, ServerHeartbeat.getSchema(), false);

        if(message.quoteDelta != null)
             output.writeObject(2, message.quoteDelta, QuoteDelta.getSchema(), false);

        if(message.trade != null)
             output.writeObject(3, message.trade, Trade.getSchema(), false);

        if(message.subscriptionSuccess != null)
             output.writeObject(4, message.subscriptionSuccess, SubscriptionSuccess.getSchema(), false);

        if(message.subscriptionFailure != null)
             output.writeObject(5, message.subscriptionFailure, SubscriptionFailure.getSchema(), false);


        if(message.subscriptionCancel != null)
             output.writeObject(6, message.subscriptionCancel, SubscriptionCancel.getSchema(), false);

        if(message.throttleStart != null)
             output.writeObject(7, message.throttleStart, ThrottleStart.getSchema(), false);

        if(message.throttleEnd != null)
             output.writeObject(8, message.throttleEnd, ThrottleEnd.getSchema(), false);

        if(message.auxData != null)
             output.writeObject(9, message.auxData, AuxData.getSchema(), false);

        if(message.optionData != null)
             output.writeObject(10, message.optionData, OptionData.getSchema(), false);

        if(message.feedStatus != null)
             output.writeObject(11, message.feedStatus, FeedStatus.getSchema(), false);


        if(message.fullQuote != null)
             output.writeObject(12, message.fullQuote, Quote.getSchema(), false);


        if(message.bondData != null)
             output.writeObject(13, message.bondData, BondData.getSchema(), false);

    }

    /**
     * Returns null for any number outside 1 to 13. These numbers must match those used in
     * mergeFrom, writeTo and __fieldMap.
     */
    public String getFieldName(int number)
    {
        switch(number)
        {
            case 1: return "serverHeartbeat";
            case 2: return "quoteDelta";
            case 3: return "trade";
            case 4: return "subscriptionSuccess";
            case 5: return "subscriptionFailure";
            case 6: return "subscriptionCancel";
            case 7: return "throttleStart";
            case 8: return "throttleEnd";
            case 9: return "auxData";
            case 10: return "optionData";
            case 11: return "feedStatus";
            case 12: return "fullQuote";
            case 13: return "bondData";
            default: return null;
        }
    }

    public int getFieldNumber(String name)
    {
        // An unknown name yields 0, the same value mergeFrom treats as end of input, so 0 also
        // means "no such field".
        final Integer number = __fieldMap.get(name);
        return number == null ? 0 : number.intValue();
    }

    /**
     * Filled once in the static block below and only read afterwards. Keys are the names from
     * getFieldName, and values are their numbers.
     */
    private static final java.util.HashMap<String,Integer> __fieldMap = new java.util.HashMap<String,Integer>();
    static
    {
        __fieldMap.put("serverHeartbeat", 1);
        __fieldMap.put("quoteDelta", 2);
        __fieldMap.put("trade", 3);
        __fieldMap.put("subscriptionSuccess", 4);
        __fieldMap.put("subscriptionFailure", 5);
        __fieldMap.put("subscriptionCancel", 6);
        __fieldMap.put("throttleStart", 7);
        __fieldMap.put("throttleEnd", 8);
        __fieldMap.put("auxData", 9);
        __fieldMap.put("optionData", 10);
        __fieldMap.put("feedStatus", 11);
        __fieldMap.put("fullQuote", 12);
        __fieldMap.put("bondData", 13);
    }
}
