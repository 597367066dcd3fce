// Stand-in for recyclerview-v7's SimpleItemAnimator (not served): the kind of the RecyclerView stand-in's
// default item animator, which animates nothing.
package android.support.v7.widget;

public abstract class SimpleItemAnimator extends RecyclerView.ItemAnimator {

    public void setSupportsChangeAnimations(boolean supportsChangeAnimations) {
        // Changed rows are rebound in place without animation here, so there is nothing to switch.
    }
}
