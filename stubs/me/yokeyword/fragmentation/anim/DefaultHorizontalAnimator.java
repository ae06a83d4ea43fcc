// Stand-in for the unserved Fragmentation library: the default left/right animator, a plain
// FragmentAnimator (no animation is played).
package me.yokeyword.fragmentation.anim;

public class DefaultHorizontalAnimator extends FragmentAnimator {

    public DefaultHorizontalAnimator() {
    }
}
