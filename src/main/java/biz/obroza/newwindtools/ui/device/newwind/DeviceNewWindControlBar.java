/*
 * Shows five device control buttons and turns taps into one-byte commands published over MQTT for
 * one device. The apply and set methods take the device's reported state, swap button drawables
 * and store flags. The click handlers read those flags to pick which command to send, and to block
 * taps while disabled, busy or (for all buttons except the lock) kid-locked. sendCommand checks
 * the network, publishes on a new thread, and shows a toast on the main thread when publishing
 * fails. The flags, but not the drawables, are kept across state save and restore through
 * SavedState.
 */
package biz.obroza.newwindtools.ui.device.newwind;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import biz.obroza.newwindtools.R;
import biz.obroza.newwindtools.net.api.ServerApi;
import biz.obroza.newwindtools.model.mqtt.MqttNewWindDevicesStatus;
import biz.obroza.newwindtools.mqtt3.MqttCmdUtil;
import biz.obroza.newwindtools.mqtt3.MqttManager;
import biz.obroza.newwindtools.ui.MyApplication;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lichfaker.common.utils.NetworkUtils;
import com.lichfaker.common.utils.ToastUtils;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class DeviceNewWindControlBar extends FrameLayout {

    /**
     * The five buttons are bound by ButterKnife in initView.
     */
    @BindView(R.id.deviceControlSwitchBtn)
    AppCompatImageView controlSwitchIv;
    @BindView(R.id.deviceControlModeBtn)
    AppCompatImageView controlModeIv;
    @BindView(R.id.deviceControlSpeedBtn)
    AppCompatImageView controlSpeedIv;
    @BindView(R.id.deviceControlUvBtn)
    AppCompatImageView controlUvIv;
    @BindView(R.id.deviceControlKidLockBtn)
    AppCompatImageView controlKidLockIv;

    private String deviceId;

    /**
     * Gates every click. setControlEnabled changes only this flag, while enableControls and
     * disableControls also swap the drawables.
     */
    private boolean enabled;
    private boolean kidLock;
    /**
     * While this is set, the click handlers and sendCommand do nothing.
     */
    private boolean busy;
    /**
     * Mode and speed are stored as reported, and they decide which command the next tap sends.
     */
    public
    @MqttNewWindDevicesStatus.NewWindMode
    int mode;
    public
    @MqttNewWindDevicesStatus.NewWindSpeed
    int speed;
    /**
     * Last reported power and UV states; each of those clicks picks one of two commands by these
     * flags.
     */
    private boolean switchOn;
    private boolean uvOn;

    /**
     * Subscription of the latest send, kept so that a new send can release the previous one.
     */
    private Subscription pendingSend;

    public DeviceNewWindControlBar(Context context) {
        super(context);
        initView(null);
    }

    public DeviceNewWindControlBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    public DeviceNewWindControlBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DeviceNewWindControlBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(attrs);
    }

    /**
     * Inflates the layout into this FrameLayout and binds the five buttons. The bound fields are
     * null until this runs, which is why every constructor calls it.
     */
    private void initView(AttributeSet attrs) {
        setBackgroundColor(Color.TRANSPARENT);

        ButterKnife.bind(this,
                LayoutInflater.from(getContext()).inflate(R.layout.device_new_wind_control_bar_view, this, true));
    }

    /**
     * These setters return this to allow chained calls, and they store values without touching any
     * drawable.
     */
    public DeviceNewWindControlBar setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    public DeviceNewWindControlBar setControlEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    /**
     * Shows every button as disabled and blocks all clicks.
     */
    public void disableControls() {
        controlSwitchIv.setBackgroundResource(R.drawable.device_control_switch_dis);
        controlModeIv.setBackgroundResource(R.drawable.device_control_mode_dis);
        controlSpeedIv.setBackgroundResource(R.drawable.device_control_speed_dis);
        controlUvIv.setBackgroundResource(R.drawable.device_control_uv_dis);
        controlKidLockIv.setBackgroundResource(R.drawable.device_control_kid_lock_dis);
        enabled = false;
    }

    /**
     * Sends one command byte as a QoS 2 MQTT message to dev/down/control/ followed by the device
     * id. Does nothing while busy; with no network it shows a toast and returns without
     * publishing.
     */
    void sendCommand(final byte command) {
        if (!busy) {
            if (!NetworkUtils.isConnected(MyApplication.appContext)) {
                ToastUtils.show(MyApplication.appContext, R.string.net_unconnected);
                return;
            }

            // Passes the previous subscription to ServerApi.unsubscribeQuietly before replacing
            // it, so pendingSend refers to the newest send.
            ServerApi.unsubscribeQuietly(pendingSend);
            pendingSend = Observable.just(command)
                    .map(new Func1<Byte, Boolean>() {
                        @Override
                        public Boolean call(Byte command) {
                            // Runs on a new thread because of subscribeOn; the returned Boolean
                            // reports whether publish succeeded.
                            return MqttManager.getInstance().publish(
                                    "dev/down/control/" + deviceId,
                                    2,
                                    MqttCmdUtil.encodeCmd(command));
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.newThread())
                    .subscribe(new Action1<Boolean>() {
                        @Override
                        public void call(Boolean result) {
                            // Runs on the main thread because of observeOn, so the toast can be
                            // shown here. The message is chosen by cause: no network first, then
                            // MqttManager.ensureConnected returning false, and otherwise a server
                            // error.
                            if (!result) {
                                int msg;
                                if (!NetworkUtils.isConnected(MyApplication.appContext)) {
                                    msg = R.string.net_unconnected;
                                } else if (!MqttManager.getInstance().ensureConnected()) {
                                    msg = R.string.net_retry;
                                } else {
                                    msg = R.string.net_server_error;
                                }
                                ToastUtils.show(MyApplication.appContext, msg);
                            }
                        }
                    }, new Action1<Throwable>() {
                        // An error thrown during publish ends the send without any message.
                        @Override
                        public void call(Throwable throwable) {

                        }
                    });
        }
    }

    /**
     * Values 1 to 3 pick a drawable; any other value is still stored but leaves the current
     * drawable in place.
     */
    public void setMode(@MqttNewWindDevicesStatus.NewWindMode int mode) {
        if (mode == 1) {
            controlModeIv.setBackgroundResource(R.drawable.device_control_mode_clear);
        } else if (mode == 2) {
            controlModeIv.setBackgroundResource(R.drawable.device_control_mode_auto);
        } else if (mode == 3) {
            controlModeIv.setBackgroundResource(R.drawable.device_control_mode_new);
        }
        this.mode = mode;
    }

    public DeviceNewWindControlBar setKidLock(boolean kidLock) {
        this.kidLock = kidLock;
        return this;
    }

    /**
     * Restores normal drawables on all five buttons and allows clicks again.
     */
    public void enableControls() {
        controlSwitchIv.setBackgroundResource(R.drawable.device_control_switch_nor);
        controlModeIv.setBackgroundResource(R.drawable.device_control_mode_default);
        controlSpeedIv.setBackgroundResource(R.drawable.device_control_speed_default);
        controlUvIv.setBackgroundResource(R.drawable.device_control_uv_nor);
        controlKidLockIv.setBackgroundResource(R.drawable.device_control_kid_unlock);
        enabled = true;
    }

    /**
     * An unknown speed falls back to the default drawable; the value is stored in every case.
     */
    public void setSpeed(@MqttNewWindDevicesStatus.NewWindSpeed int speed) {
        if (speed == MqttNewWindDevicesStatus.NEWWIND_SPEED_LOW) {
            controlSpeedIv.setBackgroundResource(R.drawable.device_control_speed_low);
        } else if (speed == MqttNewWindDevicesStatus.NEWWIND_SPEED_MID) {
            controlSpeedIv.setBackgroundResource(R.drawable.device_control_speed_mid);
        } else if (speed == MqttNewWindDevicesStatus.NEWWIND_SPEED_HIGH) {
            controlSpeedIv.setBackgroundResource(R.drawable.device_control_speed_high);
        } else {
            controlSpeedIv.setBackgroundResource(R.drawable.device_control_speed_default);
        }

        this.speed = speed;
    }

    public DeviceNewWindControlBar setBusy(boolean busy) {
        this.busy = busy;
        return this;
    }

    /**
     * The lock button skips the kidLock check, so the lock can still be toggled while locked. It
     * sends 0x1b when kidLock is set and 0x1a otherwise.
     */
    @OnClick(R.id.deviceControlKidLockBtn)
    void clickLock() {
        if (enabled && !busy) {
            if (kidLock) {
                sendCommand((byte) 0x1b);
            } else {
                sendCommand((byte) 0x1a);
            }
        }
    }

    @OnClick(R.id.deviceControlModeBtn)
    void clickMode() {
        // Mode 1 sends 0x0f, mode 2 sends 0x10 and mode 3 sends 0x0e; any other mode sends 0x0f,
        // the same as mode 1.
        if (enabled && !busy && !kidLock) {
            // the command sent depends on the current mode
            if (mode == 1) {

                sendCommand((byte) 0x0f);
            } else if (mode == 2) {

                sendCommand((byte) 0x10);
            } else if (mode == 3) {

                sendCommand((byte) 0x0e);
            } else {
                sendCommand((byte) 0x0f);
            }
        }
    }

    @OnClick(R.id.deviceControlSpeedBtn)
    void clickSpeed() {
        // LOW sends 0x12, MID sends 0x13 and HIGH sends 0x11; any other speed sends 0x12, the same
        // as LOW.
        if (enabled && !busy && !kidLock) {
            // the command sent depends on the current speed
            if (speed == MqttNewWindDevicesStatus.NEWWIND_SPEED_LOW) {
                sendCommand((byte) 0x12);
            } else if (speed == MqttNewWindDevicesStatus.NEWWIND_SPEED_MID) {
                sendCommand((byte) 0x13);
            } else if (speed == MqttNewWindDevicesStatus.NEWWIND_SPEED_HIGH) {
                sendCommand((byte) 0x11);
            } else {
                sendCommand((byte) 0x12);
            }
        }
    }

    @OnClick(R.id.deviceControlSwitchBtn)
    void clickSwitch() {
        // Sends 0x02 when switchOn is set and 0x01 otherwise.
        if (enabled && !busy && !kidLock) {
            if (switchOn) {
                sendCommand((byte) 0x02);
            } else {
                sendCommand((byte) 0x01);
            }
        }
    }

    @OnClick(R.id.deviceControlUvBtn)
    void clickUv() {
        // Sends 0x0a when uvOn is set and 0x09 otherwise.
        if (enabled && !busy && !kidLock) {
            if (uvOn) {
                sendCommand((byte) 0x0a);
            } else {
                sendCommand((byte) 0x09);
            }
        }
    }

    /**
     * Locking shows the four other buttons as disabled. Unlocking changes only the lock icon, so
     * the other buttons keep their disabled drawables until an apply or enable call replaces them.
     */
    public void applyKidLock(boolean on) {
        if (on) {
            controlSwitchIv.setBackgroundResource(R.drawable.device_control_switch_dis);
            controlModeIv.setBackgroundResource(R.drawable.device_control_mode_dis);
            controlSpeedIv.setBackgroundResource(R.drawable.device_control_speed_dis);
            controlUvIv.setBackgroundResource(R.drawable.device_control_uv_dis);
            controlKidLockIv.setBackgroundResource(R.drawable.device_control_kid_lock);
        } else {
            controlKidLockIv.setBackgroundResource(R.drawable.device_control_kid_unlock);
        }
        this.kidLock = on;
    }

    /**
     * Off shows the four other buttons as disabled. On resets them to their default drawables,
     * overwriting whatever setMode, setSpeed, applyUvState and applyKidLock showed, so call those
     * after this method. Only drawables change here; clicks are gated by enabled, busy and
     * kidLock, not by switchOn.
     */
    public void applySwitchState(boolean on) {
        if (on) {
            controlSwitchIv.setBackgroundResource(R.drawable.device_control_switch_sel);

            controlModeIv.setBackgroundResource(R.drawable.device_control_mode_default);
            controlSpeedIv.setBackgroundResource(R.drawable.device_control_speed_default);
            controlUvIv.setBackgroundResource(R.drawable.device_control_uv_nor);
            controlKidLockIv.setBackgroundResource(R.drawable.device_control_kid_unlock);

        } else {
            controlSwitchIv.setBackgroundResource(R.drawable.device_control_switch_nor);

            controlModeIv.setBackgroundResource(R.drawable.device_control_mode_dis);
            controlSpeedIv.setBackgroundResource(R.drawable.device_control_speed_dis);
            controlUvIv.setBackgroundResource(R.drawable.device_control_uv_dis);
            controlKidLockIv.setBackgroundResource(R.drawable.device_control_kid_lock_dis);
        }

        this.switchOn = on;
    }

    public void applyUvState(boolean on) {
        if (on) {
            controlUvIv.setBackgroundResource(R.drawable.device_control_uv_sel);
        } else {
            controlUvIv.setBackgroundResource(R.drawable.device_control_uv_nor);

        }

        this.uvOn = on;
    }

    /**
     * The cast assumes the state came from onSaveInstanceState. Only the fields are restored; the
     * drawables keep what the layout shows until the apply and set methods run again.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        deviceId = ss.deviceId;
        enabled = ss.enabled;
        kidLock = ss.kidLock;
        busy = ss.busy;
        mode = ss.mode;
        speed = ss.speed;
        switchOn = ss.switchOn;
        uvOn = ss.uvOn;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);

        ss.deviceId = deviceId;
        ss.enabled = enabled;
        ss.kidLock = kidLock;
        ss.busy = busy;
        ss.mode = mode;
        ss.speed = speed;
        ss.switchOn = switchOn;
        ss.uvOn = uvOn;

        return ss;
    }

    /**
     * Parcelable holder for the bar's fields. The read order in the Parcel constructor must match
     * writeToParcel: the device id, five bytes for enabled, kidLock, busy, switchOn and uvOn, then
     * mode and speed as ints.
     */
    static class SavedState extends View.BaseSavedState {

        String deviceId;

        boolean enabled;
        boolean kidLock;
        boolean busy;
        @MqttNewWindDevicesStatus.NewWindMode
        int mode;
        @MqttNewWindDevicesStatus.NewWindSpeed
        int speed;
        boolean switchOn;
        boolean uvOn;

        /**
         * The framework uses CREATOR to rebuild this state from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        public SavedState(Parcel source) {
            super(source);

            if (source != null) {
                deviceId = source.readString();
                enabled = source.readByte() != 0;
                kidLock = source.readByte() != 0;
                busy = source.readByte() != 0;
                switchOn = source.readByte() != 0;
                uvOn = source.readByte() != 0;
                // Only the values 1, 2 and 3 are copied back; any other saved value leaves mode at
                // 0, and speed below works the same way.
                int savedMode = source.readInt();
                if (savedMode == 1) {
                    mode = 1;
                } else if (savedMode == 2) {
                    mode = 2;
                } else if (savedMode == 3) {
                    mode = 3;
                }

                int savedSpeed = source.readInt();
                if (savedSpeed == 1) {
                    speed = 1;
                } else if (savedSpeed == 2) {
                    speed = 2;
                } else if (savedSpeed == 3) {
                    speed = 3;
                }
            }
        }

        /**
         * Used when saving; onSaveInstanceState fills in the fields afterwards.
         */
        SavedState(Parcelable superState) {
            super(superState);
        }


        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);

            out.writeString(deviceId);
            // Each boolean is written as one byte, 1 for true and 0 for false, and any nonzero
            // byte reads back as true.
            out.writeByte((byte) (enabled ? 1 : 0));
            out.writeByte((byte) (kidLock ? 1 : 0));
            out.writeByte((byte) (busy ? 1 : 0));
            out.writeByte((byte) (switchOn ? 1 : 0));
            out.writeByte((byte) (uvOn ? 1 : 0));

            out.writeInt(mode);
            out.writeInt(speed);
        }
    }
}
