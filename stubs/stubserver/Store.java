package stubserver;

// Part of the stand-in for the app's backend and chat server: the seed data read from the JSON files in
// the data directory, the state kept in memory while the server runs, and the user views the app reads.

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Store {
    static final long DAY = 24L * 3600 * 1000;
    static final int CHAT_TIMES = 2, GROUP_LIMIT = 3;
    static final String[] SCORES = {"comprehensive", "descConform", "teachAttitude", "teachQuality", "answerSpeed"};

    final long start = System.currentTimeMillis();
    final JSONArray regions, grades, info, books, chapters, appraisals, keywords;
    final JSONObject schools, subjects, config;
    final byte[] placeholder, apk;
    /** The latest version the update service holds: versionName, versionCode, updateLog. */
    JSONObject update;

    final Map<Integer, JSONObject> users = new LinkedHashMap<>();
    final Map<String, String> chatAccounts = new HashMap<>(), nicks = new HashMap<>(), sms = new HashMap<>();
    final Map<String, Set<String>> favourites = new HashMap<>(), subscriptions = new HashMap<>();
    final Map<String, Integer> shares = new HashMap<>(), keywordHits = new HashMap<>();
    final Map<String, JSONObject> groups = new LinkedHashMap<>();
    final Map<String, List<JSONObject>> queues = new HashMap<>();
    final Map<String, StubServer.Part> files = new HashMap<>();
    /** Feedback: install id -> the user info it last sent, and the texts it sent. */
    final Map<String, JSONObject> feedbackUsers = new HashMap<>();
    final Map<String, List<JSONObject>> feedback = new HashMap<>();
    int nextUserId = 1000, nextGroupId = 100000, nextFileId = 1;

    /** "r"+region id, "s"+school id, "d"+grade id, "g"/"b"+graduate/bachelor subject xId -> name; "x"+graduate subject id -> xId. */
    private final Map<String, String> names = new HashMap<>();
    private final Map<String, JSONObject> nodes = new HashMap<>();

    Store(File dir) throws IOException {
        regions = (JSONArray) read(dir, "regions.json");
        grades = (JSONArray) read(dir, "grades.json");
        info = (JSONArray) read(dir, "info.json");
        appraisals = (JSONArray) read(dir, "appraisals.json");
        keywords = (JSONArray) read(dir, "keywords.json");
        schools = (JSONObject) read(dir, "schools.json");
        subjects = (JSONObject) read(dir, "subjects.json");
        config = (JSONObject) read(dir, "config.json");
        JSONObject b = (JSONObject) read(dir, "books.json");
        books = b.getJSONArray("books");
        chapters = b.getJSONArray("chapters");
        placeholder = Files.readAllBytes(new File(dir, "placeholder.png").toPath());
        update = (JSONObject) read(dir, "update.json");
        apk = Files.readAllBytes(new File(dir, "update.apk").toPath());
        for (Object o : (JSONArray) read(dir, "users.json")) {
            JSONObject u = (JSONObject) o;
            u.put("createTime", start - DAY * (Integer) u.remove("createDaysAgo"));
            users.put(u.getIntValue("userId"), u);
            chatAccounts.put(u.getString("username"), u.getString("hxPassword"));
        }
        dated(info, "addtime", "daysAgo");
        dated(appraisals, "appraiseTime", "daysAgo");
        dated(books, "create_time", "createDaysAgo");
        sortDesc(info, "addtime");
        for (Object o : regions) names.put("r" + ((JSONObject) o).getString("id"), ((JSONObject) o).getString("name"));
        for (Object o : grades) names.put("d" + ((JSONObject) o).getString("id"), ((JSONObject) o).getString("name"));
        for (Object o : schools.getJSONArray("bachelor")) names.put("s" + ((JSONObject) o).getString("id"), ((JSONObject) o).getString("name"));
        for (Object o : schools.getJSONArray("graduate")) names.put("s" + ((JSONObject) o).getString("id"), ((JSONObject) o).getString("name"));
        walk(subjects.getJSONArray("graduate"), "g");
        walk(subjects.getJSONArray("bachelor"), "b");
    }

    private static Object read(File dir, String name) throws IOException {
        return JSON.parse(new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8));
    }

    private void dated(JSONArray rows, String key, String daysKey) {
        for (Object o : rows) ((JSONObject) o).put(key, start - DAY * (Integer) ((JSONObject) o).remove(daysKey));
    }

    static void sortDesc(List<Object> rows, final String key) {
        Collections.sort(rows, (x, y) -> Double.compare(((JSONObject) y).getDoubleValue(key), ((JSONObject) x).getDoubleValue(key)));
    }

    private void walk(JSONArray tree, String kind) {
        if (tree == null) return;
        for (Object o : tree) {
            JSONObject n = (JSONObject) o;
            names.put(kind + n.getString("xId"), n.getString("name"));
            nodes.put(kind + n.getString("xId"), n);
            if (kind.equals("g")) names.put("x" + n.getString("id"), n.getString("xId"));
            walk(n.getJSONArray("xuekeBeanList"), kind);
        }
    }

    String name(String key) {
        String n = names.get(key);
        return n == null ? "" : n;
    }

    JSONObject subject(String xId) {
        return nodes.get("g" + xId);
    }

    JSONObject school(String id) {
        for (String kind : new String[]{"graduate", "bachelor"}) {
            JSONObject s = find(schools.getJSONArray(kind), "id", id);
            if (s != null) return s;
        }
        return null;
    }

    static JSONObject find(JSONArray rows, String key, String value) {
        for (Object o : rows) {
            if (String.valueOf(((JSONObject) o).get(key)).equals(value)) return (JSONObject) o;
        }
        return null;
    }

    /** One page (0-based) of a list. */
    static JSONArray page(List<?> rows, int page, int size) {
        JSONArray out = new JSONArray();
        for (int i = Math.max(page, 0) * size; i < rows.size() && i < (Math.max(page, 0) + 1) * size; i++) out.add(rows.get(i));
        return out;
    }

    static <T> Set<T> set(Map<String, Set<T>> map, String key) {
        Set<T> s = map.get(key);
        if (s == null) map.put(key, s = new LinkedHashSet<>());
        return s;
    }

    // ---- users ----

    JSONObject user(int id) {
        return users.get(id);
    }

    JSONObject user(String id) {
        return id == null || !id.trim().matches("\\d+") ? null : users.get(Integer.parseInt(id.trim()));
    }

    JSONObject userByName(String username) {
        for (JSONObject u : users.values()) {
            if (u.getString("username").equals(username)) return u;
        }
        return null;
    }

    /** The chat id is the username; a numeric user id is taken too. */
    JSONObject userByHx(String hxId) {
        JSONObject u = userByName(hxId);
        return u != null ? u : user(hxId);
    }

    JSONObject user(String id, int kind, String what) {
        JSONObject u = user(id);
        if (u == null || u.getIntValue("personKind") != kind) throw new StubServer.Fail(what + "不存在");
        return u;
    }

    List<JSONObject> byKind(int kind) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject u : users.values()) {
            if (u.getIntValue("personKind") == kind) l.add(u);
        }
        return l;
    }

    /** Students bound to the counselor (through a consultation) or, for an assistant, assigned to it. */
    List<JSONObject> studentsOf(JSONObject u) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject s : byKind(1)) {
            if (u.getIntValue("personKind") == 2 ? s.getIntValue("assistantId") == u.getIntValue("userId")
                    : counselors(s).contains(u.getIntValue("userId"))) l.add(s);
        }
        return l;
    }

    JSONArray counselors(JSONObject student) {
        JSONArray c = student.getJSONArray("counselors");
        if (c == null) student.put("counselors", c = new JSONArray());
        return c;
    }

    String saveFile(StubServer.Part p, String urlPrefix) {
        String id = String.valueOf(nextFileId++);
        files.put(id, p);
        return urlPrefix + id;
    }

    List<JSONObject> appraisalsOf(String counselorId) {
        List<JSONObject> l = new ArrayList<>();
        for (Object o : appraisals) {
            JSONObject a = (JSONObject) o;
            if (a.getString("beEvaluatorId").equals(counselorId)) l.add(evaluation(a));
        }
        Collections.sort(l, (x, y) -> Long.compare(y.getLongValue("appraiseTime"), x.getLongValue("appraiseTime")));
        return l;
    }

    JSONObject evaluation(JSONObject a) {
        JSONObject e = new JSONObject(true);
        for (String k : SCORES) e.put(k, a.getIntValue(k));
        JSONObject from = user(a.getString("valuatorId")), to = user(a.getString("beEvaluatorId"));
        e.put("content", a.getString("content"));
        e.put("valuatorId", a.getString("valuatorId"));
        e.put("valuatorName", a.containsKey("valuatorName") ? a.getString("valuatorName") : from == null ? "" : from.getString("name"));
        e.put("photo", from == null ? "" : from.getString("photo"));
        e.put("beEvaluatorId", a.getString("beEvaluatorId"));
        e.put("beEvaluatorName", a.containsKey("beEvaluatorName") ? a.getString("beEvaluatorName") : to == null ? "" : to.getString("name"));
        e.put("appraiseTime", a.getLongValue("appraiseTime"));
        return e;
    }

    /** A user as the app reads it: User/TutorProfile keys, plus JobUser keys (assistant) or TutorDetail keys (counselor). */
    JSONObject view(JSONObject u) {
        JSONObject v = new JSONObject(true);
        int kind = u.getIntValue("personKind");
        v.put("userId", u.getIntValue("userId"));
        v.put("slsId", u.getString("username"));
        v.put("hxID", u.getString("username"));
        for (String k : new String[]{"username", "personKind", "name", "sex", "age", "phone", "email", "qq", "photo", "regionID", "collegeID"}) {
            if (u.get(k) != null) v.put(k, u.get(k));
        }
        v.put("region", name("r" + u.getString("regionID")));
        v.put("college", name("s" + u.getString("collegeID")));
        if (kind == 1) {
            v.put("gradeID", u.getIntValue("gradeID"));
            v.put("grade", name("d" + u.getString("gradeID")));
            pair(v, u, "bachelorCollegeID", "bachelorCollege", "s");
            pair(v, u, "xuekeID", "xueke", "b");
            pair(v, u, "targetCollegeID", "targetCollege", "s");
            pair(v, u, "targetXuekeID", "targetXueke", "g");
            JSONObject a = user(u.getIntValue("assistantId"));
            v.put("assistantslsID", a == null ? "" : a.getString("username"));
            v.put("assistantGsUserID", a == null ? "" : a.getString("userId"));
        } else if (kind == 2) {
            v.put("jobNumber", u.getString("jobNumber"));
            v.put("jobCategoryName", u.getString("jobCategoryName"));
        } else if (kind == 3) {
            String school = name("s" + u.getString("masterSid"));
            v.put("collegeID", u.getString("masterSid"));
            v.put("college", school);
            v.put("masterSName", school);
            v.put("masterName", school);
            v.put("masterXuekeName", name("g" + u.getString("masterXuekeId")));
            v.put("masterXueke1Name", name("g" + u.getString("masterXueke1Id")));
            v.put("masterXueke2Name", name("g" + u.getString("masterXueke2Id")));
            v.put("regularSName", name("s" + u.getString("regularSid")));
            v.put("regularXuekeName", name("b" + u.getString("regularXuekeId")));
            v.put("regularXueke1Name", name("b" + u.getString("regularXueke1Id")));
            v.put("regularXueke2Name", name("b" + u.getString("regularXueke2Id")));
            v.put("targetCollegeID", u.getString("masterSid"));
            v.put("targetCollege", school);
            v.put("targetXuekeID", u.getString("masterXuekeId"));
            v.put("targetXueke", v.getString("masterXuekeName"));
            v.put("bachelorCollegeID", u.getString("regularSid"));
            v.put("bachelorCollege", v.getString("regularSName"));
            v.put("xuekeID", u.getString("regularXuekeId"));
            v.put("xueke", v.getString("regularXuekeName"));
            v.put("currentProvinceName", v.getString("region"));
            v.put("currentCityName", u.getString("city"));
            for (String k : new String[]{"masterSid", "masterXuekeId", "masterXueke1Id", "masterXueke2Id", "cityCode", "city",
                    "masterEntranceTime", "masterYearLimit", "masterFaculty", "videoUrl", "description", "totalScore", "politicsScore",
                    "mathName", "mathScore", "mathCode", "flName", "flScore", "flCode", "pc1Name", "pc1Score", "pc1Code",
                    "pc2Name", "pc2Score", "pc2Code", "totalHour", "heat"}) {
                v.put(k, u.get(k));
            }
            v.put("coachStudent", u.getIntValue("coachStudent") + studentsOf(u).size());
            List<JSONObject> ap = appraisalsOf(u.getString("userId"));
            v.put("appraiseNum", ap.size());
            for (String k : SCORES) {
                double sum = 0;
                for (JSONObject a : ap) sum += a.getIntValue(k);
                v.put(k, String.format("%.1f", ap.isEmpty() ? 0 : sum / ap.size()));
            }
            v.put("counselorAppraiseBeanList", ap);
            v.put("imageInfoBeanList", u.getJSONArray("images"));
        }
        return v;
    }

    private void pair(JSONObject v, JSONObject u, String idKey, String nameKey, String kind) {
        String id = u.getString(idKey);
        v.put(idKey, id == null ? "" : id);
        v.put(nameKey, name(kind + id));
    }

    // ---- chat ----

    void queue(String hxId, JSONObject item) {
        List<JSONObject> q = queues.get(hxId);
        if (q == null) queues.put(hxId, q = new ArrayList<>());
        q.add(item);
    }
}
