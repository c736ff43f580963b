package cn.elrotia.gaoshou.chat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.alibaba.fastjson.JSON;
import com.easemob.chat.EMChatManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;


/** The chat tests' shared steps: logging in as a user does, and the other user's device. */
final class ChatUsers {
    private ChatUsers() {
    }

    /** The other user's device posts a text message to the chat server; the app then fetches at once. */
    static void receive(String from, String to, boolean group, String text) throws Exception {
        post("http://im.example/chat/send", "msgId", "t" + System.nanoTime(), "from", from, "to", to,
                "chatType", group ? "GroupChat" : "Chat", "type", "TXT", "time", "" + System.currentTimeMillis(),
                "text", text);
        EMChatManager.getInstance().fetchNewMessages();
    }

    /** Posts a form through the proxy and returns the envelope's info as text; fails unless code is 0. */
    static String post(String url, String... pairs) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            in.transferTo(answer);
        }
        com.alibaba.fastjson.JSONObject envelope = JSON.parseObject(answer.toString("UTF-8"));
        if (envelope.getIntValue("code") != 0) {
            throw new AssertionError(url + ": " + envelope.getString("desc"));
        }
        return envelope.getString("info");
    }

    /** The row of a list (or any view group) holding a TextView with exactly this text, else null. */
    static View rowWith(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static boolean find(View view, String text) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (find(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(android.app.Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }
}
