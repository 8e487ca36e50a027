/*
 * Carries one option analytics update: a theoretical price, implied volatility, several
 * sensitivity values and rate figures, all keyed by a subscription id and a timestamp. The class
 * is its own protostuff schema: `writeTo` emits fields 1 to 14 in numeric order, and `mergeFrom`
 * reads field numbers until it sees 0. subscriptionId, timestamp and matchesSchedule (field 10)
 * are required, and `writeTo` throws if any is null. Only theoreticalPrice is a nested Decimal;
 * every other analytic value is a Double written as a protobuf double. Java serialization reuses
 * the same schema through delimited streams.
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
 * Implementing both Message and Schema lets protostuff read and write an OptionData with no
 * separately registered schema class.
 */
public final class OptionData implements Externalizable, Message<OptionData>, Schema<OptionData> {


    public static Schema<OptionData> getSchema() {
        return DEFAULT_INSTANCE;
    }

    public static OptionData getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Returned by getSchema, getDefaultInstance and cachedSchema. The schema methods act only on
     * their message argument, so one shared instance serves every OptionData.
     */
    static final OptionData DEFAULT_INSTANCE = new OptionData();


    /**
     * Boxed so that null means absent; any null optional field is left out of the output.
     */
    private Integer subscriptionId;
    private Long timestamp;
    private Long providerTimestamp;
    private Double impliedVolatility;
    private Decimal theoreticalPrice;
    private Double delta;
    private Double vega;
    private Double theta;
    private Double gamma;
    /**
     * Declared in the middle of the optional fields, but required: its field number 10 sits
     * between gamma (9) and impliedForwardPrice (11).
     */
    private Boolean matchesSchedule;
    private Double impliedForwardPrice;
    private Double riskFreeRate;
    private Double volatilityIndex;
    private Double rho;

    /**
     * Externalizable needs a public no-argument constructor, and `newMessage` uses it as well.
     */
    public OptionData() {

    }

    /**
     * Sets exactly the three required fields; all eleven optional fields start as null.
     */
    public OptionData(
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

    public OptionData setSubscriptionId(Integer subscriptionId) {
        this.subscriptionId = subscriptionId;
        return this;
    }

    // timestamp

    public Long getTimestamp() {
        return timestamp;
    }

    public OptionData setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    // providerTimestamp

    public Long getProviderTimestamp() {
        return providerTimestamp;
    }

    public OptionData setProviderTimestamp(Long providerTimestamp) {
        this.providerTimestamp = providerTimestamp;
        return this;
    }

    // impliedVolatility

    public Double getImpliedVolatility() {
        return impliedVolatility;
    }

    public OptionData setImpliedVolatility(Double impliedVolatility) {
        this.impliedVolatility = impliedVolatility;
        return this;
    }

    // theoreticalPrice

    public Decimal getTheoreticalPrice() {
        return theoreticalPrice;
    }

    public OptionData setTheoreticalPrice(Decimal theoreticalPrice) {
        this.theoreticalPrice = theoreticalPrice;
        return this;
    }

    // delta

    public Double getDelta() {
        return delta;
    }

    public OptionData setDelta(Double delta) {
        this.delta = delta;
        return this;
    }

    // vega

    public Double getVega() {
        return vega;
    }

    public OptionData setVega(Double vega) {
        this.vega = vega;
        return this;
    }

    // theta

    public Double getTheta() {
        return theta;
    }

    public OptionData setTheta(Double theta) {
        this.theta = theta;
        return this;
    }

    // gamma

    public Double getGamma() {
        return gamma;
    }

    public OptionData setGamma(Double gamma) {
        this.gamma = gamma;
        return this;
    }

    // matchesSchedule

    public Boolean getMatchesSchedule() {
        return matchesSchedule;
    }

    public OptionData setMatchesSchedule(Boolean matchesSchedule) {
        this.matchesSchedule = matchesSchedule;
        return this;
    }

    // impliedForwardPrice
    public Double getImpliedForwardPrice() {
        return impliedForwardPrice;
    }

    public OptionData setImpliedForwardPrice(Double impliedForwardPrice) {
        this.impliedForwardPrice = impliedForwardPrice;
        return this;
    }

    //riskFreeRate

    public Double getRiskFreeRate() {
        return riskFreeRate;
    }

    public OptionData setRiskFreeRate(Double riskFreeRate) {
        this.riskFreeRate = riskFreeRate;
        return this;
    }

    //volatilityIndex

    public Double getVolatilityIndex() {
        return volatilityIndex;
    }

    public OptionData setVolatilityIndex(Double volatilityIndex) {
        this.volatilityIndex = volatilityIndex;
        return this;
    }

    //rho

    public Double getRho() {
        return rho;
    }

    public OptionData setRho(Double rho) {
        this.rho = rho;
        return this;
    }


    // java serialization

    @Override
    public void readExternal(ObjectInput in) throws IOException {
        // Merges a length-prefixed message into this newly constructed instance.
        GraphIOUtil.mergeDelimitedFrom(in, this, this);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Fails through `writeTo` with UninitializedMessageException if any required field is
        // null.
        GraphIOUtil.writeDelimitedTo(out, this, this);
    }

    // message method

    public Schema<OptionData> cachedSchema() {
        return DEFAULT_INSTANCE;
    }

    // schema methods

    public OptionData newMessage() {
        return new OptionData();
    }

    public Class<OptionData> typeClass() {
        return OptionData.class;
    }

    public String messageName() {
        return OptionData.class.getSimpleName();
    }

    public String messageFullName() {
        return OptionData.class.getName();
    }

    /**
     * True only when subscriptionId, timestamp and matchesSchedule are all non-null; optional
     * analytics such as delta or rho do not matter.
     */
    public boolean isInitialized(OptionData message) {
        return
                message.subscriptionId != null
                        && message.timestamp != null
                        && message.matchesSchedule != null;
    }

    public void mergeFrom(Input input, OptionData message) throws IOException {
        // Field number 0 ends the loop. A number seen twice overwrites the scalar read earlier, so
        // if delta arrives as 0.4 and then as 0.5, it ends up 0.5.
        for (int number = input.readFieldNumber(this); ; number = input.readFieldNumber(this)) {
            switch (number) {
                case 0:
                    return;
                case 1:
                    // The uint32 value lands in a signed Integer, so values above
                    // Integer.MAX_VALUE appear negative.
                    message.subscriptionId = input.readUInt32();
                    break;
                case 2:
                    message.timestamp = input.readUInt64();
                    break;
                case 3:
                    message.providerTimestamp = input.readUInt64();
                    break;
                case 4:
                    // The doubles are read as fixed 64-bit protobuf values, so NaN and infinities
                    // pass through unchanged.
                    message.impliedVolatility = input.readDouble();
                    break;

                case 5:
                    // If theoreticalPrice is already set, the incoming Decimal is merged into it;
                    // if it is null, a new one is created from Decimal's schema.
                    message.theoreticalPrice = input.mergeObject(message.theoreticalPrice, Decimal.getSchema());
                    break;

                case 6:
                    message.delta = input.readDouble();
                    break;
                case 7:
                    message.vega = input.readDouble();
                    break;
                case 8:
                    message.theta = input.readDouble();
                    break;
                case 9:
                    message.gamma = input.readDouble();
                    break;

                case 10:
                    message.matchesSchedule = input.readBool();
                    break;
                case 11:
                    message.impliedForwardPrice = input.readDouble();
                    break;
                case 12:
                    message.riskFreeRate = input.readDouble();
                    break;
                case 13:
                    message.volatilityIndex = input.readDouble();
                    break;
                case 14:
                    message.rho = input.readDouble();
                    break;
                default:
                    // Numbers above 14, or any other unknown number, are passed to the input to
                    // handle, so data with extra fields can still be read.
                    input.handleUnknownField(number, this);
            }
        }
    }


    public void writeTo(Output output, OptionData message) throws IOException {
        // Fields are written in ascending number order, each marked non-repeated with `false`. The
        // first null required field stops the write with UninitializedMessageException.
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

        if (message.impliedVolatility != null) {
            output.writeDouble(4, message.impliedVolatility, false);
        }

        if (message.theoreticalPrice != null) {
            output.writeObject(5, message.theoreticalPrice, Decimal.getSchema(), false);
        }

        if (message.delta != null) {
            output.writeDouble(6, message.delta, false);
        }
        if (message.vega != null) {
            output.writeDouble(7, message.vega, false);
        }

        if (message.theta != null) {
            output.writeDouble(8, message.theta, false);
        }

        if (message.gamma != null) {
            output.writeDouble(9, message.gamma, false);
        }

        // This check comes after fields 1 to 9 are already written, so when it throws, the output
        // already holds those fields.
        if (message.matchesSchedule == null) {
            throw new UninitializedMessageException(message);
        }
        output.writeBool(10, message.matchesSchedule, false);

        // Fields 11 to 14 are optional and are written only when they are non-null.
        if (message.impliedForwardPrice != null) {
            output.writeDouble(11, message.impliedForwardPrice, false);
        }

        if (message.riskFreeRate != null) {
            output.writeDouble(12, message.riskFreeRate, false);
        }

        if (message.volatilityIndex != null) {
            output.writeDouble(13, message.volatilityIndex, false);
        }

        if (message.rho != null) {
            output.writeDouble(14, message.rho, false);
        }
    }


    /**
     * Must agree with `mergeFrom`, `writeTo` and `__fieldMap`; for example, 10 gives
     * "matchesSchedule", and 15 gives null.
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
                return "impliedVolatility";
            case 5:
                return "theoreticalPrice";
            case 6:
                return "delta";
            case 7:
                return "vega";
            case 8:
                return "theta";
            case 9:
                return "gamma";
            case 10:
                return "matchesSchedule";
            case 11:
                return "impliedForwardPrice";
            case 12:
                return "riskFreeRate";
            case 13:
                return "volatilityIndex";
            case 14:
                return "rho";
            default:
                return null;
        }
    }

    /**
     * An unknown name gives 0, the same value that ends `mergeFrom`; "rho" gives 14.
     */
    public int getFieldNumber(String name) {
        final Integer number = __fieldMap.get(name);
        return number == null ? 0 : number.intValue();
    }

    /**
     * Filled once by the static block below with the reverse of `getFieldName`, and only read
     * afterwards.
     */
    private static final HashMap<String, Integer> __fieldMap = new HashMap<String, Integer>();

    static {
        __fieldMap.put("subscriptionId", 1);
        __fieldMap.put("timestamp", 2);
        __fieldMap.put("providerTimestamp", 3);
        __fieldMap.put("impliedVolatility", 4);
        __fieldMap.put("theoreticalPrice", 5);
        __fieldMap.put("delta", 6);
        __fieldMap.put("vega", 7);
        __fieldMap.put("theta", 8);
        __fieldMap.put("gamma", 9);
        __fieldMap.put("matchesSchedule", 10);
        __fieldMap.put("impliedForwardPrice", 11);
        __fieldMap.put("riskFreeRate", 12);
        __fieldMap.put("volatilityIndex", 13);
        __fieldMap.put("rho", 14);

    }

    @Override
    public String toString() {
        // Absent fields print as null, and theoreticalPrice prints through Decimal's own toString.
        return "OptionData{" +
                "subscriptionId=" + subscriptionId +
                ", timestamp=" + timestamp +
                ", providerTimestamp=" + providerTimestamp +
                ", impliedVolatility=" + impliedVolatility +
                ", theoreticalPrice=" + theoreticalPrice +
                ", delta=" + delta +
                ", vega=" + vega +
                ", theta=" + theta +
                ", gamma=" + gamma +
                ", matchesSchedule=" + matchesSchedule +
                ", impliedForwardPrice=" + impliedForwardPrice +
                ", riskFreeRate=" + riskFreeRate +
                ", volatilityIndex=" + volatilityIndex +
                ", rho=" + rho +
                '}';
    }
}
