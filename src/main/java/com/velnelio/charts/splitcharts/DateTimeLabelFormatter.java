package com.velnelio.charts.splitcharts;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.ReadableInstant;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Turns millisecond timestamps into axis labels and finds label-aligned values for one time step
 * per subclass.
 */
public abstract class DateTimeLabelFormatter {

    public static DateTimeLabelFormatter tenthsOfSecond() {
        return new TenthsOfSecond();
    }

    public static DateTimeLabelFormatter seconds() {
        return new Seconds();
    }

    public static DateTimeLabelFormatter minutes() {
        return new Minutes();
    }

    public static DateTimeLabelFormatter days() {
        return new Days();
    }

    public static DateTimeLabelFormatter months() {
        return new Months();
    }
    //region Конструктор и основные публичные методы

    private final String format;
    private final DateTimeFormatter formatter;

    /**
     * Длина подписи, в символах
     */
    private int estimatedLength;

    protected DateTimeLabelFormatter(String format) {
        this.format = format;
        // Month and day names use a fixed US locale. No zone is set, so the default time zone
        // applies to both printing and parsing.
        this.formatter = DateTimeFormat.forPattern(format).withLocale(Locale.US);
    }

    /**
     * Переводит заданное число в формате unix timestamp в строку в заданном формате.
     *
     * @param value число, означающее время
     * @return строка с отформатированным значением времени
     */
    public String format(double value) {
        // Fractional milliseconds are dropped before printing.
        return formatter.print((long) value);
    }

    /**
     * @return минимальное расстояние до соседнего значения, чтобы отображаемое на нем значение времени изменилось.
     */
    public abstract double getMinimumValueShiftForChange();

    /**
     * Для заданного value определяет ближайющие слева (или справа - параметр ceiling)
     * - круглые" значения времени. Например, для value, означающего 15:07 при параметре ceiling=false
     * вернёт значение, означающее "15:07:00". При условии, что параметр formatter=DateTimeLabelFormatter.seconds().
     */
    public double getNextEvenValue(double value, boolean ceiling) {
        // With seconds(), 15:07:30.250 floors to 15:07:30.000, and with ceiling to 15:07:31.000. A
        // value already on a boundary still moves a full step up.
        DateTime leftEvenValue = getLeftEvenValue(new DateTime((long) value));
        ReadableInstant result = ceiling ? getNextEvenValue(leftEvenValue) : leftEvenValue;
        return result.getMillis();
    }

    protected abstract DateTime getLeftEvenValue(DateTime value);

    protected ReadableInstant getNextEvenValue(DateTime value) {
        // A fixed step in milliseconds; Days and Months override this with calendar arithmetic
        // because their lengths vary.
        return value.plus((long) getMinimumValueShiftForChange());
    }

    /**
     * По строке, представляющей время, преобразует её в число в формате unix timestamp.
     * Выбрасывает исключение, если время в строке записано неправильно.
     */
    public Number parse(String formatted) throws NumberFormatException {
        // The parsed milliseconds are returned as a Double.
        return (double) formatter.parseMillis(formatted);
    }

    //endregion
    //region Работа с длиной отображаемой строки времени

    /**
     * Была ли уже оценена длина подписи
     */
    private boolean hasMeasurements = false;

    /**
     * @return примерное максимально возможное количество символов в отображении.
     */
    public int getMaxAmountChars() {
        ensureItHasMeasurements();
        return estimatedLength;
    }

    private void ensureItHasMeasurements() {
        if (hasMeasurements) {
            return;
        }
        // Computed once, on first use, and cached.
        estimatedLength = estimateLength();
        hasMeasurements = true;
    }

    /**
     * @return cколько символов, по примерным оценкам, занимает строка формата
     */
    protected int estimateLength() {
        // The pattern length plus a margin of 20 characters.
        return format.length() + 20;
    }

    //endregion
    //region Fluent
    private static class TenthsOfSecond extends DateTimeLabelFormatter {

        private TenthsOfSecond() {
            super("dd.MM.yyyy HH:mm:ss.S");
        }

        @Override
        public double getMinimumValueShiftForChange() {
            return 100;
        }

        @Override
        public DateTime getLeftEvenValue(DateTime value) {
            int millis = value.getMillisOfSecond();
            // Rounds down to a tenth of a second: 234 ms becomes 200 ms.
            return value.withMillisOfSecond(millis / 100 * 100);
        }
    }

    private static class Seconds extends DateTimeLabelFormatter {

        private Seconds() {
            super("dd.MM.yyyy HH:mm:ss");
        }

        @Override
        public double getMinimumValueShiftForChange() {
            return 1000;
        }

        @Override
        public DateTime getLeftEvenValue(DateTime value) {
            return value.withMillisOfSecond(0);
        }
    }

    private static class Minutes extends DateTimeLabelFormatter {

        private Minutes() {
            super("dd.MM.yyyy HH:mm");
        }

        @Override
        public double getMinimumValueShiftForChange() {
            return 60 * 1000;
        }

        @Override
        public DateTime getLeftEvenValue(DateTime value) {
            return value.withMillisOfSecond(0).withSecondOfMinute(0);
        }
    }

    private static class Days extends DateTimeLabelFormatter {

        private Days() {
            super("dd.MM.yyyy");
        }

        @Override
        public double getMinimumValueShiftForChange() {
            return 24 * 60 * 60 * 1000;
        }

        @Override
        public DateTime getLeftEvenValue(DateTime value) {
            return value.withTimeAtStartOfDay();
        }

        @Override
        protected ReadableInstant getNextEvenValue(DateTime value) {
            // Calendar days are added instead of a fixed 24 h, so days of other lengths still land
            // on midnight.
            return value.plusDays(1);
        }
    }

    private static class Months extends DateTimeLabelFormatter {

        private Months() {
            super("MM.yyyy");
        }

        @Override
        public double getMinimumValueShiftForChange() {
            // 31 days covers the longest month. The long literal keeps the product, 2,678,400,000,
            // from overflowing int.
            return 31L * 24 * 60 * 60 * 1000;
        }

        @Override
        public DateTime getLeftEvenValue(DateTime value) {
            // Floors to midnight on the first day of the month.
            return value.withDayOfMonth(1).withTimeAtStartOfDay();
        }

        @Override
        protected ReadableInstant getNextEvenValue(DateTime value) {
            return value.plusMonths(1);
        }
    }
}
//endregion
