// Stand-in for Matisse's MimeType (the real library is not served by any registry):
// the image types the app lets the user pick, each with its mime string.
package com.zhihu.matisse;

import java.util.EnumSet;
import java.util.Set;

/**
 * Only three image types, where the real enum also has GIF, WEBP and video types.
 */
public enum MimeType {
    JPEG("image/jpeg"),
    PNG("image/png"),
    BMP("image/x-ms-bmp");

    private final String mimeTypeName;

    MimeType(String mimeTypeName) {
        this.mimeTypeName = mimeTypeName;
    }

    public static Set<MimeType> of(MimeType type, MimeType... rest) {
        return EnumSet.of(type, rest);
    }

    @Override
    public String toString() {
        return mimeTypeName;
    }
}
