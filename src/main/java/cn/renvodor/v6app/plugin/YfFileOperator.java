package cn.renvodor.v6app.plugin;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import cn.renvodor.v6app.FileDeleter;

import e.b.b.b.i_2;
import e.b.b.b.j_2;
import e.b.b.c.g_2;

import g.a.d_2;
import g.a.f_2;
import g.a.q.a;
import g.a.q.b_2;

import j.d0;
import j.h0;
import j.j0;
import j.k0;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Capacitor plugin that fetches server attachments in two ways. It can save them to the public
 * Downloads folder through the system DownloadManager. It can also fetch them into the app cache
 * and hand them to another app for viewing.
 */
@NativePlugin
public class YfFileOperator extends Plugin {
    private static final String LOG_TAG = "YfFileOperator";
    /**
     * Maps each DownloadManager id enqueued by download() to its file, so the completion receiver
     * ignores downloads this plugin did not start.
     */
    private final Map<Long, FileInfo> downloadRefIds = j_2.a();
    private BroadcastReceiver downloadCompleteReceiver;
    private DownloadManager downloadManager;
    private final d0 client = new d0();

    /**
     * Per-file directories created by openWith(). All of them are deleted when the plugin is
     * destroyed.
     */
    private final List<File> cacheFiles = i_2.a();

    private final a disposables = new a();

    /**
     * True when at least one installed activity resolves the intent. A null result list counts as
     * none.
     */
    private boolean canOpen(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.GET_SIGNATURES);
        return (list == null ? 0 : list.size()) > 0;
    }

    /**
     * An existing file is reused without a network request, so each file id is fetched at most
     * once while the cache lasts.
     */
    private d_2<File> downloadToFile(String url, File downFile) {
        return d_2.a((f_2<File>) emitter -> {
            if (downFile.exists()) {
                emitter.b(downFile);
                emitter.onComplete();
                return;
            }

            // The parent is the per-fileId directory, and it must exist before writing.
            downFile.getParentFile().mkdirs();
            h0.a builder = new h0.a();
            builder.b(url);
            h0 request = builder.a();
            try (j0 response = client.a(request).b()) {
                k0 body = response.b();
                // Nothing is written when the response has no body
                if (body != null) {
                    try (InputStream inputStream = body.byteStream()) {
                        Log.v(LOG_TAG, "write attachment in: " + g_2.a(downFile).a(inputStream));
                    }
                }
            }
            // The path is emitted even when the response had no body and nothing was written.
            emitter.b(downFile);
            emitter.onComplete();
        });
    }

    /**
     * Both paths are canonicalized, so ".." segments and symlinks are resolved before comparing.
     * The trailing separator keeps a sibling such as "attachments2" from matching "attachments".
     * An IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns null when no extension is found or MimeTypeMap does not know it. Lower-casing makes
     * "PDF" and "pdf" map alike.
     */
    private static String getMimeType(String fileName) {
        String fileExtension = null;

        if (fileName.contains("://")) {
            fileExtension = MimeTypeMap.getFileExtensionFromUrl(fileName);
        } else {
            fileExtension = g_2.a(fileName);
        }

        if (fileExtension != null) {
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
            return mimeType;
        }
        return null;
    }

    @PluginMethod()
    public void download(PluginCall call) {
        String baseUrl = call.getString("baseUrl");
        String fileName = call.getString("fileName");
        String fileId = call.getString("fileId");

        // The outcome reaches the user only through toasts and the system notification.
        getActivity().runOnUiThread(() -> {
            b_2 subscribe = new e.c.a.b_2(getActivity())
                    .b(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .a(isGranted -> {
                        if (!isGranted) {
                            Toast.makeText(getContext(), "未授予写入权限", Toast.LENGTH_SHORT).show();
                        } else {
                            Uri requestUrl = Uri.parse(baseUrl + "common/updownfile/jsp/updownfile.do?action=downByApp&fileId=" + fileId);
                            DownloadManager.Request downloadRequest = new DownloadManager.Request(requestUrl);
                            // 漫游状态下不可下载
                            downloadRequest.setAllowedOverRoaming(false);

                            downloadRequest.setTitle(fileName);
                            downloadRequest.setDescription("正在下载: " + fileName);
                            downloadRequest.setVisibleInDownloadsUi(false);
                            downloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                            // The file is saved under its server name in the public Downloads
                            // directory.
                            downloadRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

                            DownloadManager downloadManager = getContext().getSystemService(DownloadManager.class);
                            long downloadRefId = downloadManager.enqueue(downloadRequest);
                            // The id is recorded right after enqueue so the completion broadcast
                            // can be matched to the file.
                            downloadRefIds.put(downloadRefId, new FileInfo(fileId, fileName));
                            Toast.makeText(getContext(), "开始下载文件...", Toast.LENGTH_SHORT).show();
                        }
                    }, throwable -> {
                        Toast.makeText(getContext(), "下载文件失败", Toast.LENGTH_SHORT).show();
                        Log.e(LOG_TAG, "下载文件失败", throwable);
                    });

            disposables.c(subscribe);
            call.g();
        });
    }

    @Override
    protected void handleOnDestroy() {
        super.handleOnDestroy();
        disposables.b();
        // Unregisters the receiver registered in load().
        getActivity().unregisterReceiver(downloadCompleteReceiver);
        downloadRefIds.clear();
        // Deletes every directory recorded by openWith().
        for (File file : cacheFiles) {
            FileDeleter.deleteRecursively(file, true);
        }
    }

    @Override
    public void load() {
        super.load();
        downloadManager = getActivity().getSystemService(DownloadManager.class);

        downloadCompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts for unknown ids, including the -1 default, are dropped. remove() also
                // makes each download announced at most once.
                long downloadRefId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                FileInfo fileInfo = downloadRefIds.remove(downloadRefId);
                if (fileInfo == null) {
                    return;
                }

                DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadRefId);
                Cursor c = downloadManager.query(query);
                if (c != null && c.moveToNext()) {
                    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int status = c.getInt(columnIndex);
                    c.close();
                    String msg;
                    // Any status other than failed is reported as saved.
                    if (status == DownloadManager.STATUS_FAILED) {
                        msg = "下载文件[" + fileInfo.fileName + "]失败";
                    } else {
                        msg = "文件[" + fileInfo.fileName + "已保存到下载目录";
                    }
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            }
        };
        getActivity().registerReceiver(downloadCompleteReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @PluginMethod()
    public void openWith(PluginCall call) {
        String baseUrl = call.getString("baseUrl");
        String fileName = call.getString("fileName");
        String fileId = call.getString("fileId");

        FileInfo fileInfo = new FileInfo(fileId, fileName);

        // The external cache is preferred. The internal cache is used when external storage is
        // unavailable.
        File tempDir = getContext().getExternalCacheDir();
        if (tempDir == null) {
            tempDir = getContext().getCacheDir();
        }
        File attachmentsDir = new File(tempDir, "attachments");
        // The layout is attachments/<fileId>/<fileName>, so equal names with different ids do not
        // collide.
        String downFilePath = fileInfo.fileId + "/" + fileInfo.fileName;
        // 下载服务器上的文件
        File downFile = new File(attachmentsDir, downFilePath);
        File downDir = downFile.getParentFile();
        // Rejects ids or names that escape the attachments directory. For example, a fileName of
        // "../../y" resolves its parent to the cache root and fails the first check.
        if (downDir == null || !isInsideDir(attachmentsDir, downDir) || !isInsideDir(downDir, downFile)) {
            Log.e(LOG_TAG, "获取预览文件失败: " + downFilePath);
            call.a("获取预览文件失败");
            return;
        }
        // Recorded before the download starts, so the directory is removed on destroy even if the
        // download fails.
        cacheFiles.add(downDir);

        String url = baseUrl + "common/updownfile/jsp/updownfile.do?action=downByApp&fileId=" + fileId;

        Toast toast = Toast.makeText(getContext(), "开始下载预览文件...", Toast.LENGTH_SHORT);
        toast.show();

        b_2 subscribe = downloadToFile(url, downFile).b(g.a.w.a.b()).a(g.a.p.b.a.a())
                .a(file -> {
                    // The authority must match the app's FileProvider, and the file must lie in a
                    // path configured for it, or getUriForFile throws.
                    Uri uri = FileProvider.getUriForFile(getContext(), "com.szmeizhi.erpApp.fileprovider", file);

                    String mimeType = getMimeType(fileName);
                    Log.v(LOG_TAG, "fileName: " + fileName + ", mimeType: " + mimeType);

                    Intent intent = new Intent();
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, mimeType);
                    // The read grant lets the receiving app open the content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    if (canOpen(getContext(), intent)) {
                        // The progress toast is removed only when a viewer actually starts.
                        toast.cancel();
                        getContext().startActivity(intent);
                    } else {
                        Toast.makeText(getContext(), "没有可以处理该文件的应用程序", Toast.LENGTH_SHORT).show();
                    }
                }, throwable -> {
                    // The partial file is removed so the exists() shortcut in downloadToFile does
                    // not reuse it later.
                    downFile.delete();
                    Log.e(LOG_TAG, "获取预览文件失败", throwable);
                    Toast.makeText(getContext(), "获取预览文件失败", Toast.LENGTH_SHORT).show();
                });
        disposables.c(subscribe);
        call.g();
    }

    @PluginMethod()
    public void preview(PluginCall call) {
        call.g();
    }
}
