/*
 * Builds the "mine" tab: a header with the signed-in user's avatar, nick and sex, a card for a
 * student's bound assistant, and a segmented switch between favorite lists (students, counselors,
 * info items, books). onCreateView finds the views, and it shows a blocking overlay for guests and
 * for users without a positive id. onShown picks the visible and checked segments by role and then
 * installs the listeners. onRefresh and the segment listener both send the checked segment to a
 * show/load pair: each show method binds an adapter built over one of the shared list fields, and
 * each load method refills that same list in place. Books and their chapter lists are parallel
 * lists indexed by group position.
 */
package cn.elrotia.gaoshou.modules.mine;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.api.FavoriteApi;
import cn.elrotia.gaoshou.api.ResultCallback;
import cn.elrotia.gaoshou.api.UserApi;
import cn.elrotia.gaoshou.base.BaseFragment;
import cn.elrotia.gaoshou.base.BaseWebActivity;
import cn.elrotia.gaoshou.model.JobUser;
import cn.elrotia.gaoshou.model.TutorDetail;
import cn.elrotia.gaoshou.model.TutorProfile;
import cn.elrotia.gaoshou.modules.book.Book;
import cn.elrotia.gaoshou.modules.book.BookAdapter;
import cn.elrotia.gaoshou.modules.book.BookApi;
import cn.elrotia.gaoshou.modules.book.Chapter;
import cn.elrotia.gaoshou.modules.chat.ChatActivity;
import cn.elrotia.gaoshou.modules.chat.CounselorInfoActivity;
import cn.elrotia.gaoshou.modules.chat.StudentInfoActivity;
import cn.elrotia.gaoshou.modules.info.InfoAdapter;
import cn.elrotia.gaoshou.modules.info.InfoItem;
import cn.elrotia.gaoshou.modules.login.GuideActivity;
import cn.elrotia.gaoshou.session.UserManager;
import cn.elrotia.gaoshou.session.UserPrefs;
import cn.elrotia.gaoshou.widget.ActionBar;
import cn.elrotia.gaoshou.widget.CommonDialog;

import com.umeng.analytics.MobclickAgent;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 我的->收藏、用户信息、设置相关.
 */
public class MineFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Preferences singleton, taken once in the constructor and read for role, guest state, ids and
     * profile fields.
     */
    private UserPrefs session;
    private CounselorAdapter counselorAdapter;
    private StudentAdapter studentAdapter;
    private InfoAdapter infoAdapter;
    private BookAdapter bookAdapter;

    /**
     * The adapters are built over these exact list objects, so loaders must clear and refill them
     * in place; assigning a new list would leave the adapters showing the old one.
     */
    private List<TutorProfile> students = new ArrayList<>();
    private List<TutorDetail> counselors = new ArrayList<>();
    private List<InfoItem> infos = new ArrayList<>();
    private List<Book> books = new ArrayList<>();
    /**
     * Holds one chapter list per entry of books, at the same index; loadBooks adds an empty list
     * for each book and the group click listener fills it on demand.
     */
    private ArrayList<List<Chapter>> chapterLists = new ArrayList<>();

    private ListView collectList;
    private ExpandableListView bookList;
    private ActionBar actionBar;
    private View headerView;
    private ImageView photoImage;

    private TextView nameText;
    private TextView sexText;
    private RelativeLayout bindLayout;
    private ImageView assistantAvatar;
    private TextView assistantNick;

    private SegmentedGroup segmentedGroup;
    private RadioButton studentsRadio;
    private RadioButton counselorsRadio;
    private RadioButton infoRadio;
    private LinearLayout unAllowLayout;
    private TextView unAllowText;

    private View rootView;
    /**
     * Bound assistant's chat id and user id, set only for students in onCreateView; chatId gates
     * the assistant card's click.
     */
    private String chatId;
    private String userId;
    /**
     * Built lazily on the first prompt and reused afterwards.
     */
    private CommonDialog loginDialog;
    private TextView collegeText;
    private TextView codeText;

    public MineFragment() {
        session = UserPrefs.getInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(MineFragment.class.getName());
        updateUserInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(MineFragment.class.getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_mine, container, false);

        actionBar = (ActionBar) rootView.findViewById(R.id.action_bar);
        actionBar.setTitle(R.string.mine);
        actionBar.setRightActionImage(R.drawable.settings_ic, this);

        headerView = rootView.findViewById(R.id.mine_header);
        headerView.setOnClickListener(this);
        photoImage = (ImageView) rootView.findViewById(R.id.iv_photo);
        nameText = (TextView) rootView.findViewById(R.id.tv_techName);
        sexText = (TextView) rootView.findViewById(R.id.tv_sex);
        bindLayout = (RelativeLayout) rootView.findViewById(R.id.mine_bind_ass_layout);
        assistantAvatar = (ImageView) rootView.findViewById(R.id.mine_bind_ass_avatar);
        assistantNick = (TextView) rootView.findViewById(R.id.mine_bind_ass_nick);
        collegeText = (TextView) rootView.findViewById(R.id.mine_ass_college);
        codeText = (TextView) rootView.findViewById(R.id.mine_ass_code);

        // Students see the assistant card, filled asynchronously; the assistant id stored in the
        // prefs must parse as an integer for Integer.valueOf.
        if (session.isStudent()) {
            bindLayout.setVisibility(View.VISIBLE);
            chatId = UserPrefs.getInstance().getAssHxid();
            userId = UserPrefs.getInstance().getAssId();
            UserApi.fetchAssistantDetails(Integer.valueOf(userId), session.getUserId(),
                    new ResultCallback<JobUser>() {
                @Override
                public void onResult(final JobUser result) {
                    // Runs when the fetch succeeds and writes the avatar, nick, college and job
                    // number into the card.
                    String avatar = result.avatar;
                    String nick = result.getNick();
                    String college = result.college;
                    String code = result.jobNumber;

                    UserManager.getInstance().loadRoundAvatar(avatar, assistantAvatar);
                    assistantNick.setText(nick);
                    collegeText.setText(college);
                    codeText.setText(code);
                }

                @Override
                public void handleEvent(int event, int code, String msg) {
                    super.handleEvent(event, code, msg);
                }
            });
        } else {
            bindLayout.setVisibility(View.GONE);
        }

        segmentedGroup = (SegmentedGroup) rootView.findViewById(R.id.mine_segmented);
        studentsRadio = (RadioButton) rootView.findViewById(R.id.fav_students);
        counselorsRadio = (RadioButton) rootView.findViewById(R.id.fav_counselors);
        infoRadio = (RadioButton) rootView.findViewById(R.id.fav_info);

        collectList = (ListView) rootView.findViewById(R.id.lv_collect);
        bookList = (ExpandableListView) rootView.findViewById(R.id.lv_collect_book);
        unAllowLayout = (LinearLayout) rootView.findViewById(R.id.un_allow_page);
        unAllowText = (TextView) rootView.findViewById(R.id.un_allow_text);
        // Guests and users whose id is zero or less get the overlay; only guests get the custom
        // text. The touch listener returns true so every touch stops at the overlay and never
        // reaches the lists below, and only guests are offered the login prompt.
        if (session.isGuest() || session.getUserId() <= 0) {
            unAllowLayout.setVisibility(View.VISIBLE);
            if (session.isGuest()) {
                unAllowText.setText("随便看看只可浏览【资讯】和【书库】栏目");
            }

            unAllowLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (session.isGuest()) {
                        showLoginPrompt();
                    }
                    return true;
                }
            });
        } else {
            unAllowLayout.setVisibility(View.GONE);
        }
        return rootView;
    }

    private void showLoginPrompt() {
        // One touch sends several events (down, moves, up), so this may run many times in a row;
        // the single dialog plus the isShowing check keeps it from stacking copies.
        if (loginDialog == null) {
            loginDialog = new CommonDialog.Builder(getContext())
                    .setShowTitle(false).setMessage("你还没有登录，请先登录.")
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    di.dismiss();
                    startActivity(new Intent(getContext(), GuideActivity.class));
                }
            })
                    .create();
        }
        if (!loginDialog.isShowing()) {
            loginDialog.show();
        }
    }

    // 头像，昵称，性别更新
    private void updateUserInfo() {
        // An empty avatar skips loading and leaves whatever image is already there; a sex of 0
        // maps to the male string and any other value to the female one.
        String avatar = session.getAvatar();
        if (!TextUtils.isEmpty(avatar)) {
            UserManager.getInstance().loadRoundAvatar(avatar, photoImage);
        }
        nameText.setText(session.getNick());
        sexText.setText(session.getSex() == 0 ? R.string.user_info_sex_man
                : R.string.user_info_sex_woman);
    }

    @Override
    public void onShown() {
        super.onShown();
        if (session.isGuest() || session.getUserId() <= 0) {
            return;
        }

        if (session.isStudent()) { // 如果是学员
            studentsRadio.setVisibility(View.GONE);
            counselorsRadio.setVisibility(View.VISIBLE);
            counselorsRadio.setChecked(true);
        } else if (session.isCounselor()) {// 如果是导师
            studentsRadio.setVisibility(View.GONE);
            counselorsRadio.setVisibility(View.GONE);
            infoRadio.setChecked(true);
        } else if (session.isAssistant()) {// 如果是助理
            studentsRadio.setVisibility(View.VISIBLE);
            counselorsRadio.setVisibility(View.GONE);
            studentsRadio.setText("学员");
            studentsRadio.setChecked(true);
        }
        setListeners();
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        segmentedGroup.updateBackground();
        int checkedId = segmentedGroup.getCheckedRadioButtonId();
        switch (checkedId) {
            case R.id.fav_students:
                // The students segment loads only for assistants, the one role for which onShown
                // makes it visible.
                if (session.isAssistant()) {
                    showStudents();
                    loadStudents();
                }
                break;
            case R.id.fav_counselors:
                showCounselors();
                loadCounselors();
                break;
            case R.id.fav_info:
                showInfos();
                loadInfos();
                break;
            case R.id.fav_book:
                showBooks();
                loadBooks();
                break;
            default:
                break;
        }
    }

    private void setListeners() {
        bookList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
                                        long id) {
                // Chapters are fetched only while the book's list is still empty, and an empty
                // answer leaves it empty, so the next click asks again. Returning false lets the
                // view expand or collapse the group as usual, so a group opens at once and fills
                // when the answer arrives.
                final List<Chapter> chapters = chapterLists.get(groupPosition);
                // 章节还没有加载时才去请求
                if (chapters.size() == 0) {
                    Book book = books.get(groupPosition);
                    BookApi.getChapters(String.valueOf(book.id), new ResultCallback<List<Chapter>>() {
                        @Override
                        public void onResult(List<Chapter> result) {
                            // A second click before the answer sent a second request: the later
                            // answer replaces the earlier one.
                            chapters.clear();
                            chapters.addAll(result);
                            bookAdapter.notifyDataSetChanged();
                        }
                    });
                }
                return false;
            }
        });

        bookList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {
                List<Chapter> chapters = chapterLists.get(groupPosition);
                Book book = books.get(groupPosition);
                // A click opens a chapter only when that book's chapters have loaded.
                if (chapters != null && book != null && chapters.size() > 0) {
                    Chapter chapter = chapters.get(childPosition);
                    Intent intent = BaseWebActivity.createChapterIntent(getActivity(), book, chapter);
                    startActivity(intent);
                    MobclickAgent.onEvent(getActivity(), "mine_book_click");
                }

                return false;
            }
        });
        // 当前显示的是收藏数据的列表.
        collectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // collectList holds whichever adapter the segment last bound, so the checked
                // segment decides the item type; each cast depends on that pairing staying in step
                // with showStudents, showCounselors and showInfos.
                int checkedId = segmentedGroup.getCheckedRadioButtonId();
                Object item = parent.getItemAtPosition(position);
                switch (checkedId) {
                    case R.id.fav_students:// 学员
                        TutorProfile student = (TutorProfile) item;
                        startActivity(StudentInfoActivity.newIntent(getContext(), student.userId));
                        break;
                    case R.id.fav_counselors:// 导师
                        TutorDetail tutorDetail = (TutorDetail) item;
                        Intent intent = CounselorInfoActivity.createIntent(getContext(), tutorDetail.userId, 3);
                        startActivity(intent);
                        break;
                    case R.id.fav_info:
                        if (item != null) {
                            startActivity(BaseWebActivity.createInfoIntent(getContext(), (InfoItem) item));
                            MobclickAgent.onEvent(getContext(), "mine_info_click");
                        }
                        break;
                }
            }
        });

        bindLayout.setOnClickListener(new View.OnClickListener() {
            // For non-students chatId is never set, so this does nothing; the card is hidden for
            // them anyway.
            @Override
            public void onClick(View view) {
                if (!TextUtils.isEmpty(chatId)) {
                    Intent intent = ChatActivity.createChatIntent(activity, chatId);
                    startActivity(intent);
                    MobclickAgent.onEvent(getContext(), "mine_ass_click");
                }
            }
        });

        segmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Same dispatch as onRefresh. It fires only on user or later programmatic changes,
                // since it is installed after onShown has checked the initial segment.
                segmentedGroup.updateBackground();
                switch (checkedId) {
                    case R.id.fav_students: // 学员
                        if (session.isAssistant()) {
                            showStudents();
                            loadStudents();
                        }
                        break;
                    case R.id.fav_counselors:// 导师
                        showCounselors();
                        loadCounselors();
                        break;
                    case R.id.fav_info:
                        showInfos();
                        loadInfos();
                        break;
                    case R.id.fav_book: // 书库
                        showBooks();
                        loadBooks();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_bar_right_action:// 设置.
                MobclickAgent.onEvent(getContext(), "setting_click");
                startActivity(new Intent(getContext(), SettingsActivity.class));
                break;
            case R.id.mine_header:
                MobclickAgent.onEvent(getContext(), "mine_click");
                if (session.isCounselor()) { // 导师的个人信息页
                    startActivity(new Intent(getContext(), CounselorSelfActivity.class));
                } else if (session.isStudent()) { // 学员的个人信息页
                    startActivity(new Intent(getContext(), StudentSelfActivity.class));
                } else if (session.isAssistant()) { // 助理的个人信息页
                    startActivity(new Intent(getContext(), AssistantSelfActivity.class));
                }
                break;
        }
    }

    private void showCounselors() {
        // The adapter is built once over counselors, but setAdapter runs on every call because the
        // three non-book segments share collectList.
        collectList.setVisibility(View.VISIBLE);
        bookList.setVisibility(View.GONE);

        if (counselorAdapter == null) {
            counselorAdapter = new CounselorAdapter(getActivity(), counselors);
        }
        collectList.setAdapter(counselorAdapter);
    }

    private void loadCounselors() {
        // Clearing and notifying before the request removes stale favorites while it is pending.
        // The callback clears again so overlapping requests replace rather than append.
        // counselorAdapter must already exist, so showCounselors has to run first.
        counselors.clear();
        counselorAdapter.notifyDataSetChanged();

        FavoriteApi.getCollectedCounselors(new ResultCallback<List<TutorDetail>>() {
            @Override
            public void onResult(List<TutorDetail> result) {
                counselors.clear();
                if (result.size() > 0) {
                    counselors.addAll(result);
                    counselorAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void showStudents() {
        collectList.setVisibility(View.VISIBLE);
        bookList.setVisibility(View.GONE);
        if (studentAdapter == null) {
            studentAdapter = new StudentAdapter(getActivity(), students);
        }
        collectList.setAdapter(studentAdapter);
    }

    private void loadStudents() {
        // Reads students from UserManager synchronously, with no request. DescendingComparator
        // then sorts them by collegeId, largest first.
        students.clear();
        students.addAll(UserManager.getInstance().getStudents());

        Collections.sort(students, new DescendingComparator());

        collectList.setVisibility(View.VISIBLE);
        bookList.setVisibility(View.GONE);

        studentAdapter.notifyDataSetChanged();
    }

    /**
     * 显示出资讯的列表.
     */
    protected void showInfos() {
        collectList.setVisibility(View.VISIBLE);
        bookList.setVisibility(View.GONE);

        if (infoAdapter == null) {
            infoAdapter = new InfoAdapter(getActivity(), infos, true, false);
        }
        collectList.setAdapter(infoAdapter);
    }

    private void loadInfos() {
        // Same pattern as loadCounselors: clear and notify at once, then clear and refill when the
        // callback returns; showInfos must have created infoAdapter first.
        infos.clear();
        infoAdapter.notifyDataSetChanged();

        FavoriteApi.getCollectedInfos(new ResultCallback<List<InfoItem>>() {
            @Override
            public void onResult(List<InfoItem> result) {
                infos.clear();
                if (result.size() > 0) {
                    infos.addAll(result);
                    infoAdapter.notifyDataSetChanged();
                }
            }
        });

    }

    /**
     * Swaps to the expandable list, the only segment that hides collectList.
     */
    protected void showBooks() {
        collectList.setVisibility(View.GONE);
        bookList.setVisibility(View.VISIBLE);

        if (bookAdapter == null) {
            bookAdapter = new BookAdapter(getActivity(), books, chapterLists, true);
        }
        bookList.setAdapter(bookAdapter);
    }

    private void loadBooks() {
        // chapterLists is reset only when the answer comes, together with books, so the two stay
        // the same length. For example, 3 favorite books give 3 empty chapter lists, and each is
        // filled on its group's first click.
        books.clear();
        bookAdapter.notifyDataSetChanged();

        FavoriteApi.getCollectedBooks(new ResultCallback<List<Book>>() {
            @Override
            public void onResult(List<Book> result) {
                books.clear();
                chapterLists.clear();
                if (result.size() > 0) {
                    books.addAll(result);
                    for (int i = 0; i < books.size(); i++) {
                        chapterLists.add(new ArrayList<Chapter>());
                    }
                    bookAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Raw comparator that casts both arguments to TutorProfile and parses collegeId as an integer.
     * For collegeIds "5" and "12", compare returns 12 - 5 = 7, which puts "12" before "5", giving
     * descending order.
     */
    class DescendingComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            TutorProfile student1 = (TutorProfile) o1;
            TutorProfile student2 = (TutorProfile) o2;
            return (Integer.parseInt(student2.collegeId) - Integer.parseInt(student1.collegeId));
        }
    }
}
