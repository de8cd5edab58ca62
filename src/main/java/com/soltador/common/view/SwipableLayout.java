package com.soltador.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * List row that is swiped sideways to reveal what lies under it. The first child is the layer
 * underneath (e.g. a delete button on the right); the last child is the row itself, which slides
 * left by the width of the first child.
 */
public class SwipableLayout extends FrameLayout {

    /**
     * OPEN means the row is slid left by the width of the first child; CLOSED means the row is at
     * 0.
     */
    public enum State {
        OPEN,
        CLOSED
    }

    /**
     * Duration of the snap slide in milliseconds.
     */
    private static final long ANIMATION_DURATION = 200;

    /**
     * Horizontal travel in pixels before a move counts as a swipe.
     */
    private final int mTouchSlop;
    private State mState = State.CLOSED;
    private float mDownX;
    private float mDownY;
    private float mStartTranslation;
    private boolean mDragging;

    public SwipableLayout(Context context) {
        this(context, null);
    }

    public SwipableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public State getState() {
        return mState;
    }

    /**
     * Opens or closes the row at once.
     */
    public void toggleState(State state) {
        // The state is stored even without a row, but then no translation is applied.
        mState = state;
        View row = getRow();
        if (row != null) {
            // Cancels a running slide so that it cannot overwrite the jump.
            row.animate().cancel();
            row.setTranslationX(translationFor(state));
        }
    }

    /**
     * Opens or closes the row with a short slide.
     */
    public void animateState(State state) {
        mState = state;
        View row = getRow();
        if (row != null) {
            row.animate().translationX(translationFor(state)).setDuration(ANIMATION_DURATION).start();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                // Starting from the current translation lets a drag begin from the open position.
                mStartTranslation = getRow() != null ? getRow().getTranslationX() : 0;
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(event.getX() - mDownX);
                // Only a move past the slop that is more horizontal than vertical is a swipe;
                // vertical moves stay with the parent.
                if (dx > mTouchSlop && dx > Math.abs(event.getY() - mDownY)) {
                    mDragging = true;
                    // Stops the list from scrolling during the swipe.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            default:
                break;
        }
        // Once this returns true, the rest of the gesture goes to onTouchEvent, which then works
        // from the down values stored here.
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View row = getRow();
        if (row == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mStartTranslation = row.getTranslationX();
                return true;
            case MotionEvent.ACTION_MOVE:
                float translation = mStartTranslation + event.getX() - mDownX;
                // Clamped between open and 0: with a 120 px underlayer the row stays within -120
                // to 0 px.
                row.setTranslationX(Math.max(translationFor(State.OPEN), Math.min(0, translation)));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                // Past half the way the row snaps open, otherwise it snaps back.
                animateState(row.getTranslationX() < translationFor(State.OPEN) / 2 ? State.OPEN : State.CLOSED);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private View getRow() {
        // A row exists only when there are at least two children; with fewer, nothing swipes.
        return getChildCount() > 1 ? getChildAt(getChildCount() - 1) : null;
    }

    private float translationFor(State state) {
        // Read on each call, so the value follows the underlayer's width, which is 0 before
        // layout.
        return state == State.OPEN ? -getChildAt(0).getWidth() : 0;
    }
}
