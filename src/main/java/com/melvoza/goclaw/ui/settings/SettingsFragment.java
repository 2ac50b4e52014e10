/*
 * Settings screen that loads stored preferences into form controls, writes most changes back as
 * soon as a control changes, and opens the pairing, PTT scan, user guide and devices screens.
 * onViewCreated gets Prefs from the host MainActivity and a ChatViewModel scoped to that activity,
 * then binds views, loads values and only then attaches listeners. Because of that order, the
 * setText and setChecked calls made while loading do not trigger save callbacks. The server URL
 * and token are not saved when edited; testConnection stores them only after a successful health
 * check and also passes them to the shared ChatViewModel.
 */
package com.melvoza.goclaw.ui.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.melvoza.goclaw.MainActivity;
import com.melvoza.goclaw.R;
import com.melvoza.goclaw.bt.PttManager;
import com.melvoza.goclaw.net.ClawdioClient;
import com.melvoza.goclaw.ui.chat.ChatViewModel;
import com.melvoza.goclaw.util.Prefs;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;

public class SettingsFragment extends Fragment {

    private MaterialButton btnTestConnection, btnScanAppliance, btnScanPtt, btnUserGuide;
    private TextInputEditText editUrl, editToken, editDefaultSession;
    private MaterialSwitch switchAutoPlayTts, switchShowTimestamps, switchAutoHideKeyboard;
    private TextView textPttDeviceName, textVersion, textGatewayVersion;
    private Spinner spinnerPttMode, spinnerAudioSource, spinnerRecordingQuality;
    private MaterialSwitch switchSoundCues, switchHaptic, switchAutoReconnect;
    /**
     * Settings store owned by MainActivity; every listener below reads from or writes to this one
     * instance.
     */
    private Prefs prefs;
    /**
     * Activity-scoped view model, receiving new credentials after a successful connection test.
     */
    private ChatViewModel chatViewModel;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast requires the host activity to be MainActivity; any other host throws
        // ClassCastException here.
        prefs = ((MainActivity) requireActivity()).getPrefs();
        // Scoping the provider to the activity returns the same ChatViewModel instance other
        // fragments of this activity get, so credential updates reach the chat screen.
        chatViewModel = new ViewModelProvider(requireActivity()).get(ChatViewModel.class);

        bindViews(view);
        loadSettings();
        // Listeners are attached after loadSettings so filling in switches and text does not write
        // values straight back. Spinners still report their current selection once laid out, so
        // their listeners may store the value just loaded.
        setupListeners();
    }

    private void bindViews(View view) {
        ImageButton btnBack = view.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> {
            // Pops only when an entry exists; if this screen is the root of the stack, the back
            // button does nothing.
            if (getParentFragmentManager().getBackStackEntryCount() > 0) {
                getParentFragmentManager().popBackStack();
            }
        });

        editUrl = view.findViewById(R.id.edit_settings_url);
        editToken = view.findViewById(R.id.edit_settings_token);
        btnTestConnection = view.findViewById(R.id.btn_test_connection);
        btnScanAppliance = view.findViewById(R.id.btn_scan_appliance);
        editDefaultSession = view.findViewById(R.id.edit_default_session);
        switchAutoPlayTts = view.findViewById(R.id.switch_auto_play_tts);
        switchShowTimestamps = view.findViewById(R.id.switch_show_timestamps);
        switchAutoHideKeyboard = view.findViewById(R.id.switch_auto_hide_keyboard);
        textPttDeviceName = view.findViewById(R.id.text_ptt_device_name);
        btnScanPtt = view.findViewById(R.id.btn_scan_ptt);
        spinnerPttMode = view.findViewById(R.id.spinner_ptt_mode);
        spinnerAudioSource = view.findViewById(R.id.spinner_audio_source);
        spinnerRecordingQuality = view.findViewById(R.id.spinner_recording_quality);
        switchSoundCues = view.findViewById(R.id.switch_sound_cues);
        switchHaptic = view.findViewById(R.id.switch_haptic);
        switchAutoReconnect = view.findViewById(R.id.switch_auto_reconnect);
        textVersion = view.findViewById(R.id.text_version);
        textGatewayVersion = view.findViewById(R.id.text_gateway_version);
        btnUserGuide = view.findViewById(R.id.btn_user_guide);
    }

    private void loadSettings() {
        editUrl.setText(prefs.getServerUrl());
        editToken.setText(prefs.getToken());
        editDefaultSession.setText(prefs.getDefaultSession());
        switchAutoPlayTts.setChecked(prefs.isAutoPlayTts());
        switchShowTimestamps.setChecked(prefs.isShowTimestamps());
        switchAutoHideKeyboard.setChecked(prefs.isAutoHideKeyboard());

        // PTT status from PttManager
        MainActivity activity = (MainActivity) requireActivity();
        PttManager pttManager = activity.getPttManager();
        if (pttManager.isConnected()) {
            try {
            // On newer Android versions, reading a Bluetooth device name needs the connect
            // permission and may throw SecurityException. The catch below then shows a generic
            // connected label.
            String name = pttManager.getConnectedDevice().getName();
            String type = pttManager.getTypeName(pttManager.getConnectedType());
            textPttDeviceName.setText(name + " (" + type + ")");
            } catch (SecurityException e) {
                textPttDeviceName.setText(getString(R.string.connected));
            }
        } else {
            textPttDeviceName.setText(getString(R.string.disconnected));
        }

        // PTT mode spinner
        String[] pttModes = {"Hold to talk", "Toggle (tap to start/stop)"};
        ArrayAdapter<String> pttModeAdapter = new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_spinner_item, pttModes);
        pttModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerPttMode.setAdapter(pttModeAdapter);
        // Index 1 is the toggle entry and index 0 the hold entry, matching the order of pttModes.
        spinnerPttMode.setSelection(prefs.isPttToggleMode() ? 1 : 0);

        // Audio source spinner
        String[] audioSources = {"Auto", "Phone Mic", "Bluetooth"};
        ArrayAdapter<String> sourceAdapter = new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_spinner_item, audioSources);
        sourceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerAudioSource.setAdapter(sourceAdapter);
        String curSource = prefs.getAudioSource();
        // Maps the stored string to a list position: "phone" gives 1, "bluetooth" gives 2, and
        // anything else, including null, gives 0 (Auto).
        spinnerAudioSource.setSelection("phone".equals(curSource) ? 1 : "bluetooth".equals(curSource) ? 2 : 0);

        // Recording quality spinner
        String[] qualities = {"16 kHz (Standard)", "32 kHz (High)"};
        ArrayAdapter<String> qualAdapter = new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_spinner_item, qualities);
        qualAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerRecordingQuality.setAdapter(qualAdapter);
        // The stored int is used directly as the position, so it must be 0 or 1 to match the two
        // entries in qualities.
        spinnerRecordingQuality.setSelection(prefs.getRecordingQuality());

        // PTT switches
        switchSoundCues.setChecked(prefs.isPttSoundCues());
        switchHaptic.setChecked(prefs.isHapticFeedback());
        switchAutoReconnect.setChecked(prefs.isAutoReconnectBt());

        // App version
        try {
            // Reads versionName from the installed package info; any failure falls back to the
            // bare app name.
            String versionName = requireContext().getPackageManager()
                    .getPackageInfo(requireContext().getPackageName(), 0).versionName;
            textVersion.setText("GoClaw v" + versionName);
        } catch (Exception e) {
            textVersion.setText("GoClaw");
        }

        // Gateway label shows the stored appliance name
        textGatewayVersion.setText("Gateway: " + prefs.getApplianceName());
    }

    private void setupListeners() {
        btnTestConnection.setOnClickListener(v -> testConnection());

        btnScanAppliance.setOnClickListener(v -> {
            MainActivity activity = (MainActivity) requireActivity();
            // Pairing is handled by the activity rather than by a fragment transaction here.
            activity.showPairing();
        });

        btnScanPtt.setOnClickListener(v -> {
            // Adding the transaction to the back stack lets the back button in the scan screen
            // return to settings.
            getParentFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new PttScanFragment())
                    .addToBackStack(null)
                    .commit();
        });

        btnUserGuide.setOnClickListener(v -> {
            getParentFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new UserGuideFragment())
                    .addToBackStack(null)
                    .commit();
        });

        // This button is not kept in a field; it is looked up from the root view each time
        // listeners are set up.
        requireView().findViewById(R.id.btn_devices).setOnClickListener(v -> {
            getParentFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new com.melvoza.goclaw.ui.devices.DevicesFragment())
                    .addToBackStack(null)
                    .commit();
        });

        switchAutoPlayTts.setOnCheckedChangeListener((btn, checked) -> prefs.setAutoPlayTts(checked));

        switchShowTimestamps.setOnCheckedChangeListener((btn, checked) -> prefs.setShowTimestamps(checked));

        switchAutoHideKeyboard.setOnCheckedChangeListener((btn, checked) -> prefs.setAutoHideKeyboard(checked));

        // The default session is saved only when the field loses focus. A blank or whitespace-only
        // entry is ignored, so the previously stored value is kept.
        editDefaultSession.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus && editDefaultSession.getText() != null) {
                String session = editDefaultSession.getText().toString().trim();
                if (!session.isEmpty()) {
                    prefs.setDefaultSession(session);
                }
            }
        });

        // PTT mode
        spinnerPttMode.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(android.widget.AdapterView<?> p, View v, int pos, long id) {
                // Stores a string rather than the position: position 0 becomes "hold" and every
                // other position becomes "toggle".
                prefs.setPttMode(pos == 0 ? "hold" : "toggle");
            }
            @Override public void onNothingSelected(android.widget.AdapterView<?> p) {}
        });

        // Audio source
        spinnerAudioSource.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(android.widget.AdapterView<?> p, View v, int pos, long id) {
                // The order of these values must match the audioSources labels in loadSettings,
                // for example position 2 "Bluetooth" maps to "bluetooth".
                String[] values = {"auto", "phone", "bluetooth"};
                prefs.setAudioSource(values[pos]);
            }
            @Override public void onNothingSelected(android.widget.AdapterView<?> p) {}
        });

        // Recording quality
        spinnerRecordingQuality.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(android.widget.AdapterView<?> p, View v, int pos, long id) {
                // The raw position is stored and later read back by setSelection in loadSettings.
                prefs.setRecordingQuality(pos);
            }
            @Override public void onNothingSelected(android.widget.AdapterView<?> p) {}
        });

        // PTT switches
        switchSoundCues.setOnCheckedChangeListener((btn, checked) -> prefs.setPttSoundCues(checked));
        switchHaptic.setOnCheckedChangeListener((btn, checked) -> prefs.setHapticFeedback(checked));
        switchAutoReconnect.setOnCheckedChangeListener((btn, checked) -> prefs.setAutoReconnectBt(checked));
    }

    private void testConnection() {
        // getText can return null, so an empty string is used in that case and caught by the check
        // below.
        String url = editUrl.getText() != null ? editUrl.getText().toString().trim() : "";
        String token = editToken.getText() != null ? editToken.getText().toString().trim() : "";

        if (url.isEmpty() || token.isEmpty()) {
            Toast.makeText(requireContext(), "URL and Token are required", Toast.LENGTH_SHORT).show();
            return;
        }

        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }

        // Disabling the button blocks repeated taps until a callback re-enables it.
        btnTestConnection.setEnabled(false);
        btnTestConnection.setText(R.string.connecting);

        final String finalUrl = url;
        final String finalToken = token;

        // The client is built from the unsaved field values, so the stored credentials stay
        // unchanged unless the check succeeds.
        ClawdioClient testClient = new ClawdioClient(finalUrl, finalToken);
        testClient.checkHealth(new ClawdioClient.Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                // The callback can arrive after the fragment is detached; returning early avoids
                // touching views, and requireContext would throw when the fragment is not added.
                if (!isAdded()) return;
                btnTestConnection.setEnabled(true);
                btnTestConnection.setText(R.string.test_connection);

                // Only a true result persists the URL and token; a false result leaves the stored
                // values unchanged.
                if (result) {
                    prefs.setServerUrl(finalUrl);
                    prefs.setToken(finalToken);
                    // Pass the verified credentials on to the ChatViewModel
                    chatViewModel.updateCredentials(finalUrl, finalToken);
                    Toast.makeText(requireContext(), "Connection successful", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(requireContext(), "Health check failed", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String error) {
                // Same detached-fragment guard as onSuccess; on error the button is restored, the
                // message is shown and nothing is saved.
                if (!isAdded()) return;
                btnTestConnection.setEnabled(true);
                btnTestConnection.setText(R.string.test_connection);
                Toast.makeText(requireContext(), "Error: " + error, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
