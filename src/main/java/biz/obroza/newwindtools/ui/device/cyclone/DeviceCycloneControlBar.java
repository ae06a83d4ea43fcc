/*
 * Shows five control buttons (auto, strong, sleep, UV and power switch) and sends device commands
 * when they are tapped. The owning view drives the button state through setPowered, the select
 * methods and lockControls/unlockControls, using selected for the current mode and enabled for
 * tappability. Taps go to ControlClickListener, which only publishes a command byte over MQTT on a
 * worker thread and never changes selection itself. The mock flag gates nearly everything, so
 * setMock must be called before the other setters and state methods. deviceType, deviceId and the
 * flags survive view state saving through SavedState, but button selection does not.
 */
package biz.obroza.newwindtools.ui.device.cyclone;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import biz.obroza.newwindtools.R;
import biz.obroza.newwindtools.mqtt3.MqttCmdUtil;
import biz.obroza.newwindtools.mqtt3.MqttManager;
import biz.obroza.newwindtools.net.api.ServerApi;
import biz.obroza.newwindtools.ui.MyApplication;

import butterknife.ButterKnife;

import com.lichfaker.common.utils.NetworkUtils;
import com.lichfaker.common.utils.ToastUtils;

import java.lang.ref.WeakReference;

import rx.functions.Action1;
import rx.functions.Func1;
import rx.Observable;
import rx.Subscription;

/**
 * 旋风系列的设备操作条
 *
 */
public class DeviceCycloneControlBar extends FrameLayout {

    public DeviceCycloneControlBar(Context context) {
        super(context);
        init(null);
    }

    public DeviceCycloneControlBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public DeviceCycloneControlBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DeviceCycloneControlBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }


    /**
     * Selected means the mode or power state is currently shown as active. Enabled means the
     * button responds visually to input.
     */
    AppCompatImageView autoBtn;
    AppCompatImageView strongBtn;
    AppCompatImageView sleepBtn;
    AppCompatImageView uvBtn;
    AppCompatImageView switchBtn;

    /**
     * A single listener is shared by all five buttons and tells them apart by view id.
     */
    ControlClickListener clickListener;

    private String deviceId;

    /**
     * controllable and mock together decide canControl. online is only stored and carried through
     * saved state.
     */
    private boolean controllable;
    private boolean online;
    private boolean mock;

    /**
     * The default of 1 turns selectUv and deselectUv into no-ops until setDeviceType gives another
     * value.
     */
    @DeviceType
    int deviceType = 1;


    private void init(AttributeSet attrs) {
        setBackgroundColor(Color.TRANSPARENT);

        // Inflated with attachToRoot true, so the layout's views become children of this bar and
        // are found through the returned root.
        final View inflate = LayoutInflater.from(getContext()).inflate(R.layout.device_control_bar_view, this, true);
        autoBtn = ButterKnife.findById(inflate, R.id.deviceControlAutoBtn);
        strongBtn = ButterKnife.findById(inflate, R.id.deviceControlStrongBtn);
        sleepBtn = ButterKnife.findById(inflate, R.id.deviceControlSleepBtn);
        uvBtn = ButterKnife.findById(inflate, R.id.deviceControlUvBtn);
        switchBtn = ButterKnife.findById(inflate, R.id.deviceControlSwitchBtn);

        clickListener = new ControlClickListener(this);
        autoBtn.setOnClickListener(clickListener);
        strongBtn.setOnClickListener(clickListener);
        sleepBtn.setOnClickListener(clickListener);

        uvBtn.setOnClickListener(clickListener);
        switchBtn.setOnClickListener(clickListener);
    }

    public DeviceCycloneControlBar setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    public DeviceCycloneControlBar setControllable(boolean controllable) {
        this.controllable = controllable;
        return this;
    }

    /**
     * Only the enabled state is cleared here, so any selection set earlier stays visible.
     */
    public void disableAll() {
        autoBtn.setEnabled(false);
        sleepBtn.setEnabled(false);
        switchBtn.setEnabled(false);
        uvBtn.setEnabled(false);
        strongBtn.setEnabled(false);
    }

    public DeviceCycloneControlBar setOnline(boolean online) {
        this.online = online;
        return this;
    }

    /**
     * The power switch is cleared only in mock mode, so for a real device the switch keeps showing
     * the power state across mode changes.
     */
    public void resetSelection() {
        autoBtn.setSelected(false);
        sleepBtn.setSelected(false);
        strongBtn.setSelected(false);
        if (mock) {
            switchBtn.setSelected(false);
        }
    }

    public DeviceCycloneControlBar setMock(boolean mock) {
        this.mock = mock;
        return this;
    }

    /**
     * This does nothing unless the bar is controllable, not mock and the switch is selected, so
     * setPowered(true) must come first. enableUv re-enables UV, which selectSleep may have
     * disabled.
     */
    public void selectAuto() {
        if (!autoBtn.isSelected() && canControl() && switchBtn.isSelected()) {
            resetSelection();
            enableUv();
            autoBtn.setSelected(true);
        }
    }

    public void selectStrong() {
        if (!strongBtn.isSelected() && canControl() && switchBtn.isSelected()) {
            resetSelection();
            enableUv();
            strongBtn.setSelected(true);
        }
    }


    /**
     * Runs resetSelection first, so any previously shown mode is cleared. The mode and UV buttons
     * become usable only when powered, and powering off also clears the UV selection.
     */
    public void setPowered(boolean powered) {
        resetSelection();
        switchBtn.setEnabled(true);
        switchBtn.setSelected(powered);

        autoBtn.setEnabled(powered);
        strongBtn.setEnabled(powered);
        sleepBtn.setEnabled(powered);
        uvBtn.setEnabled(powered);

        if (!powered) {
            deselectUv();
        }
    }


    /**
     * Unlike auto and strong, sleep disables the UV button and clears its selection.
     */
    public void selectSleep() {
        if (!sleepBtn.isSelected() && canControl() && switchBtn.isSelected()) {
            resetSelection();
            sleepBtn.setSelected(true);
            disableUv();
        }
    }


    /**
     * Only selects and never deselects. The guard means it fails silently when locked, in mock
     * mode or powered off.
     */
    public void selectUv() {
        if (deviceType != 1) {
            if (!uvBtn.isSelected() && canControl() && switchBtn.isSelected()) {
                uvBtn.setSelected(true);
            }
        }
    }

    public void deselectUv() {
        if (deviceType != 1) {
            if (uvBtn.isSelected()) {
                uvBtn.setSelected(false);
            }
        }
    }

    /**
     * The selection is cleared only when the button changes from disabled to enabled, so an
     * already-enabled UV button keeps its state.
     */
    public void enableUv() {
        if (!uvBtn.isEnabled()) {
            uvBtn.setEnabled(true);
            uvBtn.setSelected(false);
        }
    }

    public void disableUv() {
        if (uvBtn.isEnabled()) {
            uvBtn.setEnabled(false);
            uvBtn.setSelected(false);
        }
    }

    /**
     * The reset runs while controllable is still false, and the bar ends in a powered-off layout
     * until setPowered(true) is called. In mock mode nothing changes.
     */
    public void unlockControls() {
        if (!mock) {
            resetSelection();
            setPowered(false);
            controllable = true;
        }
    }


    /**
     * Clears controllable before resetting, so the select methods are refused from here on until
     * unlockControls.
     */
    public void lockControls() {
        if (!mock) {
            controllable = false;
            resetSelection();
            setPowered(false);
        }
    }

    /**
     * Mock mode never allows control, even if controllable was set true.
     */
    public boolean canControl() {
        return controllable && !mock;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Assumes the state came from onSaveInstanceState below. Button selection and enabled
        // states are not restored, so the owner has to push device state again.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        deviceType = savedState.deviceType;
        deviceId = savedState.deviceId;
        controllable = savedState.controllable;
        online = savedState.online;
        mock = savedState.mock;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState state = new SavedState(superState);

        state.deviceType = deviceType;
        state.deviceId = deviceId;
        state.controllable = controllable;
        state.online = online;
        state.mock = mock;

        return state;
    }

    /**
     * Outside mock mode, changing the type also clears the mode selection.
     */
    public void setDeviceType(@DeviceType int type) {
        this.deviceType = type;
        if (!mock) {
            resetSelection();
        }
    }

    /**
     * An empty annotation used only to tag the int fields and parameters that carry a device type.
     */
    @interface DeviceType {

    }


    /**
     * Maps a button tap to a command byte and publishes it for the owner's deviceId.
     */
    static class ControlClickListener implements View.OnClickListener {

        WeakReference<DeviceCycloneControlBar> ownerRef;
        DeviceCycloneControlBar owner;

        ControlClickListener(DeviceCycloneControlBar owner) {
            ownerRef = new WeakReference<>(owner);
            // The owner is taken from the weak reference once, and every later access goes through
            // this field.
            this.owner = ownerRef.get();
        }

        /**
         * The in-flight publish. It is unsubscribed before each new command, so only the latest
         * tap's result can raise a toast.
         */
        private Subscription pendingCall;

        /**
         * Mock devices send nothing. When the network check fails, a toast is shown and nothing is
         * published.
         */
        void sendCommand(byte command) {
            if (!owner.mock) {
                if (!NetworkUtils.isConnected(MyApplication.appContext)) {
                    ToastUtils.show(MyApplication.appContext, R.string.net_unconnected);
                } else {
                    ServerApi.unsubscribeQuietly(pendingCall);
                    // The map step that does the publish runs on a new thread from subscribeOn,
                    // and the result is delivered on the main thread so the toast can be shown.
                    pendingCall =  Observable.just(command).map(new Func1<Byte, Boolean>() {
                        @Override
                        public Boolean call(Byte aByte) {
                            return MqttManager.getInstance()
                                    .publish("dev/down/control/" + owner.deviceId, 2, MqttCmdUtil.encodeCmd(aByte));
                        }
                    }).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribeOn(rx.schedulers.Schedulers.newThread()).subscribe(new Action1<Boolean>() {
                        @Override
                        public void call(Boolean result) {
                            // A false result picks a message in order: network down, then MQTT
                            // reconnect failed, otherwise a server error.
                            if (!result) {
                                int messageRes;
                                if (!NetworkUtils.isConnected(MyApplication.appContext)) {
                                    messageRes = R.string.net_unconnected;
                                } else if (!MqttManager.getInstance().ensureConnected()) {
                                    messageRes = R.string.net_retry;
                                } else {
                                    messageRes = R.string.net_server_error;
                                }
                                ToastUtils.show(MyApplication.appContext, messageRes);
                            }
                        }
                    }, new Action1<Throwable>() {
                        // Errors from the publish chain are swallowed, so a thrown exception
                        // produces no message to the user.
                        @Override
                        public void call(Throwable throwable) {
                            // ignored
                        }
                    });
                }
            }
        }



        @Override
        public void onClick(View v) {
            // All taps are ignored unless canControl is true. The clicked button's own state is
            // not changed here.
            if (owner.canControl()) {
                final int id = v.getId();
                if (id == R.id.deviceControlSwitchBtn) {
                    // The switch sends 2 when it shows powered and 1 when it does not, using the
                    // displayed state at the moment of the tap.
                    if (v.isSelected()) {
                        sendCommand((byte) 2);
                    } else {
                        sendCommand((byte) 1);
                    }
                } else {
                    if (owner.switchBtn.isSelected()) {
                        //已打开
                        if (id == R.id.deviceControlUvBtn || !v.isSelected()) {
                            switch (id) {
                                case R.id.deviceControlAutoBtn:
                                    sendCommand((byte) 4);
                                    break;

                                case R.id.deviceControlSleepBtn:
                                    sendCommand((byte) 3);
                                    break;

                                case R.id.deviceControlUvBtn:
                                    // UV toggles on its displayed state: 10 when selected, 9 when
                                    // not.
                                    if (owner.uvBtn.isSelected()) {
                                        sendCommand((byte) 10);
                                    } else {
                                        sendCommand((byte) 9);
                                    }

                                    break;

                                case R.id.deviceControlStrongBtn:
                                    sendCommand((byte) 5);
                                    break;
                            }
                        }
                    }

                }
            }
        }
    }



    /**
     * Holds the bar's fields across view state save and restore.
     */
    static class SavedState extends BaseSavedState {
        int deviceType;
        String deviceId;
        boolean controllable;
        boolean online;
        boolean mock;

        SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel source) {
            super(source);

            // A null parcel leaves the fields at their defaults, with deviceType 0 rather than 1.
            if (source != null) {
                deviceType = source.readInt();
                deviceId = source.readString();
                controllable = source.readByte() != 0;
                online = source.readByte() != 0;
                mock = source.readByte() != 0;
            }
        }


        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // Writes must stay in the same order as the reads in the Parcel constructor. Booleans
            // travel as one byte each, where non-zero means true.
            out.writeInt(deviceType);
            out.writeString(deviceId);
            out.writeByte((byte) (controllable ? 1 : 0));
            out.writeByte((byte) (online ? 1 : 0));
            out.writeByte((byte) (mock ? 1 : 0));
        }

        /**
         * Required by the Parcelable contract. It rebuilds a SavedState through the Parcel
         * constructor.
         */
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
