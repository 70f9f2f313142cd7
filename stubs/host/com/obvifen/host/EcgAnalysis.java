// Stand-in for the backend's analysis (not rebuilt here): finds beats in the uploaded samples
// (125 Hz, 16-bit big-endian) and derives rate, rate events and time-domain HRV from them. Figures that
// need an analysis it can't do (spectral power, stress index, apnoea) are written as plain zeros.
package com.obvifen.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.*;

class EcgAnalysis {
    static final int FS = 125, MS = 1000 / FS;
    static final int TAC = 23, BRD = 24;           // event types of sinus tachycardia / bradycardia
    private final int samples;
    private final int[] beats;                      // sample index of each beat
    private final List<Double> nn = new ArrayList<>();      // normal intervals (ms)
    private final List<Integer> nnAt = new ArrayList<>();   // beat index ending each interval

    EcgAnalysis(byte[] raw) {
        samples = raw.length / 2;
        beats = detect(raw);
        for (int k = 1; k < beats.length; k++) {
            double rr = (beats[k] - beats[k - 1]) * MS;
            if (rr >= 300 && rr <= 2000) { nn.add(rr); nnAt.add(k); }
        }
    }

    /** Derivative, squaring and 150 ms integration, then peaks above 30 % of the local maximum, 250 ms apart. */
    private int[] detect(byte[] raw) {
        int n = samples, win = 19, block = 5 * FS;
        if (n < 3 * FS) return new int[0];
        float[] w = new float[n];
        double sum = 0;
        for (int i = 0; i < n; i++) {
            sum += energy(raw, i) - (i >= win ? energy(raw, i - win) : 0);
            w[i] = (float) (sum / win);
        }
        int blocks = (n + block - 1) / block;
        float[] bmax = new float[blocks];
        for (int i = 0; i < n; i++) bmax[i / block] = Math.max(bmax[i / block], w[i]);
        float[] sorted = bmax.clone();
        Arrays.sort(sorted);
        float floor = sorted[sorted.length / 2] * 0.1f;
        List<Integer> out = new ArrayList<>();
        int lastPeak = -FS;
        for (int i = 1; i < n - 1; i++) {
            int b = i / block;
            float local = Math.max(bmax[b], Math.max(b > 0 ? bmax[b - 1] : 0, b + 1 < blocks ? bmax[b + 1] : 0));
            if (bmax[b] <= floor || w[i] <= 0.3f * local || w[i] < w[i - 1] || w[i] <= w[i + 1]) continue;
            if (i - lastPeak > FS / 4) {
                out.add(Math.max(0, i - win / 2));
                lastPeak = i;
            } else if (w[i] > w[lastPeak]) {
                out.set(out.size() - 1, Math.max(0, i - win / 2));
                lastPeak = i;
            }
        }
        int[] r = new int[out.size()];
        for (int i = 0; i < r.length; i++) r[i] = out.get(i);
        return r;
    }

    /** Squared slope; the 16-bit wrap makes it the same for signed or offset-binary samples. Markers are no slope. */
    private double energy(byte[] raw, int i) {
        if (i < 1 || i >= samples - 1 || marker(raw, i - 1) || marker(raw, i + 1)) return 0;
        int d = (short) (value(raw, i + 1) - value(raw, i - 1));
        return (double) d * d;
    }

    /** The vendor's codes 0x8000 to 0x8002 (no data, lead-off, pacemaker) are no signal. */
    private static boolean marker(byte[] raw, int i) { return value(raw, i) >= 0x8000 && value(raw, i) <= 0x8002; }

    private static int value(byte[] raw, int i) { return (raw[2 * i] & 0xff) << 8 | (raw[2 * i + 1] & 0xff); }

    int meanHr() { return nn.isEmpty() ? 0 : (int) Math.round(60000 / mean(nn)); }

    int maxHr() { return extremeHr(true); }

    int minHr() { return extremeHr(false); }

    /** Highest / lowest rate over 8 consecutive normal intervals (or all of them when fewer). */
    private int extremeHr(boolean max) {
        if (nn.isEmpty()) return 0;
        int span = Math.min(8, nn.size());
        double best = max ? 0 : Double.MAX_VALUE;
        for (int i = 0; i + span <= nn.size(); i++) {
            double hr = 60000 / mean(nn.subList(i, i + span));
            best = max ? Math.max(best, hr) : Math.min(best, hr);
        }
        return (int) Math.round(best);
    }

    /** Runs of at least 5 beats faster than max (TAC) or slower than min (BRD); offsets in ms from the start. */
    JsonArray events(int max, int min) {
        JsonArray out = new JsonArray();
        for (int kind : new int[]{TAC, BRD}) {
            int start = -1;
            for (int i = 0; i <= nn.size(); i++) {
                boolean hit = i < nn.size() && (kind == TAC ? 60000 / nn.get(i) > max : 60000 / nn.get(i) < min);
                boolean joined = i > 0 && i < nn.size() && nnAt.get(i) == nnAt.get(i - 1) + 1;
                if (start >= 0 && (!hit || !joined)) {
                    if (i - start >= 5) {
                        JsonObject e = new JsonObject();
                        e.addProperty("eventtype", kind);
                        e.addProperty("initoffset", (long) beats[nnAt.get(start) - 1] * MS);
                        e.addProperty("termoffset", (long) beats[nnAt.get(i - 1)] * MS);
                        e.addProperty("editflag", 0);
                        out.add(e);
                    }
                    start = -1;
                }
                if (hit && start < 0) start = i;
            }
        }
        return out;
    }

    /** _hrv_out.txt: "ecgId seconds nnCount pressureIndex" then the 14 figures EcgFileParser.parseHrv reads. */
    String hrvFile(int ecgId) {
        double avnn = nn.isEmpty() ? 0 : mean(nn), sdnn = sd(nn), rmssd = 0, nn20 = 0, nn50 = 0, nnMax = 0;
        for (int i = 0; i < nn.size(); i++) {
            nnMax = Math.max(nnMax, nn.get(i));
            if (i == 0) continue;
            double d = nn.get(i) - nn.get(i - 1);
            rmssd += d * d;
            if (Math.abs(d) > 20) nn20++;
            if (Math.abs(d) > 50) nn50++;
        }
        int diffs = Math.max(1, nn.size() - 1);
        rmssd = Math.sqrt(rmssd / diffs);
        // five-minute segments for SDANN and SDNNIDX
        List<Double> means = new ArrayList<>(), sds = new ArrayList<>();
        Map<Integer, List<Double>> seg = new TreeMap<>();
        for (int i = 0; i < nn.size(); i++) seg.computeIfAbsent(beats[nnAt.get(i)] / (300 * FS), k -> new ArrayList<>()).add(nn.get(i));
        for (List<Double> l : seg.values()) { means.add(mean(l)); sds.add(sd(l)); }
        double[] f = {nnMax, avnn, sdnn, sd(means), sds.isEmpty() ? 0 : mean(sds), rmssd,
                100 * nn20 / diffs, 100 * nn50 / diffs, 0, 0, 0, 0, 0, 0};
        StringBuilder b = new StringBuilder(ecgId + " " + samples / FS + " " + nn.size() + " 0\n");
        for (int i = 0; i < f.length; i++) b.append(i == 0 ? "" : " ").append(String.format(Locale.US, "%.6f", f[i]));
        return b.append('\n').toString();
    }

    /** _osa_out.txt: "ecgId AHI recordCount countByHour", no apnoea records, then one "hour ahi" line per hour. */
    String osaFile(int ecgId, long begin) {
        int hours = Math.max(1, (samples / FS + 3599) / 3600);
        StringBuilder b = new StringBuilder(ecgId + " 0 0 " + hours + "\n");
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd-HH", Locale.US);
        for (int h = 0; h < hours; h++) b.append(f.format(new Date(begin + h * 3600_000L))).append(" 0\n");
        return b.toString();
    }

    private static double mean(List<Double> l) {
        double s = 0;
        for (double v : l) s += v;
        return l.isEmpty() ? 0 : s / l.size();
    }

    private static double sd(List<Double> l) {
        if (l.size() < 2) return 0;
        double m = mean(l), s = 0;
        for (double v : l) s += (v - m) * (v - m);
        return Math.sqrt(s / (l.size() - 1));
    }
}
