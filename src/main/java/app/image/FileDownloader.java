/*
 * Downloads a URL to a file with HTTP GET and reports through a DownloadCallback on the calling
 * thread. downloadFile sets up the connection and, on a 200 response, hands its stream to
 * writeToFile. writeToFile calls onStart, then onProgress after each chunk, then onSuccess with
 * the file path. Errors from either method end up in onFail, and writeToFile closes the input
 * stream it is given.
 */
package app.image;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件下载工具类
 *
 */
public class FileDownloader{


    /**
     * Bytes read per chunk. The field is public, static and not final, so a change applies to
     * every later download.
     */
    public static int BUFFER_SIZE = 1024 * 8;


    /**
     * Always returns null, so the result reaches the caller only through the callback. Exceptions
     * here are printed and reported to the callback's onFail.
     */
    public static File downloadFile(String fileUrl,String path,DownloadCallback callback)
    {

        try {
            URL url  = new URL(fileUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setConnectTimeout(1000*60);
            urlConnection.setReadTimeout(1000*60);

            urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; Trident/5.0;");
            urlConnection.setRequestProperty("Accept-Language","zh-CN");
            urlConnection.setRequestProperty("Connection","Keep-Alive");
            urlConnection.setRequestProperty("Charset","UTF-8");
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);

            urlConnection.connect();
            // getContentLength is -1 when the server sends no length; the value is passed on as
            // fileSize and divides the progress.
            int fileSize = urlConnection.getContentLength();
            int responseCode = urlConnection.getResponseCode();
            if(responseCode == HttpURLConnection.HTTP_OK){
                File file = new File(path);
                InputStream inputStream = urlConnection.getInputStream();
                writeToFile(file,inputStream,fileSize,callback);
            }else{
                InputStream errorStream = urlConnection.getErrorStream();
                // The message is the response code followed by the error stream's toString; the
                // stream's body is not read.
                callback.onFail(responseCode+""+errorStream.toString());
            }

        } catch (Exception e){
            e.printStackTrace();
            callback.onFail(e.toString());
        }

        return null;

    }

    public static void writeToFile(File file, InputStream inputStream,long fileSize,DownloadCallback callback) {

        callback.onStart();
        if (!file.exists()) {
            if(!file.getParentFile().exists()){
                 file.getParentFile().mkdir();
            }
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                // Calling onFail here does not stop the method, which still tries to open the file
                // below.
                callback.onFail("createNewFile IOException");
            }
        }
        OutputStream outputStream = null;
        long progress = 0;
        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(file));
            byte[] b = new byte[BUFFER_SIZE];
            int len;

            while ((len = inputStream.read(b,0,BUFFER_SIZE  )) != -1) {

                outputStream.write(b, 0, len);
                progress += len;
                // Example: 8192 bytes read of 16384 gives 50. A fileSize of 0 makes this long
                // division throw ArithmeticException; writeToFile does not catch it, and
                // downloadFile's catch reports it through onFail.
                long percent = (progress * 100 / fileSize);
                callback.onProgress((int) percent);

            }
            // Reached only after read returns -1, when the stream has ended; the file is written out
            // before the caller is told it is there.
            outputStream.flush();
            callback.onSuccess(file.getAbsolutePath());


        } catch (IOException e) {
            e.printStackTrace();
            callback.onFail("IOException");
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }



}
