/*
 * EditText whose text the user cannot edit by default, because getDefaultEditable reports false,
 * while the view keeps EditText's appearance.
 */
package cn.elrotia.gaoshou.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class ReadOnlyEditText extends EditText {

    private int maxLength = -1;
    private Context context;

    public ReadOnlyEditText(Context context) {
        super(context);
        this.context = context;
    }

    public ReadOnlyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public ReadOnlyEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    /**
     * Overrides EditText's true, so TextView treats the text as not editable by default.
     */
    @Override
    protected boolean getDefaultEditable() {
        return false;
    }

}
