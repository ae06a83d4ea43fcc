/*
 * Shows one school class: a header panel with the indoor air readings of one chosen device, and a
 * list of all the class's devices with their run state, filter life, filter-change buttons and
 * swipe delete. The class id and name come from the creation arguments or the saved state.
 * loadClassDetail fetches the class, picks the header device, fills the list and then sends each
 * device a status request over MQTT. Connection and status events update the matching list item on
 * a worker thread, then refresh its row on the main thread, and also the header panel when the
 * event is for the header device. Device-added and screen-change events trigger a full reload,
 * including the device-added event posted after a successful delete.
 */
package biz.obroza.newwindtools.ui.school;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import biz.obroza.newwindtools.R;
import biz.obroza.newwindtools.adapter2.BaseListAdapter;
import biz.obroza.newwindtools.adapter.CommonViewHolder;
import biz.obroza.newwindtools.net.api.ServerApi;
import biz.obroza.newwindtools.model.event.device.CycloneDeviceStatusChangeEvent;
import biz.obroza.newwindtools.model.event.device.DeviceAddedEvent;
import biz.obroza.newwindtools.model.event.device.DeviceNetChangeEvent;
import biz.obroza.newwindtools.model.event.device.NewWindDeviceStatusChangeEvent;
import biz.obroza.newwindtools.model.event.device.ScreenChangeResultEvent;
import biz.obroza.newwindtools.model.resp.RespBase;
import biz.obroza.newwindtools.model.resp.device.DeviceInfo;
import biz.obroza.newwindtools.model.resp.school.RespClassDetail;
import biz.obroza.newwindtools.mqtt3.MqttManager;
import biz.obroza.newwindtools.ui.base.BaseFragment;
import biz.obroza.newwindtools.ui.device.DeviceChangeLwActivity;
import biz.obroza.newwindtools.ui.device.PercentUtils;
import biz.obroza.newwindtools.ui.device.newwind.Co2NewWindView;
import biz.obroza.newwindtools.ui.device.newwind.Pm25NewWindView;
import biz.obroza.newwindtools.utils.AirQualityUtil;
import biz.obroza.newwindtools.utils.ErrorUtils;
import biz.obroza.newwindtools.view.SlideDeleteLayout;
import biz.obroza.newwindtools.view.decoration.DividerDecoration;

import butterknife.BindView;
import butterknife.OnClick;

import com.lichfaker.common.utils.LogUtils;

import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.functions.Action1;
import rx.Observable;

public class SchoolClassDetailFragment extends BaseFragment {

    /**
     * Bundle keys used both for the creation arguments and for the saved instance state, so
     * onActivityCreated reads either source the same way.
     */
    private static final String ARGS_SCHOOL_NAME = "ARGS_SCHOOL_NAME";
    private static final String ARGS_SCHOOL_CLASS_ID = "ARGS_SCHOOL_CLASS_ID";

    @BindView(R.id.scrollView)
    NestedScrollView scrollView;
    @BindView(R.id.refreshLayout)
    SwipeRefreshLayout refreshLayout;
    @BindView(R.id.listView)
    RecyclerView listView;
    @BindView(R.id.deviceNameTv)
    TextView deviceNameTv;
    @BindView(R.id.newWindLayout)
    View newWindLayout;
    @BindView(R.id.deviceNewWindPm25InnerView)
    Pm25NewWindView deviceNewWindPm25InnerView;
    @BindView(R.id.deviceNewWindCo2View)
    Co2NewWindView deviceNewWindCo2View;
    @BindView(R.id.deviceInnerPmDescTv)
    TextView deviceInnerPmDescTv;
    @BindView(R.id.deviceInnerPmValTv)
    TextView deviceInnerPmValTv;
    @BindView(R.id.deviceNewWindServerTv)
    TextView deviceNewWindServerTv;
    @BindView(R.id.deviceHumidityTv)
    TextView deviceHumidityTv;
    @BindView(R.id.deviceCo2Tv)
    TextView deviceCo2Tv;
    @BindView(R.id.deviceCo2ValTv)
    TextView deviceCo2ValTv;
    @BindView(R.id.deviceCo2DescTv)
    TextView deviceCo2DescTv;
    @BindView(R.id.deviceTemperatureTv)
    TextView deviceTemperatureTv;
    @BindView(R.id.deviceInnerPmTv)
    TextView deviceInnerPmTv;
    @BindView(R.id.deviceCyclonePmTv)
    TextView deviceCyclonePmTv;
    @BindView(R.id.deviceCylonePmValTv)
    TextView deviceCylonePmValTv;
    @BindView(R.id.deviceCycloneLocTv)
    TextView deviceCycloneLocTv;
    @BindView(R.id.deviceCyclonePmDescTv)
    TextView deviceCyclonePmDescTv;
    @BindView(R.id.cycloneLayout)
    View cycloneLayout;
    @BindView(R.id.cycloneView)
    Pm25NewWindView cycloneView;

    /**
     * Set in onActivityCreated and written back in onSaveInstanceState; classId is the key for
     * fetching the class, adding devices to it and removing devices from it.
     */
    private String classId;
    private String className;

    /**
     * Each kind of request or event has its own subscription slot. Starting a new one cancels the
     * previous one of that kind, and onDestroyView cancels all four.
     */
    private rx.Subscription classDetailSubscription;
    private rx.Subscription deviceStatusSubscription;
    private rx.Subscription deviceConnSubscription;
    private rx.Subscription newWindStatusSubscription;
    /**
     * The device shown in the header panel, chosen in loadClassDetail; null until a load finds at
     * least one device.
     */
    private DeviceInfo currentDevice;
    /**
     * Last successful class response. Read by the serial-number dialog, the MQTT status requests
     * and the service-period text in both header panels.
     */
    private RespClassDetail classDetail;

    /**
     * Created in initViews, which must therefore run before any event handler or load callback
     * touches it.
     */
    private DeviceAdapter deviceAdapter;

    /**
     * The class name and class id travel in the arguments bundle. The creation callback reads
     * them back, using an empty string when a key is missing.
     */
    public static SchoolClassDetailFragment newInstance(String className, String classId) {
        SchoolClassDetailFragment fragment = new SchoolClassDetailFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_SCHOOL_NAME, className);
        args.putString(ARGS_SCHOOL_CLASS_ID, classId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The menu dialog is created on first tap and reused afterwards; both dialogs are dismissed
     * and cleared in onDestroyView.
     */
    private DetailDialogFragment detailDialog;
    private DeviceSnDialogFragment deviceSnDialog;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered here and unregistered in onDestroyView, so events are handled only while the
        // views and the adapter exist.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
        // A fresh fragment reads the creation arguments; a recreated one reads the values saved by
        // onSaveInstanceState under the same keys.
        if (savedInstanceState == null) {
            className = getArguments().getString(ARGS_SCHOOL_NAME, "");
            classId = getArguments().getString(ARGS_SCHOOL_CLASS_ID, "");
        } else {
            className = savedInstanceState.getString(ARGS_SCHOOL_NAME, "");
            classId = savedInstanceState.getString(ARGS_SCHOOL_CLASS_ID, "");
        }

        // Views and the adapter must exist before the load starts, because its callbacks use
        // refreshLayout and deviceAdapter.
        initViews();
        loadClassDetail();
    }

    @OnClick(R.id.actionBtn)
    void clickMenu() {
        // The listener is attached only when the dialog is first made. Its callbacks read
        // classDetail and classId at tap time, so they still see the latest load.
        if (detailDialog == null) {
            detailDialog = new DetailDialogFragment();
            detailDialog.setListener(new DetailDialogFragment.TabClickListener() {
                @Override
                public void onSnClick() {
                    // Guards against no load yet, a null list or an empty one. Only a non-empty
                    // list is handed to the serial-number dialog; otherwise a toast is shown.
                    if (classDetail != null && classDetail.devices != null && !classDetail.devices.isEmpty()) {
                        deviceSnDialog = DeviceSnDialogFragment.newInstance(classDetail.devices);
                        deviceSnDialog.show(getFragmentManager(), "DeviceSnDialogFragment");
                    } else {
                        showLongToast("该班级没有绑定设备");
                    }
                }

                @Override
                public void onAddClick() {
                    // Opens the add-device screen, passing this class id as its argument.
                    openActivity(SchoolClassDeviceAddActivity.class, SchoolClassDeviceAddActivity.newArgs(classId));
                }
            });
        }
        detailDialog.show(getFragmentManager(), "DetailDialogFragment");
    }

    @Subscribe
    public void deviceConnChange(final DeviceNetChangeEvent event) {
        // Cancels any earlier connection-change pipeline still in flight. If that pipeline has not
        // finished, its row refresh is dropped in favour of this event.
        ServerApi.unsubscribeQuietly(deviceConnSubscription);
        deviceConnSubscription = Observable.just(event)
                .map(new rx.functions.Func1<DeviceNetChangeEvent, Integer>() {
                    @Override
                    public Integer call(DeviceNetChangeEvent event) {
                        for (int i = 0; i < deviceAdapter.getCount(); i++) {
                            DeviceInfo item = deviceAdapter.getItem(i);
                            if (item.getMqttClientId().equals(event.clientId)) {
                                item.setConnected(event.isConn);
                                return i;
                            }
                        }
                        return null;
                    }
                })
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer i) {
                        // Back on the main thread, the matching row is rebound so its run-status
                        // text follows the new connection state.
                        if (i != null) {
                            deviceAdapter.notifyItemUpdated(i);
                        }
                        // The header panel is redrawn only when the event's device is in the list
                        // and is also the header device. The panel is chosen by isCycloneModel, as
                        // in loadClassDetail.
                        if (i != null && currentDevice != null && currentDevice.mqttClientId != null && currentDevice.mqttClientId.equals(event.clientId)) {
                            currentDevice.setConnected(event.isConn);
                            if (currentDevice.isCycloneModel()) {
                                showCycloneInfo();
                            } else {
                                showNewWindInfo();
                            }
                            deviceAdapter.notifyItemUpdated(i);
                        }
                    }
                }, new Action1<Throwable>() {
                    // Errors are dropped; the item and its row stay as they were.
                    @Override
                    public void call(Throwable throwable) {
                    }
                });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the class name and id under the same keys the arguments use, so onActivityCreated
        // can read them back after recreation.
        super.onSaveInstanceState(outState);
        outState.putString(ARGS_SCHOOL_NAME, className);
        outState.putString(ARGS_SCHOOL_CLASS_ID, classId);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters first so no new event starts a pipeline against views being torn down. It
        // then cancels the pending load and the three event pipelines.
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        ServerApi.unsubscribeQuietly(classDetailSubscription);
        ServerApi.unsubscribeQuietly(deviceStatusSubscription);
        ServerApi.unsubscribeQuietly(deviceConnSubscription);
        ServerApi.unsubscribeQuietly(newWindStatusSubscription);

        if (detailDialog != null) {
            // Dismissed allowing state loss because this can run after the state has been saved.
            // The fields are cleared so clickMenu builds a new dialog next time.
            detailDialog.dismissAllowingStateLoss();
            detailDialog = null;
        }
        if (deviceSnDialog != null) {
            deviceSnDialog.dismissAllowingStateLoss();
            deviceSnDialog = null;
        }

        if (deviceAdapter != null) {
            // Cancels an in-flight delete request, whose callbacks would toast through this
            // fragment.
            deviceAdapter.release();
        }
    }

    @Subscribe
    public void getDeviceStatus(final CycloneDeviceStatusChangeEvent event) {
        ServerApi.unsubscribeQuietly(deviceStatusSubscription);
        // Same shape as deviceConnChange: the worker thread applies the status to the matching
        // adapter item and returns its index. The main thread then rebinds that row and, for the
        // header device, redraws the header panel.
        deviceStatusSubscription = Observable.just(event.clientId)
                .map(new rx.functions.Func1<String, Integer>() {
                    @Override
                    public Integer call(String s) {
                        for (int i = 0; i < deviceAdapter.getCount(); i++) {
                            DeviceInfo item = deviceAdapter.getItem(i);
                            // The first match wins; a later item with the same client id is not
                            // updated.
                            if (item.getMqttClientId().equals(s)) {
                                item.updateFromDevicesStatus(event.status);
                                return i;
                            }
                        }
                        return null;
                    }
                })
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer i) {
                        if (i != null) {
                            deviceAdapter.notifyItemUpdated(i);
                        }

                        // currentDevice gets the same status applied here as the list item got in
                        // map, so the header reads fresh values even if the two are distinct
                        // objects.
                        if (i != null && currentDevice != null && currentDevice.mqttClientId != null && currentDevice.mqttClientId.equals(event.clientId)) {
                            currentDevice.updateFromDevicesStatus(event.status);
                            if (currentDevice.isCycloneModel()) {
                                showCycloneInfo();
                            } else {
                                showNewWindInfo();
                            }
                            deviceAdapter.notifyItemUpdated(i);
                        }

                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                    }
                });
    }

    @Subscribe
    public void getNewWindDeviceStatus(final NewWindDeviceStatusChangeEvent event) {
        // Has its own slot, so a new-wind event does not cancel a pending cyclone-status or
        // connection pipeline.
        ServerApi.unsubscribeQuietly(newWindStatusSubscription);
        // Mirrors getDeviceStatus, but applies updateFromNewWindStatus to the matching item and to
        // the header device.
        newWindStatusSubscription = Observable.just(event.clientId)
                .map(new rx.functions.Func1<String, Integer>() {
                    @Override
                    public Integer call(String s) {
                        for (int i = 0; i < deviceAdapter.getCount(); i++) {
                            DeviceInfo item = deviceAdapter.getItem(i);
                            if (item.getMqttClientId().equals(s)) {
                                item.updateFromNewWindStatus(event.status);
                                return i;
                            }
                        }
                        return null;
                    }
                })
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer i) {
                        if (i != null) {
                            deviceAdapter.notifyItemUpdated(i);
                        }

                        if (i != null && currentDevice != null && currentDevice.mqttClientId != null && currentDevice.mqttClientId.equals(event.clientId)) {
                            currentDevice.updateFromNewWindStatus(event.status);
                            if (currentDevice.isCycloneModel()) {
                                showCycloneInfo();
                            } else {
                                showNewWindInfo();
                            }
                            deviceAdapter.notifyItemUpdated(i);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                    }
                });
    }

    @OnClick(R.id.backBtn)
    void onBack() {
        goBack();
    }

    /**
     * Delivered on the main thread because it shows the refresh spinner before reloading.
     * DeviceAdapter.deleteDevice posts this event after a successful delete.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceChange(DeviceAddedEvent event) {
        refreshLayout.setRefreshing(true);
        loadClassDetail();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void screenChangeSuccess(ScreenChangeResultEvent event) {
        // Reloads in the same way with the spinner showing, so the list and header reflect a
        // screen change once the new data arrives.
        refreshLayout.setRefreshing(true);
        loadClassDetail();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.school_class_detail_fragment;
    }

    private void loadClassDetail() {
        // A pull-to-refresh or event during a load cancels the earlier request, so only the newest
        // response is applied.
        ServerApi.unsubscribeQuietly(classDetailSubscription);
        classDetailSubscription = ServerApi.fetchClassDetail(classId)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.schedulers.Schedulers.newThread())
                .subscribe(new Action1<RespBase<RespClassDetail>>() {
                    @Override
                    public void call(final RespBase<RespClassDetail> r) {

                        // Success needs code 0 and a body. Any other code or a null body goes to
                        // the error branch with the server message.
                        if (r.code == 0 && r.data != null) {
                            classDetail = r.data;
                            // Cleared before the choice so an empty device list leaves it null and
                            // leads to the empty view. The loop requires devices itself to be
                            // non-null.
                            currentDevice = null;
                            // Shown device: the first one if it is category 003, else the first later category 003 device, else the first one
                            for (int i = 0; i < r.data.devices.size(); i++) {
                                // Example: for devices A, B, C where only C passes
                                // isNewWindCategory, A is taken at index 0, the loop goes on, and
                                // C replaces it at index 2; if none pass, A stays.
                                DeviceInfo deviceInfo = r.data.devices.get(i);
                                if (i == 0) {
                                    currentDevice = deviceInfo;
                                    if (currentDevice.isNewWindCategory()) {
                                        break;
                                    }
                                } else {
                                    if (deviceInfo.isNewWindCategory()) {
                                        currentDevice = deviceInfo;
                                        break;
                                    }
                                }
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // With a header device, the panel is filled first, then the
                                    // list is replaced and the content is shown. Status requests
                                    // go out last, once the adapter that the event handlers scan
                                    // holds the new items.
                                    if (currentDevice != null) {
                                        if (currentDevice.isCycloneModel()) {
                                            showCycloneInfo();
                                        } else {
                                            showNewWindInfo();
                                        }

                                        deviceAdapter.replaceAll(r.data.devices);
                                        refreshLayout.setRefreshing(false);
                                        showContent();
                                        subscribeDeviceMqtt();
                                    } else {
                                        refreshLayout.setRefreshing(false);
                                        showEmpty();
                                    }
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // ErrorUtils builds the toast text from the server message and
                                    // code. The spinner stops and the error view replaces the
                                    // content.
                                    showLongToast(ErrorUtils.getErrorMessage(r.msg, r.code));
                                    refreshLayout.setRefreshing(false);
                                    showError();
                                }
                            });
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(final Throwable throwable) {
                        // A failed request takes the same path as a bad code, with the message
                        // derived from the throwable.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showLongToast(ErrorUtils.getErrorMessage(throwable));
                                refreshLayout.setRefreshing(false);
                                showError();
                            }
                        });
                    }
                });
    }

    /**
     * Static, so it holds no implicit outer reference. The fragment is passed in explicitly and
     * used for toasts, for opening screens and for the class id when deleting.
     */
    private static class DeviceAdapter extends BaseListAdapter<DeviceInfo> {

        private rx.Subscription deleteSubscription;
        SchoolClassDetailFragment fragment;

        public DeviceAdapter(Context context, List<DeviceInfo> data, int layoutId, SchoolClassDetailFragment fragment) {
            super(context, data, layoutId);
            this.fragment = fragment;
        }

        /**
         * A missing status map or a disconnected device gives one fixed text. A running device
         * shows the mode name for the new-wind category or the mode label for others. A device
         * that is connected but not running gets a second fixed text.
         */
        private String getRunStatusText(DeviceInfo deviceInfo) {
            String runStatus;
            if (deviceInfo.runStatusMap == null || !deviceInfo.isConnected()) {
                runStatus = "离线状态";
            } else if (deviceInfo.runStatusMap.isRunning) {
                if (deviceInfo.isNewWindCategory()) {
                    runStatus = deviceInfo.runStatusMap.getModeName();
                } else {
                    runStatus = deviceInfo.runStatusMap.getModeLabel();
                }
            } else {
                runStatus = "关机状态";
            }
            return runStatus;
        }

        @Override
        public void convert(CommonViewHolder holder, int position, int viewType, final DeviceInfo deviceInfo) {
            holder.setText(R.id.deviceNameTv, deviceInfo.nickName);
            holder.setText(R.id.deviceModeTv, getRunStatusText(deviceInfo));

            // New-wind rows show the multi-filter panel; all other rows show the single cyclone
            // filter bar.
            if (deviceInfo.isNewWindCategory()) {
                holder.setVisibility(R.id.newWindLayout, View.VISIBLE);
                holder.setVisibility(R.id.cycloneLayout, View.GONE);

                View screenLowLeftHintView = holder.findView(R.id.screenLowLeftHintView);
                View screenMidLeftHintView = holder.findView(R.id.screenMidLeftHintView);
                View screenHighLeftHintView = holder.findView(R.id.screenHighLeftHintView);
                View screenUvLeftHintView = holder.findView(R.id.screenUvLeftHintView);
                View screenCarbonLayout = holder.findView(R.id.screenCarbonLayout);
                // Hidden first and shown again only when a carbon filter is found, because a row
                // view can be rebound for a different device.
                screenCarbonLayout.setVisibility(View.GONE);
                // Without a status map or filter list, the hint colors, percents and buttons keep
                // whatever the layout or an earlier binding set.
                if (deviceInfo.runStatusMap != null && deviceInfo.strainers != null) {
                    for (DeviceInfo.StrainersBean strainersBean : deviceInfo.strainers) {
                        // Each filter's percent is its remaining life over its maximum, rounded
                        // and capped by calcPercent.
                        int leftPercent = calcPercent(strainersBean.remainLife, strainersBean.maxLife);
                        String modelCode = strainersBean.modelCode;
                        // Each known model code drives its own hint color, percent label and
                        // change button. A filter with an unknown code is skipped.
                        if (DeviceInfo.StrainersBean.getLowStrainerCode().equals(modelCode)) {
                            screenLowLeftHintView.setBackgroundColor(getColorForPercent(leftPercent));
                            holder.setText(R.id.screenLowPercentTv, leftPercent + "%");
                            holder.setClickListener(R.id.screenLowChangeBtn, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Opens the change screen for this device's serial number and
                                    // this filter's code; the other change buttons below follow
                                    // the same pattern.
                                    openChangeLw(deviceInfo.sn, DeviceInfo.StrainersBean.getLowStrainerCode());
                                }
                            });
                        } else if (DeviceInfo.StrainersBean.getMidStrainerCode().equals(modelCode)) {

                            screenMidLeftHintView.setBackgroundColor(getColorForPercent(leftPercent));
                            holder.setText(R.id.screenMidPercentTv, leftPercent + "%");

                            holder.setClickListener(R.id.screenMidChangeBtn, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    openChangeLw(deviceInfo.sn, DeviceInfo.StrainersBean.getMidStrainerCode());
                                }
                            });

                        } else if (DeviceInfo.StrainersBean.getHighStrainerCode().equals(modelCode)) {
                            screenHighLeftHintView.setBackgroundColor(getColorForPercent(leftPercent));
                            holder.setText(R.id.screenHighPercentTv, leftPercent + "%");
                            holder.setClickListener(R.id.screenHighChangeBtn, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    openChangeLw(deviceInfo.sn, DeviceInfo.StrainersBean.getHighStrainerCode());
                                }
                            });


                        } else if (DeviceInfo.StrainersBean.getCarbonStrainerCode().equals(modelCode)) {

                            // The carbon filter also gets a 0 to 100 progress bar tinted in the
                            // same color band as its percent text.
                            final int color = getColorForPercent(leftPercent);
                            TextView percentTv = holder.findView(R.id.screenCarbonPercentValTv);
                            MaterialProgressBar progressBar = holder.findView(R.id.screenCarbonProgress);

                            screenCarbonLayout.setVisibility(View.VISIBLE);

                            percentTv.setText(leftPercent + "%");
                            percentTv.setTextColor(color);
                            progressBar.setMax(100);
                            progressBar.setProgress(leftPercent);
                            progressBar.setProgressTintList(ColorStateList.valueOf(color));

                            holder.setClickListener(R.id.screenCarbonChangeBtn, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    openChangeLw(deviceInfo.sn, DeviceInfo.StrainersBean.getCarbonStrainerCode());
                                }
                            });
                        } else if (DeviceInfo.StrainersBean.getUvStrainerCode().equals(modelCode)) {
                            screenUvLeftHintView.setBackgroundColor(getColorForPercent(leftPercent));
                            holder.setText(R.id.screenUvPercentTv, leftPercent + "%");
                            holder.setClickListener(R.id.screenUvChangeBtn, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    openChangeLw(deviceInfo.sn, DeviceInfo.StrainersBean.getUvStrainerCode());
                                }
                            });
                        }
                    }
                }

            } else {
                holder.setVisibility(R.id.newWindLayout, View.GONE);
                holder.setVisibility(R.id.cycloneLayout, View.VISIBLE);

                // The filter bar is filled only when the status map is present.
                if (deviceInfo.runStatusMap != null) {
                    // The cyclone filter life comes from the status map, not from the filters
                    // list. Adding 0.5 before the int cast rounds halves up, e.g. 62.5 becomes 63
                    // and 62.4 becomes 62.
                    float lifeRemain = PercentUtils.toPercent(deviceInfo.runStatusMap.filterRemainderLife);
                    int leftPercent = (int) (lifeRemain + 0.5f);
                    final int color = getColorForPercent(leftPercent);
                    TextView percentTv = holder.findView(R.id.screenCyclonePercentValTv);
                    MaterialProgressBar progressBar = holder.findView(R.id.screenCycloneProgress);

                    percentTv.setText(leftPercent + "%");
                    percentTv.setTextColor(color);
                    progressBar.setMax(100);
                    progressBar.setProgress(leftPercent);
                    progressBar.setProgressTintList(ColorStateList.valueOf(color));
                }

                // The change button is wired even without a status map, so the filter can be
                // changed when no life value is known.
                holder.setClickListener(R.id.screenCycloneChangeBtn, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openChangeLw(deviceInfo.sn, DeviceInfo.StrainersBean.getCycloneStrainerCode());
                    }
                });
            }

            final View childLayout = holder.findView(R.id.childLayout);
            // Removes this device from the fragment's class, identified by its serial number.
            holder.setClickListener(R.id.deviceDeleteTv, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteDevice(fragment.classId, deviceInfo.sn);
                }
            });

            final SlideDeleteLayout slideDeleteLayout = holder.findView(R.id.slideDeleteLayout);
            // Tapping the name closes an opened swipe layout first. Otherwise it toggles the
            // detail area with a fade of 800 ms out or 600 ms in.
            holder.setClickListener(R.id.deviceNameTv, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (slideDeleteLayout.isOpened()) {
                        slideDeleteLayout.close();
                    } else if (childLayout.getVisibility() == View.VISIBLE) {
                        ViewCompat.animate(childLayout).alpha(0f).setDuration(800).start();
                        childLayout.setVisibility(View.GONE);
                    } else {
                        ViewCompat.animate(childLayout).alpha(1f).setDuration(600).start();
                        childLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        /**
         * Maps a remaining percent to one of four colors by band: up to 25, 26 to 50, 51 to 75,
         * and above 75. For example, 30 lands in the second band and 100 in the last.
         */
        public int getColorForPercent(int leftPercent) {
            int color;
            if (leftPercent <= 25) {
                color = Color.parseColor("#dd5044");
            } else if (leftPercent <= 50) {
                color = Color.parseColor("#ff8900");
            } else if (leftPercent <= 75) {
                color = Color.parseColor("#ffce44");
            } else {
                color = Color.parseColor("#00b052");
            }
            return color;
        }

        private void openChangeLw(String sn, String strainerCode) {
            // Goes through the fragment to start the activity, with the serial number and filter
            // code as its arguments.
            fragment.openActivity(DeviceChangeLwActivity.class, DeviceChangeLwActivity.buildArguments(sn, strainerCode));
        }

        /**
         * Rounds remaining over maximum to a whole percent and caps it at 100. A maximum of zero
         * or less gives 0 instead of dividing.
         */
        private int calcPercent(int remainLife, int maxLife) {
            int leftPercent;
            if (maxLife <= 0) {
                leftPercent = 0;
            } else {
                // Floats avoid integer division. For example, 300 of 1000 gives 30.0 + 0.5 = 30.5,
                // cast to 30; 1250 of 1000 gives 125.5, cast to 125 and then capped to 100.
                leftPercent = (int) (((remainLife * 1f) / (maxLife * 1f)) * 100 + 0.5f);
                if (leftPercent > 100) {
                    leftPercent = 100;
                }
            }
            return leftPercent;
        }

        private void deleteDevice(String classId, String sn) {
            // One delete at a time: a new tap cancels the pending one, whose result is then never
            // shown.
            ServerApi.unsubscribeQuietly(deleteSubscription);
            deleteSubscription = ServerApi.removeDeviceFromClass(classId, sn)
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new Action1<RespBase>() {
                        @Override
                        public void call(RespBase r) {
                            if (r.code == 0) {
                                fragment.showLongToast("删除成功");
                                // Posting DeviceAddedEvent makes the fragment reload the class,
                                // and the reload refreshes the list without the deleted device.
                                org.greenrobot.eventbus.EventBus.getDefault().post(new DeviceAddedEvent());
                            } else {
                                fragment.showLongToast(ErrorUtils.getErrorMessage(r.msg, r.code));
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            fragment.showLongToast(ErrorUtils.getErrorMessage(throwable));
                        }
                    });
        }

        /**
         * Called from onDestroyView to cancel a delete still in flight.
         */
        public void release() {
            ServerApi.unsubscribeQuietly(deleteSubscription);
        }
    }

    private void subscribeDeviceMqtt() {
        // The requests are sent from a new thread, off the UI thread, and classDetail is read when
        // that thread runs.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Any exception ends the loop at that device and is dropped, so the devices after
                // it get no request.
                try {

                    for (DeviceInfo deviceInfo : classDetail.devices) {
                        MqttManager.getInstance().sendStatusRequest(deviceInfo.getMqttClientId());
                    }

                } catch (Exception ignore) {
                }
            }
        }).start();

    }

    private void initViews() {

        // The name is shown before the data arrives. The loading view covers the scroll view until
        // the load reports content, empty or error.
        if (className != null) {
            deviceNameTv.setText(className);
        }
        initLoadingView(scrollView);
        showLoading();
        listView.setLayoutManager(new LinearLayoutManager(context));
        listView.setNestedScrollingEnabled(false);
        listView.addItemDecoration(new DividerDecoration.Builder(context).setSizeRes(R.dimen.y10).build());
        // Starts with no data; loadClassDetail fills it with replaceAll.
        deviceAdapter = new DeviceAdapter(context, null, R.layout.school_class_detail_device_item_view, this);
        listView.setAdapter(deviceAdapter);

        // Pull-to-refresh reuses loadClassDetail, which stops the spinner in every outcome.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadClassDetail();
            }
        });
    }

    private void showCycloneInfo() {
        try {
            newWindLayout.setVisibility(View.GONE);
            cycloneLayout.setVisibility(View.VISIBLE);
            // pm25 falls back to 0 when there is no indoor map, and the color is still computed
            // from that value.
            int pm25 = 0;
            if (currentDevice.indoorAirMap != null) {
                pm25 = currentDevice.indoorAirMap.pm25;
            }

            final int pm25Color = AirQualityUtil.getPm25Color(pm25);

            cycloneView.setPm25Val(pm25);
            // Unknown is shown for a missing map or a negative reading. A reading of 0 is shown as
            // 0 here, while the new-wind panel treats 0 as unknown.
            if (currentDevice.indoorAirMap == null || pm25 < 0) {
                deviceCyclonePmDescTv.setText("室内未知");
                deviceCyclonePmDescTv.setTextColor(pm25Color);
                deviceCylonePmValTv.setText("--");
                deviceCylonePmValTv.setTextColor(pm25Color);
                deviceCyclonePmTv.setTextColor(pm25Color);
            } else {
                deviceCyclonePmDescTv.setText(AirQualityUtil.getPm25Desc(pm25));
                deviceCyclonePmDescTv.setTextColor(pm25Color);
                deviceCylonePmValTv.setText(pm25 + "");
                deviceCylonePmValTv.setTextColor(pm25Color);
                deviceCyclonePmTv.setTextColor(pm25Color);
            }

            // Built from the class's service start and end strings. Any exception in this method
            // is logged, and the rest of the panel update is skipped.
            deviceCycloneLocTv.setText("服务周期：" + classDetail.serviceStartStr + "-" + classDetail.serviceEndStr);

        } catch (Exception ex) {
            LogUtils.e(ex.getMessage());
        }
    }

    private void showNewWindInfo() {
        try {
            newWindLayout.setVisibility(View.VISIBLE);
            cycloneLayout.setVisibility(View.GONE);

            int pm25 = 0;
            if (currentDevice.indoorAirMap != null) {
                pm25 = currentDevice.indoorAirMap.pm25;
            }

            int co2 = 0;
            if (currentDevice.indoorAirMap != null) {
                co2 = currentDevice.indoorAirMap.co2;
            }

            final int pm25Color = AirQualityUtil.getPm25Color(pm25);
            final int co2ColorId = AirQualityUtil.getCo2ColorRes(co2);
            // The CO2 helper returns a color resource id, so it is resolved through getResources,
            // while the PM2.5 helper returns the color directly.
            final int co2Color = getResources().getColor(co2ColorId);
            deviceNewWindPm25InnerView.setPm25Val(pm25);
            deviceNewWindCo2View.setCo2Val(co2);

            // The whole reading block, humidity, temperature and CO2 included, falls back to
            // placeholders when the map is missing or PM2.5 is 0 or less, even if a CO2 value is
            // present.
            if (currentDevice.indoorAirMap == null || pm25 <= 0) {
                deviceInnerPmDescTv.setText("未知");
                deviceInnerPmDescTv.setTextColor(pm25Color);
                deviceInnerPmValTv.setText("--");
                deviceInnerPmValTv.setTextColor(pm25Color);
                deviceInnerPmTv.setTextColor(pm25Color);
                deviceHumidityTv.setText("--");
                deviceTemperatureTv.setText("--");
                deviceCo2ValTv.setText("--");
                deviceCo2DescTv.setText("未知");
                deviceCo2Tv.setTextColor(co2Color);
                deviceCo2ValTv.setTextColor(co2Color);
                deviceCo2DescTv.setTextColor(co2Color);
            } else {
                deviceInnerPmDescTv.setText(AirQualityUtil.getPm25Desc(pm25));
                deviceInnerPmDescTv.setTextColor(pm25Color);
                deviceInnerPmValTv.setText(pm25 + "");
                deviceInnerPmValTv.setTextColor(pm25Color);
                deviceInnerPmTv.setTextColor(pm25Color);
                deviceHumidityTv.setText(currentDevice.indoorAirMap.humidity + "%");
                deviceTemperatureTv.setText(currentDevice.indoorAirMap.temperature + "℃");
                // The CO2 text is read from the map directly, and its level label comes from
                // getCo2Level.
                deviceCo2ValTv.setText(currentDevice.indoorAirMap.co2 + "");
                deviceCo2DescTv.setText(currentDevice.indoorAirMap.getCo2Level());
                deviceCo2Tv.setTextColor(co2Color);
                deviceCo2ValTv.setTextColor(co2Color);
                deviceCo2DescTv.setTextColor(co2Color);
            }

            // Exceptions anywhere in this method are dropped without logging, unlike in
            // showCycloneInfo.
            deviceNewWindServerTv.setText("服务周期：" + classDetail.serviceStartStr + "-" + classDetail.serviceEndStr);

        } catch (Exception ignore) {
        }
    }
}
