/*
 * Stand-in for android-gif-drawable's AnimationListener (pl.droidsonroids.gif), told by the
 * GifDrawable stand-in each time a loop of the animation ends.
 */
package pl.droidsonroids.gif;

public interface AnimationListener {
    /** loopNumber counts the loops played, from 0. */
    void onAnimationCompleted(int loopNumber);
}
