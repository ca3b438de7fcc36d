/*
 * Builds and shows the app's dialogs through static helpers: loading spinners, confirm, input,
 * single- and multi-choice lists, a web page, three-button and bottom icon-list dialogs. Most
 * confirm-style helpers go through CN21CustomDialog.Builder, often by way of
 * showCustomConfirmDialog. The others inflate a layout into a plain Dialog, wire its buttons and
 * resize the window after show(). User clicks come back through callback interfaces; in
 * builder-based dialogs the input argument passed back is null. Except for showInputDialog, which
 * returns the builder's create() result, each helper calls show itself before returning.
 */
package com.cyrovio.mailapp.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.TextViewHelper;
import com.cyrovio.mailapp.AnimRes;
import com.cyrovio.mailapp.ColorRes;
import com.cyrovio.mailapp.DimenRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.MiscRes;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.view.CN21.dialog.CN21CustomDialog;
import com.cyrovio.mailapp.view.CN21.dialog.CN21InputAlertDialog;
import com.cyrovio.mailapp.view.CN21.dialog.CustomIOSDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no state of its own; every helper takes the Context or Activity it inflates layouts and
 * reads resources from.
 */
public class DialogUtils {

	/**
	 * Two-button listener shared by most helpers. The input argument depends on the helper: the
	 * EditText for showInputDialog, the message TextView for showSpannableDialog, and null for the
	 * builder-based dialogs. yesClicked also gets the dialog so the handler can dismiss it, while
	 * cancelClicked does not.
	 */
	public static interface ConfirmCallback {
		public void yesClicked(TextView input, Dialog dialog);

        public void cancelClicked(TextView input);
	}

    /**
     * Listener for showThreeButtonMessageDialog, where onNeutral serves the third button; every
     * call there passes null as input.
     */
    public static interface ThreeButtonCallback {
        public void yesClicked(TextView input, Dialog dialog);

        public void cancelClicked(TextView input);

        public void onNeutral(TextView input);
    }

	/**
	 * Loading dialog that restarts a rotate animation on its spinner image each time it is shown,
	 * so it keeps the context and image view it needs for that.
	 */
	public static class LoadingDialog extends com.cyrovio.mailapp.activity.LoadingDialog {
        Context context;
        ImageView imageView;
  
        public LoadingDialog(Context context, int theme) {
            super(context, theme);
            setContext(context);
        }
  
        /**
         * Called only from the constructor, so context is set before show() loads the animation.
         */
        private void setContext(Context context) {
            this.context = context;
        }
  
        public void setImageView(ImageView imageView) {
            this.imageView = imageView;
        }
  
        @Override
        public void dismiss() {
            super.dismiss();
        }
  
        @Override
        public void show() {
            // The window is shown first and then the spinner is animated. clearAnimation drops any
            // animation left from an earlier show so the rotation starts fresh. imageView must
            // have been set through setImageView, or this throws NullPointerException.
            super.show();
            Animation loadingAnimation = AnimationUtils.loadAnimation(context,
                    AnimRes.loading_rotate);
            imageView.clearAnimation();
            imageView.startAnimation(loadingAnimation);
        }
	}

	/**
	 * Cancelable loading dialog; the tip text is hidden when empty.
	 */
	public static LoadingDialog showLoadingDialog(Context context, String tip) {
        LoadingDialog loadingDialog = new LoadingDialog(context,
                MiscRes.loading_dialog_style);
        View view = LayoutInflater.from(context).inflate(LayoutIds.loading_dialog, null);
        ImageView loadingImage = (ImageView) view.findViewById(IdRes.loading_image);
        // Has to happen before show() below, which animates this view.
        loadingDialog.setImageView(loadingImage);
        TextView loadingTextView = (TextView) view
                .findViewById(IdRes.loading_text);
        if (TextUtils.isEmpty(tip)) {
            loadingTextView.setVisibility(View.GONE);
        } else {
            loadingTextView.setText(tip);
        }
        loadingDialog.setTitle("");
        loadingDialog.setContentView(view);
        // Back cancels the dialog, but a touch outside it does not.
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(true);
        loadingDialog.show();
        return loadingDialog;
	}

    /**
     * Same as showLoadingDialog except that neither back nor an outside touch closes it, so only
     * the caller's dismiss() ends it. The tip is set even when empty, so the label stays visible.
     */
    public static LoadingDialog showBlockingLoadingDialog(Context context, String tip) {
        LoadingDialog loadingDialog = new LoadingDialog(context,
                MiscRes.loading_dialog_style);
        View view = LayoutInflater.from(context).inflate(LayoutIds.loading_dialog, null);
        ImageView loadingImage = (ImageView) view.findViewById(IdRes.loading_image);
        loadingDialog.setImageView(loadingImage);
        TextView loadingTextView = (TextView) view
                .findViewById(IdRes.loading_text);
        loadingTextView.setText(tip);
        loadingDialog.setTitle("");
        loadingDialog.setContentView(view);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        return loadingDialog;
    }

    /**
     * Multi-choice list built with CN21CustomDialog. checkedItems is handed to the builder as the
     * initial state of each row. Each toggle is forwarded with its checked flag to
     * itemClickCallback, and the buttons go to callback with a null input. Either callback may be
     * null.
     */
    public static Dialog showItemListDialog(Context context, String title, String[] items,
            boolean[] checkedItems, final ItemClickCallback itemClickCallback,
            String yesLabel, String cancelLabel, final ConfirmCallback callback){
        Dialog dialog = null;
        dialog = new CN21CustomDialog.Builder(context).setTitle(title)
                .setMultiChoiceItems(items, checkedItems, new CN21CustomDialog.CheckedItemClickListener() {
                  
                    @Override
                    public void onCheckedItemClick(AdapterView<?> adaptView, View view, int position, long id,
                            boolean checked, Dialog dialog) {
                        // A null itemClickCallback still lets rows toggle; only the notification
                        // is skipped.
                        if(itemClickCallback != null){
                            itemClickCallback.onItemClicked(adaptView, view, position, id,
                                    checked, dialog);
                        }
                    }
                })
				.setPositiveButton(yesLabel, context.getResources().getColor(ColorRes.dialog_positive_text_color),
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,int which) {
					    if (callback != null) {
                            // The cast assumes the builder reports the click with a Dialog
                            // instance.
                            callback.yesClicked(null, (Dialog) dialog);

                        }
					}
				}).setNegativeButton(cancelLabel, context.getResources().getColor(ColorRes.dialog_negative_text_color),
									 new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,int which) {
					    if(callback != null){
	                        callback.cancelClicked(null);

					    }
					}
				}).show();
        return dialog;
    }
	
	/**
	 * Plain Dialog holding a ListView of strings. Tapping a row reports it and then closes the
	 * dialog, so each tap ends the choice.
	 */
	public static Dialog showSingleChoiceDialog(Context context, String title,
			boolean holoDark, List<String> items,
			final ItemChosenCallback callback) {
		final Dialog dialog = new Dialog(context,
				MiscRes.dialog_style);
		LayoutInflater fromInflater = LayoutInflater.from(context);
		View view = fromInflater.inflate(LayoutIds.single_choice_dialog, null);
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		TextView titleLabel = (TextView) view.findViewById(IdRes.dialog_title);
		titleLabel.setText(title);
		// A null or empty title removes the header instead of leaving a blank line.
		titleLabel.setVisibility(!TextUtils.isEmpty(title) ? View.VISIBLE
				: View.GONE);
		ListView dialogListView = (ListView) view.findViewById(IdRes.dialog_list);
		// ArrayAdapter takes an array here, so the list is copied into one of the same size.
		String[] listItems = items == null ? null : items
				.toArray(new String[items.size()]);
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
				LayoutIds.single_choice_item,
				IdRes.item_text, listItems);
		dialogListView.setAdapter(adapter);
		dialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (callback != null) {
					// The callback runs before dismiss(), so it still gets the showing dialog and
					// the tapped row's view.
					callback.onItemChosen(parent, view, position, id, dialog);
				}
				dialog.dismiss();
				adapter.notifyDataSetChanged();
			}

		});
		dialog.show();

		// Sizing happens after show(): the window takes the fixed dialog_width dimension in
		// pixels, its height wraps the content, and both margins are zeroed.
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams layoutParams = dialogWindow
				.getAttributes();
		layoutParams.width = context.getResources().getDimensionPixelSize(
				DimenRes.dialog_width);
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.horizontalMargin = 0f;
		layoutParams.verticalMargin = 0f;
		dialogWindow.setAttributes(layoutParams);

		return dialog;
	}

	/**
	 * Row-choice listener. In showSingleChoiceDialog the dialog is dismissed right after this
	 * call; in showEditableChoiceDialog it stays open.
	 */
	public static interface ItemChosenCallback {
		public void onItemChosen(AdapterView<?> parent, View view,
				int position, long id, Dialog dialog);
	}
	
	/**
	 * Per-row toggle listener; checked is the state the row has after the click, as reported by
	 * CN21CustomDialog.
	 */
	public static interface ItemClickCallback{
	    public void onItemClicked(AdapterView<?> adAdapterView, View view, int position, long id,
	            boolean checked, Dialog dialog);
	}

	/**
	 * Input dialog that opens the keyboard and limits input to maxInputLength. hintMessage goes to
	 * setText2. leftLabel is the positive button. Both listeners call callback with no null check,
	 * so callback must not be null; each receives the EditText so the handler can read what was
	 * typed.
	 */
	public static Dialog showInputDialog(Context context, String title,
			String hintMessage, int maxInputLength, String leftLabel,
			String rightLabel, final ConfirmCallback callback) {

		CN21InputAlertDialog.Builder ibuilder = new CN21InputAlertDialog.Builder(context);
		ibuilder.setTitle(title).setMaxLength(maxInputLength)
				.setText2(hintMessage).setShowKeyboard(true)
				.setPositiveButton(leftLabel, context.getResources().getColor(ColorRes.dialog_positive_text_color),
						new CN21InputAlertDialog.InputConfirmListener() {

							@Override
							public void onInput(EditText input, Dialog dialog) {
								callback.yesClicked(input, dialog);
							}

						}).setNegativeButton(rightLabel, context.getResources().getColor(ColorRes.dialog_negative_text_color),
													 new CN21InputAlertDialog.InputConfirmListener() {

							@Override
							public void onInput(EditText input, Dialog dialog) {
								callback.cancelClicked(input);
							}
						});

		// Returns what create() yields; unlike the other helpers, this method does not call show
		// itself.
		return ibuilder.create();
	}

	/**
	 * String-message form; it ends in showCustomConfirmDialog with the title hidden.
	 */
	public static Dialog showConfirmDialog(Context context, String title,
			String message, String leftLabel, String rightLbael,
			final ConfirmCallback callback) {
		return showCharSequenceConfirmDialog(context, title, message, leftLabel, rightLbael,callback);
	}

	/**
	 * CharSequence form, so styled text can be passed; it also hides the title.
	 */
	public static Dialog showConfirmDialog(Context context, String title,
			CharSequence message, String leftLabel, String rightLabel, final ConfirmCallback callback) {
		return showCharSequenceConfirmDialog(context, title, message, leftLabel, rightLabel, callback);
	}

	/**
	 * Only confirm overload that lets the caller choose whether the title is shown.
	 */
	public static Dialog showConfirmDialog(Context context, String title, CharSequence message,
			String leftLabel, String rightLabel, final ConfirmCallback callback, boolean showTitle) {
		return showCustomConfirmDialog(context, title, message, leftLabel, rightLabel, callback, showTitle);
	}

	/**
	 * Despite the name it delegates to showLoadingDialog, so the returned dialog is already
	 * showing and can be cancelled with back.
	 */
	public static LoadingDialog createLoadingDialog(Context context, String tip) {
		return showLoadingDialog(context, tip);
	}

	public static Dialog showCharSequenceConfirmDialog(Context context, String title,
			CharSequence  message, String leftLabel, String rightLbael,final ConfirmCallback callback) {
		// Passes false for showTitle, so title is set but not displayed.
		return showCustomConfirmDialog(context,title,message,leftLabel,rightLbael, callback, false);
	}

	/**
	 * Hand-built dialog whose message keeps its spans. The OK button does not close the dialog, so
	 * yesClicked must dismiss it through the passed dialog if needed. Cancel dismisses first and
	 * then calls cancelClicked. callback is called with no null check.
	 */
	public static Dialog showSpannableDialog(Context context, String title,
                                             SpannableString message, String leftLabel, String rightLbael,final ConfirmCallback callback, boolean isTitle) {
		final Dialog dialog = new Dialog(context,
				MiscRes.dialog_style);
		LayoutInflater fromInflater = LayoutInflater.from(context);
		View view = fromInflater.inflate(LayoutIds.spannable_message_dialog, null);
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(true);

		TextView titleLabel = (TextView) view.findViewById(IdRes.dialog_title);
		titleLabel.setText(title);
		// The title text is set either way; only isTitle decides whether it shows.
		if (isTitle) {
			titleLabel.setVisibility(View.VISIBLE);
		}else {
			titleLabel.setVisibility(View.GONE);
		}

		final TextView tvMessage = (TextView) view.findViewById(IdRes.dialog_message);
		tvMessage.setVisibility(View.VISIBLE);
		tvMessage.setText(message);
		// LinkMovementMethod makes clickable spans in the message respond to taps.
		tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
		final Button btnCancel = (Button) view.findViewById(IdRes.dialog_cancel_button);
		final Button btnOk = (Button) view.findViewById(IdRes.dialog_ok_button);
		btnOk.setText(leftLabel);

		// A null or empty right label hides cancel and leaves a single-button dialog.
		if (TextUtils.isEmpty(rightLbael)) {
			btnCancel.setVisibility(View.GONE);
		} else {
			btnCancel.setVisibility(View.VISIBLE);
			btnCancel.setText(rightLbael);
		}
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.yesClicked(tvMessage, dialog);
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				callback.cancelClicked(tvMessage);
			}
		});

		dialog.show();

		DisplayMetrics dm = new DisplayMetrics();
		dm = context.getResources().getDisplayMetrics();
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams layoutParams = dialogWindow
				.getAttributes();
		// The window is as wide as the screen less dpToPx(context, 38); for example, if that
		// returns 114 on a 1080-pixel-wide screen, the dialog is 966 pixels wide.
		layoutParams.width = dm.widthPixels - CommonUtils.dpToPx(context, 38.0F);
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialogWindow.setAttributes(layoutParams);
		return dialog;
	}

	/**
	 * Folder creation confirmation; showRisk selects the alternative message and cancel label.
	 */
	public static Dialog showYesNoDialog(Context context, boolean showRisk, boolean showTitle, ConfirmCallback callback) {
		String title = context.getResources().getString(StringRes.folder_create_sure_str);
		String content = showRisk ? context.getResources().getString(StringRes.folder_create_exist_str) :
						context.getResources().getString(StringRes.create_folder_confirm_dialog);
		String leftLabel = context.getResources().getString(StringRes.folder_create_again_str);
		String rightLbael = showRisk ? context.getResources().getString(StringRes.folder_create_continue_str) :
						context.getResources().getString(StringRes.create_folder_cancel);
		// The "again" label is the positive button, so yesClicked answers it, and cancelClicked
		// answers the right button chosen by showRisk.
		return showCustomConfirmDialog(context,title,content,leftLabel,rightLbael, callback, showTitle);
	}

	/**
	 * Tells that a permission (the camera's, or storage) was refused; the confirm button closes the
	 * dialog and calls callback.yesClicked, which typically opens the permission settings.
	 */
	public static Dialog showPermissionDialog(Activity activity, boolean camera, boolean showTitle, final ConfirmCallback callback) {
		String title = activity.getString(StringRes.permission_dialog_title);
		String message = activity.getString(camera ? StringRes.permission_camera_message : StringRes.storage_permission_required);
		return showCustomConfirmDialog(activity, title, message, activity.getString(StringRes.permission_dialog_confirm),
				activity.getString(StringRes.cancelLabel), new ConfirmCallback() {
					@Override
					public void yesClicked(TextView input, Dialog dialog) {
						// The wrapper closes the dialog itself before forwarding, so the caller's
						// yesClicked gets an already dismissed dialog. Both wrapped calls run
						// without a null check, so callback must not be null.
						dialog.dismiss();
						callback.yesClicked(input, dialog);
					}

					@Override
					public void cancelClicked(TextView input) {
						callback.cancelClicked(input);
					}
				}, showTitle);
	}

	/**
	 * Common path for most confirm dialogs. leftLabel is the positive button and rightLbael the
	 * negative one. Both clicks go to callback with a null input and are skipped when callback is
	 * null.
	 */
	public static Dialog showCustomConfirmDialog(Context context, String title,
												 CharSequence  messages, String leftLabel,
												 String rightLbael,final ConfirmCallback callback, boolean showTitle) {
		// The negative button gets a highlight color when the positive action is delete
		int rightTextColor =  context.getResources().getColor(ColorRes.dialog_negative_text_color);
		// Matched by exact equality with the localized delete label; a delete action worded any
		// other way keeps the default negative color.
		if(leftLabel != null && leftLabel.equals(context.getResources().getString(StringRes.folder_dialog_button_delete))){
			rightTextColor = context.getResources().getColor(ColorRes.dialog_highlight_text_color);
		}

		Dialog dialog = null;
		CN21CustomDialog.Builder builder = new CN21CustomDialog.Builder(context);
		builder.setTitle(title);
		builder.setShowTitle(showTitle).setMessage(messages)
				.setPositiveButton(leftLabel, context.getResources().getColor(ColorRes.dialog_positive_text_color),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (callback != null) {
									callback.yesClicked(null, (Dialog) dialog);

								}
							}
						}).setNegativeButton(rightLbael, rightTextColor,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (callback != null) {
							callback.cancelClicked(null);
						}
					}
				});
		// builder.show() both displays the dialog and returns it.
		dialog = builder.show();
		return dialog;
	}

	/**
	 * Dialog built with CustomIOSDialog.Builder. flag controls the main title and isTitle controls
	 * the subtitle, whose text is sublableLabel. No button colors are passed, so the builder's own
	 * colors apply. Clicks go to callback with a null input and are skipped when it is null.
	 */
	public static Dialog showIosDialog(Context context, String title,
			 CharSequence content, String leftLabel, String rightLbael,
			String sublableLabel,final ConfirmCallback callback, boolean flag,boolean isTitle) {
		Dialog dialog = null;
		CustomIOSDialog.Builder builder = new CustomIOSDialog.Builder(context);
		builder.setTitle(title);
		builder.setShowTitle(flag);
		builder.setShowSubTitle(isTitle);
		builder.setMessage(content);
		builder.setSubTitle(sublableLabel);
		builder.setPositiveButton(leftLabel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (callback != null) {
					callback.yesClicked(null,(Dialog) dialog);

				}
			}
		});
		builder.setNegativeButton(rightLbael, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (callback != null) {
					callback.cancelClicked(null);
				}
			}
		});
		dialog = builder.show();
		return dialog;
	}

	/**
	 * Shows url in a WebView with OK and cancel buttons. Both buttons close the dialog and then
	 * call callback, which has no null check here. An outside touch or back also closes it without
	 * calling anything.
	 */
	public static Dialog showWebDialog(Context context,final String url,String leftLabel, String rightLbael, final ConfirmCallback callback) {
		final Dialog dialog = new Dialog(context,
				MiscRes.dialog_style);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		LayoutInflater fromInflater = LayoutInflater.from(context);
		View view = fromInflater.inflate(LayoutIds.web_dialog, null);
		dialog.setContentView(view);

		final WebView webView = (WebView) view.findViewById(IdRes.web_view);
		WebSettings webSettings = webView.getSettings();
		// These two setters exist from API 16, hence the version check; they stop pages loaded
		// from file URLs from reading other files or other origins.
		if (android.os.Build.VERSION.SDK_INT >= 16) {
			webSettings.setAllowFileAccessFromFileURLs(false);
			webSettings.setAllowUniversalAccessFromFileURLs(false);
		}
		// Wide viewport with overview mode fits the page to the dialog width; pinch zoom stays on
		// while the on-screen zoom buttons are hidden.
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		webView.loadUrl(url);
		// Any navigation reloads the original page
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				webView.loadUrl(url);
				return true;
			}
		});

		Button btnOK = (Button) view.findViewById(IdRes.web_ok_button);
		btnOK.setText(leftLabel);
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The isShowing check avoids dismissing twice if the dialog was already closed;
				// the callback still runs either way.
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				callback.yesClicked(null, dialog);
			}
		});
		Button btnCancel = (Button) view.findViewById(IdRes.web_cancel_button);
		btnCancel.setText(rightLbael);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				callback.cancelClicked(null);
			}
		});



		dialog.show();

		return dialog;

	}

	/**
	 * Like showCustomConfirmDialog, but the caller sets the title color and both button colors,
	 * with no lookup of the delete label.
	 */
	public static Dialog showColorButtonDialog(Context context, String title,
                                                int titleColor,
											   CharSequence messages, String leftLabel,
                                                String rightLbael,
                                               int leftTextColor, int rightTextColor,
											   boolean showTitle,final ConfirmCallback callback) {
		Dialog dialog = null;
		CN21CustomDialog.Builder builder = new CN21CustomDialog.Builder(context)
				.setTitleWithColor(title, titleColor);
		builder.setShowTitle(showTitle).setMessage(messages)
				.setPositiveButton(leftLabel, leftTextColor,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (callback != null) {
									callback.yesClicked(null,(Dialog) dialog);
								}
							}
						}).setNegativeButton(rightLbael, rightTextColor,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (callback != null) {
							callback.cancelClicked(null);
						}
					}
				});
		dialog = builder.show();
		return dialog;
	}

	/**
	 * Despite the name this shows only two buttons, through the String showConfirmDialog overload
	 * with the title hidden.
	 */
	public static Dialog showThreeButtonDialog(Context context, String title,
			String message, String leftLabel, String rightLabel, final ConfirmCallback callback) {
		return showConfirmDialog(context, title, message, leftLabel, rightLabel, callback);
	}

	/**
	 * Three-button form; it passes false, so the title is not shown.
	 */
	public static Dialog showThreeButtonDialog(Context context, String title,
			String message, String oneLabel, String twoLabel,
			String threeLabel, final ThreeButtonCallback callback) {
        return showThreeButtonMessageDialog(context, title, message, oneLabel, twoLabel, threeLabel, callback, false);
    }

    /**
     * hasButton is passed to setShowTitle, so it controls the title rather than any button.
     * oneLabel is positive, twoLabel negative and threeLabel neutral, with the neutral button in
     * the negative color. All three clicks are skipped when callback is null.
     */
    public static Dialog showThreeButtonMessageDialog(Context context, String title,
                                                      CharSequence  message, String oneLabel, String twoLabel,
                                                      String threeLabel, final ThreeButtonCallback callback, boolean hasButton) {

        Dialog dialog = new CN21CustomDialog.Builder(context).setTitle(title)
                .setShowTitle(hasButton)
                .setMessage(message)
                .setPositiveButton(oneLabel, context.getResources().getColor(ColorRes.dialog_positive_text_color),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,int which) {
                                if (callback != null) {
                                    callback.yesClicked(null, (Dialog) dialog);

                                }
                            }
                        })
                .setNegativeButton(twoLabel, context.getResources().getColor(ColorRes.dialog_negative_text_color),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,int which) {
                                if (callback != null) {
                                    callback.cancelClicked(null);
                                }

                            }
                        })
                .setNeutralButton(threeLabel, context.getResources().getColor(ColorRes.dialog_negative_text_color),
                        new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,int which) {
                        if (callback != null) {
                            callback.onNeutral(null);
                        }

                    }
                }).show();
        return dialog;
    }

	/**
	 * Input dialog with a list of choices; choosing an item fills the input
	 * with the matching predefined message.
	 */
	public static Dialog showEditableChoiceDialog(final Context context,
			final String title, final CharSequence message,
			final CharSequence[] predefinedMessages, final int maxInputLength,
			final CharSequence[] items, final int defaultIndex,
			final String yesLabel, String cancelLabel,
            final InputChosenCallback inputCallback,
			final ItemChosenCallback itemCallback) {
		// A one-element array lets the adapter and the listeners below share and change the
		// selected index, which the anonymous classes could not do with a plain local variable.
		final int[] selectIndex = { defaultIndex };
		final Dialog dialog = new Dialog(context,
				MiscRes.dialog_style);
		LayoutInflater fromInflater = LayoutInflater.from(context);
		View view = fromInflater.inflate(LayoutIds.editable_choice_dialog, null);
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);

		TextView titleText = (TextView) view.findViewById(IdRes.dialog_title);
		titleText.setText(title);
		TextView messageText = (TextView) view.findViewById(IdRes.dialog_input_message);
		messageText.setText(message);
		final EditText inputEditText = (EditText) view
				.findViewById(IdRes.dialog_input);
		// A zero or negative maxInputLength sets no limit here.
		if (maxInputLength > 0) {

			TextViewHelper.setInputLimit(context, inputEditText,
					maxInputLength);
		}
		// A negative defaultIndex starts with an empty input and no row checked. Otherwise
		// predefinedMessages must hold that index: for example, defaultIndex 2 pre-fills
		// predefinedMessages[2].
		if (selectIndex[0] >= 0) {
			inputEditText.setText(predefinedMessages[selectIndex[0]]);
		}
		// Puts the cursor after any pre-filled text.
		inputEditText.setSelection(inputEditText.getText().length());

		ListView selectList = (ListView) view
				.findViewById(IdRes.dialog_list);
		// getView is overridden so that only the row at selectIndex[0] shows its check icon; the
		// other rows hide it.
		final ArrayAdapter<CharSequence> listAdapter = new ArrayAdapter<CharSequence>(context,LayoutIds.editable_choice_item,
				IdRes.item_text, items) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);

				ImageButton imageView = (ImageButton) view
						.findViewById(IdRes.item_check);
				if (selectIndex[0] == position) {
					imageView.setVisibility(View.VISIBLE);

				} else {
					imageView.setVisibility(View.GONE);
				}

				return view;
			}
		};
		selectList.setAdapter(listAdapter);
		selectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (itemCallback != null) {
					itemCallback.onItemChosen(parent, view, position, id,
							dialog);
				}

				// itemCallback has already run at this point; the new index then drives the check
				// marks and the input text. predefinedMessages must be at least as long as items,
				// and a null entry clears the input.
				selectIndex[0] = position;

				if (predefinedMessages[position] != null) {
					inputEditText.setText(predefinedMessages[position]);
					inputEditText.setSelection(inputEditText.getText()
							.length());
				} else {
					inputEditText.setText("");
				}
				// Redraws the rows so the check icon moves to the new row.
				listAdapter.notifyDataSetChanged();

			}

		});
		final Button noButton = (Button) view
				.findViewById(IdRes.dialog_cancel_button);
		// A null or empty label leaves the text the layout already gives the button; the same
		// holds for the OK label below.
		if (cancelLabel != null && cancelLabel.length() > 0) {
			noButton.setText(cancelLabel);
		}

		final Button yesButton = (Button) view
				.findViewById(IdRes.dialog_ok_button);
		if (yesLabel != null && yesLabel.length() > 0) {
			yesButton.setText(yesLabel);
		}

		yesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // OK does not close the dialog; the handler gets the dialog and the current index,
                // which is still negative if no row was tapped and defaultIndex was negative.
                // inputCallback must not be null.
                inputCallback.onConfirmedWithIndex(inputEditText, dialog,
                        selectIndex[0]);
            }

        });
		noButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel closes the dialog first and then hands the input to the callback.
                dialog.dismiss();
                inputCallback.cancelClicked(inputEditText);
            }
        });
		dialog.show();

		// Same sizing as showSingleChoiceDialog: fixed dialog_width, content-wrapped height, zero
		// margins.
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams layoutParams = dialogWindow
				.getAttributes();
		layoutParams.width = context.getResources().getDimensionPixelSize(
				DimenRes.dialog_width);
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.horizontalMargin = 0f;
		layoutParams.verticalMargin = 0f;
		dialogWindow.setAttributes(layoutParams);
		return dialog;
	}

	/**
	 * Confirm or cancel listener for showEditableChoiceDialog; index is the row selected when OK
	 * is pressed.
	 */
	public interface InputChosenCallback {
		public void onConfirmedWithIndex(TextView inputTextView, Dialog dialog,
				int index);
        public void cancelClicked(TextView input);
	}
	
    /**
     * Bottom sheet with a text list and optional icons. style turns on both the header divider and
     * the row dividers. Tapping a row reports its index and closes the sheet; with a null
     * callback, taps do nothing and the sheet stays open.
     */
    public static Dialog showIconListDialog(final Context context, final String title,
            boolean style, final List<String> items, final List<Integer> drawableIds,
            final IndexSelectCallback callback) {

        Dialog dialog = new Dialog(context, MiscRes.bottom_dialog_style);
        LayoutInflater fromInflater = LayoutInflater.from(context);
        View view = fromInflater.inflate(LayoutIds.icon_list_dialog, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        View titleView = view.findViewById(IdRes.choice_title_layout);
        TextView titleText = (TextView) view.findViewById(IdRes.choice_title_text);
        View divider = view.findViewById(IdRes.choice_title_divider);

        // A null or empty title hides the whole header layout, not just its text.
        if (!TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.VISIBLE);
            titleText.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }

        if (style) {
            divider.setVisibility(View.VISIBLE);
        } else {
            divider.setVisibility(View.GONE);
        }

        ListView listView = (ListView) view.findViewById(IdRes.choice_list);
        ChoiceAdapter adapter = new ChoiceAdapter(context, style, items, drawableIds);
        listView.setAdapter(adapter);

        final Dialog dial = dialog;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (callback != null) {
                    callback.onIndexSelected(position);
                    dial.dismiss();
                }

            }
        });
        dialog.show();

        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        // FILL_PARENT is the older name for MATCH_PARENT; together with bottom gravity it spans
        // the screen width along the bottom edge.
        layoutParams.width = WindowManager.LayoutParams.FILL_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        layoutParams.gravity = Gravity.BOTTOM;
        dialogWindow.setAttributes(layoutParams);

        return dialog;
    }

    public static interface IndexSelectCallback {
        public void onIndexSelected(int index);
    }

    /**
     * Row adapter for showIconListDialog. It uses the caller's lists as given, so items must not
     * be null. getItemId always returns 0.
     */
    static class ChoiceAdapter extends BaseAdapter {

        private List<String> items = new ArrayList<String>();
        private List<Integer> drawableIds = new ArrayList<Integer>();
        private Context context;
        private boolean style;
        private boolean withImage;

        public ChoiceAdapter(Context context, boolean style, List<String> items,
                List<Integer> drawableIds) {

            super();
            this.context = context;
            this.items = items;
            this.style = style;
            // withImage turns true only when drawableIds is non-null and non-empty, and then that
            // list needs an entry for every item position. A null list leaves withImage false and
            // keeps the empty default list.
            if (drawableIds != null) {
                if (!drawableIds.isEmpty()) {
                    withImage = true;
                    this.drawableIds = drawableIds;
                } else {
                    withImage = false;
                }
            }

        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; only new rows are inflated, and they are inflated without
            // a parent.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        LayoutIds.icon_list_item, null);

            }

            TextView title = (TextView) convertView.findViewById(IdRes.choice_item_text);
            ImageView imageView = (ImageView) convertView.findViewById(IdRes.choice_item_icon);
            View divider = convertView.findViewById(IdRes.choice_item_divider);

            title.setText((String) getItem(position));

            // Without images the icon is hidden, so the text takes the row alone.
            if (!withImage) {
                imageView.setVisibility(View.GONE);
            } else {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(drawableIds.get(position));

            }

            // The last row has no divider
            if (style) {
                divider.setVisibility(View.VISIBLE);

                // With four items, only position 3, which is getCount() - 1, loses its divider;
                // when style is false, every row hides it.
                if (position == getCount() - 1) {
                    divider.setVisibility(View.GONE);
                }
            } else {
                divider.setVisibility(View.GONE);
            }

            return convertView;
        }
    }
}
