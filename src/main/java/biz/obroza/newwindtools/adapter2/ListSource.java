/*
 * Lets an adapter map each item to a view type and each type to a layout.
 */
package biz.obroza.newwindtools.adapter2;

public interface ListSource<T> {
    int getViewTypeCount();

    int getLayoutId(int viewType);

    int getItemViewType(int position, T data);
}
