package cn.renvodor.v6app.yfwebview;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.google.common.io.ByteStreams;

import io.reactivex.Observable;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads images to the ERP server, one request each, and hands on the server's replies (each
 * stored file's id and name) in the images' order.
 */
class ImagesUploader {
    private final ContentResolver contentResolver;
    private final String uploadUrl;
    private final OkHttpClient httpClient = new OkHttpClient();

    ImagesUploader(Activity activity, String baseUrl) {
        this.contentResolver = activity.getContentResolver();
        this.uploadUrl = baseUrl + "common/updownfile/jsp/updownfile.do?action=upload&fileName=";
    }

    Observable<List<JSONObject>> upload(List<Uri> uris) {
        return Observable.fromIterable(uris).map(this::uploadImage).toList().toObservable();
    }

    private JSONObject uploadImage(Uri uri) throws IOException, JSONException {
        byte[] bytes;
        try (InputStream inputStream = contentResolver.openInputStream(uri)) {
            if (inputStream == null) {
                throw new IOException("无法读取图片: " + uri);
            }
            bytes = ByteStreams.toByteArray(inputStream);
        }
        String type = contentResolver.getType(uri);
        RequestBody body = RequestBody.create(MediaType.parse(type == null ? "application/octet-stream" : type), bytes);
        Request request = new Request.Builder()
                .url(uploadUrl + URLEncoder.encode(getFileName(uri), "UTF-8"))
                .post(body)
                .build();
        try (Response response = httpClient.newCall(request).execute()) {
            ResponseBody responseBody = response.body();
            if (!response.isSuccessful() || responseBody == null) {
                throw new IOException("服务器返回 " + response.code());
            }
            return new JSONObject(responseBody.string());
        }
    }

    private String getFileName(Uri uri) {
        try (Cursor cursor = contentResolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
        }
        return uri.getLastPathSegment();
    }
}
