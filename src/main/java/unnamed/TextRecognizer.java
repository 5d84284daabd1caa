/*
 * Recognizes text in images with the ML Kit text analyzer in three ways. analyseFile decodes a
 * file and returns blocks from a local analyzer made for the given language, and analyseRemote
 * sends the image to the remote analyzer and hands the blocks to the listener later.
 * detectTextLayout runs the shared analyzer field on a bitmap and checks which image edges the
 * recognized lines reach. One instance is shared through getInstance, and release stops the shared
 * analyzer, which detectTextLayout rebuilds on its next call.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.util.Log;
import android.util.SparseArray;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.mlsdk.MLAnalyzerFactory;
import com.huawei.hms.mlsdk.common.MLApplication;
import com.huawei.hms.mlsdk.common.MLException;
import com.huawei.hms.mlsdk.common.MLFrame;
import com.huawei.hms.mlsdk.text.MLRemoteTextSetting;
import com.huawei.hms.mlsdk.text.MLText;
import com.huawei.hms.mlsdk.text.MLTextAnalyzer;

import java.io.IOException;
import java.util.List;

public class TextRecognizer {

    @SuppressLint("StaticFieldLeak")
    public static volatile TextRecognizer instance;                                                     // single instance
    public Context context;                                                                             // for analyzer
    /**
     * Shared analyzer used only by detectTextLayout; the other methods build and stop their own.
     */
    public MLTextAnalyzer analyzer;                                                                     // analyze the photo
    public TextCallback listener;                                                                       // public result

    public TextRecognizer(Context context) {
        this.context = context;
    }

    private void initAnalyzer() {
        MLTextAnalyzer.Factory factory = new MLTextAnalyzer.Factory(context);
        analyzer = factory.create();
    }

    // single instance
    public static TextRecognizer getInstance(Context context) {
        // Double-checked locking: the volatile field makes the constructed object visible to other
        // threads, and the lock stops two threads from creating two instances. A context passed on
        // later calls is ignored.
        if (instance == null) {
            synchronized (TextRecognizer.class) {
                if (instance == null) {
                    instance = new TextRecognizer(context);
                }
            }
        }
        return instance;
    }

    public void setListener(TextCallback listener) {
        this.listener = listener;
    }

    // interface
    public interface TextCallback{
        /**
         * analyseRemote passes null when the image cannot be decoded or recognition fails;
         * otherwise block i of the returned list sits under key i.
         */
        void onTextResult(SparseArray<MLText.Block> result);
    }

    // release resources
    public void release() {
        // Only the shared field is stopped here; clearing it makes detectTextLayout call
        // initAnalyzer again.
        if (null != analyzer) {
            try {
                analyzer.stop();
            } catch (IOException e) {
                e.printStackTrace();
            }
            analyzer = null;
        }
    }

    // -------------------------------------------------  Cihaza Gömülü ------------------------------------------------------
    public SparseArray<MLText.Block> analyseFile(String imagePath, String textLanguage ) {
        SparseArray<MLText.Block> blocks;
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        // A missing or undecodable file yields null without building an analyzer.
        if (bitmap == null) {
            return null;
        }

        MLTextAnalyzer.Factory factory = new MLTextAnalyzer.Factory(context);
        // This local analyzer shadows the field, so the shared one is untouched; it is stopped
        // once analyseFrame has returned its blocks.
        MLTextAnalyzer analyzer = factory.setLanguage(textLanguage).create();

        MLFrame frame = new MLFrame.Creator().setBitmap(bitmap).create();

        blocks = analyzer.analyseFrame(frame);
        try {
            analyzer.stop();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Deallocate bitmap
        bitmap.recycle();

        return blocks;
    }


    // -------------------------------------------------  Ustden Gidilen ---------------------------------------------------
    public void analyseRemote(String imagePath) {
        // final because both callbacks recycle it after the task ends.
        final Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        if (bitmap == null) {
            // A decode failure reaches the listener as null, the same as a recognition failure,
            // and no request is sent.
            if (listener != null) {
                listener.onTextResult(null);
            }
            return;
        }
        MLApplication.getInstance().setApiKey("");

        MLRemoteTextSetting setting = new MLRemoteTextSetting.Factory()
                .setTextDensityScene(2)
                .setBorderType("NGON")
                .create();
        final MLTextAnalyzer analyzer = MLAnalyzerFactory.getInstance().getRemoteTextAnalyzer(setting);

        MLFrame frame = new MLFrame.Creator().setBitmap(bitmap).create();
        // The task runs asynchronously, so this method returns before either callback; the bitmap
        // and analyzer are released inside whichever callback fires.
        Task<MLText> task = analyzer.asyncAnalyseFrame(frame);
        task.addOnSuccessListener(new OnSuccessListener<MLText>() {
            @Override
            public void onSuccess(MLText mlText) {
                if (listener != null) {
                    List<MLText.Block> block = mlText.getBlocks();
                    SparseArray<MLText.Block> blocks = new SparseArray<>();
                    // Keys follow list order, so three blocks land under 0, 1 and 2, matching the
                    // type analyseFile returns.
                    for (int i = 0; i < block.size(); i++) {
                        blocks.put(i,block.get(i));
                    }
                    listener.onTextResult(blocks);
                }

                // Cleanup runs even when no listener is set.
                bitmap.recycle();
                try {
                    analyzer.stop();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // The try keeps an exception thrown by the listener from skipping the recycle and
                // stop below; failures other than MLException are not logged but are still
                // reported as null.
                try {
                    if (e instanceof MLException) {
                        MLException mlException = (MLException) e;
                        String errorMessage = "errorMessage : " + mlException.getErrCode() + " : " + mlException.getMessage();
                        Log.i("hwDetec", errorMessage);
                    }

                    if (listener != null) {
                        listener.onTextResult(null);
                    }
                } catch (Exception error) {
                    // ignored
                }
                bitmap.recycle();
                try {
                    analyzer.stop();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    // -------------------------------------------------  TALKBACK AY ---------------------------------------------------
    // Checks which image borders the recognized text lines reach. Returns "" when the text touches three or more
    // borders, exactly two opposite borders or exactly one border, otherwise null.
    public String detectTextLayout(Bitmap bitmap, int rotationDegree) {
        // Stays null on every early exit and becomes "" only when a border case matches.
        String translation = null;
        if(bitmap == null) return translation;
        if(analyzer == null) initAnalyzer();

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // landscape frame: rotate to portrait and scale
        if((rotationDegree == 0 || rotationDegree == 180) && width > height){
            Matrix matrix = new Matrix();
            matrix.setRotate(90, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
            float scaleFactor = (float) 800 / height;
            matrix.preScale(scaleFactor, scaleFactor);
            try {
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                width = bitmap.getWidth();
                height = bitmap.getHeight();
            }catch (OutOfMemoryError ex) {
                // keep the original bitmap
            }
        }

        MLFrame frame = new MLFrame.Creator().setBitmap(bitmap).create();
        SparseArray<MLText.Block> mlText = analyzer.analyseFrame(frame);
        // When no new bitmap was made, this recycles the caller's bitmap, so the caller must not
        // draw it afterwards; width and height were already read.
        bitmap.recycle();

        if(mlText.size() == 0) return translation;

        // talkback fields
        boolean top,bottom,right,left = false;
        // Each bound starts at the far side of the image so the first vertex replaces it; after
        // the loops they hold the min and max over all line corners.
        int topCoordinate = height, bottomCoordinate = 0, rightCoordinate = 0, leftCoordinate = width;

        MLText.Block block;
        MLText.TextLine textLine;

        // bounding box of all text lines
        for(int blockIndex = 0; blockIndex < mlText.size(); blockIndex++ ){
            block = mlText.valueAt(blockIndex); //texts by block
            List<MLText.TextLine> textLines = block.getContents(); //texts by lines

            for(int lineIndex = 0; lineIndex < textLines.size(); lineIndex++){
                textLine = textLines.get(lineIndex);
                // Indexes 0 to 3 are read directly, so each line needs four vertexes in this
                // order.
                Point[] vertexList = textLine.getVertexes(); // [0]:LeftTop [1]: RightTop [2]: RightBottom [3]: LeftBottom

                if(topCoordinate > vertexList[0].y) topCoordinate = vertexList[0].y;                // leftTop.y
                if(topCoordinate > vertexList[1].y) topCoordinate = vertexList[1].y;                // rightTop.y
                if(bottomCoordinate < vertexList[2].y) bottomCoordinate = vertexList[2].y;          // rightBottom.y
                if(bottomCoordinate < vertexList[3].y) bottomCoordinate = vertexList[3].y;          // leftBottom.y

                if(leftCoordinate > vertexList[0].x) leftCoordinate = vertexList[0].x;              // leftTop.x
                if(leftCoordinate > vertexList[3].x) leftCoordinate = vertexList[3].x;              // leftBottom.x
                if(rightCoordinate < vertexList[1].x) rightCoordinate = vertexList[1].x;            // rightTop.x
                if(rightCoordinate < vertexList[2].x) rightCoordinate = vertexList[2].x;            // rightBottom.x
            }
        }
        // The threshold is five percent of each side, rounded. For 800 x 1067 that gives 40 and
        // 53, so text counts as touching the right edge past x 760 and the bottom past y 1014.
        int threshold_x = Math.round((width * 1f / 20f));                // border threshold
        int threshold_y = Math.round((height * 1f / 20f));               // border threshold

        right = rightCoordinate > (width - threshold_x);
        left = leftCoordinate < (threshold_x);
        top = topCoordinate < threshold_y;
        bottom = bottomCoordinate > (height - threshold_y);

        // Three-edge cases are tested before the opposite pairs, since top && bottom alone would
        // also match top, bottom and right. The single-edge cases require the other three flags to
        // be false, so adjacent pairs such as top and right skip every branch.
        if (top && bottom && right && left) Log.i("talkback", "");
        else if (top && bottom && right) Log.i("talkback", "");
        else if (top && bottom && left) Log.i("talkback", "");
        else if (top && right && left) Log.i("talkback", "");
        else if (bottom && right && left) Log.i("talkback", "");
        else if (top && bottom) Log.i("talkback", "");
        else if (right && left) Log.i("talkback", "");
        else if (top && !bottom && !right && !left) Log.i("talkback", "");
        else if (bottom && !top && !right && !left) Log.i("talkback", "");
        else if (right && !top && !bottom && !left) Log.i("talkback", "");
        else if (left && !top && !bottom && !right) Log.i("talkback", "");
        else return translation; // no border, or two neighbouring borders

        // Every matched branch only logs, so the caller gets the same "" whichever edges matched.
        translation = "";
        return translation;
    }
}
