package stubserver;

// Part of the stand-in for the app's backend: regions, schools, subjects, grades and config; info items, books
// and chapters; counselor search, hot lists and keywords; favourites and subscriptions; images, pages and
// uploaded files; and the update service (update.example) that the update stand-in asks.

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import stubserver.StubServer.Fail;
import stubserver.StubServer.Raw;
import stubserver.StubServer.Req;

final class ContentHandlers {
    private static final int INFO_PAGE = 5, BOOK_PAGE = 5, HOT_COUNSELORS = 6, HOT_INFO = 5, KEYWORDS = 10;
    private static final List<String> COLLECT = Arrays.asList("COLLECT_BOOK", "COLLECT_INFO", "COLLECT_STUDENT", "COLLECT_COUNSELOR");
    private static final List<String> SUBSCRIBE = Arrays.asList("SUBSCRIBER_SCHOOL", "SUBSCRIBER_XUEKE");
    private final Store s;

    ContentHandlers(Store s) {
        this.s = s;
    }

    // ---- base data ----

    Object graduateSubjects(Req r) {
        return s.subjects.getJSONArray("graduate");
    }

    Object bachelorSubjects(Req r) {
        return s.subjects.getJSONArray("bachelor");
    }

    Object regions(Req r) {
        return s.regions;
    }

    Object grades(Req r) {
        return s.grades;
    }

    Object graduateSchools(Req r) {
        return schools("graduate", r.need("pID"));
    }

    Object bachelorSchools(Req r) {
        return schools("bachelor", r.need("pID"));
    }

    private JSONArray schools(String kind, String region) {
        JSONArray l = new JSONArray();
        for (Object o : s.schools.getJSONArray(kind)) {
            if (region.equals(((JSONObject) o).getString("aid"))) l.add(o);
        }
        return l;
    }

    Object config(Req r) {
        JSONArray c = s.config.getJSONArray(r.need("type"));
        if (c == null) throw new Fail("没有这类配置");
        return c;
    }

    /** type 1: a counselor's heat (heatID = user id), type 2: an info item's. */
    Object heat(Req r) {
        String type = r.need("type"), id = r.need("heatID");
        JSONObject row = type.equals("1") ? s.user(id, 3, "高手") : type.equals("2") ? Store.find(s.info, "id", id) : null;
        if (row == null) throw new Fail("没有这条记录");
        row.put("heat", row.getIntValue("heat") + 1);
        return String.valueOf(row.getIntValue("heat"));
    }

    Object image(Req r) {
        return new Raw("image/png", s.placeholder);
    }

    Object page(Req r) {
        String html = s.config.getJSONObject("pages").getString(r.path.substring(r.path.lastIndexOf('/') + 1));
        if (html == null) throw new Fail("页面不存在");
        return new Raw("text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    Object file(Req r) {
        StubServer.Part p = s.files.get(r.path.substring(r.path.lastIndexOf('/') + 1));
        if (p == null) throw new Fail("文件不存在");
        return new Raw(p.type, p.bytes);
    }

    // ---- update service ----

    /** Whether the latest version's code is above the app's (versionCode); if so, its name and update log. */
    Object latestVersion(Req r) {
        JSONObject o = new JSONObject(true);
        o.put("update", s.update.getIntValue("versionCode") > Integer.parseInt(r.need("versionCode")));
        if (o.getBooleanValue("update")) {
            o.put("version", s.update.getString("versionName"));
            o.put("updateLog", s.update.getString("updateLog"));
        }
        return o;
    }

    Object apk(Req r) {
        return new Raw("application/vnd.android.package-archive", s.apk);
    }

    // ---- info and books ----

    private static boolean eq(Req r, String param, JSONObject row, String key) {
        String v = r.p(param);
        return v == null || v.isEmpty() || v.equals(row.getString(key));
    }

    private static boolean has(String keyword, JSONObject row, String... keys) {
        if (keyword == null || keyword.trim().isEmpty()) return true;
        for (String k : keys) {
            if (row.getString(k) != null && row.getString(k).contains(keyword.trim())) return true;
        }
        return false;
    }

    Object infoByType(Req r) {
        List<Object> l = new ArrayList<>();
        for (Object o : s.info) {
            JSONObject i = (JSONObject) o;
            boolean ok = eq(r, "type", i, "type") && eq(r, "childtype", i, "childtype") && eq(r, "origin", i, "origin")
                    && eq(r, "area", i, "aid") && eq(r, "school", i, "sid");
            String x = s.name("x" + i.getString("zid"));
            for (String m : new String[]{"major1", "major2", "major3"}) {
                String v = r.p(m);
                if (v != null && !v.isEmpty() && !x.startsWith(v) && !v.startsWith(x)) ok = false;
            }
            if (ok) l.add(i);
        }
        return Store.page(l, r.i("start", 1) - 1, INFO_PAGE);
    }

    Object infoByKeyword(Req r) {
        List<Object> l = new ArrayList<>();
        for (Object o : s.info) {
            if (has(r.p("keyword"), (JSONObject) o, "title", "keywords", "description")) l.add(o);
        }
        return Store.page(l, r.i("start", 1) - 1, INFO_PAGE);
    }

    Object infoById(Req r) {
        JSONObject i = Store.find(s.info, "id", r.need("id"));
        if (i == null) throw new Fail("资讯不存在");
        return i;
    }

    /** type 1: the hottest counselors (Teacher rows), type 2: the hottest info items. */
    Object hotList(Req r) {
        String type = r.need("type");
        JSONArray l = new JSONArray();
        if (type.equals("1")) {
            List<Object> c = new ArrayList<Object>(s.byKind(3));
            Store.sortDesc(c, "heat");
            for (Object o : c.subList(0, Math.min(HOT_COUNSELORS, c.size()))) {
                JSONObject v = s.view((JSONObject) o), t = new JSONObject(true);
                t.put("id", v.getIntValue("userId"));
                t.put("heat", v.getIntValue("heat"));
                t.put("gs_user_id", v.getIntValue("userId"));
                for (String k : new String[]{"name", "photo", "masterSName", "masterXuekeName", "masterXueke1Name", "masterXueke2Name"}) t.put(k, v.get(k));
                l.add(t);
            }
        } else if (type.equals("2")) {
            List<Object> i = new ArrayList<Object>(s.info);
            Store.sortDesc(i, "heat");
            l.addAll(i.subList(0, Math.min(HOT_INFO, i.size())));
        } else {
            throw new Fail("没有这类列表");
        }
        return l;
    }

    Object booksByType(Req r) {
        List<Object> l = new ArrayList<>();
        for (Object o : s.books) {
            if (eq(r, "type", (JSONObject) o, "type")) l.add(o);
        }
        return Store.page(l, r.i("pageIndex", 0), BOOK_PAGE);
    }

    Object booksByKeyword(Req r) {
        List<Object> l = new ArrayList<>();
        for (Object o : s.books) {
            if (has(r.p("key_word"), (JSONObject) o, "book_name", "key_word", "description")) l.add(o);
        }
        return Store.page(l, r.i("pageIndex", 0), BOOK_PAGE);
    }

    Object chapters(Req r) {
        String book = r.need("bookID");
        if (Store.find(s.books, "id", book) == null) throw new Fail("书籍不存在");
        JSONArray l = new JSONArray();
        for (Object o : s.chapters) {
            JSONObject c = (JSONObject) o;
            if (c.getString("book_id").equals(book)) {
                JSONObject row = (JSONObject) c.clone();
                row.remove("content");
                l.add(row);
            }
        }
        return l;
    }

    Object chapter(Req r) {
        JSONObject c = Store.find(s.chapters, "id", r.need("chapterID"));
        if (c == null) throw new Fail("章节不存在");
        return c.getString("content");
    }

    // ---- counselor search ----

    Object searchByOptions(Req r) {
        if (r.i("type", 1) != 1) throw new Fail("不支持的搜索类型");
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject u : s.byKind(3)) {
            if (eq(r, "regionId", u, "regionID") && eq(r, "masterSid", u, "masterSid") && eq(r, "masterXuekeId", u, "masterXuekeId")
                    && eq(r, "masterXueke1Id", u, "masterXueke1Id") && eq(r, "masterXueke2Id", u, "masterXueke2Id")) l.add(s.view(u));
        }
        return results(r, l);
    }

    Object searchByKeyword(Req r) {
        if (r.i("type", 1) != 1) throw new Fail("不支持的搜索类型");
        String k = r.p("keyword");
        if (k != null && !k.trim().isEmpty()) {
            Integer n = s.keywordHits.get(k.trim());
            s.keywordHits.put(k.trim(), n == null ? 1 : n + 1);
        }
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject u : s.byKind(3)) {
            JSONObject v = s.view(u);
            if (has(k, v, "name", "username", "masterSName", "masterXuekeName", "masterXueke1Name", "masterXueke2Name", "region", "masterFaculty")) l.add(v);
        }
        return results(r, l);
    }

    private Object results(Req r, List<JSONObject> l) {
        String field = r.p("sortField");
        Comparator<JSONObject> c = "USERNAME".equals(field) ? Comparator.comparing((JSONObject v) -> v.getString("username"))
                : "TEACH_NUM".equals(field) ? Comparator.comparingInt((JSONObject v) -> v.getIntValue("coachStudent"))
                : "COMPREHENSIVE".equals(field) ? Comparator.comparingDouble((JSONObject v) -> v.getDoubleValue("comprehensive")) : null;
        if (c != null) Collections.sort(l, "DESC".equals(r.p("sortType")) ? c.reversed() : c);
        JSONObject o = new JSONObject();
        o.put("cozePersonBeanList", Store.page(l, r.i("pageNo", 0), r.i("pageSize", 10)));
        return o;
    }

    /** The seed keywords and those searched for, most searched first. */
    Object keywords(Req r) {
        List<String> l = new ArrayList<>(s.keywords.toJavaList(String.class));
        for (String k : s.keywordHits.keySet()) if (!l.contains(k)) l.add(k);
        Collections.sort(l, Comparator.comparingInt((String k) -> s.keywordHits.containsKey(k) ? -s.keywordHits.get(k) : 0));
        JSONArray out = new JSONArray();
        for (String k : l.subList(0, Math.min(KEYWORDS, l.size()))) {
            JSONObject o = new JSONObject();
            o.put("keyword", k);
            out.add(o);
        }
        return out;
    }

    // ---- favourites and subscriptions ----

    private Set<String> collected(Req r) {
        if (s.user(r.need("userId")) == null) throw new Fail("请先登录");
        if (!COLLECT.contains(r.p("collectType"))) throw new Fail("收藏类型错误");
        return Store.set(s.favourites, r.need("userId") + "|" + r.p("collectType"));
    }

    private Object collectable(String type, String id) {
        if (type.equals("COLLECT_BOOK")) return Store.find(s.books, "id", id);
        if (type.equals("COLLECT_INFO")) return Store.find(s.info, "id", id);
        JSONObject u = s.user(id);
        return u != null && u.getIntValue("personKind") == (type.equals("COLLECT_STUDENT") ? 1 : 3) ? s.view(u) : null;
    }

    Object addFavorite(Req r) {
        Set<String> f = collected(r);
        String id = r.need("beCollectId");
        if (collectable(r.p("collectType"), id) == null) throw new Fail("收藏的内容不存在");
        if (!f.add(id)) throw new Fail("已经收藏过了");
        return "";
    }

    Object deleteFavorite(Req r) {
        if (!collected(r).remove(r.need("beCollectId"))) throw new Fail("尚未收藏");
        return "";
    }

    Object isFavorite(Req r) {
        return collected(r).contains(r.need("beCollectId"));
    }

    /** The user's favourites of one kind, newest first. */
    Object favorites(Req r) {
        List<String> ids = new ArrayList<>(collected(r));
        Collections.reverse(ids);
        JSONArray l = new JSONArray();
        for (String id : ids) {
            Object o = collectable(r.p("collectType"), id);
            if (o != null) l.add(o);
        }
        return l;
    }

    private Set<String> subscribed(Req r) {
        if (s.user(r.need("userId")) == null) throw new Fail("请先登录");
        if (!SUBSCRIBE.contains(r.p("beSubscriberType"))) throw new Fail("订阅类型错误");
        return Store.set(s.subscriptions, r.need("userId") + "|" + r.p("beSubscriberType"));
    }

    Object addSubscription(Req r) {
        Set<String> l = subscribed(r);
        String id = r.need("beSubscriberId");
        if ((r.p("beSubscriberType").equals("SUBSCRIBER_SCHOOL") ? s.school(id) : s.subject(id)) == null) throw new Fail("订阅的内容不存在");
        if (!l.add(id)) throw new Fail("已经订阅过了");
        return "";
    }

    Object deleteSubscription(Req r) {
        if (!subscribed(r).remove(r.need("beSubscriberId"))) throw new Fail("尚未订阅");
        return "";
    }

    Object subscriptions(Req r) {
        String user = r.need("userId");
        if (s.user(user) == null) throw new Fail("请先登录");
        JSONArray schools = new JSONArray(), subjects = new JSONArray();
        for (String id : Store.set(s.subscriptions, user + "|SUBSCRIBER_SCHOOL")) schools.add(s.school(id));
        for (String id : Store.set(s.subscriptions, user + "|SUBSCRIBER_XUEKE")) subjects.add(s.subject(id));
        JSONObject o = new JSONObject(true);
        o.put("oSchoolItemList", schools);
        o.put("xuekeBeanList", subjects);
        return o;
    }
}
