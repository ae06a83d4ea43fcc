/*
 * Displays one device card: indoor and outdoor PM2.5 readings and descriptions, device location,
 * current mode text and a DeviceCycloneControlBar. updateView is the single entry point. It stores
 * the DeviceInfo, configures the control bar, sets the bar's power and mode from runStatusMap and
 * colours the readings through AirQualityUtil. For a real device, the first call also sends one
 * MQTT status request for this view instance. Any exception inside the update is logged and the
 * rest of the update is skipped.
 */
package biz.obroza.newwindtools.ui.device.cyclone;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import biz.obroza.newwindtools.R;
import biz.obroza.newwindtools.model.resp.device.DeviceInfo;
import biz.obroza.newwindtools.mqtt3.MqttManager;
import biz.obroza.newwindtools.utils.AirQualityUtil;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lichfaker.common.utils.LogUtils;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 旋风系列设备
 */
public class DeviceCycloneView extends FrameLayout {


    public DeviceCycloneView(Context context) {
        super(context);
        initView();
    }

    public DeviceCycloneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public DeviceCycloneView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @RequiresApi
    public DeviceCycloneView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }


    @BindView(R.id.deviceCyclonePm25CycloneView)
    Pm25CycloneView pm25CycloneView;

    @BindView(R.id.deviceModeTv)
    TextView deviceModeTv;

    @BindView(R.id.deviceLocLayout)
    View deviceLocLayout;
    @BindView(R.id.deviceLocTv)
    TextView deviceLocTv;
    @BindView(R.id.deviceLocRefreshIv)
    ImageView deviceLocRefreshIv;

    @BindView(R.id.device_detail_control_bar)
    DeviceCycloneControlBar deviceCycloneControlBar;


    @BindView(R.id.deviceCycloneItemInnerDescTv)
    TextView innerDescTv;

    @BindView(R.id.deviceCycloneItemInnerPmValTv)
    TextView innerPmValTv;

    @BindView(R.id.deviceCycloneItemOutDescTv)
    TextView outDescTv;

    @BindView(R.id.deviceCycloneItemOutPmValTv)
    TextView outPmvalTv;


    private DeviceInfo deviceInfo;
    /**
     * Becomes true after the first updateView and stays true, which limits the status request to
     * once per view instance.
     */
    AtomicBoolean bound = new AtomicBoolean(false);

    void initView() {
        // Inflated without a parent and then added, so this FrameLayout holds the layout's root as
        // its only child after ButterKnife binds the fields.
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.device_item_fragment, null, false);
        ButterKnife.bind(this, view);
        addView(view);
    }


    /**
     * A null DeviceInfo is ignored, and the current display stays as it is.
     */
    public void setDeviceInfo(DeviceInfo deviceInfo) {
        if (deviceInfo != null) {
            updateView(deviceInfo);
        }
    }

    public void updateView(DeviceInfo deviceInfo) {
        try {
            this.deviceInfo = deviceInfo;

            if (!this.deviceInfo.isMock) {
                // Mock devices never trigger a status request. Real devices trigger one only on
                // the first update.
                if (!bound.get()) {
                    MqttManager.getInstance().sendStatusRequest(this.deviceInfo.getMqttClientId());
                }
            }


            bound.set(true);

            // setMock comes first because setDeviceType, and the lock/unlock and select calls
            // below, all check the mock flag. Type 2 enables the UV select and deselect behaviour.
            this.deviceCycloneControlBar
                    .setMock(this.deviceInfo.isMock)
                    .setDeviceId(this.deviceInfo.getMqttClientId())
                    .setControllable(this.deviceInfo.isConnected())
                    .setOnline(this.deviceInfo.isConnected())
                    .setDeviceType(2);


            // Missing air data reads as 0 until the checks further down replace the text.
            int inner = this.deviceInfo.indoorAirMap == null ? 0 : this.deviceInfo.indoorAirMap.pm25;
            int outer = this.deviceInfo.outdoorAirMap == null ? 0 : this.deviceInfo.outdoorAirMap.pm25;

            int innerColor = AirQualityUtil.getPm25Color(inner);
            int outerColor = AirQualityUtil.getPm25Color(outer);

            deviceCycloneControlBar.setVisibility(View.VISIBLE);
            deviceLocLayout.setVisibility(View.VISIBLE);



            deviceLocTv.setText("设备所在地: " + this.deviceInfo.areaName);


            // No run status or no connection counts as offline: the indoor value becomes -1 and
            // the controls are locked.
            if (this.deviceInfo.runStatusMap == null || !this.deviceInfo.isConnected()) {
                inner = -1;
                innerColor = AirQualityUtil.getPm25Color(inner);
                deviceModeTv.setText("离线状态");
                deviceCycloneControlBar.lockControls();
            } else {
                // Unlocking leaves the bar powered off, so setPowered(true) must run before the
                // mode select calls, which require the switch to be selected.
                deviceCycloneControlBar.unlockControls();
                if (this.deviceInfo.runStatusMap.isRunning) {
                    deviceCycloneControlBar.setPowered(true);

                    // A model value not matched by any branch leaves no mode selected and keeps
                    // the previous mode text.
                    if (this.deviceInfo.runStatusMap.model == DeviceInfo.RunStatusMapBean.RUN_STATUS_MODEL_SLEEP) {
                        deviceCycloneControlBar.selectSleep();
                        deviceModeTv.setText("睡眠模式");
                    } else if (this.deviceInfo.runStatusMap.model == DeviceInfo.RunStatusMapBean.RUN_STATUS_MODEL_AUTO) {
                        deviceCycloneControlBar.selectAuto();
                        deviceModeTv.setText("自动模式");
                    } else if (this.deviceInfo.runStatusMap.model == DeviceInfo.RunStatusMapBean.RUN_STATUS_MODEL_POWER) {
                        deviceCycloneControlBar.selectStrong();
                        deviceModeTv.setText("强劲模式");
                    }

                    // UV is applied after the mode, because selecting sleep disables UV first.
                    if (this.deviceInfo.runStatusMap.uvRunning) {
                        deviceCycloneControlBar.selectUv();
                    } else {
                        deviceCycloneControlBar.deselectUv();
                    }
                } else {
                    deviceCycloneControlBar.setPowered(false);
                    deviceModeTv.setText("关机状态");
                }
            }


            // Outer is passed first, then inner, and offline passes -1 for inner.
            pm25CycloneView.setValues(outer, inner);


            // Covers both missing indoor data and the offline -1. The text is replaced with an
            // unknown label and a placeholder, coloured by the value's PM2.5 colour.
            if (this.deviceInfo.indoorAirMap == null || inner < 0) {
                innerDescTv.setText("室内未知");
                innerDescTv.setTextColor(innerColor);

                innerPmValTv.setText("--");
                innerPmValTv.setTextColor(innerColor);

            } else {
                innerDescTv.setText("室内" + AirQualityUtil.getPm25Desc(inner));
                innerDescTv.setTextColor(innerColor);

                innerPmValTv.setText(inner + "");
                innerPmValTv.setTextColor(innerColor);
            }


            // Only missing outdoor data triggers the unknown label. A real 0 reading is shown as
            // 0.
            if (this.deviceInfo.outdoorAirMap == null) {
                outDescTv.setText("室外未知");
                outDescTv.setTextColor(outerColor);

                outPmvalTv.setText("- -");
                outPmvalTv.setTextColor(outerColor);;

            } else {
                outDescTv.setText("室外" + AirQualityUtil.getPm25Desc(outer));
                outDescTv.setTextColor(outerColor);

                outPmvalTv.setText(outer + "");
                outPmvalTv.setTextColor(outerColor);;
            }



            // Runs last, so mock devices end with every button disabled whatever the steps above
            // enabled.
            if (this.deviceInfo.isMock) {
                deviceCycloneControlBar.disableAll();
            }
        } catch (Exception ex) {
            // Any failure, including a null field in DeviceInfo, stops the update partway, and
            // only the message is logged.
            LogUtils.e(ex.getMessage());
        }
    }


    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only the superclass state is restored. The card is redrawn only by a new updateView
        // call.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
    }


    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        return new SavedState(superState);
    }

    /**
     * Carries a DeviceInfo field through the parcel after the superclass state.
     */
    private static class SavedState extends BaseSavedState {

        DeviceInfo deviceInfo;

        SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel source) {
            super(source);
            // The class loader of DeviceInfo is passed so the nested Parcelable can be rebuilt.
            // This read must match the write order in writeToParcel.
            deviceInfo = source.readParcelable(DeviceInfo.class.getClassLoader());
        }


        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeParcelable(deviceInfo, flags);
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {

            public SavedState createFromParcel(Parcel in) {
                return fromParcel(in);
            }

            public SavedState[] newArray(int size) {
                return newArrayOf(size);
            }

            @NonNull
            SavedState[] newArrayOf(int size) {
                return new SavedState[size];
            }

            @NonNull
            SavedState fromParcel(Parcel in) {
                return new SavedState(in);
            }

        };


    }

}
