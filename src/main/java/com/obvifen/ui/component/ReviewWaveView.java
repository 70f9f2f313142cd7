/*
 * Adds playback and stepping to the report strip view. playTask moves start forward on the view's
 * message queue while playing is set. The previous and next steps either page by a full screen or
 * jump between marks built from the events loaded in setData, and the selected type decides which
 * mode they use. Listeners report reaching a paging limit, the start and finish of play, and
 * running out of events.
 */
package com.obvifen.ui.component;

import android.content.Context;
import android.util.AttributeSet;

import com.obvifen.localdb.action.EcgEventOpe;
import com.obvifen.localdb.model.EcgEvent;
import com.obvifen.model.EcgDataModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Full-screen review of a recording: plays it at real speed, pages through it, or steps through
 * the stored events of one selected type.
 */
public class ReviewWaveView extends ReportWaveView {
    /**
     * Frame period: each frame advances sampleRate*40/1000 samples, which is 5 at 125 Hz, so
     * playback runs at real speed.
     */
    private static final int FRAME_MS = 40;

    private List<EcgEvent> events = new ArrayList<>();
    private short selectedType = -1;
    private boolean playing = false;
    private OnLimitListener limitListener;
    private OnPlayListener playListener;
    private OnEventChangeListener eventChangeListener;

    public ReviewWaveView(Context context) {
        super(context);
    }

    public ReviewWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private final Runnable playTask = new Runnable() {
        @Override
        public void run() {
            if (!playing) {
                return;
            }
            // Stops once the last sample is on screen, clearing playing and reporting the finish.
            if (start + pageSamples() >= sampleCount()) {
                playing = false;
                if (playListener != null) {
                    playListener.onPlayFinish();
                }
                return;
            }
            start += sampleRate * FRAME_MS / 1000;
            invalidate();
            // Reposts itself until playing is cleared or the end is reached.
            postDelayed(this, FRAME_MS);
        }
    };

    @Override
    public void setData(EcgDataModel model) {
        super.setData(model);
        // The event list is fetched after the parent has reset the marks; it is the list that
        // selectEvents(short) filters.
        events = EcgEventOpe.queryPhysiologicalEvents(model.id);
    }

    public void play() {
        playing = true;
        if (playListener != null) {
            playListener.onPlaying();
        }
        // Dropping any pending frame first keeps a second play() from starting two chains that run
        // at double speed. Calling play at the end still reports onPlaying, and then the first
        // frame reports onPlayFinish.
        removeCallbacks(playTask);
        post(playTask);
    }

    public void pause() {
        playing = false;
        removeCallbacks(playTask);
    }

    public void replay() {
        // Rewinds to the first sample; play() redraws on its first frame.
        start = 0;
        play();
    }

    /**
     * -1 selects no type: the previous and next steps then go by page.
     */
    public void selectEvents(short eventType) {
        selectedType = eventType;
        marks.clear();
        for (EcgEvent event : events) {
            if (event.getEventtype() == eventType) {
                marks.add(toSample(event.getInitoffset()));
            }
        }
        if (!marks.isEmpty()) {
            // Starts at the earliest mark of the type, two seconds ahead of it; with no match the
            // marks are only cleared and the view redrawn.
            seekTo(Collections.min(marks));
        } else {
            invalidate();
        }
    }

    public void seekToPreEvent() {
        // With no type selected this pages back. onStartLimit fires only when start is already 0;
        // otherwise start moves back one page, clamped at 0.
        if (selectedType == -1) {
            if (start == 0) {
                if (limitListener != null) limitListener.onStartLimit();
            } else {
                start = Math.max(0, start - pageSamples());
                invalidate();
            }
            return;
        }
        int previous = -1;
        for (int mark : marks) {
            // Finds the largest mark below the one shown; marks equal to shown are skipped, and
            // with shown at -1 none qualify.
            if (mark < shown && mark > previous) previous = mark;
        }
        if (previous < 0) {
            if (eventChangeListener != null) eventChangeListener.onEventChangeBegin();
        } else {
            seekTo(previous);
        }
    }

    public void seekToNextEvent() {
        if (selectedType == -1) {
            // Paging forward is refused once the current page reaches the end; otherwise start
            // moves a whole page, so the last page may be partly empty.
            if (start + pageSamples() >= sampleCount()) {
                if (limitListener != null) limitListener.onEndLimit();
            } else {
                start += pageSamples();
                invalidate();
            }
            return;
        }
        int next = Integer.MAX_VALUE;
        for (int mark : marks) {
            // Finds the smallest mark above the one shown.
            if (mark > shown && mark < next) next = mark;
        }
        if (next == Integer.MAX_VALUE) {
            if (eventChangeListener != null) eventChangeListener.onEventChangeEnd();
        } else {
            seekTo(next);
        }
    }

    public void setLimitListener(OnLimitListener limitListener) {
        this.limitListener = limitListener;
    }

    public void setOnPlayListener(OnPlayListener playListener) {
        this.playListener = playListener;
    }

    public void setOnEventChangeListener(OnEventChangeListener eventChangeListener) {
        this.eventChangeListener = eventChangeListener;
    }

    /** Paging went past the first or the last page. */
    public interface OnLimitListener {
        void onEndLimit();

        void onStartLimit();
    }

    public interface OnPlayListener {
        /**
         * Called from play() each time playing starts.
         */
        void onPlaying();

        /**
         * Called by playTask when the last page has been reached.
         */
        void onPlayFinish();
    }

    /** No earlier (Begin) or later (End) event of the selected type. */
    public interface OnEventChangeListener {
        void onEventChangeBegin();

        void onEventChangeEnd();
    }
}
