package com.elmeto.ipdvhero.utils;

import java.util.Locale;

/**
 * 判断系统语言
 */
public class JudgeLanguageutil {

    /**
     * The language code of the default locale, e.g. "zh" or "en".
     */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * The language with its country, e.g. "zh_CN" or "en_US".
     */
    public static String getRealLanguage() {
        return Locale.getDefault().toString();
    }
}
