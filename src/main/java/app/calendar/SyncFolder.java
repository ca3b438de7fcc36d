package app.calendar;

/**
 * One attendee of an event: its row id, mail address (path), display name, role code (total
 * count) and participation status code (item count). The codes are those of EventConverter.
 */
public class SyncFolder {
	private long id = -1;
	private String address;
	private String name;
	private int role;
	private int status;

	public SyncFolder() {
	}

	public SyncFolder(long id) {
		this.id = id;
	}

	public long getFolderId() {
		return id;
	}

	public String getPath() {
		return address;
	}

	public void setPath(String address) {
		this.address = address;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getTotalCount() {
		return role;
	}

	public void setTotalCount(int role) {
		this.role = role;
	}

	public int getItemCount() {
		return status;
	}

	public void setItemCount(int status) {
		this.status = status;
	}
}
