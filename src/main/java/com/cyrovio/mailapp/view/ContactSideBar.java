/*
 * A vertical letter index for a ListView. onDraw lays out A-Z and # down the view, or switches to
 * a seven-letter short alphabet when the slots would be shorter than the font. onTouchEvent maps a
 * touch to one of those letters, shows it in the hint view and scrolls the list to that letter's
 * section, using the shortMode and letterHeight left by the last draw. bindListView and
 * setHintView must be called before touches arrive, because the list and hint view are used
 * without null checks.
 */
package com.cyrovio.mailapp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.ColorRes;
import com.cyrovio.mailapp.DimenRes;
import com.cyrovio.mailapp.DrawableRes;

public class ContactSideBar extends View{

	private boolean shortMode = false;
	
	private char[] letters;
	private char[] shortLetters;
	/** 侧边栏当前显示的字母 */
	private char[] currentLetters;
	private float letterHeight = 0.0f;
	private Paint paint;
	private Context context;
	private ListView listView;
	private SectionIndexer sectionIndexer = null;
	private TextView hintView;
	Bitmap indicatorBitmap;
	
	/**
	 * Index of the letter under the finger, or -1 when none; it is reset on release or when the
	 * top band is touched.
	 */
	private int selectedIndex = -1;
	
	// 注意：和联系人列表顶部显示的条目有关
	public int offset = 1;
	
	public ContactSideBar(Context context) {
		super(context);

		init(context);
	}

	private void init(Context context){
		setFocusable(true);
		setFocusableInTouchMode(true);

		this.context = context;
		
		letters = new char[]{
				'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K',
				'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V',
				'W', 'X', 'Y', 'Z', '#'
		};
		
		shortLetters = new char[]{
				'#', 'A', 'I', 'J', 'R', 'S', 'Z'
		};
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(indicatorBitmap == null){
			indicatorBitmap = BitmapFactory.decodeResource(getResources(), DrawableRes.contact_side_bar_indicator);
		}
        int totalHeight = getHeight();
		int dp22 = CommonUtils.dpToPx(context, 22.0F);
		int viewWidth = indicatorBitmap.getWidth();
        int viewHeight = indicatorBitmap.getHeight();
		// 22dp is held back from the drawable height and later added to each baseline, so the
		// letters start below a 22dp top band.
		int heightToDraw = totalHeight - dp22;
		/* letterHeight表示每个字母默认的高度;
		 * 如果letterHeight小于字体高度，则改用精简字母表，
		 * letterHeight等于可绘制高度除以精简字母个数
		 */
		letterHeight = heightToDraw*1.0f/letters.length;

		if(paint == null){
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(context.getResources().getColor(ColorRes.contact_side_bar_text));
			paint.setTextSize(getResources().getDimension(DimenRes.Label_Color_Indicator_TextSize));
			// 增加字体粗细
			paint.setFakeBoldText(true);
			paint.setTextAlign(Paint.Align.CENTER);
		}
		float x = 1.0f*getWidth()/2;
		float y = getWidth();
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		float h = fontMetrics.bottom - fontMetrics.top;

		// Example at density 1 with a height of 562: heightToDraw is 540 and each full-alphabet
		// slot is 540/27 = 20. A font height of 24 does not fit, so the short alphabet is used at
		// 540/7 ≈ 77.1 per letter.
		if(letterHeight < h){
			shortMode = true;
			currentLetters = shortLetters;
			letterHeight = heightToDraw*1.0f/currentLetters.length;
		}else{
			shortMode = false;
			currentLetters = letters;
		}
        float letterY;
        // Each baseline is the bottom of slot i, raised by half the slot's spare space and by the
        // font's bottom metric, then moved down by dp22.
        for(int i=0; i<currentLetters.length; i++){
            if (selectedIndex == i) {
                 if (letterHeight > viewHeight) {
                    letterY = ((i + 1) * letterHeight) - ((letterHeight - h) * 0.5f) - fontMetrics.bottom;

                }
            }
            // 注意：应该增加 dp22
			letterY = ((i+1)*letterHeight) - ((letterHeight - h)*0.5f) - fontMetrics.bottom + dp22;
			canvas.drawText(String.valueOf(currentLetters[i]), x , letterY , paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean moveToTop = false;

		if(shortMode){
			currentLetters = shortLetters;
		}else{
			currentLetters = letters;
		}
		
		float hintDp = 16.0F;
		int tempY = (int)event.getY();
		// Touches in the top 16dp band scroll the list to its start; below the band, y is measured
		// from the band's lower edge.
		if(tempY < CommonUtils.dpToPx(context, hintDp)){
			moveToTop = true;
			tempY = 0;
		}else{
			tempY -= CommonUtils.dpToPx(context, hintDp);
		}
		// Example with 20 px slots at density 1: a touch at y 100 gives 84/20 = 4, the letter E.
		// Indexes past either end are clamped. Before any draw, letterHeight is 0, so a positive y
		// divides to infinity and clamps to the last letter.
		int y = (int)(tempY/letterHeight);
		
		if(y >= currentLetters.length){
			y = currentLetters.length - 1;
		}else if(y < 0){
			y = 0;
		}
		
		// Down and move update the selection and scroll the list; every other action hides the
		// hint and clears the selection.
		if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE){

			if(moveToTop){
				listView.setSelection(0);
				hintView.setVisibility(View.INVISIBLE);
				selectedIndex = -1;
				invalidate();
				return true;
			}
			
			selectedIndex = y;
			invalidate();

			hintView.setText(""+currentLetters[y]);
			hintView.setVisibility(View.VISIBLE);

			if(sectionIndexer!=null){
				// The letter is passed to the indexer as its char code; a result of -1 leaves the
				// list where it is.
				final int position = sectionIndexer.getPositionForSection(currentLetters[y]);
				if (position == -1) {
					return true;
				}
				listView.setSelection(position+offset);
			}
			
		}else{
			hintView.setVisibility(View.INVISIBLE);
			selectedIndex = -1;
			invalidate();
		}
		
		// Always consumes the event, so the rest of the gesture keeps coming to this view.
		return true;
	}

	public void bindListView(ListView listView, SectionIndexer sectionIndexer) {
		this.listView = listView;
		this.sectionIndexer = sectionIndexer;
	}

	public ContactSideBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	public void setHintView(TextView hintView) {
		this.hintView = hintView;
	}

	public ContactSideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context);
	}


	/** The view that shows the letter being touched. */
	public void setCurrentCharView(TextView view) {
		setHintView(view);
	}
}
