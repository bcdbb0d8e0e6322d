package com.prirazo.jira.plugins.workflowToolbox.schedule;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * It stands for Time like 14:30 or 6:17 (24 hours notation)
 * 
 * Time is the most simple time expression. It stands for applying schedules
 * between certain daily hours and minutes. 'h:m' hour and minute literal has
 * the same representation and stands for a complete inclusion of any minute in
 * input time parameter minute field (hour field is included in the parameter if
 * two conditions are met):
 * <ul>
 * <li>Time's hour field is equal to input time parameter hour field.</li>
 * <li>Time's minute field is equal to input time parameter minute field.</li>
 * </ul>
 * <p>
 * Time expressions are the building block to compose time intervals. Given two
 * Times 'hl' and 'hh' in 24 hours notation (low and high hour):
 * <ul>
 * <li>'hl1-hh1' stands for an interval of hours where hl1 is inside and hh1 is
 * outside (not included).</li>
 * <li>'hh1-hl1' stands for an interval of hours where hh1 is inside and hl1 is
 * outside (not included).</li>
 * </ul>
 * <p>
 * Hl and Hh concrete values can be any hour in 24 hours notation. Also remark
 * that 'hl1-hl1' stands for whole timescale. Try to not specify this kind of
 * expression except when you want to describe the meaning of applying schedule
 * in all hours expressed in 24hours notation like '10:30-h:m'
 */
public class Time extends AbstractDayLevelTS implements SimpleTimeSpec
{

  // Object fields
  /**
   * Hour (range 0:23)
   */
  private final int hour;
  /**
   * Min range 0:59
   */
  private final int minute;
  /**
   * Value of ((hour*60+minute)*60*1000) used as base value to compare two
   * instances of class Time
   */
  private final long timeValue;

  public Time(int hour, int minute)
  {
    this.hour = hour;
    this.minute = minute;
    // Milliseconds since midnight. For example, 14:30 is 870 minutes, which is 52,200,000. The
    // largest value, for 23:59, is 86,340,000, which still fits in int arithmetic.
    timeValue = ((hour * 60 + minute) * 60 * 1000);
  }

  
  /**
   * Truncates to the minute in defaultZone, so seconds and milliseconds of the instant are
   * dropped.
   */
  public Time(long instant, TimeZone defaultZone){
    super(0);
    GregorianCalendar output=new GregorianCalendar(defaultZone);
    output.setTimeInMillis(instant);
    this.hour=output.get(Calendar.HOUR_OF_DAY);
    this.minute=output.get(Calendar.MINUTE);
    this.timeValue = ((hour * 60 + minute) * 60 * 1000);
  }

  public int getHour()
  {
    return hour;
  }

  public int getMinute()
  {
    return minute;
  }

  private int compareTo(Time param)
  {
    int res;

    res = Long.compare(this.timeValue, param.getTimeValue());

    return res;
  }

  private int compareTo(TimeInterval param)
  {
    // Negated so the result reads from this Time's side rather than the interval's.
    int comp = param.compareTo(this);
    return comp*-1;
  }

  @Override
  public int compareTo(SimpleTimeSpec parameter)
  {
    // -1 if input parameter is located in the future, zero if input parameter is included in the scope, 1 if input parameter is located in past.
    int output;

    // Any parameter that is not a TimeInterval is cast to Time. Another type throws
    // ClassCastException.
    if (parameter instanceof TimeInterval)
    {
      output = compareTo((TimeInterval) parameter);
    } else
    {
      output = compareTo((Time) parameter);
    }

    return output;
  }
  
  @Override
  public String toString(){
    // Minutes are not zero-padded, so 14:05 prints as "14:5".
    return( hour+":"+minute);
  }
  
  @Override
  public boolean belongs(long instant, TimeZone timeZone)
  {
    boolean output;
    
    GregorianCalendar timeToCompare=new GregorianCalendar(timeZone);
    timeToCompare.setTimeInMillis(instant);
    int otherHour=timeToCompare.get(Calendar.HOUR_OF_DAY);
    int otherMinute=timeToCompare.get(Calendar.MINUTE);
    // Matches every second within that minute in timeZone. The date is ignored.
    output=this.hour==otherHour && this.minute==otherMinute;
    return output;
  }

 // Getters and setters
  public long getTimeValue()
  {
    return timeValue;
  }
  
 

}
