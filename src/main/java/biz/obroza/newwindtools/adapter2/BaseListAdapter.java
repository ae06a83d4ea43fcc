/*
 * Turns a list of items into row views and keeps that list in step with change notifications.
 * Header and footer views come from the base class; other rows are inflated from one layout, or
 * per view type through a ListSource when one is set. addAll, clear and replaceAll edit the
 * inherited dataList, then fire the inherited change hooks.
 */
package biz.obroza.newwindtools.adapter2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import biz.obroza.newwindtools.adapter.CommonViewHolder;
import biz.obroza.newwindtools.adapter.ListAdapterBase;

import java.util.List;

public abstract class BaseListAdapter<T> extends ListAdapterBase<T> {
    private LayoutInflater inflater;

    public BaseListAdapter(Context context, List data, int itemLayoutId) {
        super(context, data, itemLayoutId);
        inflater = LayoutInflater.from(context);
    }

    public BaseListAdapter(Context context, List data, ListSource source) {
        super(context, data, source);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public CommonViewHolder createViewHolder(View realView, ViewGroup parent, int viewType) {
        if (viewType == HEADER_VIEW_TYPE && hasHeaderView())
            return new CommonViewHolder(getHeaderView());

        if (viewType == FOOTER_VIEW_TYPE && hasFooterView())
            return new CommonViewHolder(getFooterView());

        if (null != listSource) {
            int realLayoutId = listSource.getLayoutId(viewType);
            return CommonViewHolder.from(realView, inflater.inflate(realLayoutId, parent, false));
        } else {
            return CommonViewHolder.from(realView, inflater.inflate(itemLayoutId, parent, false));
        }
    }

    public final void addAll(List<T> data) {
        // Null or empty input adds nothing and sends no change notification; onDataEmpty fires
        // only if isEmpty holds.
        if (null == data || data.size() == 0) {
            if (isEmpty())
                onDataEmpty();
            return;
        }
        int from = dataList.size();
        dataList.addAll(data);
        // With a header first, rows shift by one: 3 items plus a header put the new rows from
        // position 4.
        onItemRangeInserted(hasHeaderView() ? from + 1 : from, data.size());
        onDataChanged();
    }

    public final void clear() {
        dataList.clear();
        onDataEmpty();
        onDataChanged();
    }

    public final void replaceAll(List<T> data) {
        clear();
        addAll(data);
    }
}
