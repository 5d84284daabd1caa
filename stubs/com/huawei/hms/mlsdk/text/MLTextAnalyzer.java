// Stand-in for Huawei ML Kit's MLTextAnalyzer (com.huawei.hms:ml-computer-vision-ocr, Huawei's repository only): hands the frame to the tesseract command line and builds blocks and lines from its TSV output.
package com.huawei.hms.mlsdk.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.SparseArray;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.TaskCompletionSource;
import com.huawei.hms.mlsdk.common.MLException;
import com.huawei.hms.mlsdk.common.MLFrame;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MLTextAnalyzer {
    private final String language;

    public MLTextAnalyzer(String language) {
        this.language = language;
    }

    public static class Factory {
        private String language;

        public Factory(Context context) {
        }

        public Factory setLanguage(String language) {
            this.language = language;
            return this;
        }

        public MLTextAnalyzer create() {
            return new MLTextAnalyzer(language);
        }
    }

    /**
     * Synchronous recognition: the blocks keyed by their order. A frame that cannot be read gives
     * an empty array.
     */
    public SparseArray<MLText.Block> analyseFrame(MLFrame frame) {
        SparseArray<MLText.Block> blocks = new SparseArray<>();
        try {
            List<MLText.Block> list = recognize(frame);
            for (int i = 0; i < list.size(); i++) {
                blocks.put(i, list.get(i));
            }
        } catch (MLException e) {
            // no text
        }
        return blocks;
    }

    public Task<MLText> asyncAnalyseFrame(final MLFrame frame) {
        final TaskCompletionSource<MLText> source = new TaskCompletionSource<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    source.setResult(new MLText(recognize(frame)));
                } catch (MLException e) {
                    source.setException(e);
                }
            }
        }, "MLTextAnalyzer").start();
        return source.getTask();
    }

    /**
     * Does nothing in this stub, unlike ML Kit, where stop releases the analyzer's recognition
     * resources.
     */
    public void stop() throws IOException {
    }

    /**
     * Unlike ML Kit, which recognizes the set language with its own models, this stub only chooses
     * tesseract language packs: "en" or "rm" give eng alone, and any other language, null
     * included, gives chi_sim+eng.
     */
    private String tesseractLanguages() {
        if (language != null && (language.equals("en") || language.equals("rm"))) {
            return "eng";
        }
        return "chi_sim+eng";
    }

    private List<MLText.Block> recognize(MLFrame frame) throws MLException {
        Bitmap bitmap = frame == null ? null : frame.getPreviewBitmap();
        if (bitmap == null) {
            throw new MLException("frame has no bitmap", MLException.INTERNAL);
        }
        File image = null;
        try {
            image = File.createTempFile("mlframe", ".png");
            try (OutputStream out = new FileOutputStream(image)) {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    throw new MLException("frame could not be encoded", MLException.INTERNAL);
                }
            }
            // Unlike ML Kit's built-in recognizer, this stub starts one tesseract process per
            // frame and reads its TSV from stdout. Stderr is merged into the same stream, and
            // parseTsv skips any row with fewer than 12 columns or a non-numeric level, so those
            // lines drop out. A non-zero exit code becomes an MLException.
            Process process = new ProcessBuilder("tesseract", image.getAbsolutePath(), "stdout",
                    "-l", tesseractLanguages(), "tsv").redirectErrorStream(true).start();
            List<String> rows = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String row;
                while ((row = reader.readLine()) != null) {
                    rows.add(row);
                }
            }
            int exit = process.waitFor();
            if (exit != 0) {
                throw new MLException("tesseract exited with " + exit, MLException.INTERNAL);
            }
            return parseTsv(rows);
        } catch (IOException e) {
            throw new MLException(e.getMessage(), MLException.INTERNAL);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new MLException("interrupted", MLException.INTERNAL);
        } finally {
            if (image != null) {
                image.delete();
            }
        }
    }

    /**
     * TSV columns: level, page, block, paragraph, line, word, left, top, width, height, conf, text.
     * Level 4 rows give the line boxes, level 5 rows the words of a line. Lines without text and
     * blocks without lines are dropped.
     */
    private static List<MLText.Block> parseTsv(List<String> rows) {
        Map<Integer, List<MLText.TextLine>> blockLines = new LinkedHashMap<>();
        Map<String, int[]> lineBoxes = new LinkedHashMap<>();
        Map<String, StringBuilder> lineTexts = new LinkedHashMap<>();
        Map<String, Integer> lineBlocks = new LinkedHashMap<>();
        for (String row : rows) {
            String[] cols = row.split("\t", -1);
            if (cols.length < 12 || !cols[0].matches("\\d+")) {
                continue;
            }
            int level = Integer.parseInt(cols[0]);
            int block = Integer.parseInt(cols[2]);
            String lineKey = cols[1] + "/" + cols[2] + "/" + cols[3] + "/" + cols[4];
            if (level == 4) {
                lineBoxes.put(lineKey, new int[]{Integer.parseInt(cols[6]), Integer.parseInt(cols[7]),
                        Integer.parseInt(cols[8]), Integer.parseInt(cols[9])});
                lineBlocks.put(lineKey, block);
            } else if (level == 5) {
                String word = cols[11].trim();
                if (word.isEmpty()) {
                    continue;
                }
                StringBuilder text = lineTexts.get(lineKey);
                if (text == null) {
                    text = new StringBuilder();
                    lineTexts.put(lineKey, text);
                }
                if (text.length() > 0 && !isCjk(text.charAt(text.length() - 1)) && !isCjk(word.charAt(0))) {
                    text.append(' ');
                }
                text.append(word);
            }
        }
        for (Map.Entry<String, int[]> entry : lineBoxes.entrySet()) {
            StringBuilder text = lineTexts.get(entry.getKey());
            if (text == null || text.length() == 0) {
                continue;
            }
            int[] box = entry.getValue();
            Point[] vertexes = new Point[]{
                    new Point(box[0], box[1]),
                    new Point(box[0] + box[2], box[1]),
                    new Point(box[0] + box[2], box[1] + box[3]),
                    new Point(box[0], box[1] + box[3])};
            Integer block = lineBlocks.get(entry.getKey());
            List<MLText.TextLine> lines = blockLines.get(block);
            if (lines == null) {
                lines = new ArrayList<>();
                blockLines.put(block, lines);
            }
            lines.add(new MLText.TextLine(text.toString(), vertexes));
        }
        List<MLText.Block> blocks = new ArrayList<>();
        for (List<MLText.TextLine> lines : blockLines.values()) {
            blocks.add(new MLText.Block(lines));
        }
        return blocks;
    }

    private static boolean isCjk(char c) {
        Character.UnicodeScript script = Character.UnicodeScript.of(c);
        return script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
                || script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.HANGUL
                || Character.UnicodeBlock.of(c) == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || Character.UnicodeBlock.of(c) == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS;
    }
}
