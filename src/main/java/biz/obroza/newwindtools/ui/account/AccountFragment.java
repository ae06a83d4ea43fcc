/*
 * Shows the app version and the stored phone number, and handles this screen's clicks: a manual
 * update check under a progress dialog, two local HTML pages opened in H5Activity, back, and a
 * logout confirmation. The update listener closes the progress dialog on both error and result,
 * and shows a toast only when no update exists. onDestroyView stops the checker and drops both
 * dialogs.
 */
package biz.obroza.newwindtools.ui.account;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.TextView;

import biz.obroza.newwindtools.R;
import biz.obroza.newwindtools.ui.MyApplication;
import biz.obroza.newwindtools.ui.base.BaseFragment;
import biz.obroza.newwindtools.ui.base.H5Activity;
import biz.obroza.newwindtools.utils.update.UpdateChecker;

import butterknife.BindView;
import butterknife.OnClick;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import biz.obroza.newwindtools.utils.SpUtils;

public class AccountFragment extends BaseFragment {

    public static AccountFragment newInstance() {
        return new AccountFragment();
    }

    @BindView(R.id.versionTv)
    TextView versionTv;

    @BindView(R.id.accountPhoneTv)
    TextView accountPhoneTv;

    @Override
    protected int getLayoutId() {
        return R.layout.account_main_fragment;
    }

    /**
     * The bound views are used here, so binding must already have happened. The phone is the value
     * saveLogin stored; it is empty if nothing was stored.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        versionTv.setText("当前版本: v" + MyApplication.appVersion);
        accountPhoneTv.setText(SpUtils.getInstance(activity)
                .getString("SP_KEY_PHONE", ""));

        updateChecker = new UpdateChecker(activity);
        // Both callbacks use checkingDialog. checkUpdate builds that dialog and shows it before
        // starting a check, so it is non-null when a result arrives.
        updateChecker.setListener(new UpdateChecker.UpdateListener() {
            @Override
            public void onError() {
                checkingDialog.dismiss();
            }

            @Override
            public void onResult(boolean hasUpdate) {
                if (!hasUpdate) {
                    showToast("当前已是最新版本");
                }
                checkingDialog.dismiss();
            }
        });
    }

    private UpdateChecker updateChecker;

    @OnClick(R.id.updateTv)
    void checkUpdate() {
        // Built once and reused. It cannot be cancelled by back or by touching outside, so only
        // the update listener closes it.
        if (checkingDialog == null) {
            checkingDialog = new MaterialDialog.Builder(activity)
                    .content("正在检测...")
                    .progress(true, 0)
                    .progressIndeterminateStyle(false)
                    .canceledOnTouchOutside(false)
                    .cancelable(false)
                    .build();
        }
        checkingDialog.show();
        updateChecker.check("tencent", 1000L);
    }

    MaterialDialog checkingDialog;

    @OnClick(R.id.accountYhxyLayout)
    void go2Xy() {
        // Each page is a file bundled under the app's assets and opened by a file URL.
        openActivity(H5Activity.class,
                H5Activity.newArguments("用户协议", "file:///android_asset/yonghuxieyi.html"));
    }

    @OnClick(R.id.accountYszcLayout)
    void go2Ys() {
        openActivity(H5Activity.class,
                H5Activity.newArguments("隐私条款", "file:///android_asset/yinsitiaokuan.html"));
    }

    @OnClick(R.id.backImg)
    void onBack() {
        goBack();
    }

    @OnClick(R.id.logoutTv)
    void onLogout() {
        // Built from getActivity() rather than the activity field. Confirming calls logout, which
        // finishes every listed activity, including this fragment's host.
        if (logoutDialog == null) {
            logoutDialog = new MaterialDialog.Builder(getActivity())
                    .title("提示")
                    .content("退出后将无法监控安装设备的环境质量，是否确定退出？")
                    .positiveText("确定")
                    .negativeText("取消")
                    .cancelable(false)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                            MyApplication.logout();
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .build();
        }
        logoutDialog.show();
    }

    MaterialDialog logoutDialog;

    /**
     * Stops a running update check, whose listener uses the checking dialog, then dismisses and
     * drops both dialogs so they do not outlive the view. The next click builds them again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        updateChecker.stop();
        if (logoutDialog != null) {
            logoutDialog.dismiss();
            logoutDialog.cancel();
            logoutDialog = null;
        }

        if (checkingDialog != null) {
            checkingDialog.dismiss();
            checkingDialog.cancel();
            checkingDialog = null;
        }
    }
}
