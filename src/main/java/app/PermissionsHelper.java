/*
 * Asks for Android runtime permissions from any code path, with or without a visible screen.
 * checkAndRequestPermissions answers at once with code 1 when every permission is already granted.
 * Otherwise requestPermissions starts PermissionsRequestActivity in a new task, passing the names
 * and a ResultReceiver that wraps the callback as intent extras. The activity builds a frame
 * holding a PermissionsFragment, and the fragment's onCreate calls back into the activity to
 * register and launch the system request. The answer goes to the receiver as code 1 or 0 with
 * "changed" and "granted" flags, and then the activity finishes.
 */
package app;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cz.broukpytlik.core.R;

import java.util.HashSet;
import java.util.Set;

public class PermissionsHelper {

    /**
     * When everything is already granted, the callback runs synchronously with code 1 and a null
     * bundle, so callers must accept null data; otherwise the result arrives later through the
     * activity.
     */
    public static void checkAndRequestPermissions(final String[] permissions, final PermissionFragmentReceiver.Callback callback) {
        if (checkPermissions(permissions)) {
            callback.onReceiveResult(1, null);
        } else {
            requestPermissions(permissions, callback);
        }
    }

    public static void requestPermissions(final String[] permissions, final PermissionFragmentReceiver.Callback callback) {
        // The activity is started from the application context rather than from an activity, which
        // is why FLAG_ACTIVITY_NEW_TASK is added. With a null callback no receiver extra is put,
        // so the dialog still appears but no one hears the result.
        final Intent i = new Intent(CoreApplication.instance().getApplicationContext(), PermissionsRequestActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("permissions", permissions);

        if (callback != null) {
            // The no-argument Handler binds to the calling thread's looper, so results are posted
            // back to the thread that asked for them.
            final PermissionFragmentReceiver receiver = new PermissionFragmentReceiver(new Handler());
            receiver.setReceiver(callback);
            i.putExtra("receiver", receiver);
        }

        CoreApplication.instance().startActivity(i);
    }

    /**
     * Stops at the first permission that is not granted, so later names are neither checked nor
     * logged. A null array counts as not granted, while an empty array returns true.
     */
    public static boolean checkPermissions(final String[] permissions) {
        if (permissions == null) {
            return false;
        }

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(CoreApplication.instance().getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                Log.d("PERMISSIONS", "Permission is not granted: " + permission);
                return false;
            } else {
                Log.d("PERMISSIONS", "Permission already granted: " + permission);
            }
        }

        return true;
    }

    /**
     * Shows the themed layout while the request is open and starts the request when it is first
     * created; its onCreate casts the host to PermissionsRequestActivity, so it must only be added
     * there.
     */
    public static class PermissionsFragment extends Fragment {

        private boolean detached = false;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Wrapping the inflater in R.style.AppTheme styles the layout with that theme whatever
            // theme the host activity uses.
            final LayoutInflater inf = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.AppTheme));
            return inf.inflate(R.layout.permissions_fragment, container, false);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // A fragment restored with a recreated activity leaves the request to the new frame,
            // which the activity adds once it has read its saved state.
            if (savedInstanceState == null)
                ((PermissionsRequestActivity)requireActivity()).requestPermissions();
        }

        @Override
        public void onDetach() {
            detached = true;

            super.onDetach();
        }
    }

    /**
     * Lets a Callback travel inside an intent or bundle as a Parcelable ResultReceiver; anything
     * sent to it is forwarded to the callback, and is dropped while no callback is set.
     */
    public static class PermissionFragmentReceiver extends ResultReceiver {

        public interface Callback {
            void onReceiveResult(int resultCode, Bundle resultData);
        }

        Callback mCallback = null;

        PermissionFragmentReceiver(final Handler handler) {
            super(handler);
        }

        public void setReceiver(final Callback receiver) {
            mCallback = receiver;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (mCallback != null) {
                mCallback.onReceiveResult(resultCode, resultData);
            }
        }
    }

    public static class PermissionsRequestActivity extends AppCompatActivity {
        /**
         * Serves as the view id of the root frame and as the fragment container id; onCreate looks
         * it up to tell whether the frame already exists.
         */
        private static final int NEON_PERMISSIONS_REQUEST_CODE = 7123;

        ResultReceiver receiver = null;
        private int oldUIMode = Configuration.UI_MODE_NIGHT_UNDEFINED;
        private String[] permissions = new String[0];
        /**
         * Snapshot of the permissions already granted when the activity started, compared with the
         * state after the answer to fill the "changed" flag.
         */
        private final Set<String> initialPermissions = new HashSet<>();
        /**
         * Starts true and can only turn false, once any entry in the answer is a denial.
         */
        private boolean permissionsGranted = true;
        private ActivityResultLauncher<String[]> multiplePermissionLauncher;
        /**
         * Kept in saved state so the system request is launched once per request rather than once
         * per activity instance.
         */
        private boolean isRequestLaunched = false;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            if (findViewById(NEON_PERMISSIONS_REQUEST_CODE) == null) {

                // Saved state is read first and intent extras then overwrite the names and
                // receiver; only the launched flag comes solely from saved state.
                if (savedInstanceState != null) {
                    permissions = savedInstanceState.getStringArray("permissions");
                    isRequestLaunched = savedInstanceState.getBoolean("launched");
                    if (savedInstanceState.containsKey("receiver")) {
                        receiver = savedInstanceState.getParcelable("receiver");
                    }
                }

                final Bundle conf = getIntent().getExtras();
                if (conf.containsKey("permissions")) {
                    permissions = conf.getStringArray("permissions");
                }
                if (conf.containsKey("receiver")) {
                    receiver = conf.getParcelable("receiver");
                }

                // E.g. with CAMERA granted and LOCATION denied at start, the set holds only
                // CAMERA.
                initialPermissions.clear();
                for (String permission : permissions) {
                    if (ContextCompat.checkSelfPermission(CoreApplication.instance().getApplicationContext(), permission) == PackageManager.PERMISSION_GRANTED) {
                        initialPermissions.add(permission);
                    }
                }

                recreateFrame();
                // Records only the night-mode bits, so updateDarkMode rebuilds the frame only when
                // they change.
                oldUIMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            }
        }

        /**
         * Each call replaces the content view and adds a new fragment, whose onCreate calls
         * requestPermissions again. The launcher and isRequestLaunched keep this to a single launch.
         */
        private void recreateFrame() {
            FrameLayout root = new FrameLayout(this);
            root.setId(NEON_PERMISSIONS_REQUEST_CODE);
            setContentView(root, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));

            PermissionsFragment frag = new PermissionsFragment();
            getSupportFragmentManager().beginTransaction().add(NEON_PERMISSIONS_REQUEST_CODE, frag).commit();
        }

        @Override
        public void onSaveInstanceState(Bundle savedInstanceState) {
            savedInstanceState.putStringArray("permissions", permissions);
            // A request still open when the activity is recreated is not launched again.
            savedInstanceState.putBoolean("launched", isRequestLaunched);
            savedInstanceState.putParcelable("receiver", receiver);

            super.onSaveInstanceState(savedInstanceState);
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);

            updateDarkMode();
        }

        /**
         * Rebuilds the frame when night mode flips, e.g. from UI_MODE_NIGHT_NO to
         * UI_MODE_NIGHT_YES, so the fragment layout is inflated again with the new resources;
         * other configuration changes keep the current frame.
         */
        private void updateDarkMode() {
            final Configuration configuration = getResources().getConfiguration();
            final int newUIMode = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;

            if (oldUIMode != newUIMode) {
                recreateFrame();
                oldUIMode = newUIMode;
            }
        }

        public void setPermissions(final String[] permissions) {
            this.permissions = permissions;
        }

        /**
         * Returns true when any permission's granted state differs from the snapshot, in either
         * direction. E.g. LOCATION denied at start and granted in the dialog gives true, and so
         * does CAMERA revoked in the meantime.
         */
        private boolean permissionsChanged(final String []permissions) {
            boolean res = false;

            for (final String permission : permissions) {
                final boolean curr = ContextCompat.checkSelfPermission(CoreApplication.instance().getApplicationContext(), permission) == PackageManager.PERMISSION_GRANTED;
                if (initialPermissions.contains(permission) != curr) {
                    res = true;
                }
            }

            return res;
        }

        public void requestPermissions() {
            final ActivityResultContracts.RequestMultiplePermissions rcon = new ActivityResultContracts.RequestMultiplePermissions();

            // Register at most once per activity instance, even when the fragment is recreated on a
            // night-mode change. A recreated activity registers under the same key, so the answer
            // to the request it launched before arrives here; it launches at most once.
            if (multiplePermissionLauncher != null) {
                return;
            }

            // The callback receives a map from each requested name to whether it was granted.
            multiplePermissionLauncher = registerForActivityResult(rcon, isGranted -> {
                Log.d("PERMISSIONS", "Launcher result: " + isGranted.toString());
                if (isGranted.containsValue(false)) {
                    Log.d("PERMISSIONS", "At least one of the permissions was not granted...");
                    permissionsGranted = false;
                }
                if (receiver != null) {
                    final Bundle resultData = new Bundle();
                    resultData.putBoolean("changed", permissionsChanged(permissions));
                    resultData.putBoolean("granted", permissionsGranted);
                    // Code 1 only when no entry in the map was false; the bundle repeats this
                    // under "granted" and adds whether anything changed since start.
                    receiver.send(permissionsGranted ? 1 : 0, resultData);
                }
                // Finishes even when there is no receiver, so the activity never stays open after
                // an answer.
                finish();
            });

            if (!isRequestLaunched) {
                isRequestLaunched = true;
                multiplePermissionLauncher.launch(permissions);
            }
        }
    }
}
