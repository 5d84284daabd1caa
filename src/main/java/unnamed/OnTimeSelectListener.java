package unnamed;

import android.view.View;

import java.util.Date;

/**
 * The date confirmed in a TimePicker; v is the view the picker was shown for (may be null).
 */
public interface OnTimeSelectListener {

    void onTimeSelect(Date date, View v);
}
