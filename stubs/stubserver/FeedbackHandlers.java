package stubserver;

// Part of the stand-in for the feedback service's server (feedback.example): per install id, the user info it
// sent last and the texts it sent, each kept with the user info of its sending. Every call answers with that
// conversation.

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer.Req;

final class FeedbackHandlers {
    private final Store s;

    FeedbackHandlers(Store s) {
        this.s = s;
    }

    Object conversation(Req r) {
        return held(r);
    }

    private List<JSONObject> held(Req r) {
        return s.feedback.computeIfAbsent(r.need("uid"), k -> new ArrayList<>());
    }

    Object user(Req r) {
        s.feedbackUsers.put(r.need("uid"), JSON.parseObject(r.need("user")));
        return conversation(r);
    }

    Object send(Req r) {
        JSONObject m = new JSONObject(true);
        m.put("text", r.need("text"));
        m.put("user", s.feedbackUsers.get(r.need("uid")));
        held(r).add(m);
        return held(r);
    }
}
