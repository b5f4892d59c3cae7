package ch.garrilin.barcodedvddb.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import ch.garrilin.barcodedvddb.model.MediaType;

import java.util.Collections;
import java.util.List;

/**
 * ListView whose rows can be reordered by drag and drop: a long press lifts the row as a hover
 * image that follows the finger, and passing the middle of a neighbour swaps the two entries in
 * the list given by setMediaTypeList. The adapter must be backed by that list and have stable
 * ids. Setting another long-click listener (or null) turns the dragging off.
 */
public class DynamicListView extends ListView {

	private static final int INVALID_ID = -1;
	private static final int INVALID_POINTER_ID = -1;
	/**
	 * Scroll step in dp while the hover row touches the top or bottom edge.
	 */
	private static final int SMOOTH_SCROLL_AMOUNT_AT_EDGE = 15;
	private static final int SCROLL_REPEAT_MILLIS = 30;

	private List<MediaType> mediaTypeList;

	private int downY = -1;
	private int activePointerId = INVALID_POINTER_ID;
	private boolean cellIsMobile = false;
	private long mobileItemId = INVALID_ID;
	private int smoothScrollAmountAtEdge;

	private BitmapDrawable hoverCell;
	private Rect hoverCellOriginalBounds;
	private Rect hoverCellCurrentBounds;

	public DynamicListView(Context context) {
		super(context);
		init(context);
	}

	public DynamicListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public DynamicListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		setOnItemLongClickListener(onItemLongClickListener);
		smoothScrollAmountAtEdge = (int) (SMOOTH_SCROLL_AMOUNT_AT_EDGE * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * The list shown by the adapter; moves are made in this list.
	 */
	public void setMediaTypeList(List<MediaType> mediaTypeList) {
		this.mediaTypeList = mediaTypeList;
	}

	private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			if (mediaTypeList == null) {
				return false;
			}
			View selectedView = getChildAt(position - getFirstVisiblePosition());
			mobileItemId = getAdapter().getItemId(position);
			hoverCell = getHoverCell(selectedView);
			cellIsMobile = true;
			// Parents (e.g. the sliding menu) must not take over the drag.
			getParent().requestDisallowInterceptTouchEvent(true);
			updateMobileViewVisibility();
			invalidate();
			return true;
		}
	};

	/**
	 * Image of the row, drawn at the row's place until it is moved.
	 */
	private BitmapDrawable getHoverCell(View v) {
		Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bitmap));

		BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
		hoverCellOriginalBounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
		hoverCellCurrentBounds = new Rect(hoverCellOriginalBounds);
		drawable.setBounds(hoverCellCurrentBounds);
		return drawable;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (hoverCell != null) {
			hoverCell.draw(canvas);
		}
	}

	/**
	 * Rows are rebound on every layout, so the row showing the moving entry is hidden again here.
	 */
	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		updateMobileViewVisibility();
	}

	private void updateMobileViewVisibility() {
		int first = getFirstVisiblePosition();
		for (int i = 0; i < getChildCount(); i++) {
			boolean isMobile = cellIsMobile && getAdapter().getItemId(first + i) == mobileItemId;
			getChildAt(i).setVisibility(isMobile ? View.INVISIBLE : View.VISIBLE);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downY = (int) event.getY();
				activePointerId = event.getPointerId(0);
				break;
			case MotionEvent.ACTION_MOVE:
				if (cellIsMobile && activePointerId != INVALID_POINTER_ID) {
					int pointerIndex = event.findPointerIndex(activePointerId);
					if (pointerIndex >= 0) {
						int deltaY = (int) event.getY(pointerIndex) - downY;
						hoverCellCurrentBounds.offsetTo(hoverCellOriginalBounds.left, hoverCellOriginalBounds.top + deltaY);
						hoverCell.setBounds(hoverCellCurrentBounds);
						invalidate();
						handleCellSwitch();
						if (handleScroll()) {
							removeCallbacks(scrollRunnable);
							postDelayed(scrollRunnable, SCROLL_REPEAT_MILLIS);
						}
					}
					return true;
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// Ends the drag only when the finger that moves the row is lifted.
				if (event.getPointerId(event.getActionIndex()) == activePointerId) {
					touchEventsEnded();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				touchEventsEnded();
				break;
			default:
				break;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Swaps the moving entry with its neighbour once the centre of the hover row has passed into
	 * the neighbour's row.
	 */
	private void handleCellSwitch() {
		int first = getFirstVisiblePosition();
		int position = INVALID_ID;
		for (int i = 0; i < getChildCount(); i++) {
			if (getAdapter().getItemId(first + i) == mobileItemId) {
				position = first + i;
				break;
			}
		}
		if (position == INVALID_ID) {
			return;
		}

		int hoverCenter = hoverCellCurrentBounds.centerY();
		View aboveView = getChildAt(position - 1 - first);
		View belowView = getChildAt(position + 1 - first);

		if (belowView != null && position + 1 < mediaTypeList.size() && hoverCenter > belowView.getTop()) {
			swapElements(position, position + 1);
		} else if (aboveView != null && position > 0 && hoverCenter < aboveView.getBottom()) {
			swapElements(position, position - 1);
		}
	}

	private void swapElements(int from, int to) {
		Collections.swap(mediaTypeList, from, to);
		((BaseAdapter) getAdapter()).notifyDataSetChanged();
	}

	/**
	 * Scrolls while the hover row reaches over the top or bottom edge. True if it scrolled.
	 */
	private boolean handleScroll() {
		int offset = computeVerticalScrollOffset();
		int height = getHeight();
		int extent = computeVerticalScrollExtent();
		int range = computeVerticalScrollRange();

		if (hoverCellCurrentBounds.top <= 0 && offset > 0) {
			smoothScrollBy(-smoothScrollAmountAtEdge, 0);
			return true;
		}
		if (hoverCellCurrentBounds.bottom >= height && (offset + extent) < range) {
			smoothScrollBy(smoothScrollAmountAtEdge, 0);
			return true;
		}
		return false;
	}

	/**
	 * Keeps scrolling while the finger rests at an edge.
	 */
	private final Runnable scrollRunnable = new Runnable() {
		@Override
		public void run() {
			if (cellIsMobile && handleScroll()) {
				handleCellSwitch();
				postDelayed(this, SCROLL_REPEAT_MILLIS);
			}
		}
	};

	private void touchEventsEnded() {
		activePointerId = INVALID_POINTER_ID;
		removeCallbacks(scrollRunnable);
		if (cellIsMobile) {
			cellIsMobile = false;
			mobileItemId = INVALID_ID;
			hoverCell = null;
			updateMobileViewVisibility();
			invalidate();
		}
	}
}
