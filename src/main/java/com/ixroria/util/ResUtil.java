/*
 * Looks up the app's resources by their string name instead of a compiled id, returning null or 0
 * when the name is empty or the lookup fails. The package name comes from Environment for the
 * given context. getString still reads the text through App.ctx.
 */
package com.ixroria.util;

import android.content.Context;
import android.text.TextUtils;

import com.ixroria.App;

public class ResUtil {

    /**
     * 根据资源的名字获得字符串的方法
     *
     * @param context 上下文
     * @param name    资源的名字 根据此名字在R.java中寻找id。
     * @return 根据此名字找到的字符串，找不到时为null
     */
    public static String getString(Context context, String name) {
        String msg = null;
        if (!TextUtils.isEmpty(name)) {
            try {
                int id = App.ctx.getResources().getIdentifier(name, "string", Environment.getPackageName(context));
                msg = App.ctx.getString(id);
            } catch (Exception e) {
            }
        }
        return msg;
    }


    /**
     * 根据资源的名字获得资源的Id的方法
     *
     * @param context 上下文
     * @param name    资源的名字 根据此名字在R.java中寻找id。
     * @return 根据此名字在R.java中寻找到的id
     */
    public static int getDrawableResId(Context context, String name) {
        int resId = 0;
        if (TextUtils.isEmpty(name)) {
            return resId;
        }
        try {
            resId = context.getResources().getIdentifier(name, "drawable", Environment.getPackageName(context));
            // getIdentifier gives 0 for an unknown name, and loading resource 0 throws, so the
            // catch turns such names into 0.
            context.getResources().getDrawable(resId);
            return resId;
        } catch (Exception e) {
        }
        return 0;
    }
}
