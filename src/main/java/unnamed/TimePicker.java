/*
 * Wraps the platform date dialog with options taken from the builder. The constructor seeds a
 * Calendar from the preset date, opens the dialog on that day, then applies the range, the cancel
 * behaviour and the optional change listener. toDate copies that Calendar and sets only year,
 * month and day, so every reported Date keeps the preset's time of day. show records the view that
 * the select listener receives when OK is pressed.
 */
package unnamed;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * A date picker on the platform's DatePickerDialog, built by {@link TimePickerBuilder}. OK reports
 * the picked day to the OnTimeSelectListener; the time of day is that of the preset date.
 */
public class TimePicker {

    private final DatePickerDialog dialog;
    private final Calendar calendar;
    /**
     * Set by show and passed to the select listener on OK; it stays null if the dialog is shown
     * through getDialog instead.
     */
    private View shownFor;

    TimePicker(final TimePickerBuilder builder) {
        calendar = Calendar.getInstance();
        if (builder.date != null) {
            calendar.setTimeInMillis(builder.date.getTimeInMillis());
        }
        dialog = new DatePickerDialog(builder.context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                if (builder.selectListener != null) {
                    builder.selectListener.onTimeSelect(toDate(year, month, dayOfMonth), shownFor);
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // Back and touches outside the dialog both follow the one cancelable flag.
        dialog.setCancelable(builder.cancelable);
        dialog.setCanceledOnTouchOutside(builder.cancelable);

        DatePicker datePicker = dialog.getDatePicker();
        if (builder.startDate != null) {
            datePicker.setMinDate(builder.startDate.getTimeInMillis());
        }
        // The maximum is applied only when it is not before the minimum, so an end before the
        // start leaves the upper end open rather than an empty range.
        if (builder.endDate != null && (builder.startDate == null || builder.endDate.getTimeInMillis() >= builder.startDate.getTimeInMillis())) {
            datePicker.setMaxDate(builder.endDate.getTimeInMillis());
        }
        if (builder.changeListener != null) {
            // init with the picker's own current day keeps the shown date unchanged and only
            // attaches the change listener, which then gets each day the wheels move to.
            datePicker.init(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    builder.changeListener.onTimeSelectChanged(toDate(year, monthOfYear, dayOfMonth));
                }
            });
        }
    }

    private Date toDate(int year, int month, int dayOfMonth) {
        // Cloned so the shared calendar keeps the preset. For example, with 14:30 on 1 March
        // preset, picking 5 June gives 5 June at 14:30; month is 0-based on both sides.
        Calendar picked = (Calendar) calendar.clone();
        picked.set(year, month, dayOfMonth);
        return picked.getTime();
    }

    /**
     * v is handed back to the OnTimeSelectListener.
     */
    public void show(View v) {
        shownFor = v;
        dialog.show();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public Dialog getDialog() {
        return dialog;
    }

    /**
     * The view holding the date wheels.
     */
    public ViewGroup getDialogContainerLayout() {
        return dialog.getDatePicker();
    }
}
