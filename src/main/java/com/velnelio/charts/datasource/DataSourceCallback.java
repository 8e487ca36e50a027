/*
 * Receives the outcome of a DataSource request: either points together with the interval they
 * cover beside the requested one, or error text.
 */
package com.velnelio.charts.datasource;

import info.monitorenter.gui.chart.TracePoint2D;

import java.util.Iterator;

import org.joda.time.Interval;

public interface DataSourceCallback
{
	public void newData(String parameter, Interval requestInterval, Iterator<TracePoint2D> iterator, Interval dataInterval);

	public void error(String parameter, Interval interval, String errorText);
}
