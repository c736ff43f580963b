/*
 * Settings-style row with a key label, an arrow icon and, on the other side, either an image or a
 * value text. Child views are found by id once inflation finishes. The image and value setters
 * each show their own view and hide the other, so the last call decides which one appears.
 * setEnabled and setClickable both pass their flag to every child and show the arrow only when
 * that flag is true.
 */
package cn.elrotia.gaoshou.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.session.UserManager;

public class RightArrowItem extends RelativeLayout {
    private ImageView image;
    private TextView valueView;
    private TextView keyView;
    private ImageView arrowIcon;


    public RightArrowItem(Context context) {
        super(context);
    }

    public RightArrowItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only rows inflated from XML reach this; a row built with the one-argument constructor
        // keeps null fields until initViews is called.
        initViews();
    }

    public void initViews() {
        image = (ImageView) findViewById(R.id.right_arrow_item_img);
        valueView = (TextView) findViewById(R.id.right_arrow_item_value);
        keyView = (TextView) findViewById(R.id.right_arrow_item_key);
        arrowIcon = (ImageView) findViewById(R.id.right_arrow_ic);
    }

    public void setImageUrl(String url, int  resId) {
        image.setVisibility(VISIBLE);
        valueView.setVisibility(GONE);
        // Image loading is handed to UserManager together with the fallback resource id; unlike
        // setImage, this does not set a click listener.
        UserManager.getInstance().loadAvatarWithDefault(url,image,resId);
    }

    public void setImage(int id) {
        image.setImageResource(id);
        valueView.setVisibility(GONE);
        image.setVisibility(VISIBLE);
    }

    public void setImage(int id, OnClickListener l) {
        setImage(id);
        image.setOnClickListener(l);
    }

    public void setImage(Bitmap bitmap) {
        image.setImageBitmap(bitmap);
        valueView.setVisibility(GONE);
        image.setVisibility(VISIBLE);
    }

    /**
     * The listener is set before the bitmap, the reverse of the resource overload; the result is
     * the same.
     */
    public void setImage(Bitmap bitmap, OnClickListener l) {
        image.setOnClickListener(l);
        setImage(bitmap);
    }

    public ImageView getImage() {
        return image;
    }

    public void setKey(int title) {
        this.keyView.setText(title);
    }

    public void setKey(CharSequence title) {
        this.keyView.setText(title);
    }

    public TextView getKeyView() {
        return this.keyView;
    }

    public CharSequence getKey() {
        return this.keyView.getText();
    }

    public void setValue(int title) {
        this.valueView.setText(title);
        image.setVisibility(GONE);
        valueView.setVisibility(VISIBLE);
    }

    public void setValue(CharSequence title) {
        this.valueView.setText(title);
        image.setVisibility(GONE);
        valueView.setVisibility(VISIBLE);
    }

    public TextView getValueView() {
        return valueView;
    }

    public CharSequence getValue() {
        return this.valueView.getText();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        image.setEnabled(enabled);
        valueView.setEnabled(enabled);
        keyView.setEnabled(enabled);
        arrowIcon.setEnabled(enabled);
        // setClickable drives the same arrow visibility, so after setEnabled(false) a later
        // setClickable(true) shows the arrow again.
        if (enabled) {
            arrowIcon.setVisibility(VISIBLE);
        } else {
            arrowIcon.setVisibility(GONE);
        }

    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        image.setClickable(clickable);
        valueView.setClickable(clickable);
        keyView.setClickable(clickable);
        arrowIcon.setClickable(clickable);
        if (clickable) {
            arrowIcon.setVisibility(VISIBLE);
        } else {
            arrowIcon.setVisibility(GONE);
        }
    }
}
