package unnamed;

/**
 * An OptionsPicker item that gives its own label; other items are shown with toString().
 */
public interface IPickerViewData {

    String getPickerViewText();
}
