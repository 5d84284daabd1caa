/*
 * Keeps the folder rows apart from the set of checked paths, so the folder list can be swapped by
 * setData while the checks survive. Each selection method edits checkedPaths and then asks the
 * RecyclerView to rebind, and onBindViewHolder derives the checkmark and the spoken description
 * from isChecked. getAbandonFolder walks the current folder list, not checkedPaths, so a checked
 * path with no folder in the list is kept but not returned.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lzy.imagepicker.bean.ImageFolder;
import com.lzy.imagepicker.bean.ImageFolderAbandon;
import com.melvivo.baimiao.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of image folders (name, image count, path) with a checkmark on the checked ones. The launch
 * setting checks one folder (resetSelection + setSelection, setAbandonFolders for the stored one);
 * the abandoned-folder setting checks any number (toggleFolder, selectAll, setAbandonFolders) and
 * reads them back with getAbandonFolder. Folders are matched by path, so a checked folder stays
 * checked when the list is reloaded. Taps are handled by the list's own item click listener.
 */
public class ImageFolderAdapter extends RecyclerView.Adapter<ImageFolderAdapter.FolderHolder> {

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Never null: the constructor and setData both put an empty list in place of null, so
     * getItemCount and the loops need no null check.
     */
    private List<ImageFolder> folders;
    /**
     * Holds paths rather than ImageFolder objects, because a reloaded list brings new objects for
     * the same folders.
     */
    private final List<String> checkedPaths = new ArrayList<>();

    public ImageFolderAdapter(Context context, List<ImageFolder> folders) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.folders = folders == null ? new ArrayList<ImageFolder>() : folders;
    }

    public void setData(List<ImageFolder> folders) {
        this.folders = folders == null ? new ArrayList<ImageFolder>() : folders;
        notifyDataSetChanged();
    }

    /**
     * Checks the folders held in the given set (null checks nothing).
     */
    public void setAbandonFolders(ImageFolderAbandon abandon) {
        // Replaces the checks rather than merging them, so earlier checks are dropped even when
        // abandon is null.
        checkedPaths.clear();
        if (abandon != null) {
            for (ImageFolder folder : abandon.getImageFolders()) {
                // Null folders and null paths are skipped, and a path listed twice is stored once.
                if (folder != null && folder.path != null && !checkedPaths.contains(folder.path)) {
                    checkedPaths.add(folder.path);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * The checked folders of the current list, in list order.
     */
    public ImageFolderAbandon getAbandonFolder() {
        List<ImageFolder> checked = new ArrayList<>();
        // List order decides the result order; with nothing checked, the returned set holds an
        // empty list.
        for (ImageFolder folder : folders) {
            if (isChecked(folder)) {
                checked.add(folder);
            }
        }
        ImageFolderAbandon abandon = new ImageFolderAbandon();
        abandon.setImageFolders(checked);
        return abandon;
    }

    public void toggleFolder(int position) {
        // Out-of-range positions, including -1, are ignored without a rebind.
        if (position < 0 || position >= folders.size()) {
            return;
        }
        // The path may be null; it is still added or removed, but isChecked treats a null path as
        // unchecked, so that row never shows a checkmark.
        String path = folders.get(position).path;
        if (checkedPaths.contains(path)) {
            checkedPaths.remove(path);
        } else {
            checkedPaths.add(path);
        }
        // Only this row is rebound, since a toggle changes one entry.
        notifyItemChanged(position);
    }

    public void selectAll() {
        // Clearing first drops checks on paths that are not in the current list; folders with a
        // null path stay unchecked.
        checkedPaths.clear();
        for (ImageFolder folder : folders) {
            if (folder.path != null) {
                checkedPaths.add(folder.path);
            }
        }
        notifyDataSetChanged();
    }

    public void resetSelection() {
        // setSelection only adds, so single-choice use needs this call first to drop the previous
        // check.
        checkedPaths.clear();
        notifyDataSetChanged();
    }

    public void setSelection(int position) {
        if (position < 0 || position >= folders.size()) {
            return;
        }
        // A row that is already checked stays checked and is only rebound.
        if (!checkedPaths.contains(folders.get(position).path)) {
            checkedPaths.add(folders.get(position).path);
        }
        notifyItemChanged(position);
    }

    private boolean isChecked(ImageFolder folder) {
        return folder.path != null && checkedPaths.contains(folder.path);
    }

    @NonNull
    @Override
    public FolderHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new FolderHolder(inflater.inflate(R.layout.ui_image_folder_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull FolderHolder holder, int position) {
        ImageFolder folder = folders.get(position);
        boolean checked = isChecked(folder);
        holder.nameText.setText(folder.name);
        // Null images count as 0, and a zero count hides the count text instead of showing 0.
        int count = folder.images == null ? 0 : folder.images.size();
        holder.countText.setText(context.getString(R.string.folder_image_count, count));
        holder.countText.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        holder.pathText.setText(folder.path);
        // INVISIBLE rather than GONE keeps the row layout the same whether or not it is checked.
        holder.checkImage.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
        // The selected or unselected format string takes the folder name, so screen readers
        // announce the check state.
        holder.itemView.setContentDescription(String.format(context.getString(checked ? R.string.talkback_string_selected : R.string.talkback_string_unselected), folder.name));
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    static class FolderHolder extends RecyclerView.ViewHolder {
        final TextView nameText;
        final TextView countText;
        final TextView pathText;
        final ImageView checkImage;

        FolderHolder(View itemView) {
            super(itemView);
            // Views are looked up once per holder, so binding does no view lookups.
            nameText = itemView.findViewById(R.id.folder_name_tv);
            countText = itemView.findViewById(R.id.folder_count_tv);
            pathText = itemView.findViewById(R.id.folder_path_tv);
            checkImage = itemView.findViewById(R.id.folder_check_iv);
        }
    }
}
