// Replacement for EaseUI's message adapter (com.hyphenate.easeui.adapter): each message is shown by the first registered
// delegate whose isForViewType accepts it; the built-in text delegate comes last and shows text messages (other
// messages no delegate takes stay empty).
package com.hyphenate.easeui.modules.chat;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.delegate.EaseMessageAdapterDelegate;
import com.hyphenate.easeui.interfaces.MessageListItemClickListener;
import com.hyphenate.easeui.manager.EaseMessageTypeSetManager;
import com.hyphenate.easeui.viewholder.EaseChatRowViewHolder;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class EaseMessageAdapter extends RecyclerView.Adapter<EaseChatRowViewHolder> {
    private final List<EMMessage> data = new ArrayList<>();
    private final List<EaseMessageAdapterDelegate<EMMessage, ?>> delegates = new ArrayList<>();
    /** No click handler is set by the screens; rows handle their own taps. */
    private final MessageListItemClickListener itemClickListener = message -> false;
    Drawable avatarDefaultSrc;
    int avatarShapeType;
    int itemTextSize;

    @SuppressWarnings("unchecked")
    EaseMessageAdapter() {
        for (Class<? extends EaseMessageAdapterDelegate<?, ?>> type : EaseMessageTypeSetManager.getInstance().getMessageTypes()) {
            try {
                delegates.add((EaseMessageAdapterDelegate<EMMessage, ?>) type.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        delegates.add(new TextDelegate());
    }

    public void addData(EMMessage message) {
        data.add(message);
        notifyItemInserted(data.size() - 1);
    }

    void setData(List<EMMessage> messages) {
        data.clear();
        data.addAll(messages);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /** Two view types per delegate: received (even) and sent (odd). */
    @Override
    public int getItemViewType(int position) {
        EMMessage message = data.get(position);
        int sent = Objects.equals(message.getFrom(), EMClient.getInstance().getCurrentUser()) ? 1 : 0;
        int i = 0;
        while (!delegates.get(i).isForViewType(message, position)) i++;
        return i * 2 + sent;
    }

    @NonNull
    @Override
    public EaseChatRowViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return delegates.get(viewType / 2).onCreateViewHolder(parent, viewType % 2 == 1, itemClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull EaseChatRowViewHolder holder, int position) {
        holder.setData(data.get(position));
    }

    private class TextDelegate extends EaseMessageAdapterDelegate<EMMessage, EaseChatRowViewHolder> {
        @Override
        public boolean isForViewType(EMMessage item, int position) {
            return true;
        }

        @Override
        protected EaseChatRow getEaseChatRow(ViewGroup parent, boolean isSender) {
            return new TextRow(parent.getContext(), isSender);
        }

        @Override
        protected EaseChatRowViewHolder createViewHolder(View view, MessageListItemClickListener itemClickListener) {
            return new EaseChatRowViewHolder(view, itemClickListener);
        }
    }

    /** Avatar and bubble, the avatar on the sender's side of the screen. */
    private class TextRow extends EaseChatRow {
        private LinearLayout line;
        private ImageView avatar;
        private TextView text;

        TextRow(Context context, boolean isSender) {
            super(context, isSender);
        }

        @Override
        protected void onInflateView() {
            Context context = getContext();
            line = new LinearLayout(context);
            line.setGravity(isSender ? Gravity.END : Gravity.START);
            line.setPadding(px(12), px(8), px(12), px(8));
            avatar = new ImageView(context);
            avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            avatar.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                }
            });
            text = new TextView(context);
            text.setBackgroundColor(isSender ? 0xFF95EC69 : 0xFFFFFFFF);
            text.setPadding(px(10), px(8), px(10), px(8));
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textParams.setMargins(px(8), 0, px(8), 0);
            line.addView(avatar, px(40), px(40));
            line.addView(text, isSender ? 0 : 1, textParams);
            addView(line, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        private int px(int dp) {
            return (int) (dp * getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onFindViewById() {
        }

        @Override
        protected void onSetUpView() {
            boolean isText = message.getBody() instanceof EMTextMessageBody;
            line.setVisibility(isText ? VISIBLE : GONE);
            if (!isText) return;
            text.setText(((EMTextMessageBody) message.getBody()).getMessage());
            if (itemTextSize > 0) text.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemTextSize);
            avatar.setImageDrawable(avatarDefaultSrc);
            avatar.setClipToOutline(avatarShapeType == 1);
        }
    }
}
