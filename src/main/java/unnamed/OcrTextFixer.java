/*
 * Cleans OCR text with precompiled regexes. c deletes runs of blanks that sit between two CJK
 * characters. d, e and f report whether a script appears anywhere in the text.
 */
package unnamed;

import java.util.regex.Pattern;

/**
 * 识别文本的整理。OCR 引擎常在中日韩文字之间插入空格（例如 "识 别 文 字"），
 * 含有这些文字的结果经 c 去掉这些多余的空格，换行保持不变。
 * d、e、f 分别判断文本是否含有汉字、日文假名、韩文。
 */
public class OcrTextFixer {

    /**
     * 汉字、假名、韩文及全角标点（CJK 符号、全角字符）。
     */
    private static final String CJK = "\\p{script=Han}\\p{script=Hiragana}\\p{script=Katakana}\\p{script=Hangul}\\u3000-\\u303F\\uFF00-\\uFFEF";

    /**
     * The lookbehind and lookahead keep the neighbouring characters out of the match, so only the
     * blank run is removed. For example, "识 别" becomes "识别" while "A 识" stays as it is. A newline
     * is not in the blank class, so line breaks survive.
     */
    private static final Pattern SPACE_BETWEEN_CJK =
            Pattern.compile("(?<=[" + CJK + "])[ \\t\\u00A0]+(?=[" + CJK + "])");

    private static final Pattern HAN = Pattern.compile("\\p{script=Han}");
    private static final Pattern KANA = Pattern.compile("[\\p{script=Hiragana}\\p{script=Katakana}]");
    private static final Pattern HANGUL = Pattern.compile("\\p{script=Hangul}");

    /**
     * 去掉两个中日韩字符（或全角标点）之间的空格和制表符。
     */
    public static String c(String text) {
        if (text == null) {
            return null;
        }
        return SPACE_BETWEEN_CJK.matcher(text).replaceAll("");
    }

    /**
     * 是否含有汉字。
     */
    public static boolean d(String text) {
        // find succeeds on the first match anywhere in the text, and null gives false.
        return text != null && HAN.matcher(text).find();
    }

    /**
     * 是否含有日文假名。
     */
    public static boolean e(String text) {
        return text != null && KANA.matcher(text).find();
    }

    /**
     * 是否含有韩文。
     */
    public static boolean f(String text) {
        return text != null && HANGUL.matcher(text).find();
    }
}
