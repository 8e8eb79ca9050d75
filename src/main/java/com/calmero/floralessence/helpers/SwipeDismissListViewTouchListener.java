/*
 * Tracks one touch gesture at a time across onTouch calls: ACTION_DOWN records the row under the
 * finger, ACTION_MOVE decides whether a sideways swipe has begun and drags the row, and ACTION_UP
 * or ACTION_CANCEL ends the gesture. An ended swipe either slides the row back or goes through
 * dismiss, then collapse, then the onDismiss callback. The per-gesture fields (downView, downX,
 * downY, swiping, velocityTracker) live only from a tracked ACTION_DOWN until reset. The paused
 * flag comes from the scroll listener that makeScrollListener returns, so that listener must also
 * be set on the list. The dismissing flag blocks new gestures until a collapse has finished.
 */
package com.calmero.floralessence.helpers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Lets the rows of a ListView be swiped away sideways. A row dragged past half the list's width,
 * or flung sideways, slides out and collapses, and then onDismiss gets its position. Taps and
 * vertical scrolls are left to the ListView, so item clicks still work.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    /**
     * canDismiss is asked once, at ACTION_DOWN, for the row under the finger. If it returns false
     * the gesture is never tracked, and the list handles it as usual.
     */
    public interface DismissCallbacks {
        boolean canDismiss(int position);

        /**
         * Called once the row is gone. Positions come highest first, so they can be removed from
         * the list one after another.
         */
        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private ListView listView;
    private DismissCallbacks callbacks;
    /**
     * Distance in pixels the finger must move sideways before a swipe starts.
     */
    private int touchSlop;
    /**
     * In pixels per second, the same unit computeCurrentVelocity(1000) gives at ACTION_UP.
     */
    private int minFlingVelocity;
    /**
     * Duration in milliseconds shared by the slide-out, slide-back and collapse animations.
     */
    private long animationTime;

    /**
     * paused is set while the list scrolls; dismissing while a row slides out, so one row goes at a
     * time.
     */
    private boolean paused = false;
    private boolean dismissing = false;

    /**
     * Set at ACTION_DOWN only for a row that canDismiss accepts. A null downView means no gesture
     * is tracked, and MOVE, UP and CANCEL then do nothing here.
     */
    private View downView;
    private int downPosition;
    private float downX;
    private float downY;
    private boolean swiping = false;
    /**
     * Obtained per gesture at ACTION_DOWN and recycled in reset.
     */
    private VelocityTracker velocityTracker;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        this.listView = listView;
        this.callbacks = callbacks;
        ViewConfiguration configuration = ViewConfiguration.get(listView.getContext());
        touchSlop = configuration.getScaledTouchSlop();
        // Ten times the system minimum, so only a quick flick counts as a fling. If the system
        // minimum were 50, a fling would need more than 500 pixels per second.
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 10;
        animationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    /**
     * Set it as the list's scroll listener: swiping is paused while the list is dragged up or down.
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only SCROLL_STATE_TOUCH_SCROLL sets paused. The idle and fling states both clear
                // it, so swipes work again while the list is still coasting.
                paused = (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (paused || dismissing) {
                    return false;
                }
                // pointToPosition gives an adapter position, but getChildAt needs an index among
                // the visible children. With first visible position 10, row 12 is child 2.
                int position = listView.pointToPosition((int) event.getX(), (int) event.getY());
                if (position != ListView.INVALID_POSITION && callbacks.canDismiss(position)) {
                    downPosition = position;
                    downView = listView.getChildAt(position - listView.getFirstVisiblePosition());
                    downX = event.getX();
                    downY = event.getY();
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);
                }
                // Not consumed, so the list still sees the start of a tap or a scroll.
                return false;
            }

            case MotionEvent.ACTION_MOVE: {
                // A scroll that starts mid-gesture freezes the swipe but keeps downView, so UP or
                // CANCEL still resets the gesture.
                if (downView == null || paused) {
                    break;
                }
                velocityTracker.addMovement(event);
                float deltaX = event.getX() - downX;
                float deltaY = event.getY() - downY;
                // A swipe starts once the finger has moved sideways past the slop, and clearly more
                // sideways than up or down.
                if (!swiping && Math.abs(deltaX) > touchSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    // With touchSlop 8, deltaX 20 with deltaY 9 starts a swipe (9 < 10); deltaY 10
                    // does not. Once started, swiping stays true until reset.
                    swiping = true;
                    // Keeps the list's parents from taking over the rest of this gesture.
                    listView.requestDisallowInterceptTouchEvent(true);
                    // The list gets a cancel, so it neither clicks nor scrolls for this gesture.
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    listView.onTouchEvent(cancelEvent);
                    // The copy came from MotionEvent.obtain, so it is returned to the pool here.
                    cancelEvent.recycle();
                }
                if (swiping) {
                    // The row follows the finger and fades with distance. On a 1000-pixel-wide
                    // list, deltaX 250 gives alpha 0.75, and alpha is clamped at 0 beyond the full
                    // width.
                    downView.setTranslationX(deltaX);
                    downView.setAlpha(Math.max(0f, 1f - Math.abs(deltaX) / listView.getWidth()));
                    // Consuming the move keeps the list from scrolling under the dragged row.
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (downView == null) {
                    break;
                }
                // Saved before reset clears swiping, because the return value depends on it.
                boolean wasSwiping = swiping;
                if (swiping) {
                    velocityTracker.addMovement(event);
                    velocityTracker.computeCurrentVelocity(1000);
                    float deltaX = event.getX() - downX;
                    float velocityX = velocityTracker.getXVelocity();
                    // A fling counts only when the velocity points the same way as the drag.
                    // Dragging left and then flicking right slides the row back.
                    boolean flung = Math.abs(velocityX) > minFlingVelocity && (velocityX < 0) == (deltaX < 0);
                    // getWidth() / 2 is integer division: on a 1000-pixel list, more than 500
                    // pixels dismisses. The side is taken from the sign of deltaX, not from the
                    // velocity.
                    if (Math.abs(deltaX) > listView.getWidth() / 2 || flung) {
                        dismiss(downView, downPosition, deltaX < 0);
                    } else {
                        slideBack(downView);
                    }
                }
                // The animations keep their own view and position, so reset can run right away.
                // The dismissing flag still refuses the next ACTION_DOWN until collapse ends.
                reset();
                // A swipe is consumed; a tap goes on to the list as a click.
                return wasSwiping;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (downView == null) {
                    break;
                }
                if (swiping) {
                    // A cancelled gesture never dismisses; a row that was being dragged always
                    // slides back.
                    slideBack(downView);
                }
                reset();
                break;
            }
        }
        return false;
    }

    /**
     * Clears only the per-gesture state; paused and dismissing are left alone.
     */
    private void reset() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        downView = null;
        downPosition = ListView.INVALID_POSITION;
        swiping = false;
    }

    private void slideBack(View view) {
        // view.animate() hands back the view's one animator, which may still hold the listener
        // left by dismiss. Setting it to null keeps a slide-back on a reused row from triggering a
        // collapse.
        view.animate()
                .translationX(0)
                .alpha(1f)
                .setDuration(animationTime)
                .setListener(null);
    }

    /**
     * Slides the row out to the side it was swiped to, then collapses it.
     */
    private void dismiss(final View view, final int position, boolean toLeft) {
        // Set before the animation starts and cleared only at the end of collapse. ACTION_DOWN
        // ignores touches while it is set.
        dismissing = true;
        view.animate()
                .translationX(toLeft ? -listView.getWidth() : listView.getWidth())
                .alpha(0f)
                .setDuration(animationTime)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Collapse starts only after the row has slid fully out.
                        collapse(view, position);
                    }
                });
    }

    /**
     * Shrinks the row's height, then reports the position and restores the view, which the list
     * reuses for other rows.
     */
    private void collapse(final View view, final int position) {
        final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // The declared height, possibly a constant such as WRAP_CONTENT rather than pixels. It is
        // restored at the end because the list reuses the view.
        final int originalHeight = layoutParams.height;

        // Animates from the row's current pixel height down to 1 pixel.
        ValueAnimator animator = ValueAnimator.ofInt(view.getHeight(), 1).setDuration(animationTime);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame writes the height into the same LayoutParams object and sets it
                // again, so the list lays the row out at the new height.
                layoutParams.height = (Integer) animation.getAnimatedValue();
                view.setLayoutParams(layoutParams);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The position is reported before the view is restored. The array always holds
                // exactly one position.
                callbacks.onDismiss(listView, new int[]{position});

                view.setAlpha(1f);
                view.setTranslationX(0);
                layoutParams.height = originalHeight;
                view.setLayoutParams(layoutParams);
                // Cleared last, so a new gesture can begin only once the row view is back to its
                // full size.
                dismissing = false;
            }
        });
        animator.start();
    }
}
