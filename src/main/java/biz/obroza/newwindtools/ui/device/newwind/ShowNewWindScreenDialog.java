/*
 * Shows a dialog with one percentage label and progress bar per filter type, each giving how much
 * of that filter's life remains. newInstance puts the filter list and a device serial into the
 * arguments; onCreateDialog builds the window, binds the views, reloads both values from saved
 * state or arguments, and fills the rows through refreshScreens, percentOf, colorForPercent and
 * updateScreen. The carbon row stays hidden unless the list holds a carbon filter.
 * onSaveInstanceState writes the list and serial back so a recreated dialog shows the same data.
 */
package biz.obroza.newwindtools.ui.device.newwind;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import biz.obroza.newwindtools.R;
import biz.obroza.newwindtools.model.resp.device.DeviceInfo;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.ArrayList;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class ShowNewWindScreenDialog extends DialogFragment {

    /**
     * Each entry is matched to a row by modelCode; onCreateDialog reassigns this list.
     */
    ArrayList<DeviceInfo.StrainersBean> strainers;//滤网信息
    String deviceSn;

    @BindView(R.id.screenLowPercentValTv)
    TextView screenLowPercentValTv;
    @BindView(R.id.screenLowProgress)
    MaterialProgressBar screenLowProgress;

    @BindView(R.id.screenMidPercentValTv)
    TextView screenMidPercentValTv;
    @BindView(R.id.screenMidProgress)
    MaterialProgressBar screenMidProgress;

    @BindView(R.id.screenHighPercentValTv)
    TextView screenHighPercentValTv;
    @BindView(R.id.screenHighProgress)
    MaterialProgressBar screenHighProgress;

    @BindView(R.id.screenCarbonLayout)
    View screenCarbonLayout;
    @BindView(R.id.screenCarbonPercentValTv)
    TextView screenCarbonPercentValTv;
    @BindView(R.id.screenCarbonProgress)
    MaterialProgressBar screenCarbonProgress;

    @BindView(R.id.screenUvPercentValTv)
    TextView screenUvPercentValTv;
    @BindView(R.id.screenUvProgress)
    MaterialProgressBar screenUvProgress;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Acts as a toggle: when this fragment is already added, calling show again dismisses it
     * instead of adding it a second time.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        if (isAdded()) {
            dismissAllowingStateLoss();
        } else {
            super.show(manager, tag);
        }
    }

    /**
     * Data goes into fragment arguments, which the framework keeps when it recreates the fragment.
     */
    public static ShowNewWindScreenDialog newInstance(String deviceSn, ArrayList<DeviceInfo.StrainersBean> strainers) {
        ShowNewWindScreenDialog showNewWindScreenDialog = new ShowNewWindScreenDialog();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(INSTANCE_SCREENS, strainers);
        bundle.putString(INSTANCE_DEVICE_SN, deviceSn);
        showNewWindScreenDialog.setArguments(bundle);
        return showNewWindScreenDialog;
    }

    /**
     * Only assigns the field: no row is redrawn, and onCreateDialog overwrites it from saved state
     * or arguments when the dialog is built.
     */
    public void setStrainers(ArrayList<DeviceInfo.StrainersBean> strainers) {
        this.strainers = strainers;
    }

    /**
     * Hides the carbon row first so it shows only when a carbon filter is present; each percentage
     * is drawn against a fixed max of 100, and a null list or null entries leave rows as they are.
     */
    private void refreshScreens() {
        if (strainers != null) {
            screenCarbonLayout.setVisibility(View.GONE);
            for (DeviceInfo.StrainersBean strainer : strainers) {
                if (strainer != null) {
                    int percent = percentOf(strainer.remainLife, strainer.maxLife);
                    updateScreen(strainer.modelCode, percent, 100);
                }
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.device_show_new_wind_screen_dialog);
        dialog.setCanceledOnTouchOutside(false);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setBackgroundDrawable(null);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = getResources().getDimensionPixelOffset(R.dimen.x305);
        dialogWindow.setAttributes(lp);

        //绑定控件
        ButterKnife.bind(this, dialog);

        // Saved state is preferred over arguments so values from onSaveInstanceState survive
        // recreation; any exception, such as missing arguments, is swallowed and refreshScreens
        // uses whatever the fields then hold.
        try {
            if (savedInstanceState != null) {
                strainers = savedInstanceState.getParcelableArrayList(INSTANCE_SCREENS);
                deviceSn = savedInstanceState.getString(INSTANCE_DEVICE_SN);
            } else {
                strainers = getArguments().getParcelableArrayList(INSTANCE_SCREENS);
                deviceSn = getArguments().getString(INSTANCE_DEVICE_SN);
            }
        } catch (Exception ignore) {
        }
        refreshScreens();

        return dialog;
    }

    /**
     * Compares modelCode with each filter code from StrainersBean; a code matching none changes
     * nothing. The same color tints both label and bar.
     */
    private void updateScreen(String modelCode, int progress, int maxProgress) {
        int activeColor = colorForPercent(progress);

        if (DeviceInfo.StrainersBean.getLowStrainerCode().equals(modelCode)) {   //低效
            screenLowPercentValTv.setText(progress + "%");
            screenLowPercentValTv.setTextColor(activeColor);
            screenLowProgress.setMax(maxProgress);
            screenLowProgress.setProgress(progress);
            screenLowProgress.setProgressTintList(ColorStateList.valueOf(activeColor));

        } else if (DeviceInfo.StrainersBean.getMidStrainerCode().equals(modelCode)) {   //中效
            screenMidPercentValTv.setText(progress + "%");
            screenMidPercentValTv.setTextColor(activeColor);
            screenMidProgress.setMax(maxProgress);
            screenMidProgress.setProgress(progress);
            screenMidProgress.setProgressTintList(ColorStateList.valueOf(activeColor));


        } else if (DeviceInfo.StrainersBean.getHighStrainerCode().equals(modelCode)) {   //高效
            screenHighPercentValTv.setText(progress + "%");
            screenHighPercentValTv.setTextColor(activeColor);
            screenHighProgress.setMax(maxProgress);
            screenHighProgress.setProgress(progress);
            screenHighProgress.setProgressTintList(ColorStateList.valueOf(activeColor));

        } else if (DeviceInfo.StrainersBean.getCarbonStrainerCode().equals(modelCode)) {   //活性炭
            // Undoes the hide done in refreshScreens.
            screenCarbonLayout.setVisibility(View.VISIBLE);
            screenCarbonPercentValTv.setText(progress + "%");
            screenCarbonPercentValTv.setTextColor(activeColor);
            screenCarbonProgress.setMax(maxProgress);
            screenCarbonProgress.setProgress(progress);
            screenCarbonProgress.setProgressTintList(ColorStateList.valueOf(activeColor));

        } else if (DeviceInfo.StrainersBean.getUvStrainerCode().equals(modelCode)) {   //紫外线
            screenUvPercentValTv.setText(progress + "%");
            screenUvPercentValTv.setTextColor(activeColor);
            screenUvProgress.setMax(maxProgress);
            screenUvProgress.setProgress(progress);
            screenUvProgress.setProgressTintList(ColorStateList.valueOf(activeColor));
        }
    }

    @OnClick(R.id.deviceScreenDialogCloseIv)
    void clickClose() {
        // dismissAllowingStateLoss closes even after state has been saved, where a plain dismiss
        // would throw.
        dismissAllowingStateLoss();
    }

    /**
     * Rounds current / max to the nearest whole percent and caps it at 100; a max of zero or less
     * gives 0. Example: 37 of 120 gives 30.83 + 0.5 = 31.33, truncated to 31, and 130 of 120 gives
     * 108, capped to 100.
     */
    private int percentOf(int current, int max) {
        if (max <= 0) {
            return 0;
        } else {
            int val = (int) ((current * 1f / max) * 100 + 0.5f);
            if (val > 100) {
                val = 100;
            }
            return val;
        }
    }

    /**
     * Four bands with inclusive upper bounds 25, 50 and 75; 50 falls in the second band, 76 in the
     * last.
     */
    private int colorForPercent(int percent) {
        int color;
        if (percent <= 25) {
            color = Color.parseColor("#dd5044");

        } else if (percent <= 50) {
            color = Color.parseColor("#ff8900");

        } else if (percent <= 75) {
            color = Color.parseColor("#ffce44");

        } else {
            color = Color.parseColor("#00b052");
        }
        return color;
    }

    private final static String INSTANCE_SCREENS = "INSTANCE_SCREENS";
    private final static String INSTANCE_DEVICE_SN = "INSTANCE_DEVICE_SN";

    /**
     * Uses the same keys as the arguments, so onCreateDialog reads either source the same way.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(INSTANCE_SCREENS, strainers);
        outState.putString(INSTANCE_DEVICE_SN, deviceSn);
    }
}
