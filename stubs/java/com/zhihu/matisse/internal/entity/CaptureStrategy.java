// Stand-in for Matisse's CaptureStrategy, written for this project (the library is not served here).
package com.zhihu.matisse.internal.entity;

/**
 * Where a camera photo would be stored (public or private folder, FileProvider authority). The stand-in's
 * picker offers no camera, so nothing is kept.
 */
public class CaptureStrategy {
    public CaptureStrategy(boolean isPublic, String authority) {
    }
}
