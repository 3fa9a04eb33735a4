// Stand-in for Matisse's MimeType, written for this project (the library is not served here).
package com.zhihu.matisse;

import java.util.EnumSet;
import java.util.Set;

public enum MimeType {
    JPEG("image/jpeg"),
    PNG("image/png"),
    MPEG("video/mpeg");

    final String mimeType;

    MimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /** The image types. */
    public static Set<MimeType> ofImage() {
        return EnumSet.of(JPEG, PNG);
    }
}
