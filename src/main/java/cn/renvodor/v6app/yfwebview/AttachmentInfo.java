/*
 * Turns the string parameters of an openAttachment request into the file id, the file name and an
 * absolute download address, which the download and preview actions use.
 */
package cn.renvodor.v6app.yfwebview;

import java.util.Map;

/**
 * 解析{@code openAttachment}参数。
 */
class AttachmentInfo {
    final String fileId;
    final String fileName;
    final String downloadUrl;

    private AttachmentInfo(String fileId, String fileName, String fileType, String downloadUrl, String previewUrl) {
        this.fileId = fileId;
        this.fileName = fileName;
        this.downloadUrl = downloadUrl;
    }

    /**
     * 根据从{@code YfWebViewClient}中解析的参数, 创建{@link AttachmentInfo}对象。
     */
    static AttachmentInfo fromParams(String baseUrl, Map<String, String> params) {
        String fileId = params.get("fileId");
        String fileName = params.get("fileName");
        String fileType = params.get("fileType");
        String downloadStream = params.get("downloadStream");
        String previewStream = params.get("previewStream");
        // downloadStream is appended to baseUrl as-is, so the page must send a path relative to
        // baseUrl, such as baseUrl ending in "/" followed by "file/get?id=7".
        String downloadUrl = baseUrl + downloadStream;
        String previewUrl = baseUrl + previewStream;
        return new AttachmentInfo(fileId, fileName, fileType, downloadUrl, previewUrl);
    }
}
