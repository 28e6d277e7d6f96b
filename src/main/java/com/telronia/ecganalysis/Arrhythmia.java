/*
 * Value object with public fields. The package-private constructor lets only this package create
 * findings, and it takes its arguments in the order type, series, level.
 */
package com.telronia.ecganalysis;

/**
 * One abnormal finding of the ECG analysis. type is the finding code listed in EcgAnalysis
 * (Configs.formatEcgAnalysis turns it into text).
 */
public class Arrhythmia {
	public int warninglevel;	// 1 = mild, 2 = moderate, 3 = serious
	public int series;			// beats in a row for a run, else how many times it was seen (1 for whole-record findings)
	public int type;			// finding code

	Arrhythmia(int type, int series, int warninglevel) {
		this.type = type;
		this.series = series;
		this.warninglevel = warninglevel;
	}
}
