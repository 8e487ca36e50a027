/*
 * Carries one bond pricing update, keyed by a subscription id and a timestamp, and converts it to
 * and from the protobuf wire format through protostuff. The class acts as its own message and its
 * own schema: `writeTo` emits fields 1 to 9 in numeric order, and `mergeFrom` reads field numbers
 * until it sees 0. Three fields are required: subscriptionId, timestamp and matchesSchedule.
 * `isInitialized` checks those three, and `writeTo` throws if any is null. Java serialization
 * reuses the same schema through delimited streams. Nested prices and yields are encoded with the
 * schemas of Decimal and Yield.
 */
package eu.milaren.feed.proto.server;

import eu.milaren.feed.proto.Decimal;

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
 * Implementing both Message and Schema lets protostuff read and write a BondData with no
 * separately registered schema class.
 */
public final class BondData implements Externalizable, Message<BondData>, Schema<BondData> {


    /**
     * The schema methods read and write only the message passed to them and never this instance's
     * own fields, so one shared instance can handle every BondData.
     */
    public static Schema<BondData> getSchema() {
        return DEFAULT_INSTANCE;
    }

    public static BondData getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared by getSchema, getDefaultInstance and cachedSchema; it is created empty, and its
     * fields are never set by this class.
     */
    static final BondData DEFAULT_INSTANCE = new BondData();


    /**
     * Boxed types are used so that null means the field is absent. Only subscriptionId, timestamp
     * and matchesSchedule must be non-null before `writeTo` runs.
     */
    private Integer subscriptionId;
    private Long timestamp;
    private Long providerTimestamp;
    private Decimal dirtyPrice;
    private Long nextCouponDate;
    private Decimal couponPaymentAmount;
    private Decimal accruedInterest;
    private Yield yields;
    private Boolean matchesSchedule;

    /**
     * Externalizable needs a public no-argument constructor, and `newMessage` also uses it to
     * create empty instances to decode into.
     */
    public BondData() {

    }

    /**
     * Sets exactly the three fields that `isInitialized` and `writeTo` require; every optional
     * field starts as null.
     */
    public BondData(
            Integer subscriptionId,
            Long timestamp,
            Boolean matchesSchedule
    ) {
        this.subscriptionId = subscriptionId;
        this.timestamp = timestamp;
        this.matchesSchedule = matchesSchedule;
    }

    // getters and setters

    // subscriptionId

    public Integer getSubscriptionId() {
        return subscriptionId;
    }


    /**
     * Like every setter here, this assigns without validation and returns this so that calls can
     * be chained; passing null marks the field as absent again.
     */
    public BondData setSubscriptionId(Integer subscriptionId) {
        this.subscriptionId = subscriptionId;
        return this;
    }

    // timestamp

    public Long getTimestamp() {
        return timestamp;
    }


    public BondData setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    // providerTimestamp

    public Long getProviderTimestamp() {
        return providerTimestamp;
    }


    public BondData setProviderTimestamp(Long providerTimestamp) {
        this.providerTimestamp = providerTimestamp;
        return this;
    }

    // dirtyPrice

    public Decimal getDirtyPrice() {
        return dirtyPrice;
    }


    public BondData setDirtyPrice(Decimal dirtyPrice) {
        this.dirtyPrice = dirtyPrice;
        return this;
    }

    // nextCouponDate

    public Long getNextCouponDate() {
        return nextCouponDate;
    }


    public BondData setNextCouponDate(Long nextCouponDate) {
        this.nextCouponDate = nextCouponDate;
        return this;
    }

    // couponPaymentAmount

    public Decimal getCouponPaymentAmount() {
        return couponPaymentAmount;
    }


    public BondData setCouponPaymentAmount(Decimal couponPaymentAmount) {
        this.couponPaymentAmount = couponPaymentAmount;
        return this;
    }

    // accruedInterest

    public Decimal getAccruedInterest() {
        return accruedInterest;
    }


    public BondData setAccruedInterest(Decimal accruedInterest) {
        this.accruedInterest = accruedInterest;
        return this;
    }

    // yields

    public Yield getYields() {
        return yields;
    }


    public BondData setYields(Yield yields) {
        this.yields = yields;
        return this;
    }

    // matchesSchedule

    public Boolean getMatchesSchedule() {
        return matchesSchedule;
    }


    public BondData setMatchesSchedule(Boolean matchesSchedule) {
        this.matchesSchedule = matchesSchedule;
        return this;
    }

    // java serialization

    @Override
    public void readExternal(ObjectInput in) throws IOException {
        // Reads a length-prefixed protobuf message and merges it into this instance, which Java
        // serialization has just built with the no-argument constructor.
        GraphIOUtil.mergeDelimitedFrom(in, this, this);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Writes this instance length-prefixed, so it can throw UninitializedMessageException, as
        // `writeTo` does, when a required field is null.
        GraphIOUtil.writeDelimitedTo(out, this, this);
    }

    // message method

    public Schema<BondData> cachedSchema() {
        return DEFAULT_INSTANCE;
    }

    // schema methods

    public BondData newMessage() {
        return new BondData();
    }

    public Class<BondData> typeClass() {
        return BondData.class;
    }

    public String messageName() {
        return BondData.class.getSimpleName();
    }

    public String messageFullName() {
        return BondData.class.getName();
    }

    /**
     * True only when all three required fields are non-null; optional fields such as dirtyPrice or
     * yields do not affect the result.
     */
    public boolean isInitialized(BondData message) {
        return
                message.subscriptionId != null
                        && message.timestamp != null
                        && message.matchesSchedule != null;
    }

    public void mergeFrom(Input input, BondData message) throws IOException {
        // Field number 0 means the input has no more fields, and the loop runs until then. A field
        // number seen again overwrites the scalar read earlier, so the last value wins.
        for (int number = input.readFieldNumber(this); ; number = input.readFieldNumber(this)) {
            switch (number) {
                case 0:
                    return;
                case 1:
                    // The uint32 value is stored in a signed Integer, so wire values above
                    // Integer.MAX_VALUE show up as negative numbers.
                    message.subscriptionId = input.readUInt32();
                    break;
                case 2:
                    message.timestamp = input.readUInt64();
                    break;
                case 3:
                    message.providerTimestamp = input.readUInt64();
                    break;
                case 4:
                    // Passing the current dirtyPrice lets protostuff merge into an existing
                    // Decimal instead of replacing it; if the field is null, a new one is created
                    // from Decimal's schema.
                    message.dirtyPrice = input.mergeObject(message.dirtyPrice, Decimal.getSchema());
                    break;

                case 5:
                    message.nextCouponDate = input.readUInt64();
                    break;
                case 6:
                    message.couponPaymentAmount = input.mergeObject(message.couponPaymentAmount, Decimal.getSchema());
                    break;

                case 7:
                    message.accruedInterest = input.mergeObject(message.accruedInterest, Decimal.getSchema());
                    break;

                case 8:
                    message.yields = input.mergeObject(message.yields, Yield.getSchema());
                    break;

                case 9:
                    message.matchesSchedule = input.readBool();
                    break;
                default:
                    // Numbers outside 1 to 9 go to the input, which decides how to skip or keep
                    // the field, so data written with extra fields can still be read.
                    input.handleUnknownField(number, this);
            }
        }
    }


    public void writeTo(Output output, BondData message) throws IOException {
        // Fields are written in ascending number order, and the `false` argument marks each one as
        // a single, non-repeated value. Optional fields that are null are left out entirely.
        if (message.subscriptionId == null) {
            throw new UninitializedMessageException(message);
        }
        output.writeUInt32(1, message.subscriptionId, false);

        if (message.timestamp == null) {
            throw new UninitializedMessageException(message);
        }
        output.writeUInt64(2, message.timestamp, false);

        if (message.providerTimestamp != null) {
            output.writeUInt64(3, message.providerTimestamp, false);
        }

        if (message.dirtyPrice != null) {
            output.writeObject(4, message.dirtyPrice, Decimal.getSchema(), false);
        }

        if (message.nextCouponDate != null) {
            output.writeUInt64(5, message.nextCouponDate, false);
        }
        if (message.couponPaymentAmount != null) {
            output.writeObject(6, message.couponPaymentAmount, Decimal.getSchema(), false);
        }

        if (message.accruedInterest != null) {
            output.writeObject(7, message.accruedInterest, Decimal.getSchema(), false);
        }

        if (message.yields != null) {
            output.writeObject(8, message.yields, Yield.getSchema(), false);
        }

        // This check runs only after fields 1 to 8 have been written, so when it throws, those
        // fields are already in the output.
        if (message.matchesSchedule == null) {
            throw new UninitializedMessageException(message);
        }
        output.writeBool(9, message.matchesSchedule, false);
    }


    /**
     * Must stay in step with the numbers in `mergeFrom`, `writeTo` and `__fieldMap`; an unknown
     * number gives null.
     */
    public String getFieldName(int number) {
        switch (number) {
            case 1:
                return "subscriptionId";
            case 2:
                return "timestamp";
            case 3:
                return "providerTimestamp";
            case 4:
                return "dirtyPrice";
            case 5:
                return "nextCouponDate";
            case 6:
                return "couponPaymentAmount";
            case 7:
                return "accruedInterest";
            case 8:
                return "yields";
            case 9:
                return "matchesSchedule";
            default:
                return null;
        }
    }

    public int getFieldNumber(String name) {
        // Returns 0 for an unknown name, the same value `mergeFrom` treats as the end of input.
        // For example, "yields" gives 8, and "price" gives 0.
        final Integer number = __fieldMap.get(name);
        return number == null ? 0 : number.intValue();
    }

    /**
     * Filled once in the static block below and only read after that. It is the reverse of
     * `getFieldName`.
     */
    private static final HashMap<String, Integer> __fieldMap = new HashMap<String, Integer>();

    static {
        __fieldMap.put("subscriptionId", 1);
        __fieldMap.put("timestamp", 2);
        __fieldMap.put("providerTimestamp", 3);
        __fieldMap.put("dirtyPrice", 4);
        __fieldMap.put("nextCouponDate", 5);
        __fieldMap.put("couponPaymentAmount", 6);
        __fieldMap.put("accruedInterest", 7);
        __fieldMap.put("yields", 8);
        __fieldMap.put("matchesSchedule", 9);

    }

    @Override
    public String toString() {
        // Nested Decimal and Yield values appear through their own toString, and absent fields
        // print as null.
        return "BondData{" +
                "subscriptionId=" + subscriptionId +
                ", timestamp=" + timestamp +
                ", providerTimestamp=" + providerTimestamp +
                ", dirtyPrice=" + dirtyPrice +
                ", nextCouponDate=" + nextCouponDate +
                ", couponPaymentAmount=" + couponPaymentAmount +
                ", accruedInterest=" + accruedInterest +
                ", yields=" + yields +
                ", matchesSchedule=" + matchesSchedule +
                '}';
    }
}
