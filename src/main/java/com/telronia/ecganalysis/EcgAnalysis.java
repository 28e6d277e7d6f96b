package com.telronia.ecganalysis;
// SKELETON: being written for real on branch ecg
public class EcgAnalysis {
	public void EcgAnalysisInit(int a, int b, int c) {}
	public int[] EcgFilterMain(int[] samples, int n) { return samples; }
	public AnalysisResult EcgAnalysisMain2(int[] samples, int n) { return new AnalysisResult(); }
}
