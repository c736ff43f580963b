/*
 * Plays one voice chat message when its bubble is tapped, keeping only one clip playing across the
 * whole app. The static playing flag and currentPlayer point at the active listener, and the host
 * ChatActivity's playingMsgId records which message is playing. A tap on another bubble therefore
 * stops the current clip first, while a tap on the playing bubble only stops it. playVoice routes
 * audio by the speaker setting, starts MediaPlayer and the icon animation, and for received
 * messages sends a read ack and hides the unheard marker; stopPlayback runs on completion or on a
 * later tap to reset the icon, release the player and refresh the adapter.
 */
package cn.elrotia.gaoshou.modules.chat.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.AsyncTask;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.sync.AppConfig;
import cn.elrotia.gaoshou.modules.chat.ChatActivity;
import cn.elrotia.gaoshou.session.ToastUtil;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.EMMessage.ChatType;
import com.easemob.chat.EMMessage.Direct;
import com.easemob.chat.VoiceMessageBody;

import java.io.File;

public class VoicePlayClickListener implements View.OnClickListener {
    private static final String TAG = "VoicePlayClickListener";

    /**
     * Shared by every instance: set true when playVoice starts a clip and cleared by stopPlayback,
     * so onClick knows whether currentPlayer must be stopped first.
     */
    public static boolean playing;
    /**
     * The listener whose clip is playing, set in playVoice; onClick on any instance calls
     * stopPlayback on it.
     */
    public static VoicePlayClickListener currentPlayer = null;
    /**
     * Taken from the voice icon in startAnimation; stopPlayback calls stop on it unconditionally,
     * so stopPlayback expects startAnimation to have run on this instance.
     */
    private AnimationDrawable animation = null;

    Activity activity;
    MediaPlayer mediaPlayer = null;
    ImageView voiceView;
    ImageView readStatusView;
    private BaseAdapter adapter;
    private ChatType chatType;
    EMMessage message;
    VoiceMessageBody voiceBody;

    /**
     * The body is cast directly, so the message must carry a VoiceMessageBody. The activity must
     * be a ChatActivity, because playback reads and writes its playingMsgId.
     */
    public VoicePlayClickListener(EMMessage message, ImageView voiceView, ImageView readStatusView,
            BaseAdapter adapter, Activity activity, String username) {
        this.message = message;
        voiceBody = (VoiceMessageBody) message.getBody();

        this.readStatusView = readStatusView;
        this.adapter = adapter;
        this.voiceView = voiceView;
        this.activity = activity;
        chatType = message.getChatType();
    }

    /**
     * Puts back the static icon for the message direction and stops and releases the player if
     * this instance still holds one. It then clears both the static flag and the activity's
     * playingMsgId so the next tap starts fresh, and notifyDataSetChanged redraws the list so
     * icons and read markers match.
     */
    public void stopPlayback() {
        animation.stop();
        if (message.direct == Direct.RECEIVE) {
            voiceView.setImageResource(R.drawable.chatfrom_voice_playing);
        } else {
            voiceView.setImageResource(R.drawable.chatto_voice_playing);
        }

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }

        VoicePlayClickListener.playing = false;
        ((ChatActivity) activity).playingMsgId = null;
        adapter.notifyDataSetChanged();
    }

    /**
     * Does nothing when the file is absent. Otherwise playingMsgId is set before the player is
     * built, so onClick already treats this message as playing. With the speaker setting on, it
     * uses normal mode, speakerphone and the ring stream; with it off, speakerphone is turned off
     * and the in-call mode and voice-call stream are used.
     */
    public void playVoice(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            ((ChatActivity) activity).playingMsgId = message.getMsgId();
            AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            mediaPlayer = new MediaPlayer();
            if (AppConfig.getInstance().getSettings().isSpeakerOn()) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.setSpeakerphoneOn(true);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            } else {
                audioManager.setSpeakerphoneOn(false);
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            }

            try {
                mediaPlayer.setDataSource(filePath);
                mediaPlayer.prepare();
                // On completion the player is stopped, released and nulled before stopPlayback
                // runs, so stopPlayback skips its own stop and release for a player that is
                // already freed.
                mediaPlayer.setOnCompletionListener(new OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mediaPlayer.stop();
                        mediaPlayer.release();
                        mediaPlayer = null;

                        stopPlayback();
                    }
                });
                // Reached only after setDataSource and prepare succeed; an exception from either
                // is printed and skips every later step, including the shared flags, the animation
                // and the read handling.
                playing = true;
                currentPlayer = VoicePlayClickListener.this;
                mediaPlayer.start();
                startAnimation();

                if (message.direct == Direct.RECEIVE) {

                    try {
                        // isAcked is set before the ack call and put back to false if anything
                        // throws, so a later play can try again. Group and chat-room messages are
                        // only marked locally, with no ack sent.
                        if (!message.isAcked) {

                            message.isAcked = true;
                            if (chatType != ChatType.GroupChat && chatType != ChatType.ChatRoom) {
                                EMChatManager.getInstance().ackMessageRead(message.getFrom(), message.getMsgId());
                            }
                        }
                    } catch (Exception e) {
                        message.isAcked = false;
                    }

                    // The unheard marker is hidden, and the message marked listened, only while
                    // that marker is still visible.
                    if (!message.isListened() && readStatusView != null && readStatusView.getVisibility() == View.VISIBLE) {

                        readStatusView.setVisibility(View.INVISIBLE);
                        EMChatManager.getInstance().setMessageListened(message);
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Swaps in the animated icon for the message direction and starts it; the drawable must be an
     * AnimationDrawable or the cast throws.
     */
    private void startAnimation() {

        if (message.direct == EMMessage.Direct.RECEIVE) {
            voiceView.setImageResource(R.drawable.voice_from_icon);
        } else {
            voiceView.setImageResource(R.drawable.voice_to_icon);
        }

        animation = (AnimationDrawable) voiceView.getDrawable();
        animation.start();
    }

    /**
     * Another playing clip is stopped first, and if the playing clip is this message the tap acts
     * only as a stop. Sent messages play their local file directly. A received message plays only
     * when its status is SUCCESS and its local path is an existing regular file. INPROGRESS shows
     * a wait toast, and FAIL shows the same toast and starts a background refetch.
     */
    @Override
    public void onClick(View v) {
        String st = activity.getResources().getString(R.string.is_download_voice_click_later);
        if (VoicePlayClickListener.playing) {

            if (((ChatActivity) activity).playingMsgId != null && ((ChatActivity) activity).playingMsgId.equals(message.getMsgId())) {
                currentPlayer.stopPlayback();
                return;
            }
            currentPlayer.stopPlayback();
        }

        if (message.direct == EMMessage.Direct.SEND) {
            playVoice(voiceBody.getLocalUrl());
        } else {

            if (message.status == EMMessage.Status.SUCCESS) {
                File file = new File(voiceBody.getLocalUrl());
                if (file.exists() && file.isFile()) {
                    playVoice(voiceBody.getLocalUrl());
                }
            } else if (message.status == EMMessage.Status.INPROGRESS) {
                ToastUtil.showLongToast(activity, st);
            } else if (message.status == EMMessage.Status.FAIL) {
                ToastUtil.showLongToast(activity, st);

                // The fetch runs off the main thread, while onPostExecute runs back on the main
                // thread, where refreshing the adapter may touch views.
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        EMChatManager.getInstance().asyncFetchMessage(message);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);
                        adapter.notifyDataSetChanged();
                    }

                }.execute();
            }

        }
    }

}
