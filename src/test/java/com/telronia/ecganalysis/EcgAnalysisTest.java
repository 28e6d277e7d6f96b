/*
 * Builds synthetic ECG strips from Gaussian waves and checks what EcgAnalysis reports: arrhythmia
 * entries looked up by type code, QRS, QT and ST values, and behaviour on short, empty, flat and
 * noisy input. ecg sums the waves of every beat that beats places; the spacing can hold an early
 * run followed by a longer pause. analyse runs a fresh EcgAnalysis for each strip, so no state
 * carries between cases.
 */
package com.telronia.ecganalysis;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

/**
 * Tests of EcgAnalysis on synthetic ECGs built here: 100 Hz, 100 units per mV, raw level 128
 * with baseline wander and a little noise, analysed the way Bt does (filter, then Main2, n = 3000).
 */
public class EcgAnalysisTest {

	// One Gaussian wave: amplitude in mV, centre and width in ms relative to the R peak.
	private static double wave(double t, double amp, double at, double sd) {
		// z is the distance from the centre counted in widths; the result is amp at the centre and
		// about 0.61 amp one width away.
		double z = (t - at) / sd;
		return amp * Math.exp(-z * z / 2);
	}

	// Raw samples with beats at the given sample positions; stUp (mV) raises the ST segment.
	private static int[] ecg(int len, double[] beats, double stUp) {
		Random rnd = new Random(1);
		int[] out = new int[len];
		for (int i = 0; i < len; i++) {
			// Baseline wander of 0.2 mV at 0.3 Hz, with i counted at 100 samples per second.
			double mv = 0.2 * Math.sin(2 * Math.PI * 0.3 * i / 100.0);
			for (double b : beats) {
				// Each sample is 10 ms at 100 Hz, so t is the time from this beat's R peak.
				double t = (i - b) * 10;	// ms from R
				// P, Q, R, S and T by their centres, plus a bump at 130 ms whose height is stUp;
				// with stUp at 0 it adds nothing.
				mv += wave(t, 0.15, -160, 20) + wave(t, -0.1, -20, 8) + wave(t, 1.2, 0, 10)
						+ wave(t, -0.25, 20, 8) + wave(t, 0.3, 250, 40) + wave(t, stUp, 130, 60);
			}
			// The Random is seeded, so every run gets the same noise of -1, 0 or +1 unit.
			out[i] = 128 + (int) Math.round(mv * 100) + rnd.nextInt(3) - 1;
		}
		return out;
	}

	// Beat positions every rr samples; beats from..from+early-1 come at 60% of rr, the next at 120%.
	private static double[] beats(int len, double rr, int from, int early) {
		double[] b = new double[len];
		int n = 0;
		// The first beat falls at sample 50, and no beat is placed in the last 20 samples.
		for (double p = 50; p < len - 20; n++) {
			b[n] = p;
			// Trace with rr 80, from 10 and early 3: beats 0 to 9 come every 80 from 50 up to 770,
			// beats 10 to 12 at 818, 866 and 914, then beat 13 at 914 + 96 = 1010. With from -1
			// and early 0 neither branch applies, so the spacing stays rr.
			if (n + 1 >= from && n + 1 < from + early)
				p += 0.6 * rr;
			else
				p += n + 1 == from + early ? 1.2 * rr : rr;
		}
		return Arrays.copyOf(b, n);
	}

	private static AnalysisResult analyse(int[] raw, int n) {
		EcgAnalysis a = new EcgAnalysis();
		a.EcgAnalysisInit(100, 0, 100);
		return a.EcgAnalysisMain2(a.EcgFilterMain(raw, n), n);
	}

	private static Arrhythmia find(AnalysisResult r, int type) {
		// Also checks that arrcnt agrees with the array; returns the first entry of the type, or
		// null.
		assertEquals(r.arr.length, r.arrcnt);
		for (Arrhythmia a : r.arr)
			if (a.type == type)
				return a;
		return null;
	}

	@Test
	public void rateRules() {
		// 75/min: normal, plausible intervals, flat ST
		AnalysisResult r = analyse(ecg(3000, beats(3000, 80, -1, 0), 0), 3000);
		assertEquals(0, r.arrcnt);
		assertTrue("qrs " + r.qrs, r.qrs >= 40 && r.qrs < 120);
		assertTrue("qt " + r.qt, r.qt >= 300 && r.qt <= 460);
		assertTrue("st " + r.st, Math.abs(r.st) < 10);
		// 50/min is bradycardia, 125/min tachycardia
		assertNotNull(find(analyse(ecg(3000, beats(3000, 120, -1, 0), 0), 3000), 3));
		AnalysisResult fast = analyse(ecg(3000, beats(3000, 48, -1, 0), 0), 3000);
		assertNotNull(find(fast, 2));
		assertNull(find(fast, 3));
	}

	@Test
	public void qtMeasuredAt50And60And100PerMinute() {
		// Clean beats, 2000 samples: QRS onset about 45 ms before R, T back within 10% of its
		// height about 390 ms after R; at 100/min the T runs into the next P.
		for (int rr : new int[] { 120, 100, 60 }) {
			// Beats are laid out over 2100 samples while raw holds 2000, so beats beyond the end
			// add only the part of their waves that falls inside raw.
			double[] beats = beats(2100, rr, -1, 0);
			int[] raw = new int[2000];
			for (int i = 0; i < raw.length; i++) {
				double mv = 0;
				for (double b : beats) {
					double t = (i - b) * 10;	// ms from R
					mv += wave(t, 0.12, -180, 40) + wave(t, -0.1, -30, 12) + wave(t, 0.9, 0, 15)
							+ wave(t, -0.15, 30, 15) + wave(t, 0.2, 260, 60);
				}
				// No offset, wander or noise here, unlike ecg.
				raw[i] = (int) Math.round(mv * 100);
			}
			// n of 3000 is more than raw holds; as shortAndOddInput shows, the filter's output
			// length follows the array.
			AnalysisResult r = analyse(raw, 3000);
			assertTrue("RR " + rr + ": qt " + r.qt, r.qt >= 360 && r.qt <= 480);
		}
	}

	@Test
	public void prematureBeats() {
		AnalysisResult r = analyse(ecg(3000, beats(3000, 80, 10, 3), 0), 3000);
		Arrhythmia run = find(r, 5);
		assertNotNull(run);
		// The three early beats form one type 5 entry with series 3, and arrcnt 1 shows they are
		// not also listed one by one.
		assertEquals(3, run.series);
		assertEquals(1, r.arrcnt);
		// a single early beat is an isolated premature beat
		Arrhythmia one = find(analyse(ecg(3000, beats(3000, 80, 10, 1), 0), 3000), 4);
		assertNotNull(one);
		assertEquals(1, one.series);
	}

	@Test
	public void stLevel() {
		// An ST bump of 0.25 mV must give st of at least 15 and a type 12 entry; -0.2 mV must give
		// at most -10 and type 11 without type 12.
		AnalysisResult up = analyse(ecg(3000, beats(3000, 80, -1, 0), 0.25), 3000);
		assertTrue("st " + up.st, up.st >= 15);
		assertNotNull(find(up, 12));
		AnalysisResult down = analyse(ecg(3000, beats(3000, 80, -1, 0), -0.2), 3000);
		assertTrue("st " + down.st, down.st <= -10);
		assertNotNull(find(down, 11));
		assertNull(find(down, 12));
	}

	@Test
	public void shortAndOddInput() {
		EcgAnalysis a = new EcgAnalysis();
		a.EcgAnalysisInit(100, 0, 100);
		int[] raw = ecg(1200, beats(1200, 80, -1, 0), 0);
		// Asking for more samples than given is allowed: the output keeps the input's length, and
		// this 1200-sample strip still yields QRS and QT.
		int[] f = a.EcgFilterMain(raw, 3000);
		assertEquals(1200, f.length);
		AnalysisResult r = a.EcgAnalysisMain2(f, 3000);
		assertEquals(0, r.arrcnt);
		assertTrue(r.qrs > 0 && r.qt > 0);
		// Empty, a single sample, three samples with a spike, and 3000 zeros all give no entries.
		for (int[] s : new int[][] { {}, { 5 }, { 1, 200, 3 }, new int[3000] }) {
			assertEquals(s.length, a.EcgFilterMain(s, 3000).length);
			r = a.EcgAnalysisMain2(a.EcgFilterMain(s, 3000), 3000);
			assertEquals(0, r.arrcnt);
			assertEquals(0, r.arr.length);
		}
		// noise without beats is reported as poor signal
		Random rnd = new Random(2);
		int[] noise = new int[3000];
		for (int i = 0; i < noise.length; i++)
			noise[i] = 128 + rnd.nextInt(61) - 30;
		assertNotNull(find(a.EcgAnalysisMain2(a.EcgFilterMain(noise, 3000), 3000), 30));
	}
}
