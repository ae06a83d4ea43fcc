package biz.obroza.newwindtools.ui.school;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.n;
import android.support.v4.app.r;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import biz.obroza.newwindtools.R;

import butterknife.BindView;
import butterknife.ButterKnife;

/**
 * Bottom dialog with two tabs. The choice is reported through TabClickListener.
 */
public class DetailDialogFragment extends n {
  @BindView(R.id.detailDialogSnTab) View detailDialogSnTab;
  @BindView(R.id.detailDialogAddTab) View detailDialogAddTab;
  @BindView(R.id.dialogCancel) View dialogCancel;
  TabClickListener listener;

  private void initListeners() {
    dialogCancel.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        a();
      }
    });

    // With no listener set, a tab tap does nothing at all, not even a(). Cancel always calls a().
    detailDialogSnTab.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (listener != null) {
          listener.onSnClick();
          a();
        }
      }
    });

    detailDialogAddTab.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (listener != null) {
          listener.onAddClick();
          a();
        }
      }
    });
  }

  @Override public void a(r manager, String tag) {
    if (p()) {
      b();
    } else {
      super.a(manager, tag);
    }
  }

  public void setListener(TabClickListener listener) {
    this.listener = listener;
  }

  /**
   * Full-width dialog at the bottom, closed by an outside touch.
   */
  @NonNull @Override public Dialog c(Bundle savedInstanceState) {
    final Dialog dialog = new Dialog(k(), R.style.BottomDialog);

    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.getWindow().setWindowAnimations(R.style.animate_bottom_dialog);

    dialog.setContentView(R.layout.school_detail_dialog);

    dialog.setCanceledOnTouchOutside(true);

    final Window window = dialog.getWindow();
    WindowManager.LayoutParams params = window.getAttributes();
    params.gravity = Gravity.BOTTOM;
    params.width = WindowManager.LayoutParams.MATCH_PARENT;
    window.setAttributes(params);

    // Binding must come before initListeners, which sets listeners on the bound views.
    ButterKnife.bind(this, dialog);
    initListeners();

    return dialog;
  }

  public interface TabClickListener {
    void onSnClick();

    void onAddClick();
  }
}
