/*
 * Supplies the horizontal mode strip with fixed-size text cells and tracks a single selected index
 * through SelectableAdapter.setSelectedPosition. Binding derives each cell's look from
 * selectedPosition alone. A change of selection therefore redraws just the old and the new cell.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cc.prirelia.camera.widget.AutoLocateHorizontalView;

/**
 * The capture modes shown on the mode strip, one title string resource per item. The selected
 * mode is drawn in white and bold, the others in grey.
 */
public class ScanModeAdapter extends RecyclerView.Adapter<ScanModeAdapter.ViewHolder>
        implements AutoLocateHorizontalView.SelectableAdapter {

    public final Context context;
    public final int[] titles;
    /**
     * Starts as NO_POSITION, so no cell is highlighted until a position is set.
     */
    public int selectedPosition = RecyclerView.NO_POSITION;

    public ScanModeAdapter(Context context, int[] titles) {
        this.context = context;
        this.titles = titles;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView textView = new TextView(context);
        // Every cell is 72 × 40 dp and is not measured from its text.
        int width = AppUtils.dpToPx(context, 72.0F);
        int height = AppUtils.dpToPx(context, 40.0F);
        textView.setLayoutParams(new RecyclerView.LayoutParams(width, height));
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        return new ViewHolder(textView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        TextView textView = (TextView) holder.itemView;
        // titles holds string resource ids, which setText(int) resolves.
        textView.setText(titles[position]);
        boolean selected = position == selectedPosition;
        // The selected state is set too, so any state-dependent background follows the highlight.
        textView.setSelected(selected);
        textView.setTextColor(selected ? Color.WHITE : Color.GRAY);
        textView.getPaint().setFakeBoldText(selected);
    }

    @Override
    public int getItemCount() {
        // A null titles array shows an empty strip.
        return titles == null ? 0 : titles.length;
    }

    @Override
    public void setSelectedPosition(int position) {
        int old = selectedPosition;
        selectedPosition = position;
        // On the first selection there is no previous cell to redraw.
        if (old != RecyclerView.NO_POSITION) {
            notifyItemChanged(old);
        }
        // Passing the current position again simply redraws that cell.
        notifyItemChanged(position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
