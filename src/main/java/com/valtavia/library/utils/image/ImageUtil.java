package com.valtavia.library.utils.image;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

/** Loads image urls into ImageViews with Glide. A null Context falls back to the view's own. */
public class ImageUtil {
    private static final ImageUtil INSTANCE = new ImageUtil();

    public static ImageUtil getInstance() {
        return INSTANCE;
    }

    private RequestBuilder<Drawable> load(Context context, ImageView view, String url) {
        return (context != null ? Glide.with(context) : Glide.with(view)).load(url);
    }

    public void loadImage(Context context, ImageView view, String url) {
        load(context, view, url).into(view);
    }

    /** placeholderRes shows while loading and when the load fails. */
    public void loadImage(Context context, ImageView view, String url, int placeholderRes) {
        load(context, view, url).placeholder(placeholderRes).error(placeholderRes).into(view);
    }

    public void loadCircleImage(Context context, ImageView view, String url, int placeholderRes) {
        load(context, view, url).transform(new CircleCrop()).placeholder(placeholderRes).error(placeholderRes).into(view);
    }

    /** Centre-cropped, corners rounded by radius px; radius 0 leaves square corners. */
    public void loadCustRoundCircleImage(Context context, ImageView view, String url, int radius) {
        RequestBuilder<Drawable> b = load(context, view, url);
        (radius > 0 ? b.transform(new CenterCrop(), new RoundedCorners(radius)) : b.transform(new CenterCrop())).into(view);
    }
}
