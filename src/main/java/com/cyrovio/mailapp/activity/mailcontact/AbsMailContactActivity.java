/*
 * An abstract fragment base for contact list screens that loads contacts in the background,
 * filters and sorts them, and shows them in a sectioned list with check boxes and avatars.
 * ContactLoadTask calls the adapter's queryContacts on a worker thread. The result replaces the
 * adapter's items, and subclasses are told through onGroupLoaded. After a first load of group -1,
 * a ContactUpdateTask passes a copy of the items to resolveNames and then republishes them. The
 * shared contactManager, the groupNames map and the firstLoad, forceReload and reloadContacts
 * flags carry state between queries, and a cancel drops the manager.
 */
package com.cyrovio.mailapp.activity.mailcontact;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.cn21.android.k9ext.factory.MailComponents;
import com.cn21.android.utils.AvatarUtils;
import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.SearchKeyBuilder;
import com.cn21.android.utils.TextViewHelper;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.DialogUtils;
import com.cyrovio.mailapp.activity.K9Activity;
import com.cyrovio.mailapp.avatar.AvatarLoader2;
import com.cyrovio.mailapp.fragment.NavigationFragment;
import com.cyrovio.mailapp.mailcontact.ContactGroup;
import com.cyrovio.mailapp.mailcontact.ContactManager;
import com.cyrovio.mailapp.mailcontact.ContactSummary;
import com.cyrovio.mailapp.mailcontact.ContactException;
import com.fsck.k9.K9;
import com.fsck.k9.mail.Address;

import app.task.AutoCancelTask;
import app.task.CancelRegistry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * Subclasses must implement onItemChecked. They can change where items come from by overriding
 * isCustomSource with loadItems, or isSpecialSource with loadSpecialItems.
 */
public abstract class AbsMailContactActivity  extends NavigationFragment {
	/**
	 * Contact data model.
	 */
	public static class ContactItem {
		/**
		 * This is the name key from getLinkManNameForPinyin. It orders items and drives section
		 * lookup.
		 */
		protected String sortKey;
		/**
		 * This is true when sortKey starts with an ASCII letter. Items where it is false sort
		 * after all lettered items and share the "#" section.
		 */
		protected boolean letterNamed;
		protected boolean checked;
		protected ContactSummary summary;
		/**
		 * The default is -1. In bindView, a value of 3 selects the special-section header and
		 * avatar path.
		 */
		protected int type = -1;
		/**
		 * getView reads this to collapse the row's container to GONE.
		 */
		protected boolean visible = true;

		public void setLetterNamed(boolean letterNamed) {
			this.letterNamed = letterNamed;
		}

		public void setChecked(boolean checked) {
			this.checked = checked;
		}

		public String getSortKey() {
			return this.sortKey;
		}
		
		public boolean isLetterNamed(){
			return this.letterNamed;
		}
		
		public boolean isChecked() {
			return this.checked;
		}
		
		public boolean toggleChecked(){
			this.checked = !this.checked;
			return this.checked;
		}
		
		public void setDisplayName(String displayName) {
		}

		public void setSubtitle(String subtitle) {
		}

		public void setSummary(ContactSummary summary) {
			this.summary=summary;
		}
		
		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		public void setSortKey(String sortKey) {
			this.sortKey = sortKey;
		}
		
		public ContactSummary getSummary(){
			return this.summary;
		}

	}
	
	/**
	 * Carries a query's items and the group it belongs to. Either one may be null: custom and
	 * special sources never set a group.
	 */
	protected class ContactResult{
		List<ContactItem> contactListResult = null;
		ContactGroup contactGroupResult = null;
		
		public ContactResult(List<ContactItem> contactList,ContactGroup contactGroup){
			this.contactListResult = contactList;
			this.contactGroupResult = contactGroup;
		}
	}
	
	/**
	 * Contact adapter.
	 *
	 */
	public class ContactListAdapter extends BaseAdapter implements SectionIndexer{
		public List<ContactItem> items;
		private Context context;
		
		/**
		 * items starts empty and is only filled by the two tasks' onPostExecute.
		 */
		public ContactListAdapter(long groupId, Context context){
			this.context = context;
			this.items = new ArrayList<ContactItem>();
		}
		
		/**
		 * Runs on the ContactLoadTask worker thread. isCustomSource is checked first, then
		 * isSpecialSource, and only then the ContactManager path below.
		 */
		protected ContactResult queryContacts(long groupId) throws CancellationException, ContactException, IOException{
			 if (isCustomSource()){
				 return new ContactResult(loadItems(groupId),null);
			 }else if (isSpecialSource()){
				 return new ContactResult(loadSpecialItems(),null);
			 }else{
				// Rebuilt on every query. ContactUpdateTask later passes this same map to
				// resolveNames.
				groupNames = new HashMap<Long,String>();
				if (contactManager == null){
					contactManager = new ContactManager(context,
							account);
				}
				
				// forceReload stays false until firstLoad is cleared by the block below. In
				// letter-grouped MAIL_CONTACT mode that block never runs, so every query there
				// passes false.
				forceReload = !(firstLoad);
				
				// Syncing is skipped in letter-grouped MAIL_CONTACT mode. reloadContacts picks a
				// full sync over a sync-if-changed, and it is reset right after, so it applies to
				// one query only.
				if(!(groupedByLetter && mode == ContactMode.MAIL_CONTACT)){
					firstLoad = false;
					syncContacts(contactManager, reloadContacts);
				}
				reloadContacts = false;
				
				List<ContactSummary> contacts = null;
				
				// The compose modes ignore groupId and always ask for group -1.
				if(mode == ContactMode.MAIL_CONTACT)
					contacts = contactManager.getSummariesByGroup(groupId, forceReload);
				else
					contacts = contactManager.getSummariesByGroup(-1L, forceReload);
				
				// groups gets its default entries before the id-to-name map is built from it.
				MailcontactUtil.setListGroupDefaultItem(groups, contactManager);
				
				for(ContactGroup contactGroup : groups){
					groupNames.put(contactGroup.getLinkManGroupID(), contactGroup.getLinkManGroupName());
				}
				
				List<ContactItem> ret = null;
				
				if(contacts != null && !contacts.isEmpty()){
					ret = new ArrayList<ContactItem>();
					for (ContactSummary contact : contacts) {
						String contactName = contact.getLinkManName();
						String sortKey = contact.getLinkManNameForPinyin();
						
						if(mode == ContactMode.SMS_COMPOSE){
							if(TextUtils.isEmpty(contact.getPrimaryPhoneNum())){
								continue;
							}else{
								// Spaces and hyphens are removed, then one leading plus, and the
								// contact is kept only if all digits remain. For example, "+1
								// 555-0100" becomes "15550100" and is kept, while "ext. 12"
								// becomes "ext.12" and is skipped.
								String contactPhoneNum = contact.getPrimaryPhoneNum().replaceAll(" |-", "");
								if(contactPhoneNum != null && contactPhoneNum.matches("^\\+.*")){
									contactPhoneNum = contactPhoneNum.replaceFirst("\\+", "");
								}
								
								if(TextUtils.isEmpty(contactPhoneNum) ||
										(contactPhoneNum != null && !contactPhoneNum.matches("\\d+"))){
									continue;
								}
							}
						}
						
						if(mode == ContactMode.MAIL_COMPOSE){
							if(TextUtils.isEmpty(contact.getPrimaryEmail())){
								continue;
							}
						}
						
						ContactItem item = new ContactItem();
						ArrayList<Long> groupIdList = contact.getLinkManGroupIdList();
						StringBuilder groupName = new StringBuilder();
						// Builds a label such as "(Family,Work)" from the contact's group ids. The
						// trailing comma is deleted before the closing parenthesis.
						if (groupIdList != null && !groupIdList.isEmpty()){
							groupName.append("(");
							for (Long linkManGroupId : groupIdList) {
								groupName.append(groupNames.get(linkManGroupId)+ ",");
							}
							groupName.deleteCharAt(groupName.length() - 1);
							groupName.append(")");
							item.setDisplayName(groupName.toString());
						}
						else {
							item.setDisplayName("");
						}
						
						item.setSummary(contact);
						item.setLetterNamed(startsWithLetter(sortKey));
						item.setSortKey(sortKey);
						
						// search insert index
						int nindex = Collections.binarySearch(ret, item, new AbsMailContactActivity.ContactNameComparator());
						if (nindex < 0)
							nindex = nindex * -1 - 1;
						ret.add(nindex,  item);
					}
				}
				// The group is looked up for groupId even in the compose modes, which queried -1.
				ContactGroup cg = contactManager.getContactGroup(groupId);
				return new ContactResult(ret,cg);
			}
		}
		@Override
		public int getCount() {
			if (items==null)
				return 0;
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			synchronized(items){
				if (items == null || items.isEmpty()){
					return null;
				}else {
					return items.get(position);
				}
			}
		}
		@Override
		public int getSectionForPosition(int section) {
			return 0;
		}
	
		@Override
		public Object[] getSections() {
			return null;
		}

		/**
		 * section is a character code. '#' matches the first non-letter item. Any other code
		 * matches the first item whose upper-cased sortKey starts with it, so 'B' finds a key
		 * "bai". No match returns -1.
		 */
		@Override
		public int getPositionForSection(int section) {
			for(int i=0; i<items.size(); i++){

				boolean bLetterNamed = items.get(i).isLetterNamed();

				// This check comes before the empty-key skip, so non-letter items with empty keys
				// can still match '#'.
				if(section == sectionLabels[26].charAt(0) && !bLetterNamed)
					return i;

				String value = items.get(i).getSortKey();
				if(TextUtils.isEmpty(value))
					continue;

				if(value.toUpperCase().charAt(0) == section)
					return i;
			}
			return -1;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The row layout must contain every id looked up below. The holder is cached in the
			// view's tag, so recycled rows skip the findViewById calls.
			ContactItem item = (ContactItem) getItem(position);
			if (convertView == null) {
				View view = LayoutInflater.from(context).inflate(itemLayoutId, null);
				convertView = view;
			}

			// Bind data to layout
			ContactViewHolder holder = (ContactViewHolder) convertView.getTag();
			if (holder == null) {
				holder = createViewHolder();
				holder.container = convertView.findViewById(IdRes.contact_item_layout);
				holder.background = convertView.findViewById(IdRes.contact_item_bg);
				holder.letterHeader = (TextView) convertView.findViewById(IdRes.contact_letter_header);
				holder.checkBox = (CheckBox) convertView.findViewById(IdRes.contact_check);
				holder.secondaryCheckBox=(CheckBox) convertView.findViewById(IdRes.contact_secondary_check);
				holder.nameView = (TextView) convertView.findViewById(IdRes.contact_name);
				holder.addressView = (TextView) convertView.findViewById(IdRes.contact_address);
				holder.avatarView = (ImageView) convertView.findViewById(IdRes.contact_avatar);
				convertView.setTag(holder);
			}

			holder.container.setVisibility(item.visible ? View.VISIBLE : View.GONE);
			bindView(position, holder, item, convertView, parent);
			return convertView;
		}
		
		
		/**
		 * Rebinds every part of a possibly recycled row: name, address, background, both check
		 * boxes, the letter header and the avatar.
		 */
		protected void bindView(final int position, final ContactViewHolder holder, final ContactItem item, final View rowView, final ViewGroup group) {
			ContactSummary summaryItem = item.getSummary();

			String contactName = summaryItem.getLinkManName();
			// Non-letter items use "#" as their key, so all of them fall under one header.
			String sortKey = item.isLetterNamed() ? item.getSortKey() : sectionLabels[26];

			holder.position = position;
			TextViewHelper.setHighlightText(holder.nameView, contactName, highlightText);
			String contactPhone = "";
			String contactEmail;
			// SMS mode shows and highlights the phone number. Other modes show the primary email.
			if(mode == ContactMode.SMS_COMPOSE){
				contactPhone = summaryItem.getPrimaryPhoneNum();
				TextViewHelper.setHighlightText(holder.addressView, contactPhone, highlightText);
				contactEmail = "";
			}else{
				contactEmail = summaryItem.getPrimaryEmail();
				TextViewHelper.setHighlightText(holder.addressView, contactEmail, highlightText);
			}
			
			if(item.isChecked()){
				holder.background.setBackgroundResource(DrawableRes.contact_item_checked_bg);
			}else{
				holder.background.setBackgroundResource(DrawableRes.contact_item_bg);
			}
			
			holder.checkBox.setChecked(item.isChecked());
			holder.checkBox.setVisibility(showPrimaryCheck ? View.VISIBLE : View.GONE);
			// Listeners are replaced on each bind because rows are recycled. Both check boxes call
			// onItemChecked with this row's view and item.
			holder.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onItemChecked(rowView, item);
				}
			});
			
			holder.secondaryCheckBox.setChecked(item.isChecked());
			holder.secondaryCheckBox.setVisibility(showSecondaryCheck ? View.VISIBLE : View.GONE);
			holder.secondaryCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemChecked(rowView, item);
				}
			});

			// Letter-grouped type-3 items show the special-section title instead of a letter. The
			// header appears when this item's sortKey is not the same reference as the previous
			// item's.
			if(groupedByLetter && item.getType() == 3){
				String currentLetter = null;
				currentLetter = position-1 >= 0 ? ((ContactItem)AbsMailContactActivity.ContactListAdapter.this.getItem(position-1)).getSortKey() : null;
				if(item.getSortKey() != currentLetter){
					holder.letterHeader.setVisibility(View.VISIBLE);
					holder.letterHeader.setText(context.getResources().getString(StringRes.contact_special_section));
				}else{
					holder.letterHeader.setVisibility(View.GONE);
				}
				String photoKey = CommonUtils.ensure189Address(activity, contactEmail);
				AvatarUtils.setAvatar(activity, account, holder.avatarView, new Address(
						photoKey, contactName));
			}else{
				// The header shows when the upper-cased first character differs from the previous
				// row's. A previous row of type 3, or none at all, gives ' ', which forces a
				// header. For example, after "Zhang" (Z), an item keyed "#" shows a "#" header.
				// The previous row's key is rebuilt from its name with SearchKeyBuilder rather
				// than read from its sortKey.
				String currentLetter = null;
				if(position-1 >= 0){
					ContactItem previousItem = (ContactItem)AbsMailContactActivity.ContactListAdapter.this.getItem(position-1);
					if(previousItem.getType() != 3){
						String previousName = previousItem.getSummary().getLinkManName();
						currentLetter = previousItem.isLetterNamed() ? SearchKeyBuilder.build(previousName) : sectionLabels[26];
					}
				}
				char lastChar = currentLetter != null ? currentLetter.charAt(0) : ' ';
	            char currentChar = sortKey.charAt(0);  
	            
	            char lastFirstNameInitial = Character.toUpperCase(lastChar);  
	            char firstNameInitial = Character.toUpperCase(currentChar);
	            if(firstNameInitial != lastFirstNameInitial){  
		        	holder.letterHeader.setVisibility(View.VISIBLE);
		        	holder.letterHeader.setText(String.valueOf(firstNameInitial));
	            }else{  
	            	holder.letterHeader.setVisibility(View.GONE);  			    
	            }
	            
	            // In SMS mode the phone number takes the email's place as the avatar key.
	            if(mode == ContactMode.SMS_COMPOSE){
	            	if (contactPhone != null) {
	            		contactEmail = contactPhone;
					}
	            }
	    		if (!TextUtils.isEmpty(contactEmail)) {
	    			final String email = CommonUtils.ensure189Address(activity, contactEmail);
					// The tag lets the loader callback find this ImageView by address. A new
					// listener is installed on imageCache on every bind.
					holder.avatarView.setTag(email);
					if (imageCache != null) {
						imageCache.setListener(new AvatarLoader2.AvatarListener() {
							@Override
							public void onAvatarLoaded(final String emailAddress, final Bitmap bitmap) {

								if (bitmap != null) {
									((K9Activity) activity).runIfFragmentActive(AbsMailContactActivity.this, new Runnable() {
										@Override
										public void run() {
											if (group != null) {
												// 遍历每个item
												for (int i = 0; i < group.getChildCount(); i++) {
													View listItem = group.getChildAt(i);
													if (listItem != null) {
														ImageView iconView = (ImageView) listItem.findViewWithTag(emailAddress);
														if (iconView != null) {
															Bitmap b = AvatarUtils.toRoundedBitmap(bitmap, CommonUtils.dpToPx(activity, 50.0F));
															iconView.setImageBitmap(b);
														}
													}
												}
											}
										}
									});
								}
							}

							@Override
							public void onAvatarFailed(String emailAddress, Throwable throwable) {
							}

							@Override
							public void onFinished() {
							}
						});

						// A cached bitmap is rounded to 50dp and shown. A cached entry without a
						// bitmap gets the default avatar. An address with no cache entry gets the
						// default now and an async request whose result arrives via the listener
						// above.
						AvatarUtils.CachedAvatar cachedAvatar  = AvatarUtils.loadAvatar(activity, email);
						if (cachedAvatar != null) {
							Bitmap b = cachedAvatar.bitmap;
							if (b != null) {
								b = AvatarUtils.toRoundedBitmap(b, CommonUtils.dpToPx(activity, 50.0F));
								holder.avatarView.setImageBitmap(b);
							} else {
								AvatarUtils.setAvatar(activity, account, holder.avatarView, new Address(
										email, contactName));
							}
						} else {
							AvatarUtils.setAvatar(activity, account, holder.avatarView, new Address(
									email, contactName));
							imageCache.requestAvatar(email);
						}
					} else {
						AvatarUtils.setAvatar(activity, account, holder.avatarView, new Address(
								email, contactName));
					}
				} else {
					// With no email or phone, the avatar comes from the name through a synthetic
					// address, or from null when the name is empty. The tag is reset so that an
					// earlier async result meant for a recycled row does not match this view.
					Address avatarAddress;
					if(!TextUtils.isEmpty(contactName)){
						avatarAddress = new Address(contactName+"@name.com", contactName);
					}else{
						avatarAddress = null;
					}
					holder.avatarView.setTag(contactEmail);
					AvatarUtils.setAvatar(activity, account, holder.avatarView, avatarAddress);
				}
			}
		}
	}
	
	public static class ContactViewHolder {
		public View container;
		public View background;
		public TextView letterHeader;
		public CheckBox checkBox;
		public CheckBox secondaryCheckBox;
		public TextView nameView;
		public TextView addressView;
		public ImageView avatarView;
		/**
		 * Set on every bind to the row's current adapter position.
		 */
		public int position;
	}
	/**
	 *	Contact mode
	 *
	 */
	public enum ContactMode{
		/**
		 * MAIL_CONTACT browses a group and syncs first. SMS_COMPOSE keeps only contacts whose
		 * phone normalises to digits. MAIL_COMPOSE keeps only contacts with a primary email.
		 */
		MAIL_CONTACT,
		SMS_COMPOSE,
		MAIL_COMPOSE
	}
	
	/**
	 * Contacts task.
	 */
	public class ContactUpdateTask extends AutoCancelTask<Void, Void, Void> {

		private CancelRegistry controller;
		private List<ContactItem> contacts;

		/**
		 * The items are copied, so the background resolveNames call never touches the list the
		 * adapter is displaying. The task registers itself with the registry on creation.
		 */
		public ContactUpdateTask(CancelRegistry c, List<ContactItem> items) {
			super(c);
			this.controller = c;
			this.contacts = new ArrayList<ContactItem>();
			this.contacts.addAll(items);
			this.controller.add(this);
		}

		@Override
		protected void onPostExecute(Void result) {
			
			// Deregisters, then replaces the adapter's items with the resolved copy. If the copy
			// is empty, the current items are left untouched.
			this.controller.remove(this);
			if(contacts!=null && !contacts.isEmpty()){
				((ContactListAdapter)adapter).items.clear();
				((ContactListAdapter)adapter).items.addAll(contacts);
				this.contacts = null;
				((ContactListAdapter)adapter).notifyDataSetChanged();
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				if (contactManager == null) {
					contactManager = new ContactManager(activity,
							account);
				}
				// Uses the groupNames map filled by the most recent queryContacts. A
				// CancellationException is only printed here.
				contactManager.resolveNames(this.contacts, groupNames);
			} catch (CancellationException e) {
				e.printStackTrace();
			}
			return null;
		}

	}
	public class ContactLoadTask extends AutoCancelTask<Void, Void, ContactResult> {
		protected long groupId;
		protected Exception error = null;
		protected CancelRegistry taskController;
		
		/**
		 * Registers with the registry so it can be cancelled along with the owning screen.
		 */
		public ContactLoadTask(CancelRegistry taskController,long groupId) {
			super(taskController);
			this.taskController = taskController;
			this.groupId = groupId;
			this.taskController.add(this);
		}
		
		@Override
		protected void onPostExecute(ContactResult result) {
			super.onPostExecute(result);
			this.taskController.remove(this);
			// Java binds && before ||, so the success branch runs whenever error is null, or when
			// the result carries a group.
			if(result!=null && result.contactGroupResult !=null || error==null){
				// currentGroupId changes only on the success path. It is what onSaveInstanceState
				// stores.
				currentGroupId = groupId;
				((ContactListAdapter)adapter).items.clear();
				// When the query returned no contacts, items is cleared and the list is still
				// notified below.
				if(null!=result && null!=result.contactListResult && !result.contactListResult.isEmpty()){
					((ContactListAdapter)adapter).items.addAll(result.contactListResult);
					result.contactListResult=null;
				}
				((ContactListAdapter)adapter).notifyDataSetChanged();
				onGroupLoaded(result!=null?result.contactGroupResult:null, false, null);
				dismissProgress();
				// The name-resolution follow-up runs only for group -1 and only while forceReload
				// is false, which holds on the first load.
				if(currentGroupId == -1){
					if(!forceReload){
						new ContactUpdateTask(((K9Activity)activity).getLoader(),((ContactListAdapter)adapter).items)
								.executeOnExecutor(((Mail189App) K9.app).getTaskExecutor(), new Void[0]);
					}
				}
			}else{
				dismissProgress();
				onGroupLoaded(null, true, error);
			}
		}
		
		@Override
		public void cancel() {
			if (this.mAutoCancelController != null) {
				this.mAutoCancelController.remove(this);
			}
			ContactManager tempManager = contactManager;
			if (tempManager != null) {
				tempManager.cancel();
				contactManager = null;
			}
			dismissProgress();
			super.cancel();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// After onDestroyView has run, no loading dialog is shown.
			if (!viewDestroyed) {
				showProgress(AbsMailContactActivity.this.activity.getResources().getString(StringRes.contact_loading));
			}
		}
		
		@Override
		protected ContactResult doInBackground(Void... voids) {
			// Each failure is reported with the account's email (or "" without an account) and
			// kept in error. The method then returns null, so onPostExecute takes the error branch
			// and passes error to onGroupLoaded.
			try {
				return ((ContactListAdapter)adapter).queryContacts(this.groupId);
			} catch (CancellationException e) {
				MailComponents.getInstance().getReportProvider().getReporter().report(account!=null?account.getEmail():"", "SynchronousContacts", "synchronous contacts CancellationException:"+e.getMessage());
				e.printStackTrace();
				error = e;
			} catch(ContactException e){
				MailComponents.getInstance().getReportProvider().getReporter().report(account!=null?account.getEmail():"", "SynchronousContacts", "synchronous contacts ContactResponseException:"+e.getMessage());
				e.printStackTrace();
				error = e;
			} catch (IOException e) {
				MailComponents.getInstance().getReportProvider().getReporter().report(account!=null?account.getEmail():"", "SynchronousContacts", "synchronous contacts IOException :"+e.getMessage());
				e.printStackTrace();
				error = e;
			} catch (Exception e) {
				MailComponents.getInstance().getReportProvider().getReporter().report(account!=null?account.getEmail():"", "SynchronousContacts", "synchronous contacts unknown Exception :"+e.getMessage());
				e.printStackTrace();
				error = e;
			}
			return null;
		}
	}

	/* Constants */
	protected static ContactSummary[] EMPTY_SUMMARIES = new ContactSummary[0];

	/* View, Misc */
	protected LayoutInflater inflater;

	/**
	 * Index 26, "#", is the section for names that do not start with a letter.
	 * getPositionForSection and bindView both rely on that index.
	 */
	protected String[] sectionLabels={"A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z","#"};

	/**
	 * Saved in onSaveInstanceState under the class name plus ".currentGroup". -1 is also the id
	 * the compose modes query.
	 */
	public long currentGroupId = -1;
	/* Data */
	protected String searchText = null;
	/**
	 * firstLoad and forceReload together decide the forceReload argument given to
	 * getSummariesByGroup. reloadContacts requests one full sync on the next query.
	 */
	protected boolean firstLoad = true;
	protected boolean forceReload = true;
	public boolean groupedByLetter = false;
	public boolean reloadContacts = false;
	
	public boolean showPrimaryCheck = false;
	public boolean showSecondaryCheck = false;

	protected ContactManager contactManager = null;
	protected BaseAdapter adapter = null;
	protected int itemLayoutId = 0;
	protected int pendingCount = 0;
	protected boolean viewDestroyed = false;
	public boolean visible = true;
	/**
	 * The text highlighted in the name and address views on each bind.
	 */
	protected String highlightText = "";
	protected ArrayList<ContactGroup> groups = new ArrayList<ContactGroup>();
	protected HashMap<Long,String> groupNames;
	protected DialogUtils.LoadingDialog progressDialog = null;
	protected AvatarLoader2 imageCache = null;
	protected ContactMode mode = ContactMode.MAIL_CONTACT;
	/* --------------------------------Method Begin---------------------------------- */

	public boolean containsIgnoreCase(String data, String query) {
		// Both strings are lower-cased before matching, so "Ann" contains "AN". A null argument
		// throws a NullPointerException.
		return data.toLowerCase().contains(query.toLowerCase());
	}
	
	/**
	 * 判断联系人第一个字符的有效性，是否在字母A-Za-z的范围内
	 */
	public static boolean startsWithLetter(String value){
		// Only ASCII letters count, so a key starting with 'É' or a digit returns false. Null and
		// empty keys also return false.
		if(TextUtils.isEmpty(value)) 
			return false;
		
		char first = value.charAt(0);
		return (first >= 'A' && first <= 'Z') || (first >= 'a' && first <= 'z');
	}
	


	

	/**
	 * A dialog that exists but is hidden is shown again with its old text. A showing dialog is
	 * dismissed and replaced by a new one with text.
	 */
	protected void showProgress(String text){
		if (this.viewDestroyed)
			return;
		
		if (progressDialog != null && !progressDialog.isShowing()){
			progressDialog.show();
		}
		else {
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			
			progressDialog = DialogUtils.showLoadingDialog(activity, text);
		}
	}

	protected void dismissProgress(){
		// Nothing is done when the activity is gone or finishing.
		if (this.activity== null ||activity.isFinishing()){
			return;
		}
		if (this.progressDialog != null && progressDialog.isShowing()){
			this.progressDialog.dismiss();
		}
	}

	/**
	 * Loads items with the specified group id.
	 */
	protected List<ContactItem> loadItems(long groupId) throws CancellationException,
	ContactException, IOException {
		// Hook for custom sources, used when isCustomSource returns true. The result is wrapped in
		// a ContactResult with no group.
		return null;
	}

	
	/**
	 * @param group might be null when error occurred
	 * @param error true if error
	 */
	protected boolean onGroupLoaded(ContactGroup group,  boolean error, Exception cause) {
		// Called after each load: with the group and false on success, or with null, true and the
		// stored exception on failure.
		return true;
	}

	protected void syncContacts(ContactManager contactManager, boolean fullSync) 
	throws CancellationException, ContactException, IOException {
		// fullSync chooses a complete sync over syncing only when the data has changed.
		if (fullSync)
			contactManager.syncContacts();
		else
			contactManager.syncIfChanged();
	}
	/**
	 * Create a ViewHolder instance.
	 * <p>
	 * Override this if required.
	 */
	protected ContactViewHolder createViewHolder(){
		// Subclasses can return a ContactViewHolder subtype. getView still fills the base fields
		// itself.
		return new ContactViewHolder();
	}

	/**
	 * Check item.
	 * @param itemView contact item view.
	 * @param item the contact whose check box was clicked
	 */
	protected abstract void onItemChecked(View itemView, ContactItem item);
	
	@Override
	public void onDestroyView() {
			// Stops the avatar loader and marks the view destroyed, so later showProgress calls do
			// nothing.
			if (this.imageCache != null){
				this.imageCache.stop();
				this.imageCache = null;
			}
			this.viewDestroyed = true;
		super.onDestroyView();
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putLong(AbsMailContactActivity.class.getName() + ".currentGroup", currentGroupId);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Lettered keys sort before all non-lettered ones, and within each group keys compare with
	 * case-sensitive compareTo. Null keys are mapped to "" only when both are non-lettered. A
	 * lettered key is never null, because startsWithLetter rejects null.
	 */
	public class ContactNameComparator implements Comparator<ContactItem>{  

		@Override  
		public int compare(ContactItem lhs, ContactItem rhs) {  
			if(!lhs.isLetterNamed() &&!rhs.isLetterNamed()){
				return (lhs.getSortKey() == null ? "" : lhs.getSortKey()).compareTo(rhs.getSortKey() == null ? "" : rhs.getSortKey());
			}else{
				if(!lhs.isLetterNamed())
					return 1;
				else if(!rhs.isLetterNamed())
					return -1;
				else 
					return lhs.getSortKey().compareTo(rhs.getSortKey());
			}
		}  
	}
	
	/**
	 * When true, and isCustomSource is false, queryContacts returns loadSpecialItems with no
	 * group.
	 */
	protected boolean isSpecialSource() {
		return false;
	}
	
	protected List<ContactItem> loadSpecialItems() {
		return null;
	}
	
	/**
	 * Checked before isSpecialSource. When true, queryContacts returns loadItems(groupId) with no
	 * group.
	 */
	protected boolean isCustomSource() {
		return false;
	}
}
