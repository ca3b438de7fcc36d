/*
 * Shows the mail providers the user can add an account for and routes a tap to the matching setup
 * screen. The adapter builds the provider list once, looking up a MailboxConfig for each suffix in
 * the mail_suffixes resource array and appending a final "其他" entry. Tapping gmail.com loads
 * credentials in an AccountInfoLoadTask and then opens GmailAuthActivity. Tapping any other entry
 * opens MailSetCustomActivity with the list position. Intent extras read in onCreate decide
 * whether the back button is shown, what back does, whether a compose intent is forwarded, and
 * whether the first provider opens at once.
 */
package com.cyrovio.mailapp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.MailBoxManager;
import com.cn21.android.utils.MailboxConfig;
import com.cyrovio.mailapp.ArrayIds;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.activity.setup.AccountInfoLoadTask;
import com.cyrovio.mailapp.log.AppStatistic;
import com.cyrovio.mailapp.mailapi.GmailAuthCache.GmailCredentials;

import java.util.ArrayList;

public class MailSetSelectActivity extends K9Activity{
	
	//标题栏相关控件
	private ImageView backButton;
	
	private ListView providerList;
	private ProviderAdapter providerAdapter;
	
	/**
	 * The "FromMessageComposeIntent" extra, forwarded to the next setup screen when fromCompose is
	 * set so the compose flow can resume.
	 */
	private Intent composeIntent;
	
	/**
	 * Filled by the ProviderAdapter constructor; a row's position is its index here and is passed
	 * unchanged to MailSetCustomActivity.
	 */
	private ArrayList<MailboxConfig> providers = new ArrayList<MailboxConfig>();
	private boolean noAccounts = false;
	private boolean guideMode = false;
	private boolean fromCompose = false;
	private boolean activeNotify = false;
	
	private void initProviderList() {
		providerList = (ListView)findViewById(IdRes.mail_provider_list);
		providerAdapter = new ProviderAdapter(this);
		providerList.setAdapter(providerAdapter);
		providerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The appended "其他" entry sets only mailInfo and the icon, so the suffix can be
				// null here; the null check and trackProvider's empty check both allow for that.
				String suffix = providers.get(position).mailSuffix;
				
				trackProvider(suffix);
				
				if(suffix != null && suffix.equals("gmail.com")) {
					new AccountInfoLoadTask(MailSetSelectActivity.this, "", new AccountInfoLoadTask.LoadListener() {
						
						@Override
						public void onSuccess(GmailCredentials credentials) {
							// Credentials arrive asynchronously; in the compose case composeIntent
							// is passed along, but unlike the other providers this screen is not
							// finished.
							if(fromCompose) {
								GmailAuthActivity.startFromCompose(MailSetSelectActivity.this, "", credentials.user, credentials.password, composeIntent);
							}
							else {
								GmailAuthActivity.start(MailSetSelectActivity.this, "", credentials.user, credentials.password);
							}
						}
						
						@Override
						public void onError() {
							CommonUtils.showShortToast(MailSetSelectActivity.this, "加载失败!");
						}
					}).execute(null);
				}
				else {
					// From compose, this screen finishes after opening the next one, so back does
					// not return to the provider list.
					if(fromCompose) {
						MailSetCustomActivity.openFromCompose(MailSetSelectActivity.this, composeIntent, position);
						finish();
					}
					else {
						MailSetCustomActivity.openMailbox(MailSetSelectActivity.this, position);
					}
				}
			}
		});
		
	}
	
	@Override
	protected void applyStatusBarColor() {
		
	}

	@Override
	public void onBackPressed() {
		// With no accounts outside guide mode, back logs the app out and closes, e.g. after
		// start(context, true, false). In every other case back behaves normally.
		if(noAccounts) {
			if(guideMode) {
				super.onBackPressed();
			}
			else {
				((Mail189App)getApplicationContext()).logout();
				finish();
			}
		}
		else {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(LayoutIds.mail_set_select);
		
		composeIntent = getIntent().getParcelableExtra("FromMessageComposeIntent");
		
		fromCompose = getIntent().getBooleanExtra("FromMessageCompose", false);
		
		// Defaults to true when the extra is absent, so back only behaves normally if a caller
		// passes false or guide mode is on.
		noAccounts = getIntent().getBooleanExtra("NOACCOUNTS",
                true);

        guideMode = getIntent().getBooleanExtra("GUIDE",
                false);
        
        activeNotify = getIntent().getBooleanExtra("extra_active_notify", false);

		// 初始化标题栏控件
		backButton = (ImageView)findViewById(IdRes.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		// Guide mode only hides the on-screen button; the system back key still reaches
		// onBackPressed.
		if (guideMode) {
			backButton.setVisibility(View.GONE);
		} else {
			backButton.setVisibility(View.VISIBLE);
		}
		
		initProviderList();
		
		// Opens the first provider at position 0 straight away, on top of this list.
		if(activeNotify) {
    		MailSetCustomActivity.openMailbox(this, 0);
    	}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * 跳转intent
	 * @param context
	 */
	public static void start(Context context, boolean noAccounts, boolean guideMode) {
		// Sets only the account and guide extras, so fromCompose and activeNotify read as false.
		Intent intent = new Intent(context, MailSetSelectActivity.class);
		intent.putExtra("NOACCOUNTS", noAccounts);
		intent.putExtra("GUIDE", guideMode);
		context.startActivity(intent);
	}
	
	public class ProviderAdapter extends BaseAdapter {
		
		Context context;
		
		public ProviderAdapter( Context ctx) {
			context = ctx;
			
			// Builds the list only while it is empty, so a second adapter reuses the same entries.
			// Suffixes with no MailboxConfig are skipped: three suffixes with one unknown give two
			// providers plus "其他", three rows.
			if(providers.size() <= 0) {
				String[] mailSuffixs = getResources().getStringArray(ArrayIds.mail_suffixes);
				if(mailSuffixs != null && mailSuffixs.length > 0) {
					for(int i = 0; i < mailSuffixs.length; i++) {
						MailboxConfig mailBox = MailBoxManager.getInstance(MailSetSelectActivity.this).getMailBoxes().get(mailSuffixs[i]);
						if(mailBox != null) {
							providers.add(mailBox);
						}
					}
				}
				MailboxConfig mailBox = new MailboxConfig();
				mailBox.mailInfo = "其他";
				mailBox.iconResId = DrawableRes.other_mailbox_icon;
				providers.add(mailBox);
			}
				
		}

		public int getCount() {
			return providers.size();
		}

		public Object getItem(int position) {
			return providers.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			if(convertView == null ) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView =  inflater.inflate(LayoutIds.mail_provider_item,parent,false);
            }
			
            ProviderViewHolder holder = (ProviderViewHolder)convertView.getTag();
            
            if(holder == null ) {
            	holder = new ProviderViewHolder();
            	holder.title = (TextView)convertView.findViewById(IdRes.mail_provider_title);
            	holder.icon = (ImageView)convertView.findViewById(IdRes.mail_provider_icon);
            	holder.divider = convertView.findViewById(IdRes.mail_provider_divider);
            	
            	convertView.setTag(holder);
            }
            
            // The last row is assumed to be the "其他" entry: it shows text with no icon or divider,
            // while provider rows show only their icon.
            if(position == getCount() - 1) {
            	holder.icon.setVisibility(View.GONE);
            	
            	String info = providers.get(position).mailInfo;
            	
            	holder.title.setVisibility(View.VISIBLE);
            	holder.title.setText(info);
            	
            	holder.divider.setVisibility(View.GONE);
            }
            else {
            	holder.icon.setVisibility(View.VISIBLE);
            	holder.icon.setImageResource(providers.get(position).iconResId);
            	
            	holder.title.setVisibility(View.GONE);
            	
            	holder.divider.setVisibility(View.VISIBLE);
            }

			return convertView;
		}

		
	}
	
	private class ProviderViewHolder {
		public TextView title;
		public ImageView icon;
		public View divider;
	}
	
	private void trackProvider(String suffix) {
		// An empty or null suffix, and any suffix not listed below, is tracked as
		// "QuickloginOther".
		if (TextUtils.isEmpty(suffix)) {
			AppStatistic.trackEvent(this, "QuickloginOther");
			return;
		}
		
		if (suffix.equals("21cn.com")) {
			AppStatistic.trackEvent(this, "Quicklogin21cn");
		} else if (suffix.equals("qq.com")) {
			AppStatistic.trackEvent(this, "QuickloginQQ");
		} else if (suffix.equals("163.com")) {
			AppStatistic.trackEvent(this, "Quicklogin163");
		} else if (suffix.equals("126.com")) {
			AppStatistic.trackEvent(this, "Quicklogin126");
		} else if (suffix.equals("outlook.com")) {
			AppStatistic.trackEvent(this, "QuickloginOutlook");
		} else if (suffix.equals("gmail.com")) {
			AppStatistic.trackEvent(this, "QuickloginGmail");
		} else {
			AppStatistic.trackEvent(this, "QuickloginOther");
		}
	}
	
}
