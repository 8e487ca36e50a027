/*
 * A plot area of a ChartManager that owns traces. Traces are either created here from a DataSource
 * parameter, a color and an axis side, or added already built. The plot also carries a resize
 * weight and a right-axis lock flag.
 */
package com.velnelio.charts;

import com.velnelio.charts.datasource.DataSource;

import java.awt.Color;

public interface Plot
{
	public Trace createTrace(String descr, DataSource dataSource, String parameterName, Color color,
			LegendPosition yAxisPosition);

	public void addTrace(Trace trace);

	public void removeTrace(Trace trace);

	public double getResizeWeight();

	public void setResizeWeight(double resizeWeight);

	public int getTracesCount();

	public int getDisplayedPointsCount();

	public Trace[] getAllTraces();

	public void resetScale();

	public void setRightAxisLocked(boolean isLocked);

	public boolean isRightAxisLocked();

	public void setAverageEnabled(Boolean averageEnabled);

	public Boolean getAverageEnabled();

	public void update();

	public void updateInternal();

}
