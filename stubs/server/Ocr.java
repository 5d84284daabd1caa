// Stand-in for the cloud OCR service the default (Baidu-style) engine posts images to: it hands each image on to the Debian tesseract CLI.
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

/**
 * Serves rest/2.0/ocr/v1/{general, general_basic, accurate, accurate_basic, handwriting, webimage}
 * (text) and rest/2.0/ocr/v1/form (table) with the reply the app's GeneralResult reads:
 * {log_id, words_result_num, words_result: [{words, location{left,top,width,height},
 * vertexes_location[4 x {x,y}], chars[{char, location}]}]} (chars only for
 * recognize_granularity=small), and for tables {forms_result_num, forms_result: [{header, body:
 * [{row, column, words, probability, vertexes_location}], footer, vertexes_location}]}.
 * Request parameters as Baidu takes them: access_token (from api/v2.token/baidu), image (base64,
 * form-encoded, JSON or a multipart file part), language_type, recognize_granularity,
 * detect_direction. Errors come back as {error_code, error_msg} with Baidu's codes.
 */
final class Ocr {

    interface TokenCheck {
        /** 0 if valid, else 110 (unknown) or 111 (expired). */
        int check(String token);
    }

    private static final Map<String, String> LANGS = new HashMap<>();

    static {
        String[][] l = {{"CHN_ENG", "chi_sim+eng"}, {"ENG", "eng"}, {"JAP", "jpn"}, {"KOR", "kor"},
                {"FRE", "fra"}, {"GER", "deu"}, {"SPA", "spa"}, {"RUS", "rus"}, {"POR", "por"}, {"ITA", "ita"}};
        for (String[] p : l) LANGS.put(p[0], p[1]);
    }

    private final TokenCheck tokens;
    private List<String> installed;

    Ocr(TokenCheck tokens) {
        this.tokens = tokens;
    }

    Map<String, Object> handle(String method, Map<String, String> params, byte[] image) {
        boolean form = method.equals("form");
        if (!form && !Arrays.asList("general", "general_basic", "accurate", "accurate_basic", "handwriting", "webimage").contains(method)) {
            return error(3, "Unsupported openapi method");
        }
        int tokenError = tokens.check(params.get("access_token"));
        if (tokenError != 0) {
            return error(tokenError, tokenError == 111 ? "Access token expired" : "Access token invalid or no longer valid");
        }
        if (image == null && params.get("image") != null) {
            try {
                image = Base64.getMimeDecoder().decode(params.get("image"));
            } catch (IllegalArgumentException e) {
                return error(216201, "image format error");
            }
        }
        if (image == null || image.length == 0) return error(216101, "param image not exist");

        List<Line> lines;
        try {
            lines = tesseract(image, language(params.get("language_type")));
        } catch (IOException | InterruptedException e) {
            return error(282000, "internal error: " + e.getMessage());
        }
        if (lines == null) return error(216201, "image format error");

        Map<String, Object> reply = AppServer.m("log_id", ThreadLocalRandom.current().nextLong(1L << 40, 1L << 52));
        // In this stub the reply always gives direction 0 when detect_direction is true, whereas
        // Baidu's service reports the orientation it detects in the image.
        if ("true".equals(params.get("detect_direction"))) reply.put("direction", 0);
        if (form) {
            reply.put("forms_result_num", 1);
            reply.put("forms_result", List.of(table(lines)));
            return reply;
        }
        boolean small = "small".equals(params.get("recognize_granularity"));
        List<Object> words = new ArrayList<>();
        for (Line line : lines) {
            Map<String, Object> w = AppServer.m("words", line.text(), "location", loc(line.box), "vertexes_location", corners(line.box));
            if (small) w.put("chars", chars(line));
            words.add(w);
        }
        reply.put("words_result_num", words.size());
        reply.put("words_result", words);
        return reply;
    }

    static Map<String, Object> error(int code, String msg) {
        return AppServer.m("log_id", ThreadLocalRandom.current().nextLong(1L << 40, 1L << 52), "error_code", code, "error_msg", msg);
    }

    private String language(String type) {
        String want = LANGS.getOrDefault(type == null ? "CHN_ENG" : type, "chi_sim+eng");
        if (installed == null) {
            try {
                installed = List.of(String.valueOf(run(List.of("tesseract", "--list-langs"))).split("\n"));
            } catch (Exception e) {
                installed = List.of();
            }
        }
        for (String l : want.split("\\+")) {
            if (!installed.contains(l)) return "chi_sim+eng";
        }
        return want;
    }

    /** Lines in reading order, or null when tesseract cannot read the image. */
    private static List<Line> tesseract(byte[] image, String lang) throws IOException, InterruptedException {
        Path file = Files.createTempFile("ocr", ".img");
        try {
            Files.write(file, image);
            String tsv = run(List.of("tesseract", file.toString(), "stdout", "-l", lang, "tsv"));
            if (tsv == null) return null;
            Map<String, Line> lines = new LinkedHashMap<>();
            for (String row : tsv.split("\n")) {
                String[] c = row.split("\t", -1);
                if (c.length < 12 || !c[0].matches("\\d+")) continue;
                String key = c[1] + "." + c[2] + "." + c[3] + "." + c[4];
                int[] box = {Integer.parseInt(c[6]), Integer.parseInt(c[7]), Integer.parseInt(c[8]), Integer.parseInt(c[9])};
                if (c[0].equals("4")) {
                    lines.put(key, new Line(box));
                } else if (c[0].equals("5") && !c[11].trim().isEmpty() && lines.containsKey(key)) {
                    lines.get(key).words.add(new Word(c[11].trim(), box, Float.parseFloat(c[10])));
                }
            }
            List<Line> out = new ArrayList<>();
            for (Line l : lines.values()) if (!l.words.isEmpty()) out.add(l);
            return out;
        } finally {
            Files.deleteIfExists(file);
        }
    }

    /** Output of the command, or null when it fails; stderr is discarded. */
    private static String run(List<String> cmd) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        p.getOutputStream().close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream s = p.getInputStream()) {
            s.transferTo(out);
        }
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            return null;
        }
        return p.exitValue() == 0 ? out.toString(StandardCharsets.UTF_8) : null;
    }

    /** One table row per text line; a gap wider than 1.5 line heights starts a new cell. */
    private static Map<String, Object> table(List<Line> lines) {
        List<Object> body = new ArrayList<>();
        int[] all = null;
        for (int r = 0; r < lines.size(); r++) {
            Line line = lines.get(r);
            all = union(all, line.box);
            List<List<Word>> cells = new ArrayList<>();
            Word prev = null;
            for (Word w : line.words) {
                // Table cells here come only from horizontal gaps between tesseract words, not
                // from detected cell borders as in Baidu's table recognition. Each row is one text
                // line, so a merged or multi-line cell splits into several rows. For example, with
                // a line height of 20, a gap of more than 30 pixels starts a new cell.
                if (prev == null || w.box[0] - (prev.box[0] + prev.box[2]) > 1.5 * line.box[3]) cells.add(new ArrayList<>());
                cells.get(cells.size() - 1).add(w);
                prev = w;
            }
            for (int c = 0; c < cells.size(); c++) {
                Line cell = new Line(null);
                cell.words.addAll(cells.get(c));
                for (Word w : cell.words) cell.box = union(cell.box, w.box);
                body.add(AppServer.m("row", r, "column", c, "words", cell.text(), "probability", cell.confidence(),
                        "vertexes_location", corners(cell.box)));
            }
        }
        // Header and footer are always empty lists in this stub, and forms_result always holds
        // exactly one table.
        return AppServer.m("header", List.of(), "body", body, "footer", List.of(),
                "vertexes_location", corners(all == null ? new int[4] : all));
    }

    private static List<Object> chars(Line line) {
        List<Object> chars = new ArrayList<>();
        for (Word w : line.words) {
            int[] cps = w.text.codePoints().toArray();
            for (int i = 0; i < cps.length; i++) {
                // Per-character boxes are estimated here by cutting the word's box into
                // equal-width slices, one per code point, rather than measured per character as
                // Baidu returns them. For example, a three-character word at left 10, width 30
                // gives slices starting at 10, 20 and 30, each 10 wide.
                int left = w.box[0] + w.box[2] * i / cps.length;
                int right = w.box[0] + w.box[2] * (i + 1) / cps.length;
                chars.add(AppServer.m("char", Character.toString(cps[i]), "location", loc(new int[]{left, w.box[1], right - left, w.box[3]})));
            }
        }
        return chars;
    }

    private static int[] union(int[] a, int[] b) {
        if (a == null) return b.clone();
        int l = Math.min(a[0], b[0]), t = Math.min(a[1], b[1]);
        int r = Math.max(a[0] + a[2], b[0] + b[2]), btm = Math.max(a[1] + a[3], b[1] + b[3]);
        return new int[]{l, t, r - l, btm - t};
    }

    private static Map<String, Object> loc(int[] b) {
        return AppServer.m("left", b[0], "top", b[1], "width", b[2], "height", b[3]);
    }

    private static List<Object> corners(int[] b) {
        return List.of(AppServer.m("x", b[0], "y", b[1]), AppServer.m("x", b[0] + b[2], "y", b[1]),
                AppServer.m("x", b[0] + b[2], "y", b[1] + b[3]), AppServer.m("x", b[0], "y", b[1] + b[3]));
    }

    private static final class Word {
        final String text;
        final int[] box;
        final float conf;

        Word(String text, int[] box, float conf) {
            this.text = text;
            this.box = box;
            this.conf = conf;
        }
    }

    private static final class Line {
        int[] box;
        final List<Word> words = new ArrayList<>();

        Line(int[] box) {
            this.box = box;
        }

        /** Words joined by a space, except next to CJK characters and punctuation (tesseract splits those). */
        String text() {
            StringBuilder sb = new StringBuilder();
            for (Word w : words) {
                if (sb.length() > 0 && sb.codePointBefore(sb.length()) < 0x2E80 && w.text.codePointAt(0) < 0x2E80) {
                    sb.append(' ');
                }
                sb.append(w.text);
            }
            return sb.toString();
        }

        float confidence() {
            float sum = 0;
            for (Word w : words) sum += w.conf;
            return sum / words.size() / 100f;
        }
    }
}
