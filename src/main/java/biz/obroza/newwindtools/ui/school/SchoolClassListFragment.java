/*
 * Shows a school's classes in a pull-to-refresh list. School id, name and logo URL come from the
 * arguments, or from saved state after recreation. Tapping a row opens the class detail fragment,
 * and a row's add button opens the device-add activity. A `DeviceAddedEvent` from the event bus
 * reloads the list so the device counts update. Each load replaces the single `subscription`,
 * cancelling the previous fetch. Every response path stops the refresh spinner and switches the
 * loading view to content, empty or error.
 */
package biz.obroza.newwindtools.ui.school;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import biz.obroza.newwindtools.R;
import biz.obroza.newwindtools.adapter2.BaseListAdapter;
import biz.obroza.newwindtools.adapter2.ItemClickListener;
import biz.obroza.newwindtools.adapter.CommonViewHolder;
import biz.obroza.newwindtools.model.event.device.DeviceAddedEvent;
import biz.obroza.newwindtools.model.resp.RespBase;
import biz.obroza.newwindtools.model.resp.school.ClassInfo;
import biz.obroza.newwindtools.net.api.ServerApi;
import biz.obroza.newwindtools.ui.base.BaseFragment;
import biz.obroza.newwindtools.utils.ErrorUtils;
import biz.obroza.newwindtools.utils.ImageLoader;
import biz.obroza.newwindtools.view.decoration.DividerDecoration;

import butterknife.BindView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class SchoolClassListFragment extends BaseFragment {
    /** 学校id */
    private static final String ARGS_SCHOOL_ID = "ARGS_SCHOOL_ID";
    /**
     * These keys are used both for the fragment arguments and for the saved instance state.
     */
    private static final String ARGS_SCHOOL_LOGO_URL = "ARGS_SCHOOL_LOGO_URL";
    private static final String ARGS_SCHOOL_NAME = "ARGS_SCHOOL_NAME";

    @BindView(R.id.refreshLayout)
    SwipeRefreshLayout refreshLayout;
    @BindView(R.id.listView)
    RecyclerView listView;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.toolbar_title)
    TextView toolbar_title;

    /**
     * Created in `setupList` with no data and filled by each successful `loadClasses`.
     */
    private SchoolClassListAdapter adapter;
    private Subscription subscription;
    private String schoolId;
    private String schoolLogoUrl;
    private String schoolName;

    public static SchoolClassListFragment newInstance(String schoolId, String schoolName, String logoUrl) {
        SchoolClassListFragment fragment = new SchoolClassListFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_SCHOOL_ID, schoolId);
        args.putString(ARGS_SCHOOL_LOGO_URL, logoUrl);
        args.putString(ARGS_SCHOOL_NAME, schoolName);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Must run before `loadClasses`, because the fetch callbacks use `adapter` and
     * `refreshLayout`. The loading view is attached over the list and stays shown until the first
     * response.
     */
    private void setupList() {
        initLoadingView(listView);
        showLoading();

        adapter = new SchoolClassListAdapter(context, null, R.layout.school_class_list_item_view, this);
        adapter.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position, int layoutId) {
                // The position comes from the adapter, so it indexes the list from the most recent
                // `replaceAll`.
                ClassInfo item = adapter.getItem(position);
                SchoolClassListFragment.this.openFragment(SchoolClassDetailFragment.newInstance(item.className, item.classId));
            }
        });

        listView.setLayoutManager(new LinearLayoutManager(context));
        listView.addItemDecoration(new DividerDecoration.Builder(context)
                .setColor(Color.parseColor("#f9f9f9"))
                .setSizeRes(R.dimen.y10)
                .build());

        listView.setAdapter(adapter);
        // A pull-to-refresh reloads without showing the full loading view; the spinner is stopped
        // in the fetch callbacks.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadClasses();
            }
        });
    }

    /**
     * Fetches on the IO scheduler and delivers on the main thread. On success it replaces the
     * adapter data and shows empty or content; on a non-zero code or a throwable it shows a toast
     * and the error view.
     */
    private void loadClasses() {
        ServerApi.unsubscribeQuietly(subscription);
        subscription = ServerApi
                .fetchClasses(schoolId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<RespBase<List<ClassInfo>>>() {
                    @Override
                    public void call(RespBase<List<ClassInfo>> resp) {
                        if (resp.code == 0) {
                            // `resp.data` is passed even when it is null; the emptiness check
                            // follows, so a null list also leads to the empty state.
                            adapter.replaceAll(resp.data);
                            refreshLayout.setRefreshing(false);
                            if (resp.data == null || resp.data.isEmpty()) {
                                showEmpty();
                            } else {
                                showContent();
                            }
                        } else {
                            // A response with a non-zero code is handled like a failed request:
                            // toast, stop the spinner, error view, from which `onRetry` can
                            // reload.
                            showLongToast(ErrorUtils.getErrorMessage(resp.msg, resp.code));
                            refreshLayout.setRefreshing(false);
                            showError();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        showLongToast(ErrorUtils.getErrorMessage(throwable));
                        refreshLayout.setRefreshing(false);
                        showError();
                    }
                });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.school_class_list_fragment;
    }

    @Override
    protected void onRetry() {
        // The error view is replaced by the loading view before refetching, the same way the first
        // load starts.
        showLoading();
        loadClasses();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupToolbar(toolbar);

        try {
            // After recreation, the saved state is used instead of the arguments;
            // `onSaveInstanceState` writes the same three keys.
            if (savedInstanceState == null) {
                schoolId = getArguments().getString(ARGS_SCHOOL_ID);
                schoolLogoUrl = getArguments().getString(ARGS_SCHOOL_LOGO_URL);
                schoolName = getArguments().getString(ARGS_SCHOOL_NAME);
            } else {
                schoolId = savedInstanceState.getString(ARGS_SCHOOL_ID);
                schoolLogoUrl = savedInstanceState.getString(ARGS_SCHOOL_LOGO_URL);
                schoolName = savedInstanceState.getString(ARGS_SCHOOL_NAME);
            }
            toolbar_title.setText(schoolName);
        } catch (Exception e) {
            // Reached, for example, when the arguments are null. The ids stay null, yet the list
            // is still set up and a fetch is still started.
            showLongToast("数据有误");
        }

        // Order matters: the list and `adapter` must exist before `loadClasses` can deliver
        // results into them.
        setupList();

        loadClasses();
        // Registered after the first load is started; the matching unregister is in onDestroyView().
        EventBus.getDefault().register(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARGS_SCHOOL_ID, schoolId);
        outState.putString(ARGS_SCHOOL_LOGO_URL, schoolLogoUrl);
        outState.putString(ARGS_SCHOOL_NAME, schoolName);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After the view is gone, no event can reach `refreshLayout` or start a load.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread, so the view calls below are made on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceChange(DeviceAddedEvent event) {
        // Shows the spinner instead of the loading view, because the list already has content;
        // `loadClasses` stops it in every outcome.
        refreshLayout.setRefreshing(true);
        loadClasses();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a fetch still in flight when the fragment itself is destroyed.
        ServerApi.unsubscribeQuietly(subscription);
    }

    /**
     * Static, so it holds the fragment only through this explicit field; the field is used to load
     * images and open the add activity.
     */
    private static class SchoolClassListAdapter extends BaseListAdapter<ClassInfo> {
        private SchoolClassListFragment fragment;

        public SchoolClassListAdapter(Context context, List<ClassInfo> datas, int layoutResId, SchoolClassListFragment fragment) {
            super(context, datas, layoutResId);
            this.fragment = fragment;
        }

        @Override
        public void convert(CommonViewHolder holder, int pos, int layoutId, final ClassInfo item) {
            ImageView logoIv = holder.findView(R.id.classItemLogoIv);
            // Every row shows the same school logo, taken from the fragment; `ClassInfo` supplies
            // only the name, device count and id here.
            ImageLoader.load(fragment, fragment.schoolLogoUrl, logoIv);
            holder.setText(R.id.classItemNameTv, item.className);
            holder.setText(R.id.classItemOpenClassNumTv, "设备数量：" + item.deviceNum);
            holder.setClickListener(R.id.classItemAddBtn, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // `item` is final and captured, so the button opens the add screen for this
                    // row's class, with its id passed through `newArgs`.
                    fragment.openActivity(SchoolClassDeviceAddActivity.class, SchoolClassDeviceAddActivity.newArgs(item.classId));
                }
            });
        }
    }
}
