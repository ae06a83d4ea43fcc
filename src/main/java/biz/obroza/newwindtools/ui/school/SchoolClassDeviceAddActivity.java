/*
 * Scans a code, takes the device serial that follows "?sn=", and asks the server to add that
 * device to a class. The class id is read from the intent extras in `onScanStarted`, so scan
 * results are expected only after that hook has run. On a zero response code it posts
 * `DeviceAddedEvent` so open lists reload, shows a toast and finishes; otherwise it shows a hint
 * dialog. At most one add request is in flight, held in `subscription`.
 */
package biz.obroza.newwindtools.ui.school;

import android.os.Bundle;
import android.support.annotation.NonNull;

import biz.obroza.newwindtools.R;
import biz.obroza.newwindtools.model.event.device.DeviceAddedEvent;
import biz.obroza.newwindtools.model.resp.RespBase;
import biz.obroza.newwindtools.net.api.ServerApi;
import biz.obroza.newwindtools.ui.base.BaseScanCodeActivity;
import biz.obroza.newwindtools.utils.ErrorUtils;

import org.greenrobot.eventbus.EventBus;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class SchoolClassDeviceAddActivity extends BaseScanCodeActivity {
    /** 班级id */
    private static final String ARGS_CLASS_ID = "ARGS_CLASS_ID";

    /**
     * Stays null if the intent has no extras, because the lookup failure in `onScanStarted` is
     * swallowed.
     */
    private String classId;
    private Subscription subscription;

    /**
     * Builds the extras Bundle that `onScanStarted` reads back; launchers pass it when opening
     * this activity.
     */
    public static Bundle newArgs(String classId) {
        Bundle args = new Bundle();
        args.putString(ARGS_CLASS_ID, classId);
        return args;
    }


    @Override
    protected void showScanResult(String result) {
        try {
            // Example: a result of "code?sn=AB12" gives an index of 4, and the substring starting
            // 4 characters later is "AB12". Everything after the marker is taken, so
            // "code?sn=AB12&x=1" yields "AB12&x=1".
            int index = result.indexOf("?sn=");
            if (index < 0) {
                showHintDialog("设备SN错误");
                return;
            }
            String deviceCode = result.substring(index + "?sn=".length(), result.length());
            // Cancels any earlier add before starting a new one, so two quick scans do not leave
            // two requests running.
            ServerApi.unsubscribeQuietly(subscription);
            subscription = ServerApi
                    .addDeviceToClass(classId, deviceCode)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<RespBase>() {
                        @Override
                        public void call(RespBase resp) {
                            // A code of 0 means success; any other code is shown as a message
                            // built from the server's `msg` and `code`.
                            if (resp.code == 0) {
                                EventBus.getDefault().post(new DeviceAddedEvent());
                                showToastLong("添加成功");
                                SchoolClassDeviceAddActivity.this.finish();
                            } else {
                                showHintDialog(ErrorUtils.getErrorMessage(resp.msg, resp.code));
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            showHintDialog(ErrorUtils.getErrorMessage(throwable));
                        }
                    });
        } catch (Exception e) {
            // Reached, for example, when `result` is null and `indexOf` throws; no request is
            // sent.
            showToastLong("数据有误");
        }
    }

    @Override
    protected void onScanStarted() {
        showHint(R.string.scan_code_device_hint_text);

        try {
            // `getExtras` can return null; the resulting exception is caught and `classId` is left
            // unset.
            Bundle extras = getIntent().getExtras();
            classId = extras.getString(ARGS_CLASS_ID);
        } catch (Exception e) {

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a pending add so its callbacks do not show dialogs or call `finish` on a
        // destroyed activity.
        ServerApi.unsubscribeQuietly(subscription);
    }

    @NonNull
    @Override
    protected String getTitleText() {
        return "添加设备";
    }
}
