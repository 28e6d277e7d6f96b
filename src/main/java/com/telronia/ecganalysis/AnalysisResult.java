/*
 * Plain mutable result whose numbers default to 0 and whose arr starts empty, so a result returned
 * early reads as all zero with no findings.
 */
package com.telronia.ecganalysis;

/**
 * Result of EcgAnalysis.EcgAnalysisMain2: measured intervals, ST level and the abnormal
 * findings. A normal record, or one too short to analyse, has arrcnt 0 and an empty arr.
 */
public class AnalysisResult {
	public int arrcnt;		// number of findings, always arr.length
	public int qt;			// QT interval in ms (QRS onset to T end), 0 if not measured
	public int qrs;			// QRS width in ms, 0 if not measured
	/**
	 * Example: st -12 means 0.12 mV below the baseline, which produces finding 11.
	 */
	public int st;			// ST level at J+60 ms against the PR baseline, in 0.01 mV, signed
	public Arrhythmia[] arr = new Arrhythmia[0];
}
