package unnamed;

/**
 * The text of a watermark and how it is drawn: position of the first line as a fraction of the
 * image (0.5, 0.5 is the centre), colour, alpha (0-255), rotation in degrees and text size in sp
 * as the text would appear on a 360 dp wide screen showing the whole image.
 * Setters return this so they can be chained.
 */
public class WatermarkText {

    private final String text;
    private double horizontalRatio = 0.5;
    private double verticalRatio = 0.5;
    private int textColor = 0xFF000000;
    private int alpha = 255;
    private double rotation = 0;
    private double textSize = 20;

    public WatermarkText(String text) {
        this.text = text;
    }

    public WatermarkText setHorizontalRatio(double horizontalRatio) {
        this.horizontalRatio = horizontalRatio;
        return this;
    }

    public WatermarkText setVerticalRatio(double verticalRatio) {
        this.verticalRatio = verticalRatio;
        return this;
    }

    public WatermarkText setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    public WatermarkText setAlpha(int alpha) {
        this.alpha = alpha;
        return this;
    }

    public WatermarkText setRotation(double rotation) {
        this.rotation = rotation;
        return this;
    }

    public WatermarkText setTextSize(double textSize) {
        this.textSize = textSize;
        return this;
    }

    public String getText() {
        return text;
    }

    public double getHorizontalRatio() {
        return horizontalRatio;
    }

    public double getVerticalRatio() {
        return verticalRatio;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getAlpha() {
        return alpha;
    }

    public double getRotation() {
        return rotation;
    }

    public double getTextSize() {
        return textSize;
    }
}
