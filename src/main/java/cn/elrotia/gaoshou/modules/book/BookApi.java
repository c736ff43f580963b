/*
 * Wraps four POST endpoints: each method builds a form map, wraps the caller's ResultCallback in a
 * JsonCallback whose onJsonReceived turns the reply body into model objects, and hands both to the
 * shared HttpClient instance. The three list calls parse a JSON array element by element into Book
 * or Chapter through their parseJson methods. The chapter-content call passes the reply string
 * through unchanged. With a null callback the request is still sent, but the reply is dropped
 * without parsing.
 */
package cn.elrotia.gaoshou.modules.book;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import cn.elrotia.gaoshou.api.HttpClient;
import cn.elrotia.gaoshou.api.JsonCallback;
import cn.elrotia.gaoshou.api.ResultCallback;

import com.lidroid.xutils.http.HttpHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 书籍与章节接口
 */
public class BookApi {
    /**
     * Each method returns the request handle from HttpClient.post. BookFragment keeps the handle
     * of its page-0 loads so it can call cancel() on it later.
     */
    public static HttpHandler searchBooks(String key_word, int pageIndex, final ResultCallback<List<Book>> callback) {
        // Keys are the server's form field names. BookFragment sends pageIndex 0 for the first
        // page and counts up from there when loading more.
        Map<String, Object> map = new HashMap();
        map.put("key_word", key_word);
        map.put("pageIndex", pageIndex);
        JsonCallback jsonCallback = new JsonCallback(callback){
            @Override
            public void onJsonReceived(String json) {
                if (callback != null) {
                    JSONArray array = JSON.parseArray(json);
                    List<Book> result = new ArrayList<>();
                    // A null array or one with no elements yields an empty list, never null, so
                    // callers can test result.isEmpty() without a null check.
                    if (array != null && array.size() > 0) {
                        for (int i = 0; i < array.size(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            Book book = new Book();
                            book.parseJson(obj);
                            result.add(book);
                        }
                    }
                    // onResult runs once per reply with every book in array order. An empty list
                    // is how BookFragment spots the last page.
                    callback.onResult(result);
                }
            }
        };
        return HttpClient.getInstance().post("http://api.example/app/gsapp/findBookByLike.do", map, jsonCallback);
    }

    /**
     * Parses the same way as searchBooks, but filters by the numeric category type that
     * BookFragment keeps in its CATEGORY_ constants, 1 to 5.
     */
    public static HttpHandler getBooksByType(int type, int pageIndex, final ResultCallback<List<Book>> callback) {
        Map<String, Object> map = new HashMap();
        map.put("type", type);
        map.put("pageIndex", pageIndex);
        JsonCallback jsonCallback = new JsonCallback(callback){
            @Override
            public void onJsonReceived(String json) {
                if (callback != null) {
                    JSONArray array = JSON.parseArray(json);
                    List<Book> result = new ArrayList<>();
                    if (array != null && array.size() > 0) {
                        for (int i = 0; i < array.size(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            Book book = new Book();
                            book.parseJson(obj);
                            result.add(book);
                        }
                    }
                    callback.onResult(result);
                }
            }
        };
        return HttpClient.getInstance().post("http://api.example/app/gsapp/findBook.do", map, jsonCallback);
    }

    /**
     * Takes no page index, so the fragment stores whatever this single reply yields as the book's
     * whole chapter list.
     */
    public static HttpHandler getChapters(String bookID, final ResultCallback<List<Chapter>> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("bookID", bookID);
        JsonCallback jsonCallback = new JsonCallback(callback) {
            @Override
            public void onJsonReceived(String json) {
                if (callback != null) {
                    List<Chapter> result = new ArrayList<>();
                    JSONArray array = JSON.parseArray(json);
                    if (array != null && array.size() > 0) {
                        for (int i = 0; i < array.size(); i++) {
                            Chapter chapter = new Chapter();
                            // A null element reaches Chapter.parseJson, which returns early, so
                            // that entry is still added with default field values.
                            chapter.parseJson(array.getJSONObject(i));
                            result.add(chapter);
                        }
                    }
                    callback.onResult(result);
                }
            }
        };
        return HttpClient.getInstance().post("http://api.example/app/gsapp/findChapterByBookID.do", params, jsonCallback);
    }

    public static HttpHandler getChapterContent(String chapterID, final ResultCallback<String> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("chapterID", chapterID);
        JsonCallback jsonCallback = new JsonCallback(callback) {
            @Override
            public void onJsonReceived(String json) {
                if (callback != null) {
                    // The body is handed over as it came, with no JSON parsing, so the caller
                    // decides how to show the chapter text.
                    callback.onResult(json);
                }
            }
        };
        return HttpClient.getInstance().post("http://api.example/app/gsapp/findChapterByID.do", params, jsonCallback);
    }
}
