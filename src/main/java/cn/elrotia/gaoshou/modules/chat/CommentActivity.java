/*
 * Collects an evaluation of another user, made of five ratings and a text comment, and submits it
 * through UserApi.addAppraisal. The scores array holds the five ratings, each starting at 5, and
 * scoreImages holds the matching images in the same index order, so the INDEX constants address
 * both. Every plus or minus click changes one entry, then setScore clamps it and redraws its
 * image. On commit the text is checked, and the scores and the ids and names of the valuator (from
 * UserPrefs) and the evaluated user (from the intent) are sent as strings. Back closes with
 * RESULT_CANCELED.
 */
package cn.elrotia.gaoshou.modules.chat;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.api.ResultCallback;
import cn.elrotia.gaoshou.api.UserApi;
import cn.elrotia.gaoshou.base.BaseActivity;
import cn.elrotia.gaoshou.session.ToastUtil;
import cn.elrotia.gaoshou.session.UserPrefs;
import cn.elrotia.gaoshou.widget.ActionBar;

/**
 * 评论
 */

public class CommentActivity extends BaseActivity implements View.OnClickListener {
    
    private static final String EXTRA_USER_ID_KEY = "userId";
    private static final String EXTRA_NICK_KEY = "nick";
    private ActionBar actionBar;
    /**
     * Upper limit on the trimmed comment length in characters; a 141-character comment is rejected
     * with a toast before any request is made.
     */
    private static final int MAX_CONTENT_LENGTH = 140;

    /**
     * Positions in both scores and scoreImages. 0 is the overall rating, and 1 to 4 match the
     * numbered controls: btnMinus1, btnAdd1 and ivScore1 use index 1, and so on up to 4.
     */
    private static final int INDEX_COMPREHENSIVE = 0;
    private static final int INDEX_DESC_CONFORM = 1;
    private static final int INDEX_TEACH_ATTITUDE = 2;
    private static final int INDEX_TEACH_QUALITY = 3;
    private static final int INDEX_ANSWER_SPEED = 4;

    /**
     * Indexed by score. setScore clamps to 1..5, so it never picks level0, and initData uses
     * level5 for the starting score of 5.
     */
    private static final int[] SCORE_DRAWABLES = new int[] {
            R.drawable.level0,
            R.drawable.level1,
            R.drawable.level2,
            R.drawable.level3,
            R.drawable.level4,
            R.drawable.level5 };

    private Button comprehensiveMinusButton;
    private Button comprehensiveAddButton;
    private ImageView comprehensiveScoreImage;

    private Button   minusButton1,  minusButton2,  minusButton3,  minusButton4;

    private Button   addButton1,    addButton2,    addButton3,    addButton4;

    private ImageView score1Image,   score2Image,   score3Image,   score4Image;

    private EditText contentEdit;
    private Button   commitButton;

    /**
     * Starts at the top value, so an untouched form submits 5 for every rating; this must stay in
     * step with the level5 images that initData sets.
     */
    private int[] scores = { 5, 5, 5, 5, 5 };
    /**
     * initData replaces this four-slot array with a five-slot one. setScore reaches index 4, so
     * rating clicks must come after initData.
     */
    private ImageView[] scoreImages = new ImageView[4];

    private int userId;
    private String nick;

    /**
     * Takes the evaluated user's int id and nick; the nick also becomes the title and the
     * evaluated name sent with the appraisal.
     */
    public static Intent newIntent(Context context, int userId, String nick) {
        Intent intent = new Intent(context, CommentActivity.class);
        intent.putExtra(EXTRA_USER_ID_KEY, userId);
        intent.putExtra(EXTRA_NICK_KEY, nick);
        return intent;
    }

    @Override
    protected void initViews() {
        actionBar = (ActionBar)findViewById(R.id.action_bar);;
        minusButton1 = (Button)findViewById(R.id.btnMinus1);
        minusButton2 = (Button)findViewById(R.id.btnMinus2);
        minusButton3 = (Button)findViewById(R.id.btnMinus3);
        minusButton4 = (Button)findViewById(R.id.btnMinus4);

        comprehensiveMinusButton = (Button)findViewById(R.id.comment_comprehensive_minus);
        comprehensiveAddButton = (Button)findViewById(R.id.comment_comprehensive_add);
        comprehensiveScoreImage = (ImageView)findViewById(R.id.comment_comprehensive_score);


        addButton1 = (Button)findViewById(R.id.btnAdd1);
        addButton2 = (Button)findViewById(R.id.btnAdd2);
        addButton3 = (Button)findViewById(R.id.btnAdd3);
        addButton4 = (Button)findViewById(R.id.btnAdd4);

        score1Image = (ImageView)findViewById(R.id.ivScore1);
        score2Image = (ImageView)findViewById(R.id.ivScore2);
        score3Image = (ImageView)findViewById(R.id.ivScore3);
        score4Image = (ImageView)findViewById(R.id.ivScore4);

        contentEdit = (EditText)findViewById(R.id.etComment);
        commitButton = (Button)findViewById(R.id.btnCommit2);
    }

    @Override
    protected void initData() {
        // All five images start at level5 to match the initial scores of 5.
        comprehensiveScoreImage.setBackgroundResource(SCORE_DRAWABLES[5]);
        score1Image.setBackgroundResource(SCORE_DRAWABLES[5]);
        score2Image.setBackgroundResource(SCORE_DRAWABLES[5]);
        score3Image.setBackgroundResource(SCORE_DRAWABLES[5]);
        score4Image.setBackgroundResource(SCORE_DRAWABLES[5]);
        scoreImages = new ImageView[] { comprehensiveScoreImage, score1Image, score2Image, score3Image, score4Image };

        Intent intent = getIntent();
        // A missing id becomes -1, which is later sent as the string "-1".
        userId = intent.getIntExtra(EXTRA_USER_ID_KEY, -1);
        nick = intent.getStringExtra(EXTRA_NICK_KEY);
        if (!TextUtils.isEmpty(nick)) {
            actionBar.setTitle("评价" + nick);
        } else {
            actionBar.setTitle(R.string.con_info_tag_appraise);
        }

    }

    @Override
    protected void initToolbar() {
      actionBar.setBackActionLayout(this);
        comprehensiveMinusButton.setOnClickListener(this);
        comprehensiveAddButton.setOnClickListener(this);
        minusButton1.setOnClickListener(this);
        minusButton2.setOnClickListener(this);
        minusButton3.setOnClickListener(this);
        minusButton4.setOnClickListener(this);
        addButton1.setOnClickListener(this);
        addButton2.setOnClickListener(this);
        addButton3.setOnClickListener(this);
        addButton4.setOnClickListener(this);
        commitButton.setOnClickListener(this);
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_comment);
    }

    @Override
    public void onClick(View view) {
        // Every click first drops the soft keyboard, so tapping a rating or commit while typing
        // closes it.
        hideKeyboard();
        switch (view.getId()) {
            case R.id.comment_comprehensive_minus:
                // The array is changed first and can leave the range for a moment, for example 1 -
                // 1 = 0. setScore then clamps and writes back, so the stored value is 1 again.
                scores[INDEX_COMPREHENSIVE] -= 1;
                setScore(INDEX_COMPREHENSIVE, scores[INDEX_COMPREHENSIVE]);
                break;

            case R.id.comment_comprehensive_add:
                scores[INDEX_COMPREHENSIVE] += 1;
                setScore(INDEX_COMPREHENSIVE, scores[INDEX_COMPREHENSIVE]);
                break;

            case R.id.btnMinus1:
                scores[INDEX_DESC_CONFORM] -= 1;
                setScore(INDEX_DESC_CONFORM, scores[INDEX_DESC_CONFORM]);
                break;

            case R.id.btnAdd1:
                scores[INDEX_DESC_CONFORM] += 1;
                setScore(INDEX_DESC_CONFORM, scores[INDEX_DESC_CONFORM]);
                break;

            case R.id.btnMinus2:
                scores[INDEX_TEACH_ATTITUDE] -= 1;
                setScore(INDEX_TEACH_ATTITUDE, scores[INDEX_TEACH_ATTITUDE]);
                break;

            case R.id.btnAdd2:
                scores[INDEX_TEACH_ATTITUDE] += 1;
                setScore(INDEX_TEACH_ATTITUDE, scores[INDEX_TEACH_ATTITUDE]);
                break;

            case R.id.btnMinus3:
                scores[INDEX_TEACH_QUALITY] -= 1;
                setScore(INDEX_TEACH_QUALITY, scores[INDEX_TEACH_QUALITY]);
                break;

            case R.id.btnAdd3:
                scores[INDEX_TEACH_QUALITY] += 1;
                setScore(INDEX_TEACH_QUALITY, scores[INDEX_TEACH_QUALITY]);
                break;

            case R.id.btnMinus4:
                scores[INDEX_ANSWER_SPEED] -= 1;
                setScore(INDEX_ANSWER_SPEED, scores[INDEX_ANSWER_SPEED]);
                break;

            case R.id.btnAdd4:
                scores[INDEX_ANSWER_SPEED] += 1;
                setScore(INDEX_ANSWER_SPEED, scores[INDEX_ANSWER_SPEED]);
                break;

            case R.id.btnCommit2:
                // The text is trimmed before the checks, so whitespace alone counts as empty, and
                // surrounding spaces neither count toward the 140 limit nor get sent.
                String content = contentEdit.getText().toString().trim();
                if (TextUtils.isEmpty(content)) {
                    ToastUtil.showToastRes(this, R.string.comment_activity_write_contents_carefully);
                    return;
                }
                if (content.length() > MAX_CONTENT_LENGTH) {
                    ToastUtil.showLongToast(this, "评论内容过长，请重新编辑。");
                    return;
                }

                // Scores are sent as decimal strings; for example, 4 becomes "4".
                String comprehensive = String.valueOf(scores[INDEX_COMPREHENSIVE]);
                String descConform = String.valueOf(scores[INDEX_DESC_CONFORM]);
                String teachAttitude = String.valueOf(scores[INDEX_TEACH_ATTITUDE]);
                String teachQuality = String.valueOf(scores[INDEX_TEACH_QUALITY]);
                String answerSpeed = String.valueOf(scores[INDEX_ANSWER_SPEED]);
                UserPrefs userPrefs = UserPrefs.getInstance();
                int valuatorIdNumber = userPrefs.getUserId();
                String valuatorId = String.valueOf(valuatorIdNumber);
                String valuatorName = userPrefs.getUsername();
                String valuatorNick = userPrefs.getNick();
                // The evaluated user's id and name come from the launching intent, so a missing
                // nick passes null as beEvaluatorName.
                String beEvaluatorId = String.valueOf(userId);
                String beEvaluatorName = nick;
                UserApi.addAppraisal(comprehensive, descConform, teachAttitude, teachQuality, answerSpeed,
                        content, valuatorId, valuatorName, beEvaluatorId, beEvaluatorName, new ResultCallback<Boolean>() {

                    // Only a stored comment (true) returns RESULT_OK to the caller and closes.
                    @Override
                    public void onResult(Boolean result) {
                        if (result) {
                            setResult(RESULT_OK);
                            finish();
                        }
                    }

                    @Override
                    public void handleEvent(int event, int code, String msg) {
                        super.handleEvent(event, code, msg);
                        // -1 marks the start of submission. -2 leaves the form open after the
                        // failure toast. -3 comes with every server answer, rejected ones too.
                        switch (event) {
                            case -1:
                                showProgress(R.string.submit_comment);
                                break;
                            case -2:
                                dismissProgress();
                                ToastUtil.showLongToastRes(CommentActivity.this, R.string.submit_comment_fail);
                                break;
                            default:
                                dismissProgress();
                                break;
                        }
                    }

                });
                break;

            case R.id.action_bar_back_action_layout:
                // Back reports RESULT_CANCELED so the caller can tell it apart from a submitted
                // comment.
                setResult(RESULT_CANCELED);
                finish();
                break;
        }

    }

    /**
     * Hides the soft keyboard using the focused view's window token; with nothing focused there is
     * no token to use, so it does nothing.
     */
    private void hideKeyboard() {
        View focus = getCurrentFocus();
        if (focus != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Clamps score into 1..5, draws the matching level image on scoreImages[index] and stores the
     * clamped value, so afterwards scores holds nothing outside that range. Example: 5 + 1 = 6 is
     * drawn as level5 and stored as 5.
     */
    public void setScore(int index, int score) {
        if (score < 1) {
            score = 1;
        }
        if (score > 5) {
            score = 5;
        }
        scoreImages[index].setBackgroundResource(SCORE_DRAWABLES[score]);
        scores[index] = score;
    }
}
