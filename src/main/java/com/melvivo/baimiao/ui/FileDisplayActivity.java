/*
 * Shows one file, either a downloaded remote file or a local path, together with its saved
 * location, and lets the user share it, open it or rename it. For doc or txt inputs that come with
 * text content, it first makes sure a font file is present and then builds a temporary PDF from
 * that text on a worker thread. The worker posts MSG_SHOW_PDF to ActivityHandler, which renders
 * the PDF in the PDFView on the main thread. The title in the action bar opens the rename dialog,
 * and for PDF entries the new path is also written to the recognize-history record. The temporary
 * PDF is deleted once, when the page finishes.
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
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.github.barteksc.pdfviewer.PDFView;
import com.melvivo.baimiao.BaseActivity;
import com.melvivo.baimiao.R;
import com.melvivo.baimiao.domain.RecognizeHistoryItem;
import com.melvivo.baimiao.service.BaseService;

import java.io.File;
import java.lang.ref.WeakReference;

import unnamed.AppUtils;
import unnamed.ClickUtils;
import unnamed.ConfirmDialog;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import unnamed.ImageUtils;
import unnamed.Logger;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;
import unnamed.RecognizeHistoryDao;
import unnamed.ScanExportManager;

/**
 * description : 展示文件，提供打开、分享和重命名功能的页面
 */

public class FileDisplayActivity extends BaseActivity implements View.OnClickListener {
	public static final String TAG = FileDisplayActivity.class.getSimpleName();
	public TextView actionBarText;
	public PDFView pdfView;
	public TextView filePathText;
	public TextView fileNoOpenText;
	public FrameLayout fileViewContainer;
	/**
	 * Path from the intent extra "path". It may be an http(s) URL or a local file path.
	 */
	public String filePath;
	/**
	 * Local file that is actually displayed, shared and renamed. It is set after a download
	 * succeeds or copied from filePath, and updated by a successful rename.
	 */
	public String currentFilePath;
	/**
	 * Becomes true only once currentFilePath holds a local file. Until then the share and open
	 * menu items do nothing.
	 */
	public boolean canShare = false;
	/**
	 * Temporary PDF built from content. releaseFile deletes it.
	 */
	public String pdfPath;
	/**
	 * Brings results from the export thread and delayed keyboard hiding back to the main thread.
	 */
	public final ActivityHandler handler = new ActivityHandler(this);

	public static final int MSG_HIDE_SOFT_INPUT = 1001;
	public static final int MSG_SHOW_PDF = 1002;
	/**
	 * Makes releaseFile run once, even though both onPause while finishing and onDestroy call it.
	 */
	public boolean released = false;
	/**
	 * Read from the "isPDF" extra. It selects the menu and decides whether the history record gets
	 * the file path.
	 */
	public boolean isPdf = false;
	public String fileName;
	/**
	 * Key used with getByTaskId to find the history record to update.
	 */
	public String exportFullImagePath;
	public String requestId;
	public ViewGroup container;

	/*
	 * 需要导出为PDF的文本内容
	 * */
	public String content;
	//添加一个字体下载状态
	public boolean fontReady = false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers under the same tag that getTag returns.
		BaseService.register(this, getTag());
		setContentView(R.layout.activity_fileview);
		filePathText = findViewById(R.id.file_path);
		fileNoOpenText = findViewById(R.id.file_no_open);
		pdfView = findViewById(R.id.pdfView);
		container = findViewById(R.id.container);
		fileViewContainer = findViewById(R.id.file_view);
		fileViewContainer.setVisibility(View.VISIBLE);
		// Everything else, including loading and exporting, starts from the intent data read here.
		readIntentData();
	}

	public static String getTag() {
		return TAG;
	}

	private void releaseFile() {
		if (released) {
			return;
		}
		ImageUtils.deleteFile(pdfPath);
		fileViewContainer.removeAllViews();
		released = true;
	}

	/**
	 * Picks the output folder: the app's external "recognize" folder when storage is mounted and
	 * that folder is available, otherwise cache/recognize/. mkdir creates only the last folder
	 * level.
	 */
	private void exportContentToPdf() {
		String pdfPathHome;
		if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			File dir = getExternalFilesDir("recognize");
			if (dir != null) {
				pdfPathHome = dir.getAbsolutePath() + File.separator;
			} else {
				pdfPathHome = getCacheDir().getAbsolutePath() + File.separator + "recognize" + File.separator;
			}
		} else {
			pdfPathHome = getCacheDir().getAbsolutePath() + File.separator + "recognize" + File.separator;
		}
		if (!new File(pdfPathHome).exists()) {
			new File(pdfPathHome).mkdir();
		}
		// Each export gets a fresh millisecond-stamped name. That file is deleted again in
		// releaseFile.
		pdfPath = pdfPathHome + System.currentTimeMillis() + ".pdf";
		// This loading dialog is dismissed only when the PDF first renders or when rendering
		// fails.
		showLoading();
		Runnable task = new Runnable() {
			@Override
			public void run() {
				long timeStart = System.currentTimeMillis();
				ScanExportManager.getInstance().exportTextToPdf(content, pdfPath);
				Logger.info(getTag(), "ExportFileHelper.getInstance().exportTextToPdf expend : " + (System.currentTimeMillis() - timeStart));
				Message message = new Message();
				message.what = MSG_SHOW_PDF;
				handler.sendMessage(message);
			}
		};
		// The export runs off the main thread. The PDFView must not be touched here, so the result
		// travels back through handler.
		new Thread(task).start();
	}

	// 远程文件先下载，本地文件直接显示保存路径
	private void loadFile() {
		// Used to shorten the path shown to the user. With a root of "/sdcard/", the path
		// "/sdcard/Download/a.pdf" is shown as "Download/a.pdf".
		final String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
		// The prefix check also matches "https" URLs.
		if (filePath.startsWith("http")) {
			ImageUtils.downloadFile(this, filePath, requestId, new ImageUtils.DownloadCallback() {
				@Override
				public void onStart(long totalBytes) {
				}

				@Override
				public void onSuccess(File file) {
					// Sharing is enabled only after the downloaded file exists locally.
					currentFilePath = file.getAbsolutePath();
					String currentDisplayPath = currentFilePath.replace(rootPath, "");
					exportIfFontReady(currentFilePath);
					canShare = true;
					filePathText.setVisibility(View.VISIBLE);
					filePathText.setText(String.format(getResources().getString(R.string.tip_file_save), currentDisplayPath));
				}

				@Override
				public void onProgress(long bytesWritten, long totalSize) {
				}

				@Override
				public void onError(String message) {
					// On a failed download, canShare stays false and no path is shown.
					dismissLoadingDialog();
					showToastRes(R.string.recognize_download_form_error);
				}
			});
		} else {
			// A local path is used as it is, without any copy.
			currentFilePath = filePath;
			exportIfFontReady(currentFilePath);
			canShare = true;
			String currentDisplayPath = currentFilePath.replace(rootPath, "");
			filePathText.setVisibility(View.VISIBLE);
			filePathText.setText(String.format(getResources().getString(R.string.tip_file_save), currentDisplayPath));
		}

	}

	private void readIntentData() {
		filePath = getIntent().getStringExtra("path");
		content = getIntent().getStringExtra("content");
		requestId = getIntent().getStringExtra("requestId");
		// When no request id is given, the current time in milliseconds is used instead.
		if (AppUtils.isBlank(requestId)) requestId = System.currentTimeMillis() + "";
		Logger.info(TAG, "文件path:" + filePath);

		// A blank path ends the page before any loading starts.
		if (AppUtils.isBlank(filePath)) {
			showToastRes(R.string.recognize_file_empty);
			finish();
			return;
		}
		//添加对doc和txt的支持
		if (isDocOrTxt(filePath) && !AppUtils.isBlank(content)) {
			showLoading();
			ensurePdfFont();
		}
		// Runs after ensurePdfFont, so fontReady is already true here when the font file exists.
		// A local text file then exports straight away.
		loadFile();
	}

	/**
	 * 确保导出PDF所需的字体已下载
	 */
	private void ensurePdfFont() {
		// The font directory string is joined to the file name without a separator, so it must
		// already end with one.
		String pdfDir = ScanExportManager.getInstance().getFontDirectory();
		File file = new File(pdfDir + "pingfangsc.ttf");
		if (!file.exists()) {
			// When the font is missing it is fetched in the background. This method returns with
			// fontReady still false.
			ImageUtils.download(this, "https://cdn.example/pingfangsc.ttf", pdfDir, "pingfangsc", new ImageUtils.DownloadCallback() {
				@Override
				public void onStart(long totalBytes) {
					showLoading();
				}

				@Override
				public void onSuccess(File file) {
					// Only a file that really exists on disk marks the font as ready.
					if (!file.exists()) return;
					fontReady = true;
					exportContentToPdf();
				}

				@Override
				public void onProgress(long bytesWritten, long totalSize) {

				}

				@Override
				public void onError(String error) {
					// After a failed font download nothing gets exported, and the text is never
					// shown as a PDF.
					dismissLoadingDialog();
					showToastRes(R.string.detect_color_fail);
					fontReady = false;
				}
			});
		} else {
			fontReady = true;
		}
	}

	// 重命名文件的对话框
	private void showRenameDialog() {
		View layout = View.inflate(this, R.layout.ui_pdf_name_edit, null);
		final EditText editText = layout.findViewById(R.id.item_pdf_name);
		editText.setText(fileName);
		final ConfirmDialog confirmDialog = new ConfirmDialog(this);
		confirmDialog.setCancelable(false);
		confirmDialog.setTitle(getString(R.string.pdf_name_edit_title));
		confirmDialog.setView(layout);
		confirmDialog.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// An invalid name keeps the dialog open so the user can correct it.
				if (!AppUtils.isValidFileName(editText.getText().toString())) {
					showToastRes(R.string.pdf_name_edit_error);
					return;
				}
				// Falls back to the intent path if no local file has been set yet.
				String sourcePath = currentFilePath != null ? currentFilePath : filePath;
				File file = new File(sourcePath);
				// Only the last path segment takes the new name; the extension stays.
				String oldName = file.getName();
				int dot = oldName.lastIndexOf('.');
				// For example, renaming "/x/scan.pdf" to "report" gives "/x/report.pdf". Names
				// such as "notes" (no dot) or ".cfg" (dot at 0) get no extension.
				String newPath = new File(file.getParent(), editText.getText().toString() + (dot > 0 ? oldName.substring(dot) : "")).getAbsolutePath();
				// If the rename fails, the path, the title and the history stay unchanged.
				if (!file.renameTo(new File(newPath))) {
					showToastRes(R.string.pdf_name_edit_error);
					return;
				}
				currentFilePath = newPath;
				fileName = editText.getText().toString();
				actionBarText.setText(fileName);
				final String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
				String currentDisplayPath = currentFilePath.replace(rootPath, "");
				filePathText.setVisibility(View.VISIBLE);
				filePathText.setText(String.format(getResources().getString(R.string.tip_file_save), currentDisplayPath));
				// Keeps the history record pointing at the renamed PDF, so later lookups find the
				// file.
				if (isPdf) {
					RecognizeHistoryItem item = RecognizeHistoryDao.getInstance(FileDisplayActivity.this).getByTaskId(exportFullImagePath);
					item.setAsset_identifier(currentFilePath);
					RecognizeHistoryDao.getInstance(FileDisplayActivity.this).updateItem(item);
				}
				dialog.dismiss();
				hideSoftInput();
				// A second hide runs 100 ms later through MSG_HIDE_SOFT_INPUT, after the dialog
				// has been dismissed.
				handler.sendEmptyMessageDelayed(MSG_HIDE_SOFT_INPUT, 100);
			}
		});
		confirmDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				hideSoftInput();
				handler.sendEmptyMessageDelayed(MSG_HIDE_SOFT_INPUT, 100);

			}
		});
		confirmDialog.show();
		// Clearing this flag lets the dialog's EditText bring up the soft keyboard.
		confirmDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
	}

	@Override
	public void initActionBar() {
		super.initActionBar();
		isPdf = getIntent().getBooleanExtra("isPDF", false);
		filePath = getIntent().getStringExtra("path");
		exportFullImagePath = getIntent().getStringExtra("exportFullImagePath");
		getActionBarCompat().setHomeButtonEnabled(true);
		getActionBarCompat().setDisplayHomeAsUpEnabled(true);
		fileName = AppUtils.getFileNameWithoutExtension(AppUtils.getLastPathSegment(filePath));
		getActionBarCompat().setDisplayShowCustomEnabled(true);
		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT,
				Gravity.CENTER_VERTICAL);

		View customActionBarView = LayoutInflater.from(this).inflate(
				R.layout.actionbar_custom_view_file, container, false);
		actionBarText = customActionBarView.findViewById(R.id.action_bar_text);
		actionBarText.setOnClickListener(this);
		actionBarText.setText(fileName);
		getActionBarCompat().setCustomView(customActionBarView, layoutParams);
		// Stores the displayed path on the history record found by exportFullImagePath.
		if (isPdf) {
			RecognizeHistoryItem item = RecognizeHistoryDao.getInstance(this).getByTaskId(exportFullImagePath);
			item.setAsset_identifier(filePath);
			RecognizeHistoryDao.getInstance(this).updateItem(item);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Calls finish explicitly after the default back handling.
		finish();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Rapid repeated taps are ignored, so the dialog cannot open twice.
		if (ClickUtils.isFastClick()) return;
		if (id == R.id.action_bar_text) {
			showRenameDialog();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// PDF entries and other files use different share menus. Both menus route through
		// onOptionsItemSelected.
		if (isPdf) {
			getMenuInflater().inflate(R.menu.share_white, menu);
		} else {
			getMenuInflater().inflate(R.menu.file_share_white, menu);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Deletes the temporary PDF if onPause has not already done so.
		releaseFile();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Uses the default back handling, without the extra finish call made in
				// onBackPressed.
				super.onBackPressed();
				return true;
			case R.id.action_share:
				// Before a local file exists, the item is consumed without doing anything.
				if (canShare) {
					shareFileChooser(getResources().getString(R.string.action_share_to), getResources().getString(R.string.action_share), currentFilePath);
				}
				return true;

			case R.id.action_open:
				if (canShare) {
					openFile(getResources().getString(R.string.action_share_to), getResources().getString(R.string.action_share), currentFilePath);
				}
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cleans up early only when the page is really closing, not on every pause.
		if (this.isFinishing())
			releaseFile();
	}

	private boolean isDocOrTxt(String path) {
		// Matches the extension anywhere in the path, case-sensitively, for all-lower or all-upper
		// only. "a.docx" and "x.txt.bak" match, but "a.Txt" does not.
		return (path.contains(".doc") || path.contains(".DOC") || path.contains(".txt") || path.contains(".TXT"));
	}


	private void exportIfFontReady(String path) {
		// Only builds the PDF once the font is ready. If the font has to be downloaded, that
		// download's success callback calls exportContentToPdf itself. The path argument is not
		// used; the check reads filePath.
		if (isDocOrTxt(filePath) && !AppUtils.isBlank(content) && fontReady) {
			exportContentToPdf();
		}
	}

	/**
	 * Static class with a weak reference, so queued messages do not keep a closed page alive.
	 */
	public static class ActivityHandler extends Handler {
		public final WeakReference<FileDisplayActivity> activityRef;

		public ActivityHandler(FileDisplayActivity activity) {
			activityRef = new WeakReference<FileDisplayActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive after the page is gone are dropped.
			FileDisplayActivity activity = activityRef.get();
			if (activity != null) {
				switch (msg.what) {
					case MSG_HIDE_SOFT_INPUT:
						activity.hideSoftInput();
						break;
					case MSG_SHOW_PDF:
						// Always reads activity.pdfPath, the file the worker has just written.
						activity.pdfView.setVisibility(View.VISIBLE);
						activity.pdfView.fromFile(new File(activity.pdfPath))
								.enableSwipe(true)
								.swipeHorizontal(false)
								.enableDoubletap(true)
								.spacing(10)
								.onError(new OnErrorListener() {
									@Override
									public void onError(Throwable t) {
										Logger.error(getTag(), t);
										// A render error is logged and only the loading dialog is
										// closed. The PDFView stays visible.
										activity.dismissLoadingDialog();
									}
								})
								.onRender(new OnRenderListener() {
									@Override
									public void onInitiallyRendered(int progress) {
										// The loading dialog stays up until the first pages have
										// rendered.
										activity.dismissLoadingDialog();
									}
								}).load();
						break;
				}
			}

		}
	}

}
