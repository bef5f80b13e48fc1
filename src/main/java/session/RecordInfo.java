/*
 * Location record with latitude and longitude as doubles starting at 0, and system time, accuracy,
 * elevation and timestamp kept as strings starting empty. Each field is public and also has its
 * own setter.
 */
package session;

public class RecordInfo {
	public double latitude;
	public double longitude;
	public String systemTime;
	public String accuracy;
	public String elevation;
	public String timeStamp;

	public RecordInfo() {
		this.latitude = 0;
		this.longitude = 0;
		this.systemTime = "";
		this.accuracy = "";
		this.elevation = "";
		this.timeStamp = "";
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public void setAccuracy(String accuracy) {
		this.accuracy = accuracy;
	}

	public void setElevation(String elevation) {
		this.elevation = elevation;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setSystemTime(String systemTime) {
		this.systemTime = systemTime;
	}
}
