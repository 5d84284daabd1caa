package unnamed;

import android.view.View;

/**
 * The option confirmed in an OptionsPicker. This picker has one column: options1 is the index of
 * the chosen item, option2 and options3 are always 0; v is null.
 */
public interface OnOptionsSelectListener {

    void onOptionsSelect(int options1, int option2, int options3, View v);
}
