/*
 * Carries one ECG record: a list of integer waveform samples plus heart rate, timestamp, device,
 * upload flag and the file path for the data. Both constructors create an empty sample list, so
 * getEcg returns a non-null list unless setEcg was given null.
 */
package com.telronia.android.devdata;

import java.util.ArrayList;

/**
 * Ecg data entity . Contain ecg waveform
 */
public class EcgData {
	private ArrayList<Integer> ecg;		//保存的波形数据
	private int id;
	private long systemTime;		//时间戳
	private String path;			//数据存放文件路径
	private int hr;
	private int deviceId;			//设备ID
	private int isup;				//是否上传服务器
	
	public EcgData() {
		ecg = new ArrayList<>();
	}
	
	public EcgData(long systemTime, String path, int hr, int deviceId, int isup) {
		super();
		this.systemTime = systemTime;
		this.path = path;
		this.hr = hr;
		this.deviceId = deviceId;
		this.isup = isup;
		this.ecg = new ArrayList<>();
	}
	
	/**
	 * Returns the stored list itself, so samples a caller adds to it become part of this record.
	 */
	public ArrayList<Integer> getEcg() {
		return ecg;
	}
	public void setEcg(ArrayList<Integer> ecg) {
		this.ecg = ecg;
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
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public int getHr() {
		return hr;
	}
	public void setHr(int hr) {
		this.hr = hr;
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
