package unnamed;

import java.util.Date;

/**
 * Each date the user moves to in an open TimePicker, before it is confirmed.
 */
public interface OnTimeSelectChangeListener {

    void onTimeSelectChanged(Date date);
}
