/*
 * Supplies one banner page: createView makes a center-cropped image view and bind loads the page's
 * URL into it with Picasso, so bind must follow createView on the same holder.
 */
package cn.elrotia.gaoshou.modules.chat.widget;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bigkoo.convenientbanner.PageHolder;
import com.squareup.picasso.Picasso;

/**
 * One banner page: an image loaded from its URL.
 */
public class BannerViewHolder implements PageHolder<String> {
    private ImageView imageView;

    @Override
    public View createView(Context context) {
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return imageView;
    }

    @Override
    public void bind(Context context, int position, String data) {
        Picasso.with(context).load(data).into(imageView);
    }
}
