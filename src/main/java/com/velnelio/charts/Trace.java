/*
 * One series drawn on a plot, bound to a DataSource parameter name, with its own color and y-axis
 * side. The DataSource can be replaced after creation through setDataSource.
 */
package com.velnelio.charts;

import com.velnelio.charts.datasource.DataSource;

import java.awt.Color;

public interface Trace
{
	public String toString();

	public Color getTraceColor();

	public void setTraceColor(Color color);

	public LegendPosition getYAxisPosition();

	public void setYAxisPosition(LegendPosition yAxisPosition);

	public String getParameterName();

	public DataSource getDataSource();

	public void setDataSource(DataSource dataSource);

	public int getDisplayedPointsCount();

	public void setAverageEnabled(Boolean averageEnabled);

	public void updateInternal();

	public void update();
}
