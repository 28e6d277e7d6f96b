/*
 * Plain data holder for one body composition reading, with integer inputs (height, weight, age,
 * sex, impedance) and double results (fat, muscle, water, bone, visceral fat, BMI). Setters store
 * values as given, with no units or ranges checked. isActivity, imp, deviceId, isup and systemTime
 * have only getters, and nothing in this class assigns them.
 */
package com.telronia.android.devdata;

/**
 * 体脂称数据实体
 */
public class BodyData {
	private int height;		//身高
	private int weight;		//体重
	private int age;		//年龄
	/**
	 * Coded as an int, and this class defines no codes for it.
	 */
	private int sex;		//性别
	private int isActivity;		//是否运动员
	private int imp;		//阻抗
	private int bmr;		//基础代谢
	private int deviceId;		//设备ID
	/**
	 * An int flag rather than a boolean, like isActivity, and no value range is checked.
	 */
	private int isup;		//是否上传服务器
	private long systemTime;		//时间戳
	private double fat;		//体脂
	private double muscle;		//肌肉
	private double water;		//水分
	private double skl;		//骨骼
	private double ifat;		//内脏脂肪
	private double bmi;		//BMI

	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}

	public int getWeight() {
		return weight;
	}
	public void setWeight(int weight) {
		this.weight = weight;
	}

	public int getAge() {
		return age;
	}
	public void setAge(int age) {
		this.age = age;
	}

	public int getSex() {
		return sex;
	}
	public void setSex(int sex) {
		this.sex = sex;
	}

	public int getIsActivity() {
		return isActivity;
	}

	public int getImp() {
		return imp;
	}

	public int getBmr() {
		return bmr;
	}
	public void setBmr(int bmr) {
		this.bmr = bmr;
	}

	public int getDeviceId() {
		return deviceId;
	}

	public int getIsup() {
		return isup;
	}

	public long getSystemTime() {
		return systemTime;
	}

	public double getFat() {
		return fat;
	}
	public void setFat(double fat) {
		this.fat = fat;
	}

	public double getMuscle() {
		return muscle;
	}
	public void setMuscle(double muscle) {
		this.muscle = muscle;
	}

	public double getWater() {
		return water;
	}
	public void setWater(double water) {
		this.water = water;
	}

	public double getSkl() {
		return skl;
	}
	public void setSkl(double skl) {
		this.skl = skl;
	}

	public double getIfat() {
		return ifat;
	}
	public void setIfat(double ifat) {
		this.ifat = ifat;
	}

	public double getBmi() {
		return bmi;
	}
	public void setBmi(double bmi) {
		this.bmi = bmi;
	}
}
