/*
 * Computes schedule-aware time arithmetic: moving an instant forward or back by an amount of
 * "open" schedule time, and measuring the open time between two instants. Specs are arranged in a
 * shared, weight-ordered scope list built by addTStoScope and addComponent;
 * getApplicableTimeIntervals descends that list to find the TimeInterval set for a given day. The
 * add, subtract and difference routines walk local days one at a time, taking each day's real
 * length and DST transition from getDayDuration and getNextDSTTransitionTime. They consume or sum
 * time only inside those intervals. The scope must be built before any query; the parse helpers
 * turn literals into values for subclasses.
 */
package com.prirazo.jira.plugins.workflowToolbox.schedule;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public abstract class AbstractTimeSpec
{
	/**
	 * Millisecond sizes of a second, minute and hour (H = 3,600,000). Every time-of-day value in
	 * this class is milliseconds from local midnight, so 24*H marks the end of a day.
	 */
	private final long S = 1000;
	private final long M = S*60;
	private final long H = M*60;

	/**
	 * Consecutive days with no progress after which the add and subtract loops stop, so a schedule
	 * that never opens cannot loop forever.
	 */
	private final int MAX_DAYS_WITHOUT_SUM = 10000;
	private static Logger log = Logger.getLogger (AbstractTimeSpec.class);

	/**
	 * Stays null until set. In scope, lower weights sit first, and isInScope and
	 * getApplicableTimeIntervals act on the first matching entry, so a lower weight takes
	 * precedence.
	 */
	private Integer weigth = null;
	/**
	 * Kept sorted by compareTo for composed specs; addComponent rejects an entry that compares
	 * equal to one already here.
	 */
	private List<SimpleTimeSpec> components = new ArrayList<SimpleTimeSpec> ();
	/**
	 * One list instance shared by this spec and all its components: addTStoScope hands it to
	 * existing components, and addComponent hands it to new ones.
	 */
	private List<SimpleTimeSpec> scope = null;

	/**
	 * When set, toString returns it instead of joining the components.
	 */
	protected String stringValue = null;

	/**
	 * A position paired with the duration still left to consume. Depending on the caller, the
	 * position is either an absolute instant or milliseconds from midnight.
	 */
	private class SumResult
	{
		private final long rest;
		private long date;

		public SumResult (long date, long rest)
		{
			this.date = date;
			this.rest = rest;
		}

		public long getDate ()
		{
			return this.date;
		}

		public long getRest ()
		{
			return this.rest;
		}

		public void setDate (long date)
		{
			this.date = date;
		}

		@Override
		public String toString ()
		{
			return AbstractTimeSpec.this.printDateTime (date) + "[" + AbstractTimeSpec.this.printDuration (rest) + "]";
		}
	}

	public AbstractTimeSpec ()
	{
	}
	
	public AbstractTimeSpec (int weigth)
	{
		this.weigth = weigth;
	}

	/*
	* This method returns true if the given time belongs to the specified scope
	*/
	public boolean isInScope (long time, TimeZone timeZone)
	{
		boolean output = false;

		// Scope entries are tried in order, and the first one whose belongs accepts the time
		// decides the result. A day-level entry answers true at once; any other entry recurses
		// into its own scope. A null scope, or no entry that matches, gives false.
		List<SimpleTimeSpec> scope = this.getScope ();
		if (scope != null)
		{
			Iterator iterator = scope.iterator ();
			SimpleTimeSpec t;

			while (iterator.hasNext())
			{
				t = (SimpleTimeSpec)iterator.next ();
				if (t.belongs (time, timeZone))
				{
					//if the next TimeSpec in scope is a daylevel TimeSpec, there is no need to dig deep
					output = ((t instanceof AbstractDayLevelTS) || t.isInScope (time, timeZone));
					break;
				}
			}
		}
		
		return output;
	}

	/*
	*	This method updates the time by adding a time interval to an initial time
	*	@param base initial time
	*	@param timeToBeAdded time interval to add, in milliseconds (ms)
	*	@return time incremented an arbitrary time, in milliseconds (ms)
	*/
	public long addTimeToDate (long base, long timeToBeAdded, TimeZone timeZone)
	{
		long output;

		// Zero takes the sum path and comes back as base unchanged. A negative amount goes to the
		// subtract path as its magnitude.
		if (timeToBeAdded >= 0)
		{
			output = sumTimeToDate (base, timeToBeAdded, timeZone);
		}
		else
		{
			output = subtractTimeToDate (base, -timeToBeAdded, timeZone);
		}

		return output;
	}

	/*
	*	This method calculates the TimeInterval between two dates
	*	@param left
	*	@param right
	*	@return difference between dates, in milliseconds (ms)
	*/
	public long dateDifference (long left, long right, TimeZone timeZone)
	{
		long output = 0;
		long base, top;
		int signus;

		// Orders the two instants so that base <= top, and keeps the sign: a left that lies before
		// right yields a negative result.
		if (left >= right)
		{
			base = right;
			top = left;
			signus = 1;
		}
		else
		{
			base = left;
			top = right;
			signus = -1;
		}

		long dayDuration;
		// Starts at local midnight of the earlier instant. Each pass adds the open time of one
		// local day and advances by that day's real length (23h or 25h on DST days), so iDay
		// always lands on a local midnight.
		long iDay = getDatePart (base, timeZone);
		while (iDay <= top)
		{
			dayDuration = getDayDuration (iDay, timeZone);
			Long hourOfDSTTransition = null;
			if (dayDuration != H*24)
			{
				//there is only a DST transition if the interval is different from 24h. 
				hourOfDSTTransition = getNextDSTTransitionTime (iDay, timeZone);
			}

			output = output + getTimeFromDay (base, top, dayDuration, hourOfDSTTransition, timeZone, iDay);

			iDay = iDay + dayDuration;
			// After the first day, counting starts from midnight, so only the first day is clipped
			// at base.
			base = iDay;
		}

		return output*signus;
	}

	/*
	 * Returns the next time joined to the input time frame 
	 */
	public long nextTime (long time, TimeZone timeZone)
	{
		long output = time;
		
		// Outside the schedule, adding 1 ms of open time and stepping back 1 ms yields the start
		// of the next open period. Example: open 09:00-17:00, time 20:00 → 09:00:00.001 the next
		// day, minus 1 → 09:00. A time inside the schedule is returned as is.
		if (!isInScope (time, timeZone))
		{
			output = addTimeToDate (time, 1, timeZone) - 1; 
		}
		
		return output;
	}
	
	private long subtractTimeToDate (long base, long timeToBeSubtracted, TimeZone timeZone)
	{
		long iDay;
		// A base at exactly midnight belongs to the end of the previous day, so that day is
		// scanned first.
		if (getTimePart (base, timeZone) == 0)
		{
			iDay = getDatePart (base - 1, timeZone);
		}
		else
		{
			iDay = getDatePart (base, timeZone);
		}
		SumResult result = new SumResult (base, timeToBeSubtracted);

		//initialization
		long dayDuration = 0;
		int i = 0;
		// i counts consecutive days where nothing was consumed and resets on progress. After
		// MAX_DAYS_WITHOUT_SUM empty days, the current position is returned.
		while (i < MAX_DAYS_WITHOUT_SUM)
		{
			dayDuration = getDayDuration (iDay, timeZone);
			Long hourDSTTransition = null;
			if (dayDuration != H*24)
			{
				//there is only a DST transition if the interval is different from 24h. 
				hourDSTTransition = getNextDSTTransitionTime (iDay, timeZone);
			}

			SumResult newResult = subtractTimeInDay (result, dayDuration, hourDSTTransition, timeZone);
			if (newResult.getRest() < result.getRest())
			{
				result = newResult;
				i = 0;
			}
			else
			{
				i++;
			}

			if (result.getRest() <= 0)
			{
				break;
			}

			// Moves the position to the scanned day's midnight; subtractTimeInDay reads that as
			// 24:00 of the day before. The next day to scan is found through iDay - 1.
			result.setDate (iDay);
			iDay = getDatePart (iDay - 1, timeZone);
		}

		return result.getDate();
	}

	private SumResult subtractTimeInDay (SumResult iniResult, long dayDuration, Long hourOfDSTTransition, TimeZone timeZone)
	{
		SumResult output = iniResult;
		long base = iniResult.getDate ();
		long rest = iniResult.getRest ();

		//initialization
		long baseTimePart = getTimePart (base, timeZone);
		long baseDatePart = getDatePart (base, timeZone);
		// A position at exactly midnight is read as 24:00 of the previous day, whose start lies
		// dayDuration earlier. Example: a position at 00:00 after a 24h day gives baseTimePart 24h
		// and baseDatePart 24h earlier.
		if (baseTimePart == 0)
		{
			baseTimePart = 24*H;
			baseDatePart = base - dayDuration; 
		}
			
		LinkedList<TimeInterval> timeIntervals = getApplicableTimeIntervals (baseDatePart, timeZone);
		if (timeIntervals != null)
		{
			long dstOffset = dayDuration - 24*H;
				
			// Intervals are walked in reverse list order, because subtraction moves backward
			// through the day.
			Iterator<TimeInterval> iterator = timeIntervals.descendingIterator ();
			while (iterator.hasNext ())
			{
				TimeInterval t = (TimeInterval) iterator.next();
					
				long tLowTimeValue = t.getLowTime().getTimeValue();
				long tHighTimeValue = t.getHighTime().getTimeValue();

				if (rest <= 0)
				{
					break;
				}

				// Equal bounds mean a whole-day interval: time is consumed from the position back
				// to 00:00, and the loop stops.
				if (tLowTimeValue == tHighTimeValue)
				{
					SumResult dayResult = getNewTimeAfterInDaySubtraction (0, baseTimePart, rest, hourOfDSTTransition, dstOffset);
					rest = dayResult.getRest ();
					baseTimePart = dayResult.getDate ();
					break;
				}
				else if (tLowTimeValue < tHighTimeValue)
				{
					// An ordinary interval applies only when the position is at or after its low
					// bound; the span runs from low up to the position or high, whichever is
					// earlier.
					if (baseTimePart >= tLowTimeValue)
					{
						SumResult dayResult = getNewTimeAfterInDaySubtraction (tLowTimeValue, Math.min (baseTimePart, tHighTimeValue), rest, hourOfDSTTransition, dstOffset);
						rest = dayResult.getRest ();
						baseTimePart = dayResult.getDate ();
					}
				}
				else
				{
					// Wrapping interval (low > high): the evening part low..24:00 is taken first,
					// then the morning part 00:00..high. Example: 22:00-06:00, position 23:00, 3h
					// to remove → 1h takes it to 22:00, then 2h back from 06:00 gives 04:00.
					if (baseTimePart >= tLowTimeValue)
					{
						SumResult dayResult = getNewTimeAfterInDaySubtraction (tLowTimeValue, Math.min (baseTimePart, 24*H), rest, hourOfDSTTransition, dstOffset);
						rest = dayResult.getRest ();
						baseTimePart = dayResult.getDate ();
					}
					if (rest > 0)
					{
						SumResult dayResult = getNewTimeAfterInDaySubtraction (0*H, Math.min (baseTimePart, tHighTimeValue), rest, hourOfDSTTransition, dstOffset);
						rest = dayResult.getRest ();
						baseTimePart = dayResult.getDate ();
					}
				}
			}
			// The offset from midnight is turned back into an absolute instant. If there are no
			// intervals, the input result is returned untouched, which the caller counts as a day
			// without progress.
			output = new SumResult (baseDatePart + baseTimePart, rest);
		}
		
		return output;
	}

	/**
	 * Bounds at or after the DST transition are shifted by dstOffset to convert wall-clock values
	 * into real elapsed time, then time is consumed downward from the top. Example, no DST: span
	 * 09:00-17:00 with rest 2h → 15:00, rest 0; with rest 10h → 09:00, rest 2h.
	 */
	protected SumResult getNewTimeAfterInDaySubtraction (long base, long top, long rest, Long hourOfDST, long dstOffset)
	{
		long adjustedBase = base;
		long adjustedTop = top;
		if (hourOfDST != null)
		{
			if (base >= hourOfDST)
			{
				adjustedBase = adjustedBase + dstOffset;
			}
			if (top >= hourOfDST)
			{
				adjustedTop = adjustedTop + dstOffset;
			}
		}
		
		long newBase;
		long newRest;
		if (rest >= adjustedTop - adjustedBase)
		{
			newBase = adjustedBase;
			newRest = rest - (adjustedTop - adjustedBase);
		}
		else
		{
			newBase = adjustedTop - rest;
			newRest = 0;
		}

		SumResult output = new SumResult (newBase, newRest);

		return output;
	}
	
	private long sumTimeToDate (long base, long timeToBeAdded, TimeZone timeZone)
	{
		// Forward counterpart of subtractTimeToDate, with the same no-progress counter and the
		// same stop on a rest of zero.
		long iDay = getDatePart (base, timeZone);
		SumResult result = new SumResult (base, timeToBeAdded);

		//initialization
		long dayDuration = 0;

		int i = 0;
		while (i < MAX_DAYS_WITHOUT_SUM)
		{
			dayDuration = getDayDuration (iDay, timeZone);
			Long hourOfDSTTransition = null;
			if (dayDuration != H*24)
			{
				//there is only a DST transition if the interval is different from 24h. 
				hourOfDSTTransition = getNextDSTTransitionTime (iDay, timeZone);
			}
			SumResult newResult = addTimeInDay (result, dayDuration, hourOfDSTTransition, timeZone);
			if (newResult.getRest() < result.getRest())
			{
				result = newResult;
				i = 0;
			}
			else
			{
				i++;
			}
			

			if (result.getRest() <= 0)
			{
				break;
			}

			// Advancing by the day's real length reaches the next local midnight, which becomes
			// the position for the next scan.
			iDay = iDay + dayDuration;
			result.setDate (iDay);
		}
		
		return result.getDate();
	}

	private SumResult addTimeInDay (SumResult iniResult, long dayDuration, Long hourOfDSTTransition, TimeZone timeZone)
	{
		SumResult output = iniResult;
		long base = iniResult.getDate ();
		long rest = iniResult.getRest ();

		// The intervals are chosen by the current position, which is the original base on the
		// first pass and a midnight afterwards.
		List<TimeInterval> timeIntervals = getApplicableTimeIntervals (base, timeZone);
		if (timeIntervals != null)
		{
			// Positive on a 25h day and negative on a 23h day, e.g. -1h when dayDuration is 23h.
			long dstOffset = dayDuration - 24*H;
			
			//day interval from now to end
			long baseTimePart = getTimePart (base, timeZone);
			long baseDatePart = getDatePart (base, timeZone);
			// baseTimePart is the wall-clock time of day, and elapsedTimePart is the real time
			// since midnight; the two differ after a DST transition.
			long elapsedTimePart = base - baseDatePart;
			for (TimeInterval t : timeIntervals)
			{
				long tLowTimeValue = t.getLowTime().getTimeValue();
				long tHighTimeValue = t.getHighTime().getTimeValue();

				if (rest <= 0)
				{
					break;
				}

				// A whole-day interval consumes from the position to 24:00 and ends the scan of
				// this day.
				if (tLowTimeValue == tHighTimeValue)
				{
					//TimeInterval representing the whole 24 hours
					SumResult dayResult = getNewTimeAfterInDayAddition (baseTimePart, 24*H, rest, hourOfDSTTransition, dstOffset);
					elapsedTimePart = dayResult.getDate ();
					rest = dayResult.getRest ();
					baseTimePart = dayResult.getDate (); 
					break;
				}
				else if (tLowTimeValue < tHighTimeValue)
				{
					// An ordinary interval is used only if the position lies before its end;
					// consumption starts at the later of the position and low.
					if (baseTimePart < tHighTimeValue)
					{
						SumResult dayResult = getNewTimeAfterInDayAddition (Math.max (baseTimePart, tLowTimeValue), tHighTimeValue, rest, hourOfDSTTransition, dstOffset);
						rest = dayResult.getRest ();
						elapsedTimePart = dayResult.getDate ();
						// The helper returns elapsed time, so it is converted back to wall-clock
						// time before comparison with later interval bounds.
						baseTimePart = getWallClockPart (baseDatePart, elapsedTimePart, dayDuration, timeZone);
					}
				}
				else
				{
					// Wrapping interval: the morning part position..high comes first, then the
					// evening part from max(position, low) to 24:00.
					if (baseTimePart < tHighTimeValue)
					{
						SumResult dayResult = getNewTimeAfterInDayAddition (baseTimePart, tHighTimeValue, rest, hourOfDSTTransition, dstOffset);
						rest = dayResult.getRest ();
						elapsedTimePart = dayResult.getDate ();
						baseTimePart = getWallClockPart (baseDatePart, elapsedTimePart, dayDuration, timeZone);
					}
					if (rest > 0)
					{
						SumResult dayResult = getNewTimeAfterInDayAddition (Math.max (baseTimePart, tLowTimeValue), 24*H, rest, hourOfDSTTransition, dstOffset);
						rest = dayResult.getRest ();
						elapsedTimePart = dayResult.getDate ();
						baseTimePart = getWallClockPart (baseDatePart, elapsedTimePart, dayDuration, timeZone);
					}
				}
			}
			output = new SumResult (baseDatePart + elapsedTimePart, rest);
		}
		
		return output;
	}

	private long getWallClockPart (long datePart, long elapsed, long dayDuration, TimeZone timeZone)
	{
		// Elapsed time that reaches the day's length is reported as 24:00 rather than the next
		// day's 00:00, so later bounds compare against the end of the day. Example: on a 23h day,
		// elapsed 23h → 24h.
		return (elapsed >= dayDuration) ? 24*H : getTimePart (datePart + elapsed, timeZone);
	}

	/**
	 * Mirror of the subtraction helper: it shifts bounds past the DST transition and consumes
	 * upward from base. Example: span 09:00-17:00 with rest 3h → 12:00, rest 0; with rest 10h →
	 * 17:00, rest 2h. On a 25h day with the transition at 2h, 09:00 becomes 10h elapsed.
	 */
	private SumResult getNewTimeAfterInDayAddition (long base, long top, long rest, Long hourOfDST, long dstOffset)
	{
		long adjustedBase = base;
		long adjustedTop = top;
		if (hourOfDST != null)
		{
			if (base >= hourOfDST)
			{
				adjustedBase = adjustedBase + dstOffset;
			}
			if (top >= hourOfDST)
			{
				adjustedTop = adjustedTop + dstOffset;
			}
		}
		
		long newBase;
		long newRest;
		if (rest >= adjustedTop - adjustedBase)
		{
			newBase = adjustedTop;
			newRest = rest - (adjustedTop - adjustedBase);
		}
		else
		{
			newBase = adjustedBase + rest;
			newRest = 0;
		}

		SumResult output = new SumResult (newBase, newRest);
		
		return output;
	}


	/*
	 * private auxiliary method for Date difference
	 */

	private long getTimeFromDay (long base, long top, long dayDuration, Long hourOfDSTTransition, TimeZone timeZone, long baseDatePart)
	{
		long output = 0;
		
		List<TimeInterval> timeIntervals = getApplicableTimeIntervals (base, timeZone);
		
		if (timeIntervals != null)
		{
			long dstOffset = dayDuration - 24*H;
			
			// When top falls on a later day, this day is counted up to 24:00.
			long baseTimePart = getTimePart (base, timeZone);
			long topTimePart;
			if (getDatePart (top, timeZone) == baseDatePart)
			{
				topTimePart = getTimePart (top, timeZone);
			}
			else
			{
				topTimePart = 24*H;
			}

			for (TimeInterval t : timeIntervals)
			{
				long tLowTimeValue = t.getLowTime().getTimeValue();
				long tHighTimeValue = t.getHighTime().getTimeValue();
				
				// A whole-day interval replaces any earlier sum with base..top for this day and
				// stops.
				if (tLowTimeValue == tHighTimeValue)
				{
					//We are in the case of a TimeInterval 24h
					output = getIntervalDuration (baseTimePart, topTimePart, hourOfDSTTransition, dstOffset);
					break;
				}
				else if (tLowTimeValue < tHighTimeValue)
				{
					// Counts only the overlap of the interval with base..top.
					if (tLowTimeValue < topTimePart && tHighTimeValue > baseTimePart)
					{
						output = output + getIntervalDuration (Math.max (baseTimePart, tLowTimeValue), Math.min (tHighTimeValue, topTimePart), hourOfDSTTransition, dstOffset);
					}
				}
				else
				{
					// Wrapping interval: the morning overlap up to high plus the evening overlap
					// from low. Example: 22:00-06:00 with base 04:00 and top 23:00 → 2h + 1h = 3h.
					if (baseTimePart < tHighTimeValue)
					{
						output = output + getIntervalDuration (baseTimePart, Math.min (tHighTimeValue, topTimePart), hourOfDSTTransition, dstOffset);
					}
					if (topTimePart > tLowTimeValue)
					{
						output = output + getIntervalDuration (Math.max (baseTimePart, tLowTimeValue), topTimePart, hourOfDSTTransition, dstOffset);
					}
				}
			}
		}

		return output;
	}

	private long getIntervalDuration (long lowInterval, long highInterval, Long hourOfDSTTransition, long dstOffset)
	{
		// Plain wall-clock length, corrected on DST days. On a 25h day, a span that crosses the
		// transition gains the repeated dstOffset: 00:00-09:00 with the transition at 2h gives
		// 10h.
		long output = highInterval - lowInterval;

		if (dstOffset > 0)
		{
			//DST went ahead
			if (highInterval >= hourOfDSTTransition && lowInterval < hourOfDSTTransition)
			{
				output = output + dstOffset;
			}
		}
		else if (dstOffset < 0)
		{
			//DST went backwards
			long lowDst = hourOfDSTTransition;
			long highDst = hourOfDSTTransition - dstOffset; //turned positive
			
			if (lowInterval < highDst && highInterval > lowDst)
			{
				output = output - (Math.min (highInterval, highDst) - Math.max (lowInterval, lowDst));
			}
		}

		return output;
	}

	/*
	 * Returns the time intervals applicable for the root node
	 * according with the given value for time.
	 */
	public LinkedList<TimeInterval> getApplicableTimeIntervals (long time, TimeZone timeZone)
	{
		LinkedList<TimeInterval> output = null;

		List<SimpleTimeSpec> scope = getScope();
		if (scope != null)
		{
			// A scope level holds either TimeInterval leaves, which are all collected in order, or
			// selector specs. The first selector whose belongs matches the time delegates to its
			// own scope. The result is null when nothing matches, which the add, subtract and
			// difference code treats as a day with no open time.
			for (SimpleTimeSpec t: scope)
			{
				if (t instanceof TimeInterval)
				{
					if (output == null)
					{
						output = new LinkedList<>();		
					}

					output.add ((TimeInterval) t);
				}
				else
				{
					// A selector found after intervals have already been collected means the
					// compiled scope mixes levels, which is treated as an internal error.
					if (output != null)
					{
						throw new Error ("UNEXPECED ERROR: Method getApplicableDayLevelTS() has found an bad formed schedule compilation. Please, notify issue to https://vendor-support.example/servicedesk/customer/portal/2");
					}

					if (t.belongs (time, timeZone))
					{
						output = t.getApplicableTimeIntervals (time, timeZone);
						break;
					}
				}
			}
		}
			
		return output;
	}

	/////////////////////////
	/* Auxiliary functions */
	/////////////////////////

	/*
	 *  Adds the given TimeSpec (or its components) to the scope,
	 *  keeping it sorted by weight and order.
	 */
	protected void addTStoScope (AbstractTimeSpec newTimeSpec) throws ParseException, ScheduleUnexpectedError
	{
		if (newTimeSpec != null)
		{
			// The scope list is created on first use and shared with the existing components, so
			// they see every entry added later.
			if (scope == null)
			{
				scope = new ArrayList<SimpleTimeSpec> ();
				for (SimpleTimeSpec t : components)
				{
					t.setScope (scope);
				}
			}

			List<SimpleTimeSpec> timeSpecsToBeAdded;

			// A composed spec contributes its components one by one instead of itself.
			if (newTimeSpec instanceof ComposedTimeSpec)
			{
				timeSpecsToBeAdded = newTimeSpec.getComponents();
			}
			else
			{
				timeSpecsToBeAdded = new ArrayList<SimpleTimeSpec> ();
				timeSpecsToBeAdded.add ((SimpleTimeSpec)newTimeSpec);
			}

			for (SimpleTimeSpec t : timeSpecsToBeAdded)
			{
				// A DefaultTS is not stored itself; the entries of its scope are merged in
				// recursively.
				if (t instanceof DefaultTS)
				{
					if ( t.getScope () != null )
					{
						for (SimpleTimeSpec u : t.getScope ())
						{
							addTStoScope ((AbstractTimeSpec)u);
						}
					}
				}
				else
				{
					int i = 0;
					boolean inserted = false;
					SimpleTimeSpec previousTimeSpec = null;
					// Goes in before the first entry of higher weight. Among equal weights, order
					// follows compareTo, and an entry that compares equal raises an overlap
					// ParseException.
					for (SimpleTimeSpec scopeTimeSpec : scope)
					{
						if (t.getWeigth () < scopeTimeSpec.getWeigth ())
						{
							scope.add (i, t);
							inserted = true;
							break;
						}
						else if (t.getWeigth ().equals (scopeTimeSpec.getWeigth ()))
						{
							if (t.compareTo (scopeTimeSpec) == 0)
							{
								throw new ParseException ("Overlaped time specificators: '" + newTimeSpec + "' and '" + scopeTimeSpec + "'.");
							}
							else if (t.compareTo(scopeTimeSpec) < 0)
							{ 
								// The slot must also come after the previous entry. Example:
								// existing weights [1, 2]; a new weight-2 spec that sorts before
								// the weight-2 entry has a weight-1 predecessor, so it goes in at
								// index 1.
								if (previousTimeSpec == null || previousTimeSpec.getWeigth () < t.getWeigth() || (previousTimeSpec.getWeigth ().equals (t.getWeigth()) && t.compareTo (previousTimeSpec) > 0))
								{
									scope.add (i, t);
									inserted = true;
									break;
								}
								else
								{
									throw new ParseException ("Overlaped time specificators: '" + newTimeSpec + "' and '" + previousTimeSpec + "'.");
								}
							}
						}
						i++;
						previousTimeSpec = scopeTimeSpec;
					}
					// It sorts after every existing entry, so it is appended.
					if (!inserted)
					{
						scope.add (t);
					}
				}
			}
		}
	}

	protected void addComponent (SimpleTimeSpec newTimeSpec) throws ParseException, ScheduleUnexpectedError
	{
		// Components are kept sorted by compareTo and duplicates are rejected; any class other
		// than ComposedTimeSpec raises ScheduleUnexpectedError.
		if (this instanceof ComposedTimeSpec)
		{
			int i = 0;
			boolean inserted = false;
			SimpleTimeSpec previousTimeSpec = null;
			for (SimpleTimeSpec t : components)
			{
				if (newTimeSpec.compareTo (t) == 0)
				{
					throw new ParseException ("Overlaped time specificators: '" + newTimeSpec + "' and '" + t + "'.");
				}
				else if (newTimeSpec.compareTo(t) < 0)
				{ 
					if (previousTimeSpec == null || newTimeSpec.compareTo (previousTimeSpec) > 0)
					{
						components.add (i, newTimeSpec);
						inserted = true;
						break;
					}
					else
					{
						throw new ParseException ("Overlaped time specificators: '" + newTimeSpec + "' and '" + previousTimeSpec + "'.");
					}
				}
				i++;
				previousTimeSpec = t;
			}
			if (!inserted)
			{
				components.add (newTimeSpec);
			}

			// The new component shares this spec's scope list and takes its weight.
			newTimeSpec.setScope (this.scope);
			newTimeSpec.setWeigth (this.weigth);
		}
		else
		{
			log.error ("*** Trying to add components to non-composed time specificator.");
			throw new ScheduleUnexpectedError ("Trying to add components to non-composed time specificator.");
		}
	}

	public List<SimpleTimeSpec> getComponents ()
	{
		return components;
	}

	public List<SimpleTimeSpec> getScope ()
	{
		return scope;
	}

	public void setScope (List<SimpleTimeSpec> scope)
	{
		this.scope = scope;
	}

	public void setWeigth (int weigth)
	{
		this.weigth = weigth;
	}

	public Integer getWeigth ()
	{
		return this.weigth;
	}

	
	protected int parseYear (String year) throws ParseException
	{
		int output;
		
		try
		{
			// Any integer is accepted; a string that is not a number becomes a ParseException.
			output = Integer.valueOf (year);
		}
		catch (NumberFormatException e)
		{
			throw new ParseException ("String '" + year + "' is not a valid year representation.");
		}

		return output;
	}

	protected Time parseTimeLiteral (String timeLiteral) throws ParseException
	{
		// The first two tokens on either side of ':' are hour and minute. Example: "09:30" gives
		// Time(9, 30), while "24:00" fails the range check.
		StringTokenizer st = new StringTokenizer (timeLiteral, ":");
		
		int hour = Integer.valueOf (st.nextToken ());
		int minute = Integer.valueOf (st.nextToken ());
		
		Time output = null;
		if (hour >= 0 && hour <=23 && minute >= 0 && minute <= 59)
		{
			output = new Time (hour, minute);
		}
		else
		{
			throw new ParseException (timeLiteral + " is not a valid time literal. Valid time format is: \"hh:mm\".");
		}

		return output;
	}

	protected long parseDateLiteral (String dateLiteral, TimeZone timeZone) throws ParseException
	{
		// The date is read at midnight in the given zone, first with a numeric month and then with
		// an English abbreviated month name.
		SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyy/MM/dd", new Locale ("eng", "US"));
		dateFormat.setTimeZone (timeZone);

		long output;
		try
		{
			output = new Timestamp (dateFormat.parse (dateLiteral).getTime ()).getTime ();
		}
		catch (java.text.ParseException e1)
		{
			/*
			 * try by abbv. month format
			 */
			dateFormat = new SimpleDateFormat ("yyyy/MMM/dd", new Locale ("eng", "US"));
			dateFormat.setTimeZone (timeZone);

			try
			{
				output = new Timestamp (dateFormat.parse (dateLiteral).getTime ()).getTime ();
			}
			catch (java.text.ParseException e2)
			{
				throw new ParseException (dateLiteral + " is not a valid date. Valid date format is: \"yyyy/MM/dd\" or \"yyyy/MMM/dd\".");
			}
		}

		return output;
	}

	protected int parseMonth (String month) throws ScheduleUnexpectedError
	{
		int output;

		// Trimmed, case-insensitive three-letter English names map to Calendar's zero-based month
		// constants (JAN → 0).
		String monthInUpperCase = month.trim().toUpperCase ();
		if (monthInUpperCase.equals ("JAN"))
		{
			output = Calendar.JANUARY;
		}
		else if (monthInUpperCase.equals ("FEB"))
		{
			output = Calendar.FEBRUARY;
		}
		else if (monthInUpperCase.equals ("MAR"))
		{
			output = Calendar.MARCH;
		}
		else if (monthInUpperCase.equals ("APR"))
		{
			output = Calendar.APRIL;
		}
		else if (monthInUpperCase.equals ("MAY"))
		{
			output = Calendar.MAY;
		}
		else if (monthInUpperCase.equals ("JUN"))
		{
			output = Calendar.JUNE;
		}
		else if (monthInUpperCase.equals ("JUL"))
		{
			output = Calendar.JULY;
		}
		else if (monthInUpperCase.equals ("AUG"))
		{
			output = Calendar.AUGUST;
		}
		else if (monthInUpperCase.equals ("SEP"))
		{
			output = Calendar.SEPTEMBER;
		}
		else if (monthInUpperCase.equals ("OCT"))
		{
			output = Calendar.OCTOBER;
		}
		else if (monthInUpperCase.equals ("NOV"))
		{
			output = Calendar.NOVEMBER;
		}
		else if (monthInUpperCase.equals ("DEC"))
		{
			output = Calendar.DECEMBER;
		}
		else
		{
			throw new ScheduleUnexpectedError ("String '" + month +"' is not a valid month name.");
		}

		return output;
	}


	protected int parseDayOfWeek (String dayOfWeek) throws ScheduleUnexpectedError
	{
		int output;

		// Case-insensitive, but not trimmed; it yields Calendar's day constants, where SUNDAY is
		// 1.
		String dayOfWeekUpperCase = dayOfWeek.toUpperCase ();
		if (dayOfWeekUpperCase.equals ("SUN"))
		{
			output = Calendar.SUNDAY;
		}
		else if (dayOfWeekUpperCase.equals ("MON"))
		{
			output = Calendar.MONDAY;
		}
		else if (dayOfWeekUpperCase.equals ("TUE"))
		{
			output = Calendar.TUESDAY;
		}
		else if (dayOfWeekUpperCase.equals ("WED"))
		{
			output = Calendar.WEDNESDAY;
		}
		else if (dayOfWeekUpperCase.equals ("THU"))
		{
			output = Calendar.THURSDAY;
		}
		else if (dayOfWeekUpperCase.equals ("FRI"))
		{
			output = Calendar.FRIDAY;
		}
		else if (dayOfWeekUpperCase.equals ("SAT"))
		{
			output = Calendar.SATURDAY;
		}
		else
		{
			throw new ScheduleUnexpectedError ("String '" + dayOfWeek + "' is not a valid day of the week.");
		}

		return output;
	}

	protected int parseDayOfMonth (String dayOfMonth, int month) throws ParseException
	{
		int output = Integer.valueOf (dayOfMonth);

		// A non-lenient GMT calendar in the leap year 2000 checks the day against the zero-based
		// month, so 29 is accepted for February. getTimeInMillis forces the check, and an
		// out-of-range day throws.
		Calendar calendar = new GregorianCalendar (TimeZone.getTimeZone ("GMT"));
		calendar.setLenient (false);

		try
		{
			calendar.set (2000, month, output);
			calendar.getTimeInMillis ();
		}
		catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e)
		{
			throw new ParseException ("Day '" + dayOfMonth + "' is not valid for month '" + month + "'.");
		}
	 	
		return output;
	}


	protected int parseDayOfMonth (String dayOfMonth) throws ParseException
	{
		int output = Integer.parseInt (dayOfMonth);

		// Checks only the 1-31 range and ignores the month.
		if (output < 1 || output > 31)
		{
			throw new ParseException ("Day of month '" + dayOfMonth + "' is not valid, since it should be between 1 and 31.");
		}
	 	
		return output;
	}



	@Override
	public String toString ()
	{
		String output = "";
		// An empty string is returned when there is no stringValue and no components.
		if (stringValue != null)
		{
			output = stringValue;
		}
		else if (components.size () > 0)
		{
			int i = 0;
			for (SimpleTimeSpec t : components)
			{
				if (i > 0)
				{
					output = output + ", ";
				}

				output = output + t.toString ();
				i++;
			}
		}

		return output;
	}

	//for debug
	public String printScope ()
	{
		// Recurses through each entry's own scope, nesting it in brackets.
		StringBuilder output = new StringBuilder ();
		List<SimpleTimeSpec> scope = getScope ();
		if (scope != null)
		{
			int i = 0;
			for (SimpleTimeSpec t : scope)
			{
				if (i > 0)
				{
					output.append ("; ");
				}
				output.append (t.getClass ().getSimpleName () + ", v:" + t.toString () + ", w:" + t.getWeigth () + ", ["); 
				output.append (t.printScope ());
				output.append ("]");
				i++;
			}
		}

		return output.toString ();
	}


	/*
	 * Auxiliary DATE methods
	 */

	private long getDatePart (long time, TimeZone timeZone)
	{
		// Local midnight in the given zone of the day containing time.
		GregorianCalendar calendar = new GregorianCalendar (timeZone);
		calendar.setTimeInMillis (time);

		calendar.set (Calendar.HOUR_OF_DAY, 0);
		calendar.set (Calendar.MINUTE, 0);
		calendar.set (Calendar.SECOND, 0);
		calendar.set (Calendar.MILLISECOND, 0);

		return calendar.getTimeInMillis ();
	}


	private long getTimePart (long time, TimeZone timeZone)
	{
		GregorianCalendar calendar = new GregorianCalendar (timeZone);
		calendar.setTimeInMillis (time);

		// Wall-clock milliseconds since midnight: 13:45 gives 13*H + 45*M = 49,500,000.
		return calendar.get (Calendar.HOUR_OF_DAY)*H + calendar.get (Calendar.MINUTE)*M + calendar.get (Calendar.SECOND)*S + calendar.get (Calendar.MILLISECOND);
	}

	private long getDayDuration (long dayIniTime, TimeZone timeZone)
	{
		GregorianCalendar calendar = new GregorianCalendar (timeZone);
		calendar.setTimeInMillis (dayIniTime);

		// Compares the DST offset at the day's start with the offset 24 real hours later. Example:
		// 0 then 1h gives a 23h day, and 1h then 0 gives a 25h day.
		int h00DSTOffset = calendar.get (Calendar.DST_OFFSET);

		calendar.setTimeInMillis (dayIniTime + H*24);
		int h23DSTOffset = calendar.get (Calendar.DST_OFFSET);

		long output = H*24 - h23DSTOffset + h00DSTOffset;

		return output;
	}

	/**
	 * Returns the elapsed time from midnight to the first half-hour sample whose DST offset
	 * differs from midnight's, so the result is rounded up to the next half hour. Samples run from
	 * 00:30 to 24:00; callers use it only on days that are not 24h long.
	 */
	private long getNextDSTTransitionTime (long dayIniTime, TimeZone timeZone)
	{
		Long output = null;
		long HALF_AN_HOUR = H/2;

		GregorianCalendar calendar = new GregorianCalendar (timeZone);
		calendar.setTimeInMillis (dayIniTime);

		int h00DSTOffset = calendar.get (Calendar.DST_OFFSET);

		long timeOffset = HALF_AN_HOUR;
		// 48 half-hour steps cover the whole 24 real hours after midnight.
		for (int i = 1; i <= 48; i++)
		{
			calendar.setTimeInMillis (dayIniTime + timeOffset);
			long dstOffSetForTimeOffSet = calendar.get (Calendar.DST_OFFSET);
			if (h00DSTOffset != dstOffSetForTimeOffSet)
			{
				output = timeOffset;
				break;
			}

			timeOffset += HALF_AN_HOUR;
		}

		return output;
	}

	/*
	 * For debug
	 */
	private String printDuration (Long duration)
	{
		String output = null;

		if (duration != null)
		{
			long s = duration/1000;

			// Formats as h:mm:ss, e.g. 5,400,000 ms gives "1:30:00".
			output = String.format ("%d:%02d:%02d", s/3600, s % 3600/60, s % 60);
		}

		return output;
	}

	private String printDateTime (Long dateTime)
	{
		String output = null;

		if (dateTime != null)
		{
			// Date.toString renders the instant in the JVM's default time zone, not the schedule's
			// zone.
			output = new Date (dateTime).toString ();
		}

		return output;
	}
}
