package cn.elrotia.gaoshou.net;

import android.content.Context;

import cn.elrotia.gaoshou.api.HttpClient;
import cn.elrotia.gaoshou.api.JsonCallback;
import cn.elrotia.gaoshou.api.ResultCallback;
import cn.elrotia.gaoshou.bean.ChapterContent;
import cn.elrotia.gaoshou.model.Result;
import cn.elrotia.gaoshou.modules.book.BookApi;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Requests for the chapter screen; each answer reaches the callback as one Serializable.
 */
public class ContentRequester {

    public interface ResponseCallback {
        void onResponse(Serializable data);
    }

    private final Context context;

    public ContentRequester(Context context) {
        this.context = context;
    }

    /** Answers a ChapterContent holding the chapter's HTML. */
    public void requestChapter(String chapterId, final ResponseCallback callback) {
        BookApi.getChapterContent(chapterId, new ResultCallback<String>(context) {
            @Override
            public void onResult(String result) {
                ChapterContent chapter = new ChapterContent();
                chapter.info = result;
                callback.onResponse(chapter);
            }
        });
    }

    /** Posts a favourite request for the book; answers a Result with the server's code and info. */
    public void request(String url, String userId, String bookId, String collectType, final ResponseCallback callback) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("userId", userId);
        params.put("beCollectId", bookId);
        params.put("collectType", collectType);
        HttpClient.getInstance().post(url, params, new JsonCallback(context) {
            @Override
            public void onJsonReceived(String json) {
                Result result = new Result();
                result.info = JSON.parse(json);
                callback.onResponse(result);
            }

            @Override
            public void dispatchEvent(int event, int code, String msg) {
                // A server answer with a code other than 0 comes only through this event.
                if (event == ResultCallback.EVENT_RESPONSE && code != ResultCallback.CODE_OK) {
                    Result result = new Result();
                    result.code = code;
                    result.desc = msg;
                    callback.onResponse(result);
                }
            }
        });
    }
}
