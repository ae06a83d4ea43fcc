/*
 * Scans a device code and takes everything after "?sn=" as the device SN, for example "code?sn=D7"
 * gives "D7". It then posts DeviceCheckScanEvent and finishes. Text without the marker, or an
 * exception such as a null result, shows a hint dialog and keeps the activity open.
 */
package biz.obroza.newwindtools.ui.device;

import android.support.annotation.NonNull;

import biz.obroza.newwindtools.R;
import biz.obroza.newwindtools.model.event.device.DeviceCheckScanEvent;
import biz.obroza.newwindtools.ui.base.BaseScanCodeActivity;

import org.greenrobot.eventbus.EventBus;

public class DeviceCheckScanActivity extends BaseScanCodeActivity {

      @Override
      protected void showScanResult(String rawResult) {
            try {
                  int index = rawResult.indexOf("?sn=");
                  if (index < 0) {
                        showHintDialog("设备SN错误");
                        return;
                  }
                  String deviceSn = rawResult.substring(index + 4, rawResult.length());
                  EventBus.getDefault().post(new DeviceCheckScanEvent(deviceSn));
                  finish();
            } catch (Exception e) {
                  showHintDialog("数据有误");
                  showToastLong("数据有误");
            }

      }

      @Override
      protected void onScanStarted() {
            showHint(R.string.scan_code_device_hint_text);
      }

      @Override
      @NonNull
      protected String getTitleText() {
            return "扫码检测";
      }
}
