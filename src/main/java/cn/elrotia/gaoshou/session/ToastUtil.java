/*
 * Shows short or long toasts from text or string resources through one shared Toast whose view is
 * reused, so each new message replaces the current one instead of queueing another toast. Every
 * public method passes the application context and a duration to one of two private helpers. Those
 * helpers call initToast and swallow any exception.
 */
package cn.elrotia.gaoshou.session;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import cn.elrotia.gaoshou.R;

/**
 * Toast提示框工具类
 */
public class ToastUtil {
    /**
     * 共享的提示框
     */
    private static Toast toast;

    /**
     * 复用的Toast View
     */
    private static View toastView;

    /**
     * Private so the class is used only through its static methods.
     */
    private ToastUtil() {

    }

    /**
     * 初始化提示框和View
     */
    @SuppressLint("ShowToast")
    private static void initToast(Context context) {
        // Both objects are built once, with the first context passed in; that is always an
        // application context, since every public method converts it first.
        if (toast == null) {
            toast = new Toast(context);
        }
        if (toastView == null) {
            // The view is taken from a standard makeText toast, so it contains the message text
            // view that Toast.setText writes into; a bare new Toast has no view of its own.
            toastView = Toast.makeText(context, "", Toast.LENGTH_SHORT).getView();
        }
        toast.setView(toastView);
    }

    /**
     * 显示错误码提示
     *
     * @param context 上下文环境
     */
    public static void showErrorCodeToast(Context context) {
        showToastResWithDuration(context.getApplicationContext(),
                R.string.error_code, Toast.LENGTH_SHORT);
    }

    /**
     * 显示网络错误提示
     *
     * @param context 上下文环境
     */
    public static void showNetErrorToast(Context context) {
        showToastResWithDuration(context.getApplicationContext(),
                R.string.error_net, Toast.LENGTH_SHORT);
    }

    /**
     * 显示短提示框
     *
     * @param context 上下文环境
     * @param msg     提示内容
     */
    public static void showToast(Context context, CharSequence msg) {
        showToastWithDuration(context.getApplicationContext(), msg,
                Toast.LENGTH_SHORT);
    }

    /**
     * 显示短提示框
     *
     * @param context 上下文环境
     * @param resId   提示内容资源ID
     */
    public static void showToastRes(Context context, int resId) {
        showToastResWithDuration(context.getApplicationContext(), resId,
                Toast.LENGTH_SHORT);
    }

    /**
     * 显示长提示框
     *
     * @param context 上下文环境
     * @param msg     提示内容
     */
    public static void showLongToast(Context context, CharSequence msg) {
        showToastWithDuration(context.getApplicationContext(), msg,
                Toast.LENGTH_LONG);
    }

    /**
     * 显示长提示框
     *
     * @param context 上下文环境
     * @param resId   提示内容资源ID
     */
    public static void showLongToastRes(Context context, int resId) {
        showToastResWithDuration(context.getApplicationContext(), resId,
                Toast.LENGTH_LONG);
    }

    /**
     * 显示提示框
     *
     * @param context  上下文环境
     * @param msg      提示内容
     * @param duration 提示框显示时长
     */
    private static void showToastWithDuration(Context context, CharSequence msg,
                                              int duration) {
        // Any exception, such as setText failing or a call from a thread without a Looper, is
        // dropped silently and no toast is shown.
        try {
            initToast(context);
            toast.setText(msg);
            toast.setDuration(duration);
            toast.show();

        } catch (Exception e) {
        }
    }

    /**
     * 显示提示框
     *
     * @param context  上下文环境
     * @param resId    提示内容资源ID
     * @param duration 提示框显示时长
     */
    private static void showToastResWithDuration(Context context, int resId,
                                                 int duration) {
        // A resource id of 0 is skipped, so nothing is shown.
        if (resId != 0) {
            try {
                initToast(context);
                toast.setText(resId);
                toast.setDuration(duration);
                toast.show();
            } catch (Exception e) {
            }
        }
    }

}
