package com.soltador.common.helper;

import android.animation.Animator;

/**
 * An {@link Animator.AnimatorListener} with empty methods, so that a listener overrides only the
 * calls it needs.
 */
public abstract class SimpleAnimatorListener implements Animator.AnimatorListener {

    @Override
    public void onAnimationStart(Animator animation) {
    }

    /**
     * After a cancel Android calls onAnimationCancel and then onAnimationEnd, so a subclass
     * overriding both sees two calls.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
