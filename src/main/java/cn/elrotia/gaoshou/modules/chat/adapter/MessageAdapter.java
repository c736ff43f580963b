package cn.elrotia.gaoshou.modules.chat.adapter;

import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.api.ResultCallback;
import cn.elrotia.gaoshou.model.User;
import cn.elrotia.gaoshou.modules.chat.ChatActivity;
import cn.elrotia.gaoshou.modules.chat.utils.SmileUtils;
import cn.elrotia.gaoshou.session.ToastUtil;
import cn.elrotia.gaoshou.session.UserManager;
import cn.elrotia.gaoshou.session.UserPrefs;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.easemob.util.DateUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * Rows of one conversation: text (with emoticons), image and voice, each sent or received. A sent
 * message still in CREATE status is sent on the next refresh, which is also how a failed one is
 * resent after ChatActivity.markMessageCreated. Positions match the conversation's messages in
 * memory.
 */
public class MessageAdapter extends BaseAdapter {

    private static final int[] ROW_LAYOUTS = {R.layout.row_sent_message, R.layout.row_received_message,
            R.layout.row_sent_picture, R.layout.row_received_picture, R.layout.row_sent_voice,
            R.layout.row_received_voice};

    /**
     * A time stamp shows above the first row and above any message sent more than five minutes
     * after the one before it.
     */
    private static final long TIMESTAMP_GAP = 5 * 60 * 1000;

    private final ChatActivity activity;
    private final String chatId;
    private EMMessage[] messages = new EMMessage[0];

    public MessageAdapter(ChatActivity activity, String chatId) {
        this.activity = activity;
        this.chatId = chatId;
    }

    /**
     * Reloads the messages and sends every sent message still waiting in CREATE status.
     */
    public void refresh() {
        List<EMMessage> list = EMChatManager.getInstance().getConversation(chatId).getAllMessages();
        messages = list.toArray(new EMMessage[list.size()]);
        for (EMMessage message : messages) {
            if (message.direct == EMMessage.Direct.SEND && message.status == EMMessage.Status.CREATE) {
                sendMessage(message);
            }
        }
        notifyDataSetChanged();
    }

    public void refreshSelectLast() {
        refresh();
        activity.getListView().setSelection(getCount() - 1);
    }

    public void refreshSeekTo(int position) {
        refresh();
        activity.getListView().setSelection(position);
    }

    public EMMessage getMessage(int position) {
        return messages[position];
    }

    @Override
    public int getCount() {
        return messages.length;
    }

    @Override
    public Object getItem(int position) {
        return getMessage(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return ROW_LAYOUTS.length;
    }

    /**
     * Even types are sent rows, odd types received ones, in the order of ROW_LAYOUTS.
     */
    @Override
    public int getItemViewType(int position) {
        EMMessage message = messages[position];
        int type = message.getType() == EMMessage.Type.IMAGE ? 2 : message.getType() == EMMessage.Type.VOICE ? 4 : 0;
        return message.direct == EMMessage.Direct.RECEIVE ? type + 1 : type;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        EMMessage message = messages[position];
        boolean received = message.direct == EMMessage.Direct.RECEIVE;
        if (convertView == null) {
            convertView = View.inflate(activity, ROW_LAYOUTS[getItemViewType(position)], null);
        }

        TextView timestamp = (TextView) convertView.findViewById(R.id.timestamp);
        if (position == 0 || message.getMsgTime() - messages[position - 1].getMsgTime() > TIMESTAMP_GAP) {
            timestamp.setText(DateUtils.getTimestampString(new Date(message.getMsgTime())));
            timestamp.setVisibility(View.VISIBLE);
        } else {
            timestamp.setVisibility(View.GONE);
        }

        ImageView avatar = (ImageView) convertView.findViewById(R.id.iv_userhead);
        if (received) {
            showSenderAvatar(message.getFrom(), avatar);
        } else {
            UserManager.getInstance().loadRoundAvatar(UserPrefs.getInstance().getAvatar(), avatar);
        }

        switch (message.getType()) {
            case IMAGE:
                showImage((ImageMessageBody) message.getBody(), (ImageView) convertView.findViewById(R.id.iv_sendPicture));
                break;
            case VOICE:
                showVoice(message, convertView);
                break;
            default:
                TextView content = (TextView) convertView.findViewById(R.id.tv_chatcontent);
                content.setText(SmileUtils.getSmiledText(activity, ((TextMessageBody) message.getBody()).getMessage()),
                        TextView.BufferType.SPANNABLE);
                break;
        }

        // A received row shows progress while its file is fetched. A sent row shows progress
        // while sending and the resend icon after a failure.
        View progress = convertView.findViewById(R.id.pb_sending);
        if (progress != null) {
            progress.setVisibility(message.status == EMMessage.Status.INPROGRESS ? View.VISIBLE : View.GONE);
        }
        View failedIcon = convertView.findViewById(R.id.msg_status);
        if (failedIcon != null) {
            failedIcon.setVisibility(message.status == EMMessage.Status.FAIL ? View.VISIBLE : View.GONE);
            failedIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.markMessageCreated(position);
                }
            });
        }
        return convertView;
    }

    /**
     * The row's tag keeps the sender, so a late answer for a recycled row is dropped.
     */
    private void showSenderAvatar(final String hxId, final ImageView avatar) {
        avatar.setTag(hxId);
        UserManager.getInstance().fetchUser(hxId, new ResultCallback<User>() {
            @Override
            public void onResult(User result) {
                if (hxId.equals(avatar.getTag())) {
                    UserManager.getInstance().loadRoundAvatar(result.avatar, avatar);
                }
            }
        });
    }

    /**
     * The local file when there is one (sent, or received and fetched), else the server's copy.
     */
    private void showImage(ImageMessageBody body, ImageView imageView) {
        String localUrl = body.getLocalUrl();
        if (!TextUtils.isEmpty(localUrl) && new File(localUrl).exists()) {
            Picasso.with(activity).load(new File(localUrl)).fit().centerCrop().into(imageView);
        } else if (!TextUtils.isEmpty(body.getRemoteUrl())) {
            Picasso.with(activity).load(body.getRemoteUrl()).fit().centerCrop().into(imageView);
        } else {
            imageView.setImageDrawable(null);
        }
    }

    /**
     * The voice now playing (ChatActivity.playingMsgId) keeps its animation when rows are redrawn.
     */
    private void showVoice(EMMessage message, View row) {
        boolean received = message.direct == EMMessage.Direct.RECEIVE;
        VoiceMessageBody body = (VoiceMessageBody) message.getBody();
        ((TextView) row.findViewById(R.id.tv_length)).setText(body.getLength() + "\"");
        ImageView voiceView = (ImageView) row.findViewById(R.id.iv_voice);
        ImageView unreadView = (ImageView) row.findViewById(R.id.iv_unread_voice);
        if (unreadView != null) {
            unreadView.setVisibility(received && !message.isListened() ? View.VISIBLE : View.INVISIBLE);
        }
        row.findViewById(R.id.bubble_voice).setOnClickListener(
                new VoicePlayClickListener(message, voiceView, unreadView, this, activity, chatId));
        if (VoicePlayClickListener.playing && message.getMsgId().equals(activity.playingMsgId)) {
            voiceView.setImageResource(received ? R.drawable.voice_from_icon : R.drawable.voice_to_icon);
            ((AnimationDrawable) voiceView.getDrawable()).start();
        } else {
            voiceView.setImageResource(received ? R.drawable.chatfrom_voice_playing : R.drawable.chatto_voice_playing);
        }
    }

    /**
     * The SDK marks the message INPROGRESS at once and reports on a worker thread, so the rows
     * are redrawn on the main thread.
     */
    private void sendMessage(EMMessage message) {
        EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
            @Override
            public void onSuccess() {
                redraw(false);
            }

            @Override
            public void onError(int code, String error) {
                redraw(true);
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
    }

    private void redraw(final boolean failed) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (failed) {
                    ToastUtil.showLongToastRes(activity, R.string.chat_activity_send_fail_check_service);
                }
                notifyDataSetChanged();
            }
        });
    }
}
