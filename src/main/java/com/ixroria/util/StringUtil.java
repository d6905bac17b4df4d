/*
 * Reads string resources from the application context App.ctx, either by resource name or by id
 * with format arguments. getString(int, String[]) spreads an array of one to eight arguments into
 * private helpers of matching arity, and each helper passes them to Context.getString as format
 * arguments.
 */
package com.ixroria.util;

import com.ixroria.App;

public class StringUtil {


    /**
     * Resolves the key as a string resource of the app's own package. A missing name yields id 0,
     * and reading id 0 throws. That failure, like any other, is swallowed and gives null.
     */
    public static String getStringValue(String key) {
        String msg = null;
        try {
            int resId = App.ctx.getResources().getIdentifier(key, "string", App.ctx.getPackageName());
            msg = App.ctx.getString(resId);
        } catch (Exception e) {
        }
        return msg;
    }

    public static String getString(int resId, String[] args) {
        // A null array gives null rather than the unformatted text.
        if (args == null) {
            return null;
        }
        switch (args.length) {
            case 1:
                return getString(resId, args[0]);
            case 2:
                return getString(resId, args[0], args[1]);
            case 3:
                return getString(resId, args[0], args[1], args[2]);
            case 4:
                return getString(resId, args[0], args[1], args[2], args[3]);
            case 5:
                return getString(resId, args[0], args[1], args[2], args[3], args[4]);
            case 6:
                return getString(resId, args[0], args[1], args[2], args[3], args[4], args[5]);
            case 7:
                return getString(resId, args[0], args[1], args[2], args[3], args[4], args[5], args[6]);
            case 8:
                return getString(resId, args[0], args[1], args[2], args[3], args[4], args[5], args[6], args[7]);
            // An empty array, or one with more than eight entries, returns the resource text with
            // no arguments applied, so with nine arguments none are substituted. An array such as
            // {"3", "5"} takes the two-argument case instead.
            default:
                return App.ctx.getString(resId);
        }
    }

    /**
     * Each helper forwards its strings as the varargs of Context.getString, which formats them
     * into the resource text in order.
     */
    private static String getString(int resId, String args) {
        return App.ctx.getString(resId, args);
    }

    private static String getString(int resId, String args, String args1) {
        return App.ctx.getString(resId, args, args1);
    }

    private static String getString(int resId, String args, String args1, String args2) {
        return App.ctx.getString(resId, args, args1, args2);
    }

    private static String getString(int resId, String args, String args1, String args2, String args3) {
        return App.ctx.getString(resId, args, args1, args2, args3);
    }

    private static String getString(int resId, String args, String args1, String args2, String args3, String args4) {
        return App.ctx.getString(resId, args, args1, args2, args3, args4);
    }

    private static String getString(int resId, String args, String args1, String args2, String args3, String args4, String args5) {
        return App.ctx.getString(resId, args, args1, args2, args3, args4, args5);
    }

    private static String getString(int resId, String args, String args1, String args2, String args3, String args4, String args5, String args6) {
        return App.ctx.getString(resId, args, args1, args2, args3, args4, args5, args6);
    }

    private static String getString(int resId, String args, String args1, String args2, String args3, String args4, String args5, String args6, String args7) {
        return App.ctx.getString(resId, args, args1, args2, args3, args4, args5, args6, args7);
    }
}
