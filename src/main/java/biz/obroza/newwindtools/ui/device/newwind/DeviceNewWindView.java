/*
 * Shows one fresh-air device's state: indoor and outdoor PM2.5, CO2, humidity, temperature, mode
 * text and location, plus a control bar. Every constructor inflates the same layout and binds its
 * views. After that, updateView or setDeviceInfo pushes a DeviceInfo into those views. The first
 * call for a non-mock device also sends an MQTT status request. Each call then configures the
 * control bar and chooses between live readings and placeholders based on connection and run
 * state. Saved instance state wraps the superclass state in SavedState.
 */
package biz.obroza.newwindtools.ui.device.newwind;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import biz.obroza.newwindtools.R;
import biz.obroza.newwindtools.model.resp.device.DeviceInfo;
import biz.obroza.newwindtools.mqtt3.MqttManager;
import biz.obroza.newwindtools.utils.AirQualityUtil;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lichfaker.common.utils.LogUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public class DeviceNewWindView extends FrameLayout {
    @BindView(R.id.deviceNewWindPm25OuterView)
    Pm25NewWindView pm25OuterView;
    @BindView(R.id.deviceNewWindPm25InnerView)
    Pm25NewWindView pm25InnerView;
    @BindView(R.id.deviceModeTv)
    TextView deviceModeTv;
    @BindView(R.id.device_detail_control_bar)
    DeviceNewWindControlBar deviceCycloneControlBar;
    @BindView(R.id.deviceInnerPmValTv)
    TextView deviceInnerPmValTv;
    @BindView(R.id.deviceInnerPmTv)
    TextView deviceInnerPmTv;
    @BindView(R.id.deviceInnerPmDescTv)
    TextView deviceInnerPmDescTv;
    @BindView(R.id.deviceOuterPmValTv)
    TextView deviceOuterPmValTv;
    @BindView(R.id.deviceOuterPmTv)
    TextView deviceOuterPmTv;
    @BindView(R.id.deviceOuterPmDescTv)
    TextView deviceOuterPmDescTv;
    @BindView(R.id.deviceLocTv)
    TextView deviceLocTv;
    @BindView(R.id.deviceCo2ValTv)
    TextView deviceCo2ValTv;
    @BindView(R.id.deviceCo2DescTv)
    TextView deviceCo2DescTv;
    @BindView(R.id.deviceHumidityTv)
    TextView deviceHumidityTv;
    @BindView(R.id.deviceTemperatureTv)
    TextView deviceTemperatureTv;

    /**
     * Holds the info from the latest updateView call; every call replaces it, even a call with
     * null.
     */
    private DeviceInfo deviceInfo;

    /**
     * Limits the MQTT status request to one per view instance. It is set to true after the first
     * call even for a mock device, so if a real device is later shown in the same view, no request
     * is sent.
     */
    AtomicBoolean statusRequested = new AtomicBoolean(false);

    public DeviceNewWindView(Context context) {
        super(context);
        initView();
    }

    public DeviceNewWindView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public DeviceNewWindView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @RequiresApi
    public DeviceNewWindView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    void initView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.device_item_new_wind_fragment, null, false);
        ButterKnife.bind(this, view);
        addView(view);
    }

    /**
     * A null info never reaches updateView. Because showLoc is false, the location text and
     * control bar visibility stay as they were.
     */
    public void setDeviceInfo(DeviceInfo deviceInfo){
        if (deviceInfo != null) {
            updateView(deviceInfo,false);
        }
    }

    /**
     * All work runs inside one try block. Any exception, including the one a null info causes, is
     * logged and swallowed, so views updated before the failure keep their new values while later
     * views keep their old ones.
     */
    public void updateView(DeviceInfo info,boolean showLoc) {
        try {
            deviceInfo = info;

            if (!deviceInfo.isMock && !statusRequested.get())
                MqttManager.getInstance().sendStatusRequest(deviceInfo.getMqttClientId());

            statusRequested.set(true);

            // Sends the mock flag, MQTT client id, connection state and lock state to the bar on
            // every call, before the enableControls or disableControls call below.
            deviceCycloneControlBar.setBusy(deviceInfo.isMock)
                    .setDeviceId(deviceInfo.getMqttClientId())
                    .setControlEnabled(deviceInfo.isConnected())
                    .setKidLock(deviceInfo.isLocked());

            // A missing air map reads as 0: if indoorAirMap is null, both inPm and co2 are 0 and
            // are colored by whatever the utility returns for 0.
            int inPm = deviceInfo.indoorAirMap == null ? 0 : deviceInfo.indoorAirMap.pm25;
            int outPm = deviceInfo.outdoorAirMap == null ? 0 : deviceInfo.outdoorAirMap.pm25;
            int co2 = deviceInfo.indoorAirMap == null ? 0 : deviceInfo.indoorAirMap.co2;

            int inPmColor = AirQualityUtil.getPm25Color(inPm);
            int outPmColor = AirQualityUtil.getPm25Color(outPm);
            int co2Color = getResources().getColor(AirQualityUtil.getCo2ColorRes(co2));


            // Controls go live only when a run status exists and the device is connected.
            // Otherwise the offline branch runs, even if air readings are present.
            if (deviceInfo.runStatusMap != null && deviceInfo.isConnected()) {
                deviceCycloneControlBar.enableControls();

                // When the device is stopped, only the switch state and mode text change, so the
                // bar keeps the mode, speed, UV and lock it last showed.
                if (deviceInfo.runStatusMap.isRunning) {
                    deviceCycloneControlBar.applySwitchState(true);
                    deviceModeTv.setText(deviceInfo.runStatusMap.getModeName());
                    deviceCycloneControlBar.setMode(deviceInfo.runStatusMap.getNewWindMode());
                    deviceCycloneControlBar.setSpeed(deviceInfo.runStatusMap.getWindSpeedLevel());
                    deviceCycloneControlBar.applyUvState(deviceInfo.runStatusMap.uvRunning);
                    deviceCycloneControlBar.applyKidLock(deviceInfo.runStatusMap.childLock);
                } else {
                    deviceCycloneControlBar.applySwitchState(false);
                    deviceModeTv.setText("关机状态");
                }

            } else {
                deviceModeTv.setText("离线状态");

                // Setting inPm to -1 sends -1 to the inner gauge and routes the indoor text to the
                // placeholder branch below. The CO2 color is recomputed for 0 because co2 still
                // holds the reported value.
                inPm = -1;
                inPmColor = AirQualityUtil.getPm25Color(inPm);
                co2Color = getResources().getColor(AirQualityUtil.getCo2ColorRes(0));
                deviceCycloneControlBar.disableControls();
            }


            // outPm passes through unchanged even when the device is offline; only the indoor
            // reading is blanked.
            pm25OuterView.setPm25Val(outPm);
            pm25InnerView.setPm25Val(inPm);

            // Offline (-1) takes the placeholder path; a connected device reporting 0 PM2.5 shows
            // its readings.
            if (deviceInfo.indoorAirMap != null && (inPm >= 0)) {
                deviceInnerPmDescTv.setText(AirQualityUtil.getPm25Desc(inPm));
                deviceInnerPmDescTv.setTextColor(inPmColor);
                deviceInnerPmValTv.setText("" + inPm);
                deviceInnerPmValTv.setTextColor(inPmColor);
                deviceInnerPmTv.setTextColor(inPmColor);
                // Humidity, temperature and CO2 text come directly from indoorAirMap rather than
                // from the local co2, which holds the same value on this path.
                deviceHumidityTv.setText(deviceInfo.indoorAirMap.humidity + "%");
                deviceTemperatureTv.setText(deviceInfo.indoorAirMap.temperature + "℃");
                deviceCo2ValTv.setText(deviceInfo.indoorAirMap.co2 + "ppm");
                deviceCo2DescTv.setText(deviceInfo.indoorAirMap.getCo2Level());
                deviceCo2ValTv.setTextColor(co2Color);
                deviceCo2DescTv.setTextColor(co2Color);
            } else {
                deviceInnerPmDescTv.setText("未知");
                deviceInnerPmDescTv.setTextColor(inPmColor);
                deviceInnerPmValTv.setText("--");
                deviceInnerPmValTv.setTextColor(inPmColor);
                deviceInnerPmTv.setTextColor(inPmColor);
                deviceHumidityTv.setText("--");
                deviceTemperatureTv.setText("--");
                deviceCo2ValTv.setText("--");
                deviceCo2DescTv.setText("未知");
                deviceCo2ValTv.setTextColor(co2Color);
                deviceCo2DescTv.setTextColor(co2Color);

            }

            // The outdoor display depends only on whether outdoorAirMap exists, not on connection
            // or run state.
            if (deviceInfo.outdoorAirMap != null) {
                deviceOuterPmDescTv.setText(AirQualityUtil.getPm25Desc(outPm));
                deviceOuterPmDescTv.setTextColor(outPmColor);
                deviceOuterPmValTv.setText("" + outPm);
                deviceOuterPmValTv.setTextColor(outPmColor);
                deviceOuterPmTv.setTextColor(outPmColor);
            } else {
                deviceOuterPmDescTv.setText("未知");
                deviceOuterPmDescTv.setTextColor(outPmColor);
                deviceOuterPmValTv.setText("- -");
                deviceOuterPmValTv.setTextColor(outPmColor);
            }
            // This is the only place that sets the location label and control bar visibility, and
            // it runs only when showLoc is true.
            if (showLoc){
                deviceLocTv.setText("设备所在地: " + deviceInfo.areaName);
                deviceCycloneControlBar.setVisibility(VISIBLE);
            }

        }catch (Exception ex){
            LogUtils.e(ex.getMessage());
        }
    }


    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the state came from onSaveInstanceState below. Passing the unwrapped
        // super state lets FrameLayout restore its own part.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        return new SavedState(superState);
    }

    /**
     * The parcel layout is the superclass state followed by one parcelable DeviceInfo, so the
     * Parcel constructor must read fields in the same order that writeToParcel writes them.
     */
    private static class SavedState extends BaseSavedState {

        /**
         * createFromParcel and newArray delegate to the helpers, which rebuild a state through the
         * Parcel constructor or allocate an empty array of the given size.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createSavedState(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] createArray(int size) {
                        return new SavedState[size];
                    }

                    @Override
                    public SavedState createFromParcel(Parcel source) {
                        return createSavedState(source);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return createArray(size);
                    }
                };
        DeviceInfo deviceInfo;


        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel in) {
            super(in);
            deviceInfo = in.readParcelable(DeviceInfo.class.getClassLoader());
        }


        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeParcelable(deviceInfo, flags);
        }


    }
}
