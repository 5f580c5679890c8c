package cn.renvodor.v6app.yfwebview;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import cn.renvodor.v6app.plugin.ImagePicker;

import com.szmeizhi.erpApp.R;

import com.google.common.base.Charsets;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.io.Files;

import com.zhihu.matisse.Matisse;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.Subject;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

class YfWebViewClient extends WebViewClient {
    private final String baseUrl;
    private final OkHttpClient httpClient;
    private final YfWebViewActivity activity;
    /**
     * Raw login body: fetchAccessId posts it to the login endpoint, and openSubForm passes it to
     * the child activity.
     */
    private final String credential;
    /**
     * Not final, because fetchAccessId replaces it after a re-login; openSubForm forwards whatever
     * value it holds at that moment.
     */
    private String accessId;
    /**
     * 当前加载的地址
     */
    private String currentUrl;
    /**
     * 进度条相关
     */
    private final Subject<Integer> progressSubject = BehaviorSubject.create();

    /**
     * Parses query strings such as "a=1&b=2" into an ordered map; Guava throws
     * IllegalArgumentException on a pair without "=" or on a repeated key.
     */
    static final Splitter.MapSplitter QUERY_SPLITTER = Splitter.on("&").withKeyValueSeparator("=");
    /**
     * The separators are the two-character sequences backslash-n and backslash-t, not a real
     * newline and tab. evaluateJavascript hands back the page's string JSON-encoded, where those
     * characters appear escaped.
     */
    private static final Splitter.MapSplitter NEWLINE_TAB_SPLITTER = Splitter.on("\\n").withKeyValueSeparator("\\t");

    YfWebViewClient(YfWebViewActivity activity,
                    String credential,
                    String baseUrl,
                    String currentUrl,
                    String accessId) {
        this.httpClient = new OkHttpClient();
        this.activity = activity;
        this.credential = credential;
        this.baseUrl = baseUrl;
        this.currentUrl = currentUrl;
        this.accessId = accessId;
        ProgressBar progressBar = activity.findViewById(R.id.progressBar);
        // debounce forwards a visibility only after 200 ms pass without a newer one. A page that
        // starts and finishes within 100 ms therefore applies only INVISIBLE, and the bar does not
        // flash. Each value is moved to the main thread before it touches the view.
        activity.addDisposable(progressSubject.debounce(200L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(progressBar::setVisibility));
    }

    /**
     * 调用JS注入按钮
     * @param view 浏览器组件
     */
    private void injectFormButtons(WebView view) {
        // 调用JS注入按钮
        view.evaluateJavascript("getFormSystemButton && getFormSystemButton()", result -> {
            // The catch also covers the IllegalArgumentException the splitter throws for a
            // malformed button string; in that case no actions are set.
            try {
                // 返回的JSON字符串前后会有双引号
                if (Strings.isNullOrEmpty(result)) return;
                // 去除首尾双引号
                result = result.replaceAll("^\"|\"$", "");
                if (Strings.isNullOrEmpty(result)) return;
                // 表单原有的退出、打印、预览按钮
                Set<String> removedItems = ImmutableSet.of("退出", "打印", "预览");
                LinkedHashMap<String, WebViewAction> actions = Maps.newLinkedHashMap();
                // Each line is a name, a tab and a script: "Save\tsave()" followed by
                // "Submit\tsubmit()" gives two entries in page order, and the LinkedHashMap keeps
                // that order.
                Map<String, String> buttons = NEWLINE_TAB_SPLITTER.split(result);
                for (Map.Entry<String, String> entry : buttons.entrySet()) {
                    String name = entry.getKey();
                    if (removedItems.contains(name)) continue;
                    String script = entry.getValue();
                    // script is captured per entry. The action runs it in the WebView it is
                    // invoked with, and does nothing for a button whose script is empty.
                    actions.put(name, (t) -> {
                        if (Strings.isNullOrEmpty(script)) return;
                        t.evaluateJavascript(script, null);
                    });
                }
                activity.setActions(actions);
            } catch (Exception e) {
                Log.e("YfWebView", "生成表单按钮失败, 按钮内容:" + result, e);
            }
        });
    }

    /**
     * 结束当前操作，并将Extra设置为{@code taskCompleted}
     * @param view WebView
     */
    private void finishWithTaskCompleted(WebView view) {
        Intent intent = new Intent(this.activity, YfWebViewActivity.class);
        // The caller receives result code 10010 with documentEvent set to taskCompleted; setResult
        // has to come before finish for the result to reach it.
        intent.putExtra("documentEvent", "taskCompleted");
        this.activity.setResult(10010, intent);
        this.activity.finish();
    }

    /**
     * 处理{@code openSubForm} Action
     */
    private void openSubForm(WebView webView, Map<String, String> args) {
        // 取URL
        String url = decodeUrl(args.get("url"));
        Log.v("YfWebView", "openSubFormAction: " + url);
        // The decoded url is appended to baseUrl, so the page sends a path relative to it.
        String fullUrl = this.baseUrl + url;
        // 打开子表单
        Intent intent = new Intent(this.activity, YfWebViewActivity.class);
        intent.putExtra("url", fullUrl);
        intent.putExtra("credential", this.credential);
        intent.putExtra("baseUrl", this.baseUrl);
        intent.putExtra("accessID", this.accessId);
        // The same request code 10011 picks this sub-form's result out of requestActivityResult.
        activity.startActivityForResult(intent, 10011);
        activity.addDisposable(activity.requestActivityResult(10011)
                .subscribe((result) -> {
                    String subParam = result.getStringExtra("returnData");
                    if (Strings.isNullOrEmpty(subParam)) return;
                    // JSONObject.quote wraps the data in quotes and escapes it, so any text
                    // arrives in ipadSetWindowSubParam as one JS string argument.
                    webView.evaluateJavascript(
                            "ipadSetWindowSubParam(" + JSONObject.quote(subParam) + ")", null);
                }));
    }

    /**
     * 对URL进行UTF-8解码, 失败时返回空字符串。
     */
    private static String decodeUrl(String url) {
        try {
            return URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        progressSubject.onNext(View.INVISIBLE);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // onPageStarted shows the bar and onPageFinished hides it; both go through
        // progressSubject, so the 200 ms debounce applies.
        progressSubject.onNext(View.VISIBLE);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        Log.v("YfWebView", "onReceivedError: " + error.getDescription());
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Cancelling stops the resource that failed its certificate check from loading, with no
        // prompt to the user.
        handler.cancel();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.v("YfWebView", "loading url: " + url);
        // Any URL starting with "result" is treated as a message from the page and is never
        // loaded; result URLs that match no branch are dropped.
        if (url.startsWith("result")) {
            if (url.equals("result://open.com")) {
                injectFormButtons(view);
            } else if (url.equals("result://removeclose.com")) {
                // 表单处理完成时, 关闭当前页面
                finishWithTaskCompleted(view);
            } else if (url.startsWith("result://request")) {
                // 处理请求
                handleResultRequest(view, url);
            }
            return true;
        } else if (url.contains("login.do?action=load")) {
            try {
                // The login page is never shown: the current page is reloaded with a fresh
                // accessID. Both outcomes return true, so the WebView does not load the login URL.
                reloadWithAccessId(view);
                return true;
            } catch (Exception e) {
                // 重新登录失败
                Log.e("YfWebView", "登录失败", e);
                showAlert("用户授权出现了问题");
                return true;
            }
        } else {
            // Stored so that reloadWithAccessId can return to this page after a redirect to login;
            // returning false lets the WebView load it.
            currentUrl = url;
            return false;
        }
    }

    private void setReturnData(WebView webView, Map<String, String> args) {
        String data = args.get("returnData");
        // Only returnData is passed on; if that key is missing, null is handed to the activity.
        activity.setReturnData(data);
    }

    /**
     * 处理{@code openAttachment} Action
     */
    private void openAttachment(Map<String, String> args) {
        LinkedHashMap<String, WebViewAction> actions = this.buildAttachmentMenu(args);
        activity.showActions(actions);
    }

    private static String getMimeType(String url) {
        String extension;
        // URLs go through MimeTypeMap, which drops any query and fragment. Plain file names use
        // Guava, which returns the text after the last dot, or an empty string.
        if (url.contains("://")) {
            extension = MimeTypeMap.getFileExtensionFromUrl(url);
        } else {
            extension = Files.getFileExtension(url);
        }
        if (extension != null) {

            MimeTypeMap mime = MimeTypeMap.getSingleton();
            // Lower-casing lets "report.PDF" map through "pdf" to application/pdf; an unknown
            // extension yields null.
            return mime.getMimeTypeFromExtension(extension.toLowerCase());
        }
        return null;
    }

    /**
     * 重新加载页面, 填入新的{@code accessID}参数
     */
    private void reloadWithAccessId(WebView view) {
        Log.v("YfWebView", "relogin user");
        // An unparsable currentUrl throws here, and shouldOverrideUrlLoading turns that into the
        // alert.
        HttpUrl originalUrl = HttpUrl.parse(currentUrl);
        if (originalUrl == null) {
            throw new IllegalStateException("解析 URL 失败");
        }
        // blockingFirst holds the calling thread, normally the main thread, until the login
        // request on the io scheduler answers. A failed login is rethrown from here.
        String accessId = fetchAccessId()
                .subscribeOn(Schedulers.io())
                .blockingFirst();
        // setQueryParameter replaces any existing accessID values: ?id=5&accessID=old becomes
        // ?id=5&accessID=new.
        HttpUrl newUrl = originalUrl.newBuilder().setQueryParameter("accessID", accessId).build();
        Log.v("YfWebView", "reload Url: " + newUrl);
        view.loadUrl(newUrl.toString());
    }

    /**
     * 处理图片上传
     */
    private void handleImageUpload(WebView webView, Map<String, String> args) {
        String callback = args.get("callback");
        String[] permissions = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
        };
        // Each step starts only after the one before it emits: permissions, then the picker, then
        // its activity result, then the upload. Any error ends the chain in the error handler
        // below.
        Disposable t = activity.requestRuntimePermissions(permissions)
                .filter((granted) -> {
                    if (!granted) {
                        Toast.makeText(activity, "未授予读取文件/拍照权限", Toast.LENGTH_SHORT).show();
                    }
                    // A refusal shows a toast and filters the value out, so no picker opens and
                    // the page callback is never called.
                    return granted;
                })
                .flatMap((granted) -> {
                    // The returned code is the one requestActivityResult waits for.
                    int requestCode = ImagePicker.showPicker(activity);
                    return activity.requestActivityResult(requestCode);
                })
                .flatMap((result) -> {
                    List<Uri> preloadUris = Matisse.obtainResult(result);
                    if (preloadUris == null) {
                        // A null result list becomes an error and is reported like a failed
                        // upload.
                        return Observable.error(new IllegalStateException("无法获取图片信息"));
                    }
                    ImagesUploader uploader = new ImagesUploader(activity, baseUrl);
                    // The upload runs on the io scheduler, and the file list comes back on the
                    // main thread, where the WebView can be used.
                    return uploader.upload(preloadUris)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread());
                })
                .subscribe((attachedFiles) -> callJsCallback(webView, callback, new JSONArray(attachedFiles)), (error) -> {
                    String message = Strings.nullToEmpty(error.getMessage());
                    String errorMessage;
                    if (Strings.isNullOrEmpty(message)) {
                        errorMessage = "上传文件失败";
                    } else {
                        errorMessage = "上传文件失败: " + message;
                    }
                    Log.e("YfWebView", errorMessage, error);
                    Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
                    // 以空结果调用回调函数
                    callJsCallback(webView, callback, null);
                });
        activity.addDisposable(t);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Newer WebView versions call this overload; it defers to the string version so both paths
        // get the same handling.
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    /**
     * 处理{@code result://request}类型的JavaScript请求
     */
    private void handleResultRequest(WebView webView, String url) {
        // result://request?
        String queryStr = url.substring(16 + 1);
        Map<String, String> args = Maps.transformEntries(QUERY_SPLITTER.split(queryStr), (key, value) -> {
            // value 做 urldecode
            try {
                return URLDecoder.decode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return value;
            }
        });
        if (args.containsKey("action")) {
            dispatchAction(webView, args);
        }
    }

    /**
     * 处理JS消息, 分发到响应的Action Handler。
     */
    private void dispatchAction(WebView webView, Map<String, String> args) {
        // Action names are compared exactly; any other action does nothing.
        String action = args.get("action");
        if ("openSubForm".equals(action)) { // 打开子表单
            openSubForm(webView, args);
        } else if ("openAttachment".equals(action)) { // 打开附件菜单
            openAttachment(args);
        } else if ("imageUpload".equals(action)) { // 上传图片
            handleImageUpload(webView, args);
        } else if ("setReturnData".equals(action)) { // 设置回传数据
            setReturnData(webView, args);
        }
    }

    /**
     * 显示alert弹窗
     * @param msg 弹窗内容
     */
    private void showAlert(String msg) {
        // The dialog has only a confirm button, and it closes the activity.
        new AlertDialog.Builder(activity)
                .setMessage(msg)
                .setPositiveButton("确定", (di, v) -> activity.finish())
                .show();

    }

    /**
     * 创建{@code openAttachment}的弹出菜单。
     */
    private LinkedHashMap<String, WebViewAction> buildAttachmentMenu(Map<String, String> args) {
        AttachmentInfo attachment = AttachmentInfo.fromParams(baseUrl, args);
        // Insertion order is kept, so "下载" comes first.
        LinkedHashMap<String, WebViewAction> menus = Maps.newLinkedHashMap();
        // Both actions ignore the WebView they receive and act on the activity and the parsed
        // attachment.
        menus.put("下载", (webView) -> downloadFile(activity, attachment));
        menus.put("用其他应用打开", (webView) -> previewFile(activity, attachment));
        return menus;
    }

    /**
     * 下载文件
     */
    private void downloadFile(Context context, AttachmentInfo attachment) {
        String[] permissions = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        Disposable t = activity.requestRuntimePermissions(permissions)
                .subscribe((granted) -> {
                    if (!granted) {
                        Toast.makeText(context, "未授予写入权限", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String fileName = attachment.fileName;
                    File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    // The file name from the page must resolve to a path below the Downloads
                    // folder, so a name like "../x" is refused before anything is enqueued.
                    if (fileName == null || !isInsideDir(downloadsDir, new File(downloadsDir, fileName))) {
                        Toast.makeText(context, "下载文件失败", Toast.LENGTH_SHORT).show();
                        Log.e("YfWebView", "下载文件失败, 文件名无效: " + fileName);
                        return;
                    }
                    Uri source = Uri.parse(attachment.downloadUrl);
                    DownloadManager.Request request = new DownloadManager.Request(source);
                    // 漫游时不允许下载
                    request.setAllowedOverRoaming(false);
                    request.setTitle(fileName);
                    request.setDescription("正在下载: " + fileName);
                    request.setVisibleInDownloadsUi(false); // 不在系统下载界面中展示
                    // 下载进行中和下载完成后都显示通知
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // DownloadManager writes to Downloads/fileName, the same path checked above.
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                    DownloadManager manager = context.getSystemService(DownloadManager.class);
                    long downloadId = manager.enqueue(request);
                    // The id returned by enqueue is recorded in the activity together with its
                    // attachment.
                    activity.putPendingDownload(downloadId, attachment);
                    Toast.makeText(context, "开始下载文件...", Toast.LENGTH_SHORT).show();
                }, (error) -> {
                    Toast.makeText(context, "下载文件失败", Toast.LENGTH_SHORT).show();
                    Log.e("YfWebView", "下载文件失败", error);
                });
        activity.addDisposable(t);
    }

    /**
     * 预览文件。将文件下载到本地的缓存目录, 调用其他应用打开。
     * @param activity 当前Activity对象
     * @param attachment 附件信息
     */
    private void previewFile(Activity activity, AttachmentInfo attachment) {
        File dataDir = activity.getExternalCacheDir();
        if (dataDir == null) { // 获取不到外部缓存目录，使用内部缓存目录
            dataDir = activity.getCacheDir();
        }
        File attachmentsDir = new File(dataDir, "attachments");
        // Files are kept under attachments/fileId/fileName. Equal names from different ids do not
        // collide, and a later preview with the same id and name reuses the cached copy.
        String relativePath = attachment.fileId + "/" + attachment.fileName;
        File targetFile = new File(attachmentsDir, relativePath);
        if (!isInsideDir(attachmentsDir, targetFile)) {
            Log.e("YfWebView", "获取预览文件失败, 文件路径无效: " + relativePath);
            Toast.makeText(activity, "获取预览文件失败", Toast.LENGTH_SHORT).show();
            return;
        }
        // The whole fileId folder, not only the file, is registered with the activity as
        // temporary.
        this.activity.addTempFile(targetFile.getParentFile());

        Toast loadingToast = Toast.makeText(activity, "开始下载预览文件...", Toast.LENGTH_SHORT);
        loadingToast.show();
        Disposable t = downloadToFile(attachment.downloadUrl, targetFile)
                .subscribeOn(Schedulers.io()) // 在工作线程做IO
                .observeOn(AndroidSchedulers.mainThread()) // 在主线程处理Activity结果
                .subscribe((file) -> {
                    // The authority must match a FileProvider declared for the app, and the file
                    // must lie in a path it exposes. Otherwise getUriForFile throws, and the error
                    // branch runs.
                    Uri fileUri = FileProvider.getUriForFile(activity,
                            "com.szmeizhi.erpApp.fileprovider", file);
                    String fileName = attachment.fileName;
                    String mimeType = getMimeType(fileName);
                    Log.v("YfWebView", "fileName: " + fileName + ", mimeType: " + mimeType);
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(fileUri, mimeType);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The loading toast is cancelled only when a viewer is launched; otherwise it
                    // stays alongside the no-app message.
                    if (hasAppToHandle(activity, intent)) {
                        loadingToast.cancel();
                        activity.startActivity(intent);
                    } else {
                        Toast.makeText(activity, "没有可以处理该文件的应用程序", Toast.LENGTH_SHORT).show();
                    }
                }, (error) -> {
                    // 下载失败后, 删除文件
                    targetFile.delete();

                    Log.e("YfWebView", "获取预览文件失败", error);
                    Toast.makeText(activity, "获取预览文件失败", Toast.LENGTH_SHORT).show();
                });
        this.activity.addDisposable(t);
    }

    /**
     * 将文件下载到本地, 文件已存在时直接使用。
     * @param sourceUrl 文件远程地址
     * @param targetFile 目标地址
     */
    private Observable<File> downloadToFile(String sourceUrl, File targetFile) {
        return Observable.create(observer -> {
            // An existing file is emitted at once, without any network request.
            if (targetFile.exists()) {
                // 已经有文件了
                observer.onNext(targetFile);
                observer.onComplete();
                return;
            }

            File parentDir = targetFile.getParentFile();
            // Creates the fileId folder and any missing parents before writing.
            parentDir.mkdirs();

            Request request = new Request.Builder().url(sourceUrl).build();
            // The call runs synchronously on the subscribing thread, here the io scheduler, and
            // try-with-resources closes the response on every path.
            try (Response response = httpClient.newCall(request).execute()) {
                // An error status fails the download, so its page is not kept as the attachment.
                if (!response.isSuccessful()) {
                    // An exception thrown inside Observable.create reaches the error branch, where
                    // previewFile deletes the target file.
                    throw new IOException("HTTP " + response.code());
                }
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    try (InputStream is = responseBody.byteStream()) {
                        long written = Files.asByteSink(targetFile).writeFrom(is);
                        Log.v("YfWebView", "write attachment in: " + written);
                    }
                }
            }
            observer.onNext(targetFile);
            observer.onComplete();
        });
    }

    private static boolean isInsideDir(File baseDir, File target) {
        try {
            // Canonical paths resolve ".." and symlinks. The added separator keeps a sibling such
            // as "attachments2/x" from matching the base "attachments", and the base itself does
            // not count as inside.
            String basePath = baseDir.getCanonicalPath() + File.separator;
            return target.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside.
            return false;
        }
    }

    /**
     * 检查本地是否有可以处理指定Intent的应用。
     * @param context Context
     * @param intent Intent
     * @return 本地是否有可以处理指定操作的应用。
     */
    private boolean hasAppToHandle(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resInfos = pm.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
        int resSize = resInfos == null ? 0 : resInfos.size();
        return resSize > 0;
    }

    private void callJsCallback(WebView webView, String fnName, JSONArray objects) {
        // On the error path objects is null, so the function is called with no argument.
        String arrayString = objects == null ? "" : objects.toString();
        webView.evaluateJavascript(fnName + " && "+ fnName + "(" + arrayString + ")", (result) -> {
            // The return check runs only after a successful upload. Any return value other than
            // null or undefined, such as the string "quota full", is shown as a save failure.
            if (Strings.isNullOrEmpty(arrayString)) return;
            if (Strings.isNullOrEmpty(result)) return;
            if (!"null".equals(result) && !"undefined".equals(result)) {
                String msg = "保存上传文件信息到表单失败: " + result;
                Log.e("YfWebView", msg);
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 重新登录, 获取accessID
     */
    private Observable<String> fetchAccessId() {
        return Observable.create(emitter -> {
            String loginUrl = baseUrl + "system/mobileapp/jsp/login.do?action=login";
            // credential is posted as the raw body, UTF-8 encoded.
            StringRequestBody requestBody = new StringRequestBody(credential);
            Request request = new Request.Builder().url(loginUrl).post(requestBody).build();
            try (Response response = httpClient.newCall(request).execute()) {
                ResponseBody responseBody = response.body();
                if (responseBody == null) {
                    emitter.onError(new IllegalStateException("服务器未返回登录信息"));
                    return;
                }
                JSONTokener tokener = new JSONTokener(responseBody.string());
                JSONObject result = new JSONObject(tokener);
                // getString throws if the JSON has no accessID. The new value is stored in the
                // field before it is emitted, so later sub-forms receive it.
                accessId = result.getString("accessID");
                emitter.onNext(accessId);
                emitter.onComplete();
            } catch (Exception e) {
                // Network, JSON and missing-key failures all arrive as one IllegalStateException
                // that wraps the cause.
                emitter.onError(new IllegalStateException("重登录失败", e));
            }
        });
    }

    private static class StringRequestBody extends RequestBody {
        private final String value;

        StringRequestBody(String value) {
            this.value = value;
        }

        @Override
        public MediaType contentType() {
            // A null media type means OkHttp sends the body without a Content-Type header.
            return null;
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            sink.write(value.getBytes(Charsets.UTF_8));
        }
    }
}
