package com.cyrovio.mailapp.fragment;

import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.cn21.android.sharabletask.AbstractSharableTask;
import com.cn21.android.sharabletask.AdActivityTask;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.ColorRes;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.MessageFolderContext;
import com.cyrovio.mailapp.activity.MessageSummary;
import com.cyrovio.mailapp.log.AppStatistic;
import com.cyrovio.mailapp.mailapi.data.ActivityInfo;
import com.cyrovio.mailapp.view.PullToRefreshListView;
import com.cyrovio.mailapp.view.RefreshAnimationView;
import app.task.AutoCancelTask;
import app.task.CancelRegistry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class MailListFragment extends NavigationFragment
implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{

    public static boolean needReload;
    private String accountEmail;
    private String accountName;
	private LayoutInflater inflater;
    private static String attachmentUri;
    private static String attachmentName;
    public boolean editMode = false;
    
    
    
    private MessageFolderContext folderContext;
    private boolean hasLoaded = false;
    
    PullToRefreshListView listView;
    private View loadingView;
    private PopupWindow popupWindow;
    private RefreshAnimationView refreshAnimation;
    private RelativeLayout topBar, bottomBar, moreBar;
    private TextView emptyTextView;
	
	private Comparator<ListItem> itemComparator = new ListItemComparator(); 
	private Comparator<MessageSummary> accountComparator = new MessageDateComparator();
	
	private static long sLastRefreshTime = 0;
	private static boolean pendingRefresh = false;
	private boolean autoRefresh = true;
	private boolean forceRefresh = false;

    public int pageIndex = 1;
	
	private boolean[] checkedStates;
	private boolean[] accountVisible;
    private AdLoader listState = new AdLoader();

    private int unreadCount = 0;
	
	// 广告位相关数据------------------------------------------------------------------------
    private ArrayList<ActivityInfo.ActivityData> activityList; // 账单广告位的内容
    private ArrayList<ActivityInfo.ActivityData> activityData; //营销活动广告位的内容
    private ArrayList<ActivityInfo.ActivityData> adData; // 新的消息流广告位
	private int adClickCount = 0;
	private int activityType;
	View bannerView;
	ImageView activityIcon;
	TextView headerTitle;
	View activityCard;
	TextView activityDesc;
	ImageView activityImage;
	private AdPagerAdapter adPagerAdapter; //营销活动轮播广告位适配器
	private AutoScrollTask adRotator = null; //广告定时轮播
	View emptyView;
	TextView bannerText;
	View bottomDivider;
	
	// reloads the ads whenever the shared task finishes, successfully or not
    AbstractSharableTask.Listener taskCallback = new AbstractSharableTask.Listener<Void, Void>() {

        @Override
        public void onStart() {
        }

        @Override
        public void onSuccess(Void result) {
            loadAdvertisements();
        }

        @Override
        public void onFailure(Exception e) {
            loadAdvertisements();
        }
    };
	// 广告位相关数据------------------------------------------------------------------------
	
	class ItemViewHolder {
	    public View rootView; 
	    public View contentView;
		public View badgeLayout;
		public TextView badgeText;
		public TextView titleView;  // 主标题
		public TextView subtitleView; // 副标题
		public TextView dateView;
		public TextView summaryView;  //主要内容
		public TextView countView;  // 消息个数显示
		public CheckBox selectBox;
        public LinearLayout contentLayout;
		public ImageView avatarView, flagView, tagView, starView, attachView;
		public View divider;
		public int position;
		
		// 广告位相关数据------------------------------------------------------------------------
		// banner
		public View adLayout; // 整个广告位布局
		public ImageView adClose;
		public TextView adTitle, adSummary;
		public ImageView adImage;
		public TextView adDetail, adAction;
		public ImageButton moreButton;
		private ViewPager adPager; // 营销轮播广告位
		// 广告位相关数据------------------------------------------------------------------------
        public TextView statusText;
	}

    static class LoadingViewHolder {
        public ProgressBar progressBar;
        public TextView textView;
    }
	
	/**
	 * Advances the marketing pager one page at a time. It stops when cancelled, when the fragment
	 * is destroyed, when the marketing list is empty, or when the list scrolls away.
	 */
	public class AutoScrollTask implements Runnable {
		
		public boolean stopped = false;
		
		public ViewPager pager;

		public AutoScrollTask(ViewPager pager) {
			this.pager = pager;
		}

		public void cancel() {
			stopped = true;
		}

		@Override
		public void run() {
			if (isDestroyed()) {
				return;
			}
			if (stopped) {
				return;
			}
			
			if (pager == null) {
				return;
			}
			
			if (activityData == null || activityData.isEmpty()) {
				return;
			}
			
			// Returning here also ends the rotation, because the task reposts itself only after a
			// successful step. It restarts only when the banner row is bound again and a new task
			// is posted.
			if (listView.getFirstVisiblePosition() > 2) {
				return;
			}

			try {
				int nextItem = pager.getCurrentItem() + 1;
				if (nextItem >= adPagerAdapter.getCount()) {
					nextItem = 0;
				}
				pager.setCurrentItem(nextItem);
				// Each step reposts itself, so the pager advances every three seconds and wraps
				// from the last page back to page 0.
				pager.postDelayed(this, 3000L);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	// 账户刷新
	private class RefreshTask extends AutoCancelTask<Void, Void, String[]> {

		boolean silent = false;
		
		public RefreshTask(CancelRegistry target) {
			super(target);
		}
		
		public void setSilent(boolean silent) {
			this.silent = silent;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A silent refresh skips the pull-to-refresh animation, but onPostExecute resets the
			// list state either way.
			if(!silent) {
				listView.startRefresh();
			}
		}

		@Override
		protected void onPostExecute(String[] folderNames) {
			super.onPostExecute(folderNames);
			listView.resetState();
		}

		@Override
		protected String[] doInBackground(Void... arg0) {
            // Syncs only when there is an active network and the account email is known. The
            // result is always null.
            if (CommonUtils.getActiveConnectedNetwork(activity) != null && accountEmail != null) {
                syncAccount(account, accountEmail);
            }

            return null;
		}

		
	}

    public static class MessageDateComparator implements
            Comparator<MessageSummary> {
        public int compare(MessageSummary message1, MessageSummary message2) {
            // Sorts newest first; both dates must be non-null.
            return message2.date.compareTo(message1.date);
        }
    }
  
    public static class ListItemComparator implements Comparator<ListItem> {
        public int compare(ListItem listItem1, ListItem listItem2) {
            // Ad items of any type other than the message-stream type sort above everything. All
            // other items, stream ads included, go newest first by date.
            if(listItem1 instanceof AdItem && ((AdItem) listItem1).type != "messageStreamAds") {
                return -1;
            }else if (listItem2 instanceof AdItem && ((AdItem) listItem2).type != "messageStreamAds") {
                return 1;
            }else {
                return listItem2.getDate().compareTo(listItem1.getDate());
            }
        }
    }


    /**
     * Holds the messages and list items. Items and sessions are each guarded by their own lock,
     * and mode is guarded by the adapter itself.
     */
    class MessageAdapter extends BaseAdapter {
		private final List<MessageSummary> sessions = Collections
				.synchronizedList(new ArrayList<MessageSummary>());
		private ArrayList<ListItem> items = new ArrayList<ListItem>();
		private ArrayList<MessageSummary> unreadSessions = new ArrayList<MessageSummary>();
		private int mode = 1;
		
        public boolean isLoading() {
            synchronized (this) {
                return 2 == mode;
            }
        }
		
        public void removeAdItems() {
            // Ad items are collected under the items lock and removed afterwards, so
            // listState.removeItems runs without holding that lock.
            List<ListItem> removeItems = new ArrayList<ListItem>();
            synchronized (items) {
                for (ListItem item: items) {
                    if (item instanceof AdItem) {
                        removeItems.add(item);
                    }
                }
            }
            listState.removeItems(removeItems);
        }
        
		@Override
		public boolean isEmpty() {
			synchronized (sessions) {
				return sessions.isEmpty();
			}
		}

        public void clearItems() {
            synchronized (items) {
                items.clear();
            }

            synchronized (sessions) {
                sessions.clear();
            }
        }

		/**
		 * stop the old adapter, release all unmanaged source
		 */
		public void release() {
		    // Only the first "activityList" item is removed.
		    ListItem billItem = null;
		    for (ListItem item : items) {
                if (item instanceof AdItem && "activityList".equals(((AdItem) item).type)) {
                    billItem = item;
                    break;
                }
            }
		    if(billItem != null) {
		        listState.removeItem(billItem);
		    }
			// activityData must be non-null here. Each entry is passed to loadBillActivities
			// before the list is cleared and set to null. After that, the rotator and
			// insertPlaceholders skip marketing ads.
			for (ActivityInfo.ActivityData data : activityData) {
				AdActivityTask.loadBillActivities("MarketingActivity", data.id, AccountUtils.is189Account(account), account.getEmail());
			}
			if (adRotator != null) {
				adRotator.cancel();
				adRotator = null;
			}
            activityData.clear();
		    activityData = null;
		}

		/**
		 * Mode 1 is normal and mode 2 is loading. Entering and leaving loading both clear items
		 * and sessions. Each call acts only from the opposite mode, so a repeated call does
		 * nothing.
		 */
		public void enterPaused() {
			if (!isLoading()) {
				synchronized (this) {
					clearItems();
					mode = 2;
				}
			}
		}

		public void resume() {
			if (isLoading()) {
				synchronized (this) {
					clearItems();
					mode = 1;
				}
			}
		}
		
		@Override
		public void notifyDataSetChanged() {
			// Every data change also refreshes the count badge.
			super.notifyDataSetChanged();
			listState.updateCountBadge();
		}
		
        public void insertAds() {
            if(adData == null || adData.size() == 0)
                return;
           
            List<ListItem> adItems = new ArrayList<ListItem>(); 
            synchronized (items) {
                ActivityInfo.ActivityData data = adData.get(0);
                boolean contains = false;
                for (ListItem item : items) {
                    if (item instanceof AdItem) {
                        if (((AdItem) item).getId() == data.id) {
                            contains = true;
                            break;
                        }
                    }
                }
                
                // The ad is added only when no ad with the same id is already listed and the list
                // reaches past sortId. With 5 items and sortId 5, nothing is inserted.
                if (!contains && items.size() > data.sortId) {
                    MessageSummary message = new MessageSummary();
                    message.messageUid = "" + System.currentTimeMillis();
                    message.date = items.get(data.sortId).getDate();
                    long tmp = items.get(data.sortId).getDate().getTime();
                    // Backdating by one millisecond places the ad directly below the item at
                    // sortId once the list is sorted newest first. An item dated 10:00:00.000
                    // gives the ad 09:59:59.999.
                    tmp = tmp - 1; //让该消息下沉一个时间
                    message.date = new Date(tmp);

                    AdItem item = new AdItem(message, data);
                    item.setType("messageStreamAds");
                    adItems.add(item);
                    item.setPriority(1);
                }
                
                contains = false;
                if (adData.size() > 1) {
                    data = adData.get(1);
                    for (ListItem item : items) {
                        if (item instanceof AdItem) {
                            if (((AdItem) item).getId() == data.id) {
                                contains = true;
                                break;
                            }
                        }
                    }
                    // The second ad takes its date from the item one past its own sortId. Only the
                    // first two entries of adData are ever placed.
                    int index = data.sortId + 1;
                    if (!contains && items.size() > index) {
                        MessageSummary message = new MessageSummary();
                        message.messageUid = "" + System.currentTimeMillis();
                        message.date = items.get(index).getDate();
                        long tmp = items.get(index).getDate().getTime();
                        tmp = tmp - 1; //让该消息下沉一个时间
                        message.date = new Date(tmp);

                        AdItem item = new AdItem(message, data);
                        item.setType("messageStreamAds");
                        adItems.add(item);
                        item.setPriority(1);
                    }
                }
            }
            
            if(adItems.size()>0) {
                listState.addItems(adItems);
            }
        }
        public int countUnreadSessions() {
            int count = 0;
            synchronized ( unreadSessions ) {
                for ( MessageSummary s : unreadSessions ) {
                    // Each summary is locked while its read flag is checked.
                    synchronized ( s ) {
                        if ( !s.read )
                            ++count;
                    }
                }
            }
            return count;
        }
        
        public void copyItems(List<ListItem> to){
            synchronized (items) {
                to.addAll(items);
            }
        }    
		public void filterItems(List<ListItem> to, int filterType) {
			synchronized (items) {
				for(ListItem item:items){
					if(item.isStarred()){
						// Only starred items pass. filterType 2 keeps unflagged items, 3 flagged,
						// 4 not deleted and 5 deleted; any other value keeps all starred items.
						if(filterType == 2){
							if(!item.isFlagged()){
								to.add(item);
							}
						}else if(filterType == 3){
							if(item.isFlagged()){
								to.add(item);
							}
						}else if(filterType == 4){
							if(!item.isDeleted()){
								to.add(item);
							}
						}else if(filterType == 5){
							if(item.isDeleted()){
								to.add(item);
							}
						}else {
							to.add(item);
						}
					}
				}
			}    
		}
		
		/**
		 * Only the first item whose recipient equals key is added. Every item scanned must have a
		 * non-null recipient.
		 */
		public void findItemByKey(List<ListItem> to, String key) {
		    synchronized ( items ) {
                for ( ListItem item : items ) {
                    if (item.getRecipient().equals(key)) {
                        to.add(item);
                        break;
                    }
                }
		    }
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ItemViewHolder holder;
			final ListItem listItem = (ListItem) getItem(position);
			if (convertView == null) {
				convertView = inflater.inflate(LayoutIds.j2, parent, false);
			}
			// A recycled view keeps its holder as its tag, so the child views are looked up only
			// once per row view.
			holder = (ItemViewHolder) convertView.getTag();

			if (holder == null) {
				holder = new ItemViewHolder();
				holder.rootView = convertView.findViewById(IdRes.cd);
				holder.divider = convertView.findViewById(IdRes.rd);
				holder.contentLayout = (LinearLayout) convertView.findViewById(IdRes.Al);
                holder.titleView = (TextView) convertView.findViewById(IdRes.Ml);
				holder.dateView = (TextView) convertView.findViewById(IdRes.ca);
				holder.summaryView = (TextView) convertView.findViewById(IdRes.v8);
				holder.subtitleView = (TextView) convertView.findViewById(IdRes.Di);
				holder.selectBox = (CheckBox) convertView.findViewById(IdRes.jk);
				holder.avatarView = (ImageView) convertView.findViewById(IdRes.Id);
				holder.countView = (TextView) convertView.findViewById(IdRes.Rf);
				holder.tagView = (ImageView) convertView.findViewById(IdRes.v3);
		        holder.starView = (ImageView) convertView.findViewById(IdRes.hd);
		        convertView.findViewById(IdRes.ad);
		        holder.flagView = (ImageView) convertView.findViewById(IdRes.Zc);
		        holder.attachView = (ImageView) convertView.findViewById(IdRes.bd);
				
				holder.badgeLayout = convertView.findViewById(IdRes.g0);
				holder.badgeText = (TextView) convertView.findViewById(IdRes.m0);
				
				// banner
				holder.adLayout = convertView.findViewById(IdRes.h0);
				holder.contentView = convertView.findViewById(IdRes.a0);
				convertView.findViewById(IdRes.c0);
				holder.adImage = (ImageView) convertView.findViewById(IdRes.i0);
				holder.adTitle = (TextView) convertView.findViewById(IdRes.l0);
				holder.adSummary = (TextView) convertView.findViewById(IdRes.e0);
				holder.adClose = (ImageView) convertView.findViewById(IdRes.f0);
				holder.adAction = (TextView) convertView.findViewById(IdRes.j0);
				holder.adDetail = (TextView) convertView.findViewById(IdRes.k0);
				holder.moreButton = (ImageButton) convertView.findViewById(IdRes.d0);
				holder.adPager = (ViewPager) convertView.findViewById(IdRes.b0); //营销轮播位适配

		        holder.statusText = (TextView) convertView.findViewById(IdRes.Y3);
				
				convertView.setTag(holder);
			}
			
			// banner
			
			if(listItem instanceof AdItem) {
			    
			    final AdItem item = (AdItem) listItem;
                holder.rootView.setVisibility(View.GONE);
				// Ads are hidden in edit mode, and their more button ignores clicks then as well.
				holder.adLayout.setVisibility(editMode ? View.GONE : View.VISIBLE);
				holder.adImage.setVisibility(View.VISIBLE);
				// 营销广告位设置
				boolean isMarketingBanner = "activityList".equals(item.type) && item.priority == 0; 
                if (isMarketingBanner) {
					// 营销列表广告位
					if (activityData != null && activityData.size() > 0) {
						// 广告有内容
						holder.contentView.setVisibility(View.GONE);
						holder.adPager.setVisibility(View.VISIBLE);
						adPagerAdapter = new AdPagerAdapter(activityData);
						holder.adPager.setAdapter(adPagerAdapter);
						// 营销轮播广告位设置
						if (adRotator != null) {
							adRotator.cancel();
							adRotator = null;
						}
						adRotator = new AutoScrollTask(holder.adPager);
						holder.adPager.postDelayed(adRotator, 3000L);
					} else {
						// 广告无内容
						holder.adLayout.setVisibility(View.GONE);
					}
				} else {
					// 非营销广告
					holder.contentView.setVisibility(View.VISIBLE);
					holder.adPager.setVisibility(View.GONE);
				}

                holder.adTitle.setText(item.getName() != null ? item.getName() : "");
                holder.adSummary.setText(item.getContent() != null ? item.getContent() : "");

				String flag = item.getFlag();
				// banner（广告位）
				if ("billList".equals(item.type)) {
					holder.adClose.setImageResource(DrawableRes.C);
					// Bill ads drop their flag, which hides both adAction and adDetail below.
					flag = "";
				} else {
					holder.adClose.setVisibility(Mail189App.mailModeSimplify?View.GONE:View.VISIBLE);
					// 显示广告图标
					String logoUrl = item.getLogoUrl();
					com.bumptech.glide.d_2 logoRequest = com.bumptech.glide.h.a(activity).a(logoUrl);
					logoRequest.a_8(DrawableRes.K3);
					logoRequest.a(holder.adClose);
							
                    // 显示背景图
					String bgUrl = item.getBgUrl();
					com.bumptech.glide.h.a(activity).a(bgUrl).a(holder.adImage);
				}
				
	            if(TextUtils.isEmpty(flag)) {
	                holder.adAction.setVisibility(View.GONE);
                    holder.adDetail.setVisibility(View.GONE);
	            } else {
					// Flags are cut to two characters, so "Details" shows as "De".
					if (flag.length() > 2) {
						flag = flag.substring(0, 2);
					}
					holder.adAction.setText(flag);
					holder.adDetail.setText(flag);
					// Normal mode shows the flag on adAction and simplified mode shows it on
					// adDetail, so exactly one of the two is visible.
					holder.adAction.setVisibility(Mail189App.mailModeSimplify?View.GONE:View.VISIBLE);
					holder.adDetail.setVisibility(Mail189App.mailModeSimplify?View.VISIBLE:View.GONE);
	            }
	            
	            holder.moreButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Stream ads are dismissed. Every other ad is counted as a header-ad
						// delete and marked read.
						if(!editMode){
							if ("messageStreamAds".equals(item.type)) {
								MessageAdapter.this.onActivityDismissed(item);
							} else {
								//营销广告的关闭按钮
								AppStatistic.trackEvent(activity,"MailHeaderAdDelete");
								MessageAdapter.this.handleActivityRead(item, true);
							}
						}						
					}
				});

			} else {
			holder.adLayout.setVisibility(View.GONE);
			holder.adPager.setVisibility(View.GONE);
			
            holder.rootView.setVisibility(View.VISIBLE);
            holder.dateView.setVisibility(View.VISIBLE);
            
			// The summary row appears only for a selected item while unread sessions exist. It
			// hides the date and avatar and shows a count instead.
			if (listItem.isSelected() && unreadSessions.size() > 0 ) {
				MessageSummary message = listItem.getMessage();
				holder.rootView.setVisibility(editMode ? View.GONE : View.VISIBLE);
				holder.rootView.setBackgroundResource(ColorRes.u0);
				holder.flagView.setVisibility(View.VISIBLE);
				holder.flagView.setImageResource(DrawableRes.Y);
				holder.dateView.setVisibility(View.INVISIBLE);
				holder.badgeLayout.setVisibility(View.VISIBLE);
				if (countUnreadSessions() > 0) {
					holder.badgeText.setVisibility(View.VISIBLE);
					holder.badgeText.setText(countUnreadSessions() + "个新会话");
				} else {
					holder.badgeText.setVisibility(View.GONE);
				}

				holder.summaryView.setText(message.getFormattedDate());
				holder.titleView.setText(message.threadId);

				holder.subtitleView.setText(message.preview);

				holder.countView.setVisibility(View.VISIBLE);
				holder.contentLayout.setVisibility(View.GONE);
		        holder.divider.setVisibility(View.GONE);
		        holder.avatarView.setVisibility(View.GONE);
		        
		        // The count is capped at two digits, so 150 sessions shows "99+". It uses the size
		        // of unreadSessions, while the badge above counts only those still not read.
		        String countTxt = unreadSessions.size() > 99 ? "99+" : String.valueOf(unreadSessions.size());
				holder.countView.setText(countTxt);
				holder.starView.setVisibility(View.GONE);
			} else {
                holder.rootView.setVisibility(View.VISIBLE);
				holder.badgeLayout.setVisibility(View.INVISIBLE);
				
				holder.summaryView.setVisibility(View.VISIBLE);
				holder.subtitleView.setVisibility(View.VISIBLE);
	            holder.statusText.setVisibility(View.GONE);
				final CheckBox selectBox = holder.selectBox;
				if (listItem != null && listItem.getMessage() != null) {
					bindItem(position, convertView, holder, listItem);
				} else {
		            holder.titleView.setText( activity.getResources().getString(StringRes.D5) );
		            holder.titleView.setTypeface(null, Typeface.NORMAL);

		            String subject = getString(StringRes.C5);
					
					// Without a subtitle view, the placeholder text goes into the date view and
					// that view's icons are cleared.
					if (holder.subtitleView != null) {
						holder.subtitleView.setText(subject, TextView.BufferType.SPANNABLE);
						Spannable str = (Spannable) holder.subtitleView
								.getText();
						str.setSpan(new StyleSpan(Typeface.NORMAL), 0,
								subject.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else {
						holder.dateView.setText(subject);
						holder.dateView.setTypeface(null, Typeface.NORMAL);
						holder.dateView.setCompoundDrawablesWithIntrinsicBounds(
								null, null, null, null);
					}
					
					holder.summaryView.setText(activity
			                .getResources().getString(
			                        StringRes.B5));
					
					// -1 marks a holder that is bound to no message.
					holder.position = -1;
					selectBox.setChecked(false);
					
				}
			}
			}
			
			return convertView;
		}

		public void removeSessions(List<MessageSummary> messages) {
			ArrayList<ListItem> removeList = new ArrayList<ListItem>();
			for (MessageSummary message : messages) {
			        synchronized (items) {
                        for (ListItem item : items) {
                            if (item instanceof AdItem) {
                                continue;
                            }
                            // While loading, an item that matches the message but wraps a
                            // different one only has that message dropped from its folder, and the
                            // scan goes on. The item whose own message matches is queued and ends
                            // the scan.
                            if (isLoading() && matchesMessage(item, message)) {
                                if (item.getMessage() != message) {
                                    if (item instanceof FolderItem) {
                                        ((FolderItem) item).removeMessage(message);
                                    }
                                    continue;
                                } else {
                                    removeList.add(item);
                                }
                                break;
                            } else if (item.getMessage() == message) {
                                // The counter is lowered only for messages with attachments and
                                // never goes below zero.
                                if (message.hasAttachments && unreadCount > 0) {
                                    unreadCount--;
                                }
                                removeList.add(item);
                                break;
                            }
                        }
                    }
				}
				
			// Sessions are removed before the check below, so findMatchingMessage sees only the
			// sessions that remain.
			synchronized (sessions) {
				sessions.removeAll(messages);
			}

			if (!removeList.isEmpty()) {
				if (!isLoading()) {
					listState.removeItems(removeList);
				} else {
					ArrayList<ListItem> junkItems = new ArrayList<ListItem>();
					for (ListItem item : removeList) {
						// In loading mode every queued item must be a FolderItem. It is removed
						// only when no remaining session still matches it.
						boolean has = ((FolderItem) item).findMatchingMessage(item, sessions);
						if (!has) {
						    junkItems.add(item);
						}
					}
					
					listState.removeItems(junkItems);
				}
			}
		}
		
		public void setSessionsFlag(List<MessageSummary> sessions, boolean value) {
			// A null list is ignored.
			if (sessions != null) {
				for (MessageSummary message : sessions) {
					message.starred = value;
				}
			}
		}
		
		public int countItems(boolean selected){
			int count = 0;
            synchronized (items) {
                for ( ListItem item : items ) {
                    if ( item instanceof AdItem ) {
                        continue;
                    }
                    // setStarred(selected) is called on every unselected non-ad item. Only the
                    // items for which it returns true are counted.
                    if (!item.isSelected() && item.setStarred(selected)) {
                        count++;
                    }
                }
            }
			return count;
		}
		
        public void insertPlaceholders() {
            List<ListItem> adItems = new ArrayList<ListItem>();
            boolean contains = false;
            synchronized (items) {
                // 没有消息跳出
                if (items.size() == 0) {
                    return;
                }
                // 有账单广告列表	
                if (activityList != null && activityList.size() > 0) {

                    for (ListItem item : items) {
                        if (item instanceof AdItem) {
                            // 此条为账单位
                            if ("billList".equals(((AdItem) item).type)) {
                                contains = true;
                                break;
                            }
                        }
                    }
                    if (!contains) {
                        MessageSummary item = new MessageSummary();
                        item.messageUid = "" + System.currentTimeMillis();
                        item.date = new Date();
                        AdItem tmp = new AdItem(item, activityList.get(0));
                        tmp.setType("billList");
                        tmp.setPriority(1);
                        adItems.add(tmp);
                    }
				} else {
					// 非账单广告（营销活动广告）,加入营销位广告
					if (activityData != null && activityData.size() > 0) {
                        synchronized (items) {
                            for (ListItem item : items) {
                                if (item instanceof AdItem) {
                                    if ("activityList".equals(((AdItem) item).type)) {
                                        contains = true;
                                        break;
                                    }
                                }
                            }

                            // 避免广告更新后数组越界,复位点击轮播数
                            if (adClickCount >= activityData.size()) {
                                adClickCount = 0;
                            }

                            if (!contains) {
                                MessageSummary item = new MessageSummary();
                                item.messageUid = "" + System.currentTimeMillis();
                                item.date = new Date();
                                AdItem tmp = new AdItem(item, activityData.get(adClickCount));
                                tmp.setType("activityList");
                                // The priority comes from activityType, and getView shows the
                                // rotating pager only when it is 0.
                                tmp.setPriority(activityType);
                                adItems.add(tmp);
                            }
                        }
                    }
                }
            }
            if (adItems.size() > 0) {
                listState.addItems(adItems);
            }
        }

	}

}
