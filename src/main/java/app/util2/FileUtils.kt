/*
 * Deletes a path only when it names a regular file, and logs the outcome or any thrown error.
 */
package app.util2

import app.util.Logger
import java.io.File

fun deleteFile(path: String?) {
    try {
        val file = File(path ?: "")
        if (file.isFile) {
            file.delete()//删除文件
            Logger.debug("deleteFile", "删除成功")
        }
    } catch (e: Throwable) {
        Logger.debug("deleteFile", e.message)
    }
}
