/*
 * Adds, removes, lists and checks the current user's favorites for four kinds of content (books,
 * info items, students, counselors) by posting form maps through HttpClient. Each public method
 * reads the user id from the UserPrefs singleton, picks the matching collect-type constant and
 * passes both to one of four private helpers (add, delete, find, judge). The helper builds the map
 * and posts it. A JsonCallback subclass turns the response into the caller's ResultCallback value.
 * The class keeps no state of its own beyond the constants, and every method returns the
 * HttpHandler from the post.
 */
package cn.elrotia.gaoshou.api;

import cn.elrotia.gaoshou.model.TutorDetail;
import cn.elrotia.gaoshou.model.TutorProfile;
import cn.elrotia.gaoshou.modules.book.Book;
import cn.elrotia.gaoshou.modules.info.InfoItem;
import cn.elrotia.gaoshou.session.UserPrefs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.http.HttpHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 收藏接口
 */

public class FavoriteApi {


    /**
     * Sent as the collectType form value; each public method passes exactly one of these four, so
     * the server tells the content kinds apart only by this string.
     */
    public static final String counselorType = "COLLECT_COUNSELOR"; //type 收藏顾问
    public static final String studentType = "COLLECT_STUDENT"; //type 收藏学生
    public static final String infoType = "COLLECT_INFO"; //type 收藏资讯
    public static final String bookType = "COLLECT_BOOK"; //type 收藏书籍

    /**
     * The four remove methods differ only in the type constant; the int user id is turned into
     * text, for example 42 becomes "42".
     */
    public static HttpHandler removeInfoCollect(String infoId, final ResultCallback<Boolean> callBack){
        String userId = String.valueOf(UserPrefs.getInstance().getUserId());
        return deleteFavorite(userId,infoId,infoType,callBack);
    }

    public static HttpHandler removeBookCollect(String bookId, final ResultCallback<Boolean> callBack){
        String userId = String.valueOf(UserPrefs.getInstance().getUserId());
        return deleteFavorite(userId,bookId,bookType,callBack);
    }

    public static HttpHandler removeStudentCollect(String stuId, final ResultCallback<Boolean> callBack){
        int userId = UserPrefs.getInstance().getUserId();
        return deleteFavorite(String.valueOf(userId),stuId,studentType,callBack);
    }

    /**
     * Here the parameter named userId is the counselor being removed and goes out as beCollectId,
     * while localUserId is the signed-in user sent as userId.
     */
    public static HttpHandler removeCounselorCollect(String userId, final ResultCallback<Boolean> callBack){
        String localUserId = String.valueOf(UserPrefs.getInstance().getUserId());
        return deleteFavorite(localUserId,userId,counselorType,callBack);
    }

    /**
     * Posts userId, collectType and beCollectId to the delete endpoint; any received JSON is
     * reported as true without reading its content.
     */
    private static HttpHandler deleteFavorite(String userId,String collectionId,String type, final ResultCallback<Boolean> callBack){
        Map<String,Object> map = new HashMap<>();
        map.put("userId",userId);
        map.put("collectType",type);
        map.put("beCollectId",collectionId);
        JsonCallback rCB = new JsonCallback(callBack) {
            @Override
            public void onJsonReceived(String json) {
                if (callBack != null) {
                    callBack.onResult(true);
                }
            }

            @Override
            public void dispatchEvent(int cmd, int result, String msg) {
                // Superclass handling runs first and always, so for cmd -3 with result 1 the
                // caller gets false in addition to whatever the superclass does, unlike the add
                // methods, which skip the superclass in that case.
                super.dispatchEvent(cmd,result,msg);
                // 事件 -3 且结果为 1 时回调 false
                if ( callBack!=null && (-3==cmd && 1 == result)) {
                    callBack.onResult(false);
                }
            }
        };
        return HttpClient.getInstance().post(
                "http://api.example/app/gsappMine/deleteFavorites.do",
                map, rCB);
    }

    /**
     * Parses the favorites response as a JSON array and builds one Book per element through
     * Book.parseJson, in array order.
     */
    public static HttpHandler getCollectedBooks(final ResultCallback<List<Book>> callBack){
        JsonCallback rCB = new JsonCallback(callBack) {
            @Override
            public void onJsonReceived(String json) {
                if (callBack != null) {
                    // Parsing happens only when a callback exists, so a null callBack never
                    // touches the response text.
                    JSONArray array = JSON.parseArray(json);
                List<Book> books = new ArrayList<Book>();
                // A null or empty array still yields an empty list, so the callback never receives
                // null from this path.
                if (array != null && array.size() > 0) {
                    for (int i = 0; i < array.size(); ++i) {
                        JSONObject obj = array.getJSONObject(i);
                        Book book = new Book();
                        book.parseJson(obj);
                        books.add(book);
                    }
                }
                callBack.onResult(books);
                }
            }
        };
        int userId = UserPrefs.getInstance().getUserId();
        return findFavorites(String.valueOf(userId), bookType, rCB);
    }

    /**
     * Same flow as the book list, but each element is filled through InfoItem.parseFromJson.
     */
    public static HttpHandler getCollectedInfos(final ResultCallback<List<InfoItem>> callBack){
        JsonCallback rCB = new JsonCallback(callBack) {
            @Override
            public void onJsonReceived(String json) {
                if (callBack != null) {
                    JSONArray array = JSON.parseArray(json);
                    List<InfoItem> infos = new ArrayList<InfoItem>();
                    if (array != null && array.size() > 0) {
                        for (int i = 0; i < array.size(); ++i) {
                            JSONObject obj = array.getJSONObject(i);
                            InfoItem info = new InfoItem();
                            info.parseFromJson(obj);
                            infos.add(info);
                        }
                    }
                    callBack.onResult(infos);
                }
            }
        };
        int userId = UserPrefs.getInstance().getUserId();
        return findFavorites(String.valueOf(userId), infoType, rCB);
    }

    /**
     * Student favorites are read into TutorProfile objects through loadFromJson.
     */
    public static HttpHandler getCollectedStudents(final ResultCallback<List<TutorProfile>> callBack){
        JsonCallback rCB = new JsonCallback(callBack) {
            @Override
            public void onJsonReceived(String json) {
                if (callBack != null) {
                    JSONArray array = JSON.parseArray(json);
                    List<TutorProfile> users = new ArrayList<TutorProfile>();
                    if (array != null && array.size() > 0) {
                        for (int i = 0; i < array.size(); ++i) {
                            JSONObject obj = array.getJSONObject(i);
                            TutorProfile user = new TutorProfile();
                            user.loadFromJson(obj);
                            users.add(user);
                        }
                    }
                    callBack.onResult(users);
                }
            }
        };
        int userId = UserPrefs.getInstance().getUserId();
        return findFavorites(String.valueOf(userId), studentType, rCB);
    }

    /**
     * Counselor favorites are read into TutorDetail objects, a different model from the student
     * list even though the loop is the same.
     */
    public static HttpHandler getCollectedCounselors(final ResultCallback<List<TutorDetail>> callBack){
        JsonCallback rCB = new JsonCallback(callBack) {
            @Override
            public void onJsonReceived(String json) {
                if (callBack != null) {
                    JSONArray array = JSON.parseArray(json);
                    List<TutorDetail> users = new ArrayList<TutorDetail>();
                    if (array != null && array.size() > 0) {
                        for (int i = 0; i < array.size(); ++i) {
                            JSONObject obj = array.getJSONObject(i);
                            TutorDetail user = new TutorDetail();
                            user.loadFromJson(obj);
                            users.add(user);
                        }
                    }
                    callBack.onResult(users);
                }
            }
        };
        int userId = UserPrefs.getInstance().getUserId();
        return findFavorites(String.valueOf(userId), counselorType, rCB);
    }

    /**
     * Sends only userId and collectType, with no beCollectId, so the request covers every favorite
     * of that type; the caller's JsonCallback does all the parsing.
     */
    private static HttpHandler findFavorites(String userId,String collectType,JsonCallback callBack) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("userId", userId);
        map.put("collectType", collectType);
        return HttpClient.getInstance().post(
                "http://api.example/app/gsappMine/findMine.do", map, callBack);
    }

    /**
     * Reports true whenever JSON arrives, and false for cmd -3 with result 1.
     */
    public static HttpHandler addBookCollect(String bookId, final ResultCallback<Boolean> callBack) {
        JsonCallback rCB = new JsonCallback(callBack) {
            @Override
            public void onJsonReceived(String json) {
                if (callBack != null) {
                    callBack.onResult(true);
                }
            }

            @Override
            public void dispatchEvent(int cmd, int result, String msg) {
                // 事件 -3 且结果为 1 时回调 false，否则交给父类处理
                if ( callBack!=null && (-3==cmd && 1 == result)) {
                    callBack.onResult(false);
                } else {
                    // Reached only when the special case does not match or callBack is null, so
                    // the superclass never sees the -3/1 event while a callback exists.
                    super.dispatchEvent(cmd, result, msg);
                }
            }
        };
        int userId = UserPrefs.getInstance().getUserId();
        return addFavorite(String.valueOf(userId), bookId, bookType, rCB);
    }

    /**
     * Identical to addBookCollect apart from sending the info type.
     */
    public static HttpHandler addInfoCollect(String infoId, final ResultCallback<Boolean> callBack) {
        JsonCallback rCB = new JsonCallback(callBack) {
            @Override
            public void onJsonReceived(String json) {
                if (callBack != null) {
                    callBack.onResult(true);
                }
            }

            @Override
            public void dispatchEvent(int cmd, int result, String msg) {
                // 事件 -3 且结果为 1 时回调 false，否则交给父类处理
                if ( callBack!=null && (-3==cmd && 1 == result)) {
                    callBack.onResult(false);
                } else {
                    super.dispatchEvent(cmd, result, msg);
                }
            }
        };
        int userId = UserPrefs.getInstance().getUserId();
        return addFavorite(String.valueOf(userId), infoId, infoType, rCB);
    }

    /**
     * Identical to addBookCollect apart from sending the counselor type.
     */
    public static HttpHandler addCounselorCollect(String counId, final ResultCallback<Boolean> callBack) {
        JsonCallback rCB = new JsonCallback(callBack) {
            @Override
            public void onJsonReceived(String json) {
                if (callBack != null) {
                    callBack.onResult(true);
                }
            }

            @Override
            public void dispatchEvent(int cmd, int result, String msg) {
                // 事件 -3 且结果为 1 时回调 false，否则交给父类处理
                if ( callBack!=null && (-3==cmd && 1 == result)) {
                    callBack.onResult(false);
                } else {
                    super.dispatchEvent(cmd, result, msg);
                }
            }
        };
        int userId = UserPrefs.getInstance().getUserId();
        return addFavorite(String.valueOf(userId), counId, counselorType, rCB);
    }

    /**
     * Identical to addBookCollect apart from sending the student type.
     */
    public static HttpHandler addStudentCollect(String stuId, final ResultCallback<Boolean> callBack) {
        JsonCallback rCB = new JsonCallback(callBack) {
            @Override
            public void onJsonReceived(String json) {
                if (callBack != null) {
                    callBack.onResult(true);
                }
            }

            @Override
            public void dispatchEvent(int cmd, int result, String msg) {
                // 事件 -3 且结果为 1 时回调 false，否则交给父类处理
                if ( callBack!=null && (-3==cmd && 1 == result)) {
                    callBack.onResult(false);
                } else {
                    super.dispatchEvent(cmd, result, msg);
                }
            }
        };
        int userId = UserPrefs.getInstance().getUserId();
        return addFavorite(String.valueOf(userId), stuId,studentType, rCB);
    }

    /**
     * Builds the same three fields as deleteFavorite but posts them to the add endpoint; the
     * caller's callback decides how success and the -3/1 event are reported.
     */
    private static HttpHandler addFavorite(String userId, String beCollectId,
                                             String collectType, JsonCallback callback) {
        Map<String, Object> obj = new HashMap<String, Object>();
        // 代表内容ID：图书ID/学生ID/顾问问ID/资讯ID
        obj.put("beCollectId", beCollectId);
        obj.put("userId", userId);
        // type 收藏资讯  收藏学生：COLLECT_STUDENT 收藏顾问：COLLECT_COUNSELOR 收藏图书：COLLECT_BOOK
        obj.put("collectType", collectType);
        return HttpClient.getInstance().post(
                "http://api.example/app/gsappMine/addFavorites.do", obj, callback);
    }

    /**
     * Boolean.valueOf yields true only when the text equals "true" ignoring case, so "TRUE" gives
     * true, while "1", an empty string or null all give false.
     */
    public static HttpHandler checkBookCollected(String bookId, final ResultCallback<Boolean> callBack) {
        JsonCallback rCB = new JsonCallback(callBack) {
            @Override
            public void onJsonReceived(String json) {
                if (callBack != null) {
                    callBack.onResult(Boolean.valueOf(json));
                }
            }
        };
        int userId = UserPrefs.getInstance().getUserId();
        return judgeCollected(String.valueOf(userId), bookId, bookType, rCB);
    }

    /**
     * Same check for an info item; the result follows the same Boolean.valueOf rule.
     */
    public static HttpHandler checkInfoCollected(String InfoId, final ResultCallback<Boolean> callBack) {
        JsonCallback rCB = new JsonCallback(callBack) {
            @Override
            public void onJsonReceived(String json) {
                if (callBack != null) {
                    callBack.onResult(Boolean.valueOf(json));
                }
            }
        };
        int userId = UserPrefs.getInstance().getUserId();
        return judgeCollected(String.valueOf(userId), InfoId, infoType, rCB);
    }

    /**
     * Same check for a student id.
     */
    public static HttpHandler checkStudentCollected(String stuId, final ResultCallback<Boolean> callBack) {
        JsonCallback rCB = new JsonCallback(callBack) {
            @Override
            public void onJsonReceived(String json) {
                if (callBack != null) {
                    callBack.onResult(Boolean.valueOf(json));
                }
            }
        };
        int userId = UserPrefs.getInstance().getUserId();
        return judgeCollected(String.valueOf(userId), stuId, studentType, rCB);
    }

    /**
     * Same check for a counselor id.
     */
    public static HttpHandler checkCounselorCollected(String counId, final ResultCallback<Boolean> callBack) {
        JsonCallback rCB = new JsonCallback(callBack) {
            @Override
            public void onJsonReceived(String json) {
                if (callBack != null) {
                    callBack.onResult(Boolean.valueOf(json));
                }
            }
        };
        int userId = UserPrefs.getInstance().getUserId();
        return judgeCollected(String.valueOf(userId), counId, counselorType, rCB);
    }

    /**
     * Sends the same fields as addFavorite but to a judge endpoint under a different path, whose
     * raw response text the check callbacks turn into a Boolean.
     */
    private static HttpHandler judgeCollected(String userId, String beCollectId,
                                             String collectType, JsonCallback callback) {
        Map<String, Object> obj = new HashMap<String, Object>();
        // 代表内容ID：图书ID/学生ID/顾问问ID/资讯ID
        obj.put("beCollectId", beCollectId);
        obj.put("userId", userId);
        // type 收藏资讯：COLLECT_INFO 收藏学生：COLLECT_STUDENT 收藏顾问：COLLECT_COUNSELOR 收藏图书：COLLECT_BOOK
        obj.put("collectType", collectType);
        return HttpClient.getInstance().post(
                "http://api.example/app/gsappInfo/judgeIsCollect.do", obj, callback);
    }
}
