/*
 * Shows a recognised table as a spreadsheet with one tab per sheet, and lets the user rename, open
 * or share the saved file. readIntentData picks a source: a local or downloadable path, or a JSON
 * recognition result that is turned into a file first. showExcelFile then either converts the
 * result with ExcelTask, writes decoded bytes directly, or uses a file that already exists.
 * loadSheets reads the workbook on a background thread and posts the sheets to ActivityHandler,
 * which builds the tabs on the main thread. filePath, tempFilePath and fileSaved are shared by
 * these steps; the open and share menu actions do nothing until fileSaved is set.
 */
package com.melvivo.baimiao.ui;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.gson.Gson;
import com.melvivo.baimiao.BaseActivity;
import com.melvivo.baimiao.MainApplication;
import com.melvivo.baimiao.R;
import com.melvivo.baimiao.domain.GeneralResult;
import com.melvivo.baimiao.service.BaseService;
import com.melvivo.baimiao.widget.XlsxSheetView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;

import unnamed.AppUtils;
import unnamed.ClickUtils;
import unnamed.ConfirmDialog;
import unnamed.ExcelTask;
import unnamed.ImageUtils;
import unnamed.Logger;
import unnamed.ScanExportManager;

/**
 * Implements OnClickListener only for the custom action-bar title, which showExcelFile installs
 * and whose click opens the rename dialog.
 */
public class FileExcelDisplayActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = FileExcelDisplayActivity.class.getSimpleName();
    /**
     * What codes ActivityHandler handles: MSG_HIDE_SOFT_INPUT is sent 100 ms after the rename
     * dialog closes, and MSG_SHOW_SHEETS carries the List<Sheet> read by loadSheets.
     */
    public static final int MSG_HIDE_SOFT_INPUT = 1001;
    public static final int MSG_SHOW_SHEETS = 1002;

    /**
     * External storage root with a trailing separator, set in showExcelFile and cut from filePath
     * so the path label shows a shorter path.
     */
    public String storageRootPath;
    public ViewGroup container;
    public TextView actionBarText;

    /**
     * Parsed from the "recognizeResult" extra; it is only assigned on that route, not when a path
     * is passed in.
     */
    public GeneralResult result;
    public String fileName;
    /**
     * The file that is displayed, renamed, opened and shared; on Android Q and later it can differ
     * from tempFilePath after saveToDownloads.
     */
    public String filePath;
    public TextView filePathView;
    /**
     * Gates the open and share menu actions; set once a file exists on disk or the conversion has
     * finished.
     */
    public boolean fileSaved = false;
    /**
     * Set by markDestroyed from onDestroy, or earlier from onPause when the activity is finishing.
     */
    public boolean destroyed = false;

    public TabHost sheetTabHost;
    /**
     * The local file the bytes are written to and the sheets are read from.
     */
    public String tempFilePath;
    public ExcelTask excelTask;

    /**
     * Created while the activity is constructed, so it is bound to the main thread's Looper, and
     * the loader thread's messages are handled there.
     */
    public final ActivityHandler handler = new ActivityHandler(this);

    @Override
    public void initActionBar() {
        super.initActionBar();
        String title = getIntent().getStringExtra("title");
        getActionBarCompat().setHomeButtonEnabled(true);
        getActionBarCompat().setDisplayHomeAsUpEnabled(true);
        getActionBarCompat().setDisplayShowCustomEnabled(false);
        // A missing or blank "title" extra leaves an empty title until showExcelFile replaces it
        // with the file name view.
        getActionBarCompat().setTitle(AppUtils.isBlank(title) ? "" : title);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The fast-click check comes before any action, so rapid taps on the title do not stack
        // several rename dialogs.
        if (ClickUtils.isFastClick()) return;
        if (id == R.id.action_bar_text) {
            showRenameDialog();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseService.register(this, TAG);
        this.setContentView(R.layout.activity_fileview_excle);
        container = findViewById(R.id.container);
        filePathView = findViewById(R.id.file_path);
        sheetTabHost = findViewById(R.id.sheets);
        // Runs after the views are looked up, because it can reach showExcelFile, which writes to
        // filePathView and inflates into container.
        readIntentData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.file_share_white, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        markDestroyed();
        // Stops a conversion that is still pending. The sheet-loading thread is not stopped; its
        // message is only dropped if the activity has been collected.
        if (excelTask != null && !excelTask.isCancelled()) {
            excelTask.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            // Calls the superclass handler directly, skipping this class's onBackPressed and its
            // extra finish call.
            super.onBackPressed();
            return true;
        }
        if (id == R.id.action_open) {
            // Before fileSaved is true the tap is swallowed (true is still returned), so the item
            // appears to do nothing.
            if (fileSaved) {
                openFile(getResources().getString(R.string.action_share_to),
                        getResources().getString(R.string.action_share), filePath);
            }
            return true;
        } else if (id == R.id.action_share) {
            if (fileSaved) {
                shareFileChooser(getResources().getString(R.string.action_share_to),
                        getResources().getString(R.string.action_share), filePath);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Marks the activity as destroyed as soon as it is known to be finishing, ahead of
        // onDestroy.
        if (isFinishing()) {
            markDestroyed();
        }
    }

    /**
     * Shows the loading dialog and reads the workbook off the main thread; the dialog is dismissed
     * in ActivityHandler when MSG_SHOW_SHEETS arrives. Calls are not de-duplicated, so each call
     * starts its own thread and adds its own tabs.
     */
    private void loadSheets(final String path) {
        Logger.debug(TAG, "showFile tempFilePath : " + path);
        showLoading();
        final Runnable loadTask = new Runnable() {
            @Override
            public void run() {
                long startTime = System.currentTimeMillis();
                // May yield null or an empty list; the handler then builds no tabs but still hides
                // the loading dialog.
                List<Sheet> sheets = ScanExportManager.getInstance().readExcel(path);
                Logger.debug(TAG, "showFile ExportFileHelper.getInstance().readExcelFile expend : " + (System.currentTimeMillis() - startTime) + "ms");
                final Message message = new Message();
                message.what = MSG_SHOW_SHEETS;
                message.obj = sheets;
                handler.sendMessage(message);
            }
        };
        new Thread(loadTask).start();
    }

    private void showExcelFile() {
        showLoading();
        // Example: with the root "/storage/emulated/0/" and a file
        // "/storage/emulated/0/Download/Baimiao/123.xls", the label shows
        // "Download/Baimiao/123.xls". A path that does not contain this prefix is shown in full.
        storageRootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;

        String message;
        // A missing file has to be produced from result first; an existing one, such as a
        // downloaded or already converted file, is just loaded.
        if (!new File(filePath).exists()) {
            // A non-empty forms_result is converted to a workbook at filePath by ExcelTask.
            // Otherwise the first entry of forms_result_youdao is taken as Base64 file content.
            if (result.getForms_result().size() > 0) {
                excelTask = new ExcelTask(this, filePath, result, new ExcelTask.Listener() {
                    @Override
                    public void onMessage(String message) {
                        // Any message from the task ends the loading state and is shown to the
                        // user as a toast.
                        hideLoadingFromUi(FileExcelDisplayActivity.this);
                        showToast(message);
                    }

                    @Override
                    public void onFinish(String filePath) {
                        // Ignores the callback's parameter and loads the current filePath field;
                        // loadSheets shows the loading dialog again until the sheets arrive.
                        openTempFile(FileExcelDisplayActivity.this, getFilePath(FileExcelDisplayActivity.this));
                        fileSaved = true;
                        hideLoadingFromDialog(FileExcelDisplayActivity.this);
                        String filePathdisplay = getFilePath(FileExcelDisplayActivity.this)
                                .replace(getStorageRootPath(FileExcelDisplayActivity.this), "");
                        getFilePathView(FileExcelDisplayActivity.this).setVisibility(View.VISIBLE);
                        getFilePathView(FileExcelDisplayActivity.this).setText(String.format(getResources().getString(R.string.tip_file_save), filePathdisplay));
                    }

                });
                excelTask.execute();
            } else {
                // 直接保存
                filePath = tempFilePath = filePath + "x";
                BufferedOutputStream output = null;
                boolean written = false;
                try {
                    output = new BufferedOutputStream(
                            new FileOutputStream(tempFilePath));
                    // Only element 0 is used. Base64.DEFAULT accepts input that contains line
                    // breaks.
                    output.write(Base64.decode(result.getForms_result_youdao().get(0), Base64.DEFAULT));
                    output.flush();
                    written = true;
                } catch (IOException e) {
                    // On a write failure the loading dialog is dismissed and a toast is shown; the
                    // early return below then skips loading and the action-bar setup.
                    e.printStackTrace();
                    dismissLoadingDialog();
                    showToastRes(R.string.recognize_file_empty);
                }

                // The stream is closed whether or not the write worked, and close errors are
                // ignored.
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException ignored) {
                    }
                }
                if (!written) {
                    return;
                }

                // On Q and later the file written to the app cache is copied into Downloads, and
                // filePath becomes the returned location, while the sheets are still read from the
                // cache copy. Earlier versions already wrote into the public Downloads/Baimiao
                // folder when storage is mounted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    filePath = ScanExportManager.getInstance().saveToDownloads(this, tempFilePath, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
                    loadSheets(tempFilePath);
                } else {
                    loadSheets(filePath);
                }
                fileSaved = true;
                String filePathdisplay = filePath.replace(storageRootPath, "");
                filePathView.setVisibility(View.VISIBLE);
                filePathView.setText(String.format(getResources().getString(R.string.tip_file_save), filePathdisplay));
            }
        } else {
            loadSheets(filePath);
            fileSaved = true;
            message = filePath.replace(storageRootPath, "");
            filePathView.setVisibility(View.VISIBLE);
            filePathView.setText(String.format(getResources().getString(R.string.tip_file_save), message));
        }
        // On the ExcelTask route this runs right after execute, before the conversion finishes, so
        // the name comes from the target path.
        fileName = AppUtils.getFileNameWithoutExtension(filePath);

        // ActionBar相应处理
        final ActionBar actionBar = getActionBarCompat();
        // Replaces the plain title with a tappable view showing the file name without its
        // extension; the tap leads to showRenameDialog through onClick.
        actionBar.setDisplayShowCustomEnabled(true);
        final View customView = LayoutInflater.from(this).inflate(
                R.layout.actionbar_custom_view_file, container, false);
        final ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER_VERTICAL
        );
        actionBarText = customView.findViewById(R.id.action_bar_text);
        actionBarText.setOnClickListener(this);
        actionBarText.setText(fileName);
        actionBar.setCustomView(customView, layoutParams);
    }

    /**
     * Returns a directory path that always ends in a separator: the app cache on Q and later;
     * before Q, Downloads/Baimiao (created if it is missing) when external storage is mounted, or
     * else the cache.
     */
    private String getExportDirectory() {
        String rootPath;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            rootPath = MainApplication.getInstance().getCacheDir().getAbsolutePath() + File.separator;
        } else {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File newFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Baimiao");
                if (!newFolder.exists()) {
                    newFolder.mkdir();
                }
                rootPath = newFolder.getAbsolutePath() + File.separator;
            } else {
                rootPath = MainApplication.getInstance().getCacheDir().getAbsolutePath() + File.separator;
            }
        }
        return rootPath;
    }

    /**
     * Renames the file on disk within its own directory and keeps the old extension. Example:
     * ".../123.xlsx" with input "report" becomes ".../report.xlsx"; a name without a dot gets no
     * extension.
     */
    private void showRenameDialog() {
        View dialogView = View.inflate(this, R.layout.ui_pdf_name_edit, null);
        final EditText nameInput = dialogView.findViewById(R.id.item_pdf_name);
        nameInput.setText(fileName);

        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle(getString(R.string.pdf_name_edit_title));
        dialog.setView(dialogView);
        dialog.setPositiveButton(
                R.string.accept,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An invalid name returns before dismiss, so the dialog stays open for
                        // another try; a failed renameTo does the same.
                        if (!AppUtils.isValidFileName(nameInput.getText().toString())) {
                            showToastRes(R.string.pdf_name_edit_error);
                            return;
                        }

                        File oldFile = new File(getFilePath(FileExcelDisplayActivity.this));
                        int dot = oldFile.getName().lastIndexOf('.');
                        String extension = dot < 0 ? "" : oldFile.getName().substring(dot);
                        String newFilePath = new File(oldFile.getParentFile(), nameInput.getText().toString() + extension).getPath();
                        File newFile = new File(newFilePath);
                        if (!oldFile.renameTo(newFile)) {
                            showToastRes(R.string.pdf_name_edit_error);
                            return;
                        }
                        // Only filePath is changed; tempFilePath still names the file the sheets
                        // were read from.
                        filePath = newFilePath;
                        fileName = nameInput.getText().toString();
                        getActionBarText(FileExcelDisplayActivity.this).setText(getFileName(FileExcelDisplayActivity.this));
                        // Cuts the external storage root the same way storageRootPath is used, so
                        // the label keeps the same relative form.
                        newFilePath = newFilePath.replace(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator, "");
                        filePathView.setVisibility(View.VISIBLE);
                        filePathView.setText(String.format(getResources().getString(R.string.tip_file_save), newFilePath));
                        dialog.dismiss();

                        // Hides the keyboard at once, and again 100 ms later through the handler,
                        // once the dialog has been dismissed.
                        hideSoftInput();
                        getHandler(FileExcelDisplayActivity.this).sendEmptyMessageDelayed(MSG_HIDE_SOFT_INPUT, 100);
                    }
                }
        );
        dialog.setNegativeButton(
                R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        hideSoftInput();
                        getHandler(FileExcelDisplayActivity.this).sendEmptyMessageDelayed(MSG_HIDE_SOFT_INPUT, 100);
                    }
                }
        );
        dialog.show();
        // A dialog window normally has FLAG_ALT_FOCUSABLE_IM set; clearing it after show lets the
        // name field bring up the soft keyboard.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    private void readIntentData() {
        // An "http" prefix or an existing local file selects the path route; otherwise a non-blank
        // recognizeResult is required, or the activity finishes.
        String recognizeResult = getIntent().getStringExtra("recognizeResult");
        String path = getIntent().getStringExtra("path");
        // Callers of a finished form request pass only the file's path (and requestId): that file is shown.
        if (AppUtils.isBlank(recognizeResult) && !AppUtils.isBlank(path) && (path.startsWith("http") || new File(path).exists())) {
            showPathFile(path);
            return;
        }
        // 进行string的空判断
        if (AppUtils.isBlank(recognizeResult)) {
            showToastRes(R.string.recognize_form_error);
            finish();
            return;
        }

        result = new Gson().fromJson(recognizeResult, GeneralResult.class);
        // forms_result_num falls back to 0 when it cannot be parsed, which is treated like an
        // empty result: toast and finish.
        int count = AppUtils.parseIntOrDefault(result.getForms_result_num(), 0);
        if (count == 0) {
            showToastRes(R.string.recognize_form_error);
            finish();
            return;
        }

        // The output name is the directory from getExportDirectory plus the log id plus ".xls",
        // e.g. a log id of 123 gives "<dir>/123.xls". tempFilePath starts out equal to filePath.
        filePath = tempFilePath = getExportDirectory() + result.getLog_id() + ".xls";
        Logger.info(TAG, "tempFilePath : " + filePath);
        if (AppUtils.isBlank(filePath)) {
            showToastRes(R.string.recognize_file_empty);
            finish();
            return;
        }
        // Only reached with a parsed result and a non-empty count, so showExcelFile can use result
        // on this route.
        showExcelFile();
    }

    /**
     * A local file is shown at once; a remote one is first downloaded under the requestId as name.
     */
    private void showPathFile(String path) {
        if (!path.startsWith("http")) {
            filePath = tempFilePath = path;
            showExcelFile();
            return;
        }
        String requestId = getIntent().getStringExtra("requestId");
        showLoading();
        // The download is stored under the requestId, or under the current time in milliseconds
        // when no requestId is given.
        ImageUtils.downloadFile(this, path, AppUtils.isBlank(requestId) ? System.currentTimeMillis() + "" : requestId, new ImageUtils.DownloadCallback() {
            @Override
            public void onStart(long totalBytes) {
            }

            @Override
            public void onProgress(long bytesWritten, long totalBytes) {
            }

            @Override
            public void onSuccess(File file) {
                // The downloaded file exists, so showExcelFile takes its load-only branch and does
                // not use result.
                filePath = tempFilePath = file.getAbsolutePath();
                showExcelFile();
            }

            @Override
            public void onError(String message) {
                // A failed download closes the activity after a toast.
                dismissLoadingDialog();
                showToastRes(R.string.recognize_download_form_error);
                finish();
            }
        });
    }

    /**
     * Idempotent: repeated calls from onPause and onDestroy leave the flag true.
     */
    private void markDestroyed() {
        if (destroyed) {
            return;
        }
        destroyed = true;
    }

    /**
     * Holds the activity weakly so that queued messages do not keep a finished activity in memory;
     * a message that arrives after collection is dropped.
     */
    public static class ActivityHandler extends Handler {

        public final WeakReference<FileExcelDisplayActivity> activityRef;

        public ActivityHandler(FileExcelDisplayActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            final FileExcelDisplayActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            switch (msg.what) {
                case MSG_HIDE_SOFT_INPUT:
                    activity.hideSoftInput();
                    break;
                case MSG_SHOW_SHEETS:
                    // Dismissed before the tabs are built, so the dialog also closes when no
                    // sheets were read.
                    hideLoadingFromTask(activity);
                    // 解析Excle Sheet表
                    List<Sheet> sheets = (List<Sheet>) msg.obj;
                    if (sheets != null && sheets.size() > 0) {
                        // setup() is required before addTab on a TabHost that was found by id
                        // rather than provided by a TabActivity.
                        getSheetTabHost(activity).setup();
                        for (final Sheet sheet : sheets) {
                            // Each tab is tagged with its sheet name, and its XlsxSheetView is
                            // built by the factory only when the TabHost asks for that tab's
                            // content.
                            TabHost.TabSpec page = getSheetTabHost(activity).newTabSpec(sheet.getSheetName());
                            page.setContent(new TabHost.TabContentFactory() {
                                @Override
                                public View createTabContent(String s) {
                                    XlsxSheetView xlsxSheetView = new XlsxSheetView(activity);
                                    xlsxSheetView.setSheet(sheet);
                                    return xlsxSheetView;
                                }
                            });
                            // The padding spaces widen each tab label.
                            page.setIndicator("    " + sheet.getSheetName() + "    ");
                            getSheetTabHost(activity).addTab(page);
                        }
                    }
                    break;
            }
        }
    }

    public static String getTag() {
        return TAG;
    }

    /**
     * Static accessors read and write the given activity's fields; the anonymous callbacks above
     * call them with FileExcelDisplayActivity.this.
     */
    public static String getFilePath(FileExcelDisplayActivity activity) {
        return activity.filePath;
    }

    public static String getFileName(FileExcelDisplayActivity activity) {
        return activity.fileName;
    }

    public static TextView getActionBarText(FileExcelDisplayActivity activity) {
        return activity.actionBarText;
    }

    /**
     * hideLoadingFromTask, hideLoadingFromDialog and hideLoadingFromUi all only call
     * dismissLoadingDialog on the given activity.
     */
    public static void hideLoadingFromTask(FileExcelDisplayActivity activity) {
        activity.dismissLoadingDialog();
    }

    public static TabHost getSheetTabHost(FileExcelDisplayActivity activity) {
        return activity.sheetTabHost;
    }

    public static void hideLoadingFromDialog(FileExcelDisplayActivity activity) {
        activity.dismissLoadingDialog();
    }

    public static String getStorageRootPath(FileExcelDisplayActivity activity) {
        return activity.storageRootPath;
    }

    public static TextView getFilePathView(FileExcelDisplayActivity activity) {
        return activity.filePathView;
    }

    public static void hideLoadingFromUi(FileExcelDisplayActivity activity) {
        activity.dismissLoadingDialog();
    }

    public static ActivityHandler getHandler(FileExcelDisplayActivity activity) {
        return activity.handler;
    }

    /**
     * Delegates to loadSheets, so it also shows the loading dialog and starts a new reader thread.
     */
    public static void openTempFile(FileExcelDisplayActivity activity, String filePath) {
        activity.loadSheets(filePath);
    }

    /**
     * Returns the name it was given, not the value that was in the field before.
     */
    public static String setFileName(FileExcelDisplayActivity activity, String name) {
        activity.fileName = name;
        return name;
    }

    public static void showMessageText(FileExcelDisplayActivity activity, String message) {
        activity.showToast(message);
    }

    public static void showToastRes(FileExcelDisplayActivity activity, int message) {
        activity.showToastRes(message);
    }

    /**
     * Returns the value it was given; setting it to true enables the open and share menu actions.
     */
    public static boolean setFileSaved(FileExcelDisplayActivity activity, boolean fileSaved) {
        activity.fileSaved = fileSaved;
        return fileSaved;
    }

}
