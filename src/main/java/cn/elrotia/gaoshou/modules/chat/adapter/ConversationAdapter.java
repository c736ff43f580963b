/*
 * Renders chat conversation rows from a list held by reference, so the owner's changes show after
 * notifyDataSetChanged. Group rows take their ChatGroup from ConversationManager and fetch it when
 * it is missing or incomplete. One-to-one rows fetch the User on each bind. Group fetches redraw
 * the list by posting WHAT_REFRESH through the WeakHandler to onMessage. User fetches write
 * straight into the holder, but only while its boundId still matches. Unread count, last message
 * text with smileys, and its timestamp come straight from the EMConversation.
 */
package cn.elrotia.gaoshou.modules.chat.adapter;

import android.content.Context;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.api.ResultCallback;
import cn.elrotia.gaoshou.model.ChatGroup;
import cn.elrotia.gaoshou.model.User;
import cn.elrotia.gaoshou.modules.chat.utils.ConversationManager;
import cn.elrotia.gaoshou.modules.chat.utils.SmileUtils;
import cn.elrotia.gaoshou.session.UserManager;
import cn.elrotia.gaoshou.session.UserPrefs;
import cn.elrotia.gaoshou.session.WeakHandler;

import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.util.DateUtils;

import java.util.Date;
import java.util.List;

/**
 * adapter
 */
public class ConversationAdapter extends BaseAdapter implements WeakHandler.MessageCallback {
    /**
     * The only message code onMessage acts on; any other code is ignored.
     */
    public static final int WHAT_REFRESH = 0;
    /**
     * Async fetch callbacks post WHAT_REFRESH here instead of redrawing directly. onMessage
     * turns it into notifyDataSetChanged.
     */
    private WeakHandler handler = new WeakHandler(this);

    private UserPrefs accountManager;

    private Context context;
    private LayoutInflater inflater;
    /**
     * The caller's list; getCount and getConversation read it live.
     */
    private List<EMConversation> conversations;

    /**
     * constructor
     */
    public ConversationAdapter(Context context, List<EMConversation> conversations) {
        this.accountManager = UserPrefs.getInstance();
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        this.conversations = conversations;
    }

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            case WHAT_REFRESH:
                notifyDataSetChanged();
                break;
        }
    }

    @Override
    public int getCount() {
        return conversations.size();
    }

    public EMConversation getConversation(int position) {
        return conversations.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getConversation(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.chat_conversation_item, null);
        }

        // The holder is cached in the tag; it also carries boundId, which the asynchronous user
        // fetch checks.
        ConversationHolder holder = (ConversationHolder) convertView.getTag();
        if (holder == null) {
            holder = new ConversationHolder();
            holder.nameText = (TextView) convertView.findViewById(R.id.name);
            holder.unreadText = (TextView) convertView.findViewById(R.id.unread_msg);
            holder.messageText = (TextView) convertView.findViewById(R.id.message);
            holder.timeText = (TextView) convertView.findViewById(R.id.time);
            holder.faceImage = (ImageView) convertView.findViewById(R.id.face);
            holder.identityText = (TextView) convertView.findViewById(R.id.identity);
            holder.listItemLayout = (RelativeLayout) convertView.findViewById(R.id.list_item_layout);
            holder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.rl_root);
            holder.topImage = (ImageView) convertView.findViewById(R.id.iv_top);
            holder.leftImage = (ImageView) convertView.findViewById(R.id.iv_left);
            holder.rightImage = (ImageView) convertView.findViewById(R.id.iv_right);
            convertView.setTag(holder);
        }

        EMConversation conversation = getConversation(position);
        String username = conversation.getUserName();
        // Records which conversation this row now shows, for the check in bindUserItem's callback.
        holder.boundId = username;
        if (conversation.isGroup()) {
            // group message, show group avatar
            ChatGroup con = ConversationManager.getInstance().getConversation(username);
            // When group data is missing or incomplete, a fetch is started and the row keeps what
            // it showed until the redraw after the fetch.
            if (con != null && !con.isIncomplete()) {
                bindGroupItem(con, holder);
            } else {
                loadGroupInfo(username);
            }
        } else {
            bindUserItem(username, holder);
        }

        // The unread badge is hidden at zero.
        if (conversation.getUnreadMsgCount() > 0) {
            // show unread message count
            holder.unreadText.setText(String.valueOf(conversation.getUnreadMsgCount()));
            holder.unreadText.setVisibility(View.VISIBLE);
        } else {
            holder.unreadText.setVisibility(View.GONE);
        }

        // Conversations with no messages skip the preview and the time.
        if (conversation.getMsgCount() != 0) {
            // get last message show
            EMMessage lastMessage = conversation.getLastMessage();
            holder.messageText.setText(SmileUtils.getSmiledText(context,
                    (getDigest(lastMessage, context))), TextView.BufferType.SPANNABLE);

            holder.timeText.setText(DateUtils.getTimestampString(new Date(
                    lastMessage.getMsgTime())));
        }

        // Keeps the row itself from taking focus, so the ListView still receives item clicks.
        convertView.setFocusable(false);
        return convertView;
    }

    /**
     * The fetched group is not used here; WHAT_REFRESH makes getView look it up again in
     * ConversationManager.
     */
    private void loadGroupInfo(String groupId) {
        ConversationManager.getInstance().fetchConversation(groupId, new ResultCallback<ChatGroup>() {
            @Override
            public void onResult(ChatGroup result) {
                handler.sendEmptyMessage(WHAT_REFRESH);
            }
        });
    }

    /**
     * The text depends on the viewer's own role. Students see the counselor's nick, counselors see
     * the student's nick and avatar, and assistants see all three avatars in the top, left and
     * right images with both nicks. Any other role sets nothing here.
     */
    private void bindGroupItem(ChatGroup con, ConversationHolder holder) {
        UserManager um = UserManager.getInstance();
        if (accountManager.isStudent()) {
            holder.nameText.setText(con.counselor.getNick() + "、咨询师");
            holder.identityText.setText(R.string.tag_small_group);

            boolean isBind = UserManager.getInstance().isBound(con.counselor.getHxId());
            if (isBind) {
                holder.identityText.setBackgroundResource(R.drawable.tag_role_group);
            } else {
                holder.identityText.setBackgroundResource(R.drawable.tag_role_group);
            }
        } else if (accountManager.isCounselor()) {
            um.loadRoundAvatar(con.student.avatar, holder.faceImage);
            holder.nameText.setText(con.student.getNick() + "、咨询师");
            holder.identityText.setText(R.string.tag_small_group);

            boolean isBind = UserManager.getInstance().isBound(con.student.getHxId());
            if (isBind) {
                holder.identityText.setBackgroundResource(R.drawable.tag_role_group);
            } else {
                holder.identityText.setBackgroundResource(R.drawable.tag_role_group);
            }
        } else if (accountManager.isAssistant()) {
            // show all three member avatars
            holder.faceImage.setVisibility(View.GONE);
            holder.rootLayout.setVisibility(View.VISIBLE);

            um.loadPlainAvatar(con.assistant.avatar, holder.topImage);
            um.loadPlainAvatar(con.student.avatar, holder.leftImage);
            um.loadPlainAvatar(con.counselor.avatar, holder.rightImage);

            holder.nameText.setText(con.student.getNick() + "、" + con.counselor.getNick());
            holder.identityText.setText(R.string.tag_small_group);
            holder.identityText.setBackgroundResource(R.drawable.tag_role_group);
        }
    }

    private void bindUserItem(final String userHxId, final ConversationHolder holder) {
        final UserManager um = UserManager.getInstance();
        // userHxId and holder are captured at bind time, because the callback may arrive after the
        // row has been rebound.
        um.fetchUser(userHxId, new ResultCallback<User>() {
            @Override
            public void onResult(User result) {
                // A row recycled for another conversation meanwhile is left to that binding.
                if (!userHxId.equals(holder.boundId)) {
                    return;
                }
                // Restores the single-avatar layout, since a recycled row may come from an
                // assistant's group row.
                holder.faceImage.setVisibility(View.VISIBLE);
                holder.rootLayout.setVisibility(View.GONE);

                um.loadRoundAvatar(result.avatar, holder.faceImage);
                // UserManager chooses the tag from the viewer's role and the other user's role and
                // id.
                um.setRoleTagByRole(accountManager.getRole(), result.role, result.getHxId(), holder.identityText);
                holder.nameText.setText(result.getNick());
            }
        });
    }

    public void applyTagStyle(TextView tag) {
        // A null tag is ignored; otherwise it gets the same group text and background as group
        // rows.
        if (tag != null) {
            tag.setText(R.string.tag_small_group);
            tag.setBackgroundResource(R.drawable.tag_role_group);
        }
    }

    /**
     * Returns the text of a text message, an empty string for other message types.
     */
    private String getDigest(EMMessage message, Context context) {
        String digest = "";
        switch (message.getType()) {
            case LOCATION: // location
                break;
            case IMAGE: // Image message
                digest = "";
                break;
            case VOICE: // voice message
                break;
            case VIDEO: // video message
                break;
            case TXT: // text message
                // The body is cast to TextMessageBody only in the TXT case; every other type
                // yields the empty string.
                TextMessageBody txtBody = (TextMessageBody) message.getBody();
                digest = txtBody.getMessage();
                break;
            case FILE: // file message
                break;
            default:
                return "";
        }

        return digest;
    }

    /**
     * One per row view, kept in its tag; boundId is the conversation user name last bound to that
     * row.
     */
    private static class ConversationHolder {
        TextView nameText;
        TextView unreadText;
        TextView messageText;
        TextView timeText;
        ImageView faceImage;
        TextView identityText;
        RelativeLayout listItemLayout;
        String boundId;

        RelativeLayout rootLayout;
        ImageView topImage;
        ImageView leftImage;
        ImageView rightImage;
    }
}
