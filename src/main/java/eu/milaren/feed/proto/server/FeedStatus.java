/*
 * Reports whether one subscription's feed and its schedule are active, and carries an optional
 * text message. The class is its own protostuff schema: `writeTo` emits fields 1 to 4 in order,
 * and `mergeFrom` reads field numbers until it sees 0. subscriptionId, active and scheduleActive
 * are required, and `writeTo` throws if any of them is null. Java serialization goes through the
 * same schema.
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

public final class FeedStatus implements Externalizable, Message<FeedStatus>, Schema<FeedStatus> {


    public static Schema<FeedStatus> getSchema() {
        return DEFAULT_INSTANCE;
    }

    public static FeedStatus getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Returned by getSchema, getDefaultInstance and cachedSchema; the schema methods act only on
     * the message passed to them, so sharing this instance is enough.
     */
    static final FeedStatus DEFAULT_INSTANCE = new FeedStatus();


    private Integer subscriptionId;
    private Boolean active;
    /**
     * The only optional field; `writeTo` leaves it out when it is null.
     */
    private String message;
    private Boolean scheduleActive;

    public FeedStatus() {

    }

    /**
     * Sets the three required fields, leaving message null.
     */
    public FeedStatus(
            Integer subscriptionId,
            Boolean active,
            Boolean scheduleActive
    ) {
        this.subscriptionId = subscriptionId;
        this.active = active;
        this.scheduleActive = scheduleActive;
    }

    // getters and setters

    // subscriptionId

    public Integer getSubscriptionId() {
        return subscriptionId;
    }

    public FeedStatus setSubscriptionId(Integer subscriptionId) {
        this.subscriptionId = subscriptionId;
        return this;
    }

    // active

    public Boolean getActive() {
        return active;
    }

    public FeedStatus setActive(Boolean active) {
        this.active = active;
        return this;
    }

    // message

    public String getMessage() {
        return message;
    }

    public FeedStatus setMessage(String message) {
        this.message = message;
        return this;
    }

    public Boolean getScheduleActive() {
        return scheduleActive;
    }

    public FeedStatus setScheduleActive(Boolean scheduleActive) {
        this.scheduleActive = scheduleActive;
        return this;
    }

    // java serialization

    @Override
    public void readExternal(ObjectInput in) throws IOException {
        // Merges a length-prefixed message into the instance that the public no-argument
        // constructor has created.
        GraphIOUtil.mergeDelimitedFrom(in, this, this);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        GraphIOUtil.writeDelimitedTo(out, this, this);
    }

    // message method

    public Schema<FeedStatus> cachedSchema() {
        return DEFAULT_INSTANCE;
    }

    // schema methods

    public FeedStatus newMessage() {
        return new FeedStatus();
    }

    public Class<FeedStatus> typeClass() {
        return FeedStatus.class;
    }

    public String messageName() {
        return FeedStatus.class.getSimpleName();
    }

    public String messageFullName() {
        return FeedStatus.class.getName();
    }

    /**
     * Matches the three null checks that make `writeTo` throw.
     */
    public boolean isInitialized(FeedStatus message) {
        return
                message.subscriptionId != null
                && message.active != null
                && message.scheduleActive != null;
    }

    public void mergeFrom(Input input, FeedStatus message) throws IOException {
        // Reads until field number 0. A repeated number overwrites the earlier value, and numbers
        // other than 1 to 4 go to handleUnknownField.
        for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this)) {
            switch(number) {
                case 0:
                    return;
                case 1:
                    message.subscriptionId = input.readUInt32();
                    break;
                case 2:
                    message.active = input.readBool();
                    break;
                case 3:
                    // The `message` parameter is the object being filled, and `message.message` is
                    // its text field.
                    message.message = input.readString();
                    break;
                case 4:
                    message.scheduleActive = input.readBool();
                    break;
                default:
                    input.handleUnknownField(number, this);
            }
        }
    }


    public void writeTo(Output output, FeedStatus message) throws IOException {
        // Throws UninitializedMessageException for a null required field. A null scheduleActive is
        // found only after fields 1 to 3 have been written to the output.
        if(message.subscriptionId == null)
            throw new UninitializedMessageException(message);
        output.writeUInt32(1, message.subscriptionId, false);

        if(message.active == null)
            throw new UninitializedMessageException(message);
        output.writeBool(2, message.active, false);

        if(message.message != null)
            output.writeString(3, message.message, false);

        if(message.scheduleActive == null)
            throw new UninitializedMessageException(message);
        output.writeBool(4, message.scheduleActive, false);
    }


    /**
     * Inverse of `getFieldNumber`: for example, 3 gives "message", and 5 gives null.
     */
    public String getFieldName(int number) {
        switch(number) {
            case 1: return "subscriptionId";
            case 2: return "active";
            case 3: return "message";
            case 4: return "scheduleActive";
            default: return null;
        }
    }

    /**
     * Looks the name up in `__fieldMap`; an unknown name gives 0, which `mergeFrom` treats as end
     * of input.
     */
    public int getFieldNumber(String name) {
        final Integer number = __fieldMap.get(name);
        return number == null ? 0 : number.intValue();
    }

    private static final HashMap<String, Integer> __fieldMap = new HashMap<String, Integer>();
    static {
        __fieldMap.put("subscriptionId", 1);
        __fieldMap.put("active", 2);
        __fieldMap.put("message", 3);
        __fieldMap.put("scheduleActive", 4);
    }

    @Override
    public String toString() {
        return "FeedStatus{" +
                "subscriptionId=" + subscriptionId +
                ", active=" + active +
                ", message=" + message +
                ", scheduleActive=" + scheduleActive +
                '}';
    }
}
