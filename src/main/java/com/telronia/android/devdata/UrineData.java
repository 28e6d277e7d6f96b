/*
 * Holds one urine-test record: eleven integer results, sg through vc, plus id, timestamp, device
 * and upload flag, each with a getter and setter. The only constructor takes all fifteen values,
 * so an instance cannot be created without supplying every one of them.
 */
package com.telronia.android.devdata;

/**
 * 尿常规数据实体
 */
public class UrineData {
	private int id;
	private long systemTime;		//时间戳
	private int deviceId;			//设备ID
	private int isup;				//是否上传服务器
	/**
	 * Each result is an int, and the class does no conversion or range checking on it.
	 */
	private int sg;
	private int ph;
	private int pro;
	private int glu;
	private int ket;
	private int bil;
	private int ubg;
	private int nit;
	private int leu;
	private int bld;
	private int vc;
	
	/**
	 * deviceId and isup come before the eleven results in this parameter list. The urineW table in
	 * DatabaseHelper lists deviceid and isup after the results, so code that maps rows to this
	 * constructor has to move those two columns. That table also stores time as REAL, while
	 * systemTime here is a long.
	 */
	public UrineData(int id, long systemTime, int deviceId, int isup, int sg,
			int ph, int pro, int glu, int ket, int bil, int ubg, int nit,
			int leu, int bld, int vc) {
		super();
		this.id = id;
		this.systemTime = systemTime;
		this.deviceId = deviceId;
		this.isup = isup;
		this.sg = sg;
		this.ph = ph;
		this.pro = pro;
		this.glu = glu;
		this.ket = ket;
		this.bil = bil;
		this.ubg = ubg;
		this.nit = nit;
		this.leu = leu;
		this.bld = bld;
		this.vc = vc;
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
	public int getSg() {
		return sg;
	}
	public void setSg(int sg) {
		this.sg = sg;
	}
	public int getPh() {
		return ph;
	}
	public void setPh(int ph) {
		this.ph = ph;
	}
	public int getPro() {
		return pro;
	}
	public void setPro(int pro) {
		this.pro = pro;
	}
	public int getGlu() {
		return glu;
	}
	public void setGlu(int glu) {
		this.glu = glu;
	}
	public int getKet() {
		return ket;
	}
	public void setKet(int ket) {
		this.ket = ket;
	}
	public int getBil() {
		return bil;
	}
	public void setBil(int bil) {
		this.bil = bil;
	}
	public int getUbg() {
		return ubg;
	}
	public void setUbg(int ubg) {
		this.ubg = ubg;
	}
	public int getNit() {
		return nit;
	}
	public void setNit(int nit) {
		this.nit = nit;
	}
	public int getLeu() {
		return leu;
	}
	public void setLeu(int leu) {
		this.leu = leu;
	}
	public int getBld() {
		return bld;
	}
	public void setBld(int bld) {
		this.bld = bld;
	}
	public int getVc() {
		return vc;
	}
	public void setVc(int vc) {
		this.vc = vc;
	}
	
}
