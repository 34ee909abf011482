// Stand-in for the Acp permission library (com.mylhyl.acp): checks the permissions, asks the system for the missing
// ones through a headless fragment of the running activity, and answers onGranted() or onDenied(the still denied).
package com.mylhyl.acp;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class Acp {
    private final Context context;

    private Acp(Context context) {
        this.context = context;
    }

    public static Acp getInstance(Context context) {
        return new Acp(context);
    }

    public void request(AcpOptions options, AcpListener listener) {
        List<String> denied = denied(context, options.permissions);
        if (denied.isEmpty()) {
            listener.onGranted();
            return;
        }
        if (context instanceof FragmentActivity && !((FragmentActivity) context).isFinishing()) {
            FragmentActivity activity = (FragmentActivity) context;
            for (String permission : denied) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    // A toast here, where the library shows the rationale in a dialog before
                    // asking.
                    toast(options.rationalMessage);
                    break;
                }
            }
            RequestFragment fragment = new RequestFragment();
            fragment.options = options;
            fragment.listener = listener;
            activity.getSupportFragmentManager().beginTransaction().add(fragment, "acp").commitAllowingStateLoss();
        } else {
            // A context that is not a running FragmentActivity is denied without asking; the
            // library asks from any context through its own activity.
            deny(options, listener, denied);
        }
    }

    private void deny(AcpOptions options, AcpListener listener, List<String> denied) {
        // Only a toast here, where the library's denial dialog also offers to open the app's
        // settings.
        toast(options.deniedMessage);
        listener.onDenied(denied);
    }

    private void toast(String text) {
        if (!TextUtils.isEmpty(text)) Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    static List<String> denied(Context context, String[] permissions) {
        List<String> denied = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }

    /** Asks the system once and answers from what is granted afterwards; kept over configuration changes. */
    public static class RequestFragment extends Fragment {
        AcpOptions options;
        AcpListener listener;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
            if (listener == null) { // recreated without its request
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            List<String> denied = denied(getActivity(), options.permissions);
            requestPermissions(denied.toArray(new String[denied.size()]), 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (listener == null || getActivity() == null) return;
            Acp acp = new Acp(getActivity());
            List<String> denied = denied(getActivity(), options.permissions);
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (denied.isEmpty()) listener.onGranted();
            else acp.deny(options, listener, denied);
        }
    }
}
