/*
 * Names preference keys and reads or writes them through PrefsHelper against the application
 * instance, so callers need no Context. The string getters return "" when nothing is stored. The
 * flags default to false, except isAgreeServer, which defaults to true. clearSession blanks the
 * token, the device id and the user id by writing empty strings.
 */
package app.util

import android.content.Context
import com.mirorix.MyApplication

/**
 * Preference Key常量定义
 */
class PrefKeys {

    companion object {
        var splashAgreedKey = "is_splash_useragreement_agreeed" //开屏页面是否同意了要求
        var tokenKey = "user_token" //用户token
        var deviceIdKey = "device_id" //设备ID
        var userIdKey = "user_id" //用户ID
        var userPhoneKey = "user_phone" //用户手机号
        /**
         * This is separate from splashAgreedKey: isClauseAgreed reads this key, while
         * isSplashAgreed reads the other one.
         */
        var agreeClauseKey = "agree_clause" //是否同意用户协议
        var userNameKey = "user_name"  //用户名
        var userHeadImgKey = "user_head_img" //用户头像

        var agreeServerKey = "is_agree_server"
        var companyPermitKey = "is_company_permit"
        var remainingTimesKey = "remaining_times" //用户剩余的使用次数

        /**
         * 开屏是否同意了用户协议
         */
        val isSplashAgreed: Boolean
            get() = PrefsHelper.getBooleanPref(MyApplication.getInstance(), splashAgreedKey, false)

        /**
         * 是否同意用户协议
         */
        val isClauseAgreed: Boolean
            get() = PrefsHelper.getBooleanPref(MyApplication.getInstance(), agreeClauseKey, false)

        /**
         * 获取Token
         */
        @JvmStatic
        fun getToken(): String {
            // This returns "" both when no token was ever saved and after clearSession, so callers
            // should test for emptiness rather than null.
            return PrefsHelper.getStringPref(MyApplication.getInstance(), tokenKey, "")
        }

        fun getUserHeadImg() :String {
            return PrefsHelper.getStringPref(MyApplication.getInstance(), userHeadImgKey, "")
        }

        fun getUserId() :String {
            return PrefsHelper.getStringPref(MyApplication.getInstance(), userIdKey, "")
        }

        fun getUserName() :String {
            return PrefsHelper.getStringPref(MyApplication.getInstance(), userNameKey, "")
        }

        fun getUserPhone() :String {
            return PrefsHelper.getStringPref(MyApplication.getInstance(), userPhoneKey, "")
        }

        @JvmStatic
        fun getDeviceId() : String {
            return PrefsHelper.getStringPref(MyApplication.getInstance(), deviceIdKey, "")
        }

        fun isAgreeServer() : Boolean {
            return PrefsHelper.getBooleanPref(MyApplication.getInstance(), agreeServerKey, true)
        }

        fun isCompanyPermit():Boolean {
            return PrefsHelper.getBooleanPref(MyApplication.getInstance(), companyPermitKey, false)
        }

        fun saveValue(key : String, value: Any?) {
            // The value is passed on unchanged, so how a given type is stored depends on
            // PrefsHelper.putPref.
            PrefsHelper.putPref(MyApplication.getInstance(), key, value)
        }

        /**
         * 清除用户登录会话信息
         */
        fun clearSession(context: Context){
            //用户token
            saveValue(tokenKey, "")
            //设备ID
            saveValue(deviceIdKey, "")
            //用户ID
            saveValue(userIdKey, "")
        }
    }
}
