/*
 * Lazily created single holder for one per-account transfer manager. switchAccount opens a
 * database named after the account key plus "_tx.db", wraps it in a task DAO, and initialises a
 * new manager with a temp directory under the app root. Switching to the key already held does
 * nothing; any other key shuts the current manager down first. setContext has to be called before
 * the first switch.
 */
package com.cyrovio.mailapp.service;

import android.content.Context;

import com.cn21.ecloud.transfer.ECloudTransferManager;
import com.cn21.ecloud.transfer.permanent.TransferDatabase;
import com.cn21.ecloud.transfer.permanent.dao.TransferTaskDao;
import com.cyrovio.mailapp.AppStorage;

import java.io.File;

/**
 * ECloudTransferManager的持有者
 *
 */
public final class TransferManagerHolder {

    private static TransferManagerHolder instance;
    /**
     * Used to open the per-account database and to initialise the manager, so it must be set
     * before switchAccount.
     */
    private Context context;
    private String accountKey;
    private ECloudTransferManager transferManager;

    private TransferManagerHolder() {
    }

    /**
     * 获得TransferManagerHolder实例
     *
     * @return
     */
    public static TransferManagerHolder getInstance() {
        if (instance == null) {
            instance = new TransferManagerHolder();
        }
        return instance;
    }

    /**
     * 设置context
     *
     * @param context context
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public String getAccountKey() {
        return accountKey;
    }

    public ECloudTransferManager getTransferManager() {
        return transferManager;
    }

    /**
     * TransferManagerHolder切换账号
     *
     * @param accountKey
     */
    public void switchAccount(String accountKey) {
        // Returns early only when a non-null key equal to the current one is passed, which keeps
        // the current manager and database.
        if (this.accountKey != null && this.accountKey.equals(accountKey)) {
            return;
        }
        // 释放资源
        release();
        this.accountKey = accountKey;
        // 创建对应DB操作
        final TransferDatabase database = new TransferDatabase(this.accountKey + "_tx.db");
        database.open(context);
        // 重置manager
        transferManager = new ECloudTransferManager(new TransferTaskDao(database));
        // Temporary transfer files go to a txtemp folder under AppStorage's root directory.
        String mTxtmpDir = AppStorage.getRootDir() + File.separator + "txtemp";
        transferManager.init(context, 1, mTxtmpDir);
    }

    /**
     * TransferManagerHolder释放
     */
    public void release() {
        // After release, getTransferManager still returns the shut-down manager until the next
        // switchAccount replaces it. Clearing accountKey makes that next switch rebuild even for
        // the same key.
        if (null != transferManager) {
            transferManager.shutdown();
        }
        accountKey = null;
    }
}
