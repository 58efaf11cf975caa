package cfca.paperless.httpframework.utils;

/**
 * 字符串工具类
 */
public class StringUtils
{
    /**
     * @param str 字符串
     * @return null或""时为true
     */
    public static boolean isEmpty(String str)
    {
        return str == null || str.length() == 0;
    }

    /**
     * @param str 字符串
     * @return 既非null也非""时为true
     */
    public static boolean isNotEmpty(String str)
    {
        return !isEmpty(str);
    }

    /**
     * @param str 字符串
     * @return 既非null、非""，也不是文本"null"时为true
     */
    public static boolean isNotEmptyAndNull(String str)
    {
        return isNotEmpty(str) && !"null".equals(str);
    }
}
