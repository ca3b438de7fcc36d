package com.cyrovio.mailapp.gesturelock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 3 x 3 grid on which the user draws the gesture pattern. A pattern is the ordered list of cells
 * touched; a cell passed over between two touched cells of a line is added too.
 */
public class LockPatternView extends View {

	/** One grid position. The string form, "(row=r,clmn=c)", is what stored patterns hold. */
	public static class Cell {
		private static final Cell[][] CELLS = new Cell[3][3];
		static {
			for (int r = 0; r < 3; r++) {
				for (int c = 0; c < 3; c++) {
					CELLS[r][c] = new Cell(r, c);
				}
			}
		}

		private final int row;
		private final int column;

		private Cell(int row, int column) {
			this.row = row;
			this.column = column;
		}

		public static Cell of(int row, int column) {
			return CELLS[row][column];
		}

		public int getRow() {
			return row;
		}

		public int getColumn() {
			return column;
		}

		@Override
		public String toString() {
			return "(row=" + row + ",clmn=" + column + ")";
		}
	}

	public enum DisplayMode {
		Correct, Wrong
	}

	public interface OnPatternListener {
		void onPatternStart();

		void onPatternCleared();

		void onPatternCellAdded(List<Cell> pattern);

		void onPatternDetected(List<Cell> pattern);
	}

	private final ArrayList<Cell> pattern = new ArrayList<Cell>(9);
	private final boolean[][] selected = new boolean[3][3];
	private DisplayMode displayMode = DisplayMode.Correct;
	private OnPatternListener listener;
	private boolean inProgress;
	private float touchX, touchY;
	private boolean hidePath;
	private boolean tactileFeedback = true;
	private int pathColor = 0xff16bcaa;
	private int wrongPathColor = 0xffff0000;
	private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** normal, touched, ring normal, ring touched, wrong. */
	private Drawable[] cellDrawables = new Drawable[5];

	private final Runnable clearRunnable = new Runnable() {
		@Override
		public void run() {
			resetPattern();
		}
	};

	public LockPatternView(Context context) {
		this(context, null);
	}

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		pathPaint.setStyle(Paint.Style.STROKE);
		pathPaint.setStrokeCap(Paint.Cap.ROUND);
		pathPaint.setStrokeJoin(Paint.Join.ROUND);
	}

	/**
	 * Drawables of a cell: the button and the ring under it, each untouched and touched, and the
	 * one for the touched cells of a wrong pattern.
	 */
	public void setCellDrawables(int normal, int touched, int ringNormal, int ringTouched, int wrong) {
		int[] ids = { normal, touched, ringNormal, ringTouched, wrong };
		for (int i = 0; i < ids.length; i++) {
			cellDrawables[i] = getResources().getDrawable(ids[i]);
		}
		invalidate();
	}

	public void setHidePath(boolean hidePath) {
		this.hidePath = hidePath;
		invalidate();
	}

	public void setPathColor(int color) {
		pathColor = color;
		invalidate();
	}

	public void setWrongPathColor(int color) {
		wrongPathColor = color;
		invalidate();
	}

	public void setTactileFeedbackEnabled(boolean enabled) {
		tactileFeedback = enabled;
	}

	public void setOnPatternListener(OnPatternListener listener) {
		this.listener = listener;
	}

	public void setDisplayMode(DisplayMode mode) {
		displayMode = mode;
		invalidate();
	}

	/** Clears the drawn pattern after delayMillis, unless a new touch starts first. */
	public void clearPattern(long delayMillis) {
		removeCallbacks(clearRunnable);
		postDelayed(clearRunnable, delayMillis);
	}

	private void resetPattern() {
		pattern.clear();
		for (boolean[] row : selected) {
			java.util.Arrays.fill(row, false);
		}
		displayMode = DisplayMode.Correct;
		inProgress = false;
		invalidate();
	}

	private float cellSize() {
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		return Math.min(w, h) / 3f;
	}

	private float centerX(int column) {
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		return getPaddingLeft() + (w - cellSize() * 3) / 2 + cellSize() * (column + 0.5f);
	}

	private float centerY(int row) {
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		return getPaddingTop() + (h - cellSize() * 3) / 2 + cellSize() * (row + 0.5f);
	}

	/** The cell whose touch circle holds the point, or null. */
	private Cell cellAt(float x, float y) {
		float radius = cellSize() * 0.35f;
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 3; c++) {
				float dx = x - centerX(c), dy = y - centerY(r);
				if (dx * dx + dy * dy <= radius * radius) {
					return Cell.of(r, c);
				}
			}
		}
		return null;
	}

	private void addCell(Cell cell) {
		if (!pattern.isEmpty()) {
			Cell last = pattern.get(pattern.size() - 1);
			int dr = cell.row - last.row, dc = cell.column - last.column;
			// A straight or diagonal jump of two passes over the middle cell.
			if ((Math.abs(dr) == 2 || dr == 0) && (Math.abs(dc) == 2 || dc == 0)) {
				int mr = last.row + dr / 2, mc = last.column + dc / 2;
				if (!selected[mr][mc]) {
					selected[mr][mc] = true;
					pattern.add(Cell.of(mr, mc));
				}
			}
		}
		selected[cell.row][cell.column] = true;
		pattern.add(cell);
		if (tactileFeedback) {
			performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		}
		if (listener != null) {
			listener.onPatternCellAdded(new ArrayList<Cell>(pattern));
		}
	}

	private void detectAndAdd(float x, float y) {
		Cell cell = cellAt(x, y);
		if (cell != null && !selected[cell.row][cell.column]) {
			addCell(cell);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		float x = event.getX(), y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			removeCallbacks(clearRunnable);
			resetPattern();
			inProgress = true;
			if (listener != null) {
				listener.onPatternStart();
			}
			detectAndAdd(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			if (inProgress) {
				for (int i = 0; i < event.getHistorySize(); i++) {
					detectAndAdd(event.getHistoricalX(i), event.getHistoricalY(i));
				}
				detectAndAdd(x, y);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (inProgress) {
				inProgress = false;
				if (!pattern.isEmpty() && listener != null) {
					listener.onPatternDetected(new ArrayList<Cell>(pattern));
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (inProgress) {
				resetPattern();
				if (listener != null) {
					listener.onPatternCleared();
				}
			}
			break;
		default:
			return false;
		}
		touchX = x;
		touchY = y;
		invalidate();
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int h = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			h = Math.min(w, h == 0 ? w : h);
		}
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float size = cellSize();
		boolean wrong = displayMode == DisplayMode.Wrong;
		if (!hidePath && !pattern.isEmpty()) {
			pathPaint.setColor(wrong ? wrongPathColor : pathColor);
			pathPaint.setStrokeWidth(size / 12f);
			Cell prev = null;
			for (Cell cell : pattern) {
				if (prev != null) {
					canvas.drawLine(centerX(prev.column), centerY(prev.row), centerX(cell.column), centerY(cell.row), pathPaint);
				}
				prev = cell;
			}
			if (inProgress) {
				canvas.drawLine(centerX(prev.column), centerY(prev.row), touchX, touchY, pathPaint);
			}
		}
		int half = (int) (size * 0.4f);
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 3; c++) {
				boolean on = selected[r][c];
				Drawable ring = on ? cellDrawables[wrong ? 4 : 3] : cellDrawables[2];
				Drawable button = on ? cellDrawables[wrong ? 4 : 1] : cellDrawables[0];
				int cx = (int) centerX(c), cy = (int) centerY(r);
				for (Drawable d : new Drawable[] { ring, button }) {
					if (d != null) {
						d.setBounds(cx - half, cy - half, cx + half, cy + half);
						d.draw(canvas);
					}
				}
			}
		}
	}
}
