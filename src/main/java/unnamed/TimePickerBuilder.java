package unnamed;

import android.content.Context;

import java.util.Calendar;

/**
 * Builds a {@link TimePicker}: the listener gets the confirmed date, the optional change listener
 * each date moved to; setDate presets the date, setRangeDate limits it (both ends included).
 */
public class TimePickerBuilder {

    final Context context;
    final OnTimeSelectListener selectListener;
    OnTimeSelectChangeListener changeListener;
    boolean[] type = new boolean[]{true, true, true, false, false, false};
    boolean cancelable = true;
    Calendar date;
    Calendar startDate;
    Calendar endDate;

    public TimePickerBuilder(Context context, OnTimeSelectListener listener) {
        this.context = context;
        this.selectListener = listener;
    }

    public TimePickerBuilder setTimeSelectChangeListener(OnTimeSelectChangeListener listener) {
        this.changeListener = listener;
        return this;
    }

    /**
     * Which of year, month, day, hour, minute, second are shown. The picker is a date dialog, so it
     * always offers year, month and day; the time of day of the preset date is kept.
     */
    public TimePickerBuilder setType(boolean[] type) {
        this.type = type;
        return this;
    }

    public TimePickerBuilder setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public TimePickerBuilder setDate(Calendar date) {
        this.date = date;
        return this;
    }

    public TimePickerBuilder setRangeDate(Calendar startDate, Calendar endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
        return this;
    }

    public TimePicker build() {
        return new TimePicker(this);
    }
}
