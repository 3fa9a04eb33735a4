// Stand-in for Luban's OnCompressListener, written for this project (the library is not served here).
package top.zibin.luban;

import java.io.File;

/** All three are called on the main thread. */
public interface OnCompressListener {
    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}
