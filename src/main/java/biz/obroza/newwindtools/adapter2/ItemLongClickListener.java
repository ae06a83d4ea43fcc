/*
 * Callback for a long-pressed list row, given its view, position and view type.
 */
package biz.obroza.newwindtools.adapter2;

import android.view.View;

public interface ItemLongClickListener {
    void onItemLongClick(View view, int position, int itemViewType);
}
