package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melvivo.baimiao.domain.GeneralResult;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    // text, left, top, width, height: a wide line, a one-character line that ends the paragraph, a new paragraph.
    private static final Object[][] LINES = {
            {"第一行 文字", 20, 20, 480, 40}, {"完", 20, 80, 40, 40}, {"新段", 20, 140, 80, 40}};

    /** Each line through a format: %1$s text, %2$d left, %3$d top, %4$d right, %5$d bottom, %6$d width, %7$d height. */
    private static String lines(String format) {
        StringBuilder sb = new StringBuilder();
        for (Object[] l : LINES) {
            int x = (int) l[1], y = (int) l[2], w = (int) l[3], h = (int) l[4];
            sb.append(sb.length() > 0 ? "," : "").append(String.format(format, l[0], x, y, x + w, y + h, w, h));
        }
        return sb.toString();
    }

    /** Google Vision's fullTextAnnotation: one symbol per character, a SPACE break before a space, EOL_SURE_SPACE at a line's end. */
    private static String googleReply() {
        StringBuilder symbols = new StringBuilder();
        for (Object[] l : LINES) {
            String text = (String) l[0];
            int x = (int) l[1], y = (int) l[2], cw = (int) l[3] / text.length(), b = y + (int) l[4];
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == ' ') {
                    continue;
                }
                String brk = i == text.length() - 1 ? "EOL_SURE_SPACE" : text.charAt(i + 1) == ' ' ? "SPACE" : null;
                int x0 = x + i * cw, x1 = x0 + cw;
                symbols.append(symbols.length() > 0 ? "," : "").append(String.format(
                        "{\"text\":\"%s\",\"property\":{%s},\"boundingBox\":{\"vertices\":[{\"x\":%d,\"y\":%d},{\"x\":%d,\"y\":%d},{\"x\":%d,\"y\":%d},{\"x\":%d,\"y\":%d}]}}",
                        text.charAt(i), brk == null ? "" : "\"detectedBreak\":{\"type\":\"" + brk + "\"}", x0, y, x1, y, x1, b, x0, b));
            }
        }
        return "{\"responses\":[{\"fullTextAnnotation\":{\"pages\":[{\"blocks\":[{\"paragraphs\":[{\"words\":[{\"symbols\":["
                + symbols + "]}]}]}]}]}}]}";
    }

    @Test
    public void eachEngineReplyBecomesTheTextTheAppShows() {
        Map<String, GeneralResult> results = new LinkedHashMap<>();
        results.put("huawei", AppUtils.parseHuaweiOcrResult("{\"blocks\":[{\"textLines\":[" + lines(
                "{\"value\":\"%1$s\",\"cornerPoints\":[{\"x\":%2$d,\"y\":%3$d},{\"x\":%4$d,\"y\":%3$d},{\"x\":%4$d,\"y\":%5$d},{\"x\":%2$d,\"y\":%5$d}]}") + "]}]}"));
        results.put("tencent", AppUtils.parseTencentOcrResult("{\"ret\":0,\"msg\":\"ok\",\"data\":{\"item_list\":[" + lines(
                "{\"itemstring\":\"%1$s\",\"itemcoord\":[{\"x\":%2$d,\"y\":%3$d,\"width\":%6$d,\"height\":%7$d}]}") + "]}}"));
        results.put("handwriting", AppUtils.parseTencentHandwriteResult("{\"Response\":{\"RequestId\":\"r1\",\"TextDetections\":[" + lines(
                "{\"DetectedText\":\"%1$s\",\"Confidence\":99,\"Polygon\":[{\"X\":%2$d,\"Y\":%3$d},{\"X\":%4$d,\"Y\":%3$d},{\"X\":%4$d,\"Y\":%5$d},{\"X\":%2$d,\"Y\":%5$d}]}") + "]}}"));
        results.put("youdao", AppUtils.parseYouDaoOcrResult("{\"errorCode\":0,\"Result\":{\"orientation\":\"UP\",\"regions\":[{\"lines\":[" + lines(
                "{\"boundingBox\":\"%2$d,%3$d,%2$d,%5$d,%4$d,%5$d,%4$d,%3$d\",\"text\":\"%1$s\"}") + "]}]}}"));
        results.put("google", AppUtils.parseGoogleOcrResult(googleReply()));
        results.put("huoshan", AppUtils.parseHuoShanOcrResult("{\"code\":10000,\"data\":{\"line_texts\":[" + lines("\"%1$s\"")
                + "],\"line_rects\":[" + lines("{\"x\":%2$d,\"y\":%3$d,\"width\":%6$d,\"height\":%7$d}") + "]}}"));

        for (Map.Entry<String, GeneralResult> e : results.entrySet()) {
            // The plain format: one line each, the OCR's spaces between Chinese characters removed.
            assertEquals(e.getKey(), "第一行文字\n完\n新段", AppUtils.joinResultWords(e.getValue()));
            // The layout format: the short line closes the paragraph, the next one starts a new one. Tencent's
            // results (direction 1) take the column layout, where lines close below each other run on.
            String shown = e.getKey().equals("tencent") ? "第一行文字完新段" : "第一行文字完\n新段";
            assertEquals(e.getKey(), shown, AppUtils.joinOcrResultText(e.getValue(), null));
        }
    }

    @Test
    public void tableRepliesBecomeTheForms() {
        GeneralResult youdao = AppUtils.parseYouDaoTableResult("{\"errorCode\":0,\"Result\":{\"tables\":[\"VGFibGUx\",\"VGFibGUy\"]}}");
        assertEquals("2", youdao.getForms_result_num());
        assertEquals(Arrays.asList("VGFibGUx", "VGFibGUy"), youdao.getForms_result_youdao());

        GeneralResult base64 = AppUtils.parseBase64FormResult("{\"code\":200,\"data\":{\"file_base64\":\"UEsDBBQ=\"}}");
        assertEquals("1", base64.getForms_result_num());
        assertEquals(Arrays.asList("UEsDBBQ="), base64.getForms_result_youdao());
        assertNull(AppUtils.parseBase64FormResult("{\"code\":500,\"data\":{\"file_base64\":\"UEsDBBQ=\"}}"));
        assertNull(AppUtils.parseBase64FormResult("{\"code\":200,\"data\":{\"file_base64\":\"\"}}"));
    }

    @Test
    public void engineErrorsShowNoText() {
        // Tencent keeps its code and message and gives no words.
        GeneralResult tencent = AppUtils.parseTencentOcrResult("{\"ret\":16389,\"msg\":\"auth fail\"}");
        assertEquals(16389, tencent.getError_code());
        assertEquals("auth fail", tencent.getError_msg());
        assertTrue(tencent.getWords_result().isEmpty());
        assertEquals("", AppUtils.joinOcrResultText(tencent, null));
        // Any handwriting error becomes 101.
        GeneralResult handwriting = AppUtils.parseTencentHandwriteResult(
                "{\"Response\":{\"RequestId\":\"r2\",\"Error\":{\"Code\":\"FailedOperation.ImageDecodeFailed\",\"Message\":\"decode\"}}}");
        assertEquals(101, handwriting.getError_code());
        assertEquals("", AppUtils.joinResultWords(handwriting));
        // Youdao's error codes give no result at all, for text and for tables.
        assertNull(AppUtils.parseYouDaoOcrResult("{\"errorCode\":202}"));
        assertNull(AppUtils.parseYouDaoTableResult("{\"errorCode\":202}"));
        // Google: malformed JSON is error 400, blank input nothing.
        GeneralResult google = AppUtils.parseGoogleOcrResult("{\"responses\":[{\"error\":");
        assertEquals(400, google.getError_code());
        assertEquals("", AppUtils.joinOcrResultText(google, null));
        assertNull(AppUtils.parseGoogleOcrResult(""));
        // An empty reply gives nothing.
        assertNull(AppUtils.parseHuaweiOcrResult(""));
        assertNull(AppUtils.parseHuoShanOcrResult(""));
    }
}
