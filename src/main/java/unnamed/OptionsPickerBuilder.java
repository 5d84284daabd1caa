package unnamed;

import android.content.Context;

/**
 * Builds an {@link OptionsPicker}: the listener gets the confirmed option, the optional change
 * listener each option marked before that.
 */
public class OptionsPickerBuilder {

    final Context context;
    final OnOptionsSelectListener selectListener;
    OnOptionsSelectChangeListener changeListener;

    public OptionsPickerBuilder(Context context, OnOptionsSelectListener listener) {
        this.context = context;
        this.selectListener = listener;
    }

    public OptionsPickerBuilder setOptionsSelectChangeListener(OnOptionsSelectChangeListener listener) {
        this.changeListener = listener;
        return this;
    }

    public <T> OptionsPicker<T> build() {
        return new OptionsPicker<>(this);
    }
}
