package unnamed;

import android.view.View;

/**
 * A tap on a list row; position is the row's adapter position.
 */
public interface OnItemClickListener {

    void onItemClick(View itemView, int position);
}
