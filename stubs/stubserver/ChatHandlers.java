package stubserver;

// Part of the stand-in for the chat service's server (im.example:
// log in, send, fetch, read acks, groups and their members, nicks, files) and for the backend's chat calls:
// consultation groups (student + assistant + counselor), the student's consultation quota and the bindings.

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import stubserver.StubServer.Fail;
import stubserver.StubServer.Req;

final class ChatHandlers {
    private final Store s;

    ChatHandlers(Store s) {
        this.s = s;
    }

    // ---- chat protocol ----

    Object login(Req r) {
        String password = s.chatAccounts.get(r.need("hxId"));
        if (password == null || !password.equals(r.p("password"))) throw new Fail("用户名或密码错误");
        return "";
    }

    private JSONObject group(String id) {
        JSONObject g = s.groups.get(id);
        if (g == null) throw new Fail("群组不存在");
        return g;
    }

    private static JSONObject members(JSONObject g) {
        JSONObject o = new JSONObject(true);
        o.put("groupId", g.getString("id"));
        o.put("members", g.getJSONArray("members"));
        return o;
    }

    /** Queues one copy for the receiver, or for every other member of the group. */
    Object send(Req r) {
        String from = r.need("from"), to = r.need("to");
        if (!s.chatAccounts.containsKey(from)) throw new Fail("发送者不存在");
        List<String> receivers = new ArrayList<>();
        if ("GroupChat".equals(r.p("chatType"))) {
            JSONArray members = group(to).getJSONArray("members");
            if (!members.contains(from)) throw new Fail("不在该群组中");
            for (Object m : members) if (!from.equals(m)) receivers.add((String) m);
        } else if (s.chatAccounts.containsKey(to)) {
            receivers.add(to);
        } else {
            throw new Fail("接收者不存在");
        }
        StubServer.Part f = r.files.get("file");
        JSONObject m = new JSONObject(true);
        m.put("kind", "msg");
        m.put("msgId", r.need("msgId"));
        m.put("from", from);
        m.put("to", to);
        m.put("chatType", r.p("chatType") == null ? "Chat" : r.p("chatType"));
        m.put("type", r.need("type"));
        m.put("text", r.p("text") == null ? "" : r.p("text"));
        m.put("length", r.i("length", 0));
        m.put("url", f == null ? "" : s.saveFile(f, "http://im.example/chat/file/"));
        m.put("fileName", f == null ? "" : f.name);
        m.put("time", System.currentTimeMillis());
        for (String to1 : receivers) s.queue(to1, m);
        JSONObject o = new JSONObject(true);
        o.put("msgId", m.get("msgId"));
        o.put("time", m.get("time"));
        o.put("url", m.get("url"));
        return o;
    }

    Object fetch(Req r) {
        List<JSONObject> q = s.queues.remove(r.need("hxId"));
        JSONArray l = new JSONArray();
        if (q != null) l.addAll(q);
        return l;
    }

    Object ack(Req r) {
        JSONObject a = new JSONObject(true);
        a.put("kind", "ack");
        a.put("msgId", r.need("msgId"));
        a.put("from", r.need("from"));
        s.queue(r.need("to"), a);
        return "";
    }

    Object groups(Req r) {
        String hx = r.need("hxId");
        JSONArray l = new JSONArray();
        for (JSONObject g : s.groups.values()) {
            if (g.getJSONArray("members").contains(hx)) l.add(members(g));
        }
        return l;
    }

    Object group(Req r) {
        return members(group(r.need("groupId")));
    }

    Object exitGroup(Req r) {
        JSONObject g = group(r.need("groupId"));
        if (!g.getJSONArray("members").remove(r.need("hxId"))) throw new Fail("不在该群组中");
        if (g.getJSONArray("members").isEmpty()) s.groups.remove(g.getString("id"));
        return "";
    }

    Object nick(Req r) {
        s.nicks.put(r.need("hxId"), r.need("nick"));
        return "";
    }

    // ---- backend: groups, quota, bindings ----

    private JSONObject role(String hxId, int kind, String what) {
        JSONObject u = s.userByName(hxId);
        if (u == null || u.getIntValue("personKind") != kind) throw new Fail(what + "不存在");
        return u;
    }

    /** The consultation group of a student and a counselor (with the student's assistant); made once, then reused. */
    Object createGroup(Req r) {
        JSONObject stu = role(r.need("studentHxID"), 1, "学生"), ass = role(r.need("assistanHxID"), 2, "助教"),
                cou = role(r.need("counselorHxID"), 3, "高手");
        JSONObject g = null;
        for (JSONObject x : s.groups.values()) {
            if (x.getString("stuHxId").equals(stu.getString("username")) && x.getString("couHxId").equals(cou.getString("username"))) g = x;
        }
        if (g == null) {
            g = new JSONObject(true);
            g.put("id", String.valueOf(s.nextGroupId++));
            g.put("stuHxId", stu.getString("username"));
            g.put("couHxId", cou.getString("username"));
            g.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            g.put("members", new JSONArray());
            s.groups.put(g.getString("id"), g);
        }
        g.put("assHxId", ass.getString("username"));
        for (JSONObject u : new JSONObject[]{stu, ass, cou}) {
            if (!g.getJSONArray("members").contains(u.getString("username"))) g.getJSONArray("members").add(u.getString("username"));
        }
        if (!s.counselors(stu).contains(cou.getIntValue("userId"))) s.counselors(stu).add(cou.getIntValue("userId"));
        return g.getString("id");
    }

    /** Deletes the groups and with them the student's binding to the counselor. */
    Object deleteGroups(Req r) {
        JSONArray ids = r.data().getJSONArray("groups");
        if (ids == null) throw new Fail("缺少参数 groups");
        int n = 0;
        for (Object id : ids) {
            JSONObject g = s.groups.remove(String.valueOf(id));
            if (g == null) continue;
            n++;
            JSONObject stu = s.userByName(g.getString("stuHxId")), cou = s.userByName(g.getString("couHxId"));
            if (stu != null && cou != null) s.counselors(stu).remove(Integer.valueOf(cou.getIntValue("userId")));
        }
        return String.valueOf(n);
    }

    /** gLimit: groups a student may hold; cLimit: consultations left, -1 when this counselor is already open to the student. */
    Object groupLimits(Req r) {
        JSONObject d = r.data();
        JSONObject stu = s.user(d.getString("stuUserId"), 1, "学生"), cou = s.user(d.getString("couUserId"), 3, "高手");
        JSONObject o = new JSONObject(true);
        o.put("gLimit", String.valueOf(stu.getIntValue("groupLimit")));
        o.put("cLimit", s.counselors(stu).contains(cou.getIntValue("userId")) ? "-1" : String.valueOf(stu.getIntValue("chatTimes")));
        JSONArray l = new JSONArray();
        for (JSONObject g : s.groups.values()) {
            if (g.getString("stuHxId").equals(stu.getString("username"))) {
                JSONObject row = (JSONObject) g.clone();
                row.remove("members");
                l.add(row);
            }
        }
        o.put("groups", l);
        return o;
    }

    /** flag 1 spends one consultation on the counselor (once); the answer is the number left. */
    Object chatTimes(Req r) {
        JSONObject stu = s.user(r.need("studentUserID"), 1, "学生"), cou = s.user(r.need("counselorUserID"), 3, "高手");
        if (r.i("flag", 0) == 1 && !s.counselors(stu).contains(cou.getIntValue("userId"))) {
            if (stu.getIntValue("chatTimes") <= 0) throw new Fail("交流机会已用完，分享可获得更多机会");
            stu.put("chatTimes", stu.getIntValue("chatTimes") - 1);
            stu.put("usedTimes", stu.getIntValue("usedTimes") + 1);
            s.counselors(stu).add(cou.getIntValue("userId"));
        }
        return String.valueOf(stu.getIntValue("chatTimes"));
    }

    /** A student's counselors; an assistant's or a counselor's students. */
    Object bindings(Req r) {
        JSONObject u = s.user(r.need("userID"));
        if (u == null || u.getIntValue("personKind") != r.i("personkind", u.getIntValue("personKind"))) throw new Fail("用户不存在");
        List<JSONObject> l = new ArrayList<>();
        if (u.getIntValue("personKind") == 1) {
            for (Object id : s.counselors(u)) if (s.user((Integer) id) != null) l.add(s.user((Integer) id));
        } else {
            l = s.studentsOf(u);
        }
        JSONArray out = new JSONArray();
        for (JSONObject x : l) out.add(s.view(x));
        return out;
    }
}
