/*
 * The constructor builds the list view and the dialog once, reading the context and listeners from
 * the builder. setPicker can refill the list later, and show displays the dialog. A row tap
 * reports only to the change listener. The OK button reads the checked position back from the list
 * view.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * A one-column option picker: an AlertDialog with a single-choice list of the items given to
 * setPicker (labelled by {@link IPickerViewData#getPickerViewText()} or toString()). OK reports
 * the marked item's index to the OnOptionsSelectListener; the first item is marked at the start.
 */
public class OptionsPicker<T> {

    private final AlertDialog dialog;
    private final ListView listView;
    private final ArrayAdapter<String> adapter;

    OptionsPicker(final OptionsPickerBuilder builder) {
        adapter = new ArrayAdapter<>(builder.context, android.R.layout.simple_list_item_single_choice, new ArrayList<String>());
        listView = new ListView(builder.context);
        // In single-choice mode the ListView tracks the checked row itself, and the OK button
        // reads that row back.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A row tap reports only its index to the change listener; the other two options
                // are fixed at 0.
                if (builder.changeListener != null) {
                    builder.changeListener.onOptionsSelectChanged(position, 0, 0);
                }
            }
        });
        dialog = new AlertDialog.Builder(builder.context)
                .setView(listView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // This is INVALID_POSITION when nothing is checked, for example after
                        // setPicker with an empty list. In that case nothing is reported.
                        int position = listView.getCheckedItemPosition();
                        if (position != ListView.INVALID_POSITION && builder.selectListener != null) {
                            builder.selectListener.onOptionsSelect(position, 0, 0, null);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    public void setPicker(List<T> items) {
        // Clears the old labels, so each setPicker replaces the list instead of appending to it.
        adapter.clear();
        if (items != null) {
            for (T item : items) {
                // A null item is labelled by String.valueOf as "null".
                adapter.add(item instanceof IPickerViewData ? ((IPickerViewData) item).getPickerViewText() : String.valueOf(item));
            }
        }
        adapter.notifyDataSetChanged();
        if (adapter.getCount() > 0) {
            // Marks the first row, so pressing OK without tapping a row reports index 0.
            listView.setItemChecked(0, true);
        }
    }

    public void show() {
        dialog.show();
    }

    public Dialog getDialog() {
        return dialog;
    }

    /**
     * The view holding the option list.
     */
    public ViewGroup getDialogContainerLayout() {
        // Returns the ListView itself, since a ListView is a ViewGroup.
        return listView;
    }
}
