// Stand-in for Matisse's CaptureStrategy (the real library is not served by any registry):
// where captured photos would be stored and the FileProvider authority for them.
package com.zhihu.matisse.internal.entity;

public class CaptureStrategy {
    public final boolean isPublic;
    public final String authority;

    public CaptureStrategy(boolean isPublic, String authority) {
        this.isPublic = isPublic;
        this.authority = authority;
    }
}
