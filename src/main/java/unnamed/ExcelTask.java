/*
 * Builds an HSSF workbook with one sheet per form in forms_result and writes it to filePath on a
 * background thread. For each sheet, writeCells stacks the header, body and footer by passing
 * along the first free row. The outcome goes through the return value (the path or null) and
 * through errorMessage, and onPostExecute picks which listener call to make.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import com.melvivo.baimiao.domain.GeneralResult;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 把表格识别结果（GeneralResult 的 forms_result）写成 .xls 文件。
 * 每个表格一张工作表；表头、表体、表尾依次向下排，各部分内单元格按自己的 row/column 放置。
 * 结果在主线程回调：成功 onFinish(文件路径)，失败 onMessage(提示文字)；取消后不回调。
 */
public class ExcelTask extends AsyncTask<Void, Void, String> {
    public static final String TAG = ExcelTask.class.getSimpleName();

    public interface Listener {
        void onMessage(String message);

        void onFinish(String filePath);
    }

    /**
     * Only a weak reference is held, so a pending task does not keep the context alive. If the
     * context has been collected, no callback is made.
     */
    private final WeakReference<Context> contextRef;
    private final String filePath;
    private final GeneralResult result;
    private final Listener listener;
    /**
     * This is set in the background and read in onPostExecute. AsyncTask makes the write visible
     * on the main thread.
     */
    private String errorMessage;

    public ExcelTask(Context context, String filePath, GeneralResult result, Listener listener) {
        this.contextRef = new WeakReference<>(context);
        this.filePath = filePath;
        this.result = result;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... voids) {
        if (result == null || result.getForms_result() == null || result.getForms_result().isEmpty()) {
            errorMessage = "表格内容为空";
            return null;
        }
        HSSFWorkbook workbook = new HSSFWorkbook();
        OutputStream output = null;
        try {
            // Sheets are named Sheet1, Sheet2 and so on, in form order.
            int index = 1;
            for (GeneralResult.FormResultReal form : result.getForms_result()) {
                // Cancellation is checked once per form. A cancelled task gets no onPostExecute
                // call, so returning null here reports nothing.
                if (isCancelled()) {
                    return null;
                }
                Sheet sheet = workbook.createSheet("Sheet" + index++);
                // Each part starts where the previous one ended. For example, a header with rows 0
                // to 2 returns 3, so body row 0 lands in sheet row 3.
                int offset = writeCells(sheet, form.getHeader(), 0);
                offset = writeCells(sheet, form.getBody(), offset);
                writeCells(sheet, form.getFooter(), offset);
            }
            File file = new File(filePath);
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                // The result of mkdirs is not checked. If the directory is still missing, the
                // FileOutputStream below throws, and the catch reports it.
                dir.mkdirs();
            }
            output = new FileOutputStream(file);
            workbook.write(output);
            return filePath;
        } catch (IOException | RuntimeException e) {
            Logger.error(TAG, e);
            errorMessage = "生成表格失败：" + e.getMessage();
            return null;
        } finally {
            // The stream and the workbook are closed on every path, including cancellation. Errors
            // from closing are ignored.
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ignored) {
                }
            }
            try {
                workbook.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Puts each cell at offset + row, column and returns the first row below them. Two cells at
     * the same place are joined with a line break.
     */
    private int writeCells(Sheet sheet, List<GeneralResult.FormResultContent> cells, int offset) {
        int end = offset;
        if (cells == null) {
            return end;
        }
        for (GeneralResult.FormResultContent content : cells) {
            // Cells with a negative row or column are skipped and do not move the end row.
            if (content.getRow() < 0 || content.getColumn() < 0) {
                continue;
            }
            int rowIndex = offset + content.getRow();
            Row row = sheet.getRow(rowIndex);
            if (row == null) {
                row = sheet.createRow(rowIndex);
            }
            Cell cell = row.getCell(content.getColumn());
            String words = content.getWords() == null ? "" : content.getWords();
            if (cell == null) {
                cell = row.createCell(content.getColumn());
            } else if (!AppUtils.isBlank(cell.getStringCellValue())) {
                words = cell.getStringCellValue() + "\n" + words;
            }
            cell.setCellValue(words);
            // The end row tracks the lowest row written plus one. With cells in rows 0 and 4 at
            // offset 3, it returns 8. If the list is empty or null, it returns the offset
            // unchanged.
            end = Math.max(end, rowIndex + 1);
        }
        return end;
    }

    @Override
    protected void onPostExecute(String path) {
        // A missing listener, or a context that has been collected, drops the result silently.
        if (listener == null || contextRef.get() == null) {
            return;
        }
        if (path != null) {
            listener.onFinish(path);
        } else {
            listener.onMessage(errorMessage);
        }
    }
}
