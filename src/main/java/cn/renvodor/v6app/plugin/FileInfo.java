/*
 * Holds a server file id paired with its display file name.
 */
package cn.renvodor.v6app.plugin;

class FileInfo {
    public String fileId;
    public String fileName;

    public FileInfo(String fileId, String fileName) {
        this.fileId = fileId;
        this.fileName = fileName;
    }
}
