/*
 * Writes log lines to a per-day text file in the app's external cache directory; nothing goes to
 * the system log. Every level method funnels into log, which writes only when both enabled and
 * writeToFile are true, so with the defaults shown no output occurs. appContext must be set before
 * file writing is turned on, because getLogDir reads it.
 */
package app.util;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日志打印工具类
 */

public class Logger {
    public static Boolean enabled = true;//全局控制开关，跟级别无关
    public static Boolean writeToFile = false;
    public static char level = 'v';
    public static Context appContext;
    public static String logDirName = "garvorix_log";//日志目录名
    public static String logFileName = "garvorix_log.txt";//log文件名

    public static SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // 以什么格式输出事件
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd"); // 以什么格式输出日期

    static public void debug(String tag, Object msg) {
        // Any object is turned into text with toString, so a null msg throws here.
        log(tag, msg.toString(), 'd');
    }

    static public void error(String tag, String msg) {
        log(tag, msg, 'e');
    }

    static public void info(String tag, String msg) {
        log(tag, msg, 'i');
    }

    static public void debug(String tag, String msg) {
        log(tag, msg, 'd');
    }

    public static void log(String tag, String msg, char level) {
        if (enabled) {
            if (writeToFile) {
                writeLog(String.valueOf(level), tag, msg);
            }
        }
    }

    /**
     * 获取日志路径
     */
    public static String getLogDir() {
        String pathDir = "";
        // Returns an empty string when external storage is not mounted, and writeLog treats that
        // as having nowhere to write.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            pathDir = appContext.getExternalCacheDir().getAbsolutePath() + File.separator + logDirName;
        }
        return pathDir;
    }

    /**
     * 写日志到本地sdk中
     */
    public static void writeLog(String level, String tag, String msg) {
        Date now = new Date();
        String date = dateFormat.format(now);
        String time = timeFormat.format(now);
        // The fields come in this order, separated by four spaces: time, level letter, tag and
        // message.
        String content = time + "    " + level + "    " + tag + "    " + msg;
        String newLogPath = Logger.getLogDir();
        if (newLogPath != null && !"".equals(newLogPath)) {
            FileWriter filerWriter = null;
            BufferedWriter bufWriter = null;
            try {
                // 后面这个参数代表是不是要接上文件中原来的数据，不进行覆盖
                File fileDir = new File(newLogPath);
                if (!fileDir.exists()) {
                    // mkdir creates only the last directory, so the cache directory above it has
                    // to exist already.
                    fileDir.mkdir();
                }
                // The file name is the day's date text followed directly by logFileName, so each
                // day gets its own file and new lines are appended to it.
                File logFile = new File(newLogPath + File.separator + date + logFileName);
                filerWriter = new FileWriter(logFile, true);
                bufWriter = new BufferedWriter(filerWriter);
                bufWriter.write(content);
                bufWriter.newLine();
                bufWriter.close();
                filerWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
