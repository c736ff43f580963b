// Stand-in for ConvenientBanner's page holder (com.bigkoo.convenientbanner): makes a page's view and shows one
// item of the banner's list in it.
package com.bigkoo.convenientbanner;

import android.content.Context;
import android.view.View;

public interface PageHolder<T> {
    View createView(Context context);

    void bind(Context context, int position, T data);
}
