/*
 * Shows a one-off dialog in one of three layouts chosen by layoutMode: a balance and traffic panel
 * with a circular progress view, a text notice with one button, or an advert styled from colour
 * strings and an icon URL. Each public constructor fixes the mode and its data. onCreate inflates
 * the layout, wires the controls to this dialog and reveals the section that matches the mode.
 * show() must call super.show() before refreshContent, because the content is written into views
 * that exist only after onCreate. Button taps report an action code through ActionListener, and a
 * tap on any wired control, close included, dismisses the dialog.
 */
package com.cyrovio.mailapp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.MiscRes;
import com.cyrovio.mailapp.image.WebLinkHelper;
import com.cyrovio.mailapp.view.CircleProgress;

public class BalanceDialog extends AlertDialog implements View.OnClickListener {

	// layout mode : balance flow, text or ads
	private int layoutMode = 0;
	/**
	 * Host activity, used as the context for actions, pixel conversion and image loading.
	 */
	private Activity activity;

	private final static int ADS_LAYOUT = 2;
	private final static int BALANCE_FLOW_LAYOUT = 0;
	//文字提示界面
	private final static int TEXT_LAYOUT = 1;

	// layouts for the different modes
	private RelativeLayout balanceLayout;///余额框
	private RelativeLayout trafficLayout;
	private RelativeLayout promoLayout;

	// the middle content texts
	private CharSequence headerText; // 尾字内容（手机号。）
	private CharSequence statusText; // 标题提示(余额/流量不足)
	private CharSequence detailText; // 详细内容

	private int sizeMb;//流量（MB）
	private double remainingBalance;// 剩余话费金额
	private float remainingTraffic;
	private String phoneNumber;


	// controls to display info//////////////
	/**
	 *此区域为余额不足，和流量不足的外观布局
	 */
	//图标显示
	private ImageView iconView; 
	//广告按钮
	private Button tertiaryButton;
	private CircleProgress progressView;//显示金额圆形
	//查询余额按钮
	private Button primaryButton;
	private TextView messageView; // 提示文字
	private Button secondaryButton;// 文字提示布局中的按钮
	private ImageView closeButton;// 点击关闭按钮

	private ActionListener actionListener;	// the action listener
	private String buttonTextColor;
	private String buttonText;
	private String introText;

	private String iconUrl;
	private String buttonNormalColor;
	private String buttonPressedColor;
	private String backgroundColor;

	private ToggleListener checkedListener;
	private boolean checked;///是否选中 
	private LinearLayout checkboxRow;
	private CheckBox checkBox;

	public interface ActionListener {
		/**
		 * Dialog execution actions
		 * 
		 */
		abstract public void onAction(Context context, int actionType);
	}

	/**
	 * Codes passed to ActionListener.onAction. The primary button sends 0 or 1, the text-layout
	 * button sends 2 and the advert button sends 3.
	 */
	private static final int ACTION_ENQUIRE_BALANCE = 0;
	private static final int ACTION_ENQUIRE_TRAFFIC = 1;
	private static final int ACTION_OPEN_PROMO = 2;
	private static final int ACTION_OPEN_AD = 3;

	/**
	 * Applies the MiscRes dialog style. Each public constructor calls this first and then sets the
	 * layout and its data.
	 */
	private BalanceDialog(Activity activity) {

		super(activity, MiscRes.dialog_style);
		this.activity = activity;
	}

	/**
	 * Traffic counts as low at 20 or below and balance at 10 or below. Both onClick and
	 * refreshContent branch on these two tests, so changing a threshold changes both the button
	 * action and the shown text.
	 */
	private boolean isLowTraffic(){
		return remainingTraffic <= 20f;
	}

	private boolean isLowBalance(){
		return remainingBalance <= 10f;
	}

	//监听事件
	@Override
	public void onClick(View v) {

		if (v != closeButton) {
			// Examples: balance 5 with traffic 50 sends the balance enquiry (0), and balance 30
			// with traffic 10 sends the traffic enquiry (1). When both are low, or neither is, the
			// last branch sends the balance enquiry.
			if (v == primaryButton) {

				// 仅余额不足时查询余额
				if (isLowBalance() && !isLowTraffic()) {
					actionListener.onAction(activity,ACTION_ENQUIRE_BALANCE);
				}// 仅流量不足时查询流量
				else if (isLowTraffic() && !isLowBalance()) {
					actionListener.onAction(activity,ACTION_ENQUIRE_TRAFFIC);
				}// 进行查询余额(如果两个均满足则优先查询余额)
				else {
					actionListener.onAction(activity,ACTION_ENQUIRE_BALANCE);
				}

			} else if (v == secondaryButton) {// promo;
				actionListener.onAction(activity,ACTION_OPEN_PROMO);

			} else if(v == tertiaryButton){
				actionListener.onAction(activity,ACTION_OPEN_AD);
			}
		}
		// Reached for every click, so the close button and each action button all end the dialog.
		// Any action is sent before the dialog is dismissed.
		dismiss();
	}


	//加载控件并且设置监听事件
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById lookups below, or they find nothing.
		setContentView(LayoutIds.dialog_balance);

		balanceLayout = (RelativeLayout) findViewById(IdRes.balance_layout);
		trafficLayout = (RelativeLayout) findViewById(IdRes.text_layout);
		promoLayout = (RelativeLayout) findViewById(IdRes.ad_layout);

		secondaryButton = (Button) findViewById(IdRes.text_action_button);
		secondaryButton.setOnClickListener(this);
		messageView = (TextView) findViewById(IdRes.text_message);
		iconView = (ImageView) findViewById(IdRes.ad_icon);

		tertiaryButton = (Button) findViewById(IdRes.ad_button);
		tertiaryButton.setOnClickListener(this);

		progressView = (CircleProgress) findViewById(IdRes.circle_progress);
		primaryButton = (Button) findViewById(IdRes.enquire_button);
		closeButton = (ImageView) findViewById(IdRes.close_button);

		primaryButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);

		checkboxRow = (LinearLayout) findViewById(IdRes.no_remind_row);
		checkBox = (CheckBox) findViewById(IdRes.no_remind_checkbox);
		// Any change to the checkbox, on or off, stores the new state, tells checkedListener if
		// one is set, then closes the dialog.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {//勾选状态变化后关闭对话框
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				checked = b;
				if(checkedListener!=null){
					checkedListener.onChecked(checked);
				}
				BalanceDialog.this.dismiss();
			}
		});

		checkboxRow.setOnClickListener(new View.OnClickListener() {//点击整行切换勾选状态
			@Override
			public void onClick(View view) {
				// Inverts the stored state. setChecked fires the checkbox listener above, which
				// updates checked and dismisses, so tapping the row also closes the dialog.
				checkBox.setChecked(!checked);
			}
		});

		//判断显示那个视图：余额/流量，文字提示，广告
		if (layoutMode == BALANCE_FLOW_LAYOUT) {
			balanceLayout.setVisibility(View.VISIBLE);//余额
		} else if (layoutMode == TEXT_LAYOUT){//文字提示
			// introText is the string passed to the text-mode constructor.
			trafficLayout.setVisibility(View.VISIBLE);
			messageView.setText(introText);
		} else if (layoutMode == ADS_LAYOUT){//广告
			promoLayout.setVisibility(View.VISIBLE);
			// Styling uses promoLayout, iconView and tertiaryButton, so it must run after the
			// lookups above.
			applyPromoStyle();
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}



	@Override
	public void show() {
		// Set before super.show() so that touching outside the dialog does not cancel it. This
		// call does not affect the back key.
		setCanceledOnTouchOutside(false);
		super.show();
		// super.show() triggers onCreate on the first display, so the content is filled only after
		// it.
		refreshContent();

		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// The width is the screen width minus 80dp. For example, a 1080px screen at density 3
		// gives 1080 − 240 = 840px. The height wraps the content, and the attributes are applied
		// after show.
		params.width = dm.widthPixels - CommonUtils.dpToPx(activity,80.0F);//宽度
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(params);

	}


	private void refreshContent() {
		headerText = "您的手机号码：" + phoneNumber;//尾字内容（手机号。）

		// Example: balance 8.5 with traffic 50 shows "剩余话费" and "8.5元". Traffic 15 with balance 30
		// and sizeMb 1536 shows "流量不足" and "1.5G". Any other mix shows both values joined by "/".
		if(isLowBalance() && !isLowTraffic()){
			statusText = "剩余话费";
			detailText = remainingBalance + "元";
		}
		else if(isLowTraffic() && !isLowBalance()){
			statusText ="流量不足";
			detailText = formatTraffic();
		}
		else{
			statusText ="剩余话费/流量不足";
			detailText = remainingBalance + "元/" + formatTraffic();//内容
		}

		if (progressView!=null){

			progressView.setBottomText(headerText);//尾字内容（手机号。）
			progressView.setTopText(statusText);//标题提示(余额/流量不足)
			progressView.setCenterText(detailText);//详细内容

			// Only the balance-only case hides the ring. Every other case, including the one where
			// neither value is low, draws remainingTraffic as the progress.
			if(isLowBalance() && !isLowTraffic()) {//仅余额不足时不显示进度
				progressView.setShowProgress(false);
			}
			else {
				progressView.setProgress(remainingTraffic);
			}
		}
	}

	private void applyPromoStyle(){

		// The section's background must be a GradientDrawable, and every colour string must be in
		// a form Color.parseColor accepts, such as #RRGGBB. Otherwise this throws during onCreate.
		GradientDrawable background = (GradientDrawable)promoLayout.getBackground();
		background.setColor(Color.parseColor(backgroundColor));
		promoLayout.setBackgroundDrawable(background);

		WebLinkHelper.loadImage(activity,iconUrl,iconView);

		// The button background switches between the normal and pressed colours by state, and the
		// text colour and label come from the advert constructor.
		tertiaryButton.setBackgroundDrawable(createButtonBackground(activity,buttonNormalColor,buttonPressedColor));
		tertiaryButton.setTextColor(Color.parseColor(buttonTextColor));
		tertiaryButton.setText(buttonText);
	}

	private String formatTraffic(){
		// Examples: sizeMb 1536 gives "1.5G", 1024 gives "1.0G" and 500 gives "500M".
		if(sizeMb >= 1024){
			return sizeMb * 1.0f / 1024f + "G";
		}
		else{
			return sizeMb + "M";
		}
	}

	/**
	 * Receives the new checkbox state just before the dialog dismisses itself.
	 */
	public interface ToggleListener{
		void onChecked(boolean checked);
	}


	/**
	 * 文字提示布局
	 */


	public BalanceDialog(Activity activity, ActionListener listener, String text) {
		// Text mode: introText becomes messageView's text in onCreate, and the button in that
		// layout sends ACTION_OPEN_PROMO.
		this(activity);
		actionListener = listener;
		this.activity = activity;
		this.layoutMode = BalanceDialog.TEXT_LAYOUT;
		this.introText = text;
	}

	/**
	 * 广告按钮背景
	 * @param normalColor
	 * @param pressedColor
	 */
	public static StateListDrawable createButtonBackground(Context context,String normalColor,String pressedColor){
		// StateListDrawable uses the first entry whose states all match. Pressed-and-enabled must
		// therefore come before enabled alone, and the empty set last covers a disabled button.
		// Both colours must parse with Color.parseColor.
		StateListDrawable stateListDrawable = new StateListDrawable();
		GradientDrawable button_normal = (GradientDrawable)context.getResources().getDrawable(DrawableRes.ad_button_normal);
		button_normal.setColor(Color.parseColor(normalColor));//广告normal
		GradientDrawable button_pressed = (GradientDrawable)context.getResources().getDrawable(DrawableRes.ad_button_pressed);
		button_pressed.setColor(Color.parseColor(pressedColor));
		stateListDrawable.addState(new int[]{android.R.attr.state_pressed,android.R.attr.state_enabled},button_pressed);
		stateListDrawable.addState(new int[]{android.R.attr.state_enabled},button_normal);
		stateListDrawable.addState(new int[]{},button_normal);

		return stateListDrawable;
	}


	public BalanceDialog(Activity activity,
						 ActionListener actionListener,
						 String backgroundColor,
						 String iconUrl,
						 String buttonText,
						 String buttonTextColor,
						 String buttonNormalColor,
						 String buttonPressedColor) {

		// Advert mode: the colour strings and the icon URL are read only later, in applyPromoStyle
		// during onCreate, so a bad colour fails when the dialog is first shown rather than here.
		this(activity);
		this.actionListener = actionListener;
		this.layoutMode = BalanceDialog.ADS_LAYOUT;

		this.backgroundColor 	= backgroundColor;
		this.iconUrl 			= iconUrl;
		this.buttonText 		= buttonText;
		this.buttonTextColor	= buttonTextColor;
		this.buttonNormalColor 	= buttonNormalColor;
		this.buttonPressedColor = buttonPressedColor;
	}

}
