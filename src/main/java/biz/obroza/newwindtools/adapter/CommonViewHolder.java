/*
 * Wraps one item view and finds its child views by id, caching each match so later binds skip
 * findViewById. The setters all resolve their target through findView and return the holder for
 * chaining.
 */
package biz.obroza.newwindtools.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

public class CommonViewHolder extends RecyclerView.ViewHolder {
    /**
     * Maps a view id to its found child view. Only non-null results are stored, so an id that is
     * missing is searched again on every call.
     */
    private SparseArray<View> views = new SparseArray<>();

    public CommonViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * With a null convertView it builds a holder and saves it as itemView's tag. Otherwise
     * itemView is ignored, and convertView's tag must already hold a CommonViewHolder or the cast
     * throws.
     */
    public static CommonViewHolder from(View convertView, View itemView) {
        CommonViewHolder holder;
        if (convertView == null) {
            holder = new CommonViewHolder(itemView);
            itemView.setTag(holder);
        } else {
            holder = (CommonViewHolder) convertView.getTag();
        }
        return holder;
    }

    /**
     * The id must exist in itemView: findView returns null for an unknown id, and the call on it
     * then throws NullPointerException.
     */
    public CommonViewHolder setClickListener(int resId, View.OnClickListener listener) {
        View view = findView(resId);
        view.setOnClickListener(listener);
        return this;
    }

    public CommonViewHolder setText(int resId, CharSequence text) {
        TextView tv = findView(resId);
        tv.setText(text);
        return this;
    }

    public CommonViewHolder setVisibility(int resId, int visibility) {
        View view = findView(resId);
        view.setVisibility(visibility);
        return this;
    }

    /**
     * The cast is unchecked, so asking for the wrong subtype throws ClassCastException at the
     * caller's assignment, not here.
     */
    @SuppressWarnings({"unchecked", "TypeParameterHidesVisibleType"})
    public <T extends View> T findView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = itemView.findViewById(viewId);
            if (view != null) {
                views.put(viewId, view);
            }
        }
        return (T) view;
    }


}
