/*
 * Holds one blood-glucose reading as a single integer with its timestamp, device and upload flag.
 */
package com.telronia.android.devdata;

/**
 * 血糖数据实体
 */
public class GluData {
	private int id;
	private long systemTime;		//时间戳
	private int glu;
	private int deviceId;			//设备ID
	private int isup;				//是否上传服务器
	
	/**
	 * Stores every value as given, id included, with no range checks.
	 */
	public GluData(int id, long systemTime, int glu, int deviceId, int isup) {
		super();
		this.id = id;
		this.systemTime = systemTime;
		this.glu = glu;
		this.deviceId = deviceId;
		this.isup = isup;
	}
	
	/**
	 * Leaves every field at 0, for callers that fill the record through the setters.
	 */
	public GluData() {
		
	}

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public long getSystemTime() {
		return systemTime;
	}
	public void setSystemTime(long systemTime) {
		this.systemTime = systemTime;
	}
	public int getGlu() {
		return glu;
	}
	public void setGlu(int glu) {
		this.glu = glu;
	}
	public int getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}
	public int getIsup() {
		return isup;
	}
	public void setIsup(int isup) {
		this.isup = isup;
	}	
	
}
