/*
 * Uses the device SN and strainer model code supplied as extras, takes the strainer SN from the
 * scanned text, and sends an unlock request for all three. The single subscription field ensures a
 * new scan cancels any request still pending, and onDestroy cancels it too. On a response with
 * code 0 it posts ScreenChangeResultEvent and finishes; any other code or an error shows a toast
 * and a hint dialog, and the activity stays open.
 */
package biz.obroza.newwindtools.ui.device;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import biz.obroza.newwindtools.R;
import biz.obroza.newwindtools.net.api.ServerApi;
import biz.obroza.newwindtools.model.event.device.ScreenChangeResultEvent;
import biz.obroza.newwindtools.model.req.device.ReqDeviceUnLock;
import biz.obroza.newwindtools.model.resp.RespBase;
import biz.obroza.newwindtools.ui.base.BaseScanCodeActivity;
import biz.obroza.newwindtools.utils.ErrorUtils;

import org.greenrobot.eventbus.EventBus;

import rx.Subscription;
import rx.functions.Action1;

/**
 * Reads the device SN and strainer model code from the intent extras, scans a strainer code, and
 * submits an unlock request for that pair.
 */
public class DeviceChangeLwActivity extends BaseScanCodeActivity {
      /**
       * Holds the request that is still pending, if any. It is cancelled before each new request
       * and in onDestroy.
       */
      private Subscription subscription;
      /**
       * Both are filled in onScanStarted from the extras written by buildArguments.
       */
      private String deviceSn;
      private String strainerModelCode;

      /**
       * The keys written here must match the ones read in onScanStarted.
       */
      public static Bundle buildArguments(String deviceSn, String strainerModelCode) {
            Bundle bundle = new Bundle();
            bundle.putString("PARAM_DEVICE_SN", deviceSn);
            bundle.putString("PARAM_DEVICE_MODE_CODE", strainerModelCode);
            return bundle;
      }

      @Override
      protected void showScanResult(String rawResult) {
            String strainerSn;
            try {
                  // Everything after the four-character marker becomes the strainer SN:
                  // "code?sn=F123" gives index 4, and the substring from 8 is "F123". Any text
                  // after the SN is kept as part of it.
                  int index = rawResult.indexOf("?sn=");
                  if (index < 0) {
                        showHintDialog("滤网SN错误");
                        return;
                  }
                  strainerSn = rawResult.substring(index + 4, rawResult.length());
            } catch (Exception e) {
                  showToastLong("数据有误");
                  return;
            }

            showProgress();
            ReqDeviceUnLock unLock = new ReqDeviceUnLock(deviceSn, strainerSn, strainerModelCode);
            // Cancels any earlier request so that two scans cannot both deliver results.
            ServerApi.unsubscribeQuietly(subscription);
            subscription = ServerApi.unlockStrainer(unLock,
                    new Action1<RespBase>() {
                          @Override
                          public void call(RespBase resp) {
                                // Code 0 means success. Any other code shows the server message
                                // through ErrorUtils.
                                if (resp.code == 0) {
                                      showToast("更换成功");
                                      // The event carries the device SN and model code, not the
                                      // scanned strainer SN.
                                      EventBus.getDefault().post(new ScreenChangeResultEvent(deviceSn, strainerModelCode));
                                      hideProgress();
                                      finish();
                                } else {
                                      showToastLong(ErrorUtils.getErrorMessage(resp.msg, resp.code));
                                      hideProgress();
                                      showHintDialog("更换滤网失败");
                                }
                          }
                    }
                    , new Action1<Throwable>() {
                          @Override
                          public void call(Throwable throwable) {
                                showToast(ErrorUtils.getErrorMessage(throwable));
                                hideProgress();
                                showHintDialog("更换滤网失败");
                          }
                    }
            );
      }

      @Override
      protected void onScanStarted() {
            // Missing extras raise a NullPointerException, and a null SN is rejected explicitly.
            // Both end in the same toast and finish. A null model code is not checked.
            Intent intent = getIntent();
            try {
                  Bundle extras = intent.getExtras();
                  deviceSn = extras.getString("PARAM_DEVICE_SN");
                  strainerModelCode = extras.getString("PARAM_DEVICE_MODE_CODE");
                  showHint(R.string.scan_code_lv_hint_text);
                  if (deviceSn == null) throw new IllegalArgumentException();
            } catch (Exception e) {
                  showToast("数据有误");
                  finish();
            }
      }

      @Override
      @NonNull
      protected String getTitleText() {
            return "更换滤网";
      }

      @Override
      protected void onDestroy() {
            super.onDestroy();
            // Stops a pending request from calling back into a destroyed activity.
            ServerApi.unsubscribeQuietly(subscription);
      }
}
