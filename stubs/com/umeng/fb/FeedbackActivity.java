// Stand-in for Umeng feedback's feedback screen: the conversation the server holds for this user (FeedbackAgent's
// list, shown again after each answer), a text box and a send button. An empty text is not sent.
package com.umeng.fb;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Map;

public class FeedbackActivity extends Activity implements Runnable, View.OnClickListener {
    private ArrayAdapter<Map<String, Object>> adapter;
    private EditText input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("意见反馈");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        adapter = new ArrayAdapter<Map<String, Object>>(this, 0, FeedbackAgent.conversation) {
            @Override
            public View getView(int position, View row, ViewGroup parent) {
                TextView text = row != null ? (TextView) row : new TextView(getContext());
                text.setText(String.valueOf(getItem(position).get("text")));
                return text;
            }
        };
        list.setAdapter(adapter);
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        input = new EditText(this);
        input.setTag("text");
        input.setHint("请输入您的意见或建议");
        root.addView(input);
        Button send = new Button(this);
        send.setTag("send");
        send.setText("发送");
        send.setOnClickListener(this);
        root.addView(send);
        setContentView(root);
        FeedbackAgent.listener = this;
    }

    /** The conversation changed. */
    @Override
    public void run() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        String text = input.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            Toast.makeText(this, "请输入反馈内容", Toast.LENGTH_SHORT).show();
            return;
        }
        new FeedbackAgent(this).post("send", "text", text);
        input.setText("");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (FeedbackAgent.listener == this) {
            FeedbackAgent.listener = null;
        }
    }
}
