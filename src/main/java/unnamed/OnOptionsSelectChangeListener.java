package unnamed;

/**
 * Each option the user marks in an open OptionsPicker, before it is confirmed (options2 and
 * options3 are always 0).
 */
public interface OnOptionsSelectChangeListener {

    void onOptionsSelectChanged(int options1, int options2, int options3);
}
