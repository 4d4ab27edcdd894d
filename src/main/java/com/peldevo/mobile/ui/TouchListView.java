/*
 * Adds drag-to-reorder to the ListView's own touch handling. A press is caught first in
 * onInterceptTouchEvent, or in onTouchEvent if no child took it, and startDragging records the
 * row, the touch offset and a bitmap copy. Each move goes through dragTo, which tracks the drop
 * position and updates the hidden and grown rows, and then through scrollAtEdge. dispatchDraw
 * paints the copy over the children. stopDragging undoes every view change and runs before a drop
 * is reported or a new drag begins. The RecyclerListener clears drag state from rows leaving the
 * screen.
 */
package com.peldevo.mobile.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ListView;

import com.peldevo.mobile.R;

/**
 * A ListView whose rows can be dragged to a new place by their grabber view. A drag starts when a
 * press lands on the grabber (the view with the id given by the "grabber" attribute; without one
 * the whole row). While the finger moves, a copy of the row follows it, the row itself is hidden
 * and the row under the finger is grown to expanded_height to show where it will land. On release
 * the DropListener receives the adapter positions. For example, dragging row 1 onto row 3 of
 * [A,B,C,D] reports drop(1, 3), and the listener is expected to produce [A,C,D,B].
 *
 * Attributes (R.styleable.TouchListView): normal_height and expanded_height (dimensions; when
 * expanded_height is not set the gap is twice normal_height, and with neither no row grows),
 * grabber (a view id inside the row), dragndrop_background (colour behind the dragged copy) and
 * remove_mode (read but unused: rows are only moved, never removed, in this app).
 */
public class TouchListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    /**
     * Without a listener no drag ever starts.
     */
    private DropListener mDropListener;

    private int mNormalHeight;
    private int mExpandedHeight;
    private int mGrabberId;
    private int mDragndropBackground;
    private int mRemoveMode;

    private boolean mDragging = false;
    /** True between a drag started in onInterceptTouchEvent and the repeated ACTION_DOWN. */
    private boolean mStartedByIntercept = false;
    /** List position of the dragged row. */
    private int mSrcDragPos = INVALID_POSITION;
    /** List position the row would be dropped at. */
    private int mDragPos = INVALID_POSITION;
    /** Last touch y, and where inside the dragged row the touch started. */
    private int mDragY;
    private int mDragPointY;
    private int mDragLeft;

    private Bitmap mDragBitmap;
    private final Paint mDragPaint = new Paint();

    /** The dragged row, hidden while its copy follows the finger. */
    private View mHiddenView;
    /** The row grown to show the drop place, and its layout height before that. */
    private View mExpandedView;
    private int mExpandedViewHeight;

    public TouchListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TouchListView, 0, 0);
        mNormalHeight = a.getDimensionPixelSize(R.styleable.TouchListView_normal_height, 0);
        mExpandedHeight = a.getDimensionPixelSize(R.styleable.TouchListView_expanded_height,
                mNormalHeight * 2);
        mGrabberId = a.getResourceId(R.styleable.TouchListView_grabber, View.NO_ID);
        mDragndropBackground = a.getColor(R.styleable.TouchListView_dragndrop_background, Color.TRANSPARENT);
        mRemoveMode = a.getInt(R.styleable.TouchListView_remove_mode, -1);
        a.recycle();

        // The copy is drawn at alpha 204 of 255, so the list shows faintly through it.
        mDragPaint.setAlpha(0xcc);

        // A row scrolled out of sight is handed back for reuse at another position, so it must
        // lose its drag state first.
        setRecyclerListener(new RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                if (view == mHiddenView) {
                    view.setVisibility(View.VISIBLE);
                    mHiddenView = null;
                }
                if (view == mExpandedView) {
                    // restoreExpandedView also clears mExpandedView, so a later updateRows grows
                    // whichever view now shows the drop position.
                    restoreExpandedView();
                }
            }
        });
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Masking the action keeps the pointer-index bits out of the comparison.
        if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            // A drag still running at a new press never got its end event, so its view changes are
            // undone before starting over.
            if (mDragging) {
                stopDragging();
            }
            if (startDragging(ev)) {
                // Taking the gesture keeps the row's own views from seeing it; the rest of it
                // arrives in onTouchEvent.
                mStartedByIntercept = true;
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_DOWN) {
            if (mDragging && mStartedByIntercept) {
                // The same press, passed on after onInterceptTouchEvent took it.
                mStartedByIntercept = false;
                return true;
            }
            if (mDragging) {
                stopDragging();
            }
            if (startDragging(ev)) {
                return true;
            }
            // A press off any grabber goes to normal ListView handling, so taps and flings still
            // work.
            return super.onTouchEvent(ev);
        }

        if (!mDragging) {
            return super.onTouchEvent(ev);
        }
        // Any later event ends the wait for the repeated press.
        mStartedByIntercept = false;

        int y = (int) ev.getY();
        switch (action) {
        case MotionEvent.ACTION_MOVE:
            dragTo(y);
            scrollAtEdge(y);
            break;
        case MotionEvent.ACTION_UP:
            dragTo(y);
            // List positions count header views, but the listener gets adapter positions: with one
            // header, moving list row 2 to row 4 reports drop(1, 3).
            int from = mSrcDragPos - getHeaderViewsCount();
            int to = mDragPos - getHeaderViewsCount();
            // drop is called after this, so the listener changes the adapter with every row
            // visible and at its normal height.
            stopDragging();
            // Releasing over the starting row reports nothing.
            if (mDropListener != null && from != to) {
                mDropListener.drop(from, to);
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            // A cancelled gesture restores the rows and reports no drop.
            stopDragging();
            break;
        default:
            break;
        }
        // All drag events are consumed, so the list neither scrolls nor clicks under the finger.
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawing after the children puts the copy on top of them.
        super.dispatchDraw(canvas);
        if (mDragging && mDragBitmap != null) {
            // The copy keeps the touch at the same place inside it, but stays within the list.
            int top = mDragY - mDragPointY;
            // With an 800px list, a 100px copy and the touch 20px into it, a finger at 790 gives
            // top 770, which is clamped to 700.
            top = Math.min(top, getHeight() - mDragBitmap.getHeight());
            top = Math.max(top, 0);
            canvas.drawBitmap(mDragBitmap, mDragLeft, top, mDragPaint);
        }
    }

    /**
     * Starts a drag if the press is on the grabber of a movable row (not a header or footer).
     */
    private boolean startDragging(MotionEvent ev) {
        if (mDropListener == null) {
            return false;
        }
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION || position < getHeaderViewsCount()
                || position >= getCount() - getFooterViewsCount()) {
            return false;
        }
        // Children are indexed from the first visible position, so this is the row view under the
        // finger.
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row == null || !isOnGrabber(row, x - row.getLeft(), y - row.getTop())) {
            return false;
        }

        mDragging = true;
        mSrcDragPos = position;
        mDragPos = position;
        mDragY = y;
        // This offset is kept so the copy does not jump to put its top at the finger.
        mDragPointY = y - row.getTop();
        mDragLeft = row.getLeft();
        // The copy may be null; the drag then runs with no copy drawn.
        mDragBitmap = createDragBitmap(row);

        mHiddenView = row;
        // INVISIBLE rather than GONE keeps the row's space, so the rows around it do not move.
        row.setVisibility(View.INVISIBLE);
        invalidate();
        return true;
    }

    /**
     * x and y are relative to the row.
     */
    private boolean isOnGrabber(View row, int x, int y) {
        View grabber = mGrabberId == View.NO_ID ? row : row.findViewById(mGrabberId);
        if (grabber == null || grabber.getVisibility() != View.VISIBLE) {
            return false;
        }
        int left = 0;
        int top = 0;
        View v = grabber;
        // Each view's position is relative to its parent, so the offsets are summed up to the row:
        // a grabber at left 10 inside a container at left 200 starts at x 210.
        while (v != row) {
            left += v.getLeft();
            top += v.getTop();
            ViewParent parent = v.getParent();
            if (!(parent instanceof View)) {
                // A grabber whose parent chain leaves the view tree before reaching the row counts
                // as missed.
                return false;
            }
            v = (View) parent;
        }
        return x >= left && x < left + grabber.getWidth()
                && y >= top && y < top + grabber.getHeight();
    }

    private Bitmap createDragBitmap(View row) {
        int width = row.getWidth();
        int height = row.getHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        try {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The background is filled before the row is drawn, so a row with a transparent
            // background still shows as a solid block.
            canvas.drawColor(mDragndropBackground);
            row.draw(canvas);
            return bitmap;
        } catch (RuntimeException e) {
            return null;
        } catch (OutOfMemoryError e) {
            // Dragging still works, only without the copy.
            return null;
        }
    }

    private void dragTo(int y) {
        mDragY = y;
        int position = positionForY(y);
        // Without any visible movable row, the last drop position is kept.
        if (position != INVALID_POSITION) {
            mDragPos = position;
        }
        updateRows();
        invalidate();
    }

    /**
     * The movable row whose bottom is the first below y. Above the first row gives the first
     * visible row, below the last gives the last; header and footer positions are clamped away.
     */
    private int positionForY(int y) {
        int childCount = getChildCount();
        if (childCount == 0) {
            return INVALID_POSITION;
        }
        int first = getFirstVisiblePosition();
        int position = first + childCount - 1;
        for (int i = 0; i < childCount; i++) {
            // Trace: first visible position 5 with bottoms 100, 200 and 300. y 150 picks index 1,
            // which is position 6; y 350 matches none and keeps 7.
            if (y < getChildAt(i).getBottom()) {
                position = first + i;
                break;
            }
        }
        int min = getHeaderViewsCount();
        int max = getCount() - getFooterViewsCount() - 1;
        // With only headers and footers, no position is movable.
        if (max < min) {
            return INVALID_POSITION;
        }
        return Math.max(min, Math.min(max, position));
    }

    /**
     * Keeps the dragged row hidden and the row at the drop place grown, following recycling: a
     * position's row can be a different view after a scroll.
     */
    private void updateRows() {
        int first = getFirstVisiblePosition();

        // getChildAt returns null for an index outside the visible children, so a dragged row
        // scrolled away leaves nothing hidden.
        View source = getChildAt(mSrcDragPos - first);
        if (source != mHiddenView) {
            if (mHiddenView != null) {
                mHiddenView.setVisibility(View.VISIBLE);
            }
            mHiddenView = source;
            if (source != null) {
                source.setVisibility(View.INVISIBLE);
            }
        }

        // Over its own place nothing grows; the hidden row already marks that spot.
        View target = mDragPos != mSrcDragPos ? getChildAt(mDragPos - first) : null;
        if (target != mExpandedView) {
            restoreExpandedView();
            // Only a row shorter than expanded_height is grown.
            if (target != null && mExpandedHeight > target.getHeight()) {
                ViewGroup.LayoutParams lp = target.getLayoutParams();
                if (lp != null) {
                    // The layout param, which may be WRAP_CONTENT, is saved rather than the
                    // measured height, so restoring gives back the row's own sizing.
                    mExpandedViewHeight = lp.height;
                    lp.height = mExpandedHeight;
                    target.setLayoutParams(lp);
                    mExpandedView = target;
                }
            }
        }
    }

    private void restoreExpandedView() {
        if (mExpandedView != null) {
            ViewGroup.LayoutParams lp = mExpandedView.getLayoutParams();
            if (lp != null) {
                lp.height = mExpandedViewHeight;
                // setLayoutParams requests a new layout, so the row shrinks back on the next pass.
                mExpandedView.setLayoutParams(lp);
            }
            mExpandedView = null;
        }
    }

    /**
     * In the top or bottom third the list scrolls a little with each move, faster nearer the edge,
     * and never past its first or last row.
     */
    private void scrollAtEdge(int y) {
        int childCount = getChildCount();
        if (childCount == 0) {
            return;
        }
        int height = getHeight();
        int upperBound = height / 3;
        int lowerBound = height * 2 / 3;
        int speed = 0;
        if (y < upperBound) {
            // For a 900px list: above 150 scrolls by 16px and 150-299 by 4px; near the bottom,
            // over 750 scrolls by 16px and 601-750 by 4px.
            speed = y < upperBound / 2 ? -16 : -4;
            View firstChild = getChildAt(0);
            // Example: a first row with its top at -10 and no padding limits an upward step of 16
            // to 10.
            if (getFirstVisiblePosition() == 0) {
                // Only what is hidden above the top can be revealed.
                speed = Math.max(speed, Math.min(0, firstChild.getTop() - getPaddingTop()));
            }
        } else if (y > lowerBound) {
            speed = y > (height + lowerBound) / 2 ? 16 : 4;
            View lastChild = getChildAt(childCount - 1);
            if (getFirstVisiblePosition() + childCount >= getCount()) {
                // With the last row's bottom 10px past the padded bottom edge, a 16px step is cut
                // to 10.
                speed = Math.min(speed,
                        Math.max(0, lastChild.getBottom() - (height - getPaddingBottom())));
            }
        }
        if (speed != 0) {
            View firstChild = getChildAt(0);
            // Moving the first row's top by -speed scrolls the content: a negative speed moves
            // rows down, showing those above.
            setSelectionFromTop(getFirstVisiblePosition(), firstChild.getTop() - speed);
        }
    }

    private void stopDragging() {
        mDragging = false;
        // This is reset too, so the next press is not taken as the repeat of an intercepted one.
        mStartedByIntercept = false;
        if (mHiddenView != null) {
            mHiddenView.setVisibility(View.VISIBLE);
            mHiddenView = null;
        }
        restoreExpandedView();
        if (mDragBitmap != null) {
            // The pixels are freed at once, and the field is cleared so dispatchDraw never draws a
            // recycled bitmap.
            mDragBitmap.recycle();
            mDragBitmap = null;
        }
        invalidate();
    }
}
