// Stand-in for support-v4's Fragment (the served r7 jar lacks getContext(), nested fragments and the rest of the
// API this app calls). Each support fragment rides on a framework android.app.Fragment "Host" that the activity's
// framework FragmentManager drives: the host forwards its lifecycle, results and saved state here, so views,
// nesting (child managers), retaining and restoring follow the framework's own rules.
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {

    static final String HOST_CLASS = "android.support.v4.app.Fragment.CLASS";
    static final String HOST_ARGS = "android.support.v4.app.Fragment.ARGS";

    private Host host;

    /** The framework fragment that carries a support fragment; its arguments name the support class. */
    public static class Host extends android.app.Fragment {

        private Fragment fragment;

        public Host() {
        }

        Fragment fragment() {
            if (fragment == null) {
                // Re-created by the framework from saved state: build the support fragment again.
                try {
                    fragment = (Fragment) Class.forName(getArguments().getString(HOST_CLASS)).getConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    // A class that cannot be built from its name here ends in
                    // IllegalStateException, unlike the support library, whose
                    // Fragment.instantiate throws Fragment.InstantiationException.
                    throw new IllegalStateException(e);
                }
                fragment.host = this;
            }
            return fragment;
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            fragment().onAttach(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            fragment().onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return fragment().onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            fragment().onViewCreated(view, savedInstanceState);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            fragment().onActivityCreated(savedInstanceState);
        }

        @Override
        public void onStart() {
            super.onStart();
            fragment().onStart();
        }

        @Override
        public void onResume() {
            super.onResume();
            fragment().onResume();
        }

        @Override
        public void onPause() {
            fragment().onPause();
            super.onPause();
        }

        @Override
        public void onStop() {
            fragment().onStop();
            super.onStop();
        }

        @Override
        public void onDestroyView() {
            fragment().onDestroyView();
            super.onDestroyView();
        }

        @Override
        public void onDestroy() {
            fragment().onDestroy();
            super.onDestroy();
        }

        @Override
        public void onDetach() {
            fragment().onDetach();
            super.onDetach();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            fragment().onSaveInstanceState(outState);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            fragment().onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            fragment().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /** The framework fragment that carries this one, made on first need. */
    Host host() {
        if (host == null) {
            host = new Host();
            host.fragment = this;
            Bundle hostArgs = new Bundle();
            hostArgs.putString(HOST_CLASS, getClass().getName());
            host.setArguments(hostArgs);
        }
        return host;
    }

    static Fragment from(android.app.Fragment fragment) {
        return fragment instanceof Host ? ((Host) fragment).fragment() : null;
    }

    // Arguments, context, views ---------------------------------------------------------------------------------------

    public void setArguments(Bundle args) {
        // The bundle is stored even after the fragment is active, unlike the support library,
        // which can throw IllegalStateException then.
        host().getArguments().putBundle(HOST_ARGS, args);
    }

    public Bundle getArguments() {
        return host == null ? null : host.getArguments().getBundle(HOST_ARGS);
    }

    public FragmentActivity getActivity() {
        return host == null ? null : (FragmentActivity) host.getActivity();
    }

    public Context getContext() {
        return host == null ? null : host.getContext();
    }

    public final Resources getResources() {
        return host().getResources();
    }

    public View getView() {
        return host == null ? null : host.getView();
    }

    public final boolean isAdded() {
        return host != null && host.isAdded();
    }

    public final Fragment getParentFragment() {
        return host == null ? null : from(host.getParentFragment());
    }

    public final FragmentManager getChildFragmentManager() {
        // Each call wraps the host's child manager in a new object, unlike the support library,
        // which hands back the same child FragmentManager on every call.
        return new FragmentManager(host().getChildFragmentManager());
    }

    public void startActivity(Intent intent) {
        host().startActivity(intent);
    }

    // Lifecycle callbacks, called by the host -------------------------------------------------------------------------

    public void onAttach(Context context) {
        if (context instanceof Activity) {
            onAttach((Activity) context);
        }
    }

    public void onAttach(Activity activity) {
    }

    /**
     * These callbacks do nothing, and onAttach(Context) only passes on to onAttach(Activity), so a
     * subclass override that skips super gets no error, unlike the support library, which throws
     * SuperNotCalledException.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void onActivityCreated(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }

    public void onDetach() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
