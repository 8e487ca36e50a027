/*
 * Supplies data per named parameter. History is requested for an interval and delivered to a
 * DataSourceCallback, while live points go to registered RealtimeListeners.
 */
package com.velnelio.charts.datasource;

import org.joda.time.Interval;

public interface DataSource
{
	public Interval getPreferredInterval(String parameter);

	public void requestData(String parameter, Interval interval, DataSourceCallback callback);

	public void addRealtimeListener(String parameter, RealtimeListener listener);

	public void removeRealtimeListener(String parameter, RealtimeListener listener);

	public Double getMinPriceIncrement();
}
