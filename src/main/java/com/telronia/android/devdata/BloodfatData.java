/*
 * Holds one blood-fat reading as plain mutable fields: the timestamp, the device, the upload flag
 * and five integer measurements, each with a getter and setter. There is no no-argument
 * constructor, so every instance starts from the full nine-value constructor.
 */
package com.telronia.android.devdata;

/**
 * 血脂数据实体
 */
public class BloodfatData {
	/**
	 * Record key; only the constructor and setId assign it.
	 */
	private int id;
	private long systemTime;		//时间戳
	private int deviceId;			//设备ID
	private int isup;				//是否上传服务器
	private int tc;  //Total cholesterol
	private int tg;  //Triglyceride
	private int hdl_c;  //High-Desity Lipoproteins (cholesterol)
	private int ldl_c;  //Low-Density Lipoproteins (cholesterol)
	private int ratio;// Atherosclerosis Index	

	/**
	 * Stores the arguments as given, with no range checks. id comes first here, while the EcgData
	 * constructor takes no id and leaves it at 0.
	 */
	public BloodfatData(int id, long systemTime, int deviceId, int isup,
			int tc, int tg, int hdl_c, int ldl_c, int ratio) {
		super();
		this.id = id;
		this.systemTime = systemTime;
		this.deviceId = deviceId;
		this.isup = isup;
		this.tc = tc;
		this.tg = tg;
		this.hdl_c = hdl_c;
		this.ldl_c = ldl_c;
		this.ratio = ratio;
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
	public int getTc() {
		return tc;
	}
	public void setTc(int tc) {
		this.tc = tc;
	}
	public int getTg() {
		return tg;
	}
	public void setTg(int tg) {
		this.tg = tg;
	}
	public int getHdl_c() {
		return hdl_c;
	}
	public void setHdl_c(int hdl_c) {
		this.hdl_c = hdl_c;
	}
	public int getLdl_c() {
		return ldl_c;
	}
	public void setLdl_c(int ldl_c) {
		this.ldl_c = ldl_c;
	}
	public int getRatio() {
		return ratio;
	}
	public void setRatio(int ratio) {
		this.ratio = ratio;
	}	
	
}
