/*
 * A TextView that shows the current time in one of four DateFormat patterns, chosen by its
 * timeFormat attribute, and redraws itself on each second while attached. The constructors read
 * the attribute. init then creates the calendar, registers a ContentObserver on system settings
 * and picks the pattern, and the observer runs updateFormat again whenever settings change.
 * Attaching starts a tick on a Handler that reschedules itself, and detaching sets the flag that
 * stops the tick and unregisters the observer.
 */
package torvito.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TextView;

import com.moolocker.R;

import java.util.Calendar;

public class CustomDigitalClock extends TextView {
    /**
     * These three keys are matched against formatType without regard to case in updateFormat.
     */
    private final String hourKey = "hour";
    private final String minuteKey = "minute";
    private final String markerKey = "marker";
    Calendar calendar;
    String format;
    private String formatType = null;
    private FormatChangeObserver observer;
    private Runnable tickRunnable;
    private Handler handler;
    /**
     * The tick runnable reads this flag too: once it is true, the next tick neither updates the
     * text nor posts another tick, so the loop ends.
     */
    private boolean detached = false;

    public CustomDigitalClock(Context context) {
        super(context);
        init(context);
    }

    public CustomDigitalClock(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Only timeFormat is read. If it is unset, formatType stays null and updateFormat
        // falls back to "HH:mm".
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomDigitalClock, 0, 0);
        try {
            formatType = a.getString(R.styleable.CustomDigitalClock_timeFormat);
        } finally {
            a.recycle();
        }
        init(context);
    }

    private void init(Context context) {
        if (calendar == null) calendar = Calendar.getInstance();
        observer = new FormatChangeObserver();
        getContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, observer);
        updateFormat();
    }

    protected void onAttachedToWindow() {
        // The observer registered in init is unregistered on detach, so it comes back here.
        if (detached) {
            getContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, observer);
        }
        detached = false;
        super.onAttachedToWindow();
        // Each attach makes a fresh Handler and runnable, and the first run happens at once so the
        // text is current before the first scheduled tick.
        this.handler = new Handler();
        tickRunnable = new Runnable() {
            public void run() {
                if (!CustomDigitalClock.this.detached) {
                    CustomDigitalClock.this.calendar.setTimeInMillis(System.currentTimeMillis());
                    CustomDigitalClock.this.setText(DateFormat.format(CustomDigitalClock.this.format, CustomDigitalClock.this.calendar));
                    CustomDigitalClock.this.invalidate();
                    long now = SystemClock.uptimeMillis();
                    // schedule the next tick on the next full second
                    long next = now + (1000 - now % 1000);
                    CustomDigitalClock.this.handler.postAtTime(CustomDigitalClock.this.tickRunnable, next);
                }
            }
        };
        tickRunnable.run();
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        detached = true;
        getContext().getContentResolver().unregisterContentObserver(observer);
    }

    private boolean get24HourMode() {
        return android.text.format.DateFormat.is24HourFormat(getContext());
    }

    private void updateFormat() {
        // "kk" gives the hour as 1–24 and "aa" the AM/PM marker; any value that matches none of
        // the keys, including null, gives "HH:mm".
        if (minuteKey.equalsIgnoreCase(formatType)) {
            format = "mm";
        } else if (hourKey.equalsIgnoreCase(formatType)) {
            format = "kk";
        } else if (markerKey.equalsIgnoreCase(formatType)) {
            format = "aa";
        } else {
            format = "HH:mm";
        }
    }

    private class FormatChangeObserver extends ContentObserver {
        public FormatChangeObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            updateFormat();
        }
    }
}
