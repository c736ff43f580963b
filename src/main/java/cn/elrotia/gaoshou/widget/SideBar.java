/*
 * Vertical index strip that draws the 26 letters A to Z and "#" in equal-height slots and reports
 * which one a finger is on. onLayout divides the height among the slots and sizes the font, and
 * onDraw centres each letter in its slot. Touch events map the y position to a slot and call
 * OnSelectListener: down and move report a selection while x is positive, and up and cancel report
 * a release.
 */
package cn.elrotia.gaoshou.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.elrotia.gaoshou.R;

/**
 * 右侧索引列表
 */
public class SideBar extends View {
    /**
     * The order fixes the slot index: slot i is drawn and hit-tested as LETTERS[i].
     */
    private static final String[] LETTERS = new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
            "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X",
            "Y", "Z","#"};
    private int width;
    private int height;
    private float itemHeight;
    private Paint paint;
    private Rect textBounds;
    private float touchY;
    private float touchX;


    private OnSelectListener listener;

    public SideBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint(context);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    public SideBar(Context context) {
        super(context);
        initPaint(context);
    }

    private void initPaint(Context context) {
        textBounds = new Rect();
        paint = new TextPaint();
        paint.setColor(getResources().getColor(R.color.primary_blue_500_87));
        paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            width = getMeasuredWidth();
            height = getMeasuredHeight();
            // Recomputed only when the bounds change. Example: height 540 gives itemHeight 540 /
            // 27 = 20; with width 30 the font size is min(30, 20) * 0.75 = 15.
            itemHeight = 1.0f * height / LETTERS.length;
            int fontSize =(int)( (width > itemHeight ? itemHeight : width) * 0.75f);
            paint.setTextSize(fontSize);
        }
    }

    private void drawLetters(Canvas canvas) {
        for(int i=0; i< LETTERS.length; i++) {
            String letter = LETTERS[i];
            paint.getTextBounds(letter, 0, letter.length(), textBounds);
            // x centres the glyph bounds horizontally, and y places the baseline so the bounds sit
            // centred in slot i. Example: itemHeight 20, bounds height 12 and i = 0 give y = (20 +
            // 12) / 2 = 16.
            canvas.drawText(letter,
                    (width - textBounds.width()) / 2.0f,itemHeight * i + (itemHeight + textBounds.height()) / 2.0f,
                    paint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawLetters(canvas);
    }
    private String getTouchedLetter(){
        // Example with itemHeight 20: y 45 gives slot 2, "C", and y past the last slot gives null,
        // which listeners receive as it is. Because the cast truncates toward zero, a y slightly
        // above the top, such as -5, still gives slot 0.
        int position = (int)(touchY / itemHeight);
        if (position >= 0 && position < LETTERS.length) {
            return LETTERS[position];
        }
        return null;
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean eventResult =true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                touchX = event.getX();
                touchY = event.getY();
                // An x above zero selects, and an x below zero, left of the view, reports a
                // release instead; at exactly zero neither call fires.
                if (listener != null && touchX>0) {
                    listener.onLetterSelected(getTouchedLetter());
                }
                if (listener != null&&touchX<0) {
                    listener.onLetterReleased(getTouchedLetter());
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Only y is updated here, so the released letter comes from where the finger
                // lifted, whatever its x.
                touchY = event.getY();
                if (listener != null) {
                    listener.onLetterReleased(getTouchedLetter());
                }
                break;
            default:
                // DOWN, MOVE, UP and CANCEL are always consumed. Other actions go to View's
                // default handling.
                eventResult = super.onTouchEvent(event);
                break;
        }
        return eventResult;
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }

    public interface OnSelectListener {
        void onLetterSelected(String letter);
        void onLetterReleased(String letter);
    }
}
