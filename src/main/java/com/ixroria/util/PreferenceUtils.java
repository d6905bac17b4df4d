/*
 * Reads and writes the first-install, first-capture and installed-version flags in the default
 * shared preferences, with keys taken from string resources. The single instance made on the first
 * getInstance call holds App.ctx, the preferences and one editor. Each setter commits at once,
 * writing synchronously.
 */
package com.ixroria.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixroria.App;
import com.ixroria.R;

public class PreferenceUtils {

    private final String TAG = PreferenceUtils.class.getSimpleName();
    private static PreferenceUtils mPreferenceUtils;
    private Context mContext;
    private SharedPreferences mSp;
    private SharedPreferences.Editor mEditor;

    PreferenceUtils() {

        mContext = App.ctx;
        mSp = PreferenceManager.getDefaultSharedPreferences(mContext);
        mEditor = mSp.edit();

    }

    public static PreferenceUtils getInstance() {
        if (mPreferenceUtils == null) {
            mPreferenceUtils = new PreferenceUtils();
        }
        return mPreferenceUtils;
    }

    /**
     * 设置已不是首次安装
     */
    public void setFirstInstallFalse(){
        mEditor.putBoolean(mContext.getString(R.string.is_first_install), false).commit();
    }

    /**
     * 是否第一次安装
     */
    public boolean isFirstInstall() {
        // Stays true until setFirstInstallFalse stores false.
        return mSp.getBoolean(mContext.getString(R.string.is_first_install), true);
    }

    /**
     * 判断是否是新版本
     */
    public boolean isNewVersion() {
        int appVersion = Environment.getAppVersionCode(mContext);
        // The stored version defaults to 0, so this reports a new version until setVersionCode has
        // run. Any difference, older or newer, counts as new.
        int newVersion = mSp.getInt(mContext.getString(R.string.install_version_key), 0);

        if (appVersion != newVersion) {
            return true;
        }
        return false;
    }

    /**
     * 更新代码版本
     */
    public void setVersionCode() {
        mEditor.putInt(mContext.getString(R.string.install_version_key), Environment.getAppVersionCode(mContext)).commit();
    }


    /**
     * 设置首次拍照
     */
    public void setFirstCapture(){
        mEditor.putBoolean(mContext.getString(R.string.is_first_capture), false).commit();
    }

    /**
     * 是否第一次拍照
     */
    public boolean isFirstCapture() {
        return mSp.getBoolean(mContext.getString(R.string.is_first_capture), true);
    }


}
