/*
 * Converts between image content and Base64 text. Encoding reads every byte behind a content Uri
 * and encodes them with DEFAULT flags, which insert line breaks. Decoding turns Base64 back into a
 * Bitmap. Errors inside the try blocks are printed and give null.
 */
package app.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import java.io.FileNotFoundException
import java.io.IOException

class ImageUtils {
    companion object {
        /**
         * 将URI对应的图片读取为Base64编码的字符串
         */
        fun encodeUriToBase64(uri: Uri, context: Context): String? {
            // The stream is opened before the try, so an exception thrown here reaches the caller
            // instead of the catch blocks below.
            val inputStream = context.contentResolver.openInputStream(uri)
            var base64 : String? = null
            try {
                // The whole stream is read into memory at once. A null stream throws
                // NullPointerException, which no catch below handles.
                val bytes = inputStream!!.readBytes()
                base64 = Base64.encodeToString(bytes, 0, bytes.size, Base64.DEFAULT)
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                try {
                    inputStream?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            return base64
        }

        /**
         * 将Base64编码的字符串解码为Bitmap
         */
        fun decodeBase64ToBitmap(string: String): Bitmap? {
            var bitmap: Bitmap? = null
            try {
                val bytes = Base64.decode(string, Base64.DEFAULT)
                // decodeByteArray returns null for bytes that are not a decodable image. Malformed
                // Base64 makes decode throw IllegalArgumentException, which is caught.
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return bitmap
        }
    }
}
