/*
 * Builds the BasicChartPanel implementation from a start date and display duration, returning only
 * the ChartManager type.
 */
package com.velnelio.charts;

import com.velnelio.charts.splitcharts.BasicChartPanel;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class ChartManagerFactory
{
	public static ChartManager createBasicChartPanel(DateTime startDate, Duration duration)
	{
		return new BasicChartPanel(startDate, duration);
	}
}
