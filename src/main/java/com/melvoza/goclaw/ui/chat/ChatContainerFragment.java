/*
 * Places a two-tab TabLayout above a single child container and swaps a freshly built
 * TextChatFragment or VoiceChatFragment into it when a tab is selected. After recreation, it reads
 * which child the fragment manager restored and selects the matching tab.
 */
package com.melvoza.goclaw.ui.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.melvoza.goclaw.R;

/**
 * Chat tab: switches between the text and the voice screen, text first. Both share the
 * activity's ChatViewModel, so nothing passes between them here.
 */
public class ChatContainerFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat_container, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TabLayout tabs = view.findViewById(R.id.chat_tabs);
        tabs.addTab(tabs.newTab().setText(R.string.tab_text));
        tabs.addTab(tabs.newTab().setText(R.string.tab_voice));

        // A recreated fragment gets its child back from the fragment manager.
        if (savedInstanceState == null) {
            // A child is created only on first creation, so a restored child is not replaced by a
            // second one.
            showChild(new TextChatFragment());
        } else if (getChildFragmentManager().findFragmentById(R.id.chat_content) instanceof VoiceChatFragment) {
            // The selection listener is attached after this line, so selecting the voice tab here
            // does not replace the restored child.
            tabs.selectTab(tabs.getTabAt(1));
        }

        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Each selection builds a new child, so state held only by a child's own views is
                // not kept across tab switches.
                showChild(tab.getPosition() == 0 ? new TextChatFragment() : new VoiceChatFragment());
            }

            @Override public void onTabUnselected(TabLayout.Tab tab) {}

            @Override public void onTabReselected(TabLayout.Tab tab) {}
        });
    }

    /**
     * replace removes whatever child sits in chat_content before adding the new one.
     */
    private void showChild(Fragment fragment) {
        getChildFragmentManager().beginTransaction()
                .replace(R.id.chat_content, fragment)
                .commit();
    }
}
