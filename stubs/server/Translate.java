// Stand-in for the machine translator behind api/v2.recognize/translate: none exists here. It is a tiny word table, not a translator.
package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Translates between Chinese ("zh") and English ("en") only, and only lines made wholly of the
 * few demo words below (longest match first). Any other line, and any other language pair, comes
 * back unchanged behind the mark "[未翻译] ". The reply has the Baidu-Translate shape the app
 * reads: {from, to, trans_result: [{src, dst}]}, one entry per non-blank line.
 */
final class Translate {

    static final String MARK = "[未翻译] ";

    private static final String[][] WORDS = {
            {"hello", "你好"}, {"world", "世界"}, {"thank you", "谢谢"}, {"thanks", "谢谢"},
            {"goodbye", "再见"}, {"good morning", "早上好"}, {"yes", "是"}, {"no", "不"},
            {"text", "文字"}, {"image", "图片"}, {"picture", "图片"}, {"scan", "扫描"},
            {"recognition", "识别"}, {"recognize", "识别"}, {"translate", "翻译"},
            {"translation", "翻译"}, {"document", "文档"}, {"phone", "手机"}, {"test", "测试"},
            {"i", "我"}, {"you", "你"}, {"love", "爱"}, {"china", "中国"}, {"book", "书"},
    };
    private static final Map<String, String> EN_ZH = new HashMap<>();
    private static final Map<String, String> ZH_EN = new HashMap<>();

    static {
        for (String[] w : WORDS) {
            EN_ZH.putIfAbsent(w[0], w[1]);
            ZH_EN.putIfAbsent(w[1], w[0]);
        }
    }

    static Map<String, Object> translate(String q, String from, String to) {
        List<Object> lines = new ArrayList<>();
        String src = from;
        for (String line : q.split("\\r?\\n")) {
            if (line.trim().isEmpty()) continue;
            src = "auto".equals(from) ? (hasCjk(line) ? "zh" : "en") : from;
            lines.add(AppServer.m("src", line, "dst", line(line.trim(), src, to)));
        }
        return AppServer.m("from", src, "to", to, "trans_result", lines);
    }

    private static String line(String line, String from, String to) {
        if (from.equals(to)) return line;
        String out = null;
        if (from.equals("en") && to.equals("zh")) {
            String[] words = line.toLowerCase(Locale.ROOT).replaceAll("[^a-z' ]", " ").trim().split("\\s+");
            out = match(words, EN_ZH, "");
        } else if (from.equals("zh") && to.equals("en")) {
            String s = line.replaceAll("[\\s\\p{Punct}，。！？、；：]", "");
            out = match(s.codePoints().mapToObj(Character::toString).toArray(String[]::new), ZH_EN, " ");
        }
        return out == null ? MARK + line : out;
    }

    /** Greedy longest match of up to three tokens; null when any token is not covered. */
    private static String match(String[] tokens, Map<String, String> table, String joiner) {
        if (tokens.length == 0 || tokens[0].isEmpty()) return null;
        String sep = joiner.isEmpty() ? " " : "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tokens.length; ) {
            String hit = null;
            int n = Math.min(3, tokens.length - i);
            for (; n > 0 && hit == null; n--) {
                hit = table.get(String.join(sep, java.util.Arrays.copyOfRange(tokens, i, i + n)));
                if (hit != null) i += n;
            }
            if (hit == null) return null;
            if (sb.length() > 0) sb.append(joiner);
            sb.append(hit);
        }
        return sb.toString();
    }

    static boolean hasCjk(String s) {
        return s.codePoints().anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN);
    }
}
