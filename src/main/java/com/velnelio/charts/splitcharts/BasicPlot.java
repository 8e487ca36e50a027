/*
 * Shows time-series traces on a chart with a time X axis and two Y axes, scaling each Y axis to
 * the traces assigned to its side. Traces enter through createTrace or addTrace, which queue one
 * Y-axis rebuild on the Swing event queue. The rebuild recreates both axes and sorts the traces
 * onto them. When every trace shares one position, it locks the right axis to the left one. The
 * lock state lives in an Action's SELECTED_KEY, which both the popup checkbox and
 * setRightAxisLocked change, and a listener on that key swaps the range policies. Navigation, mode
 * and update calls are passed on to every trace in the set.
 */
package com.velnelio.charts.splitcharts;

import com.velnelio.charts.LegendPosition;
import com.velnelio.charts.Plot;
import com.velnelio.charts.Trace;
import com.velnelio.charts.datasource.DataSource;

import info.monitorenter.gui.chart.Chart2D;
import info.monitorenter.gui.chart.IAxis;
import info.monitorenter.gui.chart.IRangePolicy;
import info.monitorenter.gui.chart.axis.AAxis;
import info.monitorenter.gui.chart.axis.AxisLinear;
import info.monitorenter.gui.chart.labelformatters.LabelFormatterNumber;
import info.monitorenter.gui.chart.rangepolicies.ARangePolicy;
import info.monitorenter.gui.chart.rangepolicies.RangePolicyFixedViewport;
import info.monitorenter.util.Range;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.concurrent.ConcurrentSkipListSet;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;

public class BasicPlot extends Chart2D implements Plot
{
	public static final int Y_AXIS_WIDTH = 70;
	/**
	 * Fraction of the data span added below and above the data. With 0.2 and traces spanning 100
	 * to 110, the axis shows 98 to 112.
	 */
	private static final Double DEFAULT_VERTICAL_EXTRA_SCALE = 0.2;
	/**
	 * Default resize weight used by the one-argument constructor.
	 */
	private static final Double DEFAULT_PERCENT_HEIGHT = 1.0;
	
	private BasicChartPanel charts;
	/**
	 * No comparator is given, so membership and iteration order follow BasicTrace's natural
	 * ordering. Traces that compare equal count as one.
	 */
	private ConcurrentSkipListSet<BasicTrace> tracesList;
	private double resizeWeight;
	private Double verticalExtraScale;
	/**
	 * Its SELECTED_KEY value is the only record of whether the right axis is locked.
	 */
	private Action rightAxisLockAction;
	private Boolean isAverageEnabled;
	
	/**
	 * Both axes are replaced on every rebuild, so other code must not hold on to them.
	 */
	AAxis leftYAxis;
	AAxis rightYAxis;
	
	public BasicPlot(BasicChartPanel charts, 
			Double verticalExtraScale, Double resizeWeight)
	{
		tracesList = new ConcurrentSkipListSet<BasicTrace>();
		this.resizeWeight = resizeWeight;
		this.charts = charts;
		// Starts from the panel's setting; setAverageEnabled later pushes changes to each trace.
		isAverageEnabled = charts.getAverageEnabled();
		
		IAxis xAxis = this.getAxisX();
		xAxis.setFormatter(new AdaptiveDateTimeLabelFormatter());
		xAxis.getAxisTitle().setTitle(null);
		xAxis.setPaintGrid(true);
		xAxis.setMajorTickSpacing(0);
		
		// A fixed viewport means the time range only changes through setTimeRange.
		xAxis.setRangePolicy(new RangePolicyFixedViewport());
		this.setBorder(new LineBorder(Color.DARK_GRAY));
		this.setDoubleBuffered(true);
		
		this.verticalExtraScale = verticalExtraScale;
		
		// No traces exist yet, so the labels use the fallback increment of 0.0001, giving the
		// format 0.0000.
		createYAxes();

		// The body is empty because a JCheckBoxMenuItem bound to this action writes SELECTED_KEY
		// itself. The reaction happens in the property listener below.
		rightAxisLockAction = new AbstractAction("Lock right axis")
		{
			{
				// Starts as false so that the Boolean casts in rightAxisLockEnabled and the
				// listener never see null.
				putValue(Action.SELECTED_KEY, false);
			}

			@Override
			public void actionPerformed(ActionEvent e)
			{
			}
		};
		rightAxisLockAction.addPropertyChangeListener(new PropertyChangeListener()
		{
			@Override
			public void propertyChange(PropertyChangeEvent evt)
			{
				// setEnabled calls in updateYAxes also fire property changes, and this check
				// ignores them.
				if (evt.getPropertyName().equals(Action.SELECTED_KEY))
				{
					if ((Boolean) evt.getNewValue())
						lockRightAxis();
					else
						unlockRightAxis();
				}
			}
		});

		initMenu();
	}

	private void initMenu()
	{
		final JPopupMenu menu = new JPopupMenu();
		menu.add(new JCheckBoxMenuItem(rightAxisLockAction));

		this.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				// Which mouse event is the popup trigger depends on the platform, so both press
				// and release are checked.
				maybeShowPopup(e);
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				maybeShowPopup(e);
			}

			private void maybeShowPopup(MouseEvent e)
			{
				if (e.isPopupTrigger())
				{
					menu.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		});
	}

	/**
	 * Returns the smallest increment among the traces' data sources, for example 0.01 from 0.01
	 * and 0.25. With no traces it falls back to 0.0001.
	 */
	private Double getMinPriceIncrement()
	{
		Double minPriceIncrement = null;
		if (tracesList != null)
		{
			for (BasicTrace t : tracesList)
				if (minPriceIncrement == null
					|| minPriceIncrement.compareTo(t.getDataSource().getMinPriceIncrement()) > 0)
					minPriceIncrement = t.getDataSource().getMinPriceIncrement();
		}
		if (minPriceIncrement == null)
			minPriceIncrement = 0.0001;
		return minPriceIncrement;
	}

	private int getMinPriceIncrementFractionalValuesCount()
	{
		// BigDecimal.valueOf goes through Double.toString, so 0.01 gives scale 2 and 0.0001 gives
		// scale 4. That scale becomes the number of label decimals.
		return BigDecimal.valueOf(getMinPriceIncrement()).scale();
	}

	private boolean rightAxisLockEnabled()
	{
		return (Boolean) rightAxisLockAction.getValue(Action.SELECTED_KEY);
	}
	
	public void switchPaintGridLeft()
	{
		leftYAxis.setPaintGrid(!leftYAxis.isPaintGrid());
	}
	
	public void switchPaintGridRight()
	{
		rightYAxis.setPaintGrid(!rightYAxis.isPaintGrid());
	}
	
	@Override
	public boolean isRightAxisLocked()
	{
		return rightAxisLockEnabled();
	}
	
	@Override
	public void setAverageEnabled(Boolean value)
	{
		isAverageEnabled = value;
		for (BasicTrace t : tracesList)
			t.setAverageEnabled(isAverageEnabled);
	}
	
	@Override
	public Boolean getAverageEnabled()
	{
		return isAverageEnabled;
	}
	
	@Override
	public void setRightAxisLocked(boolean locked)
	{
		rightAxisLockAction.putValue(Action.SELECTED_KEY, locked);
	}
	
	/**
	 * While the axis is locked, this copies each new left-axis range onto the right axis.
	 */
	private class LeftAxisChangeListener implements PropertyChangeListener
	{
		@Override
		public void propertyChange(PropertyChangeEvent evt)
		{
			rightYAxis.setRange((Range) evt.getNewValue());
		}
	}

	LeftAxisChangeListener leftAxisChangeListener = new LeftAxisChangeListener();
	
	private void createYAxes()
	{
		// setAxisY* would carry the old axes' traces over, so the old axes come off first and
		// updateYAxes adds every trace to the fresh ones.
		if (leftYAxis != null) { removeAxisYLeft(leftYAxis); removeAxisYRight(rightYAxis); }
		// makeAxis reads the current traces' increment, so a rebuild also updates the label
		// decimals.
		leftYAxis = makeAxis();
		rightYAxis = makeAxis();
		
		setAxisYLeft(leftYAxis, 0);
		setAxisYRight(rightYAxis, 0);
		leftYAxis.setRangePolicy(new ScalingRangePolicySide(LegendPosition.LEFT));
		rightYAxis.setRangePolicy(new ScalingRangePolicySide(LegendPosition.RIGHT));
		leftYAxis.setPaintGrid(true);
		
		leftYAxis.setMajorTickSpacing(0);
		leftYAxis.setMinorTickSpacing(getMinPriceIncrement());
		
		// The right axis copies the left axis's tick spacing so that grid lines line up.
		rightYAxis.setMajorTickSpacing(leftYAxis.getMajorTickSpacing());
		rightYAxis.setMinorTickSpacing(leftYAxis.getMinorTickSpacing());
		
	}

	/**
	 * Coalesces bursts of requests. While a rebuild is queued, further calls queue nothing.
	 */
	private boolean isUpdateScheduled = false;

	public void scheduleUpdateYAxes()
	{
		if (!isUpdateScheduled)
		{
			isUpdateScheduled = true;
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					updateYAxes();
					// The flag is cleared only after the rebuild, so requests made before it runs
					// are already covered by it.
					isUpdateScheduled = false;
				}
			});
		}
	}
	

	private void lockRightAxis()
	{
		setRightAxisLocked(true);
		// BOTH makes the left axis scale to every trace. The right axis then gets a fixed viewport
		// at that range and follows the left axis through the listener.
		leftYAxis.setRangePolicy(new ScalingRangePolicySide(LegendPosition.BOTH));
		leftYAxis.getRangePolicy().
			addPropertyChangeListener(IRangePolicy.PROPERTY_RANGE, leftAxisChangeListener);
		rightYAxis.setRangePolicy(new RangePolicyFixedViewport(leftYAxis.getRange()));
	}

	private void unlockRightAxis()
	{
		setRightAxisLocked(false);
		// The listener comes off the current left policy before that policy is replaced, so the
		// right axis stops following it.
		leftYAxis.getRangePolicy().
			removePropertyChangeListener(IRangePolicy.PROPERTY_RANGE, leftAxisChangeListener);
		leftYAxis.setRangePolicy(new ScalingRangePolicySide(LegendPosition.LEFT));
		rightYAxis.setRangePolicy(new ScalingRangePolicySide(LegendPosition.RIGHT));
	}


	private void updateYAxes()
	{
		createYAxes();

		// Counts how often the position changes in iteration order. For LEFT, LEFT, RIGHT the
		// count is 1. Zero means all traces share one position or there are none.
		LegendPosition pos = null;
		int numChanges = 0;
		for (Trace t : tracesList)
		{
			if (pos == null)
				pos = t.getYAxisPosition();
			else
			{
				if (!pos.equals(t.getYAxisPosition()))
				{
					pos = t.getYAxisPosition();
					numChanges++;
				}
			}
		}

		if (numChanges == 0)
		{
			// Left axis only
			rightAxisLockAction.setEnabled(false);
			for (BasicTrace t : tracesList)
				leftYAxis.addTrace(t);

			lockRightAxis();
		} else
		{
			rightAxisLockAction.setEnabled(true);
			for (BasicTrace t : tracesList)
			{
				// Every position other than LEFT, BOTH included, goes to the right axis.
				if (t.getYAxisPosition().equals(LegendPosition.LEFT))
					leftYAxis.addTrace(t);
				else
					rightYAxis.addTrace(t);
			}
			unlockRightAxis();
		}
	}

	public BasicPlot(BasicChartPanel charts)
	{
		this(charts, DEFAULT_VERTICAL_EXTRA_SCALE, DEFAULT_PERCENT_HEIGHT);
	}

	@Override
	public double getResizeWeight()
	{
		return resizeWeight;
	}

	@Override
	public void setResizeWeight(double resizeWeight)
	{
		// The layout is only recomputed when the weight actually changes.
		if (this.resizeWeight != resizeWeight)
		{
			this.resizeWeight = resizeWeight;
			getCharts().updateChartsLayout();
		}
	}

	public int getDataRequestsPending()
	{
		int dataRequestsPending = 0;
		for (BasicTrace t : tracesList)
			dataRequestsPending += t.getDataRequestsPending();
		return dataRequestsPending;
	}

	public BasicChartPanel getCharts()
	{
		return charts;
	}

	@Override
	public int getTracesCount()
	{
		if (tracesList != null)
			return tracesList.size();
		else
			return 0;
	}

	@Override
	public int getDisplayedPointsCount()
	{
		int count = 0;
		for (Trace t : tracesList)
			count += t.getDisplayedPointsCount();
		return count;
	}

	@Override
	public Trace[] getAllTraces()
	{
		// Returns a snapshot array; later changes to the set do not affect it.
		return tracesList.toArray(new Trace[tracesList.size()]);
	}

	@Override
	public void resetScale()
	{
		// The scale goes back to 0.2, then each trace recomputes its data.
		verticalExtraScale = DEFAULT_VERTICAL_EXTRA_SCALE;
		updateInternal();
	}

	public Double getVerticalExtraScale()
	{
		return verticalExtraScale;
	}

	public void setVerticalExtraScale(Double verticalExtraScale)
	{
		// Nothing is redrawn here. The range policies read the new value the next time they
		// compute.
		this.verticalExtraScale = verticalExtraScale;
	}

	public DateTime getMinDateTime()
	{
		DateTime minDateTime = null;
		// Returns the earliest start among the traces' data intervals, or null when there are no
		// traces.
		for (BasicTrace t : tracesList)
			if (minDateTime == null
				|| minDateTime.compareTo(t.getDataInterval().getStart()) > 0)
				minDateTime = t.getDataInterval().getStart();
		return minDateTime;
	}

	public DateTime getMaxDateTime()
	{
		DateTime maxDateTime = null;
		for (BasicTrace t : tracesList)
			if (maxDateTime == null
				|| maxDateTime.compareTo(t.getDataInterval().getEnd()) < 0)
				maxDateTime = t.getDataInterval().getEnd();
		return maxDateTime;
	}

	private AAxis makeAxis()
	{
		final AAxis result = new AxisLinear();
		// For an increment of 0.01 this builds the pattern 0.00.
		String format = "0.";
		
		int zeroCount = getMinPriceIncrementFractionalValuesCount();
		for (int i = 0; i < zeroCount; i++)
			format += "0";
		
		result.setFormatter(new LabelFormatterNumber(new DecimalFormat(format)));
		return result;
	}

	private class ScalingRangePolicySide extends ARangePolicy
	{
		private LegendPosition side;

		public ScalingRangePolicySide(LegendPosition side)
		{
			this.side = side;
		}

		private double computeScale(double chartMin, double chartMax)
		{
			// The padding is the extra-scale fraction of the span. With 0.2 and a span from 100 to
			// 110 it is 0.2 × 10 = 2.
			return verticalExtraScale * (chartMax - chartMin);
		}

		// The bounds come from the traces on this side, widened by the vertical extra scale
		private double getMinMaxInner(boolean isMin, double chartMin, double chartMax)
		{
			// The bounds the chart supplies are overwritten, so the range depends only on the
			// traces on this side.
			chartMin = Double.POSITIVE_INFINITY;
			chartMax = Double.NEGATIVE_INFINITY;

			for (BasicTrace trace : tracesList)
			{
				if (!trace.isEmpty()
					&& (trace.getYAxisPosition()
					.equals(side) || side.equals(LegendPosition.BOTH)))
				{

					if (trace.getMaxY() > chartMax)
						chartMax = trace.getMaxY();

					if (trace.getMinY() < chartMin)
						chartMin = trace.getMinY();
				}
			}

			// When no non-empty trace is on this side, both bounds become 0, the padding is 0 and
			// the range is 0 to 0.
			if (chartMin == Double.POSITIVE_INFINITY)
				chartMin = 0;
			if (chartMax == Double.NEGATIVE_INFINITY)
				chartMax = 0;

			if (isMin)
				return chartMin - computeScale(chartMin, chartMax);
			else
				return chartMax + computeScale(chartMin, chartMax);

		}

		@Override
		public double getMax(double chartMin, double chartMax)
		{
			return getMinMaxInner(false, chartMin, chartMax);
		}

		@Override
		public double getMin(double chartMin, double chartMax)
		{
			return getMinMaxInner(true, chartMin, chartMax);
		}

	}

	public void setTimeRange(DateTime start, DateTime end)
	{
		IAxis timeAxis = this.getAxisX();
		// The Range is kept in epoch milliseconds.
		timeAxis.setRange(new Range(start.getMillis(), end.getMillis()));
	}

	public Interval getTimeRange()
	{
		IAxis timeAxis = this.getAxisX();
		Range range = timeAxis.getRange();
		// The double bounds are truncated back to long milliseconds.
		return new Interval((long) range.getMin(), (long) range.getMax());
	}
	
	@Override
	public Trace createTrace(String title, final DataSource dataSource,
		String parameterName, Color color, final LegendPosition yAxisPosition)
	{
		BasicTrace basicTrace = BasicTrace.createTrace(this,
			dataSource, parameterName, yAxisPosition);

		basicTrace.setColor(color);
		basicTrace.setLegendTitle(title);
		basicTrace.setAverageEnabled(isAverageEnabled);
		// The trace goes into the set before the rebuild is queued, so the queued rebuild sees it.
		tracesList.add(basicTrace);
		scheduleUpdateYAxes();

		// It joins the chart on the default Y axis until the queued rebuild moves it to its side
		// axis.
		this.addTrace(basicTrace, this.getAxisX(), this.getAxisY());
		basicTrace.update();

		if (getCharts().isRealtimeModeEnabled())
			basicTrace.switchToRealtimeMode();
		
		return basicTrace;
	}
	
	public Trace createTrace(BasicTrace oldTrace)
	{
		// Builds a new trace with the old trace's name, source, parameter, color and side. The old
		// trace is left unchanged.
		return createTrace(oldTrace.getName(), 
			oldTrace.getDataSource(), oldTrace.getParameterName(), 
			oldTrace.getTraceColor(), oldTrace.getYAxisPosition());
	}
	
	@Override
	public void addTrace(Trace trace)
	{
		// A trace already in this plot is ignored. Otherwise it is first removed through the
		// panel, then attached here.
		if (!tracesList.contains(trace))
		{
			charts.removeTrace(trace);
			tracesList.add((BasicTrace) trace);
			((BasicTrace) trace).setPlot(this);
			scheduleUpdateYAxes();
			this.addTrace((BasicTrace) trace, this.getAxisX(), this.getAxisY());
			((BasicTrace) trace).update();
		}
	}
	
	@Override
	public void removeTrace(Trace trace)
	{
		if (tracesList.contains(trace))
		{
			// Removes the trace from the set and from the chart, then queues a rebuild so both
			// axes rescale without it.
			tracesList.remove(trace);
			super.removeTrace((BasicTrace) trace);
			scheduleUpdateYAxes();
		}
	}

	public void moveScaleRealtime(Duration moveDuration)
	{
		for (BasicTrace t : tracesList)
			t.moveScaleRealtime(moveDuration);
	}

	public void moveLeftRealtime(DateTime chartStartDate)
	{
		for (BasicTrace t : tracesList)
			t.moveTraceLeftRealtime(chartStartDate);
	}

	public void switchToRealtimeMode()
	{
		for (BasicTrace t : tracesList)
			t.switchToRealtimeMode();
	}

	public void switchToHistoryMode()
	{
		for (BasicTrace t : tracesList)
			t.switchToHistoryMode();
	}

	@Override
	public void update()
	{
		for (BasicTrace t : tracesList)
			t.update();
	}

	@Override
	public void updateInternal()
	{
		for (BasicTrace t : tracesList)
			t.updateInternal();
	}
	
	public void changeScale(boolean isTraceDurationIncrease)
	{
		for (BasicTrace t : tracesList)
			t.changeScale(isTraceDurationIncrease);
	}

	public void move(DateTime chartStartDate, 
		Duration chartDisplayDuration, Duration moveDuration)
	{
		for (BasicTrace t : tracesList)
		{
			// The sign of moveDuration picks the direction. For −5 s the trace moves right by 5 s,
			// and a zero duration takes the right branch with zero.
			if (moveDuration.getMillis() > 0)
				t.moveTraceLeft(chartStartDate, chartDisplayDuration, moveDuration);
			else
				t.moveTraceRight(chartStartDate, chartDisplayDuration, new Duration(-moveDuration.getMillis()));
		}
	}
}
