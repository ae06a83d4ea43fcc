/*
 * Shows the details of one device, found by its SN. onActivityCreated takes the SN from the
 * arguments or the saved state, shows the loading state and fetches the device with
 * ServerApi.scanDevice on an IO thread, handling the result on the main thread. A successful load
 * inflates one of two view stubs, depending on the device model. The fragment is registered on
 * EventBus, and connection and status events whose client id matches the loaded device update
 * deviceInfo and refresh the inflated view on the UI thread. Going back returns the SN as fragment
 * result 200. onDestroy unregisters, dismisses the dialogs and cancels the load.
 */
package biz.obroza.newwindtools.ui.device;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import biz.obroza.newwindtools.R;
import biz.obroza.newwindtools.net.api.ServerApi;
import biz.obroza.newwindtools.model.event.device.CycloneDeviceStatusChangeEvent;
import biz.obroza.newwindtools.model.event.device.DeviceNetChangeEvent;
import biz.obroza.newwindtools.model.event.device.NewWindDeviceStatusChangeEvent;
import biz.obroza.newwindtools.model.resp.RespBase;
import biz.obroza.newwindtools.model.resp.device.DeviceInfo;
import biz.obroza.newwindtools.ui.base.BaseFragment;
import biz.obroza.newwindtools.ui.device.cyclone.CycloneDialog;
import biz.obroza.newwindtools.ui.device.cyclone.DeviceCycloneView;
import biz.obroza.newwindtools.ui.device.newwind.DeviceNewWindView;
import biz.obroza.newwindtools.ui.device.newwind.ShowNewWindScreenDialog;
import biz.obroza.newwindtools.utils.ErrorUtils;

import butterknife.BindView;
import butterknife.OnClick;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class DeviceCheckDetailFragment extends BaseFragment {

      @BindView(R.id.deviceNameTv)
      TextView deviceNameTv;

      @BindView(R.id.contentRootLayout)
      View contentRootLayout;

      /**
       * Written in onSaveInstanceState under "ARGS_DEVICE_SN", so a recreated fragment reloads the
       * same device.
       */
      private String deviceSn;
      /**
       * Null until the first successful load. The event handlers and showScreen all check for null
       * before using it.
       */
      private DeviceInfo deviceInfo;

      /**
       * Only one of the two stubs is ever inflated, chosen in showDeviceDetail.
       */
      @BindView(R.id.deviceCycloneDetailStub)
      ViewStub cycloneViewStub;
      private DeviceCycloneView cycloneView;

      @BindView(R.id.deviceNewWindDetailStub)
      ViewStub newWindViewStub;
      private DeviceNewWindView newWindView;


      /**
       * Both dialogs are created on first use, reused after that, and dismissed in onDestroy.
       */
      private CycloneDialog cycloneScreenDialog;
      private ShowNewWindScreenDialog newWindScreenDialog;
      private Subscription loadSubscription;

      /**
       * The key must match the one read in onActivityCreated() and written in onSaveInstanceState().
       */
      public static DeviceCheckDetailFragment newInstance(String deviceSn) {
            DeviceCheckDetailFragment fragment = new DeviceCheckDetailFragment();
            Bundle args = new Bundle();
            args.putString("ARGS_DEVICE_SN", deviceSn);
            fragment.setArguments(args);
            return fragment;
      }

      @Override
      public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
      }

      @Override
      protected int getLayoutId() {
            return R.layout.device_check_detail_fragment;
      }

      @Override
      public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Must come before showLoading, which uses the loadingManager this sets up.
            initLoadingView(contentRootLayout);
            showLoading();
            // Any exception here, such as missing arguments, shows the error state and a toast
            // instead of loading.
            try {
                  if (savedInstanceState == null) {
                        deviceSn = getArguments().getString("ARGS_DEVICE_SN");
                  } else {
                        deviceSn = savedInstanceState.getString("ARGS_DEVICE_SN");
                  }
                  loadDeviceInfo();
            } catch (Exception e) {
                  showError();
                  showLongToast("数据有误");
            }
            // Registration happens even when the load fails. Events are ignored until deviceInfo
            // is set, and onDestroy unregisters.
            EventBus.getDefault().register(this);
      }

      private void loadDeviceInfo() {
            // Cancels an earlier load, such as one started before a retry, so only the latest
            // response is handled.
            ServerApi.unsubscribeQuietly(loadSubscription);
            loadSubscription = ServerApi.scanDevice(deviceSn)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<RespBase<DeviceInfo>>() {
                          @Override
                          public void call(RespBase<DeviceInfo> resp) {
                                // Code 0 means success. Anything else shows the server message and
                                // the retry view.
                                if (resp.code == 0) {
                                      deviceInfo = resp.data;
                                      showDeviceDetail();
                                      showContent();
                                } else {
                                      showLongToast(ErrorUtils.getErrorMessage(resp.msg, resp.code));
                                      showError();
                                }
                          }
                    }, new Action1<Throwable>() {
                          @Override
                          public void call(Throwable throwable) {
                                showLongToast(ErrorUtils.getErrorMessage(throwable));
                                showError();
                          }
                    });
      }

      /**
       * A ViewStub can be inflated only once, so a second successful load for the same view would
       * throw. Exactly one of cycloneView and newWindView is set. The event handlers pick between
       * them with the same isCycloneModel test, so they must stay in step with this branch.
       */
      private void showDeviceDetail() {
            deviceNameTv.setText(deviceInfo.nickName);
            if (deviceInfo.isCycloneModel()) {
                  cycloneView = (DeviceCycloneView) cycloneViewStub.inflate().findViewById(R.id.deviceItemLayout);
                  cycloneView.updateView(deviceInfo);
            } else {
                  newWindView = (DeviceNewWindView) newWindViewStub.inflate().findViewById(R.id.deviceItemLayout);
                  newWindView.updateView(deviceInfo, true);
            }
      }


      /**
       * Called from the retry button that BaseFragment binds. It shows the loading state again and
       * repeats the fetch.
       */
      @Override
      protected void onRetry() {
            showLoading();
            loadDeviceInfo();
      }

      @Subscribe
      public void deviceConnChange(DeviceNetChangeEvent event) {
            // Events are ignored before the device has loaded, when it has no client id, or when
            // the event belongs to another client.
            if (this.deviceInfo == null || this.deviceInfo.mqttClientId == null || !this.deviceInfo.mqttClientId.equals(event.clientId))
                  return;
            // Only devices with service type two use these events.
            if (deviceInfo.isServiceTypeTwo()) {
                  deviceInfo.setConnected(event.isConn);
                  // greenrobot EventBus delivers on the posting thread by default, so view updates
                  // are moved to the UI thread.
                  runOnUiThread(new Runnable() {
                                  @Override
                                  public void run() {
                                        if (deviceInfo.isCycloneModel()) {
                                              cycloneView.setDeviceInfo(deviceInfo);
                                        } else {
                                              newWindView.setDeviceInfo(deviceInfo);
                                        }
                                  }
                            }
                  );
            }
      }

      /**
       * Saves the SN under the same key that onActivityCreated reads back.
       */
      @Override
      public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putString("ARGS_DEVICE_SN", deviceSn);
      }

      @Subscribe
      public void getDeviceStatus(CycloneDeviceStatusChangeEvent event) {
            // The same filter as in deviceConnChange. Only the method that updates deviceInfo
            // differs.
            if (deviceInfo == null || deviceInfo.mqttClientId == null || !deviceInfo.mqttClientId.equals(event.clientId))
                  return;
            if (deviceInfo.isServiceTypeTwo()) {
                  // deviceInfo is updated on the delivering thread. Only the view refresh goes to
                  // the UI thread.
                  deviceInfo.updateFromDevicesStatus(event.status);
                  runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                    if (deviceInfo.isCycloneModel()) {
                                          cycloneView.setDeviceInfo(deviceInfo);
                                    } else {
                                          newWindView.setDeviceInfo(deviceInfo);
                                    }
                              }
                        }
                  );
            }
      }

      @Subscribe
      public void getNewWindDeviceStatus(NewWindDeviceStatusChangeEvent event) {
            if (deviceInfo == null || deviceInfo.mqttClientId == null || !deviceInfo.mqttClientId.equals(event.clientId))
                  return;
            if (deviceInfo.isServiceTypeTwo()) {
                  // New-wind status goes through updateFromNewWindStatus, but the refresh still
                  // picks the view with isCycloneModel.
                  deviceInfo.updateFromNewWindStatus(event.status);
                  runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                    if (deviceInfo.isCycloneModel()) {
                                          cycloneView.setDeviceInfo(deviceInfo);
                                    } else {
                                          newWindView.setDeviceInfo(deviceInfo);
                                    }
                              }
                        }
                  );
            }
      }

      @OnClick(R.id.backImg)
      void onBack() {
            goBack();
      }

      @OnClick(R.id.deviceShowScreenTv)
      void showScreen() {
            // Before the load finishes, the click does nothing.
            if (this.deviceInfo != null) {
                  if (deviceInfo.isCycloneModel()) {
                        if (cycloneScreenDialog == null) {
                              cycloneScreenDialog = new CycloneDialog(activity);
                        }
                        // The cyclone dialog is given the current filter remaining life each time
                        // it is shown.
                        cycloneScreenDialog.setValue(deviceInfo.getFilterRemainderLife()).show();
                  } else {
                        if (newWindScreenDialog == null) {
                              // The dialog is built once with the strainers at that moment.
                              // setStrainers below refreshes them on every later show.
                              newWindScreenDialog = ShowNewWindScreenDialog.newInstance(deviceInfo.sn,deviceInfo.strainers);
                        }
                        newWindScreenDialog.setStrainers(deviceInfo.strainers);
                        newWindScreenDialog.show(getChildFragmentManager(), "ShowNewWindScreenDialog");
                  }
            }
      }

      @Override
      public boolean onBackPressedSupport() {
            // The SN goes back to the previous fragment as result code 200, under the key
            // "deviceSn".
            Bundle bundle = new Bundle();
            bundle.putString("deviceSn", deviceSn);
            setFragmentResult(200, bundle);
            return super.onBackPressedSupport();
      }

      @Override
      public void onDestroy() {
            // Unregistered first, so no event handler runs while the dialogs and the load are torn
            // down.
            EventBus.getDefault().unregister(this);
            super.onDestroy();
            if (cycloneScreenDialog != null) {
                  cycloneScreenDialog.dismiss();
                  cycloneScreenDialog = null;
            }
            if (newWindScreenDialog != null) {
                  newWindScreenDialog.dismiss();
                  newWindScreenDialog = null;
            }
            ServerApi.unsubscribeQuietly(loadSubscription);
      }

}
