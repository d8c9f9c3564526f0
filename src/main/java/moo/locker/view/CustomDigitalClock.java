/*
 * Shows the current time as text, redrawn once per second while the view is attached to a window.
 * An optional timeFormat attribute chooses what is shown: the minutes, the hour, the AM/PM marker
 * or, by default, hours and minutes. The constructors read that attribute. initClock then maps it
 * to a date pattern and registers a system settings observer that re-applies the mapping on any
 * change. onAttachedToWindow starts a tick that posts itself again each second, and
 * onDetachedFromWindow sets a flag that stops the tick and unregisters the observer.
 */
package moo.locker.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Calendar;

import moo.locker.R;

public class CustomDigitalClock extends TextView {

    private final String hourKey = "hour";
    private final String minuteKey = "minute";
    private final String markerKey = "marker";
    /**
     * Pattern handed to DateFormat.format on every tick; only applyFormat sets it.
     */
    String timeFormatPattern;
    private SettingsObserver settingsObserver;
    private Runnable tickRunnable;
    private Handler tickHandler;
    private String timeFormat = null;
    Calendar calendar;
    /**
     * Set at detach and cleared at attach; the tick checks it before drawing and rescheduling, so
     * a detached clock stops posting itself.
     */
    private boolean detached = false;

    public CustomDigitalClock(Context context) {
        super(context);
        initClock(context);
    }

    public CustomDigitalClock(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray viewAttributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomDigitalClock, 0, 0);
        try {
            // Stays null when the attribute is absent, and applyFormat then falls back to HH:mm.
            timeFormat = viewAttributes.getString(R.styleable.CustomDigitalClock_timeFormat);
        } finally {
            viewAttributes.recycle();
        }
        initClock(context);
    }

    private void initClock(Context context){
        if(calendar == null) {
            calendar = Calendar.getInstance();
        }
        settingsObserver = new SettingsObserver();
        // The second argument, true, also covers descendant URIs, so a change to any system
        // setting reaches onChange.
        getContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI,
                true, settingsObserver);
        applyFormat();
    }

    @Override
    protected void onAttachedToWindow() {
        // The observer let go at detach listens again on a later attach.
        if (detached) {
            getContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI,
                    true, settingsObserver);
        }
        detached = false;
        super.onAttachedToWindow();
        // Each attach gets a new handler and runnable; the runnable posts itself again, so one
        // call starts the loop.
        tickHandler = new Handler();
        tickRunnable = new Runnable() {
            @Override
            public void run() {
                if(!detached) {
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    setText(DateFormat.format(timeFormatPattern, calendar));
                    invalidate();
                    long now = SystemClock.uptimeMillis();
                    // schedule the next tick at the start of the next second
                    long next = now + (1000 - now % 1000);

                    // Example: an uptime of 12345 gives 12345 % 1000 = 345, so next = 12345 + 655
                    // = 13000, the next whole second. postAtTime uses the same uptime clock.
                    tickHandler.postAtTime(tickRunnable, next);
                }
            }
        };
        // Runs the first tick at once, so the text appears without waiting up to a second.
        tickRunnable.run();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        detached = true;
        getContext().getContentResolver().unregisterContentObserver(settingsObserver);
    }

    private boolean get24HourMode(){
        return DateFormat.is24HourFormat(getContext());
    }

    private void applyFormat() {
        // The comparisons ignore case, and a null or unknown value gives HH:mm, e.g. 21:05 at 9:05
        // pm.
        if (minuteKey.equalsIgnoreCase(timeFormat)) {
            timeFormatPattern = "mm";
        } else if (hourKey.equalsIgnoreCase(timeFormat)) {
            timeFormatPattern = "kk";
        } else if (markerKey.equalsIgnoreCase(timeFormat)) {
            timeFormatPattern = "aa";
        } else {
            timeFormatPattern = "HH:mm";
        }
    }

    private class SettingsObserver extends ContentObserver {

        public SettingsObserver() {
            // The handler is created on the constructing thread, so onChange runs on that thread.
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            applyFormat();
        }
    }
}
