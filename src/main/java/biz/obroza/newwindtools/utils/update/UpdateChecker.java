package biz.obroza.newwindtools.utils.update;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;

import biz.obroza.newwindtools.model.resp.RespBase;
import biz.obroza.newwindtools.model.resp.RespUpdate;
import biz.obroza.newwindtools.net.api.ServerApi;
import biz.obroza.newwindtools.ui.MyApplication;
import biz.obroza.newwindtools.utils.SpUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import rx.Subscriber;
import rx.Subscription;

/**
 * Asks the server for the latest version of a channel. A newer versionCode than the running one
 * shows a dialog whose button downloads the apk with the DownloadManager; CompleteBroadcast
 * installs it when the download ends.
 */
public class UpdateChecker {

    /** Preference key of the running download's id, read by CompleteBroadcast. */
    static final String SP_KEY_DOWNLOAD_ID = "SP_KEY_DOWNLOAD_ID";

    public interface UpdateListener {
        void onError();

        void onResult(boolean hasUpdate);
    }

    private final Context context;
    private UpdateListener listener;
    private Subscription subscription;

    public UpdateChecker(Context context) {
        this.context = context;
    }

    public void setListener(UpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces a check that is still running. timeout is in milliseconds.
     */
    public void check(String channel, long timeout) {
        stop();
        subscription = ServerApi.checkUpdate(channel, timeout, new Subscriber<RespBase<RespUpdate>>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                if (listener != null) {
                    listener.onError();
                }
            }

            @Override
            public void onNext(RespBase<RespUpdate> resp) {
                if (resp.code != 0) {
                    if (listener != null) {
                        listener.onError();
                    }
                    return;
                }
                boolean hasUpdate = resp.data != null && resp.data.versionCode > MyApplication.versionCode;
                if (hasUpdate) {
                    showUpdateDialog(resp.data);
                }
                if (listener != null) {
                    listener.onResult(hasUpdate);
                }
            }
        });
    }

    public boolean isRunning() {
        return subscription != null && !subscription.isUnsubscribed();
    }

    public void stop() {
        ServerApi.unsubscribeQuietly(subscription);
    }

    private void showUpdateDialog(final RespUpdate update) {
        new MaterialDialog.Builder(context)
                .title("发现新版本 v" + update.versionName)
                .content(update.updateLog)
                .positiveText("立即更新")
                .cancelable(!update.forceUpdate)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        download(update);
                    }
                })
                .build()
                .show();
    }

    /**
     * The apk goes to the app's external files dir (no storage permission needed); its id is kept
     * so CompleteBroadcast knows which finished download to install.
     */
    private void download(RespUpdate update) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(update.downloadPath));
        request.setTitle("新风工具 v" + update.versionName);
        request.setMimeType("application/vnd.android.package-archive");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS,
                "newwindtools_" + update.versionCode + ".apk");
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = downloadManager.enqueue(request);
        SpUtils.getInstance(context).put(SP_KEY_DOWNLOAD_ID, id);
    }
}
