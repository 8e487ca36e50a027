/*
 * Side of the chart on which a trace's y axis is placed.
 */
package com.velnelio.charts;

public enum LegendPosition
{
	LEFT, RIGHT, BOTH;
}
