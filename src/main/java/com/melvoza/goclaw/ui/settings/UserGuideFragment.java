/*
 * Inflates the guide layout and wires its back button to pop the parent fragment manager's back
 * stack.
 */
package com.melvoza.goclaw.ui.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvoza.goclaw.R;

/**
 * Shows the user guide text from resources, with a back button to Settings.
 */
public class UserGuideFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_guide, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // popBackStack is asynchronous and does nothing when the stack is empty, so unlike the PTT
        // screen no count check is made.
        view.findViewById(R.id.btn_back).setOnClickListener(v -> getParentFragmentManager().popBackStack());
    }
}
