/*
 * Static helpers for an Android app: string checks and forgiving parsers, date, size and duration
 * formatting, file and storage paths, unit conversion and point rotation. A group of converters
 * reshapes recognition results (service JSON or ML kit blocks) into the common GeneralResult form,
 * mostly as text lines, each with a box and four vertices. joinResultWords and joinOcrResultText
 * then flatten those lines into text; the latter uses the boxes and the direction value to decide
 * where line breaks go. State is shared through static fields: the SimpleDateFormat instances,
 * lastClickTime for isDoubleClick, and five SequentialNamer objects. initFileNameFormatters must
 * create those namers before any format*FileName call, and each such call locks its namer. Many
 * helpers return null, 0, false or a default instead of throwing.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.huawei.hms.mlsdk.text.MLText;
import com.lzy.imagepicker.bean.ImageItem;
import com.melvivo.baimiao.R;
import com.melvivo.baimiao.domain.GeneralResult;
import com.melvivo.baimiao.domain.OcrHuoShanInfo;
import com.melvivo.baimiao.domain.OcrHwInfo;
import com.melvivo.baimiao.domain.OcrTencentHandWriteInfo;
import com.melvivo.baimiao.domain.OcrTencentInfo;
import com.melvivo.baimiao.domain.YouDaoInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field and method is static, so the formats, namers and click timestamp below are shared by
 * all callers in the process. The SuppressLint only silences the lint warning about building a
 * SimpleDateFormat without an explicit locale, which SequentialNamer's constructor does.
 */
@SuppressLint("SimpleDateFormat")
public class AppUtils {
    // Log 标签
    public static final String LOG_TAG = "r51";

    // 图片保存路径
    public static final String PICTURE_DIR = "pictures/";

    // 录音保存路径
    public static final String MP3_DIR = "mp3s/";

    // 视频保存路径
    public static final String VIDEO_DIR = "videos/";

    // 不可用
    public static final long ERROR_UNAVAILABLE = -1L;

    // 储存卡检查
    public static final long STORAGE_CHECKING = -2L;

    // 错误读取
    public static final long ERROR_STATFS = -3L;

    // 最大上传限制
    public static final long MAX_UPLOAD_SIZE = 50000000L;

    // 缩略图大小
    public static final long MAX_THUMBNAIL_SIZE = 1500000L;

    // bytes per kb
    public static final double BYTES_PER_KB = 1024d;

    // bytes per mb
    public static final double BYTES_PER_MB = 1048576d;

    // bytes per gb
    public static final double BYTES_PER_GB = 1073741824d;

    // 图片文件名格式化器
    public static SequentialNamer imageNameFormatter;

    // 视频文件名格式化器
    public static SequentialNamer videoNameFormatter;

    // DOC文件名格式化器
    public static SequentialNamer docNameFormatter;

    // PDF文件名格式化器
    public static SequentialNamer pdfNameFormatter;

    // TXT文件名格式化器
    public static SequentialNamer txtNameFormatter;

    // 手机号码的正则表达式
    public static final Pattern phonePattern = Pattern.compile("^1[0-9]{10}$");
    public static final Pattern escapedPhonePattern = Pattern.compile("^[1]\\\\d{10}$");

    // 匹配url的正则表达式
    public static final Pattern urlPattern = Pattern.compile("[http|https]+[://]+[0-9A-Za-z:/[-]_#[?][=][.][&]]*");

    // 检查6位纯数字的正则表达式
    public static final Pattern sixDigitPattern = Pattern.compile("\\p{Digit}{6}");

    //匹配小数点
    public final static String DECIMAL_REGEX = "\\d*\\.{0,1}\\d*";

    //匹配数字和字母
    public final static String ALPHANUMERIC_REGEX = "[A-Za-z0-9]*";

    // 匹配邮箱的正则表达式。
    public static final Pattern emailPattern = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");

    // 日期时间格式：
    @SuppressLint("SimpleDateFormat")
    public final static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.PRC);
    /**
     * Used by isToday, isSameDay, parseDateSafe, parseShortDate and formatDate(Date). Like every
     * shared format here it works in the device's default time zone; Locale.PRC only affects
     * locale-dependent text.
     */
    public final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.PRC);
    /**
     * Serves formatSmartDateTime for times outside the current year, and parseDateMinute; parsing
     * stops after the minutes, so trailing seconds in an input are ignored.
     */
    public final static SimpleDateFormat dateMinuteFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.PRC);
    /**
     * Chosen by formatSmartDateTime when the time falls in the current year, so the year is left
     * out of the text.
     */
    public final static SimpleDateFormat monthDayMinuteFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.PRC);
    /**
     * getDateDirPath relies on the slashes in this pattern to turn a date into three nested folder
     * names.
     */
    public final static SimpleDateFormat slashDateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.PRC);
    /**
     * formatTime(long) feeds it milliseconds since the epoch, so the result is a wall-clock hour
     * in the default time zone, not an elapsed duration.
     */
    public final static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.PRC);
    /**
     * formatMinuteSecond feeds it seconds times 1000; minutes wrap every hour, so in a zone with a
     * whole-hour offset 3725 seconds shows as "02:05".
     */
    public final static SimpleDateFormat minuteSecondFormat = new SimpleDateFormat("mm:ss", Locale.PRC);

    /**
     * 判断是否为手机号码
     *
     * @param phone
     * @return
     */
    public static boolean isPhoneNumber(String phone) {
        // Blank input is rejected before matching. The pattern needs exactly 11 ASCII digits
        // starting with 1, and matches() runs on the untrimmed string, so surrounding spaces make
        // the result false.
        if (phone == null || phone.trim().length() == 0)
            return false;
        else
            return phonePattern.matcher(phone).matches();
    }

    /**
     * 判断日期是否是今天
     * @param dateTime
     * @return
     */
    public static boolean isToday(String dateTime) {
        // The full yyyy-MM-dd HH:mm:ss form is tried first and the plain date form is the
        // fallback. DateFormat.parse only needs a valid prefix, so the fallback also accepts a
        // date followed by other text.
        Date time = parseDateTime(dateTime);
        Date now = new Date();
        if (time == null)
           time=parseDateSafe(dateTime);
        if (time != null) {
            String nowDate = dateFormat.format(now);
            String timeDate = dateFormat.format(time);
            Logger.i(LOG_TAG, "nowDate : " + nowDate + " , timeDate : " + timeDate);
            // The check compares formatted yyyy-MM-dd strings, which compares calendar days in the
            // default time zone: 23:59 yesterday and 00:01 today count as different days even a
            // few minutes apart.
            if (nowDate.equals(timeDate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断是否为网址
     * @param str
     * @return
     */
    public static boolean isUrl(String str){
        // matches() needs the whole string to fit urlPattern; a blank string is rejected before
        // the pattern is tried.
        if (str == null || str.trim().length() == 0) {
            return false;
        } else {
            return urlPattern.matcher(str).matches();
        }
    }

    /**
     * 检查文件名是否通过。
     *
     * <ol>
     * <li>不可以以空白字符开头或结束，中间可以有空格</li>
     * <li>不可以以 . 结束</li>
     * <li>不能含有 \ 、 / 、 : 、 * 、 ? 、 " 、 < 、 > 、 | 9个非法字符</li>
     * <li>文件名字长度最多255个字符</li>
     * </ol>
     *
     * @param fileName 待检查的文件名
     * @return true 合法 false 非法
     */
    public static boolean isValidFileName(String fileName) {
        // The first character must be neither whitespace nor one of the nine reserved characters.
        // Then comes any mix of plain spaces (\x20) and such characters, and finally a character
        // that additionally is not a dot. So at least two characters are needed: "a b.txt" passes,
        // while "a" and "name." fail, and a tab or line break anywhere fails.
        if (fileName == null || fileName.length() > 255)
            return false;
        else
            return fileName.matches("[^\\s\\\\/:\\*\\?\\\"<>\\|](\\x20|[^\\s\\\\/:\\*\\?\\\"<>\\|])*[^\\s\\\\/:\\*\\?\\\"<>\\|\\.]$");
    }

    /**
     * 检查是否是6位数字验证码
     *
     * @param str
     * @return
     */
    public static boolean isSixDigitCode(String str) {
        // The whole untrimmed string must be exactly six ASCII digits: "123456" passes, while "
        // 123456" and "1234567" do not.
        if (str == null || str.trim().length() == 0) {
            return false;
        } else {
            return sixDigitPattern.matcher(str).matches();
        }
    }

    /**
     * 解析Key=Value格式的字符串，格式如： key=value,key2=value2。
     * key去除首尾空格，value去掉首尾各一个字符
     *
     * @param str
     * @return
     */
    public static Map<String, String> parseKeyValueMap(String str) {
        // The string is split on every comma before splitting on "=", so a value containing either
        // character is cut apart. Keys are trimmed, values are not, so "a='x', b='yz'" gives {a=x,
        // b=yz}, but "a= 'x'" gives "'x" because the space is the stripped first character. An
        // entry without "=" or with a one-character value throws, and a repeated key keeps its
        // last value.
        String[] strs = str.split(",");
        Map<String, String> all = new HashMap<String, String>();
        for (int i = 0; i < strs.length; i++) {
            String[] strs2 = strs[i].split("=");
            String keyName = strs2[0].trim();
            String value = strs2[1];
            value = value.substring(1, value.length() - 1);
            all.put(keyName, value);
        }

        return all;
    }

    /**
     * Boolean.parseBoolean never throws; it returns true only for "true" in any letter case, so
     * null, "1" and "yes" all give false.
     */
    public static boolean parseBooleanSafe(String str) {
        try {
            return Boolean.parseBoolean(str);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns null instead of throwing when no date can be read from the start of the string.
     * isToday and formatSmartDateTime test for that null to choose their fallback.
     */
    public static Date parseDateTime(String str) {
        try {
            return dateTimeFormat.parse(str);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * This is isToday's second attempt, for strings that carry a date but no time; a failure again
     * comes back as null.
     */
    public static Date parseDateSafe(String str) {
        try {
            return dateFormat.parse(str);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Any exception, including the one for null, gives 0f, so a real zero can't be told from bad
     * input. Float.parseFloat ignores surrounding whitespace, so " 1.5 " gives 1.5.
     */
    public static float parseFloatSafe(String str) {
        try {
            return Float.parseFloat(str);
        } catch (Exception e) {
            return 0f;
        }
    }

    /**
     * Unlike parseFloatSafe, Long.parseLong does not trim, so " 12" returns 0, as do null and
     * values outside the long range.
     */
    public static long parseLongSafe(String str) {
        try {
            return Long.parseLong(str);
        } catch (Exception e) {
            return 0L;
        }
    }

    public static String trimToEmpty(String str) {
        return str == null ? "" : str.trim();
    }

    /**
     * Encodes in form-urlencoded style with UTF-8, so a space becomes "+" and a CJK character
     * becomes three %XX escapes; null gives "". Every Java platform must support UTF-8, so the
     * fallback that returns the raw word is not expected to run.
     */
    public static String urlEncode(String word) {
        if (word == null) {
            return "";
        }
        try {
            return URLEncoder.encode(word, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return word;
    }

    /**
     * 通过秒数得到【00:00】格式的倒计时
     *
     * @param seconds 需要计算的秒数
     * @return
     */
    public static String formatSeconds(int seconds) {

        // The four branches pad minutes and seconds to two digits each. Minutes are never folded
        // into hours: 125 gives "02:05" and 3725 gives "62:05".
        int m = seconds / 60;
        int s = seconds % 60;
        String result;
        if (m < 10) {
            if (s < 10) {
                result = "0" + m + ":0" + s;
            } else {
                result = "0" + m + ":" + s;
            }

        } else {
            if (s < 10) {
                result = m + ":0" + s;
            } else {
                result = m + ":" + s;
            }
        }
        return result;
    }

    public static int getScreenHeight(Context ctx) {
        // The height comes from the DisplayMetrics of the given context's resources, in physical
        // pixels.
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    public static long currentTimeSeconds() {
        // Integer division truncates toward zero, so 12,999 ms becomes 12 seconds.
        return Calendar.getInstance().getTimeInMillis() / 1000;
    }

    public static float getScreenRatio(Context ctx) {
        // Height divided by width as a float: a 1080×2340 portrait display gives about 2.17, and
        // the value falls below 1 whenever the metrics report landscape.
        Point point = getScreenSize(ctx);
        return (float) point.y / point.x;
    }

    public static int getScreenWidth(Context ctx) {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    /**
     * 初始化文件名格式化器
     *
     * @param activity
     */
    public static void initFileNameFormatters(Context activity) {
        // Replaces all five shared namers, which also resets their per-second counters. It must
        // run before any format*FileName call, because those synchronize on the field and a null
        // field throws NullPointerException. Each pattern comes from a string resource and is read
        // by SimpleDateFormat in the default locale.
        imageNameFormatter = new SequentialNamer(
                activity.getString(R.string.image_file_name_format));
        videoNameFormatter = new SequentialNamer(
                activity.getString(R.string.video_file_name_format));
        docNameFormatter = new SequentialNamer(
                activity.getString(R.string.doc_file_name_format));
        pdfNameFormatter = new SequentialNamer(
                activity.getString(R.string.pdf_file_name_format));
        txtNameFormatter = new SequentialNamer(
                activity.getString(R.string.txt_file_name_format));
    }

    /**
     * 把秒数格式化为日期时间：
     * 与当前同一年的显示 MM-dd HH:mm，
     * 其它年份显示 yyyy-MM-dd HH:mm。
     */
    public static String formatSmartDateTime(long seconds) {
        // The seconds are turned into milliseconds, formatted at second precision and parsed back
        // into a Date. The year of that Date is compared with the current year in the default
        // calendar, which picks "MM-dd HH:mm" or "yyyy-MM-dd HH:mm". A null parse result becomes
        // the text "Unknown".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.PRC);
        String date2 = sdf.format(seconds * 1000);
        Date date1 = AppUtils.parseDateTime(date2);// 转换成date，跟当时时间做对比
        if (date1 == null) {
            return "Unknown";
        }
        Calendar call = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date1);
        boolean isSameYear = call.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
        return isSameYear ? monthDayMinuteFormat.format(date1) : dateMinuteFormat.format(date1);
    }

    /**
     * 格式化日期，yyyy-MM-dd
     */
    public static String formatDate(long time) {
        // Takes seconds, not milliseconds, and multiplies by 1000 itself; the day is taken in the
        // default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.PRC);
        return sdf.format(time * 1000);
    }

    /**
     * 格式化日期时间，yyyy-MM-dd HH:mm
     */
    public static String formatDateMinute(long time) {
        // Unlike formatDate(long), this overload takes milliseconds and passes them straight to
        // the formatter.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.PRC);
        return sdf.format(time);
    }

    /**
     * 从毫秒时间里获取年、月、日、时、分、秒，依次放入列表；时间为0时返回null
     */
    public static ArrayList<Integer> getDateParts(long length) {
        // Zero means "no time" and returns null, so the epoch instant itself can't be split. The
        // argument is milliseconds. Each field is formatted separately in the default time zone
        // and parsed back to int; the fallbacks are the epoch's own field values, used only if a
        // parse fails.
        if (length == 0)
            return null;
        ArrayList<Integer> array = new ArrayList<Integer>();

        SimpleDateFormat sdf_y = new SimpleDateFormat("yyyy", Locale.PRC);
        SimpleDateFormat sdf_m = new SimpleDateFormat("MM", Locale.PRC);
        SimpleDateFormat sdf_d = new SimpleDateFormat("dd", Locale.PRC);
        SimpleDateFormat sdf_H = new SimpleDateFormat("HH", Locale.PRC);
        SimpleDateFormat sdf_M = new SimpleDateFormat("mm", Locale.PRC);
        SimpleDateFormat sdf_S = new SimpleDateFormat("ss", Locale.PRC);

        int a, b, c, d, e, f;
        // MM makes months 1-based, unlike Calendar.MONTH, so January is stored as 1; the order is
        // year, month, day, hour, minute, second.
        a = AppUtils.parseIntOrDefault(sdf_y.format(length), 1970);
        b = AppUtils.parseIntOrDefault(sdf_m.format(length), 1);
        c = AppUtils.parseIntOrDefault(sdf_d.format(length), 1);
        d = AppUtils.parseIntOrDefault(sdf_H.format(length), 0);
        e = AppUtils.parseIntOrDefault(sdf_M.format(length), 0);
        f = AppUtils.parseIntOrDefault(sdf_S.format(length), 0);

        array.add(a);
        array.add(b);
        array.add(c);
        array.add(d);
        array.add(e);
        array.add(f);

        return array;
    }

    /**
     * 格式化时间，HH:mm
     */
    public static String formatTime(long time) {
        // The argument is milliseconds since the epoch, read through the shared timeFormat, so the
        // hour follows the default time zone.
        return timeFormat.format(time);
    }

    /**
     * 格式化文件大小
     */
    public static String formatFileSize(long size) {
        // Each unit is 1024 times the previous one. Below 1024 bytes the raw count is printed,
        // otherwise one decimal place: 1536 gives "1.5KB" and 5,242,880 gives "5.0MB".
        // String.format uses the default locale, so the decimal separator may be a comma.
        if (size < BYTES_PER_KB) {
            return size + "B";
        }
        if (size < BYTES_PER_MB) {
            return String.format("%.1f", size / BYTES_PER_KB) + "KB";
        }
        if (size < BYTES_PER_GB) {
            return String.format("%.1f", size / BYTES_PER_MB) + "MB";
        }
        return String.format("%.1f", size / BYTES_PER_GB) + "GB";
    }

    /**
     * 把一个时间转换为日期，yyyy-MM-dd
     */
    public static Date toDateOnly(long time) {
        // The round trip through yyyy-MM-dd drops the time of day, so the result is midnight of
        // that day in the default time zone. Parsing its own output is not expected to fail, but
        // if it did, the method would return null.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.PRC);
        String dateStr = sdf.format(time);
        Date date = null;
        try {
            date = sdf.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * 把一个时间转换为日期，yyyy-MM-dd HH:mm
     */
    public static Date toDateMinute(long time) {
        // Same round trip at minute precision: 12:34:56.789 comes back as 12:34:00.000 on the same
        // day.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.PRC);
        String dateStr = sdf.format(time);
        Date date = null;
        try {
            date = sdf.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * 获取文件扩展名（不含点）
     */
    public static String getFileExtension(String path) {
        // Only the last path segment is looked at, so dots in folder names don't count. "a.tar.gz"
        // gives "gz"; a name with no dot gives the whole name, because lastIndexOf returns -1 and
        // substring then starts at 0.
        String fileName = new File(path).getName();
        return fileName.substring(fileName.lastIndexOf(".") + 1);
    }

    /**
     * 格式化时长，HH:mm:ss，其中的 08 替换为 00
     */
    public static String formatClockTime(long time) {
        // The duration in milliseconds is formatted as if it were a wall-clock time, which shifts
        // the hour by the default zone's offset. Replacing a leading "08" cancels that shift only
        // for an eight-hour offset: 65,000 ms then formats as "08:01:05" and returns "00:01:05".
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.PRC);
        return sdf.format(time).replaceFirst("^08", "00");
    }

    /**
     * 毫秒数转换为秒数，并返回秒数。
     * <p/>
     * 不足一秒按一秒算；余下的毫秒数大于500时进一秒，否则舍去。
     *
     * @param milliseconds 毫秒数
     */
    public static int toVideoSeconds(long milliseconds) {
        // Anything under one second becomes 1. Otherwise the remainder rounds up only when it is
        // strictly above 500: 800 gives 1, 1500 gives 1, 1501 gives 2 and 2999 gives 3.
        int time_s = (int) milliseconds / 1000;
        if (time_s < 1) {
            time_s = 1;// 不能小于一秒
        } else {
            int time_d = (int) milliseconds % 1000;

            if (time_d > 500) {// 大于500，即为1秒，加上去
                time_s += 1;
            }
        }

        return time_s;
    }


    /**
     * 取文件名（不含扩展名）中最后一个 _ 之后的部分解析为数字，解析失败返回0。
     *
     * @param path 如 /IMG_2016-16:18:25_3.jpg
     * @return
     */
    public static int parseTrailingNumber(String path) {
        // The doc's example "IMG_2016-16:18:25_3.jpg" becomes "IMG_2016-16:18:25_3" and then "3",
        // which returns 3. With no underscore, lastIndexOf gives -1 and the whole base name is
        // parsed, so "12.jpg" gives 12 and "abc.jpg" gives 0.
        String name = getLastPathSegment(path);
        name = getFileNameWithoutExtension(name);
        String suffix = name.substring(name.lastIndexOf("_") + 1, name.length());
        return AppUtils.parseIntOrDefault(suffix, 0);
    }

    /**
     * 解析出字符串-第一个数值
     *
     * @param str
     * @return
     */
    public static int extractFirstNumber(String str) {
        Logger.i(LOG_TAG, "getNumberFromStr : " + str);
        int number = 0;
        // \d* also matches the empty string at every non-digit position, so find() yields many
        // empty matches, and those are skipped.
        Pattern p = Pattern.compile("\\d*");
        Matcher m = p.matcher(str);
        while (m.find()) {
            String result = m.group();
            if (!"".equals(result)) {
                Logger.i(LOG_TAG, m.group());
                // Only the first nonzero value sticks, because a match that parses to 0 leaves
                // number at 0. "ab12cd34" gives 12, and "0 then 7" gives 7. A digit run too long
                // for int parses to 0 through toInt and is passed over in the same way.
                if (number == 0) {
                    //取数组里-所有数字中，第一个数字出来 （所有的会包括 空""  等：所以要取后面第一个）
                    number = toInt(m.group());
                }
            }
        }
        return number;
    }

    /**
     * 获取parentPath
     * <p/>
     * <pre>
     *     getParentPath("/a/b/c/d") = "/a/b/c"
     * </pre>
     *
     * @param path
     * @return
     */
    public static String getParentPath(String path) {
        // The path is trimmed before the last "/" is searched for, and a trailing slash is not
        // stripped. So "/a" gives "", and "/a/b/" gives "/a/b". With no "/" at all, lastIndexOf
        // returns -1, and substring(0, -1) throws StringIndexOutOfBoundsException.
        path = path.trim();
        return path.substring(0, path.lastIndexOf("/"));
    }

    /**
     * 获取path最后一段的名称，即文件夹或文件名。
     *
     * <pre>
     *     getLastPathSegment("/a/b/c/d.txt") = "d.txt"
     * </pre>
     *
     * @param path
     * @return
     */
    public static String getLastPathSegment(String path) {
        // With no "/" the whole trimmed string comes back; with a trailing "/" the result is an
        // empty string.
        path = path.trim();
        return path.substring(path.lastIndexOf("/") + 1);
    }

    /**
     * 格式化txt文件名
     */
    public static String formatTxtFileName(long time) {
        // The shared namer is locked because nextName reads and then updates lastTimeMillis and
        // sequence. Two unlocked calls in the same second could otherwise be given the same
        // suffix.
        synchronized (txtNameFormatter) {
            return txtNameFormatter.nextName(time);
        }
    }

    /**
     * 解析时间，yyyy-MM-dd HH:mm
     */
    public static Date parseDateMinute(String str) {
        // Unlike parseDateTime, a failure prints its stack trace before returning null.
        Date date = null;
        try {
            date = dateMinuteFormat.parse(str);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * 格式化时间，mm:ss
     */
    public static String formatMinuteSecond(long time) {
        // Takes seconds and converts them to milliseconds for the shared mm:ss format.
        return minuteSecondFormat.format(time * 1000);
    }

    /**
     * 获得不带扩展名称的文件名<br>
     * 如果是目录，返回目录名称<br>
     * 如果是文件，返回文件主名称。
     *
     * @param pathName 完整路径/文件名
     * @return 文件主名，不含路径和扩展名。
     */
    public static String getFileNameWithoutExtension(String pathName) {
        // File.getName drops the folders, and the last dot separates the extension:
        // "archive.tar.gz" gives "archive.tar". A name that starts with its only dot, such as
        // ".config", gives "".
        File file = new File(pathName);
        String fileName = file.getName();
        if (fileName.lastIndexOf(".") < 0) {
            return fileName;
        } else {
            return fileName.substring(0, fileName.lastIndexOf("."));
        }
    }

    /**
     * 获取以今天日期命名的目录，yyyy/MM/dd/
     */
    public static String getDateDirPath() {
        // Builds a relative path of three nested folders for today's date in the default time
        // zone. It ends with the platform separator, so a file name can be appended directly.
        Calendar calendar = Calendar.getInstance();
        return slashDateFormat.format(calendar.getTime()) + File.separator;
    }

    /**
     * 通过Uri查询文件的真实路径
     */
    public static String getPathFromUri(Context context, Uri uri) {
        // Asks the content resolver for the "_data" column, which holds a file path only for
        // providers that fill it. An empty result gives null, and a provider without that column
        // makes getColumnIndexOrThrow throw IllegalArgumentException. Either way, the cursor is
        // closed in finally.
        String[] projection = {"_data"};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        String path;
        try {
            path = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow("_data")) : null;
        } finally {
            cursor.close();
        }
        return path;
    }

    /**
     * 辅助连续的命名器：
     *
     * <ol>
     * <li>为每次调用nextName()的方法，按格式返回一个文件名</li>
     * <li>同一秒内重复调用时，以_1 _2 等后缀拼接。</li>
     * </ol>
     *
     */
    public static class SequentialNamer {
        /**
         * The base-name pattern. Its text must change at least once a second for the suffix logic
         * to keep names apart, which holds for patterns that include seconds.
         */
        public SimpleDateFormat format;

        /**
         * 上次生成名称的时间（毫秒）
         */
        public long lastTimeMillis;

        /**
         * The last suffix number handed out within the current second; 0 means only the plain name
         * has been used so far.
         */
        public int sequence;

        /**
         * 建立一个同名序列化对象，初始序列号0。
         *
         * @param format 名称格式化器，比如日期字符串
         *               格式： yyyy-MM-dd HH:mm:ss
         */
        public SequentialNamer(String format) {
            // lastTimeMillis and sequence start at 0, so the first call gets no suffix unless its
            // time falls in the epoch's first second. The pattern is read in the default locale.
            this.format = new SimpleDateFormat(format);
        }

        /**
         * 获得下一个文件名称。<br>
         * 本名字生成器实际上是在同一秒内生成不重名文件名的方法。
         *
         * @return 下一个文件名
         */
        public String nextName(long timeMillis) {
            // Every call formats the full name, whether or not a suffix is added.
            String name = format.format(new Date(timeMillis));
            // Seconds are compared by integer division, and lastTimeMillis changes only when a new
            // second starts. Calls at 5000, 5400, 5999 and 6000 ms return name, name_1, name_2 and
            // then a new plain name with the counter back at 0. Any time in a different second,
            // even an earlier one, also resets the counter.
            if (timeMillis / 1000 == lastTimeMillis / 1000) {
                sequence++;
                name += "_" + sequence;
            } else {
                lastTimeMillis = timeMillis;
                sequence = 0;
            }
            return name;
        }
    }

    /**
     * 判断两字符串是否包含相同的子字符串。
     *
     * @param fullStr
     * @param subStr
     * @return
     */
    public static boolean containsText(String fullStr, String subStr) {
        // A null or empty fullStr gives false. An empty subStr is found in any other string, and a
        // null subStr throws NullPointerException from indexOf.
        if (isEmpty(fullStr)) {
            return false;
        } else if (fullStr.indexOf(subStr) > -1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 判断两字符串是否包含相同的子字符串（不区分大小写）。
     *
     * @param fullStr
     * @param subStr
     * @return
     */
    public static boolean containsIgnoreCase(String fullStr, String subStr) {
        if (isEmpty(fullStr)) {
            return false;
        } else {
            // Both sides are lower-cased with the English locale, so letters such as "I" don't
            // take locale-specific forms. subStr must not be null.
            return fullStr.toLowerCase(Locale.ENGLISH).indexOf(
                    subStr.toLowerCase(Locale.ENGLISH)) > -1;
        }
    }

    /**
     * 格式化手机号，用于隐藏，改成 155****1234
     */
    public static String maskPhone(String formatPhone) {
        // Every run of 11 digits keeps its first three and last four digits, and the middle four
        // become asterisks: "12345678901" gives "123****8901". The pattern is not anchored, so in
        // "123456789012" the first 11 digits are masked and the rest is kept ("123****89012").
        // Text with no 11-digit run comes back unchanged, and blank input gives null.
        if (formatPhone == null || formatPhone.trim().length() == 0)
            return null;
        else
            return formatPhone.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
    }

    /**
     * 安全获取字符串的整型值。如果字符串为空，格式非法，都返回指定的缺省值。
     *
     * @param text
     * @param defaultValue
     * @return
     */
    public static int parseIntOrDefault(String text, int defaultValue) {
        // Nothing is trimmed, so " 7" and "7.0" return the default, as do null and values beyond
        // the int range. getDateParts, parseTrailingNumber and toInt all rely on this never
        // throwing.
        try {
            return Integer.parseInt(text);
        } catch (Exception e) {
            return defaultValue;
        }

    }

    /**
     * 安全判断字符串是否相等，第一个参数为null时按""比较
     *
     * @param s1
     * @param s2
     * @return
     */
    public static boolean equalsNullSafe(String s1, String s2) {
        // The same reference, including two nulls, counts as equal. A null s1 is compared as "",
        // so (null, "") is true. But ("", null) is false, because String.equals(null) is false.
        if (s1 == s2) {
            return true;
        }
        if (s1 == null) {
            s1 = "";
        }
        return s1.equals(s2);
    }

    /***
     * 格式化小数输出，
     */
    public static String formatDecimal(double mDouble, int ws) {
        // A ws of 0 means 2. Raising the minimum fraction digits also raises the pattern's maximum
        // to match: (3.1, 0) gives "3.10", (3.14159, 1) gives "3.14", and (3, 1) gives "3.0".
        // Rounding is DecimalFormat's default half-even.
        if (ws == 0)
            ws = 2;
        DecimalFormat myDecimalFormat = new DecimalFormat("#######.##");
        myDecimalFormat.setMinimumFractionDigits(ws);
        return myDecimalFormat.format(mDouble) + "";
    }

    /**
     * Shared by every caller of isDoubleClick, so a tap on one screen counts against the next tap
     * anywhere else within the window.
     */
    public static long lastClickTime = 0L;

    /***
     * 判断双击两次的间隔。不能超过500毫秒，毫秒数是连续2次的间隔判断，并不是俩次单击之间的间隔。
     * 所以两次单击的间隔有可能大于500毫秒
     * @return
     */
    public static boolean isDoubleClick() {
        // lastClickTime moves only when a tap is not a double click. Taps at T, T+300 and T+600
        // give false, true and false, because the third is measured from T, not from T+300. A zero
        // or negative gap, such as from a clock set back, counts as a single tap.
        long time = System.currentTimeMillis();
        long Tdur = time - lastClickTime;
        if (0 < Tdur && Tdur < 500) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    /**
     * 转换华为OCR识别结果。
     */
    public static GeneralResult parseHuaweiOcrResult(String result) {
        GeneralResult generalResult = new GeneralResult();
        // Gson maps the JSON onto OcrHwInfo, and a null mapping returns null. A result that was
        // mapped always reports error code 0 and direction 0, which sends joinOcrResultText down
        // its horizontal branch.
        OcrHwInfo ocrInfo = new Gson().fromJson(result, OcrHwInfo.class);
        if (ocrInfo == null) {
            return null;
        }
        // log_id is the wall-clock time of the conversion, not an id from the response; every
        // converter here sets it this way when it builds a result.
        generalResult.setLog_id(System.currentTimeMillis());
        generalResult.setError_code(0);
        generalResult.setError_msg("");
        generalResult.setDirection(0);

        ArrayList<GeneralResult.WordsResult> wordsResult = new ArrayList<>();

        // A missing blocks array leaves an empty word list rather than none. joinResultWords and
        // joinOcrResultText call size() on that list directly.
        if (ocrInfo.getBlocks() != null) {
            for (OcrHwInfo.HwBlockInfo blockInfo : ocrInfo.getBlocks()) {
                for (OcrHwInfo.HwTextLineInfo lineInfo : blockInfo.getTextLines()) {
                    GeneralResult.WordsResult resultInfo = generalResult.new WordsResult();
                    resultInfo.setWords(lineInfo.getValue());

                    GeneralResult.Location location = generalResult.new Location();
                    // The box uses corner points 0, 1 and 3: left and top from point 0, width as
                    // x1 − x0 and height as y3 − y0. All four points are then copied as vertices
                    // in their given order.
                    location.setLeft(lineInfo.getCornerPoints()[0].x);
                    location.setTop(lineInfo.getCornerPoints()[0].y);
                    location.setWidth(lineInfo.getCornerPoints()[1].x - lineInfo.getCornerPoints()[0].x);
                    location.setHeight(lineInfo.getCornerPoints()[3].y - lineInfo.getCornerPoints()[0].y);
                    resultInfo.setLocation(location);

                    ArrayList<GeneralResult.VertexesLocation> vertexesLocations = new ArrayList<>();
                    vertexesLocations.add(generalResult.new VertexesLocation(lineInfo.getCornerPoints()[0].x, lineInfo.getCornerPoints()[0].y));
                    vertexesLocations.add(generalResult.new VertexesLocation(lineInfo.getCornerPoints()[1].x, lineInfo.getCornerPoints()[1].y));
                    vertexesLocations.add(generalResult.new VertexesLocation(lineInfo.getCornerPoints()[2].x, lineInfo.getCornerPoints()[2].y));
                    vertexesLocations.add(generalResult.new VertexesLocation(lineInfo.getCornerPoints()[3].x, lineInfo.getCornerPoints()[3].y));
                    resultInfo.setVertexes_location(vertexesLocations);

                    wordsResult.add(resultInfo);
                }
            }
        }
        generalResult.setWords_result(wordsResult);
        return generalResult;
    }

    /**
     * 转换腾讯OCR识别结果。
     *
     * @param result
     */
    public static GeneralResult parseTencentOcrResult(String result) {
        GeneralResult generalResult = new GeneralResult();
        // Here the service's own ret and msg become the error code and message. Only ret 0 builds
        // a word list, so a result with any other ret carries no words set by this method.
        OcrTencentInfo ocrInfo = new Gson().fromJson(result, OcrTencentInfo.class);
        if (ocrInfo == null) {
            return null;
        }
        generalResult.setLog_id(System.currentTimeMillis());
        generalResult.setError_code(ocrInfo.getRet());
        generalResult.setError_msg(ocrInfo.getMsg());

        if (ocrInfo.getRet() == 0) {
            // Direction 1 sends joinOcrResultText down its vertical branch, which measures gaps
            // along y. The other word-producing converters set 0.
            generalResult.setDirection(1);

            ArrayList<GeneralResult.WordsResult> wordsResult = new ArrayList<>();
            for (OcrTencentInfo.TencentItem item : ocrInfo.getData().getItem_list()) {
                GeneralResult.WordsResult resultInfo = generalResult.new WordsResult();
                resultInfo.setWords(item.getItemstring());

                // Only the first coordinate entry of an item is used. The four vertices run
                // clockwise from its top-left corner: x 10, y 20, width 100, height 30 gives
                // (10,20), (110,20), (110,50) and (10,50).
                OcrTencentInfo.TencentItemCoord coord = item.getItemcoord().get(0);
                GeneralResult.Location location = generalResult.new Location();
                location.setLeft(coord.getX());
                location.setTop(coord.getY());
                location.setWidth(coord.getWidth());
                location.setHeight(coord.getHeight());
                resultInfo.setLocation(location);

                ArrayList<GeneralResult.VertexesLocation> vertexesLocations = new ArrayList<>();
                vertexesLocations.add(generalResult.new VertexesLocation(coord.getX(), coord.getY()));
                vertexesLocations.add(generalResult.new VertexesLocation(coord.getX() + coord.getWidth(), coord.getY()));
                vertexesLocations.add(generalResult.new VertexesLocation(coord.getX() + coord.getWidth(), coord.getY() + coord.getHeight()));
                vertexesLocations.add(generalResult.new VertexesLocation(coord.getX(), coord.getY() + coord.getHeight()));
                resultInfo.setVertexes_location(vertexesLocations);

                wordsResult.add(resultInfo);
            }

            generalResult.setWords_result(wordsResult);
        }
        return generalResult;
    }

    /**
     * 转换腾讯手写识别结果。
     *
     * @param result
     */
    public static GeneralResult parseTencentHandwriteResult(String result) {
        GeneralResult generalResult = new GeneralResult();
        OcrTencentHandWriteInfo ocrInfo = new Gson().fromJson(result, OcrTencentHandWriteInfo.class);
        if (ocrInfo == null) {
            return null;
        }
        generalResult.setLog_id(System.currentTimeMillis());
        // Any non-null error object maps to code 101 with an empty message, and the word list is
        // only built when the error is null.
        generalResult.setError_code((ocrInfo.getResponse().getError() == null) ? 0 : 101);
        generalResult.setError_msg("");


        if (ocrInfo.getResponse().getError() == null) {
            generalResult.setDirection(0);

            ArrayList<GeneralResult.WordsResult> wordsResult = new ArrayList<>();
            for (OcrTencentHandWriteInfo.TextDetectionInfo item : ocrInfo.getResponse().getTextDetections()) {
                GeneralResult.WordsResult resultInfo = generalResult.new WordsResult();
                resultInfo.setWords(item.getDetectedText());

                ArrayList<OcrTencentHandWriteInfo.PolygonInfo> polygon = item.getPolygon();
                GeneralResult.Location location = generalResult.new Location();
                // Polygon points 0, 1 and 3 give the box exactly as the corner points do in
                // parseHuaweiOcrResult, so each polygon needs at least four points or get(3)
                // throws.
                location.setLeft(polygon.get(0).getX());
                location.setTop(polygon.get(0).getY());
                location.setWidth(polygon.get(1).getX() - polygon.get(0).getX());
                location.setHeight(polygon.get(3).getY() - polygon.get(0).getY());
                resultInfo.setLocation(location);

                ArrayList<GeneralResult.VertexesLocation> vertexesLocations = new ArrayList<>();
                vertexesLocations.add(generalResult.new VertexesLocation(polygon.get(0).getX(), polygon.get(0).getY()));
                vertexesLocations.add(generalResult.new VertexesLocation(polygon.get(1).getX(), polygon.get(1).getY()));
                vertexesLocations.add(generalResult.new VertexesLocation(polygon.get(2).getX(), polygon.get(2).getY()));
                vertexesLocations.add(generalResult.new VertexesLocation(polygon.get(3).getX(), polygon.get(3).getY()));
                resultInfo.setVertexes_location(vertexesLocations);

                wordsResult.add(resultInfo);
            }

            generalResult.setWords_result(wordsResult);
        }
        return generalResult;
    }

    /**
     * 转换有道文字识别结果。
     *
     * @param result
     */
    public static GeneralResult parseYouDaoOcrResult(String result) {
        GeneralResult generalResult = new GeneralResult();
        YouDaoInfo ocrInfo = new Gson().fromJson(result, YouDaoInfo.class);
        // A positive errorCode is treated like unreadable JSON and returns null; zero or a
        // negative code goes on to read the result's regions.
        if (ocrInfo == null || ocrInfo.getErrorCode() > 0) {
            return null;
        }
        generalResult.setLog_id(System.currentTimeMillis());
        generalResult.setError_code(0);
        generalResult.setError_msg("");
        generalResult.setDirection(0);

        ArrayList<GeneralResult.WordsResult> wordsResult = new ArrayList<>();
        for (YouDaoInfo.YouDaoRegion item : ocrInfo.getResult().getRegions()) {
            for (YouDaoInfo.YouDaoLine lineInfo : item.getLines()) {
                GeneralResult.WordsResult resultInfo = generalResult.new WordsResult();
                resultInfo.setWords(lineInfo.getText());

                // boundingBox is a comma list of eight numbers, read as four x,y pairs. For
                // "10,20,110,20,110,50,10,50": left 10, top 20, width 110 − 10 = 100, height 50 −
                // 20 = 30. The vertices are emitted in pair order 0, 3, 2, 1: (10,20), (10,50),
                // (110,50), (110,20). toInt turns any non-integer entry into 0.
                String locArray[] = lineInfo.getBoundingBox().split(",");

                GeneralResult.Location location = generalResult.new Location();
                location.setLeft(toInt(locArray[0]));
                location.setTop(toInt(locArray[1]));
                location.setWidth(toInt(locArray[4]) - toInt(locArray[0]));
                location.setHeight(toInt(locArray[5]) - toInt(locArray[1]));
                resultInfo.setLocation(location);

                ArrayList<GeneralResult.VertexesLocation> vertexesLocations = new ArrayList<>();
                vertexesLocations.add(generalResult.new VertexesLocation(toInt(locArray[0]), toInt(locArray[1])));
                vertexesLocations.add(generalResult.new VertexesLocation(toInt(locArray[6]), toInt(locArray[7])));
                vertexesLocations.add(generalResult.new VertexesLocation(toInt(locArray[4]), toInt(locArray[5])));
                vertexesLocations.add(generalResult.new VertexesLocation(toInt(locArray[2]), toInt(locArray[3])));
                resultInfo.setVertexes_location(vertexesLocations);

                wordsResult.add(resultInfo);
            }
        }
        generalResult.setWords_result(wordsResult);
        return generalResult;
    }

    /**
     * 转换谷歌OCR识别结果。
     *
     * @param result
     */
    public static GeneralResult parseGoogleOcrResult(String result) {
        GeneralResult generalResult = new GeneralResult();
        // isBlank also treats the literal text "null" as blank, so such input returns null before
        // any parsing.
        if (AppUtils.isBlank(result)) {
            return null;
        }
        generalResult.setLog_id(System.currentTimeMillis());
        JSONObject obj;
        try {
            obj = new JSONObject(result);

            // Only the first entry of responses is read. A missing fullTextAnnotation, pages or
            // any other required key throws JSONException, which the catch turns into error code
            // 400 with no word list.
            JSONArray responsesArray = obj.getJSONArray("responses");
            JSONObject responses = responsesArray.getJSONObject(0);
            JSONObject fullTextAnnotation = responses.getJSONObject("fullTextAnnotation");
            JSONArray pages = fullTextAnnotation.getJSONArray("pages");

            ArrayList<GeneralResult.WordsResult> wordsResult = new ArrayList<>();

            // vertices_first keeps the box of the first symbol of the line being built, and
            // vertices_first_flag says it still has to be captured; both reset after each finished
            // line, as word does.
            JSONArray vertices_first = null;
            String word = "";
            boolean vertices_first_flag = true;

            for (int i = 0, l = pages.length(); i < l; i++) {
                JSONArray blocks = pages.getJSONObject(i).getJSONArray("blocks");
                for (int m = 0, n = blocks.length(); m < n; m++) {
                    JSONArray paragraphs = blocks.getJSONObject(m).getJSONArray("paragraphs");
                    for (int k = 0, j = paragraphs.length(); k < j; k++) {
                        JSONArray words = paragraphs.getJSONObject(k).getJSONArray("words");
                        for (int a = 0, b = words.length(); a < b; a++) {
                            JSONArray symbols = words.getJSONObject(a).getJSONArray("symbols");
                            for (int c = 0, d = symbols.length(); c < d; c++) {
                                JSONObject symbols_obj = symbols.getJSONObject(c);
                                // Every symbol must carry boundingBox.vertices and a property
                                // object, because getJSONObject throws when either is missing and
                                // that ends the whole conversion in the catch.
                                JSONArray vertices = symbols_obj.getJSONObject("boundingBox").getJSONArray("vertices");                                //Line Bounds
                                if (vertices_first_flag) {
                                    vertices_first = vertices;
                                    vertices_first_flag = false;
                                }
                                //Line Words
                                String curSymbols = symbols_obj.getString("text");
                                // Blank symbol text, including the text "null", adds nothing, but
                                // the break check below can still add a space or close the line.
                                if (!isBlank(curSymbols)) {
                                    word += curSymbols;
                                }
                                //Line Breaks
                                if (symbols_obj.getJSONObject("property").has("detectedBreak")) {
                                    // A SPACE break adds one space. Other break types, apart from
                                    // EOL_SURE_SPACE, add nothing, so their text runs straight
                                    // into the next symbol within the same line.
                                    if ("SPACE".equals(symbols_obj.getJSONObject("property").getJSONObject("detectedBreak").getString("type"))) {
                                        word += " ";
                                    }
                                    if ("EOL_SURE_SPACE".equals(symbols_obj.getJSONObject("property").getJSONObject("detectedBreak").getString("type"))) {
                                        // Corners 0 and 3 come from the line's first symbol and
                                        // corners 1 and 2 from the closing symbol, so the box
                                        // stretches from the start of the line to its end.
                                        JSONArray vertices_final = new JSONArray();
                                        vertices_final.put(vertices_first.get(0));
                                        vertices_final.put(vertices.get(1));
                                        vertices_final.put(vertices.get(2));
                                        vertices_final.put(vertices_first.get(3));
                                        //VERTICAL TEXT
                                        if (vertices.getJSONObject(0).getInt("x") < vertices_first.getJSONObject(3).getInt("x") && vertices.getJSONObject(1).getInt("x") < vertices_first.getJSONObject(2).getInt("x")) {
                                            // Reached when the closing symbol's corner 0 lies left
                                            // of the first symbol's corner 3 and its corner 1 lies
                                            // left of the first symbol's corner 2. The corners are
                                            // then regrouped as closing 3, first 0, first 1,
                                            // closing 2 before the box is measured.
                                            vertices_final = new JSONArray();
                                            vertices_final.put(vertices.get(3));
                                            vertices_final.put(vertices_first.get(0));
                                            vertices_final.put(vertices_first.get(1));
                                            vertices_final.put(vertices.get(2));
                                        }

                                        GeneralResult.Location location = generalResult.new Location();
                                        location.setLeft(vertices_final.getJSONObject(0).getInt("x"));
                                        location.setTop(vertices_final.getJSONObject(0).getInt("y"));
                                        location.setWidth(vertices_final.getJSONObject(1).getInt("x") - vertices_final.getJSONObject(0).getInt("x"));
                                        location.setHeight(vertices_final.getJSONObject(3).getInt("y") - vertices_final.getJSONObject(0).getInt("y"));

                                        GeneralResult.WordsResult resultInfo = generalResult.new WordsResult();
                                        resultInfo.setLocation(location);
                                        resultInfo.setWords(word);

                                        ArrayList<GeneralResult.VertexesLocation> vertexesLocations = new ArrayList<>();
                                        vertexesLocations.add(generalResult.new VertexesLocation(vertices_final.getJSONObject(0).getInt("x"), vertices_final.getJSONObject(0).getInt("y")));
                                        vertexesLocations.add(generalResult.new VertexesLocation(vertices_final.getJSONObject(1).getInt("x"), vertices_final.getJSONObject(1).getInt("y")));
                                        vertexesLocations.add(generalResult.new VertexesLocation(vertices_final.getJSONObject(2).getInt("x"), vertices_final.getJSONObject(2).getInt("y")));
                                        vertexesLocations.add(generalResult.new VertexesLocation(vertices_final.getJSONObject(3).getInt("x"), vertices_final.getJSONObject(3).getInt("y")));
                                        resultInfo.setVertexes_location(vertexesLocations);

                                        wordsResult.add(resultInfo);

                                        // Lines are only added when an EOL_SURE_SPACE break is
                                        // seen, so symbols after the last such break are not added
                                        // to wordsResult.
                                        word = "";
                                        vertices_first_flag = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // On success the message is null here, while the other converters use an empty string.
            generalResult.setError_code(0);
            generalResult.setError_msg(null);
            generalResult.setDirection(0);
            generalResult.setWords_result(wordsResult);
        } catch (JSONException e) {
            Logger.logException(e);
            generalResult.setError_code(400);
            generalResult.setError_msg("error");
        }
        return generalResult;
    }

    /**
     * 转换华为ML kit识别结果。
     *
     * @param huaweiMlResult
     */
    public static GeneralResult parseHuaweiMlResult(SparseArray<MLText.Block> huaweiMlResult) {
        GeneralResult generalResult = new GeneralResult();
        // Null or empty input returns null rather than an empty result. The keys of the
        // SparseArray are not read; valueAt walks the blocks in key order.
        if (huaweiMlResult == null || huaweiMlResult.size() == 0) {
            return null;
        }
        generalResult.setLog_id(System.currentTimeMillis());
        generalResult.setError_code(0);
        generalResult.setError_msg("");
        generalResult.setDirection(0);

        ArrayList<GeneralResult.WordsResult> wordsResult = new ArrayList<>();
        for (int i = 0; i < huaweiMlResult.size(); i++) {
            // Each TextLine's vertexes give the box the same way corner points do in
            // parseHuaweiOcrResult: width as x1 − x0 and height as y3 − y0.
            for (MLText.TextLine lineInfo : huaweiMlResult.valueAt(i).getContents()) {
                GeneralResult.WordsResult resultInfo = generalResult.new WordsResult();
                resultInfo.setWords(lineInfo.getStringValue());

                GeneralResult.Location location = generalResult.new Location();
                location.setLeft(lineInfo.getVertexes()[0].x);
                location.setTop(lineInfo.getVertexes()[0].y);
                location.setWidth(lineInfo.getVertexes()[1].x - lineInfo.getVertexes()[0].x);
                location.setHeight(lineInfo.getVertexes()[3].y - lineInfo.getVertexes()[0].y);
                resultInfo.setLocation(location);

                ArrayList<GeneralResult.VertexesLocation> vertexesLocations = new ArrayList<>();
                vertexesLocations.add(generalResult.new VertexesLocation(lineInfo.getVertexes()[0].x, lineInfo.getVertexes()[0].y));
                vertexesLocations.add(generalResult.new VertexesLocation(lineInfo.getVertexes()[1].x, lineInfo.getVertexes()[1].y));
                vertexesLocations.add(generalResult.new VertexesLocation(lineInfo.getVertexes()[2].x, lineInfo.getVertexes()[2].y));
                vertexesLocations.add(generalResult.new VertexesLocation(lineInfo.getVertexes()[3].x, lineInfo.getVertexes()[3].y));
                resultInfo.setVertexes_location(vertexesLocations);

                wordsResult.add(resultInfo);
            }
        }
        generalResult.setWords_result(wordsResult);
        return generalResult;
    }

    /**
     * 转换火山OCR识别结果。
     *
     * @param result
     */
    public static GeneralResult parseHuoShanOcrResult(String result) {
        GeneralResult generalResult = new GeneralResult();
        // Gson maps the JSON onto OcrHuoShanInfo; a missing data object leaves an empty word list
        // rather than returning null.
        OcrHuoShanInfo ocrInfo = new Gson().fromJson(result, OcrHuoShanInfo.class);
        if (ocrInfo == null) {
            return null;
        }
        generalResult.setLog_id(System.currentTimeMillis());
        generalResult.setError_code(0);
        generalResult.setError_msg("");
        generalResult.setDirection(0);

        ArrayList<GeneralResult.WordsResult> wordsResult = new ArrayList<>();

        if (ocrInfo.getData() != null) {
            for (int i = 0, len = ocrInfo.getData().getLine_rects().size(); i < len; i++) {
                OcrHuoShanInfo.HuoShanDataLineRect rectInfo = ocrInfo.getData().getLine_rects().get(i);
                GeneralResult.WordsResult resultInfo = generalResult.new WordsResult();
                // line_rects and line_texts are parallel lists matched by index. A rect with no
                // text at its index gets "", and texts beyond the last rect are not read.
                resultInfo.setWords(ocrInfo.getData().getLine_texts().size() > i ? ocrInfo.getData().getLine_texts().get(i) : "");

                GeneralResult.Location location = generalResult.new Location();
                // When the width or the height is negative, the rect is changed in place: the
                // width becomes the larger of its absolute value and 100, and the height stays as
                // it is. Width −40 becomes 100, −150 becomes 150, and width 50 with height −10
                // becomes width 100 with height still −10.
                if (rectInfo.getWidth() < 0 || rectInfo.getHeight() < 0) {
                    rectInfo.setWidth(Math.max(Math.abs(rectInfo.getWidth()), 100));
                }
                location.setLeft(rectInfo.getX());
                location.setTop(rectInfo.getY());
                location.setWidth(rectInfo.getWidth());
                location.setHeight(rectInfo.getHeight());
                resultInfo.setLocation(location);

                ArrayList<GeneralResult.VertexesLocation> vertexesLocations = new ArrayList<>();
                vertexesLocations.add(generalResult.new VertexesLocation(rectInfo.getX(), rectInfo.getY()));
                vertexesLocations.add(generalResult.new VertexesLocation(rectInfo.getX() + rectInfo.getWidth(), rectInfo.getY()));
                vertexesLocations.add(generalResult.new VertexesLocation(rectInfo.getX() + rectInfo.getWidth(), rectInfo.getY() + rectInfo.getHeight()));
                vertexesLocations.add(generalResult.new VertexesLocation(rectInfo.getX(), rectInfo.getY() + rectInfo.getHeight()));
                resultInfo.setVertexes_location(vertexesLocations);

                wordsResult.add(resultInfo);
            }
        }

        generalResult.setWords_result(wordsResult);
        return generalResult;
    }

    /**
     * 转换以base64文件返回的表格识别结果。
     *
     * @param result
     */
    public static GeneralResult parseBase64FormResult(String result) {
        GeneralResult generalResult = new GeneralResult();
        JSONObject obj;
        try {
            obj = new JSONObject(result);

            // Only code 200 with a data object holding a non-blank file_base64 builds a result:
            // forms_result_num "1" and a one-element list holding the base64 text. Every other
            // case, including malformed JSON caught below, returns null.
            if (obj.optInt("code", -1) == 200) {
                JSONObject data = obj.optJSONObject("data");
                if (data != null) {
                    String base64Str = data.optString("file_base64", "");
                    if (isBlank(base64Str)) {
                        return null;
                    }
                    generalResult.setLog_id(System.currentTimeMillis());
                    generalResult.setError_code(0);
                    generalResult.setError_msg("");
                    generalResult.setDirection(0);
                    generalResult.setForms_result_num("1");

                    ArrayList<String> formResult = new ArrayList<>();
                    formResult.add(base64Str);
                    generalResult.setForms_result_youdao(formResult);
                    return generalResult;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 转换有道表格识别结果。
     *
     * @param result
     */
    public static GeneralResult parseYouDaoTableResult(String result) {
        GeneralResult generalResult = new GeneralResult();
        YouDaoInfo ocrInfo = new Gson().fromJson(result, YouDaoInfo.class);
        if (ocrInfo == null || ocrInfo.getErrorCode() > 0) {
            return null;
        }
        generalResult.setLog_id(System.currentTimeMillis());
        generalResult.setError_code(0);
        generalResult.setError_msg("");
        generalResult.setDirection(0);
        // The tables list itself becomes forms_result_youdao, and its size is stored as a decimal
        // string.
        generalResult.setForms_result_num(String.valueOf(ocrInfo.getResult().getTables().size()));
        generalResult.setForms_result_youdao(ocrInfo.getResult().getTables());
        return generalResult;
    }

    /**
     * 验证是否为邮件
     *
     * @param str
     * @return
     */
    public static boolean isEmail(String str) {
        if (str == null || str.trim().length() == 0) {
            return false;
        } else {
            // Word characters must come before and after "@". The local part may join word runs
            // with "-", "+" or ".", the domain with "-" or ".", and at least one dot must follow
            // "@". The whole string has to match.
            return emailPattern.matcher(str).matches();
        }
    }

    /**
     * 验证是否为电话或邮件
     *
     * @param str
     * @return
     */
    public static boolean isPhoneOrEmail(String str) {
        // The email pattern is tried before the phone pattern; blank input is rejected before
        // either.
        return (str != null && str.trim().length() != 0) && (isEmail(str) || isPhoneNumber(str));
    }

    /**
     * 判断是否是非公司域名的邮箱
     *
     * @param emailStr
     * @return
     */
    public static boolean isNonCompanyEmail(String emailStr) {
        if (emailStr == null || emailStr.trim().length() == 0) {
            return false;
        } else {
            boolean emailTag = emailPattern.matcher(emailStr).matches();
            // True only for an address that fits emailPattern and contains neither of the two
            // listed domain strings. contains() is case-sensitive, so an upper-case form of those
            // domains is not excluded.
            boolean isNonCompany = emailStr.contains("@company.example") || emailStr.contains("@company-mail.example");
            return emailTag && !isNonCompany;
        }
    }

    /**
     * 字符串为null、""、"null"，或都是空格，制表符，回车，换行 都认为是空
     *
     * @param string
     * @return
     */
    public static boolean isBlank(String string) {
        // The literal text "null" counts as blank. Only space, tab, carriage return and line feed
        // count as blank characters, so a form feed or a full-width space makes the string
        // non-blank.
        if (string == null || "".equals(string) || "null".equals(string)) {
            return true;
        }
        for (int i = 0; i < string.length(); i++) {
            char ch = string.charAt(i);
            if (ch != ' ' && ch != '\t' && ch != '\r' && ch != '\n') {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断 yyyy-MM-dd HH:mm:ss 格式的时间是否晚于当前时间，解析失败返回false
     */
    public static boolean isFutureDateTime(String dateTimeStr) {
        Date d1;
        try {
            d1 = dateTimeFormat.parse(dateTimeStr);
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
        // The current time is formatted and re-parsed at second precision, so its milliseconds are
        // dropped. A string naming the current second is therefore not in the future, while one
        // second later is; unparseable input returns false.
        String dateTimeStr2 = dateTimeFormat.format(new Date());
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        Date d2;
        try {
            d2 = dateTimeFormat.parse(dateTimeStr2);
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
        return d2.before(d1);
    }

    /**
     * 判断字符串是否为null或空字符串
     *
     * @param str
     * @return
     */
    public static boolean isEmpty(String str) {
        return (str == null || str.length() == 0);
    }

    /**
     * 检查是否是数字
     *
     * @param str
     * @return
     */
    public static boolean isDecimal(String str) {
        // The pattern is compiled on every call. Both digit runs are optional, so "", ".", "12.",
        // ".5" and "3.14" match, while "-1" and "1e3" do not; null throws.
        return Pattern.compile(DECIMAL_REGEX).matcher(str).matches();
    }

    /**
     * 检查是否是字母和数字
     *
     * @param str
     * @return
     */
    public static boolean isAlphanumeric(String str) {
        // Only ASCII letters and digits fit the class, and the empty string matches.
        return Pattern.compile(ALPHANUMERIC_REGEX).matcher(str).matches();
    }

    /**
     * 取出第一个点号前的部分，如果和prefix相同，就为true，如 abcd.abc，prefix=abcd，那么为true.
     *
     * @param fileName
     * @param prefix
     * @return
     */
    public static boolean hasPrefixBeforeDot(String fileName, String prefix) {
        // The file name is split on every dot and only the first piece is compared: ("abcd.abc",
        // "abcd") is true and ("abcd", "abcd") is also true. With a leading dot, the first piece
        // is "".
        return fileName.split("\\.")[0].equals(prefix);
    }

    /**
     * Integer null,函数 也会返回 0
     *
     * @param obj
     * @return
     */
    public static int toInt(Object obj) {
        if (obj == null) {
            return 0;
        }
        // The value goes through toString, so an Integer 5 gives 5, but a Double 5.0 gives "5.0",
        // which fails to parse and returns 0.
        return parseIntOrDefault(obj.toString(), 0);
    }

    /**
     * 解析指定的颜色编码，如果出错，就返回缺省的颜色编码。
     *
     * @param colorString
     * @param defaultValue
     * @return
     */
    public static int parseColorOrDefault(String colorString, int defaultValue) {
        if (isEmpty(colorString)) {
            return defaultValue;
        }
        try {
            // Color.parseColor accepts "#RRGGBB", "#AARRGGBB" and a fixed set of color names, and
            // throws IllegalArgumentException otherwise; that exception is turned into the
            // default.
            return Color.parseColor(colorString);
        } catch (Exception e) {
            return defaultValue;
        }

    }

    /**
     * 把sp单位的尺寸转换为像素。
     *
     * @param context
     * @param sp
     * @return
     */
    public static int spToPx(final Context context, final float sp) {
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;
        // Adding 0.5 before truncating rounds positive values to the nearest pixel: 14 sp at a
        // scaledDensity of 2.75 is 38.5, plus 0.5 gives 39.
        return (int) ((sp * scale) + 0.5f);
    }

    /**
     * 把像素的尺寸转换为sp单位。
     *
     * @param context
     * @param px
     * @return
     */
    public static int pxToSp(final Context context, final float px) {
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;
        // The reverse of spToPx with the same rounding: 39 px at 2.75 is about 14.18, plus 0.5
        // truncates to 14.
        return (int) ((px / scale) + 0.5f);
    }


    /**
     * 把时间戳字符串转成毫秒数，小于0或解析失败时返回"0"
     */
    public static String timestampToMillis(String str) {
        Timestamp now = new Timestamp(System.currentTimeMillis());

        String time;

        try {
            // Timestamp.valueOf expects yyyy-[m]m-[d]d hh:mm:ss[.f…] and reads it in the default
            // time zone. The millisecond count comes back as a decimal string; times before the
            // epoch, unparseable input and null all give "0".
            Timestamp timestamp = Timestamp.valueOf(str);
            if (timestamp.getTime() >= 0)
                time = timestamp.getTime() + "";
            else
                time = 0 + "";
        } catch (Exception e1) {
            time = 0 + "";
            e1.printStackTrace();
        }

        return time;
    }

    /**
     * 格式化PDF文件名
     */
    public static String formatPdfFileName(long time) {
        // Each file kind has its own namer and counter, so an image and a PDF created in the same
        // second can both get names without a suffix.
        synchronized (pdfNameFormatter) {
            return pdfNameFormatter.nextName(time);
        }
    }

    /**
     * 格式化图片文件名
     */
    public static String formatImageFileName(long time) {
        synchronized (imageNameFormatter) {
            return imageNameFormatter.nextName(time);
        }
    }

    /**
     * 格式化视频文件名
     */
    public static String formatVideoFileName(long time) {
        synchronized (videoNameFormatter) {
            return videoNameFormatter.nextName(time);
        }
    }

    /**
     * 格式化DOC文件名
     */
    public static String formatDocFileName(long time) {
        synchronized (docNameFormatter) {
            return docNameFormatter.nextName(time);
        }
    }

    /**
     * 把text用特殊candidate分隔
     */
    public static ArrayList<String> splitToList(String text, String candidate) {
        ArrayList<String> list = new ArrayList<String>();
        // candidate is a regular expression, so "." or "|" must be escaped to split on that
        // character. String.split also drops trailing empty pieces: "a,b,," split on "," gives [a,
        // b].
        Collections.addAll(list, text.split(candidate));
        return list;
    }


    public static int pxToDp(final Context context, final float px) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // With density 3.0, 100 px is about 33.3 dp, plus 0.5 truncates to 33.
        return (int) ((px / scale) + 0.5f);
    }

    public static int dpToPx(final Context context, final float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // With density 2.625, 16 dp is exactly 42 px, and the added 0.5 still truncates to 42.
        return (int) ((dp * scale) + 0.5f);
    }

    public static Point getScreenSize(Context context) {

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels; // 屏幕宽度
        int screenHeight = dm.heightPixels;
        // x holds the width and y the height in pixels, as the DisplayMetrics report them;
        // getScreenRatio divides y by x.
        return new Point(screenWidth, screenHeight);
    }


    /**
     * 把 yyyy-MM-dd 格式的字符串转成java日期
     */
    public static Date parseShortDate(String str) {
        Date date = null;
        try {
            // Same parse as parseDateSafe, but the failure is printed before null is returned.
            date = dateFormat.parse(str);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /***
     * 格式化日期输出
     * @param date  日期对象
     * @return  String
     */
    public static String formatDate(Date date) {
        return dateFormat.format(date);
    }

    /**
     * 格式化日期时间，yyyy-MM-dd HH:mm
     */
    public static String formatDateMinute(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.PRC);
        return sdf.format(date);
    }

    /**
     * 格式化时间，HH:mm
     */
    public static String formatTime(Date time) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.PRC);
        return sdf.format(time);
    }

    /**
     * 获得当前年月日时分（yyyy-MM-dd HH:mm）
     *
     * @return 当前日期时间的字符串
     */
    public static String getCurrentDateMinute() {
        // A fresh formatter per call, reading the current time in the default time zone.
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.PRC);
        String date = sDateFormat.format(new Date());
        return date;
    }


    /**
     * 复制单个文件
     *
     * @param oldPath String 原文件路径 如：c:/fqf.txt
     * @param newPath String 复制后路径 如：f:/fqf.txt
     * @return 成功返回0，失败返回-1
     */
    public static int copyFile(String oldPath, String newPath) {
        InputStream inStream = null;
        FileOutputStream fs = null;
        try {
            // The source is read 1 KB at a time. The target is created or truncated, and its
            // folder must already exist. Any exception, including a missing source, returns -1 and
            // can leave a partly written target.
            inStream = new FileInputStream(oldPath); //读入原文件
            fs = new FileOutputStream(newPath);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inStream.read(buffer)) > 0) {
                fs.write(buffer, 0, length);
            }
            // Closing here lets an error on close count as a failure. The finally block closes
            // both streams again, which has no effect on file streams that are already closed.
            inStream.close();
            fs.close();
            return 0;
        } catch (Exception e) {
            return -1;
        } finally {
            closeQuietly(inStream);
            closeQuietly(fs);
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        // Takes null so it can run for a stream that was never opened when the copy failed early.
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * 判断两个时间是否是同一天，不管时分秒
     */
    public static boolean isSameDay(long t1, long t2) {
        // Both times are milliseconds, and the day boundary is that of the default time zone.
        String date1 = dateFormat.format(t1);
        String date2 = dateFormat.format(t2);
        return date1.equals(date2);
    }

    /**
     * 把一个double保留2位小数，返回字符串
     */
    public static String formatTwoDecimals(double t) {
        // DecimalFormat rounds half-even and uses the default locale's separators: 3 gives "3.00",
        // and 0.125 gives "0.12".
        DecimalFormat df = new DecimalFormat("0.00");
        return df.format(t);
    }


    /**
     * 判断2个double是否在精度误差范围类相等
     */
    public static boolean isApproximatelyEqual(double a, double b) {
        double precision = 0.001D;
        if (Double.isNaN(a) || Double.isNaN(b)) {
            return false;
        }
        if (Double.isInfinite(a) || Double.isInfinite(b)) {
            return false;
        }
        // The tolerance is absolute, so the same 0.001 applies to values near 1 and near a
        // million. Infinities never count as equal, not even to themselves.
        return Math.abs(a - b) < precision;
    }

    /**
     * 把一个double保留1位小数，返回字符串
     */
    public static String formatOneDecimal(double t) {
        // Same half-even rounding as formatTwoDecimals: 0.25 gives "0.2" and 0.35 is subject to
        // its binary value.
        DecimalFormat df = new DecimalFormat("0.0");
        return df.format(t);
    }

    /**
     * 外接存储位置
     */
    public static String getExternalFilesPath(Context mContext, String filePath) {
        // getExternalFilesDir creates the app-specific folder when needed, but returns null when
        // shared storage is unavailable, and toString then throws NullPointerException.
        return mContext.getExternalFilesDir(filePath).toString();
    }

    /**
     * 获取外接存储可用空间。
     *
     * @return 剩余空间大小(字节)。返回-1无SD卡，-2正在检查SD卡，-3无法读取SD卡剩余大小。
     */
    public static long getAvailableStorageSize(Context mContext) {
        String state = Environment.getExternalStorageState();
        // The checks run in order: storage still being checked gives -2, not mounted gives -1, an
        // unusable pictures folder gives -1, and a StatFs failure gives -3. Callers tell these
        // codes from a real size by their sign.
        if (Environment.MEDIA_CHECKING.equals(state)) {
            return STORAGE_CHECKING;
        }
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return ERROR_UNAVAILABLE;
        }

        File dir = new File(getExternalFilesPath(mContext, PICTURE_DIR));
        // mkdirs creates the pictures folder if it is missing; when it already exists the call
        // does nothing, and the writability check below decides.
        dir.mkdirs();
        if (!dir.isDirectory() || !dir.canWrite()) {
            return ERROR_UNAVAILABLE;
        }

        try {
            StatFs stat = new StatFs(getExternalFilesPath(mContext, PICTURE_DIR));
            // The block size is cast to long before multiplying, so large volumes don't overflow
            // int: 1,000,000 blocks of 4096 bytes is 4,096,000,000 bytes.
            return stat.getAvailableBlocks() * (long) stat.getBlockSize();
        } catch (Exception e) {
            Log.i(LOG_TAG, "Fail to access external storage", e);
        }
        return ERROR_STATFS;
    }

    /**
     * 格式化视频时间，得到文本
     *
     * @param timeMs 以毫秒为单位的时间
     * @return 格式：00:00:00
     */

    public static String formatDuration(int timeMs) {
        // The third field holds hundredths of a second, not hours: 75,430 ms gives m = 7543 % 100
        // = 43, sec 75, then min 1 and sec 15, so "01:15:43". Minutes are never folded into hours.
        int m = timeMs / 10;
        m = m % 100;
        // 当不足一分钟，min为0
        int sec = timeMs / 1000;
        int min = 0;
        if (sec > 59) {
            min = sec / 60;
            sec = sec % 60;
        }
        return String.format(Locale.CHINA, "%02d:%02d:%02d", min, sec, m);
    }

    /**
     * 获取apk的版本
     *
     * @param context
     * @param packageName
     * @return
     */
    public static String getVersionName(Context context, String packageName) {
        String pkName = "";
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(packageName, 0);
            // Any failure, such as a package name that isn't installed, is printed and replaced by
            // the fixed string, so callers can't tell a failed lookup from a real version name.
            pkName = pinfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            pkName = "1.1.0";
        }
        return pkName + "";
    }

    /**
     * 四舍五入
     *
     * @param value 需要处理的数，输入格式为浮点型或双精度型
     * @param scale 保留的小数位数
     * @return 四舍五入后的浮点数
     */
    public static double roundDouble(double value, int scale) {
        if (scale < 0) {
            throw new IllegalArgumentException("The scale must be a positive integer or zero");
        }
        // Building the BigDecimal from Double.toString uses the short decimal form, so 2.675 with
        // scale 2 rounds half-up to 2.68. Building it from the binary value would give 2.67499…
        // and round to 2.67. A negative scale throws IllegalArgumentException.
        BigDecimal b = new BigDecimal(Double.toString(value));
        BigDecimal one = new BigDecimal("1");
        return b.divide(one, scale, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * 删除文件或文件夹
     *
     * @param file 文件夹由新的线程异步处理。
     */
    public static void deleteFileOrDir(final File file) {
        if (file.isFile()) {
            file.delete();
            return;
        }
        // Directories are deleted on a new thread and this returns at once. Each nested directory
        // starts no thread of its own but is deleted on that same thread, so the tree may still
        // exist when the call returns. Plain files
        // are deleted before returning, and a path that is neither is ignored.
        if (file.isDirectory()) {
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    // An empty folder, or one that can't be listed, is deleted directly. Otherwise
                    // every child is removed first, so the folder is already empty when its own
                    // delete runs.
                    File[] childFiles = file.listFiles();
                    if (childFiles == null || childFiles.length == 0) {
                        file.delete();
                        return;
                    }

                    for (int i = 0; i < childFiles.length; i++) {
                        deleteRecursively(childFiles[i]);
                    }
                    file.delete();
                }

            });

            thread.start();
        }
    }

    private static void deleteRecursively(File file) {
        // listFiles returns null for a plain file, so this one method removes both files and
        // folders depth-first. Failed deletes are not reported, and a folder whose children could
        // not be removed stays in place.
        File[] childFiles = file.listFiles();
        if (childFiles != null) {
            for (File child : childFiles) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * 结合文字和换行
     */
    public static String joinResultWords(GeneralResult generalResult) {
        StringBuffer sb = new StringBuffer();
        // A null result or an error code above 0 gives "". Otherwise the lines are joined with
        // "\n" in list order, without looking at their boxes.
        if (generalResult != null && generalResult.getError_code() <= 0) {
            int len = generalResult.getWords_result().size();
            if (len > 0) {
                for (int i = 0; i < len; i++) {
                    String words_result = generalResult.getWords_result().get(i).getWords();
                    if (i > 0) {
                        sb.append("\n" + words_result);
                    } else {
                        sb.append(words_result);
                    }
                }
            } else {
                sb.append("");
            }
            String word_sub = sb.toString();

            // The joined text is replaced by the result of OcrTextFixer.c only when
            // OcrTextFixer.d, e or f returns true for it.
            if ((OcrTextFixer.d(word_sub) || OcrTextFixer.e(word_sub) || OcrTextFixer.f(word_sub))) {
                word_sub = OcrTextFixer.c(word_sub);
            }
            return word_sub;
        } else {
            return "";
        }
    }

    /**
     * 将文本写入文件
     */
    public static boolean writeStringToFile(String filePath, StringBuilder content) {
        // Returns false at once when external storage is not mounted. An existing file is deleted
        // first, and the text is written as UTF-8 in one call. The parent folder must exist,
        // otherwise FileOutputStream throws FileNotFoundException and false is returned.
        FileOutputStream out = null;
        try {
            //判断是否可写
            if (!Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                return false;
            }
            //如果文件存在 先删除
            File f = new File(filePath);
            // The result of delete() is not checked; the FileOutputStream opened next truncates
            // the file anyway.
            if (f.exists()) {
                f.delete();
            }

            //创建outputStream 并指定编码格式
            out = new FileOutputStream(new File(filePath));
            out.write(new String(content).getBytes("UTF-8"));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            //关闭outputStream
            if (out != null) {
                try {
                    out.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return true;
    }


    /**
     * 将point点绕baseOnPoint点旋转angle角度，angle顺时针为负，逆时针为正
     *
     * @param point
     * @param baseOnPoint
     * @param angle
     * @return
     */
    public static Point rotatePoint(Point point, Point baseOnPoint, float angle) {
        Point newPoint;
        double _x;
        double _y;
        // angle is in radians, and y grows downward as in screen coordinates. Rotating (10,0)
        // about (0,0) by π/2 gives x 10·0 + 0 = 0 and y −10·1 + 0 = −10, so (0,−10), which is
        // counterclockwise on screen.
        double sin = Math.sin(angle);
        double cos = Math.cos(angle);
        _x = (point.x - baseOnPoint.x) * cos + (point.y - baseOnPoint.y) * sin;
        _y = -(point.x - baseOnPoint.x) * sin + (point.y - baseOnPoint.y) * cos;
        newPoint = new Point((int) Math.round(_x) + baseOnPoint.x, (int) Math.round(_y) + baseOnPoint.y);
        return newPoint;
    }

    //获取多个数中的最大值
    public static int maxOf(Integer... value) {
        // Arrays.asList is a view of the varargs array, so sorting reorders an Integer[] the
        // caller passed in directly. No arguments throw IndexOutOfBoundsException, and a null
        // element throws during sorting.
        List<Integer> list = Arrays.asList(value);
        Collections.sort(list);
        return list.get(list.size() - 1);
    }

    //获取多个数中的最小值
    public static int minOf(Integer... value) {
        // Same sort as maxOf, reading the first element instead of the last, with the same side
        // effect and edge cases.
        List<Integer> list = Arrays.asList(value);
        Collections.sort(list);
        return list.get(0);
    }


    /**
     * 拷贝文件夹
     */
    public static int copyDirectory(String sourceDir, String targetDir) {
        // 源目录
        File Newdir = new File(sourceDir);
        // A missing source returns -1 before the target is created. targetDir must end with a
        // separator, because child names are appended directly; the nested calls pass paths that
        // do.
        if (!Newdir.exists()) {
            return -1;
        }
        File[] file = Newdir.listFiles();
        File Moveddir = new File(targetDir);
        //目标目录不存在时，创建该文件夹
        if (!Moveddir.exists()) {
            Moveddir.mkdirs();
        }

        for (int i = 0; i < file.length; i++) {
            if (file[i].isDirectory()) {
                // 源文件
                String sourceDir1 = file[i].getPath() + File.separator;
                // 目标文件
                String targetDir1 = targetDir + file[i].getName() + File.separator;
                copyDirectory(sourceDir1, targetDir1);
            } else {
                // copyFile's -1 is not checked, so a return of 0 only means the source existed,
                // not that every file was copied.
                copyFile(file[i].getPath(), targetDir + file[i].getName());
            }

        }
        return 0;
    }

    /**
     * 判断字符是不是null 或者是length==0
     */
    public static boolean isNullOrEmpty(Object object) {
        // toString decides, so any object whose text is empty counts, such as an empty
        // StringBuilder.
        if (object == null || object.toString().length() == 0) {
            return true;
        }
        return false;
    }

    /**
     * 判断多个String里面是不是有的是null 或者 length == 0
     */
    public static boolean hasEmpty(String... strArr) {
        // No strings at all counts as having an empty one; otherwise the first null or zero-length
        // entry decides.
        if (strArr == null || strArr.length == 0) {
            return true;
        } else {
            for (String str : strArr) {
                if (str == null || str.length() == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * list 通过分隔符转成字符串连接在一起
     * list的String 由separator拼接成String, 并且去除了末尾的一个字符（单字符分隔符）
     * Join ArrayList<String> into a String, using the passed in separator
     * 如下：
     * ArrayList<String> rea = new ArrayList<String>();
     * rea.add("aa");rea.add("bb");rea.add("cc");
     * String ss = joinList(rea, ",");
     * String[] reas=ss.split(",");
     */
    public static String joinList(ArrayList<String> list, String separator) {
        StringBuffer sb = new StringBuffer();
        if (list != null) {
            if (list.size() > 0) {
                for (String val : list) {
                    sb.append(val);
                    sb.append(separator);
                }
                // Only one character is removed, so the separator must be exactly one character
                // for the text to end at the last value: ["aa","bb","cc"] with "," gives
                // "aa,bb,cc". A null or empty list gives "".
                sb.delete(sb.length() - 1, sb.length());//清除末尾的分割符
            }
        }
        return sb.toString();
    }

    /**
     * 对迭代器提供的 str值进行join
     *
     * @param iterator  迭代器，java.util.iterator 接口类型。
     * @param separator 分隔符，比如 ",".
     * @return 返回String值
     */
    public static String joinIterator(Iterator<String> iterator, String separator) {
        StringBuffer sb = new StringBuffer();
        if (iterator != null) {
            while (iterator.hasNext()) {
                sb.append(iterator.next());
                sb.append(separator);
            }
            // Same single-character rule as joinList; an empty or null iterator gives "".
            if (sb.length() > 0) {
                //清除末尾的分割符
                sb.delete(sb.length() - 1, sb.length());
            }
        }
        return sb.toString();
    }

    /**
     * string[] -> String ，通过分隔符
     * str[] 通过分隔符来拼接成String
     * 例子：joinArray(new String[]{"aa", "bb", "cc"}, ",") = aa,bb,cc
     */
    public static String joinArray(String[] strArr, String separator) {
        StringBuffer sb = new StringBuffer();
        if (strArr != null) {
            if (strArr.length > 0) {
                for (String val : strArr) {
                    sb.append(val);
                    sb.append(separator);
                }
                sb.delete(sb.length() - 1, sb.length());//清除末尾的分割符
            }
        }
        return sb.toString();
    }

    /**
     * ArrayList<String> -> String[]
     */
    public static String[] listToArray(ArrayList<String> strTpicArray) {
        String[] strTicArray = new String[strTpicArray.size()];
        // toArray fills the array sized from the list, so the result has exactly the list's length
        // and order.
        strTpicArray.toArray(strTicArray);
        return strTicArray;
    }

    /**
     * 将 object 转成Json写入 到 path 地址文件，返回是否成功
     */
    public static boolean writeJsonToFile(Object oJSON, String path) {
        try {
            if (!AppUtils.isBlank(path)) {
                // A blank path, including the text "null", returns false without writing. Gson's
                // output replaces any existing content and is encoded with the platform default
                // charset by getBytes().
                FileOutputStream out = new FileOutputStream(path);
                out.write(new Gson().toJson(oJSON).getBytes());
                out.flush();
                out.close();
                return true;
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        return false;
    }

    /**
     * 读取 path 文件中的JSON字符串，解析成指定类型的对象。
     */
    public static <T> T readJsonFromFile(Class<T> classOfT, String path) {
        try {
            File file = new File(path);
            // The text comes from ImageUtils.f for this file. A null text gives null, and so does
            // any exception from reading or from Gson, which is logged.
            String content = ImageUtils.f(file);
            if (content != null) {
                StringBuilder json = new StringBuilder();
                json.append(content);
                return new Gson().fromJson(json.toString(), classOfT);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        return null;
    }

    /**
     * 截取几位小数
     *
     * @param value
     * @param precision
     * @return
     */
    public static double roundTo(double value, int precision) {
        double a = Math.pow(10, precision);
        // The value is scaled by 10^precision, rounded to a long and scaled back: (3.14159, 2)
        // gives 314 / 100 = 3.14. A negative precision rounds to tens or hundreds: (1234, −2)
        // gives 12 / 0.01 = 1200.
        return Math.round(value * a) / a;
    }


    /**
     * ocr识别中，获取文本域中最长的文本，length.
     *
     * @param generalResult
     * @return
     */
    public static GeneralResult.WordsResult getLongestWordsResult(GeneralResult generalResult) {

        // Longer text sorts first. The result is sorted in its own list, so words_result stays
        // reordered for any later join. An empty list throws at get(0), and a null words value
        // throws while sorting.
        Comparator<GeneralResult.WordsResult> wordsResultComparator = new Comparator<GeneralResult.WordsResult>() {
            @Override
            public int compare(GeneralResult.WordsResult a, GeneralResult.WordsResult b) {
                return b.getWords().length() - a.getWords().length();
            }
        };
        ArrayList<GeneralResult.WordsResult> wordsResultList = generalResult.getWords_result();
        Collections.sort(wordsResultList, wordsResultComparator);
        return wordsResultList.get(0);
    }


    /**
     * 联合OCR文本，并加上换行。
     */
    public static String joinOcrResultText(GeneralResult generalResult, ImageItem image) {
        StringBuffer sb = new StringBuffer();
        // Rebuilds text from the lines in list order. Each line is either joined directly, given a
        // leading break or given a trailing break, depending on its box relative to the previous
        // line and to the longest line. A null result or an error code above 0 gives "".
        if (generalResult != null && generalResult.getError_code() <= 0) {
            int len = generalResult.getWords_result().size();
            if (len > 0) {
                GeneralResult.WordsResult longestWord = null;
                // On a tie the earlier line wins. The longest line's box sets the scale for every
                // break decision below.
                for (GeneralResult.WordsResult item : generalResult.getWords_result()) {
                    if (longestWord == null) {
                        longestWord = item;
                    } else if (item.getWords().length() > longestWord.getWords().length()) {
                        longestWord = item;
                    }
                }
                // Direction 0 or 2 uses the horizontal rules; any other value, such as the 1 set
                // for one service's results, uses the vertical rules that compare tops and
                // bottoms.
                if (generalResult.getDirection() == 0 || generalResult.getDirection() == 2) { // 横向文字
                    float perCharWidth, endFull, beginFull;
                    perCharWidth = endFull = beginFull = 0;
                    beginFull = longestWord.getLocation().getLeft();
                    endFull = beginFull + longestWord.getLocation().getWidth();
                    // perCharWidth divides the longest line's right edge, not its width, by its
                    // length. With left 20, width 400 and 20 characters, beginFull is 20, endFull
                    // is 420 and perCharWidth is 21.
                    perCharWidth = endFull / longestWord.getWords().length();

                    float last_left, last_top, last_width, last_height, last_right, last_bottom;
                    int lastLength = 0;
                    last_left = last_top = last_width = last_height = last_right = last_bottom = 0;
                    for (int i = 0; i < len; i++) {
                        GeneralResult.WordsResult item = generalResult.getWords_result().get(i);
                        float curr_left, curr_top, curr_width, curr_height;
                        curr_left = item.getLocation().getLeft();
                        curr_top = item.getLocation().getTop();
                        curr_width = item.getLocation().getWidth();
                        curr_height = item.getLocation().getHeight();
                        float curr_right = curr_left + curr_width;
                        float curr_bottom = curr_top + curr_height;

                        String word = item.getWords();
                        if (i > 0) {// 横向文字
                            // A negative diff means this line starts left of where the previous
                            // one ended, i.e. on a new row. A zero or positive diff means it
                            // continues the same row to the right.
                            float diff = curr_left - last_right;
                            if (diff < 0) {
                                // A new row gets a break when the previous line stopped more than
                                // two character widths short of endFull, or this one starts more
                                // than two widths away from beginFull. With the numbers above, a
                                // previous right edge of 300 gives |420 − 300| / 21 ≈ 5.7 > 2, so
                                // a break is added.
                                if (Math.abs(endFull - last_right) / perCharWidth > 2 || Math.abs(curr_left - beginFull) / perCharWidth > 2) {
                                    sb.append("\n" + word);
                                } else {
                                    // Rows that start and end at the full width are joined only if
                                    // the previous line was long enough: 20 characters × 21 = 420
                                    // is at least 420 / 2, so the text is joined as one wrapped
                                    // paragraph.
                                    if (lastLength * perCharWidth < endFull / 2) { //判断上一列是否需要换行
                                        sb.append("\n" + word);
                                    } else {
                                        sb.append(word);
                                    }
                                }
                            } else {
                                // On the same row, a gap wider than two character widths puts a
                                // break after this line, not before it. A gap of 50 gives 50 / 21
                                // ≈ 2.4, so "\n" follows the word.
                                if (diff / perCharWidth > 2) {
                                    sb.append(word + "\n");
                                } else {
                                    sb.append(word);
                                }
                            }
                        } else {
                            sb.append(word);
                        }
                        lastLength = word.length();
                        last_left = curr_left;
                        last_top = curr_top;
                        last_width = curr_width;
                        last_height = curr_height;
                        last_right = curr_right;
                        last_bottom = curr_bottom;
                    }
                } else {
                    // Mirrors the horizontal rules along y: wordsHeight becomes the longest line's
                    // bottom edge, and rateValue that bottom divided by its length. The difference
                    // is that a large gap here puts the break before the word.
                    float rateValue, wordsHeight, wordsTop;
                    rateValue = wordsHeight = wordsTop = 0;
                    wordsTop = longestWord.getLocation().getTop();
                    wordsHeight = wordsTop + longestWord.getLocation().getHeight();
                    rateValue = wordsHeight / longestWord.getWords().length();

                    float last_left, last_top, last_width, last_height, last_right, last_bottom;
                    int lastLength = 0;
                    last_left = last_top = last_width = last_height = last_right = last_bottom = 0;
                    for (int i = 0; i < len; i++) {
                        GeneralResult.WordsResult item = generalResult.getWords_result().get(i);
                        float curr_left, curr_top, curr_width, curr_height;
                        curr_left = item.getLocation().getLeft();
                        curr_top = item.getLocation().getTop();
                        curr_width = item.getLocation().getWidth();
                        curr_height = item.getLocation().getHeight();
                        float curr_right = curr_left + curr_width;
                        float curr_bottom = curr_top + curr_height;

                        String word = item.getWords();

                        if (i > 0) {// 纵向文字
                            // A negative diff means this line starts above the previous line's
                            // bottom; the same two-unit thresholds then decide whether to break,
                            // using rateValue in place of perCharWidth.
                            float diff = curr_top - last_bottom;
                            if (diff < 0) {
                                if (Math.abs(wordsHeight - last_bottom) / rateValue > 2 || Math.abs(curr_top - wordsTop) / rateValue > 2) {
                                    sb.append("\n" + word);
                                } else {
                                    if (lastLength * rateValue < wordsHeight / 2) { //判断上一列是否需要换行
                                        sb.append("\n" + word);
                                    } else {
                                        sb.append(word);
                                    }
                                }
                            } else {
                                // Unlike the horizontal branch, a gap of more than two units here
                                // adds the break before the word.
                                if (diff / rateValue > 2) {

                                    sb.append("\n" + word);
                                } else {
                                    sb.append(word);
                                }
                            }
                        } else {
                            sb.append(word);
                        }
                        lastLength = word.length();
                        last_left = curr_left;
                        last_top = curr_top;
                        last_width = curr_width;
                        last_height = curr_height;
                        last_right = curr_right;
                        last_bottom = curr_bottom;
                    }
                }
            } else {
                sb.append("");
            }
            String oldStr = sb.toString();
            // Same conditional pass through OcrTextFixer as in joinResultWords.
            if ((OcrTextFixer.d(oldStr) || OcrTextFixer.e(oldStr) || OcrTextFixer.f(oldStr))) {
                oldStr = OcrTextFixer.c(oldStr);
            }
            return oldStr;
        } else {
            return "";
        }
    }

    /**
     * 按GBK编码的字节数截取字符串，结果不超过maxBytes个字节。
     *
     * @param str
     * @param maxBytes
     * @return
     */
    public static String truncateByGbkBytes(String str, int maxBytes) {
        String result = "";
        if (str == null) {
            return "";
        }
        try {
            // The string is first cut to maxBytes characters, then shortened one character at a
            // time until its GBK bytes fit. "中文ab" with maxBytes 4 goes from 6 bytes to "中文a" at 5
            // and then "中文" at 4. The end index is capped at the length, so short strings also
            // shrink correctly.
            result = str.substring(0, str.length() < maxBytes ? str.length() : maxBytes);
            int byteLength = result.getBytes("GBK").length;
            int end = maxBytes;
            // Each pass re-encodes the shortened result. A maxBytes of 0 or less ends with "" or
            // makes substring throw, depending on the input.
            for (; byteLength > maxBytes; byteLength = result.getBytes("GBK").length) {
                end--;
                result = str.substring(0, end > str.length() ? str.length() : end);
            }
        } catch (UnsupportedEncodingException e) {
        }
        return result;
    }


    /**
     * 角度转弧度。
     *
     * @param degrees
     * @return
     */
    public static double toRadians(double degrees) {
        return degrees * Math.PI / 180;
    }

    /**
     * 弧度转角度
     *
     * @param rad
     * @return
     */
    public static double toDegrees(double rad) {
        return rad * 180 / Math.PI;
    }

    /**
     * 旋转图形中的一个点，指定它旋转的角度（角度制）。
     *
     * @param initPoint 要旋转的目标点
     * @param basePoint 以谁为基点
     * @param degrees   要旋转的角度
     * @return
     */
    public static Point rotatePointAround(Point initPoint, Point basePoint, float degrees) {
        Point temp = new Point();
        temp.x = initPoint.x - basePoint.x;
        temp.y = initPoint.y - basePoint.y;

        Point newPoint = new Point();
        double r;
        double angle;
        // The point is moved into polar form around the base: n is its distance from the base, and
        // angle comes from the quadrant branches below.
        double n = Math.sqrt(temp.x * temp.x + temp.y * temp.y);
        // A point on the base returns the base object itself, not a new Point, so changes to the
        // result change the base.
        if (temp.x == 0 && temp.y == 0) {
            return basePoint;
        }
        // Each quadrant adds asin of the right ratio to its start angle, keeping angle in [0, 2π):
        // relative (0,10) gives π/2, (−10,0) gives π/2 + π/2 = π, and (0,−10) gives 3π/2.
        if (temp.x >= 0 && temp.y >= 0) {
            angle = Math.asin(temp.y / n);
        } else if (temp.x < 0 && temp.y >= 0) {
            angle = Math.PI / 2 + Math.asin(Math.abs(temp.x) / n);
        } else if (temp.x < 0 && temp.y < 0) {
            angle = Math.PI + Math.asin(Math.abs(temp.y) / n);
        } else if (temp.x >= 0 && temp.y < 0) {
            angle = 3 * Math.PI / 2 + Math.asin(temp.x / n);
        } else {
            angle = 0;
        }
        // The rotation is added in degrees and turned back to radians, so positive degrees turn
        // from +x toward +y. Relative (0,10) turned by 90 gives angle π and the new offset
        // (−10,0), rounded to whole pixels.
        r = toRadians(toDegrees(angle) + degrees);
        newPoint.x = (int) Math.round(Math.cos(r) * n);
        newPoint.y = (int) Math.round(Math.sin(r) * n);

        newPoint.x += basePoint.x;
        newPoint.y += basePoint.y;
        return newPoint;
    }

    /**
     * 绕基准点旋转一个点，再按 1 - (adjY - adjX) 的比例缩放。
     *
     * @param initPoint
     * @param basePoint
     * @param degrees
     * @param adjX
     * @param adjY
     * @return
     */
    public static Point transformPoint(Point initPoint, Point basePoint, float degrees, float adjX, float adjY) {
        final float oldX = initPoint.x, oldY = initPoint.y;
        float sin = (float) Math.sin(Math.toRadians(degrees));
        float cos = (float) Math.cos(Math.toRadians(degrees));
        final int bx = basePoint.x;
        final int by = basePoint.y;
        // scale is 1 − (adjY − adjX), so adjX 0.1 and adjY 0.3 give 0.8. The scale multiplies the
        // absolute coordinates, base included, so it shrinks toward (0,0) rather than toward the
        // base.
        float scale = 1 - (adjY - adjX);
        // A standard rotation about the base: (10,0) about (0,0) by 90° gives x 0 and y 10.
        // Scaling by 0.8 then returns (0,8).
        int x = Math.round((bx + (oldX - bx) * cos - (oldY - by) * sin) * scale);
        int y = Math.round((by + (oldY - by) * cos + (oldX - bx) * sin) * scale);
        return new Point(x, y);
    }


    /**
     * 根据基准点旋转相对应的角度，获取新的point点
     *
     * @param initPoint 初始点的值   如果initPoint数组 的长度不等于4时，就直接返回null
     * @param basePoint 基准
     * @param degress   角度值
     */
    public static Point[] transformPoints(Point[] initPoint, Point basePoint, int degress, float adjX, float adjY) {
        // Anything other than exactly four points returns null.
        if (initPoint.length != 4) {
            return null;
        }
        Point[] newPoint = new Point[initPoint.length];
        Logger.d(LOG_TAG, "baseOnPoint : " + basePoint.toString());
        for (int index = 0; index < initPoint.length; index++) {
            // Each point is turned by rotatePointAround with the whole-number degrees, and the
            // results keep the input order.
            newPoint[index] = rotatePointAround(initPoint[index], basePoint, degress);
            Logger.d(LOG_TAG, "newPoint[" + index + "] : " + newPoint[index].toString());
            Logger.d(LOG_TAG, "--------------------------");
        }
        return newPoint;
    }


    /**
     * @param point        目标点
     * @param originPoint  原点：（0,0）
     * @param originRadius 初始圆的半径
     * @param newRadius    放大后的圆的半径
     * @return
     */
    public static Point scalePointByRatio(Point point, Point originPoint, float originRadius, float newRadius) {
        Point tempPoint = new Point();
        tempPoint.x = point.x - originPoint.x;
        tempPoint.y = point.y - originPoint.y;

        Point newPoint = new Point();
        // A point on the origin returns originPoint itself rather than a copy.
        if (tempPoint.x == 0 && tempPoint.y == 0) {
            return originPoint;
        }
        if (tempPoint.x >= 0 && tempPoint.y >= 0) {
            // Whatever sign the offset has, the point's absolute coordinates are multiplied by
            // newRadius / originRadius. (50,20) with radii 100 and 150 gives (75,30).
            newPoint.x = Math.round(point.x * newRadius / originRadius);
            newPoint.y = Math.round(point.y * newRadius / originRadius);

        } else if (tempPoint.x < 0 && tempPoint.y >= 0) {
            newPoint.x = Math.round(point.x * newRadius / originRadius);
            newPoint.y = Math.round(point.y * newRadius / originRadius);

        } else if (tempPoint.x < 0 && tempPoint.y < 0) {
            newPoint.x = Math.round(point.x * newRadius / originRadius);
            newPoint.y = Math.round(point.y * newRadius / originRadius);

        } else if (tempPoint.x >= 0 && tempPoint.y < 0) {
            newPoint.x = Math.round(point.x * newRadius / originRadius);
            newPoint.y = Math.round(point.y * newRadius / originRadius);

        }
        return newPoint;
    }

    /**
     * gender的中英文互转：
     * isLocaltoServer 为true时 male/female 转 男/女，否则 男/女 转 male/female
     */
    public static String convertGender(String str, boolean isLocaltoServer) {
        if (AppUtils.isBlank(str)) {
            return null;
        }
        // Only exact, case-sensitive matches convert. Any other non-blank value maps to "保密" in
        // one direction and "secret" in the other, and blank input gives null.
        if (isLocaltoServer) {
            if (str.equals("male")) {
                return "男";
            } else if (str.equals("female")) {
                return "女";
            } else {
                return "保密";
            }
        } else {
            if (str.equals("男")) {
                return "male";
            } else if (str.equals("女")) {
                return "female";
            } else {
                return "secret";
            }
        }
    }

    /**
     * 通过key来给map排序
     */
    public static Map<String, String> sortMapByKey(Map<String, String> map) {
        if (map == null || map.isEmpty()) {
            return null;
        }
        // A new TreeMap ordered by String.compareTo, which compares UTF-16 code units, so
        // upper-case keys sort before lower-case ones. A null or empty map returns null instead of
        // an empty map.
        Map<String, String> sortMap = new TreeMap<String, String>(
                new Comparator<String>() {
                    @Override
                    public int compare(String key1, String key2) {
                        return key1.compareTo(key2);
                    }
                });
        sortMap.putAll(map);
        return sortMap;
    }

    //对一串参数进行签名：按key排序后拼接非空的参数，末尾加上app_key，取哈希后转大写
    public static String signParams(Map params, String key) {
        // An empty map skips sorting because sortMapByKey would return null for it; the string
        // then is just "app_key=" plus the key. The final string is passed to HashUtils.hash, and
        // the result is upper-cased.
        StringBuffer paramsString = new StringBuffer();
        //key值排序
        params = params.isEmpty() ? params : sortMapByKey(params);
        Set set = params.entrySet();
        Iterator iterator = set.iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            // Values are URL-encoded after toString, so a null value throws, and a space becomes
            // "+" before hashing.
            String value = entry.getValue().toString();
            value = urlEncode(value);
            String name = (String) entry.getKey();
            // Entries whose encoded value is empty are left out. {b:"2", a:"x y", c:""} with key k
            // builds "a=x+y&b=2&app_key=k".
            if (value != null && !"".equals(value)) {
                paramsString.append(name + "=" + value + "&");
            }
        }
        // app_key always comes last, after the sorted pairs, and is not URL-encoded.
        paramsString.append("app_key=" + key);
        return HashUtils.hash(paramsString.toString()).toUpperCase();
    }

    //把为空的字符串转换为“”(不用加空格)
    public static String nullToEmpty(String srcStr) {
        return srcStr == null ? "" : srcStr;
    }

    //按文件名猜测MIME类型，如 "image/jpeg"，无法判断时返回null
    public static String getMimeType(String path) {
        // URLConnection.guessContentTypeFromName looks only at the name's extension in the
        // platform's table and returns null for names it doesn't know.
        return java.net.URLConnection.guessContentTypeFromName(getLastPathSegment(path));
    }

    //显示用的路径：去掉开头的分隔符，如 "/Pictures/a.jpg" 显示为 "Pictures/a.jpg"
    public static String formatDisplayPath(String path) {
        if (path == null) {
            return "";
        }
        // Pattern.quote keeps the separator literal in the regex, and "+" removes every leading
        // separator, so "//Pictures/a.jpg" also becomes "Pictures/a.jpg".
        return path.replaceFirst("^" + Pattern.quote(File.separator) + "+", "");
    }
}
