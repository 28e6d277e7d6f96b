/*
 * Holds one SpO2 record: pulse rate, SpO2 value, file path and a waveform sample list, along with
 * timestamp, device and upload flag. Each constructor creates the wave list once and there is no
 * setter for it, so callers fill it through getWaveObj.
 */
package com.telronia.android.devdata;

import java.util.ArrayList;

/**
 * 血氧波形数据实体类
 */
public class Spo2Data {
	private ArrayList<Integer> wave;
	private int id;
	private long systemTime;		//时间戳	
	private int deviceId;			//设备ID
	/**
	 * The default of 1 survives only with the no-argument constructor; the full constructor
	 * overwrites it with its isup argument.
	 */
	private int isup = 1;				//是否上传服务器
	private int pr;
	private int spo2;
	private String path;
	
	public Spo2Data() {
		wave = new ArrayList<>();
	}
	
	public Spo2Data(int id, long systemTime, int deviceId, int isup, int pr,
			int vspo2, String path) {
		super();
		this.id = id;
		this.systemTime = systemTime;
		this.deviceId = deviceId;
		this.isup = isup;
		this.pr = pr;
		this.spo2 = vspo2;
		this.path = path;
		wave = new ArrayList<>();
	}
	
	public ArrayList<Integer> getWaveObj() {
		return wave;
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
	public int getPr() {
		return pr;
	}
	public void setPr(int pr) {
		this.pr = pr;
	}
	/**
	 * The Vspo2 accessors read and write the field spo2, so the accessor names and the field name
	 * differ but refer to one value.
	 */
	public int getVspo2() {
		return spo2;
	}
	public void setVspo2(int vspo2) {
		this.spo2 = vspo2;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	
}
