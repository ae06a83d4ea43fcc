// Stand-in for the unserved Fragmentation library: a support Fragment that opens further fragments
// in its own container (hiding itself), goes back, and passes a result to the fragment that
// started it for a result.
package me.yokeyword.fragmentation;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class SupportFragment extends Fragment {

    private static final String ARG_REQUEST_CODE = "fragmentation_arg_request_code";
    private static final String ARG_REQUESTER_TAG = "fragmentation_arg_requester_tag";

    protected SupportActivity activity;

    private boolean hasResult;
    private int resultCode;
    private Bundle resultData;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (SupportActivity) context;
    }

    /**
     * Hides this fragment and adds f to the same container, on the back stack.
     */
    public void openFragment(SupportFragment f) {
        String tag = f.getClass().getName();
        getFragmentManager().beginTransaction()
                .hide(this)
                .add(getId(), f, tag)
                .addToBackStack(tag)
                .commitAllowingStateLoss();
    }

    /**
     * Like openFragment; f keeps the request code and this fragment's tag in its arguments, and the
     * result f sets reaches onActivityResult(int, int, Bundle) here when f is popped.
     */
    public void startFragmentForResult(SupportFragment f, int requestCode) {
        Bundle args = f.getArguments();
        if (args == null) {
            args = new Bundle();
            f.setArguments(args);
        }
        args.putInt(ARG_REQUEST_CODE, requestCode);
        args.putString(ARG_REQUESTER_TAG, getTag());
        openFragment(f);
    }

    /**
     * The fragment-result hook: called after a fragment started with startFragmentForResult is
     * popped, if that fragment set a result.
     */
    protected void onActivityResult(int requestCode, int resultCode, Bundle data) {
    }

    public void setFragmentResult(int resultCode, Bundle bundle) {
        this.hasResult = true;
        this.resultCode = resultCode;
        this.resultData = bundle;
    }

    /**
     * Returns true when the back press is consumed here; false lets the activity handle it.
     */
    public boolean onBackPressedSupport() {
        return false;
    }

    public void goBack() {
        activity.goBack();
    }

    public void runOnUiThread(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * Called by SupportActivity.goBack() after this fragment was popped.
     */
    void deliverFragmentResult(FragmentManager fm) {
        Bundle args = getArguments();
        if (!hasResult || args == null || !args.containsKey(ARG_REQUEST_CODE)) {
            return;
        }
        SupportFragment requester = (SupportFragment) fm.findFragmentByTag(args.getString(ARG_REQUESTER_TAG));
        if (requester != null) {
            requester.onActivityResult(args.getInt(ARG_REQUEST_CODE), resultCode, resultData);
        }
    }
}
