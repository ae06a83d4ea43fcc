package biz.obroza.newwindtools.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import biz.obroza.newwindtools.adapter2.ItemClickListener;
import biz.obroza.newwindtools.adapter2.ListSource;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter over a list of items. Rows are made by createViewHolder and filled by
 * convert. Positions handed to subclasses and listeners are data positions; a header, when
 * there is one, takes row 0. This base has no header or footer view.
 */
public abstract class ListAdapterBase<T> extends RecyclerView.Adapter<CommonViewHolder>
        implements ViewHolderDelegate<T, CommonViewHolder> {
    protected static final int HEADER_VIEW_TYPE = -256;
    protected static final int FOOTER_VIEW_TYPE = -257;

    protected List<T> dataList;
    protected int itemLayoutId;
    protected ListSource<T> listSource;
    private ItemClickListener itemClickListener;

    /**
     * A null list starts the adapter empty.
     */
    public ListAdapterBase(Context context, List<T> data, int itemLayoutId) {
        this.dataList = data != null ? data : new ArrayList<T>();
        this.itemLayoutId = itemLayoutId;
    }

    /**
     * With a ListSource, each item's view type comes from listSource.getItemViewType(position, item).
     */
    public ListAdapterBase(Context context, List<T> data, ListSource<T> listSource) {
        this.dataList = data != null ? data : new ArrayList<T>();
        this.listSource = listSource;
    }

    /**
     * Applies to rows created after the call, so set it before the list is shown. Rows get no
     * click listener while none is set.
     */
    public void setOnItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public T getItem(int position) {
        return dataList.get(position);
    }

    /**
     * The number of data items, without header or footer.
     */
    public int getCount() {
        return dataList.size();
    }

    public void notifyItemUpdated(int position) {
        notifyItemChanged(hasHeaderView() ? position + 1 : position);
    }

    @Override
    public int getItemCount() {
        return dataList.size() + (hasHeaderView() ? 1 : 0) + (hasFooterView() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (hasHeaderView() && position == 0) {
            return HEADER_VIEW_TYPE;
        }
        int dataPosition = hasHeaderView() ? position - 1 : position;
        if (dataPosition == dataList.size()) {
            return FOOTER_VIEW_TYPE;
        }
        return listSource != null ? listSource.getItemViewType(dataPosition, dataList.get(dataPosition)) : 0;
    }

    @Override
    public CommonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreateViewHolder(null, parent, viewType);
    }

    @Override
    public CommonViewHolder onCreateViewHolder(View realView, ViewGroup parent, int viewType) {
        final CommonViewHolder holder = createViewHolder(realView, parent, viewType);
        if (itemClickListener != null && viewType != HEADER_VIEW_TYPE && viewType != FOOTER_VIEW_TYPE) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = holder.getAdapterPosition();
                    itemClickListener.onItemClick(view, hasHeaderView() ? position - 1 : position,
                            holder.getItemViewType());
                }
            });
        }
        return holder;
    }

    /**
     * Inflates itemLayoutId for every view type.
     */
    public CommonViewHolder createViewHolder(View realView, ViewGroup parent, int viewType) {
        return CommonViewHolder.from(realView,
                LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(CommonViewHolder holder, int position) {
        int viewType = holder.getItemViewType();
        if (viewType == HEADER_VIEW_TYPE || viewType == FOOTER_VIEW_TYPE) {
            return;
        }
        int dataPosition = hasHeaderView() ? position - 1 : position;
        bindViewHolder(holder, dataPosition, viewType, dataList.get(dataPosition));
    }

    @Override
    public void bindViewHolder(CommonViewHolder holder, int position, int type, T data) {
        convert(holder, position, type, data);
    }

    /**
     * Fills one row. position is the item's index in dataList.
     */
    protected abstract void convert(CommonViewHolder holder, int position, int viewType, T item);

    protected boolean hasHeaderView() {
        return false;
    }

    protected View getHeaderView() {
        return null;
    }

    protected boolean hasFooterView() {
        return false;
    }

    protected View getFooterView() {
        return null;
    }

    protected boolean isEmpty() {
        return dataList.isEmpty();
    }

    /**
     * Called when the list has been emptied; the rows go away.
     */
    protected void onDataEmpty() {
        notifyDataSetChanged();
    }

    /**
     * positionStart is a row position, header included.
     */
    protected void onItemRangeInserted(int positionStart, int itemCount) {
        notifyItemRangeInserted(positionStart, itemCount);
    }

    /**
     * Called after every change to dataList, once the change has been reported; nothing more is
     * needed here.
     */
    protected void onDataChanged() {
    }
}
