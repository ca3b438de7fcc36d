/*
 * Public-field record of a calendar label's title, description, color, owner and time zone.
 */
package app.calendar;

public class CalendarLabel
{
  public String title;
  public String description;
  public int color;
  public String owner;
  public String timeZone;
}
