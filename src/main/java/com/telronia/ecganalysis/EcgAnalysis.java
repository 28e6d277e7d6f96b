/*
 * Works on integer samples in raw units. EcgAnalysisInit sets the rate, offset and gain,
 * EcgFilterMain cleans a record and EcgAnalysisMain2 measures it, in that order. All time windows
 * are milliseconds turned into samples by smp, so at low rates they cover few samples (at 100 Hz,
 * 10 ms is one sample). Analysis detects beats, checks the rate, runs a rhythm pass over the RR
 * intervals, then measures each beat's shape and turns the medians into the result fields and
 * shape findings. An instance keeps only the three settings, so one instance can analyse many
 * records.
 */
package com.telronia.ecganalysis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Small single-lead ECG analysis: baseline/noise filter, R-peak detection, QRS, QT and ST
 * measurement and a few rhythm rules.
 *
 * Finding codes (Arrhythmia.type; texts in res/values/analysis.xml via Configs.formatEcgAnalysis):
 *  1  normal sinus rhythm, never put in arr (also Configs' fallback text)
 *  2  tachycardia, heart rate > 100/min (rate from the median RR)
 *  3  bradycardia, heart rate < 60/min
 *  4  isolated premature beats, RR < 80% of the median RR; series = how many
 *  5  run of 2 or more premature beats in a row; one finding per run, series = its length
 *  6  pause, RR > 2 s or > 1.8 x the median RR; series = how many
 *  7  irregular rhythm: RRs not touched by premature beats or pauses differ from the median by > 15% on average
 *  8  wide QRS, >= 120 ms
 *  9  long QT, QTc (Bazett) > 470 ms
 *  11 ST depression, st <= -10 (-0.1 mV)
 *  12 ST elevation, st >= 10 (0.1 mV)
 *  30 poor signal: 3 s or more of non-flat signal with fewer than 2 beats, or a rate above 250/min
 * Codes 10 and 13..18 are never produced here (analysis.xml gives them plain labels of other
 * findings). A flat (under 0.1 mV swing) or very short record gives an empty result.
 */
public class EcgAnalysis {
	/**
	 * These defaults match EcgAnalysisInit(100, 0, 100), so the methods work without calling it.
	 */
	private int fs = 100;		// sampling rate in Hz
	private int offset = 0;		// raw value meaning 0 mV
	private int gain = 100;		// sample units per mV

	/**
	 * rate: sampling rate in Hz (Bt passes 100).
	 * offset: raw value meaning 0 mV, subtracted by EcgFilterMain before filtering (Bt passes 0;
	 * the baseline filter would take off a constant anyway).
	 * gain: sample units per mV (Bt passes 100, so one unit is 0.01 mV).
	 * A rate or gain <= 0 is taken as 100.
	 */
	public void EcgAnalysisInit(int rate, int offset, int gain) {
		this.fs = rate > 0 ? rate : 100;
		this.offset = offset;
		this.gain = gain > 0 ? gain : 100;
	}

	/**
	 * Takes off baseline wander (a twice-applied 1 s moving average) and high-frequency noise
	 * (1-2-1 smoothing). Uses min(n, samples.length) samples and returns that many.
	 */
	public int[] EcgFilterMain(int[] samples, int n) {
		int m = len(samples, n);
		double[] x = new double[m];
		for (int i = 0; i < m; i++)
			x[i] = samples[i] - offset;
		// With h = fs/2 each pass averages 2h+1 samples, about 1 s; at 100 Hz that is h = 50 and
		// 101 samples. Applying it twice gives a triangular weighting of the neighbours.
		double[] base = average(average(x, fs / 2), fs / 2);
		for (int i = 0; i < m; i++)
			x[i] -= base[i];
		int[] out = new int[m];
		// The 1-2-1 weights sum to 4, and at the two ends the edge sample is used again as its own
		// neighbour.
		for (int i = 0; i < m; i++)
			out[i] = (int) Math.round((x[Math.max(i - 1, 0)] + 2 * x[i] + x[Math.min(i + 1, m - 1)]) / 4);
		return out;
	}

	/**
	 * Analyses min(n, samples.length) samples, normally the output of EcgFilterMain. Levels are
	 * measured against each beat's own PR baseline, so a leftover offset does not matter.
	 */
	public AnalysisResult EcgAnalysisMain2(int[] samples, int n) {
		AnalysisResult res = new AnalysisResult();
		List<Arrhythmia> found = new ArrayList<Arrhythmia>();
		int m = len(samples, n);
		// Fewer than 5 samples gives the all-zero result with no findings.
		if (m < 5)
			return res;
		double[] x = new double[m];
		double[] d = new double[m];	// slope over two samples, always >= 0
		double lo = samples[0], hi = samples[0];
		for (int i = 0; i < m; i++) {
			x[i] = samples[i];
			lo = Math.min(lo, x[i]);
			hi = Math.max(hi, x[i]);
		}
		// Example: with gain 100 the record needs a swing of at least 10 units (0.1 mV) from
		// lowest to highest.
		if (hi - lo < 0.1 * gain)
			return res;	// flat: no electrode contact, nothing to say
		// Central difference over two samples, so d[0] and d[m-1] stay 0.
		for (int i = 1; i < m - 1; i++)
			d[i] = Math.abs(x[i + 1] - x[i - 1]);

		int[] r = findBeats(x, d);
		int nb = r.length;
		if (nb < 2) {
			// With too few beats, poor signal is reported only for a record of at least 3 s (300
			// samples at 100 Hz); shorter records come back empty.
			if (m >= 3 * fs)
				found.add(new Arrhythmia(30, 1, 1));
			return finish(res, found);
		}
		double[] rr = new double[nb];	// rr[i] = r[i] - r[i - 1]; rr[0] unused
		for (int i = 1; i < nb; i++)
			rr[i] = r[i] - r[i - 1];
		// ref is the median RR in samples over rr[1..nb-1]. Example at 100 Hz: R peaks at 0, 80,
		// 160 and 240 give ref 80 and hr = round(6000 / 80) = 75.
		double ref = median(Arrays.copyOfRange(rr, 1, nb), nb - 1);
		int hr = (int) Math.round(60.0 * fs / ref);
		// Above 250/min the beats are taken as noise: only finding 30 is kept and the shape fields
		// stay 0.
		if (hr > 250) {
			found.add(new Arrhythmia(30, 1, 1));
			return finish(res, found);
		}
		// Tachycardia level: 101..120 gives 1, 121..150 gives 2 and above 150 gives 3, so hr 130
		// gives level 2.
		if (hr > 100)
			found.add(new Arrhythmia(2, 1, hr > 150 ? 3 : hr > 120 ? 2 : 1));
		// Bradycardia level: 50..59 gives 1, 40..49 gives 2 and below 40 gives 3.
		if (hr < 60)
			found.add(new Arrhythmia(3, 1, hr < 40 ? 3 : hr < 50 ? 2 : 1));

		// Rhythm: premature beats and their runs, pauses, irregularity.
		boolean[] early = new boolean[nb];
		int single = 0, pauses = 0, run = 0, cnt = 0;
		double dev = 0;
		// The loop runs to i == nb on purpose: that last pass has no RR, but it still closes a run
		// of early beats at the end of the record.
		for (int i = 1; i <= nb; i++) {
			// early[i] marks beat i as premature because the interval leading to it was short.
			// Example with ref 80: an rr of 60 is below 64 and counts as early, while 70 does not.
			if (i < nb && rr[i] < 0.8 * ref) {
				early[i] = true;
				run++;
				continue;
			}
			// A run of one counts as an isolated premature beat. Two or more in a row become one
			// finding 5, at level 2 for a pair and level 3 for longer runs.
			if (run == 1)
				single++;
			else if (run > 1)
				found.add(new Arrhythmia(5, run, run > 2 ? 3 : 2));
			run = 0;
			if (i == nb)
				break;
			// A pause is an interval longer than 2 s (200 samples at 100 Hz) or longer than 1.8 x
			// ref (144 when ref is 80).
			if (rr[i] > 2 * fs || rr[i] > 1.8 * ref)
				pauses++;
			else if (!early[i - 1]) {
				// Only intervals whose starting beat was not premature count toward the
				// irregularity average.
				dev += Math.abs(rr[i] - ref);
				cnt++;
			}
		}
		if (single > 0)
			found.add(new Arrhythmia(4, single, 1));
		if (pauses > 0)
			found.add(new Arrhythmia(6, pauses, 2));
		// Needs at least 3 usable intervals. Example with ref 80: a mean deviation above 12
		// samples adds finding 7.
		if (cnt >= 3 && dev / cnt > 0.15 * ref)
			found.add(new Arrhythmia(7, 1, 1));

		// Shape: QRS width, ST level and QT of the non-premature beats, medians over beats.
		double[] qrs = new double[nb], st = new double[nb], qt = new double[nb];
		int nq = 0, ns = 0, nt = 0;
		for (int i = 0; i < nb; i++) {
			int R = r[i];
			// Premature beats and beats within 200 ms of either end of the record are skipped, so
			// the fixed windows below stay inside the arrays.
			if (early[i] || R - smp(200) < 0 || R + smp(200) >= m)
				continue;
			double top = 0;
			// top is the steepest slope within 80 ms of R, and the QRS edges are the outermost
			// samples whose slope is at least 10% of it.
			for (int k = R - smp(80); k <= R + smp(80); k++)
				top = Math.max(top, d[k]);
			int on = R, off = R;	// first and last steep sample around R
			// The window is asymmetric, from 80 ms before R to 100 ms after it. Example at 100 Hz:
			// on 4 samples before R and off 5 samples after R give qrs = 9 * 10 = 90 ms.
			for (int k = R - smp(80); k <= R + smp(100); k++) {
				if (d[k] >= 0.1 * top) {
					on = Math.min(on, k);
					off = Math.max(off, k);
				}
			}
			// At 100 Hz, widths come in 10 ms steps.
			qrs[nq++] = (off - on) * 1000.0 / fs;
			double base = 0;	// PR baseline: mean of 30..10 ms before QRS onset
			// At 100 Hz this covers 3 samples (on-3 to on-1), each weighted 1/3, so the sum is
			// their mean.
			for (int k = on - smp(30); k <= on - smp(10); k++)
				base += x[k] / (smp(30) - smp(10) + 1);
			// ST is read at J+60 ms and converted to 0.01 mV. Example with gain 100: a sample 15
			// units above the baseline gives st 15.
			if (off + smp(60) < m)
				st[ns++] = (x[off + smp(60)] - base) * 100 / gain;
			// The last beat has no next R to bound its T wave, so only its QRS and ST are
			// measured.
			if (i + 1 >= nb)
				continue;
			// T wave search ends 200 ms before the next R, ahead of the next P wave's fall.
			int end = Math.min(R + smp(600), r[i + 1] - smp(200));
			int tp = -1;	// T peak: largest deviation from baseline after J+80 ms
			// If end comes before off+80 ms the loop never runs, tp stays -1 and the beat gives no
			// QT.
			for (int k = off + smp(80); k <= end; k++)
				if (tp < 0 || Math.abs(x[k] - base) > Math.abs(x[tp] - base))
					tp = k;
			// A T wave under 0.05 mV (5 units at gain 100) is too small to time, so the beat gives
			// no QT.
			if (tp < 0 || Math.abs(x[tp] - base) < 0.05 * gain)
				continue;
			// Level after T: its lowest point up to end (highest for an inverted T), the baseline
			// or, where T runs into the next P, their junction.
			double sign = Math.signum(x[tp] - base);
			int low = tp;
			for (int k = tp; k <= end; k++)
				if (sign * x[k] < sign * x[low])
					low = k;
			int k = tp;		// T end: back within 10% of the T amplitude over that level
			// Walks forward from the peak until the signal is within 10% of the peak-to-level
			// height. It stops at low at the latest, because the difference there is 0.
			while (Math.abs(x[k] - x[low]) > 0.1 * Math.abs(x[tp] - x[low]))
				k++;
			// QT runs from QRS onset to the end of T, converted to ms.
			qt[nt++] = (k - on) * 1000.0 / fs;
		}
		// Medians over the beats that were measured. With no such beat the median is 0, and the
		// count checks below skip the matching finding.
		res.qrs = (int) Math.round(median(qrs, nq));
		res.st = (int) Math.round(median(st, ns));
		res.qt = (int) Math.round(median(qt, nt));
		if (nq > 0 && res.qrs >= 120)
			found.add(new Arrhythmia(8, 1, 2));
		// Bazett correction: QTc = QT / sqrt(RR in seconds). Example: qt 400 with ref 64 at 100 Hz
		// gives 400 / 0.8 = 500, above 470, so finding 9 is added.
		if (nt > 0 && res.qt / Math.sqrt(ref / fs) > 470)
			found.add(new Arrhythmia(9, 1, 2));
		if (ns > 0 && res.st <= -10)
			found.add(new Arrhythmia(11, 1, 2));
		if (ns > 0 && res.st >= 10)
			found.add(new Arrhythmia(12, 1, 3));
		return finish(res, found);
	}

	// R peaks: slope above 40% of its 99th percentile (none if that is under 5 times the median
	// slope), then the largest swing within -50..+100 ms,
	// with a 200 ms refractory period.
	private int[] findBeats(double[] x, double[] d) {
		// s is a sorted copy, so d itself stays in time order for the scan.
		int m = x.length;
		double[] s = d.clone();
		Arrays.sort(s);
		// Example: m = 1000 reads index 989 of the sorted slopes.
		double p99 = s[(int) (0.99 * (m - 1))];
		if (p99 < 5 * s[m / 2])
			return new int[0];	// steepest slopes hardly above the typical one: noise, not QRS
		// The floor of 0.1 mV per two samples keeps a small, clean signal from setting the
		// threshold too low.
		double thr = Math.max(0.4 * p99, 0.1 * gain);
		List<Integer> r = new ArrayList<Integer>();
		// Starting at -m lets the very first sample pass the 200 ms check.
		int last = -m;
		for (int i = 1; i < m - 1; i++) {
			if (d[i] < thr || i - last < smp(200))
				continue;
			// The peak is the sample from 50 ms before to 100 ms after the crossing that lies
			// farthest from the value at the window start, which also finds a downward QRS.
			int a = Math.max(i - smp(50), 0), k = i;
			for (int j = a; j <= Math.min(i + smp(100), m - 1); j++)
				if (Math.abs(x[j] - x[a]) > Math.abs(x[k] - x[a]))
					k = j;
			r.add(k);
			last = k;
			// The scan resumes at the peak, and with last = k the next 200 ms are skipped.
			i = k;
		}
		int[] out = new int[r.size()];
		for (int i = 0; i < out.length; i++)
			out[i] = r.get(i);
		return out;
	}

	private int smp(int ms) {
		// Integer division rounds down: at 100 Hz, 80 ms is 8 samples and 30 ms is 3, while at 250
		// Hz, 10 ms becomes 2.
		return ms * fs / 1000;
	}

	private static int len(int[] samples, int n) {
		// Null samples or n <= 0 give 0, which EcgAnalysisMain2 treats as too short and
		// EcgFilterMain answers with an empty array.
		return samples == null ? 0 : Math.max(0, Math.min(n, samples.length));
	}

	// Centred moving average over 2h+1 samples, shorter at the ends.
	private static double[] average(double[] x, int h) {
		double[] sum = new double[x.length + 1];
		for (int i = 0; i < x.length; i++)
			sum[i + 1] = sum[i] + x[i];
		double[] out = new double[x.length];
		for (int i = 0; i < x.length; i++) {
			int a = Math.max(i - h, 0), b = Math.min(i + h + 1, x.length);
			// Prefix sums make each average cost the same whatever h is. Near the edges the window
			// is cut short and divided by its real size; for example h = 1 at i = 0 averages x[0]
			// and x[1].
			out[i] = (sum[b] - sum[a]) / (b - a);
		}
		return out;
	}

	private static double median(double[] v, int n) {
		if (n == 0)
			return 0;
		double[] s = Arrays.copyOf(v, n);
		Arrays.sort(s);
		// An even count averages the middle two values, so {60, 80, 80, 100} gives 80.
		return n % 2 == 1 ? s[n / 2] : (s[n / 2 - 1] + s[n / 2]) / 2;
	}

	private static AnalysisResult finish(AnalysisResult res, List<Arrhythmia> found) {
		res.arr = found.toArray(new Arrhythmia[0]);
		res.arrcnt = res.arr.length;
		return res;
	}
}
