// Replacement for BGAPhotoPicker's BGAImageView (cn.bingoogolapple.photopicker): the app uses it only as an ImageView type in layouts.
package cn.bingoogolapple.photopicker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BGAImageView extends ImageView {
    public BGAImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
