/*
 * Makes the school main fragment the root screen, starts an update check, registers a completion
 * broadcast and opens an MQTT connection using the client id and password stored at login. It
 * subscribes itself to EventBus in onCreate. An expired-token event stops the update check and
 * shows a dialog whose only button logs out. A time-out event starts a time resync. At the root
 * screen, one back press arms the exit and a second press within 1500 ms finishes the activity.
 * onDestroy undoes each of these registrations.
 */
package biz.obroza.newwindtools.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;

import biz.obroza.newwindtools.R;
import biz.obroza.newwindtools.model.event.TimeOutEvent;
import biz.obroza.newwindtools.model.event.UserTokenEvent;
import biz.obroza.newwindtools.mqtt3.MqttManager;
import biz.obroza.newwindtools.net.api.ServerApi;
import biz.obroza.newwindtools.ui.base.BaseActivity;
import biz.obroza.newwindtools.ui.school.SchoolMainFragment;
import biz.obroza.newwindtools.utils.update.CompleteBroadcast;
import biz.obroza.newwindtools.utils.update.UpdateChecker;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lichfaker.common.utils.HashUtils;
import biz.obroza.newwindtools.utils.SpUtils;

import java.security.SecureRandom;

import me.yokeyword.fragmentation.anim.DefaultHorizontalAnimator;
import me.yokeyword.fragmentation.anim.FragmentAnimator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Subscription;

public class MainActivity extends BaseActivity {

    private SchoolMainFragment mainFragment;

    /**
     * Set by the first back press at the root screen. exitHandler clears it 1500 ms later, so only
     * a second press inside that window finishes the activity.
     */
    private boolean exitPending = false;
    Handler exitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            exitPending = false;
        }
    };

    @Override
    protected void initData(Bundle savedInstanceState) {
        // A null bundle means a fresh start. Otherwise the fragment manager has already restored
        // the fragment, so it is looked up rather than created again, which would add a duplicate.
        if (savedInstanceState == null) {
            mainFragment = new SchoolMainFragment();
        } else {
            mainFragment = findFragment(SchoolMainFragment.class);
        }
        loadRootFragment(R.id.contentLayout, mainFragment);

        updateChecker = new UpdateChecker(this);
        updateChecker.check("tencent", 3000L);

        completeBroadcast = new CompleteBroadcast();
        completeBroadcast.register(this);

        connectMqtt();
    }

    @Override
    protected Toolbar getToolbar() {
        return null;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    /**
     * Both stored values fall back to an empty string before login. The password sent is the hash
     * of id + stored password + a random code from 0 to 9999, followed by a comma and the code in
     * plain text. For code 42 it is hash(id + pw + "42") + ",42".
     */
    void connectMqtt() {
        String clientId = SpUtils.getInstance(activity).getString(
                "SP_KEY_CLIENT_ID", "");
        String clientPw = SpUtils.getInstance(activity).getString(
                "SP_KEY_CLIENT_PW", "");

        SecureRandom random=new SecureRandom();
        int code= random.nextInt(10000);

        String src=clientId + clientPw + code;
        String pw = HashUtils.hash(src) + "," + code;
        // A system property can override the broker URL. The client id is passed both as the
        // client id and as the last argument.
        String url = System.getProperty("newwindtools.mqtt", "tcp://cloud.example:1883");
        MqttManager.getInstance().connect(url, clientId, pw, clientId);
    }

    //fragmentation 左右切换动画
    @Override
    public FragmentAnimator onCreateFragmentAnimator() {
        return new DefaultHorizontalAnimator();
    }

    @Override
    public void onBackPressedSupport() {
        // With more than one back-stack entry, back pops a page. Only at the root does the
        // double-press exit apply.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            goBack();
        } else {
            if (exitPending) {
                finish();
            } else {
                //第1个页面按两次back退出
                exitPending = true;
                showToastLong("再按一次退出");
                exitHandler.sendEmptyMessageDelayed(0, 1500);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    /**
     * Removing message 0 keeps the handler from running after destruction. Any exception is
     * swallowed, so a throw in one step skips every step after it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            exitHandler.removeMessages(0);

            EventBus.getDefault().unregister(this);
            ServerApi.unsubscribeQuietly(timeSubscription);

            if (tokenDialog != null) {
                tokenDialog.dismiss();
                tokenDialog.cancel();
                tokenDialog = null;
            }

            MqttManager.destroy();

            completeBroadcast.unregister(this);
            if (updateChecker != null) {
                updateChecker.stop();
            }
        } catch (Exception ex) {
        }
    }

    MaterialDialog tokenDialog;


    /**
     * Runs on the main thread. The dialog is built once, on whatever activity is top of
     * MyApplication's stack, and later events show the same instance again. If the stack is empty,
     * nothing is shown. Because it cannot be cancelled, its button, which logs out, is the only
     * way to close it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void tokenDeprecated(UserTokenEvent userTokenEvent) {
        if (updateChecker != null && updateChecker.isRunning()) {
            updateChecker.stop();
        }

        if (tokenDialog == null) {
            Activity activity = MyApplication.getTopActivity();
            if (activity == null) {
                return;
            }

            tokenDialog = new MaterialDialog.Builder(activity)
                    .title("提示")
                    .content("您的登录账号异常, 请重新登录")
                    .positiveText("确定")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                            MyApplication.logout();
                        }
                    })
                    .cancelable(false)
                    .build();
        }

        tokenDialog.show();
    }

    private Subscription timeSubscription;
    /**
     * Uses the default thread mode, so it runs on the posting thread. Each event replaces the kept
     * subscription, and onDestroy unsubscribes only the latest one.
     */
    @Subscribe
    public void updateTime(TimeOutEvent timeOutEvent) {
        timeSubscription = ServerApi.syncTime();
    }

    UpdateChecker updateChecker;

    CompleteBroadcast completeBroadcast;

}
