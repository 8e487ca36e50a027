/*
 * Interval arithmetic on Joda Intervals for checking how much of a requested time range a
 * collection of intervals covers. Each method copies its collection into a TreeSet and sweeps it
 * in order. Intervals with equal start and end compare equal, so exact duplicates collapse into
 * one entry.
 */
package com.velnelio.charts.common;

import java.util.Collection;
import java.util.Comparator;
import java.util.NavigableSet;
import java.util.TreeSet;

import org.joda.time.Interval;

public class IntervalFunctions
{

	/**
	 * Recognizes if interval is fully covered by collection of intervals
	 */
	public static boolean fullyContained(Interval interval, Collection<Interval> collection)
	{
		// The empty check runs first, so even a zero-length interval is reported as not covered by
		// an empty collection.
		if (collection.isEmpty()) return false;
		// Once the collection is non-empty, a zero-length interval counts as covered.
		if (interval.getStartMillis() == interval.getEndMillis()) return true;

		// Orders by start ascending, then by end ascending for equal starts.
		NavigableSet<Interval> set = new TreeSet<>(new Comparator<Interval>()
		{
			@Override
			public int compare(Interval o1, Interval o2)
			{
				return o1.getStartMillis() != o2.getStartMillis() ? o1.getStart().compareTo(o2.getStart()) : o1.getEnd().compareTo(o2.getEnd());
			}
		});
		for (Interval i : collection)
		{
			set.add(i);
		}

		// The collection is non-empty, so this is never null; removing the earliest entry keeps
		// the loop from revisiting it.
		Interval current = set.pollFirst();
		if (current.contains(interval)) return true;

		for (Interval i : set)
		{
			// A gap before i means nothing earlier can reach across it, so the merged run restarts
			// at i.
			if (!current.overlaps(i) && !current.abuts(i))
			{
				current = i;
			}
			else
			{
				// Overlapping or abutting intervals merge and keep the later end; for example
				// [0,5) and [5,10) become [0,10), which contains [2,8).
				current = new Interval(current.getStart(), i.getEnd().isAfter(current.getEnd()) ? i.getEnd() : current.getEnd());
			}
			if (current.contains(interval)) return true;
			// Later entries start no earlier than this run, so once the run lies after the
			// interval, coverage can no longer be reached.
			if (current.isAfter(interval)) return false;
		}
		return false;
	}

	/**
	 * Deducts all deductible intervals from specified interval
	 */
	public static Interval deductIntervals(final Interval interval, Collection<Interval> deductible)
	{
		// With nothing to deduct, the same interval object is returned.
		if (deductible.isEmpty()) return interval;

		NavigableSet<Interval> intervals = new TreeSet<>(new Comparator<Interval>()
		{
			@Override
			public int compare(Interval o1, Interval o2)
			{
				return o1.getStartMillis() != o2.getStartMillis() ? o1.getStart().compareTo(o2.getStart()) : o1.getEnd().compareTo(o2.getEnd());
			}
		});
		for (Interval i : deductible)
		{
			intervals.add(i);
		}

		// The first pass trims from the start. For example, [10,30) with [5,15) and [12,20)
		// becomes [15,30) and then [20,30).
		Interval freeInterval = interval;
		for (final Interval i : intervals)
		{
			// Deductibles starting after the current free start cannot trim its beginning.
			if (i.getStartMillis() > freeInterval.getStartMillis()) continue;
			if (i.getEndMillis() >= freeInterval.getEndMillis())
			{
				// A deductible that reaches past the end consumes everything, leaving a
				// zero-length interval at the start.
				freeInterval = new Interval(freeInterval.getStartMillis(), freeInterval.getStartMillis());
				break;
			}
			if ((freeInterval.getStartMillis() < i.getEndMillis()) && (i.getEndMillis() < freeInterval.getEndMillis()))
			{
				freeInterval = new Interval(i.getEndMillis(), freeInterval.getEndMillis());
			}
		}

		// The second pass trims from the end and walks deductibles by end descending, then by
		// start. Continuing the example, [25,40) turns [20,30) into [20,25).
		intervals = new TreeSet<>(new Comparator<Interval>()
		{
			@Override
			public int compare(Interval o1, Interval o2)
			{
				return o1.getEndMillis() != o2.getEndMillis() ? o2.getEnd().compareTo(o1.getEnd()) : o1.getStart().compareTo(o2.getStart());
			}
		});
		for (Interval i : deductible)
		{
			intervals.add(i);
		}

		for (final Interval i : intervals)
		{
			// Deductibles ending before the free end cannot trim its end.
			if (i.getEndMillis() < freeInterval.getEndMillis()) continue;
			if (i.getStartMillis() <= freeInterval.getStartMillis())
			{
				// A deductible that spans the whole remainder leaves a zero-length interval at the
				// end.
				freeInterval = new Interval(freeInterval.getEndMillis(), freeInterval.getEndMillis());
				break;
			}
			if ((freeInterval.getStartMillis() < i.getStartMillis()) && (i.getStartMillis() < freeInterval.getEndMillis()))
			{
				freeInterval = new Interval(freeInterval.getStartMillis(), i.getStartMillis());
			}
		}

		// A deductible lying strictly inside the free range touches neither end and stays within
		// this single result.
		return freeInterval;
	}
}
