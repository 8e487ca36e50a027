/*
 * Holds one parameter of a DataSource as a sorted chart trace. Points are fetched asynchronously
 * into a sorted buffer that spans several screen widths around the visible window, and are then
 * copied from that buffer into the trace's own displayed point set for the current window.
 * Navigation calls (update, move, scale) go through requestFromDataSource, which decides whether
 * to refill the buffer, request a missing edge, or only redraw from what is already buffered. Data
 * replies, errors and realtime points hand their work to the Swing event thread with invokeLater,
 * where the buffer, the pending-request set and dataInterval are changed. The visible window's
 * start and duration are read from the plot's charts object on each call, so the plot must be set
 * before any of these methods run.
 */
package com.velnelio.charts.splitcharts;

import com.velnelio.charts.LegendPosition;
import com.velnelio.charts.Trace;
import com.velnelio.charts.common.IntervalFunctions;
import com.velnelio.charts.datasource.DataSource;
import com.velnelio.charts.datasource.DataSourceCallback;
import com.velnelio.charts.datasource.RealtimeListener;

import info.monitorenter.gui.chart.TracePoint2D;
import info.monitorenter.gui.chart.ITrace2D;
import info.monitorenter.gui.chart.ITracePoint2D;
import info.monitorenter.gui.chart.traces.Trace2DSorted;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NavigableSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.SwingUtilities;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends the sorted trace so that m_points, the points actually drawn, stays in x order; the
 * separate buffer field holds the wider prefetched range those points are copied from.
 */
public class BasicTrace extends Trace2DSorted implements Trace {

    private static final Logger logger = LoggerFactory.getLogger(BasicTrace.class);

    /**
     * Owner plot; every window calculation goes through getPlot().getCharts(), so replacing it
     * with setPlot changes which window the trace follows.
     */
    private BasicPlot plot;
    private LegendPosition yAxisPosition;
    private String parameterName;
    private DataSource dataSource;
    /**
     * Мы выбираем все точки за предыдущие, текущие и следующие 2 экрана (2 левых, 2 правых).
     * Тогда мы можем быстро сдвигаться при изменении смещения на 1 экран влево или вправо.
     */
    private NavigableSet<TracePoint2D> buffer;

    /**
     * Intervals sent to the data source whose reply or error has not yet arrived; they count as
     * covered when later requests are trimmed in dataRequestWrapper.
     */
    private Set<Interval> requestedIntervals;
    private static final long serialVersionUID = 416352534151860956L;
    private RealtimeListener realtimeListener;
    /**
     * Интервал, в котором содержатся данные от {@link DataSource}
     */
    private Interval dataInterval;
    /**
     * Base legend text without the average suffix, kept so updateAverage can rebuild the name each
     * time.
     */
    private String title;
    private Boolean isAverageEnabled;

    //region Конструкторы
    private BasicTrace(BasicPlot plot, DataSource dataSource, String parameterName, LegendPosition yAxisPosition) {
        this.plot = plot;
        this.dataSource = dataSource;
        this.parameterName = parameterName;
        // Until the first reply arrives, the source's preferred interval stands in as the range
        // where data is expected.
        dataInterval = dataSource.getPreferredInterval(parameterName);
        this.yAxisPosition = yAxisPosition;
        this.buffer = new TreeSet<>();
        // A set backed by ConcurrentHashMap, since it is both filled by the request path and
        // emptied by callbacks posted to the event thread.
        this.requestedIntervals = Collections.newSetFromMap(new ConcurrentHashMap<Interval, Boolean>());
        // A single listener instance is kept so that switchToHistoryMode can remove the same
        // object that switchToRealtimeMode added.
        this.realtimeListener = new TraceRealTimeListener();
        isAverageEnabled = plot.getAverageEnabled();
        setTracePainter(new StepTracePainter());
    }

    public static BasicTrace createTrace(BasicPlot plot, DataSource dataSource, String parameterName, LegendPosition yAxisPosition) {
        return new BasicTrace(plot, dataSource, parameterName, yAxisPosition);
    }

    //endregion
    //region Misc
    @Override
    public String toString() {
        return (dataSource.toString() + " - " + parameterName);
    }

    @Override
    public Color getTraceColor() {
        return super.getColor();
    }

    @Override
    public void setTraceColor(Color color) {
        super.setColor(color);
    }

    public void setPlot(BasicPlot plot) {
        this.plot = plot;
    }

    @Override
    public String getParameterName() {
        return parameterName;
    }

    @Override
    public DataSource getDataSource() {
        return dataSource;
    }

    @Override
    public void setDataSource(DataSource dataSource) {
        // The buffer and the pending requests are emptied and the realtime listener moved before
        // the source is swapped, and replies of the old source are ignored, so points from the old
        // source are never mixed with the new one.
        emptyBuffer();
        requestedIntervals.clear();
        switchToHistoryMode();
        this.dataSource = dataSource;
        if (getPlot().getCharts().isRealtimeModeEnabled()) switchToRealtimeMode();
        // The new source's preferred interval replaces the old one before the update is scheduled,
        // so the next request decisions use the new source's range.
        this.dataInterval = dataSource.getPreferredInterval(parameterName);
        getPlot().getCharts().scheduleUpdate();
    }

    @Override
    public int getDisplayedPointsCount() {
        // Counts only the points drawn in the current window, not the buffered ones.
        return m_points.size();
    }

    @Override
    public void setAverageEnabled(Boolean value) {
        if (isAverageEnabled != value) {
            isAverageEnabled = value;
            updateAverage();
        }
    }

    public void setLegendTitle(String title) {
        this.title = title;
        // Sets the plain title at once; updateAverage later appends the average when that is
        // enabled.
        setName(title);
    }

    @Override
    public boolean isEmpty() {
        return m_points.isEmpty();
    }

    public Interval getDataInterval() {
        return dataInterval;
    }

    public BasicPlot getPlot() {
        return plot;
    }

    @Override
    public LegendPosition getYAxisPosition() {
        return yAxisPosition;
    }

    @Override
    public void setYAxisPosition(LegendPosition position) {
        // The axes are re-laid out only on a real change; the current position must be non-null,
        // since equals is called on it.
        if (!yAxisPosition.equals(position)) {
            yAxisPosition = position;
            getPlot().scheduleUpdateYAxes();
        }
    }

    public int getDataRequestsPending() {
        return requestedIntervals.size();
    }
    //endregion
    //region Buffer routine
    /**
     * очистка всего буфера
     */
    private void emptyBuffer() {
        buffer.clear();
    }

    /**
     * Удаляет старые, ставшие ненужными данные из обоих концов буфера.
     * Ненужными считаются все данные, которые хранятся дальше последовавшего
     * за следующим текущего экрана.
     */
    private void clearBufferOldValues() {
        if (!buffer.isEmpty()) {
            // Trimming starts only once the buffer spans more than seven screen widths. For
            // example, with a 10-minute screen starting at 12:00 it fires above 70 minutes and
            // then keeps 11:40 to 12:30, two screens either side of the visible one.
            Duration maxBufferDuration = new Duration(getChartDisplayDuration().getMillis() * 7);
            if (new Duration((long) buffer.first().getX(), (long) buffer.last().getX()).compareTo(maxBufferDuration) > 0) {
                deleteOldValuesFromBufferLeft();
                deleteOldValuesFromBufferRight();
            }
        }
    }

    /**
     * Удаляет левый конец буфера, хранящий данные далеко слева от текущей начальной
     * точки экрана.
     */
    private void deleteOldValuesFromBufferLeft() {
        if (!buffer.isEmpty()) {
            // Anything earlier than two screen widths before the window start is no longer needed.
            long neededBufferStart = getChartStartDate().getMillis() - 2 * getChartDisplayDuration().getMillis();

            if (buffer.first().getX() < neededBufferStart) {
                Iterator<TracePoint2D> points = buffer.iterator();
                TracePoint2D neededPoint = buffer.first();
                while (points.hasNext()) {
                    TracePoint2D currentPoint = points.next();
                    if (currentPoint.getX() < neededBufferStart) {
                        neededPoint = currentPoint;
                    } else {
                        break;
                    }
                }
                // The scan stops at the last point left of the limit; headSet with inclusive=true
                // drops it and everything before it, so exactly the points with x below
                // neededBufferStart are removed.
                SortedSet<TracePoint2D> sub = buffer.headSet(neededPoint, true);
                logger.trace("Removed {} items from the left", sub.size());
                sub.clear();
            }
        }
    }

    /**
     * Удаляет ставший ненужным правый конец буфера.
     */
    private void deleteOldValuesFromBufferRight() {
        if (!buffer.isEmpty()) {
            // The right limit is the window start plus three widths, that is, two screens past the
            // window end.
            long neededBufferEnd = getChartStartDate().getMillis() + 3 * getChartDisplayDuration().getMillis();

            if (buffer.last().getX() > neededBufferEnd) {
                Iterator<TracePoint2D> points = buffer.descendingIterator();
                TracePoint2D neededPoint = buffer.last();
                while (points.hasNext()) {
                    TracePoint2D currentPoint = points.next();
                    if (currentPoint.getX() > neededBufferEnd) {
                        neededPoint = currentPoint;
                    } else {
                        break;
                    }
                }
                // tailSet includes its argument, so the first point over the limit, found from the
                // right, and all later ones are removed.
                SortedSet<TracePoint2D> sub = buffer.tailSet(neededPoint);
                logger.trace("Removed {} items from the right", sub.size());
                sub.clear();
            }
        }
    }

    /**
     * Возвращает интервал буфера минимального размера. Это ровно 3 экрана: 1 текущий
     * и по 1 экрану с обоих краёв буфера.
     */
    private Interval getMinimumBufferInterval() {
        long chartStart = getChartStartDate().getMillis();
        long chartDuration = getChartDisplayDuration().getMillis();
        // With start 12:00 and a 10-minute screen this gives 11:50 to 12:20; dataRequestWrapper
        // skips any request while this range counts as covered.
        return new Interval(chartStart - chartDuration, chartStart + 2 * chartDuration);
    }
    //endregion
    //region Запросы данных
    public void scheduleTraceUpdate(final Interval requestedInterval) {
        // A zero-length interval is ignored, so no redraw is queued for it.
        if (requestedInterval.getStartMillis() < requestedInterval.getEndMillis()) {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    // Если нужно отобразить полностью весь интервал, то просто очищаем
                    if (requestedInterval.getStart().compareTo(getChartStartDate()) <= 0
                            && requestedInterval.getEnd().compareTo(getChartEndDate()) >= 0) {
                        m_points.clear();
                    }
                    // The whole buffer is passed; addPointsInterval keeps only points inside both
                    // the requested interval and the visible window.
                    addPointsInterval(buffer.iterator(), requestedInterval);
                }
            });
        }
    }
    //endregion
    //region Data listener

    private class Listener implements DataSourceCallback {

        /** The source asked; its replies are dropped once the trace has another. */
        private final DataSource source = dataSource;

        @Override
        public void newData(final String parameterName, final Interval requestedInterval, final Iterator<TracePoint2D> points, final Interval newDataSourceInterval) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (source != dataSource) return;
                    // The source's reported interval replaces the stored one, so later edge
                    // requests stop at the real ends of the data.
                    dataInterval = newDataSourceInterval;
                    // Old points are trimmed before the new ones are added, so the span check uses
                    // the buffer as it was.
                    clearBufferOldValues();
                    long intervalStart = requestedInterval.getStartMillis();
                    long intervalEnd = requestedInterval.getEndMillis();

                    while (points.hasNext()) {
                        TracePoint2D p = points.next();
                        // Both ends are inclusive; points the source returns outside the asked
                        // interval are discarded.
                        if (intervalStart <= p.getX() && p.getX() <= intervalEnd) {
                            buffer.add(p);
                        }
                    }
                    scheduleTraceUpdate(requestedInterval);
                    // The pending entry is removed only after the redraw is queued; the interval
                    // given back must equal the one stored at request time or the entry stays.
                    requestedIntervals.remove(requestedInterval);
                }
            });
        }

        @Override
        public void error(String parameterName, final Interval requestedInterval, String errorText) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // On error the interval is only released from the pending set; nothing is
                    // retried here, so a later navigation call can request it again.
                    requestedIntervals.remove(requestedInterval);
                }
            });
        }
    }

    /**
     * Receives points pushed live by the source while realtime mode is on.
     */
    public class TraceRealTimeListener implements RealtimeListener {

        @Override
        public void pointAdded(final TracePoint2D point) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // A point newer than the known data end stretches dataInterval; for example,
                    // an end of 12:00:00 and a point at 12:00:05 make the end 12:00:05.
                    if (point.getX() > dataInterval.getEndMillis()) {
                        dataInterval = new Interval(dataInterval.getStartMillis(), (long) point.getX());
                    }
                    clearBufferOldValues();
                    // The point only enters the buffer; it is drawn when a later
                    // scheduleTraceUpdate copies it into the visible points.
                    buffer.add(point);
                }
            });
        }
    }

    //endregion
    //region Обработчики сдвигов интервала

    private void dataRequestWrapper(String parameterName, Interval requestedInterval) {
        // Covered ranges are the buffer's span from first to last x plus every interval still
        // pending.
        Set<Interval> existedIntervalsFull = new HashSet<>();
        if (!buffer.isEmpty()) {
            existedIntervalsFull.add(new Interval((long) buffer.first().getX(), (long) buffer.last().getX()));
        }
        for (Interval i : requestedIntervals) {
            existedIntervalsFull.add(new Interval(i));
        }
        // A request is made only when IntervalFunctions.fullyContained reports the minimum
        // three-screen range as not covered by these ranges.
        if (!IntervalFunctions.fullyContained(getMinimumBufferInterval(), existedIntervalsFull)) {
            // The requested interval is reduced by deductIntervals against the covered ranges, and
            // a zero-length remainder sends nothing.
            requestedInterval = IntervalFunctions.deductIntervals(requestedInterval, existedIntervalsFull);
            if (requestedInterval.getStartMillis() < requestedInterval.getEndMillis()) {
                logger.trace("request data {}", requestedInterval);
                // Each request gets a fresh Listener, which records the source current at this
                // moment so its reply can be checked against a later source.
                dataSource.requestData(parameterName, requestedInterval, new Listener());
                requestedIntervals.add(requestedInterval);
            }
        }
    }

    /**
     * False until the first full buffer refill is requested; before that, requestFromDataSource
     * acts even when the window does not overlap dataInterval.
     */
    private boolean isOnceUpdated = false;

    /**
     * Блок принятия решения из какого интервала запросить нужные данные.
     * Запросы отдаются по принципу "запросил T-диапазон - помимо нужных (текущих)
     * данных запрашиваются ещё и на N-диапазонов выше и ниже".
     */
    private void requestFromDataSource(String parameterName, final Interval interval) {
        long sourceStart = dataInterval.getStartMillis();
        // The source end is taken as at least the window end, so a window reaching past the known
        // data still counts as inside the source range.
        long sourceEnd = Math.max(dataInterval.getEndMillis(), getChartEndDate().getMillis());
        // An empty buffer becomes the interval 0 to 0, which does not overlap any window starting
        // after the epoch, so an empty buffer always takes the refill branch.
        long bufferStart = (long) (!buffer.isEmpty() ? buffer.first().getX() : 0);
        long bufferEnd = (long) (!buffer.isEmpty() ? buffer.last().getX() : 0);
        long chartStart = getChartStartDate().getMillis();
        long chartDuration = getChartDisplayDuration().getMillis();
        long chartEnd = chartStart + chartDuration;

        // Если ещё не обновлялись или если диапазон текущего отобраажения сцены
        // (не буфера) пересекается с новыми данными.
        if (!isOnceUpdated || (new Interval(chartStart, chartEnd)).overlaps(dataInterval)) {

            // если интервал на сцене не пересекается с интервалом буфера
            if (!(new Interval(chartStart, chartEnd)).overlaps(new Interval(bufferStart, bufferEnd))) {

                // если начало текущей сцены начинается раньше буфера, а LIVE (может пока еще и не LIVE ;) ) данные еще нет - не делаем ничего.
                if (getPlot().getCharts().isRealTimeAllowed() || (sourceStart < chartStart && chartStart < sourceEnd) || (sourceStart < chartEnd && chartEnd < sourceEnd)) {
                    // очищаем весь буфер
                    emptyBuffer();
                    // заменяем данные в буфере
                    dataRequestWrapper(parameterName, new Interval(chartStart - chartDuration * 2, chartEnd + chartDuration * 2));
                    // Set only when a refill is actually requested; if the guard above declines,
                    // the next call still runs as a first update.
                    isOnceUpdated = true;
                }

            } else {// если сцена пересекается с буфером
                // если запрашиваемый интервал захватывает данные дальше правого конца буфера, или левый - левее левого конца буфера
                // запрашиваем данные, устраняя этот разрыв.
                if ((bufferStart > interval.getStartMillis() && bufferStart > sourceStart) || (interval.getEndMillis() > bufferEnd && sourceEnd > bufferEnd)) {
                    // обновляем часть буфера, помещающуюся в текущей области видимости
                    if (bufferStart <= interval.getStartMillis() && interval.getStartMillis() < bufferEnd) {
                        // The requested start lies inside the buffer, so the part from there to
                        // the buffer end can be drawn at once while the rest is fetched.
                        scheduleTraceUpdate(new Interval(interval.getStartMillis(), bufferEnd));
                    } else {
                        if (bufferStart < interval.getEndMillis() && interval.getEndMillis() <= bufferEnd) {
                            // Otherwise, if the requested end lies inside the buffer, the part
                            // from the buffer start to that end is drawn.
                            scheduleTraceUpdate(new Interval(bufferStart, interval.getEndMillis()));
                        }
                    }

                    // Extends the buffer to the right once the window end plus one screen reaches
                    // the buffer end and the source has more data. For example, start 12:00,
                    // 10-minute screen and buffer end 12:15 give 12:20 ≥ 12:15, so 12:15 to 12:30
                    // is requested.
                    if (chartEnd + chartDuration >= bufferEnd && bufferEnd < sourceEnd) {
                        long newBufferEnd = chartEnd + chartDuration * 2;
                        dataRequestWrapper(parameterName, new Interval(bufferEnd, newBufferEnd));
                    }
                    // Left-hand mirror: when the buffer start is within one screen of the window
                    // start and the source starts earlier, the range from two screens before the
                    // window start up to the buffer start is requested.
                    if (chartStart - chartDuration <= bufferStart && bufferStart > sourceStart) {
                        long newBufferStart = chartStart - chartDuration * 2;
                        dataRequestWrapper(parameterName, new Interval(newBufferStart, bufferStart));
                    }
                } else {
                    // вот простой вариант (слева: сцена, буфер; спарва: изменение сцены)
                    //              |    #    #    |
                    //     *  #  #   |    #    #    |   *
                    //              |    #    #    |
                    scheduleTraceUpdate(interval);
                }
            }
        }
    }

    private DateTime getChartEndDate() {
        // The window end is always derived as start plus duration, never stored, so it follows the
        // charts' current values.
        return getChartStartDate().plus(getChartDisplayDuration());
    }

    private DateTime getChartStartDate() {
        return getPlot().getCharts().getChartStartDate();
    }

    @Override
    public void update() {
        // Full reset: the buffer and pending set are emptied and the preferred interval reloaded,
        // so requestFromDataSource sees an empty buffer and goes to the refill branch if its guard
        // allows.
        emptyBuffer();
        requestedIntervals.clear();
        this.dataInterval = dataSource.getPreferredInterval(parameterName);
        updateInternal();
    }

    @Override
    public void updateInternal() {
        // Asks for exactly the visible window; the prefetch margins are added inside
        // requestFromDataSource.
        updateTraceFull(new Interval(getChartStartDate(), getChartEndDate()));
    }

    public void updateTraceFull(Interval requestedInterval) {
        logger.trace("updateTraceFull {}", requestedInterval);
        requestFromDataSource(parameterName, requestedInterval);
    }

    /**
     * Смещение влево: выбрасываем точки левее начала сцены и добавляем точки в правый конец.
     */
    public void moveTraceLeft(DateTime chartStartDate, Duration chartDisplayDuration, Duration moveDuration) {
        // Drawn points left of the new start are dropped first. For start 12:05, a 10-minute
        // screen and a 5-minute move, the newly exposed 12:10 to 12:15 is then requested.
        removePointsIntervalLeft(chartStartDate);
        //  Интервал для запроса точек справа при сдвиге
        DateTime endFill = chartStartDate.plus(chartDisplayDuration);
        requestFromDataSource(parameterName, new Interval(endFill.minus(moveDuration), endFill));
    }

    /**
     * Смещение вправо: выбрасываем точки правее конца сцены и добавляем точки в левый конец.
     */
    public void moveTraceRight(DateTime chartStartDate, Duration chartDisplayDuration, Duration moveDuration) {
        // Mirror of moveTraceLeft: points after the window end go, and the newly exposed range
        // from the window start to start plus the move is requested.
        removePointsIntervalRight(chartStartDate.plus(chartDisplayDuration));
        // Интервал для запроса точек слева при сдвиге
        requestFromDataSource(parameterName, new Interval(chartStartDate, chartStartDate.plus(moveDuration)));
    }

    /**
     * Обработчик изменения масштаба
     */
    public void changeScale(boolean isTraceDurationIncrease) {
        // With nothing drawn there are no previous edges to compare against, so a scale change
        // does nothing.
        if (!m_points.isEmpty()) {
            long prevStart = (long) m_points.first().getX();
            long prevEnd = (long) m_points.last().getX();
            long newStart = getChartStartDate().getMillis();
            long newEnd = newStart + getChartDisplayDuration().getMillis();
            // Если длительность увеличивается: добавляем справа и слева
            if (isTraceDurationIncrease) {
                // Интервал для запроса слева
                if (newStart <= prevStart) {
                    // The newly exposed left part, from the new start to the first drawn point, is
                    // requested.
                    requestFromDataSource(parameterName, new Interval(newStart, prevStart));
                }
                // Интервал для запроса справа
                if (prevEnd <= newEnd) {
                    // The newly exposed right part, from the last drawn point to the new end, is
                    // requested.
                    requestFromDataSource(parameterName, new Interval(prevEnd, newEnd));
                }
            } // Если длительность уменьшается: убираем слева и справа
            else {
                // On zoom-in, drawn points outside the new window are dropped and no data is
                // requested.
                removePointsIntervalLeft(new DateTime(newStart));
                removePointsIntervalRight(new DateTime(newEnd));
                // очищаем и буфер от старых точек
                clearBufferOldValues();
            }
        }
    }

    /**
     * Смещение влево в реальном времени: выбрасываем точки левее начала сцены и добавляем точки в правый конец.
     */
    public void moveTraceLeftRealtime(DateTime chartStartDate) {
        // In realtime the data is already buffered by the realtime listener, so only a redraw is
        // queued, from the last drawn point (or the window start if none remain) to the window
        // end.
        removePointsIntervalLeft(chartStartDate);
        // Интервал для обновления точек справа при сдвиге
        DateTime updateStart = m_points.isEmpty()
                ? getChartStartDate()
                : new DateTime((long) m_points.last().getX());
        DateTime updateEnd = getChartEndDate();
        scheduleTraceUpdate(new Interval(updateStart, updateEnd));
    }

    /**
     * Сдвиг в реальном времени: при отрицательном сдвиге удаляем точки левее начала сцены,
     * иначе запрашиваем данные от начала сцены на величину сдвига.
     */
    public void moveScaleRealtime(Duration moveDuration) {
        DateTime chartStart = getChartStartDate();
        // A negative move only drops points left of the start; a zero or positive move requests
        // the range from the start to start plus the move.
        if (moveDuration.getMillis() < 0) {
            removePointsIntervalLeft(chartStart);
        } else {
            requestFromDataSource(parameterName, new Interval(chartStart, chartStart.plus(moveDuration)));
        }
    }

    /**
     * Удаляет точки левее endDate, оставляя последнюю точку не правее endDate.
     */
    public void removePointsIntervalLeft(DateTime endDate) {
        // Example: points at x 1, 2, 3, 5 with endX 4 stop at 5 with endPoint 3; headSet(3)
        // excludes 3, so 1 and 2 are removed and 3 stays as the value at the window start. If no
        // point lies beyond endX, or the first one already does, endPoint stays null and nothing
        // is removed.
        if (m_points.size() > 0 && endDate != null) {
            long endX = endDate.getMillis();
            ITracePoint2D endPoint = null;
            ITracePoint2D tempEndPoint = null;
            for (ITracePoint2D point : m_points) {
                if (point.getX() > endX) {
                    endPoint = tempEndPoint;
                    break;
                }
                tempEndPoint = point;

            }
            if (endPoint != null) {
                m_points.headSet(endPoint).clear();
                resetX();
                resetY();
            }
        }
    }

    /**
     * Удаляет точки правее startDate, оставляя первую точку не левее startDate.
     */
    public void removePointsIntervalRight(DateTime startDate) {
        // Example: points at x 1, 2, 4, 5, 6 with startX 3 mark 4 as the first point at or after
        // startX, then 5 as the first point with greater x; tailSet(5) removes 5 and 6, keeping 4.
        // If no point qualifies, nothing is removed.
        if (m_points.size() > 0 && startDate != null) {
            long startX = startDate.getMillis();
            ITracePoint2D startPoint = null;
            ITracePoint2D tempStartPoint = null;
            for (ITracePoint2D point : m_points) {
                if (tempStartPoint == null && point.getX() >= startX) {
                    tempStartPoint = point;
                }
                if (tempStartPoint != null && point.getX() > tempStartPoint.getX()) {
                    startPoint = point;
                    break;
                }
            }
            if (startPoint != null) {
                m_points.tailSet(startPoint).clear();
                resetX();
                resetY();
            }
        }
    }

    /* Работа с внутренними полями Trace2D */
    protected void addPointInternalWrapper(TracePoint2D point) {
        // A null point is skipped, which lets addPointsInterval pass its initial null lag value
        // here without a check.
        if (point == null) {
            return;
        }
        addPointInternal(point);
        // Listeners are notified under the renderer lock and then this lock, the same order resetX
        // and resetY use.
        synchronized (m_renderer) {
            synchronized (this) {
                firePointAdded(point);
            }
        }
    }

    /**
     * Matching points are added one step behind: for matches a, b, c the calls are wrapper(null),
     * wrapper(a), wrapper(b) and then super.addPoint(c), so only the final point goes through the
     * superclass add. The result is always true, and extents and the average are recomputed even
     * when nothing matched.
     */
    protected boolean addPointsInterval(Iterator<TracePoint2D> pointsIterator, Interval interval) {
        long rangeStart = getChartStartDate().getMillis();
        long rangeEnd = rangeStart + getChartDisplayDuration().getMillis();
        long intervalStart = interval.getStartMillis();
        long intervalEnd = interval.getEndMillis();

        TracePoint2D lastPoint = null;
        while (pointsIterator.hasNext()) {
            TracePoint2D p = pointsIterator.next();
            // All bounds are inclusive, so a point exactly on the window start or end is drawn.
            if (intervalStart <= p.getX() && p.getX() <= intervalEnd && rangeStart <= p.getX() && p.getX() <= rangeEnd) {
                addPointInternalWrapper(lastPoint);
                lastPoint = p;
            }
        }
        if (lastPoint != null) {
            super.addPoint(lastPoint);
        }

        resetX();
        resetY();
        updateAverage();
        return true;
    }

    private Duration getChartDisplayDuration() {
        return getPlot().getCharts().getChartDisplayDuration();
    }

//endregion
    @Override
    protected void minXSearch() {
        if (!m_points.isEmpty()) {
            // With no points the previous bound is kept rather than reset.
            m_minX = m_points.first().getX();
        }
    }

    @Override
    protected void maxXSearch() {
        if (!m_points.isEmpty()) {
            m_maxX = m_points.last().getX();
        }
    }

    /**
     * Обновление осей...
     */
    protected void resetX() {
        // The old bounds are saved first so the property-change events carry both the previous and
        // the new value.
        synchronized (m_renderer) {
            synchronized (this) {
                double old_minx = m_minX;
                double old_maxx = m_maxX;

                minXSearch();
                maxXSearch();
                firePropertyChange(ITrace2D.PROPERTY_MIN_X, old_minx, this.m_minX);
                firePropertyChange(ITrace2D.PROPERTY_MAX_X, old_maxx, this.m_maxX);
            }
        }
    }

    /**
     * Scans every drawn point because y is not ordered; with no points the old y bounds are kept.
     */
    protected void minMaxYSearch() {
        if (!m_points.isEmpty()) {
            Double min = m_points.first().getY();
            Double max = min;
            for (ITracePoint2D p : m_points) {
                if (p.getY() > max) {
                    max = p.getY();
                }
                if (p.getY() < min) {
                    min = p.getY();
                }
            }
            m_maxY = max;
            m_minY = min;
        }
    }

    public Number getComparableProperty() {
        // The trace's hash code serves as its comparable property.
        return this.hashCode();
    }

    protected void resetY() {
        synchronized (m_renderer) {
            synchronized (this) {
                double old_miny = m_minY;
                double old_maxy = m_maxY;

                minMaxYSearch();
                firePropertyChange(ITrace2D.PROPERTY_MIN_Y, old_miny, this.m_minY);
                firePropertyChange(ITrace2D.PROPERTY_MAX_Y, old_maxy, this.m_maxY);
            }
        }
    }

    protected void updateAverage() {
        // The legend shows the mean y of the drawn points only, not the buffer. For y values 1, 2
        // and 4 the name becomes the title followed by ":2.333333".
        if (!isEmpty() && isAverageEnabled) {
            double sum = 0;
            for (ITracePoint2D point : m_points) {
                sum += point.getY();
            }
            DecimalFormat averageFormat = new DecimalFormat("#0.000000");
            setName(title + ":" + averageFormat.format(sum / m_points.size()));
        } else {
            setName(title);
        }
    }

    public void switchToRealtimeMode() {
        // Registers the kept listener for this parameter; switchToHistoryMode removes the same
        // instance.
        dataSource.addRealtimeListener(parameterName, realtimeListener);
    }

    public void switchToHistoryMode() {
        dataSource.removeRealtimeListener(parameterName, realtimeListener);
    }
}
