/*
 * Application subclass that exposes the running instance through a static field and sets up
 * third-party libraries on request. onCreate only records the instance. initSdks is a separate
 * call that starts one-login, sets the pull-to-refresh texts and then runs SdkInitializer, so none
 * of these is ready until some other code calls it.
 */
package com.mirorix;

import android.app.Application;

import app.util.Logger;

import com.welronia.yp.onelogin.QPOneLogin;
import com.welronia.yp.onelogin.callback.QPResultCallback;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;

import sdk.SdkInitializer;

public class MyApplication extends Application {


    /**
     * Set in onCreate, so getInstance returns null if it is called before the application has been
     * created.
     */
    public static MyApplication instance;


    public static MyApplication getInstance() {
        return instance;
    }


    /**
     * 一键登录的appKey
     */
    public static String oneLoginAppKey = "YOUR_ONE_LOGIN_APP_KEY";

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * 初始化第三方SDK
     */
    public void initSdks(){
        // Runs one-login, then the refresh texts, then SdkInitializer.init, all on the calling
        // thread.
        initOneLogin();
        initRefreshStyles();
        SdkInitializer.init(this);
    }

    public final void initOneLogin() {
        // Passes the app key and a callback to the one-login singleton. Both outcomes are only
        // logged, so a failed init does not stop the app or trigger a retry.
        QPOneLogin.getInstance().init(this, oneLoginAppKey, new QPResultCallback() {
            @Override
            public void onSuccess(String s) {
                Logger.debug("一键登录初始化","成功:" + s);
            }

            @Override
            public void onFail(String s) {
                Logger.debug("一键登录初始化","失败:" + s);
            }
        });
    }

    /**
     * 初始化刷新样式
     */
    public final void initRefreshStyles() {
        //下拉刷新（刷新状态）
        ClassicsHeader.REFRESH_HEADER_PULLING = "下拉可以刷新";
        // These are static fields of the refresh header and footer classes, so the Chinese texts
        // set here apply across the whole app rather than to a single view.
        ClassicsHeader.REFRESH_HEADER_REFRESHING = "正在刷新...";
        ClassicsHeader.REFRESH_HEADER_LOADING = "正在加载...";
        ClassicsHeader.REFRESH_HEADER_RELEASE = "释放立即刷新";
        ClassicsHeader.REFRESH_HEADER_FINISH = "刷新完成";
        ClassicsHeader.REFRESH_HEADER_FAILED = "刷新失败";
        // The part after the label is a date pattern that the header uses to show the last refresh
        // time.
        ClassicsHeader.REFRESH_HEADER_UPDATE = "上次更新 M-d HH:mm";

        ClassicsHeader.REFRESH_HEADER_SECONDARY = "释放进入二楼";

        //上拉加载（刷新状态）
        ClassicsFooter.REFRESH_FOOTER_PULLING = "上拉加载更多";
        ClassicsFooter.REFRESH_FOOTER_RELEASE = "释放立即加载";

        ClassicsFooter.REFRESH_FOOTER_LOADING = "正在加载...";
        ClassicsFooter.REFRESH_FOOTER_REFRESHING = "正在刷新...";
        ClassicsFooter.REFRESH_FOOTER_FINISH = "加载完成";
        ClassicsFooter.REFRESH_FOOTER_FAILED = "加载失败";
        ClassicsFooter.REFRESH_FOOTER_NOTHING = "没有更多数据了";
    }
}
