/*
 * Animatable float property that stores its value in a ViewGroup tag and copies it to each current
 * child's alpha. get reads only the tag and reports 1 when no tag is set.
 */
package unnamed;

import android.util.Property;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.google.android.material.R;

/**
 * A {@link android.util.Property} for animating the alpha of all the children.
 */
public class ChildrenAlphaProperty extends Property<ViewGroup, Float> {

    public static final Property<ViewGroup, Float> CHILDREN_ALPHA =
            new ChildrenAlphaProperty("childrenAlpha");

    public ChildrenAlphaProperty(String name) {
        super(Float.class, name);
    }

    @NonNull
    @Override
    public Float get(@NonNull ViewGroup object) {
        Float value = (Float) object.getTag(R.id.mtrl_internal_children_alpha_tag);

        if (value != null) {
            return value;
        }

        // No tag means set was never called on this group, so the group is reported as fully
        // opaque.
        return 1f;
    }

    @Override
    public void set(@NonNull ViewGroup object, @NonNull Float value) {
        float alpha = value;
        object.setTag(R.id.mtrl_internal_children_alpha_tag, alpha);

        int childCount = object.getChildCount();

        // Only children present at this call are updated, so children added later keep their own
        // alpha.
        for (int i = 0; i < childCount; i++) {
            View child = object.getChildAt(i);
            child.setAlpha(alpha);
        }
    }
}
