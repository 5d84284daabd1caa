/*
 * Reads the calendar's theme style once and turns each of its style attributes into a ready-to-use
 * DayStyle, plus one Paint for range fills, which drawing code reaches through public final
 * fields. The constructor does all the work in a fixed order: resolve the style resource, read
 * attribute ids from one TypedArray, build the styles, then recycle the array.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Paint;

import androidx.annotation.NonNull;

import com.google.android.material.R;

/** Styles used to draw the elements of a {@link CalendarFragment}. */
public final class CalendarStyles {

    @NonNull
    public final DayStyle dayStyle;

    @NonNull
    public final DayStyle dayInvalidStyle;

    @NonNull
    public final DayStyle daySelectedStyle;

    @NonNull
    public final DayStyle dayTodayStyle;

    @NonNull public final Paint rangePaint;

    @NonNull public final DayStyle yearStyle;

    @NonNull
    public final DayStyle yearSelectedStyle;

    @NonNull
    public final DayStyle yearTodayStyle;

    public CalendarStyles(@NonNull Context context) {
        // Resolves which style resource to read by passing the materialCalendarStyle attribute and
        // the canonical name of CalendarFragment to StyleUtils.
        int calendarStyle =
                StyleUtils.resolveOverride(
                        context, R.attr.materialCalendarStyle, CalendarFragment.class.getCanonicalName());
        TypedArray array =
                context.obtainStyledAttributes(calendarStyle, R.styleable.MaterialCalendar);

        // Month styles.
        int dayStyleRes = array.getResourceId(R.styleable.MaterialCalendar_dayStyle, 0);
        dayStyle = DayStyle.create(context, dayStyleRes);
        dayInvalidStyle =
                DayStyle.create(context, array.getResourceId(R.styleable.MaterialCalendar_dayInvalidStyle, 0));
        daySelectedStyle =
                DayStyle.create(
                        context, array.getResourceId(R.styleable.MaterialCalendar_daySelectedStyle, 0));
        dayTodayStyle =
                DayStyle.create(context, array.getResourceId(R.styleable.MaterialCalendar_dayTodayStyle, 0));
        ColorStateList rangeFillColor =
                ColorResources.getColorStateList(context, array, R.styleable.MaterialCalendar_rangeFillColor);

        // Year styles.
        yearStyle =
                DayStyle.create(context, array.getResourceId(R.styleable.MaterialCalendar_yearStyle, 0));
        yearSelectedStyle =
                DayStyle.create(
                        context, array.getResourceId(R.styleable.MaterialCalendar_yearSelectedStyle, 0));
        yearTodayStyle =
                DayStyle.create(
                        context, array.getResourceId(R.styleable.MaterialCalendar_yearTodayStyle, 0));

        // Range styles.
        rangePaint = new Paint();
        // Only the default color of the state list is used, so state-dependent colors in
        // rangeFillColor never reach the paint.
        rangePaint.setColor(rangeFillColor.getDefaultColor());

        // Every attribute read happens above this line, because the TypedArray must not be used
        // after recycle.
        array.recycle();
    }
}
