/*
 * Shows a full-width dialog anchored to the bottom, with two tabs and a cancel button, and reports
 * tab taps to an optional TabClickListener. onCreateDialog sets up the window, binds the views
 * with ButterKnife and only then calls initListeners, because the listeners need the bound views.
 * A tab tap calls its listener method and then dismisses the dialog. Calling show on a fragment
 * that is already added dismisses it instead.
 */
package biz.obroza.newwindtools.ui.school;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import biz.obroza.newwindtools.R;

import butterknife.BindView;
import butterknife.ButterKnife;

public class DetailDialogFragment extends DialogFragment {
  @BindView(R.id.detailDialogSnTab) View detailDialogSnTab;
  @BindView(R.id.detailDialogAddTab) View detailDialogAddTab;
  @BindView(R.id.dialogCancel) View dialogCancel;
  /**
   * Read when a tab is tapped, not when the dialog is built, so a listener set after showing still
   * takes effect.
   */
  TabClickListener listener;

  private void initListeners() {
    dialogCancel.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        dismiss();
      }
    });

    // With no listener set, a tab tap does nothing at all, not even dismiss(). Cancel always calls dismiss().
    detailDialogSnTab.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (listener != null) {
          listener.onSnClick();
          dismiss();
        }
      }
    });

    detailDialogAddTab.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (listener != null) {
          listener.onAddClick();
          dismiss();
        }
      }
    });
  }

  @Override public void show(FragmentManager manager, String tag) {
    if (isAdded()) {
      // A second show therefore closes the dialog instead of adding the fragment twice; the
      // state-loss variant also works after state has been saved.
      dismissAllowingStateLoss();
    } else {
      super.show(manager, tag);
    }
  }

  public void setListener(TabClickListener listener) {
    this.listener = listener;
  }

  @NonNull @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
    final Dialog dialog = new Dialog(getActivity(), R.style.BottomDialog);

    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.getWindow().setWindowAnimations(R.style.animate_bottom_dialog);

    dialog.setContentView(R.layout.school_detail_dialog);

    dialog.setCanceledOnTouchOutside(true);

    final Window window = dialog.getWindow();
    WindowManager.LayoutParams params = window.getAttributes();
    params.gravity = Gravity.BOTTOM;
    params.width = WindowManager.LayoutParams.MATCH_PARENT;
    window.setAttributes(params);

    // Binding against the dialog finds views in the content view set above, so setContentView must
    // come before it.
    ButterKnife.bind(this, dialog);
    initListeners();

    return dialog;
  }

  public interface TabClickListener {
    void onSnClick();

    void onAddClick();
  }
}
