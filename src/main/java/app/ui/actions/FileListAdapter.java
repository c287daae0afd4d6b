/*
 * Backs the file-select list. It holds the files shown, a per-file selection array and a count of
 * selected entries, all read and written under one lock, and it binds each file to a recycled row.
 * Display positions map to file indices through reversed: getItem, getItemId, isSelected and
 * setSelected translate a position before touching the lists, while getSelectedFiles walks raw
 * indices. getView chooses a folder icon by where the folder lies and a file icon by extension,
 * highlights up to two given files and colours selected rows.
 */
package app.ui.actions;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.rennevik.totalvario.ui.FileSelectActivity;

import app.math.VarioUtils;
import app.settings2.AppState;

import de.deacbwing.totalvario.beta.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

@SuppressWarnings("unused")
public class FileListAdapter extends BaseAdapter implements Filterable {

    public final int itemLayout;
    public final FileSelectActivity activity;
    /**
     * Parallel to extensions: iconIds[i] is the icon for names ending in extensions[i]. Only as
     * many pairs as the shorter array holds are ever consulted.
     */
    public final int[] iconIds;
    public final int defaultIcon;
    public final File highlightFile;
    public final File secondaryHighlightFile;
    public final String[] extensions;

    public final int folderAppIcon = R.drawable.ic_folder_app_108;
    public final int folderDataIcon = R.drawable.ic_folder_data_108;
    public final int folderIcon = R.drawable.ic_folder_108;
    public final int folderOtherIcon = R.drawable.ic_folder_other_108;
    public final int markedPlaceIcon = R.drawable.ic_places_marked_108;
    public boolean showSizes;
    /**
     * files, selection and selectedCount are used together under lock. selection is indexed by
     * position in files, not by display position.
     */
    public ArrayList<File> files = new ArrayList<File>();
    public boolean[] selection = new boolean[0];
    /**
     * setSelected and clearSelection keep this equal to the number of true entries in selection.
     */
    public int selectedCount = 0;
    public boolean reversed = false;
    public final Object lock = new Object();

    public FileListAdapter(FileSelectActivity activity,
                           int itemLayout,
                           int defaultIcon,
                           String[] extensions,
                           int[] iconIds,
                           File highlightFile,
                           File secondaryHighlightFile) {
        this.itemLayout = itemLayout;
        this.activity = activity;
        this.iconIds = iconIds;
        this.extensions = extensions;
        this.highlightFile = highlightFile;
        this.secondaryHighlightFile = secondaryHighlightFile;
        this.defaultIcon = defaultIcon;
    }

    /**
     * Filling rather than reallocating keeps the selection array's length, so it stays aligned
     * with files.
     */
    public void clearSelection() {
        synchronized (lock) {
            Arrays.fill(selection, false);
            selectedCount = 0;
        }
        notifyDataSetChanged();
    }

    public int getCount() {
        synchronized (lock) {
            return files.size();
        }
    }

    /**
     * The id is the underlying file index. For example, with 5 files reversed, display position 0
     * has id 4.
     */
    public long getItemId(int position) {
        synchronized (lock) {
            // optionally reverse item order
            return reversed ? files.size() - 1 - position : position;
        }
    }

    public Filter getFilter() {
        return null;
    }

    public File getItem(int position) {
        synchronized (lock) {
            // optionally reverse item order
            int index = reversed ? (files.size() - 1 - position) : position;
            return files.get(index);
        }
    }

    public int getSelectedCount() {
        synchronized (lock) {
            return selectedCount;
        }
    }

    /**
     * Walks selection in stored file order, so the result follows that order whatever reversed is.
     * Each entry is a new File built from the absolute path.
     */
    public ArrayList<File> getSelectedFiles() {
        synchronized (lock) {
            ArrayList<File> selFiles = new ArrayList<File>();
            for (int i = 0; i < selection.length; i++) {
                if (selection[i]) {
                    selFiles.add(new File(files.get(i).getAbsolutePath()));
                }
            }
            return selFiles;
        }
    }

    public boolean isSelected(int position) {
        synchronized (lock) {
            int index = reversed ?
                    (files.size() - 1 - position) : position;
            // An index past the end of selection reads as unselected instead of throwing.
            try {
                return selection[index];
            } catch (IndexOutOfBoundsException ex) {
                return false;
            }
        }
    }

    public void setSelected(int position, boolean selected) {
        // Translates the display position to a file index. For example, with 3 files reversed,
        // position 0 becomes index 2.
        if (reversed) position = files.size() - 1 - position;
        synchronized (lock) {
            try {
                // The count changes only when the flag actually flips, so selecting an already
                // selected item again leaves selectedCount unchanged.
                if (selected && !selection[position])
                    selectedCount++;
                else if (!selected && selection[position])
                    selectedCount--;
                selection[position] = selected;
            } catch (IndexOutOfBoundsException ex) {
                // ignore
            }
        }
        // Rebinding the rows lets getView redraw the selection background for the new state.
        notifyDataSetChanged();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // configure view
        FileViewHolder holder;
        View row = convertView;

        if (row == null) {
            //noinspection ConstantConditions
            LayoutInflater inflater = activity.getLayoutInflater();
            row = inflater.inflate(itemLayout, parent, false);
            holder = new FileViewHolder();
            holder.icon = (TextView) row.findViewById(R.id.iconImage);
            holder.title = (TextView) row.findViewById(R.id.txtTitle);
            holder.detail = (TextView) row.findViewById(R.id.txtDetail);
            row.setTag(holder);
        } else {
            holder = (FileViewHolder) row.getTag();
        }

        // determine item
        File file = getItem(position);
        // A null item returns the row as it was last bound.
        if (file == null) return row;

        // Texts and colours are reset on every bind, because a recycled row may still carry a
        // previous file's size or highlight colour.
        holder.title.setText("");
        holder.detail.setText("");
        holder.detail.setTextColor(
                activity.getResources().getColor(R.color.text_normalwhite));
        holder.title.setTextColor(
                activity.getResources().getColor(R.color.text_normalwhite));

        // retrieve contents and set up icons
        try {
            if (file.isDirectory()) {
                holder.title.setText(file.getName());
                int icon;
                // Folder icons are tested in priority order: the app's own folders, then the
                // listed well-known data folders, then anything below the app directory, and
                // otherwise a generic icon. The first test that matches wins.
                if (activity.getAppState().isInAppFolder(file)) {
                    icon = folderAppIcon;
                } else if (VarioUtils.isSameFile(file, AppState.xcSoarDir) ||
                        VarioUtils.isSameFile(file, AppState.lk8000Dir) ||
                        VarioUtils.isSameFile(file, AppState.xcTrackDir) ||
                        VarioUtils.isSameFile(file, AppState.documentsDir) ||
                        VarioUtils.isSameFile(file, AppState.downloadDir) ||
                        VarioUtils.isSameFile(file, AppState.downloadsDir)) {
                    icon = folderDataIcon;
                } else if (VarioUtils.isBelowDirectory(
                        activity.getAppState().getAppDir(), file)) {
                    icon = folderIcon;
                } else {
                    icon = folderOtherIcon;
                }
                // The icon is drawn as the left compound drawable of a TextView, not in an
                // ImageView.
                holder.icon.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
                holder.detail.setVisibility(View.GONE);
            } else {
                holder.title.setText(file.getName());
                if (showSizes) {
                    holder.detail.setText(VarioUtils.formatFileSize(file));
                    holder.detail.setVisibility(View.VISIBLE);
                } else {
                    holder.detail.setText("");
                    holder.detail.setVisibility(View.GONE);
                }
                int icon = 0;
                // Takes the icon of the first extension the name ends with. For example,
                // extensions {".igc", ".kml"} with an iconIds array of length 1 never reaches
                // ".kml", because the loop stops at i = 1.
                if (extensions != null && iconIds != null) {
                    for (int i = 0; i < extensions.length; i++) {
                        if (i >= iconIds.length) break;
                        // An empty extension is skipped, because every name ends with the empty
                        // string and it would match every file.
                        if (extensions[i].isEmpty()) continue;
                        if (!file.getName().endsWith(extensions[i])) continue;
                        icon = iconIds[i];
                        break;
                    }
                }
                // When no extension matches, or either array is null, the row falls back to
                // defaultIcon.
                if (icon != 0) {
                    holder.icon.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
                } else {
                    holder.icon.setCompoundDrawablesWithIntrinsicBounds(defaultIcon, 0, 0, 0);
                }
                // The primary highlight replaces the extension icon with the marked-place icon and
                // whitens the title. The secondary highlight below only whitens the title.
                if (highlightFile != null &&
                        VarioUtils.isSameFile(file, highlightFile)) {
                    holder.title.setTextColor(
                            activity.getResources().getColor(R.color.white));
                    holder.icon.setCompoundDrawablesWithIntrinsicBounds(markedPlaceIcon, 0, 0, 0);
                }
                if (secondaryHighlightFile != null &&
                        VarioUtils.isSameFile(file, secondaryHighlightFile)) {
                    holder.title.setTextColor(
                            activity.getResources().getColor(R.color.white));
                }
            }
            // configure background

            if (isSelected(position)) {
                // setBackgroundColor replaces the selector drawable, so every unselected row sets
                // the selector back.
                row.setBackgroundColor(activity.getResources().getColor(R.color.blue));
            } else {
                row.setBackgroundResource(R.drawable.list_item_selector);
            }
            row.setVisibility(View.VISIBLE);

        } catch (IOException ex) {
            // An IOException from any of the file checks hides the row rather than showing
            // half-filled contents.
            row.setVisibility(View.GONE);
        }
        return row;
    }

    public static class FileViewHolder {
        public TextView icon;
        public TextView title;
        public TextView detail;
    }
}
