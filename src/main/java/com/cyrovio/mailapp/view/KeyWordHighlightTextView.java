/*
 * Shows a text with every occurrence of a keyword coloured, and trims the start of long texts so
 * the first match appears near the beginning. setHighlightText stores the keyword and text, then
 * refreshText builds the shown string in getDisplayText and colours it in highlight. charsPerLine,
 * computed in onSizeChanged, decides the trimming, so no trimming happens before the first size
 * change.
 */
package com.cyrovio.mailapp.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.cyrovio.mailapp.ColorRes;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KeyWordHighlightTextView extends TextView {

	private int highlightColor = Color.WHITE;

	private String keyword;

	private int charsPerLine = 0;

	private int keywordIndex = -1;

	public KeyWordHighlightTextView(Context context) {
		super(context);

		initColor(context);
	}

	private void initColor(Context context) {
		// Without a context the colour stays white.
		if (context != null) {
			highlightColor = context.getResources().getColor(
					ColorRes.keyword_highlight);
		}
	}

	/**
	 * 设置需要显示的文字和需要高亮的关键字
	 * 
	 * @param key2High
	 *            需要显示的文字
	 * @param key2Check
	 *            需要高亮的关键字
	 */
	public void setHighlightText(String key2High, String key2Check) {
		keyword = key2Check;
		setText(key2High);
		// getDisplayText and highlight both use the keyword directly, so they run only when it is
		// non-null.
		if (keyword != null) {
			refreshText();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Estimates how many wide glyphs fit on one line; e.g. a width of 600 with 20 px padding
		// on each side and a 40 px glyph gives 14.
		charsPerLine = (int) (double) ((w - getPaddingRight() - getPaddingLeft()) / getPaint()
				.measureText("中"));
	}

	private String getDisplayText() {
		CharSequence cs = getText();
		String displaytext = null;
		if(cs != null) {
			displaytext = cs.toString();
		}
		int totalLength = -1;

		if (displaytext != null) {
			totalLength = displaytext.length();

			int keyCharIndex = displaytext.indexOf(keyword);
			if (keyCharIndex >= 0) {
				keywordIndex = keyCharIndex;
			} else {
				keywordIndex = -1;
			}
		}
		// Trims only when the first match starts beyond one line. With the keyword at 30 and
		// charsPerLine 14, the text restarts at 22 behind "...", which puts the keyword at index
		// 11.
		if (keywordIndex > 0 && charsPerLine > 0 && keywordIndex > charsPerLine) {
			int spos = keywordIndex - 8;
			if (spos < 0) {
				spos = 0;
			}
			if (displaytext != null && spos < totalLength) {
				displaytext = "..." + displaytext.substring(spos, totalLength);
			}
		}
		return displaytext;
	}

	private void refreshText() {
		String showtxt = getDisplayText();
		if (showtxt != null) {
			setText(highlight(showtxt.toString(), keyword));
		}
	}

	public KeyWordHighlightTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initColor(context);
	}

	/**
	 * 对文字中关键字进行前景色设置
	 * 
	 * @param src
	 *            目标字符串
	 * @param keyword
	 *            关键字
	 */
	public SpannableStringBuilder highlight(String src, String keyword) {
		SpannableStringBuilder highlighted = new SpannableStringBuilder(src);

		Pattern highlightPattern = Pattern.compile(escapeRegex(keyword));
		Matcher matcher = highlightPattern.matcher(src);
		while (matcher.find()) {
			// An empty keyword matches with zero length at every position; such matches get no
			// span.
			if (matcher.end() == matcher.start()) {
				continue;
			}
			highlighted.setSpan(new ForegroundColorSpan(highlightColor),
					matcher.start(),
					matcher.end(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return highlighted;
	}

	public KeyWordHighlightTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initColor(context);
	}
	
	public static String escapeRegex(String s){
		if(!TextUtils.isEmpty(s)){
			// The backslash comes first in the list, so the backslashes added for the other
			// characters are not escaped again; e.g. "a.b" becomes "a\.b" and matches the dot
			// literally.
			String[] specialChars = new String[]{"\\","$","(",")","*","+", ".", "[", "]", "?", "^", "{", "}", "|"};
			for(String sc : specialChars){
				if(s.contains(sc)){
					s = s.replace(sc, "\\" + sc);
				}
			}
		}
		return s;
	}

}
