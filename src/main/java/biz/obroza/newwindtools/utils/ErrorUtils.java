package biz.obroza.newwindtools.utils;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import biz.obroza.newwindtools.R;
import biz.obroza.newwindtools.model.event.TimeOutEvent;
import biz.obroza.newwindtools.model.event.UserTokenEvent;
import biz.obroza.newwindtools.ui.MyApplication;

import com.lichfaker.common.utils.ToastUtils;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeoutException;

import org.greenrobot.eventbus.EventBus;

import retrofit2.HttpException;

/**
 * Turns cloud answer codes and request failures into the text shown to the user. The token and
 * time codes are also announced on the EventBus, where MainActivity and LoginActivity handle them.
 */
public class ErrorUtils {

    /** Answer code: the user token is invalid or expired. */
    public static final int CODE_TOKEN_INVALID = 1001;
    /** Answer code: the request timestamp is out of range. */
    public static final int CODE_TIME_OUT = 1002;

    public static String getErrorMessage(String msg, int code) {
        if (code == CODE_TOKEN_INVALID) {
            EventBus.getDefault().post(new UserTokenEvent());
        } else if (code == CODE_TIME_OUT) {
            EventBus.getDefault().post(new TimeOutEvent());
        }
        if (!TextUtils.isEmpty(msg)) {
            return msg;
        }
        return "请求失败(" + code + ")";
    }

    public static String getErrorMessage(Throwable throwable) {
        if (throwable instanceof UnknownHostException
                || throwable instanceof ConnectException
                || throwable instanceof NoRouteToHostException) {
            return MyApplication.appContext.getString(R.string.net_unconnected);
        } else if (throwable instanceof SocketTimeoutException
                || throwable instanceof TimeoutException) {
            return MyApplication.appContext.getString(R.string.net_retry);
        } else if (throwable instanceof HttpException) {
            return MyApplication.appContext.getString(R.string.net_server_error);
        }
        return "请求失败，请稍后重试";
    }

    public static void showError(String msg, int code) {
        show(getErrorMessage(msg, code));
    }

    public static void showError(Throwable throwable) {
        show(getErrorMessage(throwable));
    }

    /**
     * Callers may be on a background thread, so the toast is posted to the main thread.
     */
    private static void show(final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showShort(MyApplication.appContext, text);
            }
        });
    }
}
