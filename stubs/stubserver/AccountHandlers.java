package stubserver;

// Part of the stand-in for the app's backend: accounts (login, register, SMS codes, passwords), profiles and
// their edits, assistant binding, appraisals, student status, sharing and the counselor agreement.

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import stubserver.StubServer.Fail;
import stubserver.StubServer.Req;

final class AccountHandlers {
    private final Store s;
    private final Random random = new Random();

    AccountHandlers(Store s) {
        this.s = s;
    }

    Object login(Req r) {
        JSONObject u = s.userByName(r.need("username"));
        if (u == null || !u.getString("password").equals(r.p("password"))) throw new Fail("用户名或密码错误");
        JSONObject o = new JSONObject(true);
        o.put("personKind", u.getIntValue("personKind"));
        o.put("userId", u.getIntValue("userId"));
        o.put("username", u.getString("username"));
        o.put("hxID", u.getString("username"));
        o.put("hxPassword", u.getString("hxPassword"));
        o.put("counselorAgree", u.getBooleanValue("agreed") ? "1" : "0");
        o.put("cozePersonBean", s.view(u));
        return o;
    }

    Object register(Req r) {
        String username = r.need("username"), phone = r.need("phone"), region = r.need("regionID");
        if (s.userByName(username) != null) throw new Fail("用户名已存在");
        if (!withPhone(phone).isEmpty()) throw new Fail("该手机号已注册");
        if (s.config.getJSONArray("1").contains(region)) throw new Fail("该地区暂未开通服务");
        JSONObject u = new JSONObject(true);
        int id = s.nextUserId++;
        u.put("userId", id);
        u.put("username", username);
        u.put("password", r.need("password"));
        u.put("hxPassword", Integer.toHexString(random.nextInt() | 0x10000000));
        u.put("personKind", r.i("personKind", 1));
        u.put("name", "");
        u.put("phone", phone);
        u.put("email", "");
        u.put("photo", "http://server.example/images/avatar_default.png");
        u.put("regionID", region);
        u.put("collegeID", r.need("collegeID"));
        u.put("gradeID", r.i("gradeID", 0));
        u.put("invitationCode", r.p("invitationCode"));
        u.put("chatTimes", Store.CHAT_TIMES);
        u.put("groupLimit", Store.GROUP_LIMIT);
        u.put("createTime", System.currentTimeMillis());
        s.users.put(id, u);
        s.chatAccounts.put(username, u.getString("hxPassword"));
        return String.valueOf(id);
    }

    private List<JSONObject> withPhone(String phone) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject u : s.users.values()) {
            if (phone.equals(u.getString("phone"))) l.add(u);
        }
        return l;
    }

    Object checkPhone(Req r) {
        return String.valueOf(withPhone(r.need("phone")).size());
    }

    Object findUser(Req r) {
        if (s.userByName(r.need("username")) != null) throw new Fail("用户名已存在");
        return "";
    }

    Object sendSms(Req r) {
        String phone = r.need("phone");
        if (!phone.matches("1\\d{10}")) throw new Fail("手机号格式不正确");
        String code = String.format("%06d", random.nextInt(1000000));
        s.sms.put(phone, code);
        JSONObject o = new JSONObject(true);
        o.put("phone", phone);
        o.put("code", code);
        return o;
    }

    /** Gives the student an assistant serving the region (the least busy one), keeping one already bound. */
    Object bindAssistant(Req r) {
        JSONObject u = s.user(r.need("userID"), 1, "学生");
        JSONObject a = s.user(u.getIntValue("assistantId"));
        if (a == null) {
            String region = r.p("regonid") == null || r.p("regonid").isEmpty() ? u.getString("regionID") : r.p("regonid");
            for (boolean anyRegion : new boolean[]{false, true}) {
                for (JSONObject c : s.byKind(2)) {
                    if ((anyRegion || c.getJSONArray("regions").contains(region))
                            && (a == null || s.studentsOf(c).size() < s.studentsOf(a).size())) a = c;
                }
                if (a != null) break;
            }
            if (a == null) throw new Fail("暂无可分配的助教");
            u.put("assistantId", a.getIntValue("userId"));
        }
        return assistantOf(u);
    }

    private JSONObject assistantOf(JSONObject student) {
        JSONObject a = s.user(student.getIntValue("assistantId")), o = new JSONObject(true);
        o.put("assistantslsID", a == null ? "" : a.getString("username"));
        o.put("assistantGsUserID", a == null ? 0 : a.getIntValue("userId"));
        return o;
    }

    Object findAssistant(Req r) {
        JSONObject u = s.userByHx(r.need("studentHxID"));
        if (u == null || u.getIntValue("personKind") != 1) throw new Fail("学生不存在");
        return assistantOf(u);
    }

    Object userDetails(Req r) {
        JSONObject u = s.user(r.need("userId"));
        if (u == null) throw new Fail("用户不存在");
        return s.view(u);
    }

    Object cozeList(Req r) {
        JSONArray l = new JSONArray();
        for (String hx : r.all("userSlsIdList")) {
            JSONObject u = s.userByHx(hx);
            if (u != null) l.add(s.view(u));
        }
        JSONObject o = new JSONObject();
        o.put("cozePersonBeanList", l);
        return o;
    }

    /** Copies the params that were sent ("param" or "param:field") into the user; a "file" part becomes the avatar. */
    private JSONObject edit(Req r, JSONObject u, String... keys) {
        for (String k : keys) {
            String[] pf = k.split(":");
            String v = r.p(pf[0]);
            if (v != null) u.put(pf[pf.length - 1], v);
        }
        StubServer.Part f = r.files.get("file");
        if (f != null) u.put("photo", s.saveFile(f, "http://server.example/upload/"));
        JSONObject o = new JSONObject();
        o.put("photo", u.getString("photo"));
        return o;
    }

    Object modifyStudent(Req r) {
        JSONObject u = s.userByName(r.need("username"));
        if (u == null) throw new Fail("用户不存在");
        return edit(r, u, "gender:sex", "gradeID", "name", "regionID", "collegeID", "phone", "email", "bachelorCollegeID",
                "xuekeID", "targetCollegeID", "targetXuekeID", "age");
    }

    Object modifyAssistant(Req r) {
        return edit(r, s.user(r.need("gsUserId"), 2, "助教"), "name", "email", "age");
    }

    Object modifyCounselor(Req r) {
        JSONObject u = s.user(r.need("counselorUserID"), 3, "高手");
        if (!r.files.containsKey("file")) throw new Fail("请选择头像");
        return edit(r, u).getString("photo");
    }

    Object appraisals(Req r) {
        return s.appraisalsOf(s.user(r.need("userId"), 3, "高手").getString("userId"));
    }

    Object addAppraisal(Req r) {
        JSONObject to = s.user(r.need("beEvaluatorId"), 3, "被评价的高手");
        JSONObject from = s.user(r.need("valuatorId"));
        if (from == null) throw new Fail("评价人不存在");
        JSONObject a = new JSONObject(true);
        for (String k : Store.SCORES) {
            int v = Integer.parseInt(r.need(k));
            if (v < 1 || v > 5) throw new Fail("评分应在1到5之间");
            a.put(k, v);
        }
        a.put("content", r.p("content") == null ? "" : r.p("content"));
        a.put("valuatorId", from.getString("userId"));
        a.put("valuatorName", r.p("valuatorName") == null ? from.getString("name") : r.p("valuatorName"));
        a.put("beEvaluatorId", to.getString("userId"));
        a.put("beEvaluatorName", r.p("beEvaluatorName") == null ? to.getString("name") : r.p("beEvaluatorName"));
        a.put("appraiseTime", System.currentTimeMillis());
        s.appraisals.add(a);
        return "";
    }

    Object studentStatus(Req r) {
        JSONObject u = s.user(r.need("studentUserID"), 1, "学生"), o = new JSONObject(true);
        o.put("type", u.containsKey("statusType") ? u.getIntValue("statusType") : 1);
        o.put("studentUserID", u.getString("userId"));
        o.put("create_time", u.getLongValue("createTime"));
        o.put("all_times", u.getIntValue("allTimes"));
        o.put("user_times", u.getIntValue("usedTimes"));
        o.put("description", u.getString("statusDesc") == null ? "" : u.getString("statusDesc"));
        return o;
    }

    Object updateStudentStatus(Req r) {
        JSONObject u = s.user(r.need("studentUserID"), 1, "学生");
        int type = r.i("type", 0), all = r.i("all_times", -1);
        if (type != 0 && (type < 1 || type > 3)) throw new Fail("咨询进度应在1到3之间");
        if (type != 0) u.put("statusType", type);
        if (all >= 0) u.put("allTimes", all);
        if (r.p("description") != null) u.put("statusDesc", r.p("description"));
        return "";
    }

    Object changePassword(Req r) {
        JSONObject u = s.userByName(r.need("username"));
        if (u == null) throw new Fail("用户不存在");
        if (!u.getString("password").equals(r.p("oldPwd"))) throw new Fail("原密码错误");
        u.put("password", r.need("newPwd"));
        return "";
    }

    Object resetPassword(Req r) {
        List<JSONObject> l = withPhone(r.need("phone"));
        if (l.isEmpty()) throw new Fail("该手机号未注册");
        for (JSONObject u : l) u.put("password", r.need("newPassword"));
        return "";
    }

    Object userByPhone(Req r) {
        List<JSONObject> l = withPhone(r.need("phone"));
        if (l.isEmpty()) throw new Fail("该手机号未注册");
        return l.get(0).getString("username");
    }

    /** Counts the share; a student's first share of each kind earns one more consultation. */
    Object share(Req r) {
        JSONObject d = r.data();
        String key = d.getString("userID") + "|" + d.getString("type");
        Integer n = s.shares.get(key);
        s.shares.put(key, n = n == null ? 1 : n + 1);
        JSONObject u = s.user(d.getString("userID")), o = new JSONObject();
        boolean reward = n == 1 && u != null && u.getIntValue("personKind") == 1;
        if (reward) u.put("chatTimes", u.getIntValue("chatTimes") + 1);
        o.put("add", reward ? "1" : "0");
        return o;
    }

    Object agree(Req r) {
        s.user(r.data().getString("userID"), 3, "高手").put("agreed", true);
        return "";
    }

    Object heartBeat(Req r) {
        JSONObject u = s.user(r.data().getString("userID"));
        if (u == null) throw new Fail("用户不存在");
        u.put("lastSeen", System.currentTimeMillis());
        return "";
    }
}
