/*
 * Tells whether the default locale's language is Chinese, for any region.
 */
package com.ixroria.util;

import java.util.Locale;

public class LocaleUtil {

    public static boolean isZh(){
        // 判断是不是中文
        return "zh".equalsIgnoreCase(Locale.getDefault().getLanguage());
    }

}
