/*
 * Shows the contact groups of the account named in the intent as a list, and lets the user pick,
 * rename or delete a group. onCreate reads the account, registers a local receiver for
 * "com.contact.modify" and starts LoadGroupsTask, which fills one list that the activity shares
 * with GroupAdapter. Tapping a row returns its group id to the caller; a long press opens a
 * rename/delete menu whose choices start RenameGroupTask or DeleteGroupTask. Each task shows the
 * shared progress dialog and registers with taskHost; in onPostExecute it removes itself, hides
 * the dialog, updates the shared list and, on success, broadcasts the change. reloadOnBroadcast
 * lets the activity skip reloading on the broadcasts it sends itself.
 */
package com.cyrovio.mailapp.activity.mailcontact;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.task.AutoCancelTask;
import app.task.CancelRegistry;

import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.DialogUtils;
import com.cyrovio.mailapp.activity.K9Activity;
import com.cyrovio.mailapp.mailcontact.ContactGroup;
import com.cyrovio.mailapp.mailcontact.ContactManager;
import com.cyrovio.mailapp.mailcontact.db.MailContactDatabase;
import com.cyrovio.mailapp.mailcontact.ContactException;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.regex.Pattern;

/**
 * 联系人分组管理界面
 */
public final class MailContactGroupActivity extends K9Activity implements
        OnItemLongClickListener, OnItemClickListener {

    /**
     * Set to this activity at the start of onCreate, before anything else runs, and used
     * throughout for resources, dialogs and LocalBroadcastManager.
     */
    private Context context;

    /**
     * 联系人的分组列表
     */
    private ListView listView = null;

    /**
     * 联系人分组数据集合
     */
    private List<ContactGroup> groups = null;

    /**
     * 分组适配器类
     */
    private GroupAdapter groupAdapter;

    /**
     * 联系人分组管理器
     */
    private ContactManager contactGroupManager = null;

    /**
     * 专门管理任务取消的一个类
     */
    private CancelRegistry taskHost = getLoader();
    
    /**
     * 当前账号实体类
     */
    private Account account = null;
    
    /**
     * 控制头部导航栏显示
     */
    NavigationActionBar navigationBar;
    
    /**
     * 是否需要在收到分组新增/改名/删除/ 的广播时加载
     */
    private boolean reloadOnBroadcast = true;

    /**
     * 修改/删除/新建分组的进度条
     */
    private DialogUtils.LoadingDialog progressDialog = null;
    /**
     * 广播接收器
     */
    private BroadcastReceiver modifyReceiver = new BroadcastReceiver() {
        // LocalBroadcastManager delivers on the main thread, and this receiver also gets the
        // broadcasts this activity sends after its own delete or rename.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (action.equals("com.contact.modify")) {//收到联系人修改的广播
            	
            	// Delete and rename set the flag to false just before broadcasting, so their own
            	// broadcast does not start a second load; AddGroupAction sets it back to true.
            	if (reloadOnBroadcast) { //判断是需要加载
            		
            		new LoadGroupsTask(taskHost).executeOnExecutor(((Mail189App)getApplicationContext()).getDefaultExecutor());
            	}
            	
            }

        }
    };

    
    /**
     * 初始化传递过来的自定义参数
     */
    private void initAccountAndReceiver(){
    	
    	  // Account lookup and receiver registration happen before initViews, because initViews
    	  // starts LoadGroupsTask, whose ContactManager is built from this account. onDestroy
    	  // unregisters the receiver through the same LocalBroadcastManager.
    	  String accountUuid = getIntent().getStringExtra("AccountUuid");
          
          account= Preferences.getPreferences(this).getAccount(accountUuid);
          
          IntentFilter modifyFilter = new IntentFilter();
          
          modifyFilter.addAction("com.contact.modify");
          
          LocalBroadcastManager.getInstance(context).registerReceiver(modifyReceiver, modifyFilter);
    }
    
    
    /**
     * 初始化页面所需对象
     */
    private void initViews() {
    	
        //寻找分组列表
        listView = (ListView) findViewById(IdRes.group_list);
        
        //分组数据集合
        groups = new ArrayList<ContactGroup>();
        
        //适配器
        groupAdapter = new GroupAdapter(groups);
        
        //设置列表适配器
        listView.setAdapter(groupAdapter);
        
        //开启服务线程加载列表数据
        new LoadGroupsTask(taskHost).executeOnExecutor(((Mail189App)getApplicationContext()).getDefaultExecutor());
        
        //设置长按、点击监听
        listView.setOnItemLongClickListener(MailContactGroupActivity.this);
        
        // The adapter holds the very list object kept in groups, so every later change must mutate
        // that list in place (clear, addAll, remove, set) rather than replace it, or the adapter
        // would keep showing the old list.
        listView.setOnItemClickListener(MailContactGroupActivity.this);
        
        //寻找头部布局控件
        navigationBar = (NavigationActionBar) findViewById(IdRes.navigation_bar);
        
        navigationBar.setTitle(context.getResources().getString(StringRes.contact_group_title));
    
        // The add icon opens the create-group dialog through AddGroupAction.
        navigationBar.addItem(new AddGroupAction(getApplicationContext(),DrawableRes.ic_add_group));
        
        // Tapping the title view acts like the back key; no result is set, so a caller waiting for
        // one receives RESULT_CANCELED.
        navigationBar.getEditTitleView().setOnClickListener(new OnClickListener() {
                	
                	@Override
                	public void onClick(View v) {
                		
                		MailContactGroupActivity.this.onBackPressed();
                		
                	}
                });
        
     }
    
    
    /**
     * 关闭进度条
     */
    protected void initTimeFormat() {
		
		// Hides progressDialog, which holds only the dialog most recently opened by
		// showProgressDialog, and does nothing when there is none or it is already hidden. Every
		// task calls this from onPostExecute.
		if (progressDialog!=null && progressDialog.isShowing()) {
			
			progressDialog.dismiss();
			
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	// Assigned first because initAccountAndReceiver and initViews both read context.
    	context = this;
    	
        // requestWindowFeature has to come before setContentView; Android throws once content has
        // been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        super.onCreate(savedInstanceState);
        
        this.setContentView(LayoutIds.contact_group_activity);
              
        // 初始化接收到的所需参数
        initAccountAndReceiver();        
        
        // 初始化页面
        initViews();
    }

   

    @Override
	protected void onDestroy() {
		
		super.onDestroy();
		
		// Removing the receiver registered in initAccountAndReceiver stops broadcasts from
		// starting loads for a destroyed activity.
		LocalBroadcastManager.getInstance(context).unregisterReceiver(modifyReceiver);
	}



	/**
     * 联系人列表条目点击事件
     */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// Returns the tapped group's id under "group_choose_id" with RESULT_OK, so a caller that
		// started this activity for a result receives it, then closes the screen.
		Intent intent = new Intent();
		
		intent.putExtra("group_choose_id", groups.get(position).getLinkManGroupID());
	
		MailContactGroupActivity.this.setResult(Activity.RESULT_OK,intent);
		
		finish();
	}
	

    /**
     * 联系人列表条目长按事件
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
            final int position, long id) {//修改名字/删除分组
    	
    	// position indexes the shared groups list, which matches the rows because GroupAdapter
    	// reads that same list.
    	final ContactGroup group =groups.get(position);
    	
    	// Groups with id -1, 2147483645 or 2147483646, or whose name equals the default-group
    	// string, get no menu.
    	String defaultGroup = context.getResources().getString(StringRes.default_group_name);
    	
    	//不允许点击铃铛/未填写分组
        if (group.getLinkManGroupID() == 2147483646L
                || group.getLinkManGroupID() == -1L
                || group.getLinkManGroupID() == 2147483645L
                || defaultGroup.equals(group.getLinkManGroupName())) {
        	
            // Returning true still consumes the long press, so the list does not also deliver it
            // as a normal click that would return a result.
            return true;
            
        }  

    	// The order of these entries sets the indexes used in onItemChosen: 0 renames, 1 deletes.
    	List<String> listValue = new ArrayList<String>();
		
		listValue.add(context.getResources().getString(StringRes.rename_group));
		
		listValue.add(context.getResources().getString(StringRes.delete_group));
		
        Dialog dialog = DialogUtils.showSingleChoiceDialog(this,
        		group.getLinkManGroupName(),
        		true,
        		listValue,
        		new DialogUtils.ItemChosenCallback() {
					
					@Override
					public void onItemChosen(AdapterView<?> parent, View currentView,
							int itemIndex, long id, Dialog currentDialog) {
						
						// Both branches reach the dismiss after the switch, so the menu closes
						// whichever entry is picked; an outside tap or the back key also closes
						// it, per the settings after this call.
						switch (itemIndex) {
						
						case 0:
							
							renameGroup(context.getResources().getString(StringRes.rename_group), position);
							
							currentDialog.dismiss();
							
							break;
							
						case 1:
							
							confirmDeleteGroup(context.getResources().getString(StringRes.delete_group), position);
							
							break;
							
						default:
							break;
						}
						
						currentDialog.dismiss();
						
					}
				});
        
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        
        return true;
    }
    
    /**
     * 分组重命名功能弹出对话框
     */
    private void renameGroup(String title,final int groupIndex) {
        // The group object is captured now, so the callbacks act on that object even if the list
        // changes while the dialog is open; the input is prefilled with its current name.
        final ContactGroup group = groups.get(groupIndex);
        Dialog dialog = DialogUtils.showInputDialog(this,
                title,
        		group.getLinkManGroupName(),
                16, 
                null,
                null,
                new DialogUtils.ConfirmCallback() {

                    @Override
                    public void yesClicked(TextView inputField,
                            Dialog currentDialog) {
                        // The input is trimmed, so "  Work " is treated as "Work" and an all-blank
                        // entry counts as empty. There are four outcomes: empty shows a toast, the
                        // unchanged name does nothing, a name another group already has shows a
                        // toast, and anything else starts the rename.
                        String newGroupName = inputField.getEditableText().toString().trim();
                        if (!TextUtils.isEmpty(newGroupName)) {
                            if (!group.getLinkManGroupName().equals(newGroupName)) { //新分组名不能与旧的分组名相同

                                // hasGroupNamed compares with String.equals, so "work" is not a
                                // duplicate of "Work".
                                if (hasGroupNamed(newGroupName)) {//如果分组名已经存在，Toast错误

                                    String msgHasSameName=context.getResources().getString(StringRes.group_name_exists, newGroupName);
                                    
                                	CommonUtils.showShortToast(MailContactGroupActivity.this,msgHasSameName);
                                    
                                } else {

                                    MailcontactUtil.setDialogDismiss(currentDialog, true);
                                    
                                    // The task is built before the name changes because its
                                    // constructor stores the current name as oldName, which
                                    // onPostExecute restores on failure. The list shows the new
                                    // name at once, and RenameGroupTask then reports the server's
                                    // outcome.
                                    RenameGroupTask renameTask = new RenameGroupTask(taskHost, group,newGroupName);
                                    
                                    group.setLinkManGroupName(newGroupName);
                                    
                                    renameTask.executeOnExecutor(((Mail189App)K9.app).getDefaultExecutor());                                    
                                }
                            }
                        } else {

                            String msgEmptyGroupName=context.getResources().getString(StringRes.group_name_empty);
                            
                        	CommonUtils.showShortToast(MailContactGroupActivity.this,msgEmptyGroupName);
                            
                        }
                        // Every path ends here, including the empty and duplicate-name cases, so
                        // after an error toast the user has to reopen the dialog to try again.
                        currentDialog.dismiss();
                    }

                    @Override
                    public void cancelClicked(TextView inputField) {
                    	//don't need this method.
                    }
                });

        // Only the back key closes this dialog; a tap outside it does not.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
    }

    /**
     * 确认删除功能的方法
     */
 
    private void confirmDeleteGroup(String title,final int groupIndex) {
      
    	// Like renameGroup, this captures the group object up front, so DeleteGroupTask gets that
    	// object rather than an index that could point elsewhere after the list changes. The
    	// confirmation text is filled with the group's name.
    	final ContactGroup group = groups.get(groupIndex);
    	
        String yes = this.context.getResources().getString(StringRes.confirm);
    
        String cancel = this.context.getResources().getString(StringRes.cancel);
    
        final String hintTextContent=context.getResources().getString(StringRes.delete_group_confirm, group.getLinkManGroupName());
        
        
        Dialog dialog = DialogUtils.showCharSequenceConfirmDialog(MailContactGroupActivity.this,
                  title, 
    			  hintTextContent, 
    			  yes, cancel, 
    			  new DialogUtils.ConfirmCallback() {

                    @Override
                    public void yesClicked(TextView inputField,
                            Dialog currentDialog) {
                        // Deletion starts only on confirm; cancel just closes the dialog.
                        new DeleteGroupTask(taskHost, group).executeOnExecutor(((Mail189App)K9.app).getDefaultExecutor());
                        currentDialog.dismiss();
                    }

                    @Override
                    public void cancelClicked(TextView inputField) {
                    	//don't need this method
                    	
                    }
                });
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
    }

    /**
     * 新建分组功能的方法
     */
    private void createGroup(String title,int groupIndex) {

        // Creation is handed to MailcontactUtil together with the shared groups list and the
        // account; groupIndex is passed through unchanged, and AddGroupAction always gives 0.
        MailcontactUtil.createGroupDialog(this, title,
        		groupIndex, groups, account);

    }
    /**
     * True for the three ids that the long-press guard also rejects; RenameGroupTask uses it to
     * keep those rows in their slots while it sorts the rest. Id 2147483644 is not among them.
     */
    private static boolean isFixedGroup(ContactGroup group) {
        long id = group.getLinkManGroupID();
        return id == -1L || id == 2147483646L || id == 2147483645L;
    }

    /**
     * 判断分组名字不重复
     */
    private boolean hasGroupNamed(String name) {
        // A linear, exact, case-sensitive scan over the shared list; a null list counts as no
        // match. The group being renamed is included, but renameGroup has already ruled out its
        // own unchanged name.
        if (groups != null) {
            for (ContactGroup group : groups) {
                if (group.getLinkManGroupName().equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 加载进度条对话框
     */
    private DialogUtils.LoadingDialog showProgressDialog(String message) {
   
        // Overwrites progressDialog, so initTimeFormat can only hide the newest dialog.
        // LoadGroupsTask reads the field right after this call to attach its dismiss listener.
        progressDialog = DialogUtils.showLoadingDialog(this, message);
    
        return progressDialog;
   
    }
    
    /**
     * 新建分组的要素
     */
    class AddGroupAction extends NavigationActionBar.IconActionItem {

		public AddGroupAction(Context context, int icon) {
			
			super(context, icon);
			
		}
		
		@Override
		public void onItemClick() {
			
			super.onItemClick();
			
			// Turns reloading on broadcasts back on after a successful delete or rename turned it
			// off, so the next "com.contact.modify" broadcast reloads the list.
			MailContactGroupActivity.this.reloadOnBroadcast = true;
			
			//新建分组
			createGroup(context.getResources().getString(StringRes.create_group), 0);
		}
 	
     }

    /**
     * 加载联系人分组数据的Task
     */
    class LoadGroupsTask extends AutoCancelTask<Void, Void, Void> {//线程

        /**
         * Filled on the worker thread. On the main thread it is then moved into the activity's
         * list and set to null, either in onPostExecute or in the dismiss listener.
         */
        private List<ContactGroup> groups;
        /**
         * Set by any exception caught in doInBackground; when it is non-null, onPostExecute
         * finishes the activity.
         */
        private Exception error = null;
        private CancelRegistry taskHost;
        /**
         * Written by the worker thread at the end of doInBackground and read by the dismiss
         * listener on the main thread, hence volatile.
         */
        private volatile boolean loaded = false;

        /**
         * Each task adds itself to taskHost here and removes itself in onPostExecute.
         */
        public LoadGroupsTask(CancelRegistry taskHost) {
            super(taskHost);
            this.taskHost = taskHost;
            this.taskHost.add(this);
        }

        @Override
        public void cancel() {
            super.cancel();
        }

        /**
         * 开展线程前
         */
        @Override
        protected void onPreExecute() {

        	// showProgressDialog stores the new dialog in progressDialog, so the listener below
        	// can be attached to it straight away.
        	showProgressDialog(context.getResources().getString(StringRes.loading));
            
        	// If the loading dialog is closed before onPostExecute, this listener shows the loaded
        	// list once loading has finished and calls onCancelled.
        	progressDialog.setOnDismissListener(new OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {

                    // Here groups is this task's own list, because the task's field hides the
                    // activity's field of the same name. If the dialog closes after loading
                    // finished but before onPostExecute, the loaded groups are moved in here. If
                    // onPostExecute closes it, that method has already nulled the list, so only
                    // the refresh happens.
                    if (loaded && LoadGroupsTask.this.groups != null) {
                        MailContactGroupActivity.this.groups.clear();
                        MailContactGroupActivity.this.groups.addAll(groups);
                        groups.clear();
                        groups = null;
                    }
                    MailContactGroupActivity.this.groupAdapter.notifyDataSetChanged();
                    onCancelled();
                }
            });
            
        	super.onPreExecute();
        }

        /**
         * 线程开展中......
         */
        @Override
        protected Void doInBackground(Void... params) {
           
        	// The manager is created lazily and kept on the activity, so later tasks reuse it.
        	// MailcontactUtil.setListGroupDefaultItem fills this task's list.
        	try {//获取数据
        		
                if (MailContactGroupActivity.this.contactGroupManager == null) {
                    contactGroupManager = new ContactManager(
                    		MailContactGroupActivity.this, account);
                }
                if (groups == null) {
                    groups = new ArrayList<ContactGroup>();
                }
               
                MailcontactUtil.setListGroupDefaultItem(groups, contactGroupManager);
                
            } catch (CancellationException e) {
            
                error = e;
                
                e.printStackTrace();
                
            } catch (ContactException e) {
                error = e;
                
                e.printStackTrace();
                
            } catch (IOException e) {
                
            	error = e;
                
            	e.printStackTrace();
                
            } catch (OutOfMemoryError e) {

                // An OutOfMemoryError is logged without setting error, so the load is then treated
                // as a success with whatever the list holds.
                e.printStackTrace();
              
            } finally {
                
            	// The sort runs in finally, so a partly filled list is ordered too.
            	// Collections.sort is stable: groups keep their loaded order, and only those with
            	// id 2147483644 move to the end. For example, ids [3, 2147483644, 5] become [3, 5,
            	// 2147483644].
            	if (groups != null && !groups.isEmpty()) {
            		
                    Collections
                            .sort(groups,
                                    new Comparator<ContactGroup>() {
                                        @Override
                                        public int compare(ContactGroup lhs,
                                                ContactGroup rhs) {
                                            
                                        	if (lhs.getLinkManGroupID() == 2147483644L) {
                                                return 1;
                                            }
                                                
                                        	if (rhs.getLinkManGroupID() == 2147483644L) {
                                                return -1;
                                            }
                                            
                                            return 0;
                                        }
                                    });
            	}
            }
            // loaded is set even after a caught error, so the dismiss listener may copy a partial
            // or empty list.
            loaded = true;
            return null;
        }

        /**
         * 获取数据结束后图标刷新数据并且关闭进度条
         */
        @Override
        protected void onPostExecute(Void result) {
    
        	// On failure the activity finishes and a toast is shown, but the rest of this method
        	// still runs, so the list and the dialog are updated before the activity closes.
        	if (error != null) {
                MailContactGroupActivity.this.finish();
                
                String msg=context.getResources().getString(StringRes.load_groups_failed);
                CommonUtils.showLongToast(MailContactGroupActivity.this, msg);
            }
            // The results are moved into the activity's list in place, which keeps the adapter's
            // reference valid; this task's list is then released.
            if (groups != null) {
                
            	MailContactGroupActivity.this.groups.clear();
                
            	MailContactGroupActivity.this.groups.addAll(groups);
                
            	groups.clear();
                
            	groups = null;
            }
            MailContactGroupActivity.this.groupAdapter.notifyDataSetChanged();
            // The dialog is hidden only after groups has been nulled, so its dismiss listener
            // finds nothing left to copy.
            MailContactGroupActivity.this.initTimeFormat();
            this.taskHost.remove(this);
            super.onPostExecute(result);
        }
    }

    /**
     * Holds a row's views and is stored as the row's tag, so recycled rows skip the findViewById
     * calls.
     */
    class ViewHolder {
    	
    	ImageView iconView;
        
    	TextView nameView;
        
    	TextView countView;
    }

    /**
     * 分组适配器
     */
    class GroupAdapter extends BaseAdapter {

    	/**
    	 * The same list object as the activity's groups, so changes made there in place appear
    	 * after notifyDataSetChanged.
    	 */
    	private List<ContactGroup> groups = null;
        
    	public GroupAdapter(List<ContactGroup> groups) {
            
    		this.groups = groups;
        }

        @Override
        public int getCount() {
            
        	int count = (groups != null) ? groups.size() : 0;
           
        	return count;
        }

        @Override
        public Object getItem(int position) {
            
        	Object item = (groups != null) ? groups.get(position) : null;
           
        	return item;
        
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, not group ids; onItemClick reads the group id from the list
            // instead.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
         
        	View view = null;
            
        	ViewHolder viewHolder = null;
        
        	// A new row is inflated only when no recycled view is offered; otherwise the holder
        	// stored in the view's tag is reused.
        	if (convertView == null) {
                viewHolder = new ViewHolder();
                view =LayoutInflater.from(MailContactGroupActivity.this).inflate(LayoutIds.contact_group_item, null);
                ImageView groupImage = (ImageView) view.findViewById(IdRes.group_icon);
                viewHolder.iconView = (ImageView) view.findViewById(IdRes.delete_icon);
                viewHolder.nameView = (TextView) view.findViewById(IdRes.group_name);
                viewHolder.countView = (TextView) view.findViewById(IdRes.group_count);
                view.setTag(viewHolder);
        	} else {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag();
            }

            ContactGroup group = (ContactGroup) getItem(position);
           
            // The delete icon is hidden on every bind, recycled rows included, and a hidden view
            // receives no clicks.
            viewHolder.iconView.setVisibility(View.GONE);
       
            // A null group leaves the texts of a recycled row as they were; otherwise name and
            // count show as, for example, "Friends" and "(12)".
            if (group != null) {
            	viewHolder.nameView.setText(group.getLinkManGroupName());
            	viewHolder.countView.setText("(" + group.getLinkManCount()
                                         + ")");
           
            }
           
            // The listener captures this bind's position, so each rebind replaces it with the
            // current one.
            viewHolder.iconView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
        				
                    confirmDeleteGroup(context.getResources().getString(StringRes.delete_group),
                            position);						//删除响应事件
                }

            });
            return view;
        }
    }
    
    /**
     * 删除分组任务要素
     */
    class DeleteGroupTask extends
            AutoCancelTask<Void, Void, Boolean> {

        /**
         * Set when deleteContactGroup throws; in that case doInBackground returns false.
         */
        private Exception error = null;
        
        private CancelRegistry taskHost;
        
        private ContactGroup group;

        public DeleteGroupTask(CancelRegistry taskHost, ContactGroup group) {
            
        	super(taskHost);
            
        	this.taskHost = taskHost;
            
        	this.taskHost.add(this);
            
        	this.group = group;
            
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(context.getResources().getString(StringRes.loading));
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
           
        	try {
                
            	if (MailContactGroupActivity.this.contactGroupManager == null) {
                    contactGroupManager = new ContactManager(
                    		MailContactGroupActivity.this, account);
                }
                
            	// Returns the boolean the manager reports, and every caught exception falls
            	// through to return false.
            	return contactGroupManager.deleteContactGroup(group
                                                                    .getLinkManGroupID());

            } catch (CancellationException e) {
                error = e;
                e.printStackTrace();
            } catch (ContactException e) {
                error = e;
                e.printStackTrace();
            } catch (IOException e) {
            	error = e;
                e.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            
        	// Unregisters from taskHost and hides the progress dialog before reporting, whatever
        	// the outcome.
        	this.taskHost.remove(this);
            
            initTimeFormat();
            
            if (error != null || !result) {
                
            	String msg = MailContactGroupActivity.this.context.getResources().getString(StringRes.delete_group_failed);
                
            	CommonUtils.showShortToast(MailContactGroupActivity.this, msg);
     
            } else {
                
            	// Turned off before the broadcast below, which this activity's own receiver also
            	// gets, so the list it has just updated is not reloaded. The captured group object
            	// is then removed from the shared list.
            	MailContactGroupActivity.this.reloadOnBroadcast = false;
            	
            	String msg=context.getResources().getString(StringRes.delete_group_success);
                
                CommonUtils.showShortToast(MailContactGroupActivity.this, msg);
                MailContactGroupActivity.this.groups.remove(group);
                MailContactGroupActivity.this.groupAdapter.notifyDataSetChanged();
                
                //向联系人界面发送更新广播
                Intent intent = new Intent("com.contact.modify");
                
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                
            }
            super.onPostExecute(result);
        }
    }

    /**
     * 重命名分组任务的要求
     */
    class RenameGroupTask extends
            AutoCancelTask<Void, Void, Void> {

        /**
         * Set when updateContactGroup throws; onPostExecute uses it to choose between success and
         * the two failure paths.
         */
        private Exception error = null;
        private CancelRegistry taskHost;
        private ContactGroup group;
        private String newName;
        /**
         * Read in the constructor, before renameGroup gives the group its new name, so it holds
         * the name to restore on failure.
         */
        private String oldName;
        
        public RenameGroupTask(CancelRegistry taskHost, ContactGroup group,String newName) {
            super(taskHost);
            this.taskHost = taskHost;
            this.taskHost.add(this);
            this.group = group;
            this.newName = newName;
            this.oldName = group.getLinkManGroupName();
        }

        @Override
        protected void onPreExecute() {
            
        	showProgressDialog(context.getResources().getString(StringRes.loading));
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
           
        	try {
                if (contactGroupManager == null) {
                    contactGroupManager = new ContactManager(MailContactGroupActivity.this,
                            account);
                }
                
                // Sends a new ContactGroup with the same id and count but the new name, and leaves
                // the shown object untouched here.
                ContactGroup updatedGroup=new ContactGroup(group.getLinkManGroupID(), newName, group.getLinkManCount());
                
                contactGroupManager.updateContactGroup(updatedGroup);
                
            } catch (CancellationException e) {
                error = e;
                
                e.printStackTrace();
                
            } catch (ContactException e) {
            	error = e;
                e.printStackTrace();
            } catch (IOException e) {
                error = e;
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            this.taskHost.remove(this);
            
            initTimeFormat();
            
            if (error == null) {
            	
            	// As in DeleteGroupTask, this keeps the broadcast below from reloading the list
            	// that was just updated.
            	MailContactGroupActivity.this.reloadOnBroadcast = false;
            	
            	//分组排序
            	if (groups != null) {
            		// Only the non-fixed groups are sorted; fixed rows keep their positions, and
            		// the sorted groups are written back into the other slots in order. For [-1
            		// "A", 5 "Zed", 2147483646 "B", 7 "Alpha"], the sorted [Alpha, Zed] fill slots
            		// 1 and 3, giving [-1, Alpha, 2147483646, Zed]. renameGroup has already set
            		// the new name, so the group sorts under it.
            		List<ContactGroup> namedGroups = new ArrayList<ContactGroup>();
            		for (ContactGroup g : groups) {
            			if (!isFixedGroup(g)) {
            				namedGroups.add(g);
            			}
            		}
            		Collections.sort(namedGroups, new Comparator<ContactGroup>() {//比较
						@Override
						public int compare(ContactGroup lhs, ContactGroup rhs) {
							
							int result = 0;
							
	                    	if (lhs.getLinkManGroupID() == -1L||
	                    		lhs.getLinkManGroupID() == 2147483646L||
	                    		lhs.getLinkManGroupID() == 2147483645L||
	                    		rhs.getLinkManGroupID() == -1L||
	                    		rhs.getLinkManGroupID() == 2147483646L||
	                    		rhs.getLinkManGroupID() == 2147483645L) {
	                    		
	                    		
	                        } else {
	                            
	                        	if (lhs.getLinkManGroupID() == 2147483644L) {
	                                return 1;
	                            }
	                            if (rhs.getLinkManGroupID() == 2147483644L) {
	                                return -1;
	                            }
	                            
	                            // An English Collator compares letters before case, so "apple"
	                            // comes before "Banana", unlike String.compareTo. Equal names
	                            // compare as 0, and a group with id 2147483644 sorts after all the
	                            // others.
	                            Collator collator=Collator.getInstance(Locale.ENGLISH);
	                            
	                            if (collator.compare(lhs.getLinkManGroupName(),
	                            	rhs.getLinkManGroupName()) < 0) {
	                                return -1;
	                            }
	                            if (collator.compare(lhs.getLinkManGroupName(),
	                            		rhs.getLinkManGroupName()) > 0) {
	                                return 1;
	                            }
	                        }
	                        return result;
						}
					});
            		// next walks namedGroups in step with the non-fixed slots. The two counts are
            		// equal because both come from isFixedGroup applied to the same list.
            		int next = 0;
            		for (int i = 0; i < groups.size(); i++) {
            			if (!isFixedGroup(groups.get(i))) {
            				groups.set(i, namedGroups.get(next++));
            			}
            		}
            	}
            	
            	String msg=context.getResources().getString(StringRes.rename_group_success);
            
            	CommonUtils.showShortToast(MailContactGroupActivity.this, msg);
                
                group.setLinkManGroupName(newName);
                
                //更新页面显示
                MailContactGroupActivity.this.groupAdapter.notifyDataSetChanged();
                
                Intent intent =new Intent("com.contact.modify");
              
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
           
            } else {
                
            	// Pattern.matches is static, so this tests the whole error message against the
            	// regex: any message that contains "the group dose not exist" anywhere takes this
            	// branch.
            	Pattern pattern = Pattern.compile("(.*)(the group dose not exist)(.*)");
            	//如果重命名的分组在服务器不存在，则从本地删除
                if (error.getMessage() != null && pattern.matches(pattern.toString(), error.getMessage())) {
                    
                	String msg=context.getResources().getString(StringRes.group_not_exist);
                    
                    CommonUtils.showLongToast(MailContactGroupActivity.this, msg);
                 
                    // When the server reports the group missing, it is dropped from the shared
                    // list and from the local contact database for this account's address, and the
                    // change is broadcast.
                    groups.remove(group);
                    
                    new MailContactDatabase(getApplicationContext(), account.getEmail()).deleteContactGroup(group.getLinkManGroupID());
                    
                    MailContactGroupActivity.this.groupAdapter.notifyDataSetChanged();
                    
                    Intent intent =new Intent("com.contact.modify");
                    
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                
                } else {
                    // Any other failure puts back the name stored at construction, undoing the
                    // change that renameGroup showed.
                    group.setLinkManGroupName(oldName);
                    MailContactGroupActivity.this.groupAdapter.notifyDataSetChanged();
                    
                    String msg=context.getResources().getString(StringRes.rename_group_failed);
                
                    CommonUtils.showShortToast(MailContactGroupActivity.this, msg);
                }
            }
            
            super.onPostExecute(result);
        }
    }

    

}
