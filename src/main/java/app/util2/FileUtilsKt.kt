package app.util2

import java.io.File

fun deleteFile(path: String?) {
    try {
        val file = File(path ?: "")
        // Only regular files are deleted; directories and missing paths are skipped.
        if (file.isFile) {
            file.delete()//删除文件
            getLoginState("删除成功")
        }
    } catch (e: Throwable) {
        getLoginState(e.message)
    }
}
