package com.obvifen.utils;

public class NotchFilter{
    /**
     * Index 0 holds x[n-1] and index 1 holds x[n-2]; outputHistory holds y[n-1] and y[n-2] the
     * same way.
     */
    private int[] inputHistory = new int[2];

    private double[] outputHistory = new double[2];


    private double[] feedforwardCoefficients = new double[3];

    private double[] feedbackCoefficients = new double[3];

    private int sampleRate;//Fs 采样频率
    private int notchFrequency;//Fo 滤池器的中心频率

    public NotchFilter()
    {
    }


    public int filter(int sample)
    {
        // Computes y = b0·x + b1·x[n-1] + b2·x[n-2] − a1·y[n-1] − a2·y[n-2].
        // feedbackCoefficients[0] is not read here, so a0 is treated as 1.
        double output = this.feedforwardCoefficients[0] * (double)sample + this.feedforwardCoefficients[1] * (double)this.inputHistory[0] + this.feedforwardCoefficients[2] * (double)this.inputHistory[1] - this.feedbackCoefficients[1] * this.outputHistory[0] - this.feedbackCoefficients[2] * this.outputHistory[1];
        this.inputHistory[1] = this.inputHistory[0];
        this.inputHistory[0] = sample;
        this.outputHistory[1] = this.outputHistory[0];
        this.outputHistory[0] = output;
        // The cast truncates toward zero, so −3.7 becomes −3, while outputHistory keeps the
        // unrounded double for the next step.
        return (int)output;
    }

    public void configure(int sampleRate, int notchFrequency)
    {
        this.sampleRate = sampleRate;
        this.notchFrequency = notchFrequency;
        if (125 == sampleRate) {
            if (50 == notchFrequency) {
                //角频率=2*pi*Fo/Fs = 6.283*50/125=2.5132
                this.feedforwardCoefficients[0] = 0.975535124746276D;
                // Equals −2·cos(ω)·b0: cos(2.5132) ≈ −0.809, and 2 × 0.809 × 0.9755 ≈ 1.578.
                this.feedforwardCoefficients[1] = 1.57844898905884D;
                this.feedforwardCoefficients[2] = 0.975535124746276D;
                this.feedbackCoefficients[0] = 1.0D;
                this.feedbackCoefficients[1] = 1.57844898905884D;
                // Equals 2·b0 − 1 = 0.95107, which sets how narrow the notch is.
                this.feedbackCoefficients[2] = 0.951070249492551D;
            } else if (60 == notchFrequency) {
                //角频率=2*pi*Fo/Fs = 6.283*60/125=3.0158
                this.feedforwardCoefficients[0] = 0.975535124746276D;
                this.feedforwardCoefficients[1] = 1.93568547781887D;
                this.feedforwardCoefficients[2] = 0.975535124746276D;
                this.feedbackCoefficients[0] = 1.0D;
                this.feedbackCoefficients[1] = 1.93568547781887D;
                this.feedbackCoefficients[2] = 0.951070249492551D;
            }
        }

        // Clearing the history makes a new configuration start without old samples affecting its
        // output.
        for(int i = 0; i < 2; ++i) {
            this.inputHistory[i] = 0;
            this.outputHistory[i] = 0.0D;
        }

    }
}
