/*
 * Receives a background load's result list, or the CalendarException that stopped it.
 */
package app.calendar;

import java.util.List;

import app.calendar.exception.CalendarException;

public  interface ResultCallback<T>
{
   public abstract void onSuccess(List<T> result);
   public abstract void onFailure(CalendarException exception);
  
}
