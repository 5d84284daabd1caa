/*
 * Shows a PDF named by the intent's "path" extra in a PDFView, and lets the user rename, open or
 * share it. initActionBar reads the intent extras and builds a tappable title. onCreate binds the
 * views and calls loadFile, which either downloads an http path through ImageUtils or uses a local
 * path as it is. Both routes set displayPath, render it with showPdf and set fileReady, which the
 * open and share menu items wait for. Tapping the title opens a rename dialog that moves the file
 * on disk and refreshes the title, the path line and, in the isPDF case, the stored history
 * record.
 */
package com.melvivo.baimiao.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.github.barteksc.pdfviewer.PDFView;
import com.melvivo.baimiao.BaseActivity;
import com.melvivo.baimiao.R;
import com.melvivo.baimiao.domain.RecognizeHistoryItem;
import com.melvivo.baimiao.service.BaseService;

import java.io.File;
import java.lang.ref.WeakReference;

import unnamed.ConfirmDialog;
import unnamed.ImageUtils;
import unnamed.Logger;
import unnamed.RecognizeHistoryDao;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import unnamed.AppUtils;
import unnamed.ClickUtils;

public class FilePdfDisplayActivity  extends BaseActivity implements View.OnClickListener{
    public static final String TAG = FilePdfDisplayActivity.class.getSimpleName();

    public ViewGroup container;
    public PDFView pdfView;
    public TextView titleView;
    public TextView filePathView;
    /**
     * sourcePath is the raw "path" extra, either a URL or a local path. displayPath is the local
     * file actually rendered; it is set once loading succeeds and changed again by a rename.
     */
    public String sourcePath;
    public String displayPath;
    public String fileName;
    /**
     * Holds the exportFullImagePath extra and is used only as the task id for looking up the
     * RecognizeHistoryItem that tracks this file.
     */
    public String exportImagePath;
    public String requestId;
    public boolean fileReady = false; //用于判断是否可以允许分享打开
    public boolean isPdf = false;
    public boolean destroyed = false;
    /**
     * Runs the delayed second keyboard hide after the rename dialog closes.
     */
    public final FilePdfHandler handler = new FilePdfHandler(this);
    public static final int MSG_HIDE_SOFT_INPUT = 1001;

    public static String getTag(){
        return TAG;
    }

    @Override
    public void initActionBar() {
        super.initActionBar();
        // isPDF picks the menu in onCreateOptionsMenu and decides whether the history record is
        // kept in step with the file's path.
        isPdf = getIntent().getBooleanExtra("isPDF", false);
        sourcePath = getIntent().getStringExtra("path");
        exportImagePath =  getIntent().getStringExtra("exportFullImagePath");
        getIntent().getStringExtra("title");
        getActionBarCompat().setHomeButtonEnabled(true);
        getActionBarCompat().setDisplayHomeAsUpEnabled(true);

        // Name shown in the title and prefilled in the rename dialog: the last path segment of
        // sourcePath, with its extension dropped by AppUtils.
        fileName = AppUtils.getFileNameWithoutExtension(AppUtils.getLastPathSegment(sourcePath));

        getActionBarCompat().setDisplayShowCustomEnabled(true);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL);
        View mTitleView = LayoutInflater.from(this).inflate(R.layout.actionbar_custom_view_file, container, false);
        titleView = mTitleView.findViewById(R.id.action_bar_text);
        // A tap on the title reaches onClick, which opens the rename dialog.
        titleView.setOnClickListener(this);
        titleView.setText(fileName);
        //以上为操作actionbar中的文件名
        getActionBarCompat().setCustomView(mTitleView, lp);


        // Points the history record's asset identifier at this file's source path; a successful
        // rename rewrites it with the new path.
        if(isPdf)
        {
            RecognizeHistoryItem item = RecognizeHistoryDao.getInstance(FilePdfDisplayActivity.this).getByTaskId(exportImagePath);
            item.setAsset_identifier(sourcePath);
            RecognizeHistoryDao.getInstance(this).updateItem(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Repeated taps inside the fast-click window are dropped, so a double tap cannot stack two
        // rename dialogs.
        if (ClickUtils.isFastClick()) {
            return;
        }
        switch (id){
            case R.id.action_bar_text:
                showRenameDialog();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseService.register(this, TAG);
        setContentView(R.layout.activity_fileview_pdf);

        filePathView = findViewById(R.id.file_path);
        container = findViewById(R.id.container);
        pdfView = findViewById(R.id.pdfView);
        loadFile();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // share_white is used for the isPDF case, file_share_white otherwise;
        // onOptionsItemSelected handles both by item id.
        if(isPdf)
            getMenuInflater().inflate(R.menu.share_white, menu);
        else
            getMenuInflater().inflate(R.menu.file_share_white, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        markDestroyed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id){
            case R.id.action_open:
                // Taps made before a file has loaded are consumed but do nothing; both actions
                // work on displayPath, the local copy.
                if(fileReady) {
                    openFile(getResources().getString(R.string.action_share_to), getResources().getString(R.string.action_share), displayPath);
                }
                return true;
            case R.id.action_share:
                if(fileReady) {
                    shareFileChooser(getResources().getString(R.string.action_share_to), getResources().getString(R.string.action_share), displayPath);
                }
                return true;
            // Goes to the base class's onBackPressed directly, so this class's override and its
            // extra finish() are skipped.
            case android.R.id.home:
                super.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sets the flag already at pause time when the activity is finishing; the guard in
        // markDestroyed turns the later call from onDestroy into a no-op.
        if (isFinishing()) {
            markDestroyed();
        }
    }

    // Marks the screen as released; runs only once
    private void markDestroyed() {
        if (destroyed) {
            return;
        }
        destroyed = true;

    }
    private void showSourceFile() {
        //初始化open操作
        if(sourcePath.startsWith("http")){
            // External storage root with a trailing separator, stripped from the shown path so the
            // user sees a path relative to storage.
            final String root = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
            ImageUtils.downloadFile(this, sourcePath, requestId, new ImageUtils.DownloadCallback() {
                @Override
                public void onSuccess(File file) {
                    // displayPath is set before fileReady so that open and share never see a ready
                    // flag without a local file to use.
                    displayPath = file.getAbsolutePath();
                    showPdf(displayPath);
                    fileReady = true;
                    String temp2 = displayPath.replace(root, "");
                    filePathView.setVisibility(View.VISIBLE);
                    filePathView.setText(String.format(getResources().getString(R.string.tip_file_save), temp2));
                }

                @Override
                public void onStart(long cacheSize) {
                }

                @Override
                public void onError(String error) {
                    showToastRes(R.string.recognize_download_form_error);
                }

                @Override
                public void onProgress(long current, long totalSize) {
                }
            });
        } else {
            displayPath = sourcePath;
            showPdf(displayPath);
            fileReady = true;
            String root = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
            // replace removes every occurrence of root. For example, with root "/sdcard/", the
            // path "/sdcard/Docs/a.pdf" is shown as "Docs/a.pdf".
            String temp = displayPath.replace(root, "");
            filePathView.setVisibility(View.VISIBLE);
            filePathView.setText(String.format(getResources().getString(R.string.tip_file_save), temp));
        }
    }


    private void loadFile() {
        // A blank requestId extra is replaced with the current time in milliseconds as a decimal
        // string, which is then passed to the download.
        requestId = getIntent().getStringExtra("requestId");
        if (AppUtils.isBlank(requestId)) {
            requestId = System.currentTimeMillis() + "";
        }

        Logger.debug(TAG, "文件path:" + sourcePath);
        // sourcePath is set only in initActionBar, so this check relies on that having run. A
        // blank path shows a toast and closes the screen before anything is shown.
        if (AppUtils.isBlank(sourcePath)) {
            showToastRes(R.string.recognize_file_empty);
            finish();
            return;
        }

        showSourceFile();
    }

    private void showPdf(String path) {
        // Pages scroll vertically with double-tap zoom and 10 units of spacing. Load errors are
        // only logged; callers set fileReady right after this returns, not when rendering
        // succeeds.
        pdfView.fromFile(new File(path))
                .enableSwipe(true)
                .swipeHorizontal(false)
                .enableDoubletap(true)
                .spacing(10)
                .onError(new OnErrorListener() {
                    @Override
                    public void onError(Throwable t) {
                        Logger.error(TAG, t);
                    }
                })
                .load();
    }


    private void showRenameDialog(){
        View view = View.inflate(this, R.layout.ui_pdf_name_edit, null);
        EditText nameEdit = view.findViewById(R.id.item_pdf_name);
        nameEdit.setText(fileName);
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle(getString(R.string.pdf_name_edit_title));
        dialog.setView(view);
        dialog.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                // An invalid name shows a toast and returns before the dismiss call, so nothing is
                // renamed.
                if(!AppUtils.isValidFileName(nameEdit.getText().toString()))
                {
                    showToastRes(R.string.pdf_name_edit_error);
                    return;
                }

                // Renames the displayed copy. If no load has set displayPath yet, sourcePath is
                // used instead.
                File file = new File(displayPath != null ? displayPath : sourcePath);
                // The new path replaces the old name in the last path segment of the shown file,
                // e.g. ".../report.pdf" renamed to "final" becomes ".../final.pdf".
                String oldName = file.getName();
                // dot > 0 keeps the extension only when the name has a dot after its first
                // character. For example, ".hidden" renamed to "x" gives "x", and "notes" gives
                // "x".
                int dot = oldName.lastIndexOf('.');
                String newPath = new File(file.getParent(), nameEdit.getText().toString() + (dot > 0 ? oldName.substring(dot) : "")).getAbsolutePath();
                // When renameTo fails, a toast is shown and displayPath, fileName and the history
                // record stay unchanged.
                if (!file.renameTo(new File(newPath))) {
                    showToastRes(R.string.pdf_name_edit_error);
                    return;
                }
                // State is updated only after the rename succeeded on disk, so the title and path
                // line always match an existing file.
                displayPath = newPath;
                fileName = nameEdit.getText().toString();
                titleView.setText(fileName);
                String root = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
                String temp = displayPath.replace(root, "");
                filePathView.setVisibility(View.VISIBLE);
                filePathView.setText(String.format(getResources().getString(R.string.tip_file_save), temp));
                // Keeps the history record's asset identifier pointing at the renamed file.
                if(isPdf)
                {
                    RecognizeHistoryItem item = RecognizeHistoryDao.getInstance(FilePdfDisplayActivity.this).getByTaskId(exportImagePath);
                    item.setAsset_identifier(displayPath);
                    RecognizeHistoryDao.getInstance(FilePdfDisplayActivity.this).updateItem(item);
                }
                dlg.dismiss();
                hideSoftInput();
                // The keyboard is hidden now and once more 100 ms later through the handler.
                handler.sendEmptyMessageDelayed(MSG_HIDE_SOFT_INPUT, 100);
            }
        });
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                hideSoftInput();
                handler.sendEmptyMessageDelayed(MSG_HIDE_SOFT_INPUT, 100);
            }
        });
        dialog.show();
        // Cleared after show() so that the EditText in the dialog can bring up the soft keyboard.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    public static class FilePdfHandler extends Handler {
        /**
         * Holds the activity weakly, so a queued delayed message does not keep a finished activity
         * reachable.
         */
        public final WeakReference<FilePdfDisplayActivity> activityRef;

        public FilePdfHandler(FilePdfDisplayActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final FilePdfDisplayActivity activity = activityRef.get();
            // A message arriving after the activity has been collected is dropped.
            if (activity == null) {
                return;
            }

            switch (msg.what) {
                case MSG_HIDE_SOFT_INPUT: {

                    activity.hideSoftInput();
                    break;
                }
                default:
                    break;
            }
        }
    }
}
