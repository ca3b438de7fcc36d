/*
 * Loads stored credentials for one email address on a background thread while a loading dialog is
 * shown, then reports success or failure to a LoadListener. The constructor registers the task
 * with the hosting K9Activity's CancelRegistry, and onPostExecute removes it before the listener
 * is called. A null result, including one caused by any exception in the lookup, is reported as
 * onError.
 */
package com.cyrovio.mailapp.activity.setup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import app.task.AutoCancelTask;
import app.task.CancelRegistry;

import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.DialogUtils;
import com.cyrovio.mailapp.activity.K9Activity;
import com.cyrovio.mailapp.mailapi.GmailAuthCache;

/**
 * 账户凭证加载任务
 */
public class AccountInfoLoadTask extends AutoCancelTask<String,Void,GmailAuthCache.GmailCredentials> {

    /**
     * 账户
     */
    private String email;

    /**
     * loading处理
     */
    private Dialog progressDialog;

    /**
     * 环境信息
     */
    private Context context;

    /**
     * Registry of the host activity, kept so onPostExecute can remove this task after it finishes.
     */
    private CancelRegistry taskRegistry;

    /**
     * 加载结果监听器
     */
    private LoadListener listener;

    /**
     * The Activity must be a K9Activity, because the cast otherwise throws ClassCastException; the
     * same registry is passed to the superclass and also gets this task added.
     */
    public AccountInfoLoadTask(Activity context, String email, LoadListener listener){
        super(((K9Activity)context).getLoader());
        this.taskRegistry=((K9Activity)context).getLoader();
        taskRegistry.add(this);
        this.email=email;
        this.context=context;
        this.listener=listener;
    }

    @Override
    protected GmailAuthCache.GmailCredentials doInBackground(String ... args){
        try {
            // The varargs are ignored; the email fixed at construction is used, and any exception
            // becomes null so that onPostExecute routes it to onError.
            return  GmailAuthCache.getInstance().getCredentials(email);
        } catch (Exception e) {
            e.printStackTrace();
          return null;
        }

    }

    @Override
    protected void onCancelled() {
        if (!((Activity) context).isFinishing()){
            // progressDialog stays null when onPreExecute skipped it because the activity was
            // finishing.
            if (null!=progressDialog){
                progressDialog.dismiss();
            }
        }
        super.onCancelled();
    }

    @Override
    protected void onPreExecute() {
        if (!((Activity) context).isFinishing()) {
            progressDialog = DialogUtils.showLoadingDialog(context, context.getResources().getString(StringRes.loading));
        }
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(GmailAuthCache.GmailCredentials creds) {
        taskRegistry.remove(this);
        if (!((Activity) context).isFinishing()){
            if(null!=progressDialog){
                progressDialog.dismiss();
            }
        }
       if(null!=listener){
           // Null means the lookup found nothing or threw, and both cases end in onError.
           if(null==creds){
               listener.onError();
           } else {
               listener.onSuccess(creds);
           }
       }
        super.onPostExecute(creds);
    }

    /**
     * 凭证加载监听器，成功或失败
     */
  public  interface LoadListener{
        public void onError();
        public  void onSuccess(GmailAuthCache.GmailCredentials creds);
    }
}
