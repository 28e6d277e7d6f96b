package com.telronia.ecganalysis;
// SKELETON: being written for real on branch ecg
public class AnalysisResult {
	public int arrcnt, qt, qrs, st;
	public Arrhythmia[] arr = new Arrhythmia[0];
}
