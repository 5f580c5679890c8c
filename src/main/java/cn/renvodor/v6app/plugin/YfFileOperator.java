/*
 * Capacitor plugin that fetches server attachments by file id in two ways. download asks for
 * storage permission, then queues a DownloadManager job into the public Downloads folder. openWith
 * fetches the file with OkHttp into an app cache folder and hands it to an outside viewer through
 * a FileProvider URI. Both build the same updownfile.do URL from baseUrl and fileId. Queued jobs
 * are tracked in downloadRefIds so the completion receiver registered in load can report each job
 * once; openWith folders gather in cacheFiles and are deleted, with all subscriptions disposed,
 * when the plugin is destroyed.
 */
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

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Files;

import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

@NativePlugin
public class YfFileOperator extends Plugin {
    private static final String LOG_TAG = "YfFileOperator";
    /**
     * Maps DownloadManager job ids to the file each job fetches; download writes it and the
     * completion receiver drains it, so broadcasts for other jobs are ignored.
     */
    private final Map<Long, FileInfo> downloadRefIds = Maps.newHashMap();
    private BroadcastReceiver downloadCompleteReceiver;
    private DownloadManager downloadManager;
    private final OkHttpClient client = new OkHttpClient();

    /**
     * Per-file-id folders created by openWith, deleted recursively in handleOnDestroy; an id
     * opened twice is added twice.
     */
    private final List<File> cacheFiles = Lists.newArrayList();

    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * True when at least one installed activity resolves the intent; a null list counts as none.
     */
    private boolean canOpen(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.GET_SIGNATURES);
        return (list == null ? 0 : list.size()) > 0;
    }

    /**
     * Emits downFile once it is on disk. A file that already exists is returned without a request,
     * so anything in the cache folder counts as an earlier complete download. The OkHttp call
     * blocks, so callers subscribe on an I/O scheduler, and a thrown exception reaches the
     * subscriber's error handler.
     */
    private Observable<File> downloadToFile(String url, File downFile) {
        return Observable.create(emitter -> {
            if (downFile.exists()) {
                emitter.onNext(downFile);
                emitter.onComplete();
                return;
            }

            // Creates the fileId folder on first use; the result is not checked, so a failure
            // shows up later as a write error.
            downFile.getParentFile().mkdirs();
            Request request = new Request.Builder().url(url).build();
            try (Response response = client.newCall(request).execute()) {
                // An error status fails the download, so its page is not kept as the attachment.
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code());
                }
                ResponseBody body = response.body();
                // Nothing is written when the response has no body
                if (body != null) {
                    try (InputStream inputStream = body.byteStream()) {
                        // Copies the response stream into downFile and logs the number of bytes
                        // written.
                        Log.v(LOG_TAG, "write attachment in: " + Files.asByteSink(downFile).writeFrom(inputStream));
                    }
                }
            }
            emitter.onNext(downFile);
            emitter.onComplete();
        });
    }

    /**
     * Compares canonical paths, so '..' segments and symlinks are resolved first. The trailing
     * separator stops a sibling with a shared prefix from matching: with dir /c/attachments,
     * /c/attachments2/x does not start with /c/attachments/ and gives false. A path equal to dir
     * also gives false, and any IOException counts as outside.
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
     * Takes the extension from the name and lowercases it before lookup, so report.PDF gives pdf
     * and then application/pdf. Names containing :// are parsed as URLs so a query part is not
     * read as the extension. Returns null when no type is known, and openWith passes that null to
     * the view intent unchanged.
     */
    private static String getMimeType(String fileName) {
        String fileExtension = null;

        if (fileName.contains("://")) {
            fileExtension = MimeTypeMap.getFileExtensionFromUrl(fileName);
        } else {
            fileExtension = Files.getFileExtension(fileName);
        }

        if (fileExtension != null) {
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
            return mimeType;
        }
        return null;
    }

    /**
     * Resolves the call as soon as the permission request is subscribed, before the user answers
     * or any job is queued; the outcome is shown only as toasts.
     */
    @PluginMethod()
    public void download(PluginCall call) {
        String baseUrl = call.getString("baseUrl");
        String fileName = call.getString("fileName");
        String fileId = call.getString("fileId");

        // RxPermissions is created and its request subscribed on the UI thread.
        getActivity().runOnUiThread(() -> {
            Disposable subscribe = new RxPermissions(getActivity())
                    .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .subscribe(isGranted -> {
                        if (!isGranted) {
                            Toast.makeText(getContext(), "未授予写入权限", Toast.LENGTH_SHORT).show();
                        } else {
                            // baseUrl is expected to end with a slash, because the path is
                            // appended to it directly.
                            Uri requestUrl = Uri.parse(baseUrl + "common/updownfile/jsp/updownfile.do?action=downByApp&fileId=" + fileId);
                            DownloadManager.Request downloadRequest = new DownloadManager.Request(requestUrl);
                            // 漫游状态下不可下载
                            downloadRequest.setAllowedOverRoaming(false);

                            downloadRequest.setTitle(fileName);
                            downloadRequest.setDescription("正在下载: " + fileName);
                            downloadRequest.setVisibleInDownloadsUi(false);
                            downloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                            // Saves under the public Downloads folder using fileName as given,
                            // which is the folder the completion toast refers to.
                            downloadRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

                            DownloadManager downloadManager = getContext().getSystemService(DownloadManager.class);
                            // The job id is recorded here, linking it to its FileInfo so the
                            // completion broadcast can be matched.
                            long downloadRefId = downloadManager.enqueue(downloadRequest);
                            downloadRefIds.put(downloadRefId, new FileInfo(fileId, fileName));
                            Toast.makeText(getContext(), "开始下载文件...", Toast.LENGTH_SHORT).show();
                        }
                    }, throwable -> {
                        Toast.makeText(getContext(), "下载文件失败", Toast.LENGTH_SHORT).show();
                        Log.e(LOG_TAG, "下载文件失败", throwable);
                    });

            // Kept so handleOnDestroy can dispose a permission request that is still pending.
            disposables.add(subscribe);
            call.success();
        });
    }

    @Override
    protected void handleOnDestroy() {
        super.handleOnDestroy();
        disposables.dispose();
        getActivity().unregisterReceiver(downloadCompleteReceiver);
        downloadRefIds.clear();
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
                // remove both looks the job up and forgets it, so each job is reported once; -1,
                // or any id download did not queue, finds nothing and returns.
                long downloadRefId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                FileInfo fileInfo = downloadRefIds.remove(downloadRefId);
                if (fileInfo == null) {
                    return;
                }

                DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadRefId);
                Cursor c = downloadManager.query(query);
                // Only the first row is read, since the filter matches one id. Every status except
                // failed is reported as saved.
                if (c != null && c.moveToNext()) {
                    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int status = c.getInt(columnIndex);
                    c.close();
                    String msg;
                    if (status == DownloadManager.STATUS_FAILED) {
                        msg = "下载文件[" + fileInfo.fileName + "]失败";
                    } else {
                        msg = "文件[" + fileInfo.fileName + "已保存到下载目录";
                    }
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                } else if (c != null) {
                    c.close();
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

        File tempDir = getContext().getExternalCacheDir();
        if (tempDir == null) {
            tempDir = getContext().getCacheDir();
        }
        File attachmentsDir = new File(tempDir, "attachments");
        String downFilePath = fileInfo.fileId + "/" + fileInfo.fileName;
        // 下载服务器上的文件
        File downFile = new File(attachmentsDir, downFilePath);
        File downDir = downFile.getParentFile();
        // Rejects ids or names that leave the expected folders: fileId ../x puts downDir outside
        // attachments, and fileName ../../y puts downFile outside downDir. A null parent also
        // fails.
        if (downDir == null || !isInsideDir(attachmentsDir, downDir) || !isInsideDir(downDir, downFile)) {
            Log.e(LOG_TAG, "获取预览文件失败: " + downFilePath);
            call.error("获取预览文件失败");
            return;
        }
        // Registered before downloading, so the folder is removed on destroy even if the download
        // fails.
        cacheFiles.add(downDir);

        String url = baseUrl + "common/updownfile/jsp/updownfile.do?action=downByApp&fileId=" + fileId;

        Toast toast = Toast.makeText(getContext(), "开始下载预览文件...", Toast.LENGTH_SHORT);
        toast.show();

        // Network I/O runs on the io scheduler, and the result and any error are handled on the
        // main thread, where toasts and startActivity are used.
        Disposable subscribe = downloadToFile(url, downFile).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(file -> {
                    // The authority must match the app's declared FileProvider, and the file must
                    // lie under a path that provider exposes.
                    Uri uri = FileProvider.getUriForFile(getContext(), "com.szmeizhi.erpApp.fileprovider", file);

                    String mimeType = getMimeType(fileName);
                    Log.v(LOG_TAG, "fileName: " + fileName + ", mimeType: " + mimeType);

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, mimeType);
                    // Lets the receiving app read the content URI without holding a storage
                    // permission.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // Checked first because startActivity throws ActivityNotFoundException when
                    // nothing handles the intent.
                    if (canOpen(getContext(), intent)) {
                        toast.cancel();
                        getContext().startActivity(intent);
                    } else {
                        Toast.makeText(getContext(), "没有可以处理该文件的应用程序", Toast.LENGTH_SHORT).show();
                    }
                }, throwable -> {
                    // Removes any partly written file; otherwise downloadToFile would hand it back
                    // as cached on the next attempt.
                    downFile.delete();
                    Log.e(LOG_TAG, "获取预览文件失败", throwable);
                    Toast.makeText(getContext(), "获取预览文件失败", Toast.LENGTH_SHORT).show();
                });
        disposables.add(subscribe);
        call.success();
    }

    @PluginMethod()
    public void preview(PluginCall call) {
        call.success();
    }
}
