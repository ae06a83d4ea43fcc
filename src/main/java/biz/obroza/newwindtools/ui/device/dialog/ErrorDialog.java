/*
 * Shows a dialog that cannot be cancelled, with an icon, a title and one confirm button. A tap on
 * the button calls the optional ConfirmListener and then dismisses the dialog, so that button is
 * the only way to close it. The setters return this so calls can be chained before show.
 */
package biz.obroza.newwindtools.ui.device.dialog;

import android.content.Context;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import biz.obroza.newwindtools.R;

public class ErrorDialog extends AppCompatDialog {

    Button confirmButton;

    ConfirmListener listener;

    ImageView iconView;
    TextView titleView;

    public ErrorDialog(Context context) {
        //设置无title的dialog
        super(context, R.style.NoTitleDialog);
        initView();
    }

    private void initView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.device_dialog_error_view, null);
        iconView = (ImageView) view.findViewById(R.id.dialog_icon);
        titleView = (TextView) view.findViewById(R.id.dialog_title);
        confirmButton = (Button) view.findViewById(R.id.dialogConfirmBtn);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is optional. The dialog is dismissed whether or not one is set.
                if (listener != null) {
                    listener.onConfirm(v);
                }
                dismiss();
            }
        });
        setContentView(view);
        // Back presses and outside touches are ignored, which leaves the confirm button as the
        // only way out.
        setCancelable(false);
    }

    public ErrorDialog setListener(ConfirmListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Safe to call before show, because the constructor has already bound titleView.
     */
    public ErrorDialog setTitleText(String title) {
        titleView.setText(title);
        return this;
    }

    @Override
    public void show() {
        super.show();
    }

    public interface ConfirmListener {
        void onConfirm(View clickView);
    }
}
