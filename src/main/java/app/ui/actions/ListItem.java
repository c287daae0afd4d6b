/*
 * Immutable row data for ItemListAdapter: a title, a detail line, and a flag that colours the
 * title light blue.
 */
package app.ui.actions;

public class ListItem {

    public final String detail;
    public final String title;
    public final boolean highlighted;

    public ListItem(String title, String detail, boolean highlighted) {
        this.title = title;
        this.detail = detail;
        this.highlighted = highlighted;
    }
}
