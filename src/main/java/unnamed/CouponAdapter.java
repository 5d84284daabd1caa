/*
 * Binds each coupon in CouponInfo.getValue() to a row that shows its code and its rate formatted
 * with two decimals. Copy and share taps go to two optional listeners, together with the row's
 * index. The inflater comes from init(), and setData() swaps the whole CouponInfo and redraws
 * every row.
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
import com.melvivo.baimiao.domain.CouponInfo;

/**
 * Rows of the gift coupons: the coupon code and its value, with a copy and a share button. The
 * buttons report the row's index in CouponInfo.getValue() to their listeners.
 */
public class CouponAdapter extends RecyclerView.Adapter<CouponAdapter.CouponHolder> {

    private final Context context;
    /**
     * This may be null, and so may its list; getItemCount() then reports no rows, so
     * onBindViewHolder is never reached with them.
     */
    private CouponInfo couponInfo;
    /**
     * This stays null until init() runs; onCreateViewHolder would throw without it.
     */
    private LayoutInflater inflater;
    private OnItemClickListener onCopyClickListener;
    private OnItemClickListener onShareClickListener;

    public CouponAdapter(Context context, CouponInfo couponInfo) {
        this.context = context;
        this.couponInfo = couponInfo;
    }

    /**
     * Must run before the adapter is attached.
     */
    public void init() {
        inflater = LayoutInflater.from(context);
    }

    public void setData(CouponInfo couponInfo) {
        this.couponInfo = couponInfo;
        notifyDataSetChanged();
    }

    public void setOnCopyClickListener(OnItemClickListener listener) {
        this.onCopyClickListener = listener;
    }

    public void setOnShareClickListener(OnItemClickListener listener) {
        this.onShareClickListener = listener;
    }

    @NonNull
    @Override
    public CouponHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CouponHolder(inflater.inflate(R.layout.ui_coupon_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CouponHolder holder, final int position) {
        // The position is used directly as the index into the coupon list, so the row order is the
        // list order.
        CouponInfo.Coupon coupon = couponInfo.getValue().get(position);
        holder.codeText.setText(coupon.getCode());
        // The rate is formatted to two decimals first and then put into the gift_coupon_rate
        // string resource.
        holder.rateText.setText(context.getString(R.string.gift_coupon_rate, AppUtils.formatTwoDecimals(coupon.getRate())));
        // The index is the one bound here: the list may sit behind a header, so the holder's own
        // adapter position would be off by the header count.
        holder.copyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onCopyClickListener != null) {
                    // The listener is read when the tap happens, not when the row is bound, so a
                    // listener set after binding still receives clicks.
                    onCopyClickListener.onItemClick(v, position);
                }
            }
        });
        // Share follows the same pattern as copy and reports the same bound index.
        holder.shareText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onShareClickListener != null) {
                    onShareClickListener.onItemClick(v, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null CouponInfo or a null list both give zero rows instead of throwing.
        return couponInfo == null || couponInfo.getValue() == null ? 0 : couponInfo.getValue().size();
    }

    static class CouponHolder extends RecyclerView.ViewHolder {
        final TextView codeText;
        final TextView rateText;
        final TextView copyText;
        final TextView shareText;

        /**
         * The four views are looked up once, when the holder is created, and are then reused on
         * every bind.
         */
        CouponHolder(View itemView) {
            super(itemView);
            codeText = itemView.findViewById(R.id.coupon_code_tv);
            rateText = itemView.findViewById(R.id.coupon_rate_tv);
            copyText = itemView.findViewById(R.id.coupon_copy_tv);
            shareText = itemView.findViewById(R.id.coupon_share_tv);
        }
    }
}
