/*
 * Declares the contract for a time-based chart that exposes a Swing component, creates and removes
 * Plot objects holding Trace objects, and shows a window given as a Joda start DateTime plus a
 * Duration. Realtime, inertial-scrolling and move permissions are toggled through paired setters
 * and getters. Property listeners can be registered for all properties or for one property name.
 */
package com.velnelio.charts;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public interface ChartManager
{
	public JComponent getComponent();

	public Plot createPlot();

	public DateTime getChartStartDate();

	public Duration getChartDisplayDuration();

	/**
	 * The start is changed through updateChartStartDate, while the duration has a plain setter.
	 */
	public void updateChartStartDate(DateTime dateTime);

	public void setChartDisplayDuration(Duration duration);

	public DateTime getMinDateTime();

	public DateTime getMaxDateTime();

	public int getDisplayedPointsCount();

	public void setRealtimeAllowed(boolean realTimeAllowed);

	public void setRealtimeAutoOnAllowed(boolean realTimeAutoOnAllowed);

	public void setRealtimeMoveDelay(int realTimeMoveDelay);

	public boolean isRealtimeModeEnabled();

	public boolean isRealTimeAllowed();

	public boolean isRealTimeAutoOnAllowed();

	public Duration getRealtimeMoveDelay();

	public boolean isInertialScrollingAllowed();

	public void setInertialScrollingAllowed(boolean allowed);

	public boolean isChartMoveAllowed();

	public void setChartMoveAllowed(boolean chartMoveAllowed);

	public void setRealtimeModeEnabled(boolean enabled);

	public void destroy();

	public void resetScale();

	public int getTracesCount();

	public Plot[] getPlots();

	public void removePlot(Plot plot);

	public void setMinChartDuration(Duration duration);

	public void setMaxChartDuration(Duration duration);

	public void removeTrace(Trace trace);

	public void removeEmptyPlots();

	public void addChartPropertyChangeListener(PropertyChangeListener propertyChangeListener);

	public void addChartPropertyChangeListener(String name, PropertyChangeListener propertyChangeListener);

	public void removeChartPropertyChangeListener(PropertyChangeListener propertyChangeListener);

	public void removeChartPropertyChangeListener(String name, PropertyChangeListener propertyChangeListener);

	/**
	 * A boxed Boolean is taken here, so null is a possible value; Plot and Trace declare the same
	 * pair.
	 */
	public void setAverageEnabled(Boolean averageEnabled);

	public Boolean getAverageEnabled();

	/**
	 * Plot and Trace declare the same update and updateInternal pair.
	 */
	public void update();

	public void updateInternal();
}
