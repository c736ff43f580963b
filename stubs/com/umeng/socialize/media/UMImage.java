// Stand-in for Umeng social's UMImage (com.umeng.socialize.media): an image by URL or path.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage extends BaseImage {
    public UMImage(Context context, String url) {
        super(url);
    }
}
