package com.telronia.ecganalysis;
// SKELETON: being written for real on branch ecg
public class Arrhythmia {
	public int warninglevel, series, type;
}
