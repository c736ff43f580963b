/*
 * Describes one banner entry (image, link target, link kind) read from JSON and opens the matching
 * screen. open sends "app" links to the tutor search screen and "web" links to the in-app web
 * page; any other type, including null, does nothing.
 */
package cn.elrotia.gaoshou.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cn.elrotia.gaoshou.base.BaseWebActivity;
import cn.elrotia.gaoshou.modules.search.SearchActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class Banner {
    public static final String TYPE_WEB = "web";
    public static final String TYPE_APP = "app";
    public static final String TARGET_FIND_TUTOR = "findgaoshou";

    public String imageUrl;
    public String linkUrl;
    public String linkType;

    public void fillFromJson(JSONObject json) {
        if (json != null && !json.isEmpty()) {
            imageUrl = json.getString("img");
            linkUrl = json.getString("url");
            linkType = json.getString("type");
        }
    }

    public void open(Context context) {
        if (TYPE_APP.equals(linkType)) {
            // Among app links only this target is handled; any other target is ignored.
            if (TARGET_FIND_TUTOR.equals(linkUrl)) {
                Intent intent = new Intent(context, SearchActivity.class);
                // Android requires a new task when an activity is started from a non-Activity
                // context, and throws otherwise.
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            }
        } else if (TYPE_WEB.equals(linkType)) {
            Intent intent = BaseWebActivity.createIntent(context, linkUrl, 4);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
