/*
 * Swing panel that shows a stack of plots sharing one visible time window, defined by a start date
 * and a display duration, and serves as their ChartManager. Plots are laid out directly when there
 * is one, or in a vertical multi-split pane weighted by each plot's resize weight when there are
 * several. One shared mouse handler turns drags into panning or vertical stretching and turns the
 * wheel into zoom. In history mode the window moves only on user input; in realtime mode a Swing
 * timer keeps advancing it. Start and duration changes fire property change events, and redraws
 * are coalesced through scheduleUpdate onto the event dispatch thread.
 */
package com.velnelio.charts.splitcharts;

import com.velnelio.charts.ChartManager;
import com.velnelio.charts.Plot;
import com.velnelio.charts.Trace;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.jdesktop.swingx.JXMultiSplitPane;
import org.jdesktop.swingx.MultiSplitLayout;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BasicChartPanel extends JPanel implements ChartManager {

    private static final Logger logger = LoggerFactory.getLogger(BasicChartPanel.class);
    /**
     * Width of the strip at each side of a plot where presses and double clicks act on the
     * vertical scale instead of panning.
     */
    public static final int Y_AXIS_WIDTH = 70; // pixels
    /**
     * Multiplier applied to the wheel scroll amount to get the zoom step in percent of the current
     * duration.
     */
    public static final double SCALE_LEVEL = 2.3; // percent
    /**
     * Bounds for a plot's vertical extra scale; vertical drags clamp to this range.
     */
    public static final double MIN_CHART_VERTICAL_SCALE = -0.5;
    public static final double MAX_CHART_VERTICAL_SCALE = 0.7;
    public static final Duration MIN_CHART_DURATION = new Duration(10000); // milliseconds
    public static final Duration MAX_CHART_DURATION = new Duration(10000000); // milliseconds
    /**
     * Extra space, as a percent of the display duration, added past the window end in realtime
     * mode.
     */
    public static final int REALTIME_MODE_FREE_SPACE_PERCENT = 5;
    /**
     * Used both as the realtime timer period and as the step the start date advances on each tick.
     */
    public static final Duration DEFAULT_REALTIME_MOVE_DURATION = new Duration(500); // milliseconds
    public static final boolean DEFAULT_IS_REALTIME_MODE_ALLOWED = false;
    public static final boolean DEFAULT_IS_REALTIME_MODE_AUTO_ON_ALLOWED = false;
    public static final boolean DEFAULT_IS_CHART_MOVE_ALLOWED = true;
    public static final boolean DEFAULT_IS_INERTIAL_SCROLLING_ALLOWED = false;
    public static final boolean DEFAULT_IS_AVERAGE_ENABLED = true;

    public static final String PROPERTY_CHART_START_DATE = "CHART_START_DATE";
    public static final String PROPERTY_CHART_DISPLAY_INTERVAL = "CHART_DISPLAY_INTERVAL";

    /**
     * HISTORY leaves the window where the user put it; REALTIME lets chartMoveTimer advance it.
     */
    private enum Mode {
        REALTIME,
        HISTORY
    };

    private Mode mode;
    private boolean isRealTimeAllowed;
    private boolean isRealTimeAutoOnAllowed;
    private boolean isChartMoveAllowed;
    private boolean isInertialScrollingAllowed;
    private boolean isAverageEnabled;
    private Duration realtimeMoveDelay; // milliseconds
    private DateTime chartStartDate;
    private Duration chartDisplayDuration;
    /**
     * Order matters: the index of a plot names its leaf in the split layout, and the first plot is
     * shown alone when there is only one.
     */
    private List<BasicPlot> plotList;
    private JXMultiSplitPane chartSetPanel;

    private MouseProcess mouseProcess = new MouseProcess();

    /**
     * Fires events only when old and new values differ, as PropertyChangeSupport does for non-null
     * values.
     */
    private PropertyChangeSupport propertyChangeSupport ;
    private Duration minChartDuration;
    private Duration maxChartDuration;

    public BasicChartPanel(DateTime chartStartDate, Duration chartDisplayDuration) {
        this.chartStartDate = chartStartDate;
        this.chartDisplayDuration = chartDisplayDuration;
        this.plotList = new ArrayList<BasicPlot>();
        setLayout(new BorderLayout());
        setDoubleBuffered(true);
        this.realtimeMoveDelay = DEFAULT_REALTIME_MOVE_DURATION;
        this.isRealTimeAllowed = DEFAULT_IS_REALTIME_MODE_ALLOWED;
        this.isRealTimeAutoOnAllowed = DEFAULT_IS_REALTIME_MODE_AUTO_ON_ALLOWED;
        this.isChartMoveAllowed = DEFAULT_IS_CHART_MOVE_ALLOWED;
        this.isInertialScrollingAllowed = DEFAULT_IS_INERTIAL_SCROLLING_ALLOWED;
        this.isAverageEnabled = DEFAULT_IS_AVERAGE_ENABLED;
        this.minChartDuration = MIN_CHART_DURATION;
        this.maxChartDuration = MAX_CHART_DURATION;
        // Starts in history mode, so chartMoveTimer stays null until realtime mode is first
        // entered.
        this.mode = Mode.HISTORY;
        this.propertyChangeSupport = new PropertyChangeSupport(this);
    }

    @Override
    public void addChartPropertyChangeListener(PropertyChangeListener listener) {
        this.propertyChangeSupport.addPropertyChangeListener(listener);
    }

    @Override
    public void addChartPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        this.propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
    }

    @Override
    public void removeChartPropertyChangeListener(PropertyChangeListener listener) {
        this.propertyChangeSupport.removePropertyChangeListener(listener);
    }

    @Override
    public void removeChartPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        this.propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
    }

    @Override
    public void setAverageEnabled(Boolean value) {
        // Plots are only told about a real change.
        if (this.isAverageEnabled != value) {
            this.isAverageEnabled = value;
            for (BasicPlot plot : plotList) {
                plot.setAverageEnabled(isAverageEnabled);
            }
        }
    }

    @Override
    public Boolean getAverageEnabled() {
        return this.isAverageEnabled;
    }

    /**
     * Sum of the plots' resize weights, used to turn each weight into a fraction of the split
     * pane.
     */
    private double getTotalWeight() {
        double sum = 0.0;
        for (BasicPlot p : plotList) {
            sum += p.getResizeWeight();
        }
        return sum;
    }

    @Override
    public JPanel getComponent() {
        return this;
    }

    @Override
    public boolean isRealTimeAllowed() {
        return isRealTimeAllowed;
    }

    @Override
    public boolean isRealTimeAutoOnAllowed() {
        return isRealTimeAutoOnAllowed;
    }

    @Override
    public Duration getRealtimeMoveDelay() {
        return realtimeMoveDelay;
    }

    @Override
    public void setRealtimeAllowed(boolean realTimeAllowed) {
        this.isRealTimeAllowed = realTimeAllowed;
    }

    @Override
    public void setRealtimeAutoOnAllowed(boolean realTimeAutoOnAllowed) {
        this.isRealTimeAutoOnAllowed = realTimeAutoOnAllowed;
    }

    @Override
    public boolean isRealtimeModeEnabled() {
        return mode == Mode.REALTIME;
    }

    @Override
    public int getTracesCount() {
        int c = 0;
        // The null check lets this be called before the list exists.
        if (plotList != null) {
            for (Plot p : plotList) {
                c += p.getTracesCount();
            }
        }
        return c;
    }

    @Override
    public Plot[] getPlots() {
        return plotList.toArray(new Plot[plotList.size()]);
    }

    @Override
    public void removePlot(Plot plot) {
        plotList.remove(plot);
        updateChartsLayout();
    }

    @Override
    public void setMinChartDuration(Duration minDuration) {
        minChartDuration = minDuration;
        if (chartDisplayDuration.compareTo(minChartDuration) < 0) {
            setChartDisplayDuration(minChartDuration);
        }
    }

    @Override
    public void setMaxChartDuration(Duration maxDuration) {
        maxChartDuration = maxDuration;
        if (chartDisplayDuration.compareTo(maxChartDuration) > 0) {
            setChartDisplayDuration(maxChartDuration);
        }
    }

    @Override
    public void removeTrace(Trace trace) {
        for (Plot p : plotList) {
            p.removeTrace(trace);
        }
    }

    @Override
    public void removeEmptyPlots() {
        // Empty plots are collected first because removePlot changes plotList, and removing inside
        // the loop over it would break the iteration.
        List<Plot> emptyPlots = new ArrayList<Plot>();
        for (Plot p : plotList) {
            if (p.getTracesCount() <= 0) {
                emptyPlots.add(p);
            }
        }
        for (Plot p : emptyPlots) {
            removePlot(p);
        }
    }

    @Override
    public void setRealtimeModeEnabled(boolean isEnabled) {
        if (isEnabled) {
            switchToRealtimeMode();
        } else {
            switchToHistoryMode();
        }
    }

    @Override
    public void setRealtimeMoveDelay(int intRealtimeMoveDelay) {
        // Takes effect on the next realtime timer tick, where the timer delay is reset from this
        // value.
        this.realtimeMoveDelay = new Duration(intRealtimeMoveDelay);
    }

    @Override
    public DateTime getChartStartDate() {
        return chartStartDate;
    }

    @Override
    public Duration getChartDisplayDuration() {
        return this.chartDisplayDuration;
    }

    /**
     * True from the moment an update is queued until it has run, so repeated requests before then
     * add only one task.
     */
    private boolean isUpdateScheduled = false;

    public void scheduleUpdate() {
        if (!isUpdateScheduled) {
            isUpdateScheduled = true;
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // The flag is cleared after the update runs, so requests made during
                    // updateInternal itself are dropped.
                    updateInternal();
                    isUpdateScheduled = false;
                }
            });
        }
    }

    @Override
    public void updateChartStartDate(DateTime chartStartDate) {
        setChartStartDate(chartStartDate);
        scheduleUpdate();
    }

    /**
     * Changes only the start and fires the event; callers decide whether plots are redrawn.
     */
    private void setChartStartDate(DateTime chartStartDate) {
        DateTime oldStartDate = this.chartStartDate;
        this.chartStartDate = chartStartDate;
        this.propertyChangeSupport.firePropertyChange(PROPERTY_CHART_START_DATE, oldStartDate, chartStartDate);
    }

    @Override
    public void setChartDisplayDuration(Duration chartDisplayDuration) {
        Duration oldDuration = this.chartDisplayDuration;
        this.chartDisplayDuration = chartDisplayDuration;
        this.propertyChangeSupport.firePropertyChange(PROPERTY_CHART_DISPLAY_INTERVAL, oldDuration, chartDisplayDuration);
        scheduleUpdate();
    }

    @Override
    public boolean isInertialScrollingAllowed() {
        return this.isInertialScrollingAllowed;
    }

    @Override
    public void setInertialScrollingAllowed(boolean inertialScrollingAllowed) {
        this.isInertialScrollingAllowed = inertialScrollingAllowed;
    }

    @Override
    public boolean isChartMoveAllowed() {
        return this.isChartMoveAllowed;
    }

    @Override
    public void setChartMoveAllowed(boolean chartMoveAllowed) {
        if (this.isChartMoveAllowed != chartMoveAllowed) {
            this.isChartMoveAllowed = chartMoveAllowed;
            // Disabling moves forces realtime mode, which switchToRealtimeMode enters only if
            // realtime is allowed.
            if (!chartMoveAllowed) {
                setRealtimeModeEnabled(true);
            }
        }
    }

    @Override
    public DateTime getMinDateTime() {
        // Earliest non-null data time over all plots, or null when no plot reports one; moveChart
        // needs both ends before moving.
        DateTime minDateTime = null;
        for (BasicPlot plot : plotList) {
            DateTime plotMinDateTime = plot.getMinDateTime();
            if (plotMinDateTime != null && (minDateTime == null || minDateTime.compareTo(plotMinDateTime) > 0)) {
                minDateTime = plotMinDateTime;
            }
        }
        return minDateTime;
    }

    @Override
    public DateTime getMaxDateTime() {
        DateTime maxDateTime = null;
        for (BasicPlot plot : plotList) {
            DateTime plotMaxDateTime = plot.getMaxDateTime();
            if (plotMaxDateTime != null && (maxDateTime == null || maxDateTime.compareTo(plotMaxDateTime) < 0)) {
                maxDateTime = plotMaxDateTime;
            }
        }
        return maxDateTime;
    }

    @Override
    public int getDisplayedPointsCount() {
        int count = 0;
        for (Plot plot : plotList) {
            count += plot.getDisplayedPointsCount();
        }
        return count;
    }

    private Component singleChartPanel = null;
    private Timer chartMoveTimer;

    /**
     * Rebuilds the component tree from plotList: old containers are removed, then either the
     * single plot or a new split pane is added.
     */
    public void updateChartsLayout() {
        if (chartSetPanel != null) {
            remove(chartSetPanel);
        }
        if (singleChartPanel != null) {
            remove(singleChartPanel);
        }
        // With no plots the panel is left empty and repainted so the stale chart disappears.
        if (plotList.isEmpty()) {
            revalidate();
            repaint();
            return;
        }
        if (plotList.size() > 1) {
            // there are many charts - use JXMultiSplitPane
            chartSetPanel = new JXMultiSplitPane();
            List<MultiSplitLayout.Node> children = new ArrayList<MultiSplitLayout.Node>();
            double totalWeight = getTotalWeight();
            for (int i = 0; i < plotList.size(); i++) {
                MultiSplitLayout.Leaf leafChart = new MultiSplitLayout.Leaf(String.valueOf(i));
                // Weights are normalized, so plots with weights 1 and 3 get 0.25 and 0.75 of the
                // height.
                leafChart.setWeight(plotList.get(i).getResizeWeight() / totalWeight);
                children.add(leafChart);
                // A divider goes between neighbouring leaves only, giving n leaves and n - 1
                // dividers.
                if (i < plotList.size() - 1) {
                    children.add(new MultiSplitLayout.Divider());
                }
            }
            MultiSplitLayout.Split modelRoot = new MultiSplitLayout.ColSplit();
            // Children are stacked top to bottom rather than side by side.
            modelRoot.setRowLayout(false);
            modelRoot.setChildren(children);

            chartSetPanel.getMultiSplitLayout().setLayoutByWeight(true);
            chartSetPanel.getMultiSplitLayout().setLayoutMode(MultiSplitLayout.NO_MIN_SIZE_LAYOUT);

            // the same pane receives the model and the charts
            chartSetPanel.getMultiSplitLayout().setModel(modelRoot);
            for (int i = 0; i < plotList.size(); i++) {
                // Each plot is added under the same index string used for its leaf, which is how
                // the layout matches components to leaves.
                chartSetPanel.add(plotList.get(i), String.valueOf(i));
            }
            add(chartSetPanel, BorderLayout.CENTER);
        } else {
            // there is only one chart - just add it without extra components
            singleChartPanel = plotList.get(0);
            add(singleChartPanel, BorderLayout.CENTER);
        }
        revalidate();
    }

    @Override
    public Plot createPlot() {
        // Every plot shares the one mouseProcess, so drag state is kept for the whole panel rather
        // than per plot.
        BasicPlot plot = new BasicPlot(this);
        plotList.add(plot);
        plot.addMouseMotionListener(mouseProcess);
        plot.addMouseListener(mouseProcess);
        plot.addMouseWheelListener(mouseProcess);
        // The layout is rebuilt before the plot gets the current window, so the new plot joins the
        // others at the same time range.
        updateChartsLayout();
        plot.setTimeRange(chartStartDate, chartStartDate.plus(chartDisplayDuration));
        return plot;
    }

    private void setChartsCursor(Cursor cursor) {
        for (BasicPlot plot : plotList) {
            plot.setCursor(cursor);
        }
    }

    /**
     * Pans the window by moveDuration; negative moves go back in time, positive moves go forward.
     */
    private void moveChart(Duration moveDuration) {
        boolean needRealtime = false;
        // Without data on both ends there is nothing to clamp against, so nothing moves.
        if (getMinDateTime() == null || getMaxDateTime() == null) {
            return;
        }
        if (moveDuration.getMillis() < 0) {
            // left move - switching to history mode
            switchToHistoryMode();
        } else {
            // right move - checking for real-time mode
            if (isRealtimeModeEnabled()) {
                return;
            }
        }
        // Clamps the start so it does not go before the earliest data.
        if (chartStartDate.plus(moveDuration).compareTo(getMinDateTime()) < 0) {
            // new startDate is earlier that data start time, limiting the duration
            moveDuration = new Duration(chartStartDate, getMinDateTime());
        }
        // Clamps the end to the last data; with duration 60000 and data ending 2000 ms past the
        // current end, any larger forward move is cut to 2000.
        if (chartStartDate.plus(moveDuration).plus(chartDisplayDuration).compareTo(getMaxDateTime()) > 0) {
            // new chartEndDate is later than last loaded time, limiting duration as well
            moveDuration = new Duration(chartStartDate.plus(chartDisplayDuration), getMaxDateTime());
            if (!isRealtimeModeEnabled()) {
                // a small hack - brute force way of telling that chart has moved to its real-time
                moveDuration = moveDuration.plus(1);
                needRealtime = true;
            }
        }
        setChartStartDate(chartStartDate.plus(moveDuration));
        // A zero move still fires the start date event but skips asking the plots to move.
        if (moveDuration.getMillis() != 0) {
            move(moveDuration);
        }
        if (needRealtime) {
            turnOnRealtimeIfNeeded();
        }
    }

    /**
     * Realtime mode pads the end with free space; with duration 60000 and 5 percent, the plots get
     * start to start + 63000.
     */
    private void setTimeRange() {
        for (BasicPlot plot : plotList) {
            if (isRealtimeModeEnabled()) {
                plot.setTimeRange(
                        chartStartDate,
                        chartStartDate.plus(chartDisplayDuration).
                        plusMillis((int) (chartDisplayDuration.getMillis() * (double) REALTIME_MODE_FREE_SPACE_PERCENT / 100.0))
                );
            } else {
                plot.setTimeRange(chartStartDate, chartStartDate.plus(chartDisplayDuration));
            }
        }
    }

    /**
     * The window is pushed to the plots before each plot rescales.
     */
    private void changeScale(boolean isTraceDurationIncrease) {
        setTimeRange();
        for (BasicPlot plot : plotList) {
            plot.changeScale(isTraceDurationIncrease);
        }
    }

    private void move(Duration moveDuration) {
        setTimeRange();
        for (BasicPlot plot : plotList) {
            plot.move(chartStartDate, chartDisplayDuration, moveDuration);
        }
    }

    @Override
    public void updateInternal() {
        setTimeRange();
        for (BasicPlot plot : plotList) {
            plot.updateInternal();
        }
    }

    @Override
    public void update() {
        setTimeRange();
        for (BasicPlot plot : plotList) {
            plot.update();
        }
    }

    private ActionListener chartMoveByTimer = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            // The timer starts with delay 0 so the first step is immediate; later ticks use
            // realtimeMoveDelay, picking up changes made through setRealtimeMoveDelay.
            chartMoveTimer.setDelay((int) realtimeMoveDelay.getMillis()); // changing delay after each event
            moveChartRealtime();
        }
    };

    /**
     * Waits on a background thread, polling every 50 ms, until no plot has pending data requests,
     * then checks whether the window end has reached the data end.
     */
    private boolean turnOnRealtimeIfNeeded() {
        Thread realtimeOnThread = new Thread() {
            @Override
            public void run() {
                while (true) {
                    int dataRequestsPending = 0;
                    for (BasicPlot p : plotList) {
                        dataRequestsPending += p.getDataRequestsPending();
                    }
                    if (dataRequestsPending == 0) {
                        // The end counts as reached within a tenth of the duration: with duration
                        // 60000 the end must be within 6000 ms of the last data time.
                        if (chartStartDate.plus(chartDisplayDuration).compareTo(getMaxDateTime().minusMillis((int) (chartDisplayDuration.getMillis() / 10))) >= 0) {
                            // The mode switch is handed back to the event dispatch thread.
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    switchToRealtimeMode();
                                }
                            });
                        }
                        return;
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        };
        realtimeOnThread.start();
        // Returns false in every case; the switch itself happens later on the event dispatch
        // thread.
        return false;
    }

    private void switchToRealtimeMode() {
        // Realtime mode is entered only when it is allowed and not already on.
        if (mode == Mode.REALTIME || !isRealTimeAllowed) {
            return;
        }
        logger.trace("Switching to realtime mode");
        mode = Mode.REALTIME;
        for (BasicPlot plot : plotList) {
            plot.switchToRealtimeMode();
        }
        scheduleUpdate();
        // A new timer is created on each entry; it repeats and coalesces ticks, so a slow handler
        // does not queue a backlog of moves.
        chartMoveTimer = new Timer(0, chartMoveByTimer);
        chartMoveTimer.setRepeats(true);
        chartMoveTimer.setCoalesce(true);
        chartMoveTimer.start();
    }

    private void switchToHistoryMode() {
        if (mode == Mode.HISTORY) {
            return;
        }
        logger.trace("Switching to history mode");
        scheduleUpdate();
        for (BasicPlot plot : plotList) {
            plot.switchToHistoryMode();
        }
        // The timer exists here because mode is REALTIME only after switchToRealtimeMode has
        // created it.
        chartMoveTimer.stop();
        mode = Mode.HISTORY;
    }

    @Override
    public void destroy() {
        if (chartMoveTimer != null) {
            chartMoveTimer.stop();
        }
        for (BasicPlot p : plotList) {
            p.destroy();
        }
    }

    @Override
    public void resetScale() {
        for (Plot plot : plotList) {
            plot.resetScale();
        }
    }

    /**
     * Each tick advances the start by the same duration as the timer period, so the window keeps
     * pace with the clock.
     */
    private void moveChartRealtime() {
        setChartStartDate(getChartStartDate().plus(realtimeMoveDelay));
        setTimeRange();
        for (BasicPlot plot : plotList) {
            plot.moveLeftRealtime(chartStartDate);
        }
    }

    /**
     * In realtime mode zoom moves the start and lets the plots adjust to the rescaled window
     * through moveScaleRealtime.
     */
    private void moveScaleRealtime(Duration moveDuration) {
        setTimeRange();
        for (BasicPlot plot : plotList) {
            plot.moveScaleRealtime(moveDuration);
        }
    }

    /**
     * Shared by all plots; its state covers the current drag and any inertial scroll in progress.
     */
    private class MouseProcess implements MouseListener, MouseMotionListener,
            MouseWheelListener {

        /**
         * Zero means no drag has started; reset on release so the next drag starts fresh.
         */
        private int mouseDragStartPositionX;
        private int mouseDragStartPositionY;

        /**
         * null - undefined; true - horizontal; false - vertical
         */
        private Boolean dragHorizontalDomination;

        /**
         * Last horizontal drag step in milliseconds, reused as the starting speed of an inertial
         * scroll.
         */
        private double mouseDragSpeed;

        private Timer moveTimer;
        private final static int MOVE_DELAY = 50;

        /**
         * Each tick moves by the current speed and divides it by 1.4, restarting while the result
         * is above 10; from 1000 this gives 14 moves about 50 ms apart.
         */
        private class InertialMove implements ActionListener {

            @Override
            public void actionPerformed(ActionEvent e) {
                moveChart(new Duration((long) mouseDragSpeed));
                mouseDragSpeed = mouseDragSpeed / 1.4;
                if (Math.abs(mouseDragSpeed) > 10) {
                    moveTimer.start();
                } else {
                    moveTimer.stop();
                    // When the glide ends an update is scheduled, unless the realtime timer is
                    // already driving redraws.
                    if (!isRealtimeModeEnabled()) {
                        scheduleUpdate();
                    }
                }
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (e.getButton() != MouseEvent.BUTTON1) {
                return;
            }
            setChartsCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            mouseDragStartPositionX = 0;
            mouseDragStartPositionY = 0;
            // A press that chose no drag direction, such as one in the middle while moves are
            // disabled, needs no further handling.
            if (dragHorizontalDomination == null) {
                return;
            }
            dragHorizontalDomination = null;

            if (!isChartMoveAllowed) {
                return;
            }
            // Inertia starts only for a final step above 100 ms; smaller steps just redraw once.
            if (isInertialScrollingAllowed && Math.abs(mouseDragSpeed) > 100) {
                moveTimer = new Timer(MOVE_DELAY, new InertialMove());
                moveTimer.setRepeats(false);
                moveTimer.setCoalesce(true);
                moveTimer.start();
            } else {
                if (!isRealtimeModeEnabled()) {
                    scheduleUpdate();
                }
            }
        }

        @Override
        public void mouseExited(MouseEvent e) {
        }

        @Override
        public void mouseEntered(MouseEvent e) {
        }

        @Override
        public void mousePressed(MouseEvent e) {
            if (e.getButton() != MouseEvent.BUTTON1) {
                return;
            }
            // The edge test uses the panel's width against the event's x, so presses within 70
            // pixels of either side adjust the vertical scale.
            if (e.getX() > getWidth() - Y_AXIS_WIDTH || e.getX() < Y_AXIS_WIDTH) {
                dragHorizontalDomination = false;
                setChartsCursor(new Cursor(Cursor.N_RESIZE_CURSOR));
            } else {
                // With moves disabled the direction stays unset, so the drag does nothing.
                if (isChartMoveAllowed) {
                    dragHorizontalDomination = true;
                    setChartsCursor(new Cursor(Cursor.HAND_CURSOR));
                }
            }
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            // Double clicks in a side strip toggle that side's grid lines; clicks in the middle do
            // nothing.
            if (e.getClickCount() == 2 && (e.getComponent() instanceof Plot)) {
                BasicPlot plot = (BasicPlot) e.getComponent();
                if (e.getX() > getWidth() - Y_AXIS_WIDTH) {
                    // switching grid lines mode on right scale click
                    plot.switchPaintGridRight();
                }
                if (e.getX() < Y_AXIS_WIDTH) {
                    // switching grid lines mode on left scale click
                    plot.switchPaintGridLeft();
                }
            }
        }

        @Override
        public void mouseMoved(MouseEvent e) {
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            // The first drag event only records the start point; a coordinate of exactly zero also
            // counts as not started.
            if (mouseDragStartPositionX <= 0 || mouseDragStartPositionY <= 0) {
                mouseDragStartPositionX = e.getX();
                mouseDragStartPositionY = e.getY();
                return;
            }
            long mouseDragDistanceX = e.getX() - mouseDragStartPositionX;
            long mouseDragDistanceY = e.getY() - mouseDragStartPositionY;
            if (dragHorizontalDomination == null) {
                return;
            }
            // The start point moves with each event, so each step uses the distance since the
            // previous event.
            mouseDragStartPositionX = e.getX();
            mouseDragStartPositionY = e.getY();
            if (dragHorizontalDomination) {
                // dragging chart horizontally
                if (isChartMoveAllowed) {
                    // Pixels become milliseconds in proportion to the window, negated so dragging
                    // right shows earlier data; 100 pixels on a 1000 pixel panel over 60000 ms
                    // moves by -6000 ms.
                    mouseDragDistanceX = -(int) (((double) mouseDragDistanceX)
                            * chartDisplayDuration.getMillis()
                            / getWidth());
                    if (Math.abs(mouseDragDistanceX) > 0) {
                        // saving distance for inertial scroll
                        mouseDragSpeed = mouseDragDistanceX;
                    }
                    moveChart(new Duration(mouseDragDistanceX));
                }
            } else {
                // dragging chart vertically
                if (!(e.getSource() instanceof BasicPlot)) {
                    return;
                }
                BasicPlot plot = (BasicPlot) e.getSource();
                double chartVerticalExtraScale = plot.getVerticalExtraScale();
                // The vertical drag adds its share of the plot height; dragging 20 pixels on a 200
                // pixel plot adds 0.1 before clamping.
                chartVerticalExtraScale += (double) mouseDragDistanceY / plot.getHeight();
                if (chartVerticalExtraScale <= MIN_CHART_VERTICAL_SCALE) {
                    chartVerticalExtraScale = MIN_CHART_VERTICAL_SCALE;
                }
                if (chartVerticalExtraScale >= MAX_CHART_VERTICAL_SCALE) {
                    chartVerticalExtraScale = MAX_CHART_VERTICAL_SCALE;
                }
                plot.setVerticalExtraScale(chartVerticalExtraScale);
                // Only this plot is marked for repaint; other plots keep their scale.
                plot.setRequestedRepaint(true);
            }
        }

        @Override
        public void mouseWheelMoved(MouseWheelEvent e) {
            // Only unit scrolls zoom; block scrolls are ignored.
            if (e.getScrollType() != MouseWheelEvent.WHEEL_UNIT_SCROLL) {
                return;
            }
            int notches = e.getWheelRotation();
            int scaleChangePercent = e.getScrollAmount();
            scaleChangePercent *= notches;
            // The compound assignment truncates back to int: scroll amount 3 and one notch give 3
            // times 2.3 = 6.9, stored as 6.
            scaleChangePercent *= SCALE_LEVEL;
            // The zoom step is that percent of the current duration; 6 percent of 60000 ms is 3600
            // ms, giving a new duration of 63600.
            Duration moveDuration = new Duration(
                    (long) ((double) chartDisplayDuration.getMillis()
                    * scaleChangePercent / 100.0));
            Duration newDuration = chartDisplayDuration.plus(moveDuration);
            if (newDuration.compareTo(maxChartDuration) > 0) {
                newDuration = maxChartDuration;
            }
            if (newDuration.compareTo(minChartDuration) < 0) {
                newDuration = minChartDuration;
            }
            // A zoom already at a duration limit stops here without firing events.
            if (newDuration.equals(chartDisplayDuration)) {
                return;
            }
            setChartDisplayDuration(newDuration);
            switch (mode) {
                case HISTORY:
                    // In history mode the start moves back by half the step to keep the window
                    // roughly centred, 1800 ms in the example, and is not allowed before the
                    // earliest data.
                    setChartStartDate(chartStartDate.minusMillis(
                            (int) moveDuration.getMillis() / 2));
                    if (getMinDateTime() != null && chartStartDate.compareTo(getMinDateTime()) < 0) {
                        setChartStartDate(getMinDateTime());
                    }
                    changeScale(scaleChangePercent > 0);
                    // turnOnRealtimeIfNeeded returns false, so the switch, if it comes, happens
                    // later from its background check.
                    if (turnOnRealtimeIfNeeded()) {
                        return;
                    }
                    break;
                case REALTIME:
                    // In realtime mode the start moves back by the whole step, so the window end
                    // stays where it was.
                    setChartStartDate(chartStartDate.minus(moveDuration));
                    moveScaleRealtime(moveDuration);
                    break;
            }
        }
    }
}
