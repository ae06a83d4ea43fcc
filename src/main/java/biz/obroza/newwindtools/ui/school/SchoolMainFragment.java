/*
 * Shows the schools in a pull-to-refresh list and opens a school's class list when an item is
 * tapped. onActivityCreated sets up the views, starts the first load and registers on the
 * EventBus. loadSchools keeps one live request in the subscription field, cancelling any earlier
 * one before it asks again, and picks the loading, empty, content or error state from the reply. A
 * DeviceCheckScanEvent opens a device-check detail screen under request code 201. A result with a
 * non-empty deviceSn under that code is sent to the server as a scan-out.
 */
package biz.obroza.newwindtools.ui.school;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import biz.obroza.newwindtools.R;
import biz.obroza.newwindtools.adapter2.BaseListAdapter;
import biz.obroza.newwindtools.adapter2.ItemClickListener;
import biz.obroza.newwindtools.adapter.CommonViewHolder;
import biz.obroza.newwindtools.net.api.ServerApi;
import biz.obroza.newwindtools.model.event.device.DeviceCheckScanEvent;
import biz.obroza.newwindtools.model.resp.RespBase;
import biz.obroza.newwindtools.model.resp.school.SchoolInfo;
import biz.obroza.newwindtools.ui.account.AccountFragment;
import biz.obroza.newwindtools.ui.base.BaseFragment;
import biz.obroza.newwindtools.ui.device.DeviceCheckDetailFragment;
import biz.obroza.newwindtools.ui.device.DeviceCheckScanActivity;
import biz.obroza.newwindtools.utils.ErrorUtils;
import biz.obroza.newwindtools.utils.ImageLoader;
import biz.obroza.newwindtools.view.decoration.DividerDecoration;

import butterknife.BindView;
import butterknife.OnClick;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class SchoolMainFragment extends BaseFragment {


    /**
     * Holds the current school-list request so a new load or onDestroy can cancel it; the scan-out
     * request in onActivityResult is not kept here.
     */
    private Subscription subscription;
    @BindView(R.id.refreshLayout)
    SwipeRefreshLayout refreshLayout;
    @BindView(R.id.listView)
    RecyclerView listView;
    /**
     * Created with no data and filled by replaceAll once a request succeeds.
     */
    SchoolAdapter adapter;

    private void initViews() {

        // Places the loading, empty and error states over listView and starts in loading until the
        // first reply arrives.
        initLoadingView(listView);
        showLoading();
        // The fragment is passed so the adapter can load logos through ImageLoader bound to this
        // fragment.
        adapter = new SchoolAdapter(context, null, R.layout.school_list_item_view, this);
        adapter.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position, int itemViewType) {
                // The position indexes the adapter's current list, so the tap opens the class list
                // with that school's id, name and logo.
                SchoolInfo item = adapter.getItem(position);
                openFragment(SchoolClassListFragment.newInstance(item.schoolId, item.schoolName, item.logoUrl));
            }
        });
        listView.setLayoutManager(new LinearLayoutManager(context));
        DividerDecoration decorator = new DividerDecoration.Builder(context)
                .setColor(Color.parseColor("#f9f9f9"))
                .setSizeRes(R.dimen.y10)
                .build();

        listView.addItemDecoration(decorator);
        listView.setAdapter(adapter);
        // A pull calls loadSchools without showLoading, so the list stays visible under the
        // spinner while it reloads.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadSchools();
            }
        });

    }

    /**
     * Fetches on the io scheduler and delivers on the main thread, because both callbacks touch
     * views, and every outcome stops the refresh spinner. A code of 0 counts as success. For
     * example, code 0 with a null or empty list still replaces the adapter contents and then shows
     * the empty state. Any other code, or a thrown error, shows a toast and the error state.
     */
    private void loadSchools() {
        // Cancels a request still in flight so an older reply can't overwrite a newer one after a
        // quick second pull.
        ServerApi.unsubscribeQuietly(subscription);
        subscription = ServerApi.fetchSchools().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<RespBase<List<SchoolInfo>>>() {
                    @Override
                    public void call(RespBase<List<SchoolInfo>> resp) {
                        if (resp.code == 0) {
                            // The list is handed over before the null and empty check, so the
                            // adapter is replaced even when the empty state follows.
                            adapter.replaceAll(resp.data);
                            refreshLayout.setRefreshing(false);
                            if (resp.data == null || resp.data.isEmpty()) {
                                showEmpty();
                            } else {
                                showContent();
                            }
                        } else {
                            showToast(ErrorUtils.getErrorMessage(resp.msg, resp.code));
                            refreshLayout.setRefreshing(false);
                            showError();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        showToast(ErrorUtils.getErrorMessage(throwable));
                        refreshLayout.setRefreshing(false);
                        showError();
                    }
                });

    }


    /**
     * Handles the result of the detail screen opened by deviceCheckSuccess under the same code
     * 201. A missing or empty deviceSn does nothing. Otherwise the serial goes to scanOutDevice,
     * and only a non-zero reply code or an error is reported through ErrorUtils.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Bundle data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == 201 && data != null) {
                // A missing key yields the empty default, which the next check skips.
                String deviceSn = data.getString("deviceSn", "");
                if (deviceSn != null && !deviceSn.isEmpty()) {
                    ServerApi.scanOutDevice(deviceSn).subscribeOn(Schedulers.io())
                            .observeOn(Schedulers.newThread())
                            .subscribe(new Action1<RespBase>() {
                                @Override
                                public void call(RespBase resp) {
                                    if (resp.code != 0) {
                                        ErrorUtils.showError(resp.msg, resp.code);
                                    }
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    ErrorUtils.showError(throwable);
                                }
                            });

                }
            }
        } catch (Exception e) {

        }

    }

    @Override
    protected int getLayoutId() {
        return R.layout.school_main_fragment;
    }

    /**
     * Reached from the error state; unlike a pull, it shows the loading view again before
     * reloading.
     */
    @Override
    protected void onRetry() {
        showLoading();
        loadSchools();
    }

    /**
     * Order matters: the views and adapter must exist before the first load, whose callbacks write
     * to them.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        loadSchools();
        EventBus.getDefault().register(this);
    }

    /**
     * Delivered on the main thread. It opens the detail screen for the scanned serial and waits
     * for its result under code 201, which onActivityResult handles.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void deviceCheckSuccess(DeviceCheckScanEvent evt) {
        startFragmentForResult(DeviceCheckDetailFragment.newInstance(evt.deviceSn), 201);
    }

    /**
     * Pairs with the registration in onActivityCreated, so a recreated view can register again
     * without being registered twice.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Fills each school_list_item_view row with the school's logo, its name and its open-class
     * count after a fixed label.
     */
    private static class SchoolAdapter extends BaseListAdapter<SchoolInfo> {

        private Fragment fragment;

        public SchoolAdapter(Context context, List<SchoolInfo> data, int layoutId, Fragment fragment) {
            super(context, data, layoutId);
            this.fragment = fragment;
        }

        @Override
        public void convert(CommonViewHolder holder, int position, int itemViewType, SchoolInfo element) {
            ImageView logoIv = holder.findView(R.id.schoolItemLogoIv);

            // Logo loading is bound to the fragment given in the constructor.
            ImageLoader.load(fragment, element.logoUrl, logoIv);
            holder.setText(R.id.schoolItemNameTv, element.schoolName);
            holder.setText(R.id.schoolItemOpenClassNumTv, "开通班级数：" + element.openClassNum);

        }
    }

    /**
     * Starts the scanner with no request code; the flow continues when a DeviceCheckScanEvent
     * reaches deviceCheckSuccess.
     */
    @OnClick(R.id.mainScanCheckLayout)
    void go2ScanCheck() {
        openActivity(DeviceCheckScanActivity.class);
    }

    @OnClick(R.id.showPersonalBtn)
    void go2Account() {
        openFragment(AccountFragment.newInstance());

    }

    /**
     * Cancels the school-list request that may still be pending when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ServerApi.unsubscribeQuietly(subscription);
    }
}
