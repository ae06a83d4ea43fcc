// Stand-in for the unserved Fragmentation library: the host activity of the app's fragment stack,
// built on the support library's FragmentManager. Every fragment is added with its class name as
// tag and back-stack entry name, so the last back-stack entry names the top fragment.
package me.yokeyword.fragmentation;

import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import me.yokeyword.fragmentation.anim.DefaultHorizontalAnimator;
import me.yokeyword.fragmentation.anim.FragmentAnimator;

public class SupportActivity extends AppCompatActivity {

    protected FragmentAnimator onCreateFragmentAnimator() {
        return new DefaultHorizontalAnimator();
    }

    /**
     * Back press that no fragment has consumed: pops the top fragment while more than the root is
     * on the back stack, otherwise finishes the activity.
     */
    public void onBackPressedSupport() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            goBack();
        } else {
            finish();
        }
    }

    /**
     * The top fragment handles the press first; only if it returns false does the activity's
     * onBackPressedSupport() run.
     */
    @Override
    public final void onBackPressed() {
        SupportFragment top = getTopFragment();
        if (top != null && top.onBackPressedSupport()) {
            return;
        }
        onBackPressedSupport();
    }

    public <T extends SupportFragment> T findFragment(Class<T> cls) {
        return cls.cast(getSupportFragmentManager().findFragmentByTag(cls.getName()));
    }

    /**
     * Adds the root fragment on the back stack, so the back-stack count is 1 with only the root.
     * A fragment that is already added (found again after a restore) is left where it is.
     */
    public void loadRootFragment(int containerId, SupportFragment fragment) {
        if (fragment.isAdded()) {
            return;
        }
        String tag = fragment.getClass().getName();
        getSupportFragmentManager().beginTransaction()
                .add(containerId, fragment, tag)
                .addToBackStack(tag)
                .commitAllowingStateLoss();
    }

    /**
     * Pops the top fragment. Popping the entry also undoes its hide, so the fragment below shows
     * again; a result the popped fragment set is then handed to the fragment that asked for it.
     */
    public void goBack() {
        FragmentManager fm = getSupportFragmentManager();
        SupportFragment top = getTopFragment();
        if (fm.popBackStackImmediate() && top != null) {
            top.deliverFragmentResult(fm);
        }
    }

    private SupportFragment getTopFragment() {
        FragmentManager fm = getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        if (count == 0) {
            return null;
        }
        return (SupportFragment) fm.findFragmentByTag(fm.getBackStackEntryAt(count - 1).getName());
    }
}
