/*
 * Custom title bar with a left slot, a centre title and a right slot, each filled from child views
 * that onFinishInflate looks up by id. The left slot shows one of three controls: a back layout
 * holding a text, an image, or a cancel text. The right slot shows one of two: an image or an OK
 * text. Each setter for a slot installs its click listener, makes its own view VISIBLE and sets
 * the others in that slot to GONE. Getters hand out the child views for further styling.
 */
package cn.elrotia.gaoshou.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.elrotia.gaoshou.R;

/**
 * 统一自定义actionbar
 */
public class ActionBar extends RelativeLayout {

    /**
     * Container of the back control; clicks set through setBackActionLayout go to this layout, not
     * to the inner backAction text.
     */
    private LinearLayout backActionLayout;
    private TextView backAction;
    private ImageView leftAction;

    private TextView title;

    private ImageView rightAction;
    private TextView cancelAction;
    private TextView okAction;

    public ActionBar(Context context) {
        super(context);
    }

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActionBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children exist only once inflation has finished, so the fields stay null until here and
        // any setter called earlier would throw.
        initViews();
    }

    /**
     * Each lookup returns null if the inflated layout lacks that id, so the layout must supply all
     * seven ids for the setters below to work.
     */
    public void initViews() {
        backActionLayout = (LinearLayout) findViewById(R.id.action_bar_back_action_layout);

        backAction = (TextView) findViewById(R.id.action_bar_back_action);

        leftAction = (ImageView) findViewById(R.id.action_bar_left_action);

        title = (TextView) findViewById(R.id.action_bar_title);

        rightAction = (ImageView) findViewById(R.id.action_bar_right_action);

        cancelAction = (TextView) findViewById(R.id.action_bar_cancel_action);
        okAction = (TextView) findViewById(R.id.action_bar_ok_action);
    }
    /**
     * Keeps whatever image the layout or an earlier setLeftActionImage gave the left image; only
     * the listener and visibility change.
     */
    public void setLeftAction(OnClickListener l) {
        leftAction.setOnClickListener(l);
        backActionLayout.setVisibility(GONE);
        cancelAction.setVisibility(GONE);
        leftAction.setVisibility(VISIBLE);
    }

    public void setLeftActionImage(int id,OnClickListener l) {
        leftAction.setImageResource(id);
        leftAction.setOnClickListener(l);
        backActionLayout.setVisibility(GONE);
        cancelAction.setVisibility(GONE);
        leftAction.setVisibility(VISIBLE);
    }

    public ImageView getLeftAction() {
        return leftAction;
    }

    public void setBackActionLayout(OnClickListener l) {
        backActionLayout.setOnClickListener(l);
        backActionLayout.setVisibility(VISIBLE);
        leftAction.setVisibility(GONE);
        cancelAction.setVisibility(GONE);
    }

    public View getBackActionLayout() {
        return backActionLayout;
    }

    public TextView getBackAction() {
        return backAction;
    }

    public void setBackActionText(String action,OnClickListener l){
        backAction.setText(action);
        // Sets the text first, then calls the shared setter, which shows the back layout and hides
        // the image and cancel controls.
        setBackActionLayout(l);
    }

    public void setBackActionText(int action,OnClickListener l){
        backAction.setText(action);
        setBackActionLayout(l);
    }


    public void setCancelAction(OnClickListener l) {
        cancelAction.setOnClickListener(l);
        cancelAction.setVisibility(VISIBLE);
        leftAction.setVisibility(GONE);
        backActionLayout.setVisibility(GONE);
    }

    public void setCancelActionText(String action,OnClickListener l){
        cancelAction.setText(action);
        setCancelAction(l);
    }

    public void setCancelActionText(int action,OnClickListener l){
        cancelAction.setText(action);
        setCancelAction(l);
    }

    public TextView getCancelAction() {
        return cancelAction;
    }

    public void setTitle(int title) {
        this.title.setText(title);
    }
    public void setTitle(CharSequence title) {
        this.title.setText(title);
    }
    /**
     * The right image and the OK text share the right slot, so showing one hides the other;
     * setOKAction does the reverse.
     */
    public void setRightAction(OnClickListener l) {
        rightAction.setOnClickListener(l);
        rightAction.setVisibility(VISIBLE);
        okAction.setVisibility(GONE);
    }
    
    public void setRightActionImage(int id,OnClickListener l){
        rightAction.setImageResource(id);
        rightAction.setOnClickListener(l);
        rightAction.setVisibility(VISIBLE);
        okAction.setVisibility(GONE);
    }
    
    public ImageView getRightAction() {
        return rightAction;
    }

    public void setOKAction(OnClickListener l) {
        okAction.setOnClickListener(l);
        okAction.setVisibility(VISIBLE);
        rightAction.setVisibility(GONE);
    }

    public TextView getOKAction(){
        return okAction;
    }
}
