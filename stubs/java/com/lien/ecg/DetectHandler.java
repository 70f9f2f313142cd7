package com.lien.ecg;

/**
 * Stand-in for the vendor's ECG library: what Ecg reports while it is fed samples.
 */
public interface DetectHandler {
    void onGetTotalStatistic(StatisticElement totalStatistic);

    void onGetTotalHRHist(TrendElement.StrHRhist hist);

    void onGetIntervalStatistic(StatisticElement intervalStatistic);

    void onGetTrend(TrendElement trend);

    void onDetectQRS(QrsInfo qrsInfo);

    void onDetectEventBegin(EventInfo eventInfo);

    void onDetectEventEnd(EventInfo eventInfo);
}
