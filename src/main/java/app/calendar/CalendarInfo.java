/*
 * Plain holder for a calendar's name, email, last sync time and integer status; the one-argument
 * constructor sets only the sync time, leaving the name and email null and the status zero.
 */
package app.calendar;

public class CalendarInfo {
   private String name;
   private String email;
   private long lastSyncTime;
   private int status;
   
   public CalendarInfo() {
	}

   
  public void setName(String name){
	  this.name=name;
  }
  public void setEmail(String email){
	  this.email=email;
  }
  public long getLastSyncTime(){
	  return this.lastSyncTime;
  }
public int getStatus() {
	return status;
}


public CalendarInfo(long lastSyncTime ){
	this.lastSyncTime = lastSyncTime;
}


public String getName() {
	return name;
}


public String getEmail() {
	return email;
}


public void setLastSyncTime(long lastSyncTime) {
	this.lastSyncTime = lastSyncTime;
}


public void setStatus(int status) {
	this.status = status;
}

}
