/*
 * Binds a list of Order to rows inflated from ui_order_item. init creates the inflater that
 * onCreateViewHolder needs, so init must run before any row is created. updateData swaps in the
 * whole list and redraws every row. Each bind fills the title, an amount formatted to two decimals
 * inside the order_amount string, and the creation time formatted by AppUtils.formatSmartDateTime.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvivo.baimiao.R;
import com.melvivo.baimiao.domain.Order;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the purchased-count orders: title, amount and creation time.
 */
public class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.OrderHolder> {

    private final Context context;
    private List<Order> orders;
    private LayoutInflater inflater;

    public OrderAdapter(Context context, List<Order> orders) {
        this.context = context;
        // A null list becomes an empty one, so getItemCount and onBindViewHolder never see null.
        this.orders = orders == null ? new ArrayList<Order>() : orders;
    }

    /**
     * Must run before the adapter is attached.
     */
    public void init() {
        inflater = LayoutInflater.from(context);
    }

    public void updateData(List<Order> orders) {
        this.orders = orders == null ? new ArrayList<Order>() : orders;
        // A full refresh with no change notices for single rows, so every visible row is rebound.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public OrderHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent only supplies
        // the layout params.
        return new OrderHolder(inflater.inflate(R.layout.ui_order_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull OrderHolder holder, int position) {
        Order order = orders.get(position);
        holder.titleText.setText(order.getTitle());
        // The amount is formatted by AppUtils.formatTwoDecimals and placed into the order_amount
        // string resource.
        holder.amountText.setText(context.getString(R.string.order_amount, AppUtils.formatTwoDecimals(order.getAmount())));
        // createdTime is in seconds.
        holder.timeText.setText(AppUtils.formatSmartDateTime(order.getCreatedTime()));
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    static class OrderHolder extends RecyclerView.ViewHolder {
        /**
         * Each view is looked up once per holder, so binding a row does no findViewById.
         */
        final TextView titleText;
        final TextView amountText;
        final TextView timeText;

        OrderHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.order_title_tv);
            amountText = itemView.findViewById(R.id.order_amount_tv);
            timeText = itemView.findViewById(R.id.order_time_tv);
        }
    }
}
