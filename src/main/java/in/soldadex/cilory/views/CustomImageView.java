/*
 * An AppCompatImageView subclass that adds no behaviour. Its two constructors allow creation from
 * code and inflation from XML.
 */
package in.soldadex.cilory.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The ImageView that shows a home banner slide.
 */
public class CustomImageView extends AppCompatImageView {

    public CustomImageView(Context context) {
        super(context);
    }

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
