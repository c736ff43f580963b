/*
 * Keeps user data for the app in one lazily created instance and loads avatars with Picasso. The
 * signed-in user and their assistant live in SharedPreferences as JSON. Other users live in
 * hxId-keyed maps backed by DAO tables: a general user map, a contact map, and a student map
 * derived from the contacts. UserDetail lookups go memory LRU, then database, then server through
 * UserApi callbacks, and each result is written back to memory and database.
 * MyApplication.appContext must be set before this class is first used, because a static
 * transformation and getInstance both read it.
 */
package cn.elrotia.gaoshou.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.util.LruCache;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.elrotia.gaoshou.MyApplication;
import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.api.JsonCallback;
import cn.elrotia.gaoshou.api.ResultCallback;
import cn.elrotia.gaoshou.api.UserApi;
import cn.elrotia.gaoshou.database.ContactDao;
import cn.elrotia.gaoshou.database.UserDao;
import cn.elrotia.gaoshou.database.UsersCacheDao;
import cn.elrotia.gaoshou.model.ChatQuota;
import cn.elrotia.gaoshou.model.TutorProfile;
import cn.elrotia.gaoshou.model.User;
import cn.elrotia.gaoshou.model.UserDetail;
import cn.elrotia.gaoshou.modules.chat.utils.ChatApi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class UserManager {
    private static UserManager instance;
    /**
     * Passed as the LruCache's maximum; with the default per-entry size of one, the cache holds at
     * most 100 UserDetail entries and drops the least recently used one when a 101st is put in.
     */
    private static final int CACHE_SIZE = 100;

    private Context appContext;

    /**
     * Keyed by hxId; filled from UsersCacheDao on the first getUserMap call and afterwards only
     * grown by cacheUsers and cacheUser(User).
     */
    private Map<String, User> userMap;
    /**
     * Keyed by hxId and loaded from ContactDao; see getContactMap for when it is loaded and kept.
     */
    private Map<String, TutorProfile> contactMap;
    /**
     * The bound entries of contactMap, built by getStudentMap; saveContact and removeContact set
     * it back to null so the next read rebuilds it.
     */
    private Map<String, TutorProfile> studentMap;

    // 用户信息缓存
    private UserDao userCache;
    /**
     * Keyed by hxId; every read and write here is done inside a synchronized block on the cache
     * itself.
     */
    private final LruCache<String, UserDetail> memCache = new LruCache<>(CACHE_SIZE);

    private UsersCacheDao userDb;
    private ContactDao contactDb;

    /**
     * Static, but assigned in the instance constructor, so saveString, getString, getInt and
     * saveInt work only after getInstance has created the instance; all saves share this one
     * editor.
     */
    private static android.content.SharedPreferences prefs;
    private static android.content.SharedPreferences.Editor editor;

    /**
     * Filled from UserPrefs on first need and kept once non-empty; getContactMap uses it only to
     * decide whether contacts may be loaded.
     */
    private String currentUserId;
    public static final String PREF_NAME = "local_user_info";

    /**
     * In-memory copies of the profiles stored as JSON under the preference keys "mine" and
     * "assistant".
     */
    private UserDetail myUser;
    private UserDetail assistantUser;
    
    /**
     * 8dp rounded corners, not oval; used by loadRoundAvatar and loadAvatarWithDefault.
     */
    public static final Transformation roundedOptions = new RoundedTransformationBuilder()
            .cornerRadiusDp(8.0F)
            .oval(false)
            .build();
    /**
     * Oval crop with a 1dp border whose colour is read from MyApplication.appContext when the
     * class is initialised; used by loadAvatarView, loadAvatarRes and loadBorderedAvatar.
     */
    public static final Transformation borderedOptions = new RoundedTransformationBuilder()
            .cornerRadiusDp(10.0F)
            .oval(true)
            .borderWidthDp(1.0F)
            .borderColor(MyApplication.appContext.getResources().getColor(R.color.primary_blue_500_87))
            .build();

    /**
     * Keeps the application context rather than the one passed in, so no Activity is held by this
     * long-lived object.
     */
    private UserManager(Context context) {
        appContext = context.getApplicationContext();
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    /**
     * The first call creates the instance from MyApplication.appContext; every later call returns
     * that same object.
     */
    public static UserManager getInstance() {
        if (instance == null) {
            instance = new UserManager(MyApplication.appContext);
        }
        return instance;
    }

    private void saveString(String key, String val) {
        // commit writes to disk before returning, so a saved value survives even if the process
        // dies right after.
        editor.putString(key, val);
        editor.commit();
    }

    private String getString(String key) {
        // A missing key gives an empty string, which callers test with TextUtils.isEmpty.
        return prefs.getString(key, "");
    }

    private int getInt(String key) {
        // A missing key gives -1.
        return prefs.getInt(key, -1);
    }

    private void saveInt(String key, int value) {
        editor.putInt(key, value);
        editor.commit();
    }
    
    /*** 获取用户信息 ***/
    public UserDetail getMyUser() {
        // Reloaded from prefs when there is no user or its id is not positive. This never returns
        // null: a blank UserDetail is the fallback.
        if (myUser == null || myUser.userId <= 0) {
            String ass = getString("mine");
            if (!TextUtils.isEmpty(ass)) {
                // The stored JSON is what refreshMyUser writes with toJson, so parseDetail reads
                // back the same shape.
                myUser = UserDetail.parseDetail(JSONObject.parseObject(ass));
            }
        }
        if (myUser == null) {
            myUser = new UserDetail();
        }
        return myUser;
    }

    /**
     * Returns at once, without calling callBack, for a null user or one whose id is not positive.
     * Otherwise the new object replaces myUser before the request, so getMyUser returns it even
     * while the server reply is pending. callBack is called only from onJsonReceived.
     */
    public void refreshMyUser(UserDetail myUser, final ResultCallback<UserDetail> callBack) {
        if (myUser == null || myUser.userId <= 0) return;

        this.myUser = myUser;

        JsonCallback jsonCallback = new JsonCallback() {
            @Override
            public void onJsonReceived(String json) {
                JSONObject jsonObject = JSON.parseObject(json);
                // Reads the field at reply time, so if refreshMyUser was called again in between,
                // the newer object is the one merged, saved and cached.
                UserManager.this.myUser.updateFrom(jsonObject);
                // 更新
                UserManager.this.saveString("mine", UserManager.this.myUser.toJson().toJSONString());
                // 缓存
                UserManager.this.cacheUser(UserManager.this.myUser);
                // 绑定关系
                ChatApi.fetchBindings(UserManager.this.myUser.userId, UserManager.this.myUser.role, null);
                // 拉取助教信息
                if (UserManager.this.myUser.isStudent()) {
                    // Runs after updateFrom, so it sees the assistantUserId just received, and
                    // myUser already has a positive id, which passes fetchAssistant's own check.
                    UserManager.this.fetchAssistant(UserManager.this.myUser.assistantUserId);
                }
                // 回调
                if (callBack != null) {
                    callBack.onResult(UserManager.this.myUser);
                }
            }
        };

        // Both ids are the user's own; fetchAssistant calls the same method with the assistant's
        // id first and this user's id second.
        UserApi.requestUserDetails(this.myUser.userId, this.myUser.userId, jsonCallback);
    }

    /**
     * Same fallback as getMyUser, using the "assistant" key: the result is never null and may be a
     * blank UserDetail.
     */
    public UserDetail getAssistantUser() {
        if (assistantUser == null || assistantUser.userId <= 0) {
            String ass = getString("assistant");
            if (!TextUtils.isEmpty(ass)) {
                assistantUser = UserDetail.parseDetail(JSONObject.parseObject(ass));
            }
        }
        if (assistantUser == null) {
            assistantUser = new UserDetail();
        }
        return assistantUser;
    }

    /**
     * Does nothing unless a user with a positive id is held and assistantId is non-empty. The id
     * and role 2 are set on the shared object before the request, so getAssistantUser reflects
     * them at once. The reply is saved and cached only if the id is still positive after the
     * merge.
     */
    private void fetchAssistant(String assistantId) {
        if (myUser == null || myUser.userId <= 0 || TextUtils.isEmpty(assistantId)) {
            return;
        }

        if (assistantUser == null) {
            assistantUser = new UserDetail();
        }
        // Integer.parseInt throws NumberFormatException for text that is not a whole number, such
        // as "12a", and that exception leaves this method.
        assistantUser.userId = Integer.parseInt(assistantId);
        assistantUser.setRole(2);
        JsonCallback jsonCallback = new JsonCallback() {
            @Override
            public void onJsonReceived(String json) {
                JSONObject jsonObject = JSON.parseObject(json);
                UserManager.this.assistantUser.updateFrom(jsonObject);
                // 更新
                if (UserManager.this.assistantUser.userId > 0) {
                    UserManager.this.saveString("assistant", UserManager.this.assistantUser.toJson().toJSONString());
                    // 缓存
                    UserManager.this.cacheUser(UserManager.this.assistantUser);
                }
            }
        };

        UserApi.requestUserDetails(assistantUser.userId, myUser.userId, jsonCallback);

    }
    
    /*** 缓存用户信息 ***/

    public UserDao getUserCache() {
        // Created on first use; cacheUser(UserDetail) and loadUserFromDb both go through here.
        if (userCache == null) {
            userCache = new UserDao(appContext);
        }
        return userCache;
    }

    /**
     * users must not be null. Each element is parsed into a new User, written to the database, and
     * put in the map under its hxId, so two elements with the same hxId leave the later one in the
     * map.
     */
    public void cacheUsers(JSONArray users) {
        if (userDb == null) {
            userDb = new UsersCacheDao(appContext);
        }

        // Loading the map first merges the new users into what the database already held instead
        // of replacing it.
        Map<String, User> userMap = getUserMap();

        for (int i = 0; i < users.size(); i++) {
            User user = new User();
            user.loadFromJson(users.getJSONObject(i));
            userDb.saveUser(user);

            userMap.put(user.getHxId(), user);
        }
    }

    /**
     * Caches one user already loaded (a counselor about to be chatted with) the same way, so
     * fetchUser finds it at once.
     */
    public void cacheUser(User user) {
        if (userDb == null) {
            userDb = new UsersCacheDao(appContext);
        }
        userDb.saveUser(user);
        getUserMap().put(user.getHxId(), user);
    }

    /**
     * Returns the live map, not a copy, so a caller's changes also change what getUser and
     * fetchUsers see.
     */
    public Map<String, User> getUserMap() {
        if (userMap == null) {
            if (userDb == null) {
                userDb = new UsersCacheDao(appContext);
            }
            userMap = userDb.loadAllUsers();
        }
        return userMap;
    }

    /**
     * Checks the user map first and falls back to contacts; fetchUsers checks in the opposite
     * order.
     */
    public User getUser(String hxId) {
        User user = getUserMap().get(hxId);
        if (user == null) {
            user = getContactMap().get(hxId);
        }
        return user;
    }

    /**
     * 从本地查询用户信息, 如果本地查询不到即尝试从服务器获取
     */
    public void fetchUser(String hxId, final ResultCallback<User> callBack) {
        // Wraps the id in a one-element list for fetchUsers and passes a user to callBack only
        // when exactly one comes back.
        List<String> hxIds = new ArrayList<>();
        hxIds.add(hxId);

        ResultCallback<List<User>> listCallback = new ResultCallback<List<User>>() {
            @Override
            public void onResult(List<User> result) {
                if (callBack != null && result != null && result.size() == 1) {
                    callBack.onResult(result.get(0));
                }
            }

            @Override
            public void handleEvent(int eventId, int code, String msg) {
                if (callBack != null) {
                    callBack.handleEvent(eventId, code, msg);
                }
            }
        };

        fetchUsers(hxIds, listCallback);
    }

    /**
     * 从本地查询用户列表, 不存在的从服务器拉取
     */
    public void fetchUsers(@NonNull List<String> hxIds, final ResultCallback<List<User>> callBack) {
        // userList gathers every user found locally, contacts first; update gathers ids that are
        // missing or whose data is older than a day, and those are asked from the server.
        final List<User> userList = new ArrayList<>();
        List<String> update = new ArrayList<>();

        for (String hxId : hxIds) {
            User user = getContactMap().get(hxId);
            if (user == null) {
                user = getUserMap().get(hxId);
            }
            if (user != null) {
                userList.add(user);
                // 判断用户信息是否超过24小时
                if (System.currentTimeMillis() - user.updateTime > 24 * 3600 * 1000) {
                    update.add(hxId);
                }
            } else {
                update.add(hxId);
            }
        }

        final AtomicBoolean isReturned = new AtomicBoolean(false);

        // When every id was found locally, even stale ones, callBack gets handleEvent(-3, 0, null)
        // and then the list right away. isReturned then stops the later server reply from calling
        // onResult a second time, though the refresh request is still sent.
        if (hxIds.size() == userList.size()) {
            isReturned.set(true);
            if (callBack != null) {
                callBack.handleEvent(-3, 0, null);
                callBack.onResult(userList);
            }
        }

        // Example: ids [a, b] with a cached and fresh and b missing gives userList [a] and update
        // [b]; the server result is appended, so callBack gets [a, b]. Server results are handed
        // on as they are and are not put into userMap here.
        if (!update.isEmpty()) {
            // 尝试从服务器获取
            ResultCallback<List<User>> tmp = new ResultCallback<List<User>>() {
                @Override
                public void onResult(List<User> result) {
                    if (!isReturned.get() && callBack != null) {
                        userList.addAll(result);
                        callBack.onResult(userList);
                    }
                }

                @Override
                public void handleEvent(int eventId, int code, String msg) {
                    if (callBack != null) {
                        callBack.handleEvent(eventId, code, msg);
                    }
                }
            };

            UserApi.fetchCozeUsers(update, tmp);
        }
    }
    
    /*** 缓存通讯录 ***/
    private String getCurrentUserId() {
        if (TextUtils.isEmpty(currentUserId)) {
            currentUserId = UserPrefs.getInstance().getHxId();
        }
        return currentUserId;
    }

    /**
     * 获取联系人
     */
    public Map<String, TutorProfile> getContactMap() {
        // Contacts are loaded only once a current user id is known. Until then this returns a new
        // empty map (or a map loaded earlier), which is not kept. Once loaded, the map is kept,
        // and saveContact and removeContact change the map and the database together.
        if (!TextUtils.isEmpty(getCurrentUserId()) && contactMap == null) {
            if (contactDb == null) {
                contactDb = new ContactDao(appContext);
            }

            contactMap = contactDb.loadAll();
        }

        return contactMap != null ? contactMap : new HashMap<String, TutorProfile>();
    }

    /**
     * 保存联系人, 并刷新
     */
    public void saveContact(TutorProfile user) {
        // A null profile is ignored. If contacts are not loaded yet, the put goes into a map that
        // is not kept, so only the database write lasts; clearing studentMap makes the next
        // isBound or getStudentMap see the new bound flag.
        if (user == null) return;

        Map<String, TutorProfile> users = getContactMap();
        users.put(user.getHxId(), user);
        if (contactDb == null) {
            contactDb = new ContactDao(appContext);
        }
        contactDb.saveContact(user);
        studentMap = null;
    }

    /**
     * Looks the user up through fetchUser, copies it into a TutorProfile and stores chatTo in
     * extraInfo. A role-1 user is saved only after findAssistant answers with the assistant's
     * numeric id and hx id; other roles are saved at once. Only onResult is handled here, so a
     * failed lookup saves nothing.
     */
    public void addContact(final String hxId, final String chatTo) {
        fetchUser(hxId, new ResultCallback<User>() {
            @Override
            public void onResult(User result) {
                final TutorProfile user = new TutorProfile();
                user.copyFrom(result);
                user.extraInfo = chatTo;
                if (user.role == 1) {
                    UserManager.getInstance().findAssistant(hxId,new ResultCallback<Pair<Integer, String>>() {
                        @Override
                        public void onResult(Pair<Integer, String> result) {
                            user.assistantGsUserId = String.valueOf(result.first);
                            user.assistantSlsId = result.second;
                            saveContact(user);
                        }
                    });
                } else {
                    saveContact(user);
                }
            }
        });
    }

    /**
     * The Pair holds the assistant's numeric user id first and its hx id second, as addContact and
     * fetchStudentAssistant read it.
     */
    public void findAssistant(final String hxId, final ResultCallback<Pair<Integer, String>> callBack) {
        UserApi.findAssistantHxId(hxId, callBack);
    }

    /**
     * 删除联系人
     */
    public void removeContact(TutorProfile user) {
        // Removes by hxId from both the map and the database; clearing studentMap drops the
        // contact from isBound and getStudentMap too.
        if (user == null) return;

        Map<String, TutorProfile> users = getContactMap();
        users.remove(user.getHxId());
        if (contactDb == null) {
            contactDb = new ContactDao(appContext);
        }
        contactDb.deleteByHxId(user.getHxId());

        studentMap = null;
    }


    /**
     * 加载用户头像
     */
    public void loadAvatar(String avatar, final ImageView imageView) {
        // Draws the avatar as the view's background, not its image source; the default avatar is
        // shown before loading, while loading, and when loading fails.
        imageView.setBackgroundResource(R.drawable.default_useravatar);
        if (!TextUtils.isEmpty(avatar)) {
            Picasso.with(appContext).load(avatar).into(new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // View.setBackground exists only from API 16 (JELLY_BEAN); older versions use
                    // setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        imageView.setBackground(new BitmapDrawable(appContext.getResources(), bitmap));
                    } else {
                        imageView.setBackgroundDrawable(new BitmapDrawable(appContext.getResources(), bitmap));
                    }
                }
                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    imageView.setBackgroundResource(R.drawable.default_useravatar);
                }
                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    imageView.setBackgroundResource(R.drawable.default_useravatar);
                }
            });
        } else {
            imageView.setBackgroundResource(R.drawable.default_useravatar);
        }
    }

    /**
     * Works on any View. Fallbacks go through loadAvatarRes, so the default image is also cropped
     * and bordered like a loaded avatar.
     */
    public void loadAvatarView(String avatar, final View imageView) {
        if (!TextUtils.isEmpty(avatar)) {
            Picasso.with(appContext).load(avatar).transform(borderedOptions).into(new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        imageView.setBackground(new BitmapDrawable(appContext.getResources(), bitmap));
                    } else {
                        imageView.setBackgroundDrawable(new BitmapDrawable(appContext.getResources(), bitmap));
                    }
                }
                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    loadAvatarRes(R.drawable.default_useravatar, imageView);
                }
                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    loadAvatarRes(R.drawable.default_useravatar, imageView);
                }
            });
        } else {
            loadAvatarRes(R.drawable.default_useravatar, imageView);
        }
    }

    public void loadAvatarRes(int resId, final View imageView) {
        // Only a positive resource id is loaded with the border; 0 or a negative id sets the plain
        // default background directly.
        if (resId > 0) {
            Picasso.with(appContext).load(resId).transform(borderedOptions).into(new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        imageView.setBackground(new BitmapDrawable(appContext.getResources(), bitmap));
                    } else {
                        imageView.setBackgroundDrawable(new BitmapDrawable(appContext.getResources(), bitmap));
                    }
                }
                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    imageView.setBackgroundResource(R.drawable.default_useravatar);
                }
                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    imageView.setBackgroundResource(R.drawable.default_useravatar);
                }
            });
        } else {
            imageView.setBackgroundResource(R.drawable.default_useravatar);
        }
    }

    public void loadRoundAvatar(String avatar, ImageView imageView) {
        // Cancelling first keeps an older request from landing in a reused view, for example in a
        // list. fit() waits until the view has a measured size.
        Picasso.with(appContext).cancelRequest(imageView);
        if (!TextUtils.isEmpty(avatar)) {
            Picasso.with(appContext).load(avatar)
                    .fit()
                    .transform(roundedOptions)
                    .placeholder(R.drawable.default_useravatar).into(imageView);
        } else {
            // An empty URL shows the default without rounding.
            Picasso.with(appContext).load(R.drawable.default_useravatar).into(imageView);
        }
    }

    public void loadPlainAvatar(String avatar, ImageView imageView) {
        Picasso.with(appContext).cancelRequest(imageView);
        if (!TextUtils.isEmpty(avatar)) {
            Picasso.with(appContext).load(avatar)
                    .fit()
                    .placeholder(R.drawable.default_useravatar).into(imageView);
        } else {
            Picasso.with(appContext).load(R.drawable.default_useravatar).into(imageView);
        }
    }

    public void loadBorderedAvatar(String avatar, ImageView imageView) {
        Picasso.with(appContext).cancelRequest(imageView);
        if (!TextUtils.isEmpty(avatar)) {
            Picasso.with(appContext).load(avatar)
                    .fit()
                    .transform(borderedOptions)
                    .placeholder(R.drawable.default_useravatar).into(imageView);
        } else {
            Picasso.with(appContext).load(R.drawable.default_useravatar).into(imageView);
        }
    }

    /**
     * The caller's res serves as both the placeholder and the fallback for an empty URL; only a
     * loaded URL is rounded.
     */
    public void loadAvatarWithDefault(String avatar, ImageView imageView, int res) {
        Picasso.with(appContext).cancelRequest(imageView);
        if (!TextUtils.isEmpty(avatar)) {
            Picasso.with(appContext).load(avatar)
                    .fit()
                    .transform(roundedOptions)
                    .placeholder(res).into(imageView);
        } else {
            Picasso.with(appContext).load(res).into(imageView);
        }
    }

    public void loadBookCover(String avatar, ImageView imageView) {
        Picasso.with(appContext).cancelRequest(imageView);
        if (!TextUtils.isEmpty(avatar)) {
            // Resized to 50 by 50 pixels. For an empty URL nothing is loaded, so after the cancel
            // the view keeps whatever it showed before.
            Picasso.with(appContext).load(avatar).resize(50, 50)
                    .placeholder(R.drawable.bg_default_book).into(imageView);
        }
    }

    /**
     * Returns a new list each call, so changing it leaves the caches alone. Without a built
     * studentMap it filters the contacts for bound, non-null entries each time and does not store
     * the result.
     */
    public List<TutorProfile> getStudents() {
        List<TutorProfile> stuList;

        if (studentMap != null) {
            stuList = new ArrayList<>(studentMap.values());
        } else {
            Map<String, TutorProfile> contacts = getContactMap();
            stuList = new ArrayList<>();
            if (contacts != null && !contacts.isEmpty()) {
                for (TutorProfile stu : contacts.values()) {
                    if (stu != null && stu.bound) {
                        stuList.add(stu);
                    }
                }
            }
        }

        return stuList;
    }

    /**
     * Built once from contacts and kept until saveContact or removeContact clears it. If it is
     * built while contacts are not loaded yet, it stays empty until one of those clears it.
     */
    public Map<String, TutorProfile> getStudentMap() {
        if (studentMap != null) {
            return studentMap;
        }
        Map<String, TutorProfile> contacts = getContactMap();
        studentMap = new HashMap<>();
        if (contacts != null && !contacts.isEmpty()) {
            // Holds the contact map's lock while iterating, so other code that locks the same map
            // cannot change it during the copy.
            synchronized (contacts) {
                for (TutorProfile stu : contacts.values()) {
                    if (stu.bound) {
                        studentMap.put(stu.getHxId(), stu);
                    }
                }
            }
        }

        return studentMap;
    }

    /**
     * True only for hxIds of bound contacts, as held in the student map.
     */
    public boolean isBound(String hxId) {
        Map<String, TutorProfile> map = getStudentMap();
        return map.containsKey(hxId);
    }

    /**
     * 设置用户角色标签
     */
    public void setRoleTag(int role, String hxId, TextView tvRole) {
        // A null view is ignored. Role 2 gets the assistant tag, role 3 the counselor tag, and any
        // other value, including 1, the student tag.
        if (tvRole == null) return;
        if (2 == role) {
            tvRole.setText(R.string.tag_role_ass);
            tvRole.setBackgroundResource(R.drawable.tag_role_assistant);
        } else if (3 == role) {
            tvRole.setText(R.string.tag_role_con);
            boolean isBind = UserManager.getInstance().isBound(hxId);
            if (isBind) {
                tvRole.setBackgroundResource(R.drawable.tag_role_counselor);
            } else {
                tvRole.setBackgroundResource(R.drawable.tag_role_counselor);
            }
        } else {
            tvRole.setText(R.string.tag_role_stu);
            boolean isBind = UserManager.getInstance().isBound(hxId);
            if (isBind) {
                tvRole.setBackgroundResource(R.drawable.tag_role_student);
            } else {
                tvRole.setBackgroundResource(R.drawable.tag_role_student);
            }
        }
    }

    /**
     * 保存学生状态
     * @param stuId 用户ID
     */
    public void saveStudentStatus(String stuId, int type) {
        // Keeps a JSON array under "stu_status" with one {studentUserID, type} entry per student.
        // Example: stored [{"studentUserID":"7","type":1}]; ("7", 2) changes that entry's type to
        // 2 and returns, while ("8", 1) appends a new entry. An empty stuId is ignored.
        if (TextUtils.isEmpty(stuId)) return;

        final String key = "stu_status";

        String status = getString(key);
        JSONArray stus;
        JSONObject user;
        if (!TextUtils.isEmpty(status)) {
            stus = JSON.parseArray(status);
            if (stus != null && stus.size() > 0) {
                for (int i = 0; i < stus.size(); i++) {
                    user = stus.getJSONObject(i);
                    if (stuId.equals(user.getString("studentUserID"))) {
                        user.put("type", type);
                        saveString(key, stus.toJSONString());
                        return;
                    }
                }
            } else {
                stus = new JSONArray();
            }
        } else {
            stus = new JSONArray();
        }

        user = new JSONObject();
        user.put("studentUserID", stuId);
        user.put("type", type);
        stus.add(user);

        saveString(key, stus.toJSONString());
    }

    /**
     * 返回学生状态信息
     */
    public String getStudentStatus(String userId) {
        // Returns the matching entry as a JSON string, or null when userId is empty, nothing is
        // stored, or no entry matches.
        String ret = null;

        if (TextUtils.isEmpty(userId)) {
            return ret;
        }

        String status = getString("stu_status");
        JSONArray stus;
        JSONObject user;

        if (!TextUtils.isEmpty(status)) {
            stus = JSON.parseArray(status);
            if (stus != null && stus.size() > 0) {
                for (int i = 0; i < stus.size(); i++) {
                    user = stus.getJSONObject(i);
                    if (userId.equals(user.getString("studentUserID"))) {
                        return user.toJSONString();
                    }
                }
            }
        }
        return ret;
    }

    /**
     * 设置学生角色标签
     */
    public void setRoleTagByRole(int curRole, int role, String hxId, TextView tvRole) {
        if (1 == curRole) {
            setRoleTag(role, hxId, tvRole);
        } else {
            setRoleTag(role, hxId, tvRole);
        }
    }

    /**
     * Clears every key in two separate preference files, opened by file name, and writes the
     * change before returning.
     */
    public void clearFeedbackCache() {
        String CONVERSATIONS_KEY_STRING = "umeng_feedback_conversations";
        String USERINFO_KEY_STRING = "umeng_feedback_user_info";

        // Clear conversations
        appContext.getSharedPreferences(CONVERSATIONS_KEY_STRING, Context.MODE_PRIVATE)
                .edit().clear().commit();
        // Clear user info
        appContext.getSharedPreferences(USERINFO_KEY_STRING, Context.MODE_PRIVATE)
                .edit().clear().commit();
    }








    /**
     * 更新内存缓存
     */
    public void cacheUser(UserDetail user) {
        // Calls with a UserDetail-typed argument land on this overload. A null user or one whose
        // id is not positive is ignored; otherwise it goes into memory under its hxId, then to the
        // UserDao table, and then onRefresh is called.
        if (user == null || user.userId <= 0) {
            return;
        }

        synchronized (memCache) {
            memCache.put(user.hxId, user);
        }
        getUserCache().saveUser(user);

        user.onRefresh();
    }

    private UserDetail loadUserFromDb(String hxId) {
        // An empty hxId returns null without touching the database.
        if (TextUtils.isEmpty(hxId)) {
            return null;
        }
        return getUserCache().findByHxId(hxId);
    }

    /**
     * On a memory hit or a database hit, callback runs at once and the user is returned; a
     * database hit is also copied into memory. On a miss it returns null and callback runs later,
     * after the server fetch. On a memory hit, callback runs while the memCache lock is held, so
     * it must not block.
     */
    public UserDetail getCachedUser(String hxId, ResultCallback<UserDetail> callback) {
        if (TextUtils.isEmpty(hxId)) {
            return null;
        }
        synchronized (memCache) {
            UserDetail user = memCache.get(hxId);
            if (user != null) {
                com.lidroid.xutils.util.LogUtils.d("Get user from mem: " + user.toString());
                if (callback != null) {
                    callback.onResult(user);
                }
                return user;
            }
        }

        UserDetail user = loadUserFromDb(hxId);
        if (user != null) {
            com.lidroid.xutils.util.LogUtils.d("Get user from database: " + user.toString());
            synchronized (memCache) {
                memCache.put(hxId, user);
            }
            if (callback != null) {
                callback.onResult(user);
            }
        } else {
            ResultCallback<UserDetail> cal = new ResultCallback<UserDetail>() {
                @Override
                public void onResult(UserDetail result) {
                    super.onResult(result);
                    // cacheUser skips a result whose id is not positive, but callback still
                    // receives it.
                    cacheUser(result);
                    result.onRefresh();
                    if (callback != null) {
                        callback.onResult(result);
                    }
                }
            };
            fetchUserFromServer(hxId, cal);
            return null;
        }

        return user;
    }

    /**
     * Gets the basic user from fetchCozeUser and then fills in details through refreshUserInfo.
     * With a null callBack it stops after the first step; errors are passed to callBack's
     * handleEvent.
     */
    public void fetchUserFromServer(String hxId, ResultCallback<UserDetail> callBack) {
        UserApi.fetchCozeUser(hxId, new ResultCallback<UserDetail>() {
            @Override
            public void onResult(UserDetail user) {
                super.onResult(user);
                if (callBack != null) {
                    refreshUserInfo(user, callBack);
                }
            }
            @Override
            public void handleEvent(int eventId, int code, String msg) {
                if (callBack != null) {
                    callBack.handleEvent(eventId, code, msg);
                }
            }
        });
    }

    /**
     * A null user, or one whose id is not positive, is passed straight back. callBack is used
     * without a null check after the request, so it must be non-null; fetchUserFromServer checks
     * this before calling.
     */
    public void refreshUserInfo(final UserDetail user, final ResultCallback<UserDetail> callBack) {
        if (user == null || user.userId <= 0) {
            if (callBack != null) {
                callBack.onResult(user);
            }
            return;
        }

        UserApi.requestUserDetails(user.userId,new JsonCallback(callBack) {
            @Override
            public void onJsonReceived(String json) {
                // An empty reply leaves the user unchanged, and callBack still gets it.
                if (!TextUtils.isEmpty(json)) {
                    user.updateFrom(JSON.parseObject(json));
                    user.onRefresh();
                }
                callBack.onResult(user);
            }
        });
    }

    //拉取学生状态
    public void fetchStudentStatus(final UserDetail user, final ResultCallback<UserDetail> callBack) {
        // Non-students and invalid users are returned unchanged. For students the same object gets
        // the fetched ChatQuota in status and is refreshed before callBack.
        if (user == null || user.userId <= 0 || !user.isStudent()) {
            if (callBack != null) {
                callBack.onResult(user);
            }
            return;
        }

        UserApi.refreshStudentStatus(String.valueOf(user.userId),new ResultCallback<ChatQuota>() {
            @Override
            public void onResult(ChatQuota result) {
                super.onResult(result);
                user.status = result;
                user.onRefresh();
                if (callBack != null) {
                    callBack.onResult(user);
                }
            }

            @Override
            public void handleEvent(int eventId, int code, String msg) {
                if (callBack != null) {
                    callBack.handleEvent(eventId, code, msg);
                }
            }
        });
    }
    // 客户端拉取学生的助教
    public void fetchStudentAssistant(final UserDetail user, final ResultCallback<UserDetail> callBack) {
        // Same gate as fetchStudentStatus: only role-one users with a positive id are looked up.
        if (user == null || user.userId <= 0 || !user.isStudent()) {
            if (callBack != null) {
                callBack.onResult(user);
            }
            return;
        }

        // Looks up by the numeric user id as a string. The Pair's first value becomes
        // assistantUserId and its second assistantHxId; a null result leaves both unchanged but
        // still calls back.
        UserApi.findAssistantHxId(String.valueOf(user.userId), new ResultCallback<Pair<Integer, String>>() {
            @Override
            public void onResult(Pair<Integer, String> result) {
                super.onResult(result);
                if (result != null) {
                    user.assistantUserId = String.valueOf(result.first);
                    user.assistantHxId = result.second;
                    user.onRefresh();
                }
                if (callBack != null) {
                    callBack.onResult(user);
                }
            }
            @Override
            public void handleEvent(int eventId, int code, String msg) {
                if (callBack != null) {
                    callBack.handleEvent(eventId, code, msg);
                }
            }
        });
    }

}
