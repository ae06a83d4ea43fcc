/*
 * Copies the list fragment's refresh layout, list, toolbar and title view from the inflated layout
 * into the fragment's fields, and nulls them on `unbind`. It wires no click handlers. `unbind`
 * must be called once; a second call throws because `target` is already cleared.
 */
package biz.obroza.newwindtools.ui.school;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import biz.obroza.newwindtools.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class SchoolClassListFragment_ViewBinding<T extends SchoolClassListFragment> implements Unbinder {
  /**
   * Null once `unbind` has run.
   */
  protected T target;

  @UiThread
  public SchoolClassListFragment_ViewBinding(T target, View source) {
    // Every id looked up below must exist in `source`, or the lookup fails with the quoted field
    // name.
    this.target = target;

    target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.refreshLayout, "field 'refreshLayout'", SwipeRefreshLayout.class);
    target.listView = Utils.findRequiredViewAsType(source, R.id.listView, "field 'listView'", RecyclerView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.toolbar_title = Utils.findRequiredViewAsType(source, R.id.toolbar_title, "field 'toolbar_title'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Prevents clearing the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.refreshLayout = null;
    target.listView = null;
    target.toolbar = null;
    target.toolbar_title = null;

    // Cleared last, so a repeated `unbind` call hits the check above.
    this.target = null;
  }
}
