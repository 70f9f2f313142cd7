package com.lien.ecg;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the vendor's ECG algorithm library (pure Java). Filters each sample (baseline
 * high-pass and a notch at the mains frequency ACF0), finds the QRS complexes in the filtered
 * signal (derivative, squaring, 150 ms moving-window integration, adaptive threshold, 200 ms
 * refractory period), takes the heart rate from the RR intervals, and reports beats, minute
 * trends, sinus tachycardia (0x17), bradycardia (0x18), irregular rhythm (0x1a) against the
 * StrSinusEventSetting limits, and leads off (0x30), to the DetectHandlers. Offsets are ms from
 * the first sample.
 */
public class Ecg {
    static final int TAC = 0x17, BRD = 0x18, IREG = 0x1a, LEAD_OFF = 0x30;

    public long ecgId;
    private final int fs;
    private final float itudeEcg;
    private final boolean paceMaker;
    private final float stopDetectTime;
    private final boolean sinusEnabled;
    private EcgParameters.StrSinusEventSetting sinus;
    private int acf;
    private Filter[] filters;
    private final List<DetectHandler> handlers = new CopyOnWriteArrayList<>();
    private boolean closed;

    private volatile long n;                     // samples taken
    private volatile int averageHR;
    private boolean resume = true;               // the signal (re)starts: filters and detector start over
    private long offCount, offStart;
    private EventInfo leadOff;
    private final Run tac = new Run(TAC), brd = new Run(BRD), ireg = new Run(IREG);

    // QRS detector
    private final float[] y = new float[5];
    private final double[] window;
    private int windowPos;
    private double windowSum, spk, npk, peak, lastEnergy;
    private boolean rising;
    private long peakAt, lastPeak = -1;
    private final double minEnergy;

    // heart rate
    private long lastBeatMs = -1;
    private int lastRR;
    private final int[] rrs = new int[8];
    private int rrCount;
    private Stats total = new Stats(), interval = new Stats();
    private final TrendElement.StrHRhist hist = new TrendElement.StrHRhist();

    /**
     * itudeEcg: μV per sample unit; ACF: mains frequency; stopDetectTime: seconds of leads off
     * before it is reported; recordId becomes ecgId. arrhNimEnable and saveFile are not used here.
     */
    public Ecg(short sampleRate, float itudeEcg, short nSelChan, boolean bPaceMaker, short ACF,
               float stopDetectTime, byte arrhNimEnable, long recordId, boolean saveFile,
               EcgParameters.StrSinusEventSetting sinusEventPara) {
        this.fs = sampleRate;
        this.itudeEcg = itudeEcg;
        this.paceMaker = bPaceMaker;
        this.stopDetectTime = stopDetectTime;
        this.sinusEnabled = true;
        this.sinus = sinusEventPara;
        this.ecgId = recordId;
        this.window = new double[Math.round(0.15f * fs)];
        this.minEnergy = minEnergy();
        setChannels(nSelChan, ACF);
    }

    /**
     * 125 Hz, 4.8828 μV, 50 Hz; enable.bSinus turns the sinus events on, enable.bPACE keeps the
     * pacemaker pulses. saveFile is not used here.
     */
    public Ecg(int nSelChan, long startTime, boolean saveFile, EcgParameters.StrArrhythmiaEnable enable) {
        this.fs = 125;
        this.itudeEcg = 4.8828f;
        this.paceMaker = enable.bPACE != 0;
        this.stopDetectTime = 0.5f;
        this.sinusEnabled = enable.bSinus != 0;
        this.ecgId = startTime;
        this.window = new double[Math.round(0.15f * fs)];
        this.minEnergy = minEnergy();
        setChannels(nSelChan, 50);
    }

    private void setChannels(int channels, int acf) {
        this.acf = acf;
        filters = new Filter[channels];
        resume = true;
    }

    /**
     * The integrated energy of a 0.15 mV deflection over 40 ms, below which nothing counts as a QRS.
     */
    private double minEnergy() {
        double slope = 150 / itudeEcg / (0.04 * fs);
        return 1.25 * slope * 1.25 * slope * 0.04 * fs / window.length;
    }

    public void setSinusEventPara(EcgParameters.StrSinusEventSetting sinusEventPara) {
        this.sinus = sinusEventPara;
    }

    public synchronized void setACF0(short acf0) {
        setChannels(filters.length, acf0);
    }

    public void addDetectHandler(DetectHandler handler) {
        handlers.add(handler);
    }

    public void removeDetectHandler(DetectHandler handler) {
        handlers.remove(handler);
    }

    public int getAverageHR() {
        return averageHR;
    }

    /** Length of the signal taken so far, in ms. */
    public long getCostTime() {
        return n * 1000 / fs;
    }

    /**
     * Takes one point (sqa 1: no signal, its value 0 for a gap and non-zero for leads off) and
     * returns it filtered; null once closed.
     */
    public synchronized OutPointsInfo addPoint(int sqa, boolean isPace, float[] ecgPoint) {
        if (closed) {
            return null;
        }
        long ms = n * 1000 / fs;
        float[] out = new float[ecgPoint.length];
        if (sqa == 1) {
            resume = true;
            if (ecgPoint[0] != 0) {
                if (offCount++ == 0) {
                    offStart = ms;
                }
                if (leadOff == null && offCount >= Math.max(1, stopDetectTime * fs)) {
                    stopRuns();
                    leadOff = new EventInfo(LEAD_OFF, offStart, ms);
                    for (DetectHandler h : handlers) h.onDetectEventBegin(leadOff);
                }
            }
        } else {
            offCount = 0;
            if (leadOff != null) {
                leadOff.termOffset = ms;
                for (DetectHandler h : handlers) h.onDetectEventEnd(leadOff);
                leadOff = null;
            }
            if (resume) {
                for (int c = 0; c < filters.length; c++) filters[c] = new Filter(fs, acf);
                java.util.Arrays.fill(y, 0);
                java.util.Arrays.fill(window, 0);
                windowSum = peak = lastEnergy = 0;
                lastBeatMs = -1;
                resume = false;
            }
            for (int c = 0; c < out.length && c < filters.length; c++) {
                out[c] = filters[c].next(ecgPoint[c]);
            }
            detect(out[0]);
        }
        // no beat for 5 s: no heart rate, no sinus event, and the next RR starts afresh
        if (lastBeatMs >= 0 && ms - lastBeatMs > 5000) {
            stopRuns();
            averageHR = 0;
            rrCount = 0;
            lastBeatMs = -1;
        }
        if (++n % (60L * fs) == 0) {
            StatisticElement minute = interval.element();
            TrendElement trend = new TrendElement();
            trend.offset = (n - 60L * fs) * 1000 / fs;
            trend.nHR = minute.ListHR.nMeanHR;
            interval = new Stats();
            for (DetectHandler h : handlers) {
                h.onGetIntervalStatistic(minute);
                h.onGetTrend(trend);
            }
        }
        return new OutPointsInfo(out, sqa, isPace && paceMaker);
    }

    private void detect(float value) {
        System.arraycopy(y, 0, y, 1, 4);
        y[0] = value;
        double d = (2 * y[0] + y[1] - y[3] - 2 * y[4]) / 8;
        windowSum += d * d - window[windowPos];
        window[windowPos] = d * d;
        windowPos = (windowPos + 1) % window.length;
        double energy = windowSum / window.length;
        if (n < 2L * fs) {
            // learning: a third of the largest energy as signal level, half the mean as noise level
            spk = Math.max(spk, energy / 3);
            npk += energy / (4L * fs);
            return;
        }
        // each local maximum of the energy is a QRS candidate or noise; a candidate is a beat once
        // no larger maximum follows within the 200 ms refractory period
        if (energy > lastEnergy) {
            rising = true;
        } else if (rising) {
            rising = false;
            long at = n - 1;
            if (peak > 0 && at - peakAt < fs / 5) {
                if (lastEnergy > peak) {
                    peak = lastEnergy;
                    peakAt = at;
                }
            } else if (lastPeak < 0 || at - lastPeak >= fs / 5) {
                if (lastEnergy > Math.max(npk + 0.25 * (spk - npk), minEnergy)) {
                    peak = lastEnergy;
                    peakAt = at;
                } else {
                    npk = 0.125 * lastEnergy + 0.875 * npk;
                }
            }
        }
        lastEnergy = energy;
        if (peak > 0 && n - peakAt >= fs / 5) {
            spk = 0.125 * peak + 0.875 * spk;
            lastPeak = peakAt;
            peak = 0;
            // the energy peaks about half a window and the derivative's 2 samples after the R wave
            beat((peakAt - window.length / 2 - 2) * 1000 / fs);
        }
        // no beat for 3 s: the signal level is halved, so smaller beats count again
        if (n - lastPeak > 3L * fs) {
            spk /= 2;
            lastPeak = n - fs / 5;
        }
    }

    private void beat(long ms) {
        int rr = lastBeatMs < 0 ? 0 : (int) (ms - lastBeatMs);
        lastBeatMs = ms;
        QrsInfo qrs = new QrsInfo(ms, rr);
        for (DetectHandler h : handlers) h.onDetectQRS(qrs);
        if (rr <= 0) {
            return;
        }
        rrs[rrCount++ % rrs.length] = rr;
        int count = Math.min(rrCount, rrs.length), sum = 0;
        for (int i = 0; i < count; i++) sum += rrs[i];
        averageHR = Math.round(60000f * count / sum);
        int hr = 60000 / rr;
        total.add(rr, averageHR);
        interval.add(rr, averageHR);
        hist.nHist[Math.min(hr / 10, hist.nHist.length - 1)]++;

        if (sinus == null) {
            sinus = defaultSinus();
        }
        EcgParameters.StrSinusEventSetting s = sinus;
        if (sinusEnabled) {
            tac.beat(s.TH_TAC != null && hr >= s.TH_TAC.nMinHR, ms, s.TH_TAC != null ? s.TH_TAC.nMinNum : 0);
            brd.beat(s.TH_BRD != null && hr <= s.TH_BRD.nMaxHR, ms, s.TH_BRD != null ? s.TH_BRD.nMinNum : 0);
            ireg.beat(s.TH_IREG != null && lastRR > 0 && Math.abs(rr - lastRR) >= s.TH_IREG.nMinDRR, ms,
                    s.TH_IREG != null ? s.TH_IREG.nMinNum : 0);
        }
        lastRR = rr;
    }

    /**
     * Ends open events and reports the whole recording's statistics.
     */
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        stopRuns();
        if (leadOff != null) {
            leadOff.termOffset = getCostTime();
            for (DetectHandler h : handlers) h.onDetectEventEnd(leadOff);
            leadOff = null;
        }
        StatisticElement statistic = total.element();
        for (DetectHandler h : handlers) {
            h.onGetTotalStatistic(statistic);
            h.onGetTotalHRHist(hist);
        }
    }

    private void stopRuns() {
        tac.stop();
        brd.stop();
        ireg.stop();
        lastRR = 0;
    }

    /**
     * Filters a whole recording of 16-bit big-endian samples (as EcgBytesReader reads them) and
     * returns it in the same form; the no-sample codes stay, pacemaker pulses only when pace is 1.
     */
    public static byte[] filter(byte[] data, short fs, short acf, byte pace) {
        byte[] out = data.clone();
        Filter filter = new Filter(fs, acf);
        float last = 0;
        for (int i = 0; i + 1 < data.length; i += 2) {
            short v = EcgBytesReader.sample(data, i);
            if (v == EcgBytesReader.NO_DATA || v == EcgBytesReader.LEAD_OFF || (v == EcgBytesReader.PACE && pace == 1)) {
                continue;
            }
            if (v != EcgBytesReader.PACE) {
                last = v;
            }
            int f = Math.max(-32765, Math.min(32767, Math.round(filter.next(last))));
            out[i] = (byte) (f >> 8);
            out[i + 1] = (byte) f;
        }
        return out;
    }

    /** The app's own fallback limits (RealTimeEcgTest), for an engine given none. */
    private EcgParameters.StrSinusEventSetting defaultSinus() {
        EcgParameters.StrSinusEventSetting s = new EcgParameters.StrSinusEventSetting();
        s.TH_TAC = new EcgParameters.StrTH_TAC();
        s.TH_TAC.nMinHR = 100;
        s.TH_TAC.nMinNum = 5;
        s.TH_BRD = new EcgParameters.StrTH_BRD();
        s.TH_BRD.nMaxHR = 60;
        s.TH_BRD.nMinNum = 5;
        s.TH_IREG = new EcgParameters.StrTH_IREG();
        s.TH_IREG.nMinDRR = 100;
        s.TH_IREG.nMinNum = 6;
        s.nFs = fs;
        return s;
    }

    /**
     * A sinus event: begins after minNum beats in a row meet its rule, ends after minNum in a row
     * do not, or when the signal is lost.
     */
    private class Run {
        final int type;
        int hits, misses;
        long first;
        EventInfo open;

        Run(int type) {
            this.type = type;
        }

        void beat(boolean meets, long ms, int minNum) {
            if (meets) {
                if (hits++ == 0) {
                    first = ms;
                }
                misses = 0;
                if (open == null && hits >= minNum) {
                    open = new EventInfo(type, first, ms);
                    for (DetectHandler h : handlers) h.onDetectEventBegin(open);
                }
                if (open != null) {
                    open.termOffset = ms;
                }
            } else {
                hits = 0;
                if (open != null && ++misses >= minNum) {
                    stop();
                }
            }
        }

        /** Ends the open event at its last beat. */
        void stop() {
            if (open != null) {
                for (DetectHandler h : handlers) h.onDetectEventEnd(open);
                open = null;
            }
            hits = misses = 0;
        }
    }

    private static class Stats {
        long beats, rrSum;
        int min, max;

        void add(int rr, int hr) {
            beats++;
            rrSum += rr;
            min = min == 0 ? hr : Math.min(min, hr);
            max = Math.max(max, hr);
        }

        StatisticElement element() {
            StatisticElement e = new StatisticElement();
            e.ListHR.nMeanHR = beats == 0 ? 0 : Math.round(60000f * beats / rrSum);
            e.ListHR.nMaxHR = max;
            e.ListHR.nMinHR = min;
            return e;
        }
    }

    /** Baseline high-pass (0.5 Hz) followed by a notch at the mains frequency. */
    private static class Filter {
        private final double a, b0, b1, a1, a2;
        private final boolean notch;
        private boolean started;
        private double x1, hp, h1, h2, o1, o2;

        Filter(int fs, int acf) {
            a = Math.exp(-2 * Math.PI * 0.5 / fs);
            notch = acf > 0 && 2 * acf < fs;
            double c = Math.cos(2 * Math.PI * acf / fs), r = 0.975;
            double gain = (1 - 2 * r * c + r * r) / (2 - 2 * c);
            b0 = gain;
            b1 = -2 * c * gain;
            a1 = -2 * r * c;
            a2 = r * r;
        }

        float next(float x) {
            if (!started) {
                x1 = x;
                started = true;
            }
            hp = a * (hp + x - x1);
            x1 = x;
            if (!notch) {
                return (float) hp;
            }
            double out = b0 * hp + b1 * h1 + b0 * h2 - a1 * o1 - a2 * o2;
            h2 = h1;
            h1 = hp;
            o2 = o1;
            o1 = out;
            return (float) out;
        }
    }
}
