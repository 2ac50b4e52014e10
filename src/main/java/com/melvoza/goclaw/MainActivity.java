/*
 * Runs the app's single-activity shell: a toolbar and bottom navigation that swap tab fragments
 * inside one container, plus the welcome, pairing and re-pair flows. Push-to-talk input from the
 * on-screen control, the Bluetooth PttManager and headset buttons through MediaButtonService all
 * goes through onScreenPttPressed and onScreenPttReleased to the bound RecordingService, whose
 * finished audio file is sent through ChatViewModel.sendVoice. The ChatViewModel is scoped to this
 * activity, and the activity watches its connection, auth-failure and auto-play events. Spoken
 * replies are queued and played one at a time by AudioPlayer, and manual playback suspends that
 * queue. Prefs persists pairing, the current session, the server URL and the last PTT device.
 */
package com.melvoza.goclaw;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.melvoza.goclaw.audio.AudioPlayer;
import com.melvoza.goclaw.audio.RecordingService;
import com.melvoza.goclaw.bt.MediaButtonService;
import com.melvoza.goclaw.bt.PttManager;
import com.melvoza.goclaw.notification.NotificationHelper;
import com.melvoza.goclaw.ui.chat.ChatContainerFragment;
import com.melvoza.goclaw.ui.chat.ChatViewModel;
import com.melvoza.goclaw.ui.conversations.ConversationsFragment;
import com.melvoza.goclaw.ui.files.FilesFragment;
import com.melvoza.goclaw.ui.settings.SettingsFragment;
import com.melvoza.goclaw.ui.skills.SkillsFragment;
import com.melvoza.goclaw.util.Prefs;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.util.LinkedList;
import java.util.Queue;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    /**
     * Created in onCreate and handed to fragments through getPrefs, so it must not be read before
     * onCreate runs.
     */
    private Prefs prefs;
    /**
     * Built before setupPttManager installs its callback, and released in onDestroy.
     */
    private PttManager pttManager;

    // Views
    private View statusDot;
    /**
     * Shows the session's nickname, or the raw session key when no nickname is stored.
     */
    private TextView sessionName;
    private ImageButton btnCamera;
    private ImageButton btnBt;
    private ImageButton btnNewConversation;
    private ImageButton btnSettings;
    private BottomNavigationView bottomNav;
    private View toolbar;

    // ViewModel
    private ChatViewModel chatViewModel;

    // Camera
    private Uri cameraImageUri;
    private File cameraImageFile;

    // Auto-play TTS queue
    private final Queue<String[]> autoPlayQueue = new LinkedList<>(); // [messageId, audioUrl]
    /**
     * Created in onCreate and used only by the auto-play queue, so the stop calls in onDestroy and
     * the playback methods depend on onCreate having run.
     */
    private AudioPlayer autoPlayPlayer;
    /**
     * True from the moment an item is polled and started until playNextInQueue finds the queue
     * empty or playback is stopped.
     */
    private boolean autoPlaying = false;
    /**
     * Set only by onManualPlayStarted and cleared by onManualPlayFinished; while it is true
     * playNextInQueue returns at once and leaves the queue untouched.
     */
    private boolean manualPlaying = false; // user tapped play — blocks auto-play queue

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity is started. Only the RECORD_AUDIO entry is inspected. The notification
     * permission, requested alongside it on newer systems, has no effect here.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                Boolean audioGranted = result.get(Manifest.permission.RECORD_AUDIO);
                // The map value is a nullable Boolean, and a missing entry counts as denied. On
                // denial recordingBound stays false, so every PTT press is ignored until a later
                // onStart asks again and the user grants access.
                if (audioGranted != null && audioGranted) {
                    Log.d(TAG, "RECORD_AUDIO permission granted");
                    bindRecordingService();
                } else {
                    Log.w(TAG, "RECORD_AUDIO permission denied");
                }
            });

    /**
     * TakePicture writes the photo into the content URI prepared by launchCamera and reports only
     * success or failure, so the file itself is read from the cameraImageFile field.
     */
    private final ActivityResultLauncher<Uri> cameraLauncher =
            registerForActivityResult(new ActivityResultContracts.TakePicture(), success -> {
                // cameraImageFile is null until launchCamera has run at least once. A cancelled
                // capture reports false, and both cases send nothing.
                if (success && cameraImageFile != null && cameraImageFile.exists()) {
                    Log.d(TAG, "Camera capture success: " + cameraImageFile.getAbsolutePath());
                    chatViewModel.sendFile(cameraImageFile, "image/jpeg", null);
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Prefs and PttManager are created first because setupPttManager and the Bluetooth
        // reconnect below use them immediately.
        prefs = new Prefs(this);
        pttManager = new PttManager(this);
        // Scoped to this activity, so the same ChatViewModel instance survives configuration
        // changes along with its connection and pending events.
        chatViewModel = new ViewModelProvider(this).get(ChatViewModel.class);

        // Find views
        statusDot = findViewById(R.id.status_dot);
        sessionName = findViewById(R.id.session_name);
        btnCamera = findViewById(R.id.btn_camera);
        btnBt = findViewById(R.id.btn_bt);
        btnNewConversation = findViewById(R.id.btn_new_conversation);
        btnSettings = findViewById(R.id.btn_settings);
        bottomNav = findViewById(R.id.bottom_nav);
        toolbar = findViewById(R.id.toolbar);

        // Must run before the reconnect below so that a successful connection reaches
        // onDeviceConnected and refreshes the stored address and type.
        setupPttManager();
        // With the Settings switch on, the last PTT device that onDeviceConnected stored is reconnected.
        android.bluetooth.BluetoothAdapter btAdapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        // Skipped when no address was ever stored (empty string) or when the device has no
        // Bluetooth adapter.
        if (prefs.isAutoReconnectBt() && !prefs.getLastPttAddress().isEmpty() && btAdapter != null) {
            pttManager.connectDevice(btAdapter.getRemoteDevice(prefs.getLastPttAddress()), prefs.getLastPttType());
        }
        setupToolbar();
        // Both listeners must be installed before showMainUi, because selecting nav_chat there
        // fires the item listener, which loads ChatContainerFragment.
        setupBottomNav();

        // On recreation the fragment manager restores the visible fragment and the ViewModel
        // survives, so tabs and chat are set up only on a fresh start. The welcome dialog is not
        // restored, so it is shown again while no fragment was added yet.
        if (savedInstanceState == null) {
            if (prefs.isPaired()) {
                // A launch from a notification can carry a "session" extra naming the session to
                // open. Otherwise the default session from Prefs is used.
                String notified = getIntent().getStringExtra("session");
                prefs.setCurrentSession(notified != null ? notified : prefs.getDefaultSession());
                // Order matters here: the chat tab is selected first, then the connection is
                // started, and then a share intent may move the user to another tab.
                showMainUi();
                initChat();
                handleShareIntent(getIntent());
            } else {
                // First launch - show welcome for first-time setup
                showWelcomeDialog();
            }
        } else if (!prefs.isPaired()
                && getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            showWelcomeDialog();
        }

        // Re-show bottom nav when returning to main tabs
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            if (prefs.isPaired()) {
                Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                // Leaves the bars hidden while pairing is still the visible fragment.
                if (!(current instanceof com.melvoza.goclaw.ui.pairing.PairingFragment)) {
                    toolbar.setVisibility(View.VISIBLE);
                    bottomNav.setVisibility(View.VISIBLE);
                }
            }
        });

        // Observe connection status for status dot
        chatViewModel.getConnected().observe(this, connected -> {
            // A null value counts as disconnected.
            updateStatusDot(connected != null && connected);
        });
        chatViewModel.getGatewayStatus().observe(this, status -> {
            // This status can only turn the dot green. Any other status leaves the dot as the
            // connected observer last set it.
            if ("connected".equals(status)) updateStatusDot(true);
        });

        // Observe auth failures (blocked/token expired) — prompt to re-pair
        chatViewModel.getAuthFailed().observe(this, authFailed -> {
            if (authFailed != null && authFailed) {
                // showAuthFailedDialog handles repeated triggers itself, so the observer does not
                // need to.
                showAuthFailedDialog();
            }
        });

        // Create notification channels
        NotificationHelper.createChannels(this);

        // Register FCM token with server
        registerFcmToken();

        // Auto-play TTS setup
        autoPlayPlayer = new AudioPlayer();
        // The event carries only the audio URL, and the matching message id is read separately
        // from the ViewModel.
        chatViewModel.getAutoPlayAudioEvent().observe(this, audioUrl -> {
            if (audioUrl != null) {
                // Get the message ID from the ChatViewModel
                String messageId = chatViewModel.getPendingAutoPlayRunId();
                // The event is consumed before the preference check, so with auto-play turned off
                // the URL is dropped rather than saved for later.
                chatViewModel.clearAutoPlayEvent();
                // An item without a message id is never queued, because the id is what marks the
                // playing message through setAutoPlayingId.
                if (prefs.isAutoPlayTts() && messageId != null) {
                    enqueueAutoPlay(messageId, audioUrl);
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this delivery and not the launch
        // intent.
        setIntent(intent);
        handleShareIntent(intent);
        String notified = intent.getStringExtra("session");
        // A session extra only switches sessions when the device is paired. An unpaired device
        // would have no connection to switch.
        if (notified != null && prefs.isPaired()) switchSession(notified);
    }

    /**
     * Handles two custom share actions. Each one stores its payload in the ViewModel as pending
     * work and then selects the tab that consumes it. The action is then set to null so the same
     * Intent object is not processed twice, for example when onCreate and onNewIntent both see it.
     */
    private void handleShareIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if ("com.melvoza.goclaw.SHARE_TO_CHAT".equals(action)) {
            String shareText = intent.getStringExtra("share_text");
            // Either the single URI or the list may be absent. Both are passed on as they are,
            // nulls included.
            Uri shareFileUri = intent.getParcelableExtra("share_file_uri");
            java.util.ArrayList<Uri> shareFileUris = intent.getParcelableArrayListExtra("share_file_uris");
            chatViewModel.setPendingShare(shareText, shareFileUri, shareFileUris);
            bottomNav.setSelectedItemId(R.id.nav_chat);
            intent.setAction(null);
        } else if ("com.melvoza.goclaw.SHARE_UPLOAD_FILES".equals(action)) {
            java.util.ArrayList<String> uploadPaths =
                    intent.getStringArrayListExtra("share_upload_paths");
            // A request with a missing or empty path list neither stores anything nor switches
            // tabs, but its action is still cleared below.
            if (uploadPaths != null && !uploadPaths.isEmpty()) {
                chatViewModel.setPendingUploadPaths(uploadPaths);
                bottomNav.setSelectedItemId(R.id.nav_files);
            }
            intent.setAction(null);
        }
    }

    @Override
    protected void onStart() {
        // Runs on every start because onStop drops both bindings. While the microphone permission
        // is missing, the request is made again on each start.
        super.onStart();
        // Request mic permission if not yet granted, otherwise bind immediately
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            bindRecordingService();
        } else {
            String[] perms;
            // POST_NOTIFICATIONS exists as a runtime permission only from API 33 (TIRAMISU), so
            // older systems request the microphone alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                perms = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS};
            } else {
                perms = new String[]{Manifest.permission.RECORD_AUDIO};
            }
            permissionLauncher.launch(perms);
        }

        // Bind to MediaButtonService for headset button PTT
        Intent intent = new Intent(this, MediaButtonService.class);
        // bindService returns whether binding began, and onStop uses that result to decide whether
        // to unbind. BIND_AUTO_CREATE creates the service if it is not running.
        mediaBound = bindService(intent, mediaConnection, BIND_AUTO_CREATE);
    }

    private void bindRecordingService() {
        Intent intent = new Intent(this, RecordingService.class);
        // Started as well as bound, so the service keeps running after onStop unbinds it. That is
        // also why onDestroy detaches its callback.
        startService(intent);
        // recordingBound records that the bind request succeeded. recordingConnection sets it
        // again once the binder actually arrives.
        recordingBound = bindService(intent, recordingConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbinding a connection that is not bound throws IllegalArgumentException, so the flags
        // guard each call. Unbinding does not trigger onServiceDisconnected, so recordingService
        // keeps its reference. PTT presses after onStop are still ignored, because they also
        // require recordingBound.
        if (recordingBound) {
            unbindService(recordingConnection);
            recordingBound = false;
        }
        if (mediaBound) {
            unbindService(mediaConnection);
            mediaBound = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pttManager != null) {
            // Null-checked because pttManager is only assigned in onCreate.
            pttManager.destroy();
        }
        // Spoken replies end with the activity that owns their queue.
        autoPlayPlayer.stop();
        chatViewModel.setAutoPlayingId(null);
        // The started service outlives this activity and must not call back into it.
        if (recordingService != null) recordingService.setCallback(null);
    }

    // ── PTT Callbacks ──────────────────────────────────────────────

    private boolean recordingBound = false;

    /**
     * Receives the local binder from RecordingService, keeps the service instance, installs
     * recordingCallback and puts the service into standby. onServiceDisconnected only follows an
     * unexpected loss of the service, not an unbind.
     */
    private final ServiceConnection recordingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            RecordingService.RecordingBinder b = (RecordingService.RecordingBinder) binder;
            recordingService = b.getService();
            recordingBound = true;
            recordingService.setCallback(recordingCallback);
            // The started service can still be in standby from an earlier binding, so standby is
            // only started when it is not already running.
            if (!recordingService.isInStandby()) {
                recordingService.startStandby();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            recordingService = null;
            recordingBound = false;
        }
    };

    private void setupPttManager() {
        // Hardware PTT presses and releases from PttManager take the same path as the on-screen
        // control. The scan callbacks are empty because nothing in this activity uses scan
        // results.
        pttManager.setCallback(new PttManager.PttCallback() {
            @Override
            public void onPttPressed() {
                onScreenPttPressed();
            }

            @Override
            public void onPttReleased() {
                onScreenPttReleased();
            }

            @Override
            public void onDeviceFound(BluetoothDevice device, int type) {
            }

            @Override
            public void onScanFinished() {
            }

            @Override
            public void onDeviceConnected(String name, int type) {
                Log.d(TAG, "PTT device connected: " + name);
                // With no connected device the stored address becomes an empty string, which turns
                // off the reconnect attempt in onCreate on the next launch.
                prefs.setLastPttAddress(pttManager.getConnectedDevice() != null
                        ? pttManager.getConnectedDevice().getAddress() : "");
                prefs.setLastPttType(type);
            }

            @Override
            public void onDeviceDisconnected() {
                Log.d(TAG, "PTT device disconnected");
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "PTT error: " + error);
            }
        });
    }

    // ── Toolbar ────────────────────────────────────────────────────

    private void setupToolbar() {
        btnCamera.setOnClickListener(v -> {
            // Takes a photo right away when the camera permission is already granted. Otherwise
            // cameraPermLauncher requests it and starts the camera once granted.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                launchCamera();
            } else {
                cameraPermLauncher.launch(Manifest.permission.CAMERA);
            }
        });
        btnBt.setOnClickListener(v -> {
            // Opened on the back stack, so Back returns to the previous tab, and the back-stack
            // listener restores the bars.
            showFragment(new com.melvoza.goclaw.ui.settings.PttScanFragment(), true);
        });
        btnNewConversation.setOnClickListener(v -> {
            showNewConversationDialog();
        });
        btnSettings.setOnClickListener(v -> {
            showFragment(new SettingsFragment(), true);
        });
    }

    /**
     * Declared after setupToolbar but initialized when the activity is constructed, so it is
     * registered before onCreate runs and ready for any click.
     */
    private final ActivityResultLauncher<String> cameraPermLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                if (granted) {
                    launchCamera();
                } else {
                    Log.w(TAG, "CAMERA permission denied");
                }
            });

    private void launchCamera() {
        // A millisecond timestamp keeps file names distinct across captures, and files are placed
        // in the cache directory.
        cameraImageFile = new File(getCacheDir(), "camera_" + System.currentTimeMillis() + ".jpg");
        // The authority, package name plus ".fileprovider", must match a FileProvider declared in
        // the manifest, or getUriForFile throws IllegalArgumentException.
        cameraImageUri = FileProvider.getUriForFile(this,
                getPackageName() + ".fileprovider", cameraImageFile);
        cameraLauncher.launch(cameraImageUri);
    }

    // ── Bottom Navigation ──────────────────────────────────────────

    private void setupBottomNav() {
        // Each selection builds a new fragment and replaces the container without adding to the
        // back stack, so tabs never stack up. Returning false for an unknown id leaves the current
        // selection as it was.
        bottomNav.setOnItemSelectedListener(item -> {
            Fragment fragment;
            int id = item.getItemId();
            if (id == R.id.nav_chat) {
                fragment = new ChatContainerFragment();
            } else if (id == R.id.nav_files) {
                fragment = new FilesFragment();
            } else if (id == R.id.nav_conversations) {
                fragment = new ConversationsFragment();
            } else if (id == R.id.nav_skills) {
                fragment = new SkillsFragment();
            } else {
                return false;
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commit();
            return true;
        });
    }

    // ── Chat Init ──────────────────────────────────────────────────

    private void initChat() {
        // The values are read once. The relay callbacks below capture these locals, so the cached
        // URL used as the fallback is the one read here.
        String url = prefs.getServerUrl();
        String relayUrl = prefs.getRelayUrl();
        String token = prefs.getToken();
        String session = prefs.getCurrentSession();

        // With no relay configured, the stored server URL is used directly through the
        // three-argument init.
        if (relayUrl.isEmpty()) {
            chatViewModel.init(url, token, session);
        } else {
            // Try to resolve relay registry — use it if available, fall back to cached URL
            Log.d(TAG, "Resolving relay: " + relayUrl);
            com.melvoza.goclaw.net.ClawdioClient resolver =
                    new com.melvoza.goclaw.net.ClawdioClient(relayUrl, token);
            // Resolution is asynchronous. initChat returns and updateSessionName runs before
            // either callback fires, and the chat stays uninitialized until one of them does.
            resolver.resolveBaseUrl(new com.melvoza.goclaw.net.ClawdioClient.Callback<String>() {
                @Override
                public void onSuccess(String resolvedUrl) {
                    Log.d(TAG, "Relay resolved: " + resolvedUrl);
                    // Storing the resolved URL makes it the cached fallback for the next start.
                    // enqueueAutoPlay also builds relative audio URLs from it.
                    prefs.setServerUrl(resolvedUrl);
                    chatViewModel.init(resolvedUrl, relayUrl, token, session);
                }

                @Override
                public void onError(String error) {
                    Log.w(TAG, "Relay resolve failed: " + error + ", using cached URL: " + url);
                    chatViewModel.init(url, relayUrl, token, session);
                }
            });
        }

        updateSessionName();
    }

    private void updateSessionName() {
        String session = prefs.getCurrentSession();
        String nick = prefs.getSessionNickname(session);
        // Example: for key "team-notes" with stored nickname "Team Notes" the header shows "Team
        // Notes", and with no nickname it shows "team-notes".
        sessionName.setText(nick.isEmpty() ? session : nick);
    }

    private void updateStatusDot(boolean connected) {
        // A new oval drawable is built on each call, so no drawable state is shared between
        // updates.
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(ContextCompat.getColor(this,
                connected ? R.color.status_connected : R.color.status_disconnected));
        statusDot.setBackground(dot);
    }

    // ── Navigation ──────────────────────────────────────────────────

    public void showMainUi() {
        toolbar.setVisibility(View.VISIBLE);
        bottomNav.setVisibility(View.VISIBLE);
        // Selecting the chat item fires the bottom-nav listener, which loads
        // ChatContainerFragment.
        bottomNav.setSelectedItemId(R.id.nav_chat);
    }

    /**
     * Shown only to unpaired users. It is not cancelable, so the only way out is its button, which
     * opens pairing without a back-stack entry. Sizes are given in dp and converted with the
     * display density.
     */
    private void showWelcomeDialog() {
        // Build a custom dark-styled dialog
        LinearLayout dlgLayout = new LinearLayout(this);
        dlgLayout.setOrientation(LinearLayout.VERTICAL);
        dlgLayout.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        // Converts 24 dp to pixels, for example 24 × 2.0 density = 48 px, and the cast truncates
        // any fraction.
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        dlgLayout.setPadding(pad, pad, pad, pad);
        dlgLayout.setBackgroundColor(0xFF1A1A1F);

        // Icon
        ImageView dlgIcon = new ImageView(this);
        dlgIcon.setImageResource(R.mipmap.ic_launcher_round);
        int iconSize = (int) (72 * getResources().getDisplayMetrics().density);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(iconSize, iconSize);
        iconLp.topMargin = (int) (8 * getResources().getDisplayMetrics().density);
        dlgIcon.setLayoutParams(iconLp);
        dlgLayout.addView(dlgIcon);

        // Title
        TextView dlgTitle = new TextView(this);
        dlgTitle.setText(R.string.welcome_title);
        dlgTitle.setTextSize(24);
        dlgTitle.setTextColor(0xFFFFFFFF);
        dlgTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        dlgTitle.setGravity(android.view.Gravity.CENTER);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLp.topMargin = (int) (8 * getResources().getDisplayMetrics().density);
        dlgTitle.setLayoutParams(titleLp);
        dlgLayout.addView(dlgTitle);

        // Body text
        TextView dlgMessage = new TextView(this);
        dlgMessage.setText(R.string.welcome_message);
        dlgMessage.setTextSize(14);
        dlgMessage.setTextColor(0xFFB0B0B8);
        dlgMessage.setGravity(android.view.Gravity.CENTER);
        dlgMessage.setLineSpacing(4, 1.2f);
        LinearLayout.LayoutParams msgLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        msgLp.topMargin = (int) (16 * getResources().getDisplayMetrics().density);
        dlgMessage.setLayoutParams(msgLp);
        dlgLayout.addView(dlgMessage);

        // Button
        TextView dlgButton = new TextView(this);
        dlgButton.setText(R.string.go_to_settings);
        dlgButton.setTextSize(16);
        dlgButton.setTextColor(0xFFFFFFFF);
        dlgButton.setTypeface(null, android.graphics.Typeface.BOLD);
        dlgButton.setGravity(android.view.Gravity.CENTER);
        dlgButton.setPadding(pad, (int) (14 * getResources().getDisplayMetrics().density),
                pad, (int) (14 * getResources().getDisplayMetrics().density));
        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setCornerRadius(12 * getResources().getDisplayMetrics().density);
        btnBg.setColor(0xFFC83232);
        dlgButton.setBackground(btnBg);
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnLp.topMargin = (int) (24 * getResources().getDisplayMetrics().density);
        dlgButton.setLayoutParams(btnLp);
        dlgLayout.addView(dlgButton);

        AlertDialog dialog = new AlertDialog.Builder(this,
                android.R.style.Theme_DeviceDefault_Dialog)
                .setView(dlgLayout)
                .setCancelable(false)
                .create();

        dlgButton.setOnClickListener(v -> {
            dialog.dismiss();
            showPairing();
        });

        dialog.show();
        // Set dialog width and make background transparent so our custom bg shows
        android.view.Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            // The dialog is 88% of the screen width. On a 1080 px wide screen, 1080 × 0.88 =
            // 950.4, which truncates to 950 px.
            window.setLayout((int) (screenWidth * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Keeps repeated auth-failure events from stacking several dialogs. Each button and
     * cancellation resets it.
     */
    private boolean authDialogShowing = false;

    private void showAuthFailedDialog() {
        // Nothing is shown on a finishing activity, and a duplicate trigger is ignored while a
        // dialog is open.
        if (authDialogShowing || isFinishing()) return;
        authDialogShowing = true;
        // The failure flag is cleared before the dialog appears, so the observer does not fire
        // again for the same failure.
        chatViewModel.clearAuthFailed();

        new AlertDialog.Builder(this)
                .setTitle("Connection Rejected")
                .setMessage("Your device has been blocked or the pairing token is no longer valid.\n\n"
                        + "Please scan a new QR code to re-pair.")
                .setPositiveButton("Re-pair", (dlg, w) -> {
                    authDialogShowing = false;
                    showPairing();
                })
                .setNegativeButton("Dismiss", (dlg, w) -> {
                    authDialogShowing = false;
                })
                .setOnCancelListener(d -> authDialogShowing = false)
                .setCancelable(true)
                .show();
    }

    /**
     * Called from the welcome dialog and the auth-failure dialog. It hides the toolbar and tabs
     * while the pairing screen is up.
     */
    public void showPairing() {
        // Only push to back stack if already paired
        // First-launch pairing replaces directly — no back button to it
        boolean isRepair = prefs.isPaired();

        toolbar.setVisibility(View.GONE);
        bottomNav.setVisibility(View.GONE);
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new com.melvoza.goclaw.ui.pairing.PairingFragment());
        if (isRepair) {
            // When re-pairing, Back returns to the previous screen, and the back-stack listener
            // then shows the bars again.
            tx.addToBackStack("pairing");
        }
        tx.commit();
    }

    public void onPairingComplete() {
        // The chat connection is started with the newly stored credentials before the tabs are
        // shown, which loads the chat fragment.
        initChat();
        showMainUi();
    }

    // ── Session Switching ──────────────────────────────────────────

    public void switchSession(String globalName) {
        // The session is persisted first, because updateSessionName reads the current session back
        // from Prefs.
        prefs.setCurrentSession(globalName);
        chatViewModel.switchSession(globalName);
        updateSessionName();
        bottomNav.setSelectedItemId(R.id.nav_chat);
    }

    // ── Dialogs ────────────────────────────────────────────────────

    private void showNewConversationDialog() {
        // Inflated with a null parent because the dialog supplies its own container.
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_new_conversation, null);
        EditText editName = dialogView.findViewById(R.id.edit_session_name);

        new AlertDialog.Builder(this)
                .setView(dialogView)
                .setPositiveButton(R.string.ok, (d, w) -> {
                    String name = editName.getText().toString().trim();
                    if (name.isEmpty()) {
                        // A blank name becomes "session-" plus the current millis, which already
                        // uses only allowed characters and so stays unchanged as a key.
                        name = "session-" + System.currentTimeMillis();
                    }
                    // Create session and switch to it
                    String sessionKey = name.toLowerCase().replaceAll("[^a-z0-9-]", "-");
                    prefs.setSessionNickname(sessionKey, name);
                    switchSession(sessionKey);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    // ── Fragment helpers ───────────────────────────────────────────

    private void showFragment(Fragment fragment, boolean addToBackStack) {
        // Replaces whatever the container holds. Every current caller passes true, so these
        // screens can be closed with Back.
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment);
        if (addToBackStack) {
            tx.addToBackStack(null);
        }
        tx.commit();
    }

    // ── Auto-play TTS ──────────────────────────────────────────────

    private void enqueueAutoPlay(String messageId, String audioUrl) {
        // Server paths are made absolute by appending them to the stored server URL, while
        // absolute URLs pass through unchanged. The "http" prefix check also matches https.
        String fullUrl = audioUrl.startsWith("http") ? audioUrl : prefs.getServerUrl() + audioUrl;
        autoPlayQueue.add(new String[]{messageId, fullUrl});
        // Playback starts only when idle. Otherwise the item waits until the current item finishes
        // or manual playback ends.
        if (!autoPlaying && !manualPlaying) playNextInQueue();
    }

    /**
     * Plays queued items one after another: each completion or error schedules the next poll. An
     * empty queue resets the state and clears the playing-message id.
     */
    private void playNextInQueue() {
        if (manualPlaying) return; // user is manually playing, don't auto-play
        String[] next = autoPlayQueue.poll();
        if (next == null) {
            autoPlaying = false;
            chatViewModel.setAutoPlayingId(null);
            return;
        }
        autoPlaying = true;
        String messageId = next[0];
        String url = next[1];
        chatViewModel.setAutoPlayingId(messageId);
        Log.d(TAG, "Auto-play TTS: " + messageId + " " + url);
        autoPlayPlayer.play(url, new AudioPlayer.PlaybackCallback() {
            @Override public void onStarted() {}
            @Override public void onCompleted() {
                // Player callbacks are posted to the UI thread because the queue and flags are
                // unsynchronized and otherwise touched only there.
                runOnUiThread(() -> playNextInQueue());
            }
            @Override public void onError(String error) {
                // A failed item is skipped so one bad URL does not stall the rest of the queue.
                Log.e(TAG, "Auto-play error: " + error);
                runOnUiThread(() -> playNextInQueue());
            }
        });
    }

    /** Stops the current auto-play item and continues with the next queued one. */
    public void stopCurrentAutoPlay() {
        // The stopped item has already been removed from the queue, so it is skipped rather than
        // replayed. If manual playback is active, the final call returns without starting
        // anything.
        autoPlayPlayer.stop();
        autoPlaying = false;
        chatViewModel.setAutoPlayingId(null);
        playNextInQueue();
    }

    /** Called when manual playback starts — suspends auto-queue. */
    public void onManualPlayStarted() {
        // Stop any running auto-play
        if (autoPlaying) {
            // The interrupted item has already been polled, so it is dropped and not resumed when
            // manual playback ends.
            autoPlayPlayer.stop();
            autoPlaying = false;
            chatViewModel.setAutoPlayingId(null);
        }
        manualPlaying = true;
    }

    /** Called when manual playback finishes — resumes auto-queue. */
    public void onManualPlayFinished() {
        manualPlaying = false;
        // The queue resumes only if it has items. With an empty queue, autoPlaying is already
        // false and nothing needs resetting.
        if (!autoPlayQueue.isEmpty()) {
            playNextInQueue();
        }
    }

    // ── Screen PTT ────────────────────────────────────────────────

    private RecordingService recordingService;

    public void onScreenPttPressed() {
        // Ignored before the microphone permission leads to a binding, and after onStop clears
        // recordingBound, even though recordingService may still be set.
        if (recordingBound && recordingService != null) {
            recordingService.onPttPressed();
        }
    }

    public void onScreenPttReleased() {
        if (recordingBound && recordingService != null) {
            recordingService.onPttReleased();
        }
    }

    /**
     * Only a stopped recording leads to any action here. The other events are just logged.
     */
    private final RecordingService.RecordingCallback recordingCallback = new RecordingService.RecordingCallback() {
        @Override
        public void onRecordingStarted() {
            Log.d(TAG, "Recording started");
        }

        @Override
        public void onRecordingStopped(File audioFile) {
            Log.d(TAG, "Recording stopped, file: " + audioFile);
            // A null file means nothing was recorded, so no voice message is sent.
            if (audioFile != null && chatViewModel != null) {
                chatViewModel.sendVoice(audioFile);
            }
        }

        @Override
        public void onError(String error) {
            Log.e(TAG, "Recording error: " + error);
        }

        @Override
        public void onMessage(String message) {
            Log.d(TAG, "Recording message: " + message);
        }

        @Override
        public void onStandbyStarted() {
            Log.d(TAG, "Standby started");
        }

        @Override
        public void onStandbyStopped() {
            Log.d(TAG, "Standby stopped");
        }
    };

    /**
     * May return a service that is no longer bound after onStop, so callers should also check
     * isRecordingBound.
     */
    public RecordingService getRecordingService() {
        return recordingService;
    }

    public boolean isRecordingBound() {
        return recordingBound;
    }

    // ── MediaButtonService (headset PTT) ─────────────────────────

    private MediaButtonService mediaButtonService;
    private boolean mediaBound = false;

    /**
     * MediaButtonService is only bound, not started. Its headset callback is installed on connect,
     * and binding is dropped with the activity's stop.
     */
    private final ServiceConnection mediaConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            MediaButtonService.LocalBinder b = (MediaButtonService.LocalBinder) binder;
            mediaButtonService = b.getService();
            mediaBound = true;
            mediaButtonService.setCallback(mediaButtonCallback);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mediaButtonService = null;
            mediaBound = false;
        }
    };

    /**
     * Headset button presses take the same route to the recording service as on-screen and
     * Bluetooth PTT.
     */
    private final MediaButtonService.MediaButtonCallback mediaButtonCallback = new MediaButtonService.MediaButtonCallback() {
        @Override
        public void onPttPressed() {
            onScreenPttPressed();
        }

        @Override
        public void onPttReleased() {
            onScreenPttReleased();
        }
    };

    // ── FCM Token Registration ─────────────────────────────────────

    /**
     * Fetch the FCM token, store it, and register it with the server when paired.
     */
    private void registerFcmToken() {
        Log.i(TAG, "registerFcmToken: requesting FCM token...");
        com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> {
                    // Only the first eight characters of the token are logged.
                    Log.i(TAG, "FCM token obtained: " + token.substring(0, 8) + "...");
                    prefs.setFcmToken(token);
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "FCM token fetch FAILED: " + e.getMessage(), e);
                })
                .addOnCompleteListener(task -> {
                    // The success listener above already stored the token. This listener stores it
                    // again and is the only place it is sent to the server.
                    if (!task.isSuccessful()) {
                        Log.e(TAG, "FCM token fetch failed", task.getException());
                        return;
                    }
                    String token = task.getResult();
                    Log.i(TAG, "FCM token complete: " + token.substring(0, 8) + "...");
                    prefs.setFcmToken(token);

                    // Unpaired devices only keep the token locally. A paired device registers it
                    // with the stored server URL and pairing token.
                    if (prefs.isPaired()) {
                        com.melvoza.goclaw.net.ClawdioClient client =
                                new com.melvoza.goclaw.net.ClawdioClient(prefs.getServerUrl(), prefs.getToken());
                        client.registerPushToken(token, new com.melvoza.goclaw.net.ClawdioClient.Callback<Void>() {
                            @Override
                            public void onSuccess(Void result) {
                                Log.i(TAG, "FCM token registered with server");
                            }

                            @Override
                            public void onError(String error) {
                                Log.w(TAG, "FCM token registration failed: " + error);
                            }
                        });
                    }
                });
    }

    // ── Accessors ──────────────────────────────────────────────────

    public Prefs getPrefs() {
        return prefs;
    }

    /**
     * Lets fragments, such as the PTT scan screen, share this activity's Bluetooth manager and its
     * callback.
     */
    public PttManager getPttManager() {
        return pttManager;
    }
}
