/*
 * Listens for finished downloads, keeps only the one whose id matches the id UpdateChecker saved
 * in preferences, and opens the package installer on the downloaded file. register must come
 * before the download ends, and unregister must use the same context.
 */
package biz.obroza.newwindtools.utils.update;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import biz.obroza.newwindtools.utils.SpUtils;

/**
 * Installs the update apk when the DownloadManager reports the download UpdateChecker started.
 */
public class CompleteBroadcast extends BroadcastReceiver {

    public CompleteBroadcast() {
    }

    public void register(Context context) {
        context.registerReceiver(this, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    public void unregister(Context context) {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives -1; the saved id comes back as a Long because SpUtils.put stored
        // it with putLong, and anything else means the download is not ours, so the broadcast is
        // dropped.
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        Object ourId = SpUtils.getInstance(context).getObject(UpdateChecker.SP_KEY_DOWNLOAD_ID);
        if (!(ourId instanceof Long) || id != (Long) ourId) {
            return;
        }
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // null when the download failed
        Uri uri = downloadManager.getUriForDownloadedFile(id);
        if (uri == null) {
            return;
        }
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK is needed because the receiver's context is not an activity; the read grant
        // lets the installer open the content uri.
        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(install);
    }
}
