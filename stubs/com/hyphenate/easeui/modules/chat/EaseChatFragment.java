// Replacement for EaseUI's chat screen (com.hyphenate.easeui.modules.chat): shows the conversation named by the
// "conversationId" argument ("chatType" 2 is a group chat) in an EaseChatLayout.
package com.hyphenate.easeui.modules.chat;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.hyphenate.chat.EMMessage;

public class EaseChatFragment extends Fragment {
    protected Context mContext;
    protected EaseChatLayout chatLayout;
    protected String conversationId;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        chatLayout = new EaseChatLayout(inflater.getContext());
        return chatLayout;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        conversationId = requireArguments().getString("conversationId");
        chatLayout.init(conversationId, requireArguments().getInt("chatType", 1) == 2 ? EMMessage.ChatType.GroupChat : EMMessage.ChatType.Chat);
        initView();
    }

    /** Called once the layout shows the conversation; subclasses set up the chat layout here. */
    protected void initView() {
    }
}
