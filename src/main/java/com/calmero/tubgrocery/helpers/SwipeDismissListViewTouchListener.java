/*
 * Tracks one touch at a time on a list. onTouch records the row and the start point on down, makes
 * the gesture a swipe once it moves sideways past the touch slop, and on up slides the row out or
 * back. The velocityTracker field also marks that a gesture is being tracked, and reset clears it
 * after every up or cancel. The scroll listener from makeScrollListener and the dismissing flag
 * keep new gestures from starting while the list scrolls or a row slides out.
 */
package com.calmero.tubgrocery.helpers;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Swipe a ListView row sideways to remove it. A row dragged past half its width, or flung
 * sideways, slides out and then onDismiss gets its position. Taps are left to the list, so item
 * clicks still work, and no swipe starts while the list scrolls.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    /**
     * canDismiss is asked on each down and lets a row opt out; onDismiss gets an array, which this
     * listener always fills with the one swiped position.
     */
    public interface DismissCallbacks {
        boolean canDismiss(int position);
        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private ListView listView;
    private DismissCallbacks callbacks;
    /**
     * Sideways movement must exceed this many pixels before the gesture counts as a swipe.
     */
    private int touchSlop;
    /**
     * In pixels per second, matching computeCurrentVelocity(1000): at density 2 a fling needs more
     * than 2000 pixels per second.
     */
    private float flingVelocity;
    private long animationTime;

    private View downView;
    private int downPosition;
    private float downX;
    private float downY;
    /**
     * Non-null only between a down on a dismissable row and the matching up or cancel; the move,
     * up and cancel branches ignore events while it is null.
     */
    private VelocityTracker velocityTracker;
    private boolean swiping = false;
    private boolean paused = false;
    /**
     * Stays set for the whole slide-out, so no new gesture starts until onDismiss has run.
     */
    private boolean dismissing = false;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        this.listView = listView;
        this.callbacks = callbacks;
        touchSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
        // a fling is faster than 1000dp per second
        flingVelocity = 1000 * listView.getResources().getDisplayMetrics().density;
        animationTime = listView.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    /**
     * Set it on the list as its scroll listener: swiping is paused while the list scrolls.
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Both touch scrolling and flinging pause swiping; only the idle state resumes it.
                paused = scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // one row at a time
                if(paused || dismissing) {
                    return false;
                }
                downView = findRow(event);
                if(downView != null) {
                    downPosition = listView.getPositionForView(downView);
                    if(downPosition != ListView.INVALID_POSITION && callbacks.canDismiss(downPosition)) {
                        downX = event.getRawX();
                        downY = event.getRawY();
                        velocityTracker = VelocityTracker.obtain();
                        velocityTracker.addMovement(event);
                    } else {
                        downView = null;
                    }
                }
                // Returning false leaves the down event to the list, so taps and long presses
                // still reach it.
                return false;

            case MotionEvent.ACTION_MOVE:
                if(velocityTracker == null || paused) {
                    break;
                }
                velocityTracker.addMovement(event);
                float moveX = event.getRawX() - downX;
                float moveY = event.getRawY() - downY;
                // With a slop of 16, moving 20 across and 5 down starts a swipe, while 20 across
                // and 30 down does not, and the list can scroll.
                if(!swiping && Math.abs(moveX) > touchSlop && Math.abs(moveX) > Math.abs(moveY)) {
                    swiping = true;
                    listView.requestDisallowInterceptTouchEvent(true);
                    // cancel the list's own press, so the swipe is not taken as a click
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    listView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if(swiping) {
                    downView.setTranslationX(moveX);
                    // Fades with distance: 150 pixels across a 300-pixel row gives alpha 0.5, and
                    // a full width or more gives 0.
                    downView.setAlpha(1 - Math.min(1f, Math.abs(moveX) / downView.getWidth()));
                    // Consuming the move keeps the list from scrolling while a row is dragged.
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
                if(velocityTracker == null) {
                    break;
                }
                if(swiping) {
                    float deltaX = event.getRawX() - downX;
                    velocityTracker.addMovement(event);
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocityX = velocityTracker.getXVelocity();
                    float velocityY = velocityTracker.getYVelocity();
                    // Uses integer half-width: a 300-pixel row needs more than 150 pixels of
                    // travel.
                    boolean farEnough = Math.abs(deltaX) > downView.getWidth() / 2;
                    // Counts only when fast, mostly horizontal and in the same direction as the
                    // drag, so flicking back toward the start does not dismiss.
                    boolean flung = Math.abs(velocityX) > flingVelocity
                            && Math.abs(velocityX) > Math.abs(velocityY)
                            && (velocityX > 0) == (deltaX > 0);
                    if(farEnough || flung) {
                        slideOut(downView, downPosition, deltaX > 0);
                    } else {
                        slideBack(downView);
                    }
                }
                // Also runs for taps, so a tracked touch that never became a swipe still drops its
                // tracker.
                reset();
                break;

            case MotionEvent.ACTION_CANCEL:
                if(velocityTracker == null) {
                    break;
                }
                if(swiping) {
                    slideBack(downView);
                }
                reset();
                break;
        }
        return false;
    }

    // the visible row under the touch point, or null
    private View findRow(MotionEvent event) {
        Rect rect = new Rect();
        for(int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            child.getHitRect(rect);
            // The listener is set on the list, so getX and getY are in list coordinates, the same
            // space as the children's hit rects.
            if(rect.contains((int) event.getX(), (int) event.getY())) {
                return child;
            }
        }
        return null;
    }

    private void slideOut(final View view, final int position, boolean toRight) {
        // Set before the animation starts and cleared in its end action, after onDismiss has run.
        dismissing = true;
        view.animate()
                .translationX(toRight ? view.getWidth() : -view.getWidth())
                .alpha(0)
                .setDuration(animationTime)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        callbacks.onDismiss(listView, new int[]{position});
                        // the adapter reuses the row view, so put it back in place
                        view.setTranslationX(0);
                        view.setAlpha(1);
                        dismissing = false;
                    }
                });
    }

    private void slideBack(View view) {
        // Unlike slideOut, this does not set dismissing, so a new gesture may start while the row
        // is returning.
        view.animate()
                .translationX(0)
                .alpha(1)
                .setDuration(animationTime);
    }

    private void reset() {
        velocityTracker.recycle();
        velocityTracker = null;
        downView = null;
        swiping = false;
    }
}
