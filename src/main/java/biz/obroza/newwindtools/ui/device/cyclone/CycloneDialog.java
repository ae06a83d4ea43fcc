/*
 * Shows a dialog that cannot be cancelled and that displays a rounded percent level, which comes
 * from the raw value given to setValue. The circle view gets the level, and the colour it picks
 * for that level is reused for the number and its unit. The hide button dismisses the dialog.
 */
package biz.obroza.newwindtools.ui.device.cyclone;

import android.content.Context;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import biz.obroza.newwindtools.R;
import biz.obroza.newwindtools.ui.device.PercentUtils;

public class CycloneDialog extends AppCompatDialog {
    TextView nameTv;
    TextView leftTv, leftUnitTv;
    CycloneScreenCircleView circleView;

    int value;

    public CycloneDialog(Context context) {
        super(context, R.style.NoTitleDialog);
        initViews();
    }

    private void initViews() {
        View contentV = LayoutInflater.from(getContext()).inflate(R.layout.device_show_lw_dialog, null);
        nameTv = (TextView) contentV.findViewById(R.id.deviceNameTv);
        leftTv = (TextView) contentV.findViewById(R.id.deviceLeftTv);
        leftUnitTv = (TextView) contentV.findViewById(R.id.deviceLeftUnitTv);
        circleView = (CycloneScreenCircleView) contentV.findViewById(R.id.lwCircleView);
        contentV.findViewById(R.id.deviceHideBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        setContentView(contentV);
        // Back presses and touches outside do not close the dialog, so the hide button's dismiss
        // is the only way out.
        setCancelable(false);
    }

    /**
     * Returns the dialog so calls can be chained, as in setValue(v).show().
     */
    public CycloneDialog setValue(int v) {
        this.value = v;
        // Adding 0.5 before the int cast rounds a non-negative percent to the nearest whole
        // number, e.g. 42.6 becomes 43 and 42.4 becomes 42.
        int level = (int) (PercentUtils.toPercent(v) + 0.5f);
        circleView.setLevel(level);
        int color = circleView.colorForLevel(level);
        leftTv.setText("" + level);
        leftTv.setTextColor(color);
        leftUnitTv.setTextColor(color);
        return this;
    }

    @Override
    public void show() {
        super.show();
    }
}
