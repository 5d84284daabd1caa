/*
 * A WebView that overlays a thin horizontal progress bar, hides it when loading reaches 100, and
 * passes received page titles to an optional listener. A chrome client set in the constructor
 * drives both, so any client set later in its place stops the bar and the title updates.
 */
package com.melvivo.baimiao.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

public class ProgressWebView extends WebView {
    public ProgressBar progressBar;
    public TitleListener titleListener;

    public ProgressWebView(Context context, AttributeSet attrs){
        super(context, attrs);
        progressBar = new ProgressBar(context,null,android.R.attr.progressBarStyleHorizontal);
        // 进度条宽度与控件相同,高度为6
        progressBar.setLayoutParams(new AbsoluteLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,6,0,0));
        // 添加View
        addView(progressBar);
        try {
            // 设置进度条
            setWebChromeClient(new ProgressChromeClient());
        }catch(Exception e){}

    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Child views of a WebView scroll with its content, so the bar is moved to the scroll
        // offset to keep it at the visible top edge.
        AbsoluteLayout.LayoutParams lp = (LayoutParams) progressBar.getLayoutParams();
        lp.x = l;
        lp.y = t;
        progressBar.setLayoutParams(lp);
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public class ProgressChromeClient extends WebChromeClient{
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // 如果加载完成
            if (newProgress == 100) {
                progressBar.setVisibility(GONE);
            } else {
                // Shows the bar again when a new load starts after an earlier one finished.
                if (progressBar.getVisibility() == GONE){
                    progressBar.setVisibility(VISIBLE);
                }
                progressBar.setProgress(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            if(titleListener != null) {
                titleListener.onReceivedTitle2(view,title);
            }
        }
    }

    public void setOnReceivedTitle(TitleListener titleListener){
        this.titleListener = titleListener;
    }

    public interface TitleListener{
        void onReceivedTitle2(WebView view, String title);
    }

}
