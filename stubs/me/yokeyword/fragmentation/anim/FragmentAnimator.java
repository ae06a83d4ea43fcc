// Stand-in for the unserved Fragmentation library: the type of the fragment animator that
// SupportActivity.onCreateFragmentAnimator() returns. It carries no animation.
package me.yokeyword.fragmentation.anim;

public class FragmentAnimator {
}
