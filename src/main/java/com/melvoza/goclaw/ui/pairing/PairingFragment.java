/*
 * Takes a relay URL and a token from two text fields and, on a tap, runs a two-step exchange
 * through one ClawdioClient whose base URL is switched between the steps. The pair button is
 * disabled for the whole exchange and is enabled again only by showFailure. The four stored values
 * are two trimmed inputs, the resolved server URL and the optional appliance name.
 */
package com.melvoza.goclaw.ui.pairing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvoza.goclaw.MainActivity;
import com.melvoza.goclaw.R;
import com.melvoza.goclaw.net.ClawdioClient;
import com.melvoza.goclaw.util.Prefs;
import com.google.gson.JsonObject;

/**
 * Pairs the app with a gateway. The relay URL is resolved first, then the resolved gateway is
 * asked for its pair-info with the token. Only when both succeed are the credentials stored and
 * MainActivity told; any failure is shown here and nothing is stored.
 */
public class PairingFragment extends Fragment {

    /**
     * Bound in onViewCreated, so they are null until the view exists and must not be used before
     * then.
     */
    private EditText editRelayUrl, editToken;
    private Button btnPair;
    private TextView textStatus;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pairing, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        editRelayUrl = view.findViewById(R.id.edit_relay_url);
        editToken = view.findViewById(R.id.edit_pair_token);
        btnPair = view.findViewById(R.id.btn_pair);
        textStatus = view.findViewById(R.id.text_pair_status);
        btnPair.setOnClickListener(v -> pair());
    }

    /**
     * Both inputs are trimmed before the empty check, so a field holding only spaces counts as
     * empty and no request is made.
     */
    private void pair() {
        String relayUrl = editRelayUrl.getText().toString().trim();
        String token = editToken.getText().toString().trim();
        if (relayUrl.isEmpty() || token.isEmpty()) {
            textStatus.setText(R.string.pair_fields_required);
            return;
        }

        // One attempt at a time: the button comes back only when the attempt fails.
        btnPair.setEnabled(false);
        textStatus.setText(R.string.connecting);
        // A new client is made for every attempt, so nothing from an earlier failed attempt
        // carries over.
        ClawdioClient client = new ClawdioClient(relayUrl, token);
        client.resolveBaseUrl(new ClawdioClient.Callback<String>() {
            @Override
            public void onSuccess(String serverUrl) {
                // Points the same client at the resolved server, so the pair-info request goes
                // there and not to the URL it was built with.
                client.setBaseUrl(serverUrl);
                client.getPairInfo(new ClawdioClient.Callback<JsonObject>() {
                    @Override
                    public void onSuccess(JsonObject info) {
                        // The reply can arrive after the fragment has been detached, and
                        // requireActivity would then throw, so the result is dropped.
                        if (!isAdded()) return;
                        // The cast assumes the host is MainActivity; any other host throws
                        // ClassCastException here.
                        MainActivity activity = (MainActivity) requireActivity();
                        Prefs prefs = activity.getPrefs();
                        // All four values are written before onPairingComplete, so the activity
                        // reads a complete pairing.
                        prefs.setRelayUrl(relayUrl);
                        prefs.setToken(token);
                        prefs.setServerUrl(serverUrl);
                        // A reply with no "name" key stores an empty name rather than leaving the
                        // previous one.
                        prefs.setApplianceName(info.has("name") ? info.get("name").getAsString() : "");
                        activity.onPairingComplete();
                    }

                    @Override
                    public void onError(String error) {
                        showFailure(error);
                    }
                });
            }

            @Override
            public void onError(String error) {
                showFailure(error);
            }
        });
    }

    /**
     * Shared by both error paths. A detached fragment has no context for getString, so it returns
     * early; otherwise it re-enables the button and formats the error into pair_failed.
     */
    private void showFailure(String error) {
        if (!isAdded()) return;
        btnPair.setEnabled(true);
        textStatus.setText(getString(R.string.pair_failed, error));
    }
}
