/*
 * Drawable that paints an action bar container's background by delegating to drawables held in the
 * container's fields. When the container's h flag is set, only g is drawn and outlined; otherwise
 * e is drawn, then f on top of it when i is set.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.ActionBarContainer;

public class ActionBarBackgroundDrawable extends Drawable {
    public final ActionBarContainer container;

    public ActionBarBackgroundDrawable(ActionBarContainer container) {
        this.container = container;
    }

    @Override
    public void draw(Canvas canvas) {
        if (this.container.h) {
            if (this.container.g != null) {
                this.container.g.draw(canvas);
                return;
            }
            return;
        }
        if (this.container.e != null) {
            this.container.e.draw(canvas);
        }
        // f is drawn after e so it lands on top, and only when f is non-null and i is set.
        if (this.container.f != null && this.container.i) {
            this.container.f.draw(canvas);
        }
    }

    @Override
    @RequiresApi(21)
    public void getOutline(@NonNull Outline outline) {
        if (container.h) {
            if (container.g != null) {
                container.g.getOutline(outline);
                return;
            }
            return;
        }
        // In this branch only e supplies the outline; f never affects it.
        if (container.e != null) {
            this.container.e.getOutline(outline);
        }
    }

    /**
     * Alpha and color filter are ignored, so the delegated drawables keep their own.
     */
    @Override
    public void setAlpha(int i) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return 0;
    }
}
