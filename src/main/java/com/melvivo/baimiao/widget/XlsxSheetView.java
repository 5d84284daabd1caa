/*
 * Builds a table from a sheet. init nests a vertical ScrollView holding a TableLayout inside this
 * horizontal scroll view. setSheet rebuilds the table's rows from the sheet each time it is
 * called. Each cell becomes a TextView 64 to 240 dp wide with a 1 px light grey border. Its text
 * comes from ScanExportManager.getCellValue, falling back to the cell's own toString.
 */
package com.melvivo.baimiao.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import unnamed.ScanExportManager;

/**
 * Shows one POI sheet as a grid of bordered text cells, scrollable both ways. Every row from the
 * sheet's first to its last row gets as many cells as the widest row, so the columns line up.
 */
public class XlsxSheetView extends HorizontalScrollView {

    public TableLayout table;

    public XlsxSheetView(Context context) {
        super(context);
        init();
    }

    private void init() {
        setBackgroundColor(Color.WHITE);
        ScrollView vertical = new ScrollView(getContext());
        table = new TableLayout(getContext());
        int padding = dp(8);
        table.setPadding(padding, padding, padding, padding);
        // The wrap-content width lets the table grow past the screen, and the outer horizontal
        // scroll then pans it.
        vertical.addView(table, new ScrollView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(vertical, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setSheet(Sheet sheet) {
        // Old rows are cleared first, so a null or empty sheet leaves an empty table.
        table.removeAllViews();
        if (sheet == null || sheet.getPhysicalNumberOfRows() == 0) {
            return;
        }
        int columns = 0;
        // First pass: POI's getLastCellNum is one past the last cell's index, so a row with cells
        // in A and D gives 4 columns. An empty row's -1 is ignored by the max.
        for (int i = sheet.getFirstRowNum(); i <= sheet.getLastRowNum(); i++) {
            Row row = sheet.getRow(i);
            if (row != null) {
                columns = Math.max(columns, row.getLastCellNum());
            }
        }
        // Second pass: rows missing inside the range still get a full row of empty cells, so the
        // gaps stay visible.
        for (int i = sheet.getFirstRowNum(); i <= sheet.getLastRowNum(); i++) {
            Row row = sheet.getRow(i);
            TableRow tableRow = new TableRow(getContext());
            for (int j = 0; j < columns; j++) {
                // Cells missing from a row render as empty text, which keeps every row the same
                // width.
                tableRow.addView(createCellView(row == null ? null : row.getCell(j)));
            }
            table.addView(tableRow);
        }
    }

    private TextView createCellView(Cell cell) {
        TextView textView = new TextView(getContext());
        textView.setText(cellText(cell));
        textView.setTextColor(Color.BLACK);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setMinWidth(dp(64));
        textView.setMaxWidth(dp(240));
        textView.setPadding(dp(6), dp(4), dp(6), dp(4));
        GradientDrawable border = new GradientDrawable();
        border.setColor(Color.WHITE);
        border.setStroke(1, Color.LTGRAY);
        textView.setBackground(border);
        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
        textView.setLayoutParams(params);
        return textView;
    }

    private static String cellText(Cell cell) {
        if (cell == null) {
            return "";
        }
        try {
            return String.valueOf(ScanExportManager.getCellValue(cell));
        } catch (RuntimeException e) {
            // e.g. a formula cell whose cached result is text
            return cell.toString();
        }
    }

    private int dp(int value) {
        // Density conversion, truncated toward zero by the int cast.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
