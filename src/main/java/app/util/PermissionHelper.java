/*
 * Checks and requests Android runtime permissions and turns the result into a granted or denied
 * callback. requestPermissions stores the callback and asks the system with request code 100. The
 * activity is expected to pass its permission results to onPermissionResult, which reports back,
 * asks again, or shows a dialog leading to the app's settings page. The helper is a shared
 * instance, so callback, showRationale, denyState and dialog carry over between requests.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 全局动态权限检测类
 */
public class PermissionHelper {
    /**
     * Created on the first getInstance call and reused, so the fields below belong to whichever
     * request ran last.
     */
    public static PermissionHelper instance;
    public PermissionCallback callback;
    /**
     * When true, a denial the user has not made permanent leads to asking again, and a permanent
     * one leads to the settings dialog; when false, both are reported straight to onDenied.
     */
    public boolean showRationale = true;
    public int denyState = 0;//被拒绝状态，0未选择不再提示，1选择不再提示
    public AlertDialog dialog;

    /**
     * 判断权限集合
     * permissions 权限数组
     *
     * @return true-表示权限已开启，false-表示有权限没有开启
     */
    public static boolean hasPermissions(Activity context, String[] permissions) {
        // 6.0才用动态权限
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below Android 6.0 permissions are granted at install, so there is nothing to check.
            return true;
        }

        List<String> lstPermissionsNeeded = new ArrayList();
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(context, permissions[i]) != PackageManager.PERMISSION_GRANTED)
                lstPermissionsNeeded.add(permissions[i]);
        }

        // True only if every listed permission is granted; an empty array also yields true.
        return lstPermissionsNeeded.isEmpty();
    }

    public static PermissionHelper getInstance() {
        if (instance == null)
            instance = new PermissionHelper();
        return instance;
    }


    /**
     * 跳转到设置界面
     */
    public void openAppSettings(Activity context) {
        // 打开设置界面，一般带有引导性文言，方便用户手动授权
        Uri packageURI = Uri.parse("package:" + context.getPackageName());
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
        context.startActivity(intent);
    }


    /**
     * @param showRationale 是否一直提示
     */
    public void requestPermissionsWithRationale(Activity context, boolean showRationale, String[] permissions, @NonNull PermissionCallback permissionCallback) {
        // Stays set for later requests made without this method, because requestPermissions leaves
        // it unchanged.
        this.showRationale = showRationale;
        requestPermissions(context, permissions, permissionCallback);

    }

    /**
     * 申请权限
     */
    public void requestPermissions(Activity context, String[] permissions, @NonNull PermissionCallback permissionCallback) {
        callback = permissionCallback;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> lstPermissionsNeeded = new ArrayList<String>();
            for (int i = 0; i < permissions.length; i++) {
                if (ContextCompat.checkSelfPermission(context, permissions[i]) != PackageManager.PERMISSION_GRANTED)
                    lstPermissionsNeeded.add(permissions[i]);
            }
            if (lstPermissionsNeeded.size() > 0) {
                // The full array is requested, not just the missing permissions, so the result
                // covers all of them.
                ActivityCompat.requestPermissions(context, permissions, 100);//请求权限拉起系统对话框
            } else {
                // Nothing is missing, so the callback runs at once without any dialog.
                permissionCallback.onGranted();
            }
        } else {
            permissionCallback.onGranted();
        }
    }

    /**
     * 权限回调
     */
    public void onPermissionResult(Activity context, int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        if (100 == requestCode) {
            boolean denied = false;
            int i = 0;
            String denyPermission = "";
            // Stops at the first denied permission; only that one decides between asking again and
            // the settings dialog.
            for (; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {//尚未授权
                    denied = true;
                    denyPermission = permissions[i];
                    break;
                }
            }
            if (denied) {
                if (showRationale) {
                    //如果是false，请求不再提示框，说明没有授予权限
                    boolean showRequest = ActivityCompat.shouldShowRequestPermissionRationale(context, denyPermission);
                    if (showRequest) {//用户继续提示
                        denyState = 0;//未选择不再提示
                        // Asking again goes through requestPermissions with the same array, so
                        // this repeats for as long as the user keeps denying without choosing not
                        // to be asked.
                        requestPermissions(context, permissions, callback);
                    } else {//权限关闭不再提示 打开应用详情界面，手动授权
                        denyState = 1;//选择不再提示
                        // The system no longer shows its own dialog for this permission, so the
                        // user is pointed to the settings page; onDenied then comes from the
                        // dialog's buttons or from its cancel.
                        showSettingsDialog(context);
                    }
                } else {
                    boolean showRequest = ActivityCompat.shouldShowRequestPermissionRationale(context, denyPermission);
                    if (showRequest) {//用户继续提示
                        denyState = 0;//未选择不再提示
                        // Neither branch asks again; each reports the state, 0 if the system would
                        // still show its dialog and 1 if the user chose not to be asked.
                        callback.onDenied(denyState);
                    } else {//权限关闭不再提示 打开应用详情界面，手动授权
                        denyState = 1;//选择不再提示
                        callback.onDenied(denyState);
                    }
                }
            } else if (grantResults.length == 0) {//请求被取消，未授权
                denyState = 0;
                callback.onDenied(denyState);
            } else {//授权完毕
                callback.onGranted();
            }


        }
    }

    public final void dismissDialog() {
        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }
    }

    /**
     * 展示设置界面弹窗
     */
    public final void showSettingsDialog(final Activity context) {
        // Built once with the activity passed at that time, then reused until dismissDialog or a
        // cancel (back key, outside touch) clears it.
        if (dialog == null) {
            dialog = new AlertDialog.Builder(context)
                    .setMessage("已禁用权限，请手动授予")
                    .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Dismissed before leaving for the settings page; no callback runs on
                            // this path, so the outcome is known only when permissions are checked
                            // again.
                            dismissDialog();
                            openAppSettings(context);
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismissDialog();
                            callback.onDenied(denyState);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // The buttons clear dialog before this runs; a cancel without them is
                            // reported as 取消 is.
                            if (dialog == dialogInterface) {
                                dialog = null;
                                callback.onDenied(denyState);
                            }
                        }
                    })
                    .create();
        }
        dialog.show();
    }

    /**
     * 权限回调接口
     */
    public interface PermissionCallback {
        void onGranted();

        /**
         * @param state 0表示之后继续提示，1表示选择了不再提示
         */
        void onDenied(int state);
    }
}
