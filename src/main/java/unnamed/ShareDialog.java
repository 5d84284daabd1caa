/*
 * Shows the share title and the image at imagePath. When a target button is tapped, it maps that
 * button to a share type and broadcasts the type together with the url, image path, title and
 * description. The dialog keeps nothing beyond its constructor values, and description is never
 * displayed, only forwarded.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvivo.baimiao.BaseActivity;
import com.melvivo.baimiao.R;

/**
 * Lets the user pick where to share: WeChat timeline, a WeChat chat or Weibo. The choice goes to
 * BaseActivity as the "share.information" broadcast, which does the share.
 */
public class ShareDialog extends Dialog implements View.OnClickListener {

    private final Activity activity;
    private final String title;
    private final String description;
    private final String url;
    private final String imagePath;

    public ShareDialog(Activity activity, String title, String description, String url, String imagePath) {
        super(activity, R.style.dialog);
        this.activity = activity;
        this.title = title;
        this.description = description;
        this.url = url;
        this.imagePath = imagePath;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_share_dialog);
        ((TextView) findViewById(R.id.share_title_tv)).setText(title);
        ((ImageView) findViewById(R.id.share_image_iv)).setImageBitmap(BitmapFactory.decodeFile(imagePath));
        findViewById(R.id.share_wx_timeline).setOnClickListener(this);
        findViewById(R.id.share_wx_session).setOnClickListener(this);
        findViewById(R.id.share_weibo).setOnClickListener(this);
        // Cancel goes through the same handler, where it only dismisses the dialog.
        findViewById(R.id.share_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The dialog is dismissed before the id is examined, so every button, cancel included,
        // closes it.
        dismiss();
        int shareType;
        if (id == R.id.share_wx_timeline) {
            shareType = BaseActivity.SHARE_TYPE_WX_TIMELINE;
        } else if (id == R.id.share_wx_session) {
            shareType = BaseActivity.SHARE_TYPE_WX_SESSION;
        } else if (id == R.id.share_weibo) {
            shareType = BaseActivity.SHARE_TYPE_WEIBO;
        } else {
            // Cancel, or any other id, closes the dialog without sending a broadcast.
            return;
        }
        // The action and the extra keys below must match what the receiving side filters on and
        // reads.
        Intent intent = new Intent("com.melvivo.baimiao.share.information");
        intent.putExtra("webUrl", url);
        intent.putExtra("imageUrl", imagePath);
        intent.putExtra("shareTitle", title);
        intent.putExtra("shareDes", description);
        // shareType is one of BaseActivity's three share constants.
        intent.putExtra("shareType", shareType);
        activity.sendBroadcast(intent);
    }
}
