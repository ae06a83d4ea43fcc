/*
 * Contract for a type that creates holders of type VH and binds data T to them.
 */
package biz.obroza.newwindtools.adapter;

import android.view.View;
import android.view.ViewGroup;

interface ViewHolderDelegate<T, VH> {
    VH onCreateViewHolder(View view, ViewGroup parent, int viewType);
    void bindViewHolder(VH holder, int position, int type, T data);
}
