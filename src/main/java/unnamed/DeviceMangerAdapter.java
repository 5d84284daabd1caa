/*
 * Shows one row per DeviceManger, with brand and model on the first line and the client on the
 * second. A tap on a row reports its current adapter position to an optional listener. The list is
 * never null: both the constructor and setData() replace null with an empty list.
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
import com.melvivo.baimiao.domain.DeviceManger;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the device manager: one device logged in to the account per row (brand and model, then
 * the client). A tap goes to the OnItemClickListener.
 */
public class DeviceMangerAdapter extends RecyclerView.Adapter<DeviceMangerAdapter.DeviceHolder> {

    private final Context context;
    /**
     * Because this is never null, getItemCount() can return size() without a check.
     */
    private List<DeviceManger> devices;
    /**
     * This stays null until init() runs; onCreateViewHolder would throw without it.
     */
    private LayoutInflater inflater;
    private OnItemClickListener onItemClickListener;

    public DeviceMangerAdapter(Context context, List<DeviceManger> devices) {
        this.context = context;
        this.devices = devices == null ? new ArrayList<DeviceManger>() : devices;
    }

    /**
     * Must run before the adapter is attached.
     */
    public void init() {
        inflater = LayoutInflater.from(context);
    }

    public void setData(List<DeviceManger> devices) {
        this.devices = devices == null ? new ArrayList<DeviceManger>() : devices;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    @NonNull
    @Override
    public DeviceHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new DeviceHolder(inflater.inflate(R.layout.ui_device_manger_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final DeviceHolder holder, int position) {
        DeviceManger device = devices.get(position);
        // Each part passes through AppUtils.nullToEmpty before the two are joined with one space.
        holder.nameText.setText(AppUtils.nullToEmpty(device.getBrand()) + " " + AppUtils.nullToEmpty(device.getModel()));
        holder.clientText.setText(device.getClient());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    // The position is read when the tap happens, not taken from the bind, so it
                    // follows the holder if rows have moved since. RecyclerView gives NO_POSITION
                    // (-1) for a holder that is being removed.
                    onItemClickListener.onItemClick(v, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    static class DeviceHolder extends RecyclerView.ViewHolder {
        final TextView nameText;
        final TextView clientText;

        DeviceHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.device_name_tv);
            clientText = itemView.findViewById(R.id.device_client_tv);
        }
    }
}
