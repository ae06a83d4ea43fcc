/*
 * Callback for a tapped list row, given its view, position and view type.
 */
package biz.obroza.newwindtools.adapter2;

import android.view.View;

public interface ItemClickListener {
    void onItemClick(View view, int position, int itemViewType);
}
