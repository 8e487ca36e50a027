/*
 * Date-time axis label formatter that picks one of five fixed formatters from the axis's current
 * range and delegates every call to it. The choice is recomputed on each call, so it follows range
 * changes without stored state.
 */
package com.velnelio.charts.splitcharts;

import info.monitorenter.gui.chart.labelformatters.ALabelFormatter;

public class AdaptiveDateTimeLabelFormatter extends ALabelFormatter
{
	/**
	 * The entries must stay ordered by increasing getMinimumValueShiftForChange, because the
	 * selection loop stops at the first entry that fails.
	 */
	private final DateTimeLabelFormatter[] formatters = new DateTimeLabelFormatter[] {
			DateTimeLabelFormatter.tenthsOfSecond(), 
			DateTimeLabelFormatter.seconds(),
			DateTimeLabelFormatter.minutes(),
			DateTimeLabelFormatter.days(),
			DateTimeLabelFormatter.months()
	};
	
	@Override
	public String format(double value)
	{
		return getSuitableFormatter().format(value);
	}

	@Override
	public double getMinimumValueShiftForChange()
	{
		return getSuitableFormatter().getMinimumValueShiftForChange();
	}

	@Override
	public double getNextEvenValue(double value, boolean forward)
	{
		return getSuitableFormatter().getNextEvenValue(value, forward);
	}

	@Override
	public Number parse(String toParse) throws NumberFormatException
	{
		return getSuitableFormatter().parse(toParse);
	}

	@Override
	public int getMaxAmountChars()
	{
		return getSuitableFormatter().getMaxAmountChars();
	}

	private DateTimeLabelFormatter getSuitableFormatter()
	{
		double minSuitableNumOfSections = 2.5; //Minimal reasonable number of sections in chart 
		// Requires the formatter to be attached to an axis. For example, an extent of 10 gives 4,
		// so only formatters whose shift is below 4 qualify.
		double minSectionExtent = getAxis().getRange().getExtent() / minSuitableNumOfSections;
		
		// The first entry is the fallback even when its shift is not below the section extent.
		DateTimeLabelFormatter formatter = formatters[0];
		
		for (int i=1; i<formatters.length; i++) {
			DateTimeLabelFormatter f = formatters[i];
			if (f.getMinimumValueShiftForChange() < minSectionExtent) {
				formatter = f;
			} else {
				// Given the ordering, every later formatter would also fail, so the search stops
				// here.
				break;
			}
		}
		
		return formatter;
	}
}
