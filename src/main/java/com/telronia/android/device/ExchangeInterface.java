/*
 * Defines the callbacks through which measurement progress and results reach an implementer.
 * onStateResponed receives a status code from the constants below. Each onXxxChanged method hands
 * over a finished record of one measurement type, and onEcgWaveChanged passes ECG samples as a
 * list together with a count. The USING_TYPE constants name the measurement kinds apart from the
 * status codes.
 */
package com.telronia.android.device;

import com.telronia.android.devdata.BloodfatData;
import com.telronia.android.devdata.BodyData;
import com.telronia.android.devdata.EcgData;
import com.telronia.android.devdata.GluData;
import com.telronia.android.devdata.NibpData;
import com.telronia.android.devdata.Spo2Data;
import com.telronia.android.devdata.UrineData;

import java.util.ArrayList;

/**
 * 设备注册相关
 */
public interface ExchangeInterface 
{
	//蓝牙连接状态
	public final static int BLUETOOTH_IDEL 		= 0;			//初始状态
	public final static int BLUETOOTH_LOCAL_DISEABLE	= 1;		//本地蓝牙未启用
	public final static int BLUETOOTH_CONNECT_FAILED 	= 2;		//蓝牙连接失败
	public final static int BLUETOOTH_CONNECTINT_START	= 3;		//启动蓝牙连接
	public final static int BLUETOOTH_CONNECTED 		= 4;		//蓝牙已连接
	public final static int BLUETOOTH_DISCONNECT 		= 5;		//蓝牙连接断开
	public final static int BLUETOOTH_SCANING 			= 6;		//正在扫描设备

	//设备连接状态
	public final static int DEVICE_SURE			= 7;				//等待用户确认连接
	public final static int DEVICE_NOTFOUND		= 8;				//未能扫描到任一设备
	public final static int DEVICE_SEARCHING	= 9;				//正在搜索设备

	//数据获取状态
	public final static int DEVICE_GET_WORKMODE = 10;				//获取设备工作模式
	public final static int DATA_GET			= 11;				//已启动数据获取
	public final static int DATA_GET_READY		= 12;				//数据准备完毕
	public final static int DATA_VALID_DATA		= 13;				//有效数据
	public final static int DATA_INVALID_DATA	= 14;				//非法数据
	public final static int DATA_GET_FINISH		= 15;				//数据获取完毕

	/**
	 * USING_TYPE values 1 to 7 reuse the numbers of the status codes BLUETOOTH_LOCAL_DISEABLE
	 * through DEVICE_SURE. An int holding one of these numbers therefore has to be read as a type
	 * or a state from its context. USING_TYPE_FULL lies outside both ranges.
	 */
	public final static int USING_TYPE_ECG 		= 1;
	public final static int USING_TYPE_GLU 		= 2;
	public final static int USING_TYPE_SPO2		= 3;
	public final static int USING_TYPE_URINE	= 4;
	public final static int USING_TYPE_NIBP		= 5;
	public final static int USING_TYPE_BLOODFAT	= 6;
	public final static int USING_TYPE_BODY		= 7;
	public final static int USING_TYPE_FULL		= 4097;

	/**
	 * The status codes 0 to 15 declared above are all distinct, so a single int names exactly one
	 * connection, device or data state.
	 */
	public void onStateResponed(int state);	
	public void onEcgChanged(EcgData data);
	public void onBodyChanged(BodyData data);
	public void onGluChanged(GluData data);
	public void onEcgWaveChanged(ArrayList<Integer> list,int waitNum);
	public void onBFChanged(BloodfatData data);
	public void onNibpChanged(NibpData data);
	public void onSpo2Changed(Spo2Data data);
	public void onUrineChanged(UrineData data);
			
}
