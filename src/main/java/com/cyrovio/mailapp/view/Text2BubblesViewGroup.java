/*
 * Lays out recipient addresses as wrapping rows of bubble views, followed by one editable input
 * field, and turns typed text into bubbles. Text in the field reaches handleTextChange through
 * this class's TextWatcher. A separator, a trailing space, loss of focus or commitPendingText
 * parses the text with Rfc822Tokenizer, and addBubble inserts each address both into the
 * recipients list and as a child view just before the input field, which stays the last child. The
 * recipients list and the bubble children share indices, so selection, taps, the delete key and
 * the edit dialog all find a recipient by its child index. A character budget shrinks with each
 * added bubble and grows with each removal, and it caps the field's text through
 * RecipientLengthFilter. onMeasure and onLayout place the children left to right and wrap to a new
 * row when the width runs out.
 */
package com.cyrovio.mailapp.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextPaint;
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.ColorRes;
import com.cyrovio.mailapp.DimenRes;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.DialogUtils;
import com.fsck.k9.AddressValidator;
import com.fsck.k9.helper.StringHelper;
import com.fsck.k9.mail.Address;

import java.util.ArrayList;
import java.util.List;

public class Text2BubblesViewGroup extends ViewGroup implements TextWatcher {

    private Context context;
    /**
     * Remaining characters the input field may hold. The tap-handling branch of addBubble
     * subtracts each bubble's address string length, every removal adds it back, and setCharBudget
     * rebuilds the length filter from this value.
     */
    private int charBudget = 1000; // starting char budget
    /**
     * Recipient Address objects in bubble order: entry i belongs to child view i, and the input
     * field is the extra last child with no entry.
     */
    private ArrayList<Object> recipients = null;
    /**
     * Whether the input field was empty at the last delete key event; a delete press only selects
     * or removes a bubble while this is set and the cursor is at position 0.
     */
    private boolean editTextEmpty = false;
    /**
     * Index of the bubble picked by a tap or a delete press, or -1 when none is; a second tap or
     * delete on the selected bubble removes it.
     */
    private int selectedIndex = -1;
    /**
     * Pixel cap put on each bubble's text view unless ignoreMaxWidth was called; init replaces
     * this default with computeBubbleMaxWidth, and restoreState replaces it with the saved value.
     */
    private int maxBubbleWidth = 110;// default max pixels..
    private static int horizontalSpacing = 0;
    /**
     * Static, so every instance shares one value; init reads it from a dimension resource and
     * setDisplayMode sets it to 0 for receive mode.
     */
    private static int verticalSpacing = 0;
    private MultiAutoCompleteTextView inputField = null;
    private boolean hasInvalidRecipients = false;
    private AddressValidator addressValidator = null;
    private String hint = "";
    /**
     * Sum of the bubble layout's left and right padding, read once during the first measure pass;
     * -1 means it has not been read yet.
     */
    private int bubblePadding = -1;
    /**
     * Called from onLayout each time a wrap starts a row whose number is divisible by 3.
     */
    private LineWrapListener lineWrapListener;
    /**
     * Recipient limit, or -1 for no limit; handleTextChange clears acceptingInput once the count
     * reaches it, and the length filter sets it again when the count drops below.
     */
    private int maxRecipients = -1;
    /**
     * While false, the length filter rejects every typed character and shows a toast.
     */
    private boolean acceptingInput = true;
    public boolean relaxedValidation = false;
    /**
     * DISPLAY_MODE_RECEIVE uses another bubble layout and text color, keeps the current background
     * of valid bubbles, allows duplicate addresses and adds a separator mark after every name but
     * the last.
     */
    private int displayMode = DISPLAY_MODE_DEFAULT;
    private boolean maxWidthIgnored = false;
    public ChangeListener changeListener;
    /**
     * Zero-length template passed to List.toArray in tokenizeAddresses; an empty result returns
     * this same array.
     */
    private final Address[] emptyAddresses = new Address[0];
    private static final int DISPLAY_MODE_DEFAULT = 0;
    private static final int DISPLAY_MODE_RECEIVE = 1;

    /**
     * Inflates the input field, attaches the length filter, the key listener and this view's
     * TextWatcher, then adds the field as the newest child, so it stays after bubbles that are
     * later inserted at getChildCount() - 1.
     */
    private void createInputField() {

        inputField = (MultiAutoCompleteTextView) RelativeLayout.inflate(getContext(),
                LayoutIds.recipientInput, null);
        inputField.setSingleLine(false);
        inputField.setFilters(new InputFilter[]{new RecipientLengthFilter(charBudget, inputField)});

        DisplayMetrics displayMetrics = new DisplayMetrics();
        displayMetrics = getResources().getDisplayMetrics();
        inputField.setDropDownWidth(displayMetrics.widthPixels);
        // The suggestion dropdown spans the full screen width and sits half a row gap below the
        // field.
        inputField.setDropDownVerticalOffset(verticalSpacing / 2);
        inputField.setOnKeyListener(new OnKeyListener() {//delete last token

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Handles delete on an empty field in two steps: the first press selects the last
                // bubble, and the next one removes the selected bubble, refunds its length to the
                // budget and tells the empty listener if the list becomes empty.
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    long downTime = 0;

                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        downTime = System.currentTimeMillis();
                    }

                    // On ACTION_DOWN, downTime becomes the current time, so this test passes only
                    // if more than 50 ms go by between the two clock reads; for other actions
                    // downTime stays 0 and the test passes.
                    if (System.currentTimeMillis() - downTime > 50) {
                        long eventTime = System.currentTimeMillis();
                        // Index of the last bubble, because the input field is the last child;
                        // negative when there are no bubbles.
                        int beforeLast = getChildCount() - 2;

                        if (inputField.getSelectionStart() == 0 && editTextEmpty) {
                            if (beforeLast >= 0) {
                                // The removal uses selectedIndex, which a tap can also set, so the
                                // bubble removed need not be the last one.
                                if (selectedIndex != -1) {
                                    Address removed = (Address) recipients.get(selectedIndex);

                                    recipients.remove(selectedIndex);
                                    if (emptyListener != null && recipients != null
                                            && recipients.isEmpty()) {
                                        emptyListener.onAllRemoved();
                                    }
                                    removeViewAt(selectedIndex);
                                    String str = removed.toString();
                                    // Same refund as a tap removal: the removed address's string
                                    // length goes back to the budget.
                                    int size = !TextUtils.isEmpty(str) ? str.length() : 0;
                                    charBudget = charBudget + size;
                                    selectedIndex = -1;
                                    setCharBudget(charBudget);
                                } else {
                                    selectedIndex = beforeLast;
                                    highlightBubble(beforeLast);
                                }
                            }
                        }

                        // Recorded after the removal check, so it governs the next delete event,
                        // not this one.
                        if (inputField.getText().toString().length() > 0) {
                            editTextEmpty = false;
                        } else {
                            editTextEmpty = true;
                        }

                        // The hint shows only while the input field is the only child.
                        if (getChildCount() > 1) {
                            inputField.setHint("");
                        } else {
                            inputField.setHint(hint);
                        }
                    }

                }
                // Returning false lets the field still process the delete key itself.
                return false;
            }
        });

        if (getChildCount() > 1) {
            inputField.setHint("");
        } else {
            inputField.setHint(hint);
        }
        inputField.addTextChangedListener(this);
        addView(inputField);
        requestLayout();
    }

    /**
     * Joins every recipient's string form, each followed by a comma, then appends the trimmed
     * pending text; two recipients A and B with pending text x give "A,B,x". restoreState parses
     * this format back.
     */
    private String serializeRecipients() {
        StringBuffer addresses = new StringBuffer();

        Address addressList[] = getAddresses();
        if (addressList != null) {
            for (int i = 0, count = addressList.length; i < count; i++) {
                addresses.append(addressList[i] + ",");
            }
        }

        if (inputField != null) {
            addresses.append(inputField.getText().toString().trim());
        }

        return addresses.toString();
    }

    /**
     * Inflates a spare bubble layout only to read its horizontal padding.
     */
    private int measureBubblePadding() {
        LinearLayout llBubbleLayout = (LinearLayout) RelativeLayout.inflate(getContext(),
                LayoutIds.recipientBubble, null);
        return llBubbleLayout.getPaddingLeft() + llBubbleLayout.getPaddingRight();
    }

    /**
     * Places children in the same left-to-right flow as onMeasure. A child that would cross the
     * right edge starts a new row at the left padding, and rows stack by the tallest child seen
     * plus verticalSpacing per row. Each child is centered vertically in its row by half the
     * height difference.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int count = getChildCount();
        int row = 0;
        int xPos = getPaddingLeft();
        int yPos = getPaddingTop();
        int currentHeight = 0;

        for (int ix = 0; ix < count; ix++) {
            final View child = getChildAt(ix);
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();

            // Despite its name, leftBound is the child's right edge in the current row.
            int leftBound = xPos + width;
            int bottomBound = yPos + (verticalSpacing * row) + height;
            // With a width of 500, a left padding of 10, xPos at 400 and a child 120 wide, the
            // right edge is 520 > 490, so the child moves to a new row at x = 10.
            if (leftBound > (r - l - getPaddingLeft())) {// Horizontal bound reached
                xPos = getPaddingLeft();
                leftBound = xPos + width;
                row++;

                // row starts at 0 and was just incremented, so the listener fires on rows 3, 6, 9
                // and so on.
                if (row != 0 && (row % 3) == 0 && lineWrapListener != null) {
                    lineWrapListener.onRowWrapped(row);
                }
                // The next row starts below the tallest child of the row just finished.
                yPos += currentHeight;
                currentHeight = height;
                bottomBound = yPos + (verticalSpacing * row) + height;

            } else {// If we're not wrapping, we need to keep track of the tallest object in the
                // current row so we can offset all the views to make them look nice and aligned
                if (currentHeight <= height) {
                    currentHeight = height;
                }
            }

            // Half the gap between the row height and this child's height; a row 60 high and a
            // child 40 high shift the child's edges down by 10 px.
            final int offset = (currentHeight - height) >> 1;

            if (ix == count - 1) {
                // The last child is the input field. Its right edge is set to r - l (the view's own
                // width) so it takes the rest of its row.
                child.layout(leftBound - width, bottomBound + offset - height, r - l, bottomBound
                        + offset);
            } else {
                child.layout(leftBound - width, bottomBound + offset - height, leftBound,
                        bottomBound + offset);
            }

            // Moves past this child plus horizontalSpacing, which is private and never assigned,
            // so it stays 0.
            xPos += width + horizontalSpacing;

        }
    }

    /**
     * Measures each child with an unspecified height and applies the same wrap rule as onLayout to
     * find the bottom of the last row. The measured width is always the full size from the width
     * spec, whatever its mode, and the height is that bottom plus the bottom padding.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthConstraint = 0;
        int xPos = getPaddingLeft();
        int yPos = getPaddingTop();
        int row = 0;
        int maxWidth = View.MeasureSpec.getSize(widthMeasureSpec);

        widthConstraint = getPaddingLeft();
        int currentHeight = 0;
        int bottomBound = getPaddingTop();// calculate the bounding box by getting the lowest y edge

        int count = getChildCount();
        for (int ix = 0; ix < count; ix++) {

            View child = getChildAt(ix);
            measureChild(child, widthMeasureSpec, 0);
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();

            xPos = widthConstraint + width;
            widthConstraint += width;
            if (currentHeight <= height) {
                currentHeight = height;
            }

            bottomBound = yPos + (verticalSpacing * row) + currentHeight;

            // A child that starts a row never wraps, even if it is wider than the space, so an
            // oversized child gets a row of its own rather than leaving an empty row above it.
            if ((xPos - width) != getPaddingLeft() && xPos > (maxWidth - getPaddingLeft())) {
                xPos = getPaddingLeft() + width;
                widthConstraint = getPaddingLeft() + width;
                row++;
                yPos += currentHeight;
                // The new row's bottom uses only this child's height, which becomes the running
                // row height.
                bottomBound = yPos + (verticalSpacing * row) + height;
                currentHeight = height;
            }

        }

        setMeasuredDimension(maxWidth, bottomBound + getPaddingBottom());
        // The bubble padding is measured here, and only once.
        if (bubblePadding == -1) {
            bubblePadding = measureBubblePadding();
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        handleTextChange(s, start, before, count);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Affects only bubbles added afterwards; existing bubbles keep their max width.
     */
    public void ignoreMaxWidth() {
        maxWidthIgnored = true;
    }

    public boolean hasRecipients() {
        // Side effect: pending text in the field becomes bubbles first, so this check can add
        // recipients.
        commitPendingText();

        if (recipients != null) {
            return !recipients.isEmpty();
        } else {
            return false;
        }
    }

    public boolean hasInvalidRecipients() {
        // Recomputed from scratch on each call: true if any recipient fails isValidAddress, and
        // false for an empty list.
        hasInvalidRecipients = false;
        Address addresses[] = getAddresses();

        for (Address address : addresses) {
            if (!isValidAddress(address.getAddress())) {
                hasInvalidRecipients |= true;
            } else {
                hasInvalidRecipients |= false;
            }
        }

        return hasInvalidRecipients;
    }

    public void clear() {
        // Removes every child in reverse order, the input field included, then empties the
        // recipient list.
        int ix = getChildCount();
        if (ix > 0) {
            for (int i = ix - 1; i >= 0; i--) {
                removeViewAt(i);
            }
        }

        if (recipients != null) {
            recipients.clear();//这里把收件人都清除
        }
    }

    public void commitPendingText() {
        if (inputField != null) {
            String pendingText = inputField.getText().toString().trim();
            if (!TextUtils.isEmpty(pendingText)) {

                if (!pendingText.endsWith(",") && !pendingText.endsWith(";")
                        && !pendingText.endsWith("，") && !pendingText.endsWith("。")) {
                    pendingText = pendingText + ";";
                }

                handleTextChange(pendingText, 0, 0, 0);
            }
        }
    }

    public void enableRelaxedValidation() {
        relaxedValidation = true;
    }

    /**
     * Gives the bubble at index the selected background and resets every other bubble to the
     * invalid or the normal background by validity; receive mode keeps the backgrounds of other
     * valid bubbles. Passing -1 clears the selected look everywhere. The loop stops before the
     * last child, which is the input field.
     */
    private void highlightBubble(int index) {
        int count = getChildCount();
        if (count > 1) {

            for (int ix = 0; ix < count - 1; ix++) {

                TextView bubbleView = (TextView) getChildAt(ix).findViewById(IdRes.bubbleText);

                if (ix == index) {
                    bubbleView.setBackgroundResource(DrawableRes.bubbleSelected);
                } else {
                    Address rep = (Address) recipients.get(ix);
                    if (!isValidAddress(rep.getAddress())) {
                        bubbleView
                                .setBackgroundResource(DrawableRes.bubbleInvalid);
                    } else {
                        if (displayMode != DISPLAY_MODE_RECEIVE) {
                            bubbleView
                                    .setBackgroundResource(DrawableRes.bubbleNormal);
                        }
                    }
                }
            }
        }
    }

    /**
     * Collects the address strings that fail isValidAddress, in recipient order; the list is empty
     * when every address passes.
     */
    public ArrayList<String> getValidAddresses() {
        ArrayList<String> invalidAddresses = new ArrayList<String>();
        Address addresses[] = getAddresses();
        for (Address address : addresses) {
            if (!isValidAddress(address.getAddress())) {
                invalidAddresses.add(address.getAddress());
            }
        }

        return invalidAddresses;
    }

    public void setMaxRecipients(int num) {
        maxRecipients = num;
    }

    /**
     * Stores the serialized recipients with the pending text, and the bubble max width, under keys
     * built from key; restoreState with the same key reads them back.
     */
    public void saveState(Bundle _outState, String key) {

        String addresses = serializeRecipients();
        _outState.putInt(key + "_maxpixels", maxBubbleWidth);
        _outState.putString(key + "_addresses", addresses);

    }

    public void setChangeListener(ChangeListener lsn) {
        changeListener = lsn;
    }

    /**
     * Shared by all constructors. The input field is created only when the context's class name
     * does not contain "MessageView"; otherwise inputField stays null.
     */
    private void init(Context context) {
        this.context = context;
        maxBubbleWidth = computeBubbleMaxWidth(context, 115);
        recipients = new ArrayList<Object>();
        verticalSpacing = context.getResources().getDimensionPixelSize(DimenRes.bubbleRowSpacing);
        addressValidator = new AddressValidator();
        if (!this.context.getClass().getName().contains("MessageView")) {
            createInputField();
        }
    }

    public MultiAutoCompleteTextView getInputField() {
        return inputField;
    }

    /**
     * Replaces the field's filter with one capped at budget; the input field must already exist.
     */
    public void setCharBudget(int budget) {
        this.charBudget = budget;
        inputField.setFilters(new InputFilter[]{new RecipientLengthFilter(budget, inputField)});
    }

    /**
     * Enforces the recipient limit and the character budget on the input field. With a budget of
     * 10, a field holding 8 characters and an insertion of "abc" that replaces nothing, remaining
     * is 2 and only "ab" is kept.
     */
    private class RecipientLengthFilter implements InputFilter {

        private int maxLength;

        public RecipientLengthFilter(int max, EditText editText) {
            maxLength = max;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                   int dstart, int dend) {
            // Turns input back on once the recipient count drops below the limit, undoing the
            // block set in handleTextChange.
            if (maxRecipients != -1 && getAddresses().length < maxRecipients) {
                acceptingInput = true;
            }

            if (acceptingInput == false) {
                CommonUtils.showToast(context, context.getResources().getString(
                        StringRes.maxRecipientsReached));
                return "";
            }

            // Space left after the replaced range dstart..dend is taken out of the current text.
            int remaining = maxLength - (dest.length() - (dend - dstart));
            if (remaining <= 0) {
                return "";
            } else if (remaining >= end - start) {
                // Returning null tells the framework to accept the source unchanged.
                return null;
            } else {
                int keep = remaining + start;
                // Avoids cutting a surrogate pair in half; if that would leave nothing to insert,
                // the insertion is rejected.
                if (Character.isHighSurrogate(source.charAt(keep - 1))) {
                    --keep;
                    if (keep == start) {
                        return "";
                    }
                }
                return source.subSequence(start, keep);
            }
        }
    }

    private Address[] parseAddresses(String addressList) {
        return tokenizeAddresses(addressList);
    }

    /**
     * Splits RFC 822 style text into Address objects and skips tokens with a blank address. A
     * token that CommonUtils.isMobileNumber accepts gets a fixed mail domain appended, and a token
     * without a display name uses its address as the name. Blank input returns an empty array,
     * never null.
     */
    private Address[] tokenizeAddresses(String addressList) {
        List<Address> addressArrayList = new ArrayList<Address>();

        if (!StringHelper.isBlank(addressList)) {
            Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(addressList);
            for (Rfc822Token token : tokens) {
                String address = token.getAddress();
                if (!StringHelper.isBlank(address)) {
                    if (CommonUtils.isMobileNumber(address)) {
                        address += "@189.cn";
                    }

                    String name = token.getName();
                    if (TextUtils.isEmpty(name)) {
                        name = address;
                    }

                    addressArrayList.add(new Address(address, name));
                }
            }
        }
        return addressArrayList.toArray(emptyAddresses);
    }

    /**
     * Parses the saved string and appends each address with a trailing comma to the input field;
     * the appends go through this view's TextWatcher, so handleTextChange turns the comma-ended
     * text into bubbles. Nothing is restored when the input field does not exist.
     */
    public void restoreState(Bundle _savedInstanceState, String key) {
        if (recipients == null) {
            recipients = new ArrayList<Object>();
        }
        if (_savedInstanceState != null) {
            String addresses = _savedInstanceState.getString(key + "_addresses");
            maxBubbleWidth = _savedInstanceState.getInt(key + "_maxpixels");
            if (inputField != null) {
                appendAll(inputField, parseAddresses(addresses));
            }
        }
    }

    /**
     * Notified after a tap removes a bubble or the edit dialog changes one.
     */
    public interface ChangeListener {
        public void onRecipientsChanged();
    }

    /**
     * Notified when a removal leaves the recipient list empty.
     */
    public interface BubbleEmptyListener {
        public void onAllRemoved();
    }

    public interface LineWrapListener {
        public void onRowWrapped(int row);
    }

    public Text2BubblesViewGroup(Context context) {
        super(context);
        init(context);
    }

    public Text2BubblesViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public Text2BubblesViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setHint(String hint) {
        this.hint = hint;

        if (inputField != null) {
            inputField.setHint(this.hint);
            int color = context.getResources().getColor(ColorRes.hintText);
            inputField.setHintTextColor(color);
        }
    }

    /**
     * The mode picks the layout, the colors and the duplicate rule in addBubble, so set it before
     * adding bubbles; receive mode sets the static verticalSpacing to 0 for every instance.
     */
    public void setDisplayMode(int mode) {
        displayMode = mode;
        if (mode == DISPLAY_MODE_RECEIVE) {
            verticalSpacing = 0;
        }
    }

    private void setTextColorFromRes(TextView textView, int id) {
        Resources resource = getContext().getResources();
        ColorStateList csl = resource.getColorStateList(id);
        textView.setTextColor(csl);
    }

    /**
     * Treats the bubble as the last one, so receive mode adds no separator mark.
     */
    public void addBubble(final Object object, final int index, final boolean addToList,
                          final OnClickListener listener) {
        addBubble(object, index, addToList, listener, true);
    }

    /**
     * Inflates a bubble for an Address and inserts it at index among the child views and, when
     * addToList is set, at the same index in recipients; callers pass getChildCount() - 1 to keep
     * the input field last. Non-Address objects, and addresses already present (compared by
     * trimmed address, except in receive mode), get no bubble. In contexts whose class name
     * contains "MessageView" or "MessagePolymerizationActivity", the caller's listener handles
     * taps; elsewhere one tap selects, a second removes, a long press opens the edit dialog, and
     * the bubble's length is charged to the budget.
     */
    public void addBubble(final Object object, final int index, final boolean addToList,
                          final OnClickListener listener, boolean last) {
        int layoutId = LayoutIds.recipientBubble;
        if (displayMode == DISPLAY_MODE_RECEIVE) {
            layoutId = LayoutIds.recipientBubbleReceive;
        }

        final LinearLayout bubble = (LinearLayout) RelativeLayout.inflate(getContext(),
                layoutId, null);


        TextView tv = (TextView) bubble.findViewById(IdRes.bubbleText);

        if (displayMode == DISPLAY_MODE_RECEIVE) {
            setTextColorFromRes(tv, ColorRes.bubbleTextReceive);
        } else {
            setTextColorFromRes(tv, ColorRes.bubbleTextNormal);
            tv.setBackgroundResource(DrawableRes.bubbleNormal);
        }
        if (!maxWidthIgnored) {
            tv.setMaxWidth(maxBubbleWidth);
        }

        if (object instanceof Address) {
            final Address rep = (Address) object;
            if (isNotDuplicate(rep)) {
                if (!isValidAddress(rep.getAddress())) {
                    tv.setBackgroundResource(DrawableRes.bubbleInvalid);
                } else {
                    if (displayMode != DISPLAY_MODE_RECEIVE) {
                        tv.setBackgroundResource(DrawableRes.bubbleNormal);
                    }
                }

                // The length of this string is what the budget is charged and later refunded on
                // removal.
                String repAll = rep.toString();

                int size = 0;
                if (!TextUtils.isEmpty(repAll)) {
                    size = repAll.length();
                }

                String name = rep.getPersonal();
                if (TextUtils.isEmpty(name)) {
                    name = rep.getAddress();
                }

                if (context.getClass().getName().contains("MessageView")
                        || context.getClass().getName().contains("MessagePolymerizationActivity")) {
                    tv.setOnClickListener(listener);
                } else if (!context.getClass().getName().contains("MessageView")) {
                    tv.setOnClickListener(new OnClickListener() {//on tap side
                        @Override
                        public void onClick(View v) {
                            // The index is looked up at tap time, because insertions and removals
                            // shift positions.
                            int i = indexOfChild(bubble);

                            if (selectedIndex != -1 && i == selectedIndex) {
                                selectedIndex = -1;
                                // The tag set below holds the Address, so the refund uses the
                                // removed bubble's own string.
                                Address removed = (Address) tv.getTag();
                                recipients.remove(i);
                                removeViewAt(i);
                                if (emptyListener != null && recipients != null && recipients.isEmpty()) {
                                    emptyListener.onAllRemoved();
                                }
                                requestLayout();

                                if (getChildCount() > 1) {
                                    inputField.setHint("");
                                } else {
                                    inputField.setHint(hint);
                                }
                                int size = 0;
                                String str = removed.toString();
                                if (!TextUtils.isEmpty(str)) {
                                    size = str.length();
                                }

                                charBudget = charBudget + size;
                                setCharBudget(charBudget);
                                // changeListener is called without a null check, so it must be set
                                // before a tap can remove a bubble.
                                changeListener.onRecipientsChanged();
                            } else {
                                selectedIndex = i;
                                highlightBubble(i);
                                inputField.requestFocus();
                                InputMethodManager imm = (InputMethodManager) getContext()
                                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(inputField, 0);
                            }
                        }
                    });

                    tv.setOnLongClickListener(new OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View arg0) {
                            showEditDialog(getContext(), rep, indexOfChild(bubble));
                            return false;
                        }
                    });

                    charBudget = charBudget - size;
                    setCharBudget(charBudget);
                }

                // In receive mode, every bubble but the last gets a separator mark after its name.
                if (displayMode == DISPLAY_MODE_RECEIVE && !last) {
                    name = name + "、";
                }

                tv.setText(name);
                tv.setTag(object);

                if (addToList) {
                    recipients.add(index, object);
                }

                addView(bubble, index);

                // Lets the next delete on an empty field select this bubble straight away.
                editTextEmpty = true;
            }
        }
    }

    public void setEmptyListener(BubbleEmptyListener emptyListener) {
        this.emptyListener = emptyListener;
    }

    /**
     * Set through setEmptyListener; while null, no one is notified.
     */
    BubbleEmptyListener emptyListener;

    /**
     * Updates an edited bubble's text, tag and background in place and charges the new address
     * length to the budget; a selected bubble keeps its selected look.
     */
    private void refreshBubble(Address rep, int index) {

        TextView tv = (TextView) getChildAt(index).findViewById(IdRes.bubbleText);
        String name = rep.getPersonal();
        if (TextUtils.isEmpty(name)) {
            name = rep.getAddress();
        }
        tv.setText(name);
        tv.setTag(rep);

        charBudget = charBudget - rep.toString().length();
        setCharBudget(charBudget);//更改charBudget

        if (index != selectedIndex) {
            if (!isValidAddress(rep.getAddress())) {
                tv.setBackgroundResource(DrawableRes.bubbleInvalid);
            } else {
                if (displayMode != DISPLAY_MODE_RECEIVE) {
                    tv.setBackgroundResource(DrawableRes.bubbleNormal);
                }
            }
            tv.setCompoundDrawables(null, null, null, null);
        }
    }

    public void onInputFocusChanged(View v, boolean hasFocus) {
        // On loss of focus, every parsed token of the pending text becomes a bubble, even without
        // a trailing separator; then the field is emptied and the selection cleared.
        if (!hasFocus) {
            String pendingText = inputField.getText().toString().trim();
            if (!TextUtils.isEmpty(pendingText)) {
                Address[] addresses = parseAddresses(pendingText);
                if (addresses != null) {
                    int addCount = addresses.length;
                    if (addCount > 0) {
                        Address lastAddress;
                        for (int i = 0; i < addCount; i++) {
                            lastAddress = addresses[i];
                            if (lastAddress != null) {
                                addBubble(lastAddress, getChildCount() - 1, true, null);
                            }
                        }
                    }
                }
            }

            inputField.setText("");

            if (getChildCount() > 1) {
                inputField.setHint("");
            } else {
                inputField.setHint(hint);
            }

            selectedIndex = -1;
            highlightBubble(selectedIndex);
        }
    }

    /**
     * Builds a one-line summary that fits maxWidth, joining names with a full-width comma and
     * ending with a count suffix when there is more than one recipient and not all of them fit.
     * With three recipients, a suffix 30 wide and maxWidth 100, a first name 40 wide fits (40 +
     * 30), but a second name 45 wide with its comma gives 85 + 30 > 100, so the result is the
     * first name plus the suffix.
     */
    public String getTruncatedSummary(int maxWidth, TextPaint textPaint) {
        if (recipients == null || recipients.isEmpty()) {
            return "";
        }

        String more = "";
        if (recipients.size() != 1) {
            more = " 等" + recipients.size() + "人";
        }
        float moreWidth = textPaint.measureText(more);
        float currentWidth = 0;
        StringBuilder sb = new StringBuilder();
        int i = 0;
        String name;
        while (true) {
            Address item = (Address) recipients.get(i);
            name = item.getPersonal();
            if (TextUtils.isEmpty(name)) {
                name = item.getAddress();
            }
            if (i != 0) {
                name = "，" + name;
            }

            currentWidth = currentWidth + textPaint.measureText(name);
            if (currentWidth > maxWidth
                    || (currentWidth + moreWidth > maxWidth && i < recipients.size() - 1)) {
                // When even the first name does not fit, it is cut where its width reaches
                // maxWidth minus the suffix width: if character j crosses, the first j - 1
                // characters are kept, or one character when the very first one crosses.
                if (i == 0) {
                    int nameWidth = 0;
                    for (int j = 0; j < name.length(); j++) {
                        nameWidth = (int) (nameWidth
                                + textPaint.measureText(name.substring(j, j + 1)));
                        if (nameWidth >= maxWidth - moreWidth) {
                            int k = 1;
                            if (j != 0) {
                                k = j - 1;
                            }
                            sb.append(name.substring(0, k));
                            break;
                        }
                    }
                }
                sb.append(more);
                break;
            }

            sb.append(name);
            i++;
            if (i >= recipients.size()) {
                break;
            }
        }
        return sb.toString();
    }

    /**
     * Turns the field text into bubbles when it holds a separator or ends in a space, then resets
     * the hint and the selection.
     */
    public void handleTextChange(CharSequence s, int start, int before, int count) {
        String toParse;
        Address[] addresses;

        if (maxRecipients != -1 && getAddresses().length >= maxRecipients) {
            acceptingInput = false;
        }


        String text = s.toString();

        // If we ended up with a comma then go ahead and replace bubble
        if (text.matches(".*[,;，；。\\n].*")) {
            // The full-width comma, full-width semicolon and ideographic full stop become commas
            // before parsing; the half-width semicolon is left for the tokenizer.
            text = text.replaceAll("；|，|。", ",");
            addresses = parseAddresses(text);
            if (addresses != null) {
                boolean endedWithComma = false;
                if (!text.matches(".*[,;，；。 \\n]$")) {
                    endedWithComma = true;
                }

                int addCount = addresses.length;
                if (addCount > 0) {
                    Address lastAddress;
                    for (int i = 0; i < addCount - (endedWithComma ? 1 : 0); i++) {
                        lastAddress = addresses[i];
                        if (lastAddress != null) {
                            addBubble(lastAddress, getChildCount() - 1, true, null);

                        }
                    }
                }

                if (addCount > 0 && endedWithComma) {
                    // Clearing fires the TextWatcher with empty text, which adds nothing;
                    // appendAddress then refills the field.
                    inputField.setText("");
                    Address last = addresses[addCount - 1];
                    appendAddress(inputField, last, false);
                    // The cursor moves to the end so typing continues the unfinished token.
                    inputField.setSelection(inputField.getText().toString().length());
                } else {
                    inputField.setText("");
                }
            }
        } else { //user typed space(" ")
            toParse = s.toString();
            if (!TextUtils.isEmpty(toParse) && toParse.endsWith(" ")) {
                toParse = toParse.trim();
                if (!TextUtils.isEmpty(toParse)) {
                    addresses = parseAddresses(toParse);//如果最后是空格，则加到bubble中
                    if (addresses != null) {
                        int addCount = addresses.length;
                        if (addCount > 0) {
                            Address lastAddress;
                            for (int i = 0; i < addCount; i++) {
                                lastAddress = addresses[i];
                                if (lastAddress != null) {
                                    addBubble(lastAddress, getChildCount() - 1, true, null);
                                }
                            }
                        }
                    }
                }

                inputField.setText("");//最后所有加完到bubble后,在把inputField字符串清空
            }
        }
        if (getChildCount() > 1) {
            inputField.setHint("");
        } else {
            inputField.setHint(hint);
        }

        selectedIndex = -1;
        highlightBubble(selectedIndex);
    }

    public Address[] getAddresses() {

        // Returns a new array in list order, or null when recipients is null; every element must
        // be an Address.
        final Address[] addrs = (recipients != null) ? recipients.toArray(new Address[0]) : null;

        return addrs;
    }

    private boolean isValidAddress(CharSequence address) {
        // In relaxed mode passing addressValidator.isValidAddress is enough; otherwise
        // addressValidator.isValid decides.
        if (relaxedValidation && addressValidator.isValidAddress(address)) {
            return true;
        } else {
            return addressValidator.isValid(address);
        }
    }

    public void onAddressesChanged(String oldAddresses, String newAddresses) {
    }

    /**
     * Compute the maximum width for the bubble chip (TextView)
     */
    private int computeBubbleMaxWidth(Context context, float paddingDip) {
        int windowWidth = context.getResources().getDisplayMetrics().widthPixels;
        int padding = CommonUtils.dipToPx(context, paddingDip);
        int bubblePadding = CommonUtils.dipToPx(context, 2.0f);

        // Half of the screen width left after the padding, minus twice the 2-dip margin; if the
        // conversions give a 1080 px screen, 345 px of padding and a 6 px margin, the result is
        // (735 >>> 1) - 12 = 355.
        return ((windowWidth - padding) >>> 1) - 2 * bubblePadding;
    }

    private void appendAll(MultiAutoCompleteTextView view, Address[] addresses) {
        if (addresses == null) {
            return;
        }
        for (Address address : addresses) {
            appendAddress(view, address, true);
        }
    }

    /**
     * Appends the address's string form to the field, first adding ", " when the field has text
     * that does not end in a comma; when first is set, a trailing comma marks the text as
     * finished. Addresses already in recipients are not appended.
     */
    private void appendAddress(MultiAutoCompleteTextView view, Address address, boolean first) {
        if (address != null) {
            if (!TextUtils.isEmpty(address.getAddress())) {
                if (view.getText().toString().trim().length() > 0
                        && !view.getText().toString().trim().endsWith(",")) {
                    view.append(", ");
                }
                view.setError(null);
                boolean igno = isNotDuplicate(address);
                String extra = first ? "," : "";
                if (igno) {
                    view.append(address + extra);
                }
            }
        }
    }

    /**
     * Compares trimmed address strings and ignores display names; receive mode accepts every
     * address.
     */
    private boolean isNotDuplicate(Address address) {
        if (displayMode == DISPLAY_MODE_RECEIVE) {
            return true;
        }
        if (recipients != null) {
            int count = recipients.size();
            if (count > 0) {
                String name;
                for (int i = 0; i < count; i++) {
                    name = ((Address) recipients.get(i)).getAddress().trim();
                    String newNam = address.getAddress().trim();
                    if (name.equals(newNam)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private void showEditDialog(final Context context, final Address addr, final int index) {
        final String original = addr.getAddress();
        String title = context.getResources().getString(StringRes.editRecipientTitle);
        String confirm = context.getResources().getString(StringRes.dialogConfirm);
        String cancel = context.getResources().getString(StringRes.dialogCancel);

        Dialog dialog = DialogUtils.showInputDialog(Text2BubblesViewGroup.this.context, title, original, 100,
                confirm, cancel,
                new DialogUtils.ConfirmCallback() {

                    @Override
                    public void cancelClicked(TextView ev) {
                        InputMethodManager imm = (InputMethodManager) ev.getContext()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(ev.getWindowToken(), 0);
                    }

                    @Override
                    public void yesClicked(TextView ev, Dialog d) {
                        String address = ev.getText().toString().trim();
                        if (TextUtils.isEmpty(address)) {
                            CommonUtils.showToast(context, context.getResources().getString(
                                    StringRes.emptyAddressHint));
                        } else {
                            InputMethodManager imm = (InputMethodManager) ev.getContext()
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(ev.getWindowToken(), 0);
                            if (!address.equals(original)) {
                                int position = address.indexOf("@");
                                if (position == -1) {
                                    position = address.length();
                                }

                                String name = address.substring(0, position);
                                addr.setPersonal(name);
                            }

                            if (CommonUtils.isMobileNumber(address)) {
                                address += "@189.cn";
                            }
                            addr.setAddress(address);

                            // refreshBubble subtracts the new string's length right after this
                            // addition.
                            charBudget = charBudget
                                    + addr.toString().length();
                            refreshBubble(addr, index);
                            changeListener.onRecipientsChanged();
                            d.dismiss();
                        }
                    }
                });

        // Touching outside does not close the dialog, but the back key does.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
    }

    /**
     * Alias of hasRecipients, including its commit of pending text.
     */
    public boolean hasBubbles() {
        return hasRecipients();
    }

    public boolean hasInvalidAddress() {
        return hasInvalidRecipients();
    }

    public MultiAutoCompleteTextView getInputView() {
        return getInputField();
    }

    /** Focuses the input field, or takes the focus away from it. */
    public void setInputFocused(boolean focused) {
        // Does nothing when the input field was never created.
        MultiAutoCompleteTextView input = getInputField();
        if (input == null) {
            return;
        }
        if (focused) {
            input.requestFocus();
        } else {
            input.clearFocus();
        }
    }
}
