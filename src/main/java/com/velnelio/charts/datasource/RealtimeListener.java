/*
 * Receives each new TracePoint2D for a parameter it subscribed to.
 */
package com.velnelio.charts.datasource;

import info.monitorenter.gui.chart.TracePoint2D;

import java.util.EventListener;

public interface RealtimeListener extends EventListener
{
	public void pointAdded(TracePoint2D newPoint);
}
