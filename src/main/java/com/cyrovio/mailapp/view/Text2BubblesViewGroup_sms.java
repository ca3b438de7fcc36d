/*
 * Turns phone numbers typed into an auto-complete field into bubble views and lays them out in
 * wrapping rows. The field is the last child, and every bubble is inserted just before it, so
 * child index i and addresses.get(i) describe the same recipient. onTextChanged parses the typed
 * text on separators or a trailing space. addBubble skips duplicates, marks invalid numbers and
 * subtracts each address's text length from remainingChars, which caps further input. saveState
 * and restoreState keep the addresses and pending text in a Bundle; on restore the text is
 * appended back into the field, and this watcher turns it into bubbles.
 */
package com.cyrovio.mailapp.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.EditTextUtils;
import com.cyrovio.mailapp.R;
import com.cyrovio.mailapp.activity.DialogUtils;
import com.cyrovio.mailapp.smsrecord.bean.PhoneAddress;
import com.fsck.k9.helper.StringHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out phone address bubbles followed by the input field.
 */
public class Text2BubblesViewGroup_sms extends ViewGroup implements TextWatcher {
    /**
     * Static, so every instance shares the spacing last read in init; it adds a gap between rows
     * in both onMeasure and onLayout.
     */
    private static int verticalSpacing = 0;

    // Offset the index to ignore EditText.
    private static final int INDEX_OFF_SET = 1;
    /**
     * Character budget for the whole recipient line; each added bubble subtracts its address
     * length, and setRemainingChars reapplies the budget as the field's input limit.
     */
    int remainingChars = 1000;
    ArrayList<PhoneAddress> addresses = null;
    boolean hasChanged = false;
    /**
     * Child index of the highlighted bubble, or -1 when none is selected; every text change resets
     * it to -1.
     */
    int selectedIndex = -1;
    /**
     * Keeps track of max width of a bubble, -1 for no limit.
     */
    private int maxBubbleWidth = 110;

    MultiAutoCompleteTextView editText = null;

    /**
     * Set by addBubble and replaceBubbleAddress when an invalid number appears; hasInvalidAddress
     * recomputes it over all addresses.
     */
    boolean hasInvalid = false;

    /**
     * Shown as the field's hint only while the field is the sole child, that is, while no bubble
     * exists.
     */
    String hintText = "";

    /**
     * Opens an input dialog prefilled with the bubble's number; the listener receives the group,
     * the context, the original number, the address and the index. Touching outside does not
     * dismiss the dialog, but cancelling is allowed.
     */
    static void showEditAddressDialog(Text2BubblesViewGroup_sms group, Context context, PhoneAddress address, int index) {
        String number = address.getAddress();
        Dialog dialog = DialogUtils.showInputDialog(group.getContext(),
                "修改收件人号码", number, 100, "确定", "取消",
                new EditAddressDialogListener(group, context, number, address, index));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
    }

    static void replaceBubbleAddress(Text2BubblesViewGroup_sms group, PhoneAddress address, int index) {
        // The index is a child index, which matches the addresses index because bubbles always
        // precede the edit field.
        TextView bubbleText = (TextView) group.getChildAt(index).findViewById(R.id.bubble_text_view);
        String personal = address.getPersonal();
        bubbleText.setText(TextUtils.isEmpty(personal) ? address.getAddress() : personal);
        bubbleText.setTag(address);
        // Charges the new address's text length to the budget and reapplies the field limit.
        group.remainingChars -= address.toString().length();
        group.setRemainingChars(group.remainingChars);
        // A selected bubble keeps its highlighted background; other bubbles get the invalid or
        // normal background by phone validity and lose any compound drawables.
        if (index != group.selectedIndex) {
            if (!AccountUtils.isValidPhoneNumber(address.getAddress())) {
                group.hasInvalid |= true;
                bubbleText.setBackgroundResource(R.drawable.address_link_invalid_bg);
            } else {
                group.hasInvalid |= false;
                bubbleText.setBackgroundResource(R.drawable.address_link);
            }
            bubbleText.setCompoundDrawables(null, null, null, null);
        }
    }

    public Text2BubblesViewGroup_sms(Context context) {
        super(context);
        init(context);
    }

    public Text2BubblesViewGroup_sms(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public Text2BubblesViewGroup_sms(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    /**
     * Init code to handle auto complete
     */
    private void init(Context context) {
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int textWidthDP = 115;
        int textWidth = dpToPx(context, textWidthDP);
        int availWidth = screenWidth - textWidth;
        maxBubbleWidth = (availWidth >>> 1) - (dpToPx(context, 2.0f) << 1);
        // -1 means no limit, so addBubble leaves the bubble text's max width unset.
        maxBubbleWidth = -1;
        
        addresses = new ArrayList<PhoneAddress>();
        
        verticalSpacing = context.getResources().getDimensionPixelSize(R.dimen.vertical_spacing_two_bubbles);

        // The field is inflated on its own and added last, so it stays the child that bubbles are
        // inserted before.
        editText = (MultiAutoCompleteTextView)RelativeLayout.inflate(
                getContext(), R.layout.message_compose_addresses_input, null);
        editText.setSingleLine(false);
        
        // Starts the field's input limit at the full budget of 1000 characters.
        EditTextUtils.applyCharLimit(getContext(), editText, remainingChars);
        DisplayMetrics dm = new DisplayMetrics();
        dm = getResources().getDisplayMetrics();
        // Auto-complete suggestions span the full screen width rather than the field's width.
        editText.setDropDownWidth(dm.widthPixels);
        
        editText.setOnKeyListener(new android.view.View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter is handled and consumed on key-up only; every other key, and the key-down
				// of Enter, fall through to the field.
				if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
					InputMethodManager imm = (InputMethodManager) v.getContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					// 隐藏软键盘：用户点击"确定"按钮时软键盘应隐藏
					imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
					return true;
				}
				
				return false;
			}
		});
        
        // No child exists yet at this point, so the hint becomes hintText; the same rule is
        // rechecked after every text change.
        if (getChildCount() > 1) {
            editText.setHint("");
        } else {
            editText.setHint(hintText);
        }

        editText.addTextChangedListener(this);
        addView(editText);

        requestLayout();
    }
    
    public final ArrayList<PhoneAddress> getAddresses() {
        return addresses;
    }
    
    public final int getAddressCount() {
        return (addresses != null) ? addresses.size() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = 0;
        int width = 0;

        // Only the size part of the width spec is used; the mode is ignored, and the view always
        // reports this width.
        int measureWidth = View.MeasureSpec.getSize(widthMeasureSpec);

        // rows holds the top of the current row, width counts the wrapped rows.
        height = getPaddingTop();
        int rows = height;
        int cols = getPaddingLeft();

        // Track the maxWidth and maxHeight of a row.
        int maxRowWidth = cols;
        int maxRowHeight = 0;

        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            // A height spec of 0 is UNSPECIFIED, so each child is measured at its natural height.
            measureChild(child, widthMeasureSpec, 0);

            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            // Next x position.
            maxRowWidth += childWidth;

            // Find out the maxHeight for this row.
            maxRowHeight = maxRowHeight > childHeight ? maxRowHeight : childHeight;

            // Height so far is the gaps for wrapped rows, plus the top of the current row, plus
            // its tallest child; it is recomputed after each child so the final row is counted.
            height = verticalSpacing * width + rows + maxRowHeight;

            // Wraps when the running width passes measureWidth minus the left padding, except for
            // a row's first child, which stays even when too wide. Example with no padding and
            // width 300: bubbles of 120, 120 and 120 give running widths of 120 and 240, then 360,
            // so the third bubble starts row two.
            if (maxRowWidth - childWidth != getPaddingLeft() && (maxRowWidth > (measureWidth - getPaddingLeft()))) {
                // Goto to next row.
                maxRowWidth = getPaddingLeft() + childWidth;
                ++width;
                rows = rows + maxRowHeight;
                maxRowHeight = childHeight;
                height = verticalSpacing * width + rows + maxRowHeight;
            }
        }

        height = height + getPaddingBottom();
        width = measureWidth;

        setMeasuredDimension(width, height);

        // The bubble's horizontal padding is read once by inflating a bubble layout; -1 marks it
        // as not yet read.
        if (bubblePadding == -1) {
            LinearLayout mBubbleView = (LinearLayout) RelativeLayout.inflate(
                    getContext(), R.layout.message_compose_contact_bubble, null);
            int bubbleLeftPadding = mBubbleView.getPaddingLeft();
            int bubbleRightPadding = mBubbleView.getPaddingRight();
            bubblePadding = bubbleLeftPadding + bubbleRightPadding;
        }
    }

    /**
     * Shared empty array, so parseAddresses returns an empty array rather than null.
     */
    private final PhoneAddress[] EMPTY_ARRAY = new PhoneAddress[0];

    @Override
    protected void onLayout(boolean changed, int left, int top, int widthMax, int heightMax) {
        // widthMax is the right edge in parent coordinates, so widthMax - left is the view's own
        // width.
        int widthMeasureSpec = widthMax;
        int count = getChildCount();
        int row = 0; // First row.
        int xpos = getPaddingLeft(); // Initialized to leftPadding
        int rowTop = getPaddingTop();
        int maxRowHeight = 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            int childw = child.getMeasuredWidth();
            int childh = child.getMeasuredHeight();
            xpos += childw;
            // ypos is the child's bottom: the row gaps, plus the row's top, plus the child's
            // height.
            int ypos = verticalSpacing * row + rowTop + childh;

            // A child whose right end passes the width minus the left padding starts a new row,
            // and that row's top sits below the previous row's tallest child.
            if (xpos <= (widthMeasureSpec - left - getPaddingLeft())) {
                if (maxRowHeight <= childh) {
                    maxRowHeight = childh;
                }
            } else {
                xpos = getPaddingLeft() + childw;
                ++row;
                rowTop = maxRowHeight + rowTop;
                ypos = verticalSpacing * row + rowTop + childh;
                maxRowHeight = childh;
            }

            /**
             * Vertically centers the child within its row.
             */
            int offSet = (maxRowHeight - childh) >> 1;

            // Last child is EditText ~ doing special handling to make it go at the end of the line          
            if(i == count - 1) {
            	// The edit field stretches from its x position to the right edge, so typing can
            	// fill the rest of the line.
            	child.layout(xpos - childw, ypos - childh + offSet, widthMax - left, ypos + offSet);
            } else {
            	child.layout(xpos - childw, ypos - childh + offSet, xpos, ypos + offSet);
            }
        }
    }

    public final void saveState(Bundle outState, String mAccountUuid) {
    	// Builds text like "a,b," from each address's toString plus a trailing comma, then adds
    	// the trimmed pending input.
    	StringBuffer addressesTemp = new StringBuffer();
    	PhoneAddress[] addressArray = getAddressArray();
    	if(addressArray != null) {
    		int count = addressArray.length;
    		for (int i = 0; i < count; i++) {
    			PhoneAddress address = addressArray[i];
    			addressesTemp.append(address+",");
    		}
    	}
    	if(editText!=null){
    		addressesTemp.append(editText.getText().toString().trim());
    	}
        String addressesString = addressesTemp.toString();
        outState.putInt(mAccountUuid + "_maxpixels", maxBubbleWidth);
        // Keys are the account id plus a fixed suffix, so restoreState must be given the same id.
        outState.putString(mAccountUuid + "_addresses", addressesString);
    }
    
    public final void restoreState(Bundle savedInstanceState, String mAccountUuid) {
    	if(addresses == null) {
    		addresses = new ArrayList<PhoneAddress>();
    	}
    	if(savedInstanceState != null) {
	        String addressesTemp = savedInstanceState.getString(mAccountUuid + "_addresses");
	        maxBubbleWidth = savedInstanceState.getInt(mAccountUuid + "_maxpixels");
	        if(editText != null) {
	        	// The saved text is parsed and appended to the field with trailing commas; each
	        	// append fires onTextChanged, which turns comma-terminated addresses into bubbles.
	        	addAddresses(editText, parseAddresses(addressesTemp));
	        }
    	}
    }

    private int bubblePadding = -1;

    private void addBubble(final PhoneAddress address, final int index, boolean commitTyping) {
        LinearLayout mBubbleView = (LinearLayout) RelativeLayout.inflate(
                getContext(), R.layout.message_compose_contact_bubble, null);
        final TextView bubbleText = (TextView) mBubbleView
                .findViewById(R.id.bubble_text_view);
        if(maxBubbleWidth!=-1)
        	bubbleText.setMaxWidth(maxBubbleWidth);

        // False only for a null address, which is then ignored.
        if (address instanceof PhoneAddress) {
            // A number already held, compared after trimming, adds nothing, so duplicates never
            // change addresses, children or the budget.
            if (!isNewAddress(address)) {
                return;
            }

            if (!AccountUtils.isValidPhoneNumber(address.getAddress())) {
                hasInvalid = true;
                bubbleText.setBackgroundResource(R.drawable.address_link_invalid_bg);
            } else {
                hasInvalid |= false;
                bubbleText.setBackgroundResource(R.drawable.address_link);
            }

            // char count in addresses
            int charCountInAddress = 0;
            String textToBeShowed = address.toString();
            if (!TextUtils.isEmpty(textToBeShowed)) {
                charCountInAddress = textToBeShowed.length();
            }

            // Build name string.
            String personal = address.getPersonal();
            String name = TextUtils.isEmpty(personal) ? address.getAddress() : personal;

            bubbleText.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The bubble text sits inside the inflated layout, so the layout's child index
                    // is the selection index.
                    Text2BubblesViewGroup_sms.this.selectedIndex = Text2BubblesViewGroup_sms.this.indexOfChild((View) v.getParent());
                    Text2BubblesViewGroup_sms.this.updateBubbleBackgrounds(Text2BubblesViewGroup_sms.this.selectedIndex);
                }
            });
            bubbleText.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					// Long-pressing opens the edit dialog for this address, using the index given
					// when the bubble was added.
					showEditAddressDialog(Text2BubblesViewGroup_sms.this, getContext(), address, index);
					return true;
				}
			});

            bubbleText.setText(name);
            bubbleText.setTag(address);

            // add at the given index, or add at end.
            addresses.add(index, address);
            remainingChars -= charCountInAddress;
            setRemainingChars(remainingChars);
            addView(mBubbleView, index);

            hasChanged = true;
        }

    }

    public final void clear() {
        if(editText != null) {
        	editText.setText("");
        }
        if(addresses != null) {
        	addresses.clear();
        }
        // Removes children from the front until only the edit field, always last, remains.
        while(getChildCount() > 1) {
        	removeViewAt(0);
        }
        
    }

    public final void commitPendingText( boolean discardPendingText) {
        // When discardPendingText is true nothing happens, and the typed text is left in place.
        if (!discardPendingText) {
            String la = editText.getText().toString().trim();

            if (!TextUtils.isEmpty(la)) {
                PhoneAddress[] addresses = parseAddresses(la);
                if(addresses != null) {
                	int count = addresses.length;
                    if (count > 0) {
                        for (int i = 0; i < count; i++) {
                            PhoneAddress address = addresses[i];
                            if (address != null) {
                                // Each parsed address becomes a bubble before the field, with
                                // duplicates skipped by addBubble.
                                addBubble(address, getChildCount() - INDEX_OFF_SET, true);
                            }
                        }
                    }
                }
            }
            // Clearing re-enters onTextChanged with empty text, which only refreshes the hint and
            // backgrounds.
            editText.setText("");
            if (getChildCount() > 1) {
                editText.setHint("");
            } else {
                editText.setHint(hintText);
            }
            selectedIndex = -1;
            updateBubbleBackgrounds(selectedIndex);

        }
    }

    public final MultiAutoCompleteTextView getEditText() {
        return editText;
    }

    private PhoneAddress[] getAddressArray() {
        // Null only when addresses is null; init creates the list, so callers normally get an
        // array, empty when no bubbles exist.
        return (addresses != null) ? addresses
                .toArray(new PhoneAddress[0]) : null;
    }

    public final boolean hasInvalidAddress() {
        // Recomputed from scratch: true when at least one held number fails the phone check.
        hasInvalid = false;
        PhoneAddress[] addresses = getAddressArray();
        for (PhoneAddress address : addresses) {
            if (!AccountUtils.isValidPhoneNumber(address.getAddress())) {
                hasInvalid |= true;
            } else {
                hasInvalid |= false;
            }
        }
        return hasInvalid;
    }

    public final void setRemainingChars(int charscount) {
        remainingChars = charscount;
        EditTextUtils.applyCharLimit(getContext(), editText, remainingChars);
    }
    
    private static int dpToPx(Context context, float dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Rounds to the nearest pixel: 115 dp at density 1.5 gives 172.5 + 0.5, truncated to 173.
        return (int) (metrics.density * dp + 0.5f);
    }

    /**
     * Parses a String of RFC 822 tokens into phone addresses, skipping tokens
     * whose address is empty.
     * 
     * @param addressList
     *            String containing addresses.
     * @return Array of Address objects.
     */
    private PhoneAddress[] parseAddresses(String addressList) {
    	List<PhoneAddress> addresses = new ArrayList<PhoneAddress>();
        if (!StringHelper.isNullOrEmpty(addressList)) {
        	Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(addressList);
            for (Rfc822Token token : tokens) {
                String address = token.getAddress();
                if (!StringHelper.isNullOrEmpty(address)) {
                    // Each token's name becomes the personal part of the PhoneAddress.
                    addresses.add(new PhoneAddress(address, token.getName()));
                }
            }
        }
        return addresses.toArray(EMPTY_ARRAY);
    }

    /**
     * Appends the specified addresses to the view's text.
     * 
     * @param view
     *            The view receiving the addresses
     * @param addresses
     *            Addresses to append
     */
    private void addAddresses(MultiAutoCompleteTextView view, PhoneAddress[] addresses) {
        if (addresses == null) {
            return;
        }
        for (PhoneAddress address : addresses) {
            addAddress(view, address,true);
        }
    }

    /**
     * Appends the specified address to the view's text unless it is already
     * shown as a bubble.
     * 
     * @param view
     *            The view receiving the address
     * @param address
     *            Address to append
     */
    public final void addAddress(MultiAutoCompleteTextView view, PhoneAddress address, boolean needComma) {
        if (address == null || TextUtils.isEmpty(address.getAddress())) {
            return;
        }
        String la = view.getText().toString().trim();
        // Separates the address from earlier text with ", " unless the text is empty or already
        // ends with a comma; this happens even when the address then proves to be a duplicate.
        if (la.length() > 0 && !la.endsWith(",")) {
            view.append(", ");
        }
        view.setError(null);
        address.setAddress(address.getAddress());
        if (isNewAddress(address)) {
        	String  str = "";
        	// With needComma true the entry ends with a comma, so onTextChanged turns it into a
        	// bubble; with false it stays as editable pending text.
        	if(needComma){
        		str = ",";
        	}
            view.append(address + str);
        	
        }
    }

    private boolean isNewAddress(PhoneAddress address) {
        if (addresses != null) {
            int count = addresses.size();
            if (count > 0) {
                // check address
                for (int i = 0; i < count; i++) {
                    // Exact, case-sensitive match of trimmed numbers; personal names are ignored.
                    if (addresses.get(i).getAddress().trim().equals(address.getAddress().trim())) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    final void updateBubbleBackgrounds(int selectedIndex) {

        int count = getChildCount();
        // leave the editText alone
        // Even EditText is a child of this ViewGroup.
        if (count > 1) {
        	// Only bubble children are styled; with a count of 3 that is children 0 and 1, leaving
        	// the field at index 2.
        	final int countWithoutED = count - INDEX_OFF_SET;
            for (int i = 0; i < countWithoutED; i++) {
                View child = getChildAt(i);
                final TextView tv = (TextView) child.findViewById(R.id.bubble_text_view);

                // A selectedIndex of -1 matches no child, so every bubble gets its validity
                // background.
                if (i == selectedIndex) {
                    tv.setBackgroundResource(R.drawable.address_link_select);
                } else {
                    if (!AccountUtils.isValidPhoneNumber(addresses.get(i).getAddress())) {
                        tv.setBackgroundResource(R.drawable.address_link_invalid_bg);
                    } else {
                        tv.setBackgroundResource(R.drawable.address_link);
                    }
                }
            }
        }
    }
    
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        String la;
        boolean commaExisted = false;

        String currentText = arg0.toString();

        // An ASCII comma or semicolon, a full-width comma, semicolon or full stop, or a newline
        // anywhere in the text triggers parsing.
        if (arg0.toString().matches(".*[,;，；。\\n].*")) {
            // Full-width separators and newlines become ASCII commas before tokenizing; an ASCII
            // semicolon is left as it is.
            currentText = currentText.replaceAll("；|，|。|\\n", ",");
            la = currentText.trim();

            PhoneAddress[] addresses = parseAddresses(la);
            if (addresses != null) {

                // A trailing separator or space means every parsed address is complete; otherwise
                // the last one is still being typed.
                if (currentText.matches(".*[,;，；。 \\n]$")) {
                    commaExisted = true;
                }

                int count = addresses.length;
                if (count > 0) {
                    // Example: "123,456" parses to two addresses, and only 123 becomes a bubble;
                    // "123,456," makes both into bubbles.
                    for (int i = 0; i < count - (commaExisted ? 0 : 1); i++) {
                        PhoneAddress address = addresses[i];
                        if (address != null) {
                            addBubble(address, getChildCount() - INDEX_OFF_SET,
                                    true);
                        }
                    }
                }
                if (count > 0 && !commaExisted) {
                    // setText fires this method again with empty text, which changes nothing but
                    // the hint and backgrounds.
                    editText.setText("");
                    PhoneAddress address = addresses[count - 1];
                    // Adding current address into editText for user, in order to
                    // user can easily delete with one del
                    addAddress(editText, address, false);
                    // setSelection to the end
                    editText.setSelection(editText.getText().toString().length());
                } else {
                    editText.setText("");
                }
            }
        } else {
            la = arg0.toString();
            // Without separators, a trailing space commits the whole text: "123 " becomes a bubble
            // and the field is cleared.
            if (!TextUtils.isEmpty(la) && la.endsWith(" ")) {
                la = la.trim();

                if (!TextUtils.isEmpty(la)) {
                    PhoneAddress[] addresses = parseAddresses(la);
                    if (addresses != null) {
                    	int count = addresses.length;
                        if (count > 0) {
                            for (int i = 0; i < count; i++) {
                                PhoneAddress address = addresses[i];
                                if (address != null) {
                                    addBubble(address,
                                            getChildCount() - INDEX_OFF_SET,
                                            true);
                                }
                            }
                        }
                    }
                }
                editText.setText("");
            }
        }
        
        // The hint shows only when no bubble exists, and any selection is dropped because the text
        // changed.
        if (getChildCount() > 1) {
            editText.setHint("");
        } else {
            editText.setHint(hintText);
        }
        selectedIndex = -1;
        updateBubbleBackgrounds(selectedIndex);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
