package biz.obroza.newwindtools.adapter2;

public interface ListSource<T> {
    int getCount();

    /**
     * BaseListAdapter passes an item view type here and inflates the returned value as a layout
     * resource id.
     */
    int getViewType(int position);

    int update(int position, T data);
}
