/*
 * Converts names between underscore and camel case, and to upper case, caching each result per
 * input string in static concurrent maps shared by all threads. Two threads may compute the same
 * entry at once; both produce the same string, so the cache ends up holding one of them.
 */
package com.ls.pf.base.common.persistence.engine;

import java.util.concurrent.ConcurrentHashMap;

public class ConvertUtil {

    private static ConcurrentHashMap<String, String> camelRegHashMap = new ConcurrentHashMap<String, String>();

    private static ConcurrentHashMap<String, String> underLineRegHashMap = new ConcurrentHashMap<String, String>();

    private static ConcurrentHashMap<String, String> upperCaseStrMap = new ConcurrentHashMap<String, String>();

    /**
     * "user_no"转为"userNo"的格式 下划线转驼峰<br>
     *
     * @param underlineStr
     * @return String
     */
    public static String convertUnderlineToCamelReg(String underlineStr) {
        if (underlineStr == null)
            return null;
        String value = camelRegHashMap.get(underlineStr);
        if (value == null) {
            int len = underlineStr.length();
            if (len == 0)
                return underlineStr;

            // Lowercasing first means "USER_NO" and "user_no" both give "userNo".
            String lowerStr = underlineStr.toLowerCase();
            StringBuilder buf = new StringBuilder();
            for (int i = 0; i < len; i++) {
                char ch = lowerStr.charAt(i);
                if (ch == '_') {
                    // The character after an underscore is upper-cased and the underscore dropped;
                    // a trailing underscore is dropped, and "a__b" keeps its second underscore,
                    // giving "a_b".
                    if (++i < len)
                        buf.append(Character.toUpperCase(lowerStr.charAt(i)));
                } else {
                    buf.append(ch);
                }
            }
            value = buf.toString();
            camelRegHashMap.put(underlineStr, value);
        }
        return value;
    }

    /**
     * "userNo"转为"USER_NO"的格式驼峰转下划线<br>
     *
     * @param camelStr
     * @return String
     */
    public static String convertCamelToUnderlineReg(String camelStr) {
        if (camelStr == null)
            return null;

        String value = underLineRegHashMap.get(camelStr);
        if (value == null) {
            int len = camelStr.length();
            // Empty input returns before caching, so it is never stored.
            if (len == 0)
                return camelStr;

            StringBuilder buf = new StringBuilder();

            for (int i = 0; i < len; i++) {
                char ch = camelStr.charAt(i);
                boolean upperCase = Character.isUpperCase(ch);
                // Each capital gets an underscore before it and the whole is then upper-cased, so
                // "userNo" gives "USER_NO" and a leading capital, as in "UserNo", gives
                // "_USER_NO".
                if (upperCase) {
                    buf.append("_");
                    buf.append(Character.toLowerCase(ch));
                } else {
                    buf.append(ch);
                }
            }

            value = buf.toString().toUpperCase();
            underLineRegHashMap.put(camelStr, value);
        }
        return value;
    }

    public static String getStringUpperCase(String srcStr) {
        // A null srcStr throws NullPointerException from the map lookup, as ConcurrentHashMap
        // accepts no null keys.
        String value = upperCaseStrMap.get(srcStr);
        if (value == null) {
            value = srcStr.toUpperCase();
            upperCaseStrMap.put(srcStr, value);
        }
        return value;
    }

}
