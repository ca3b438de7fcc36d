package com.cyrovio.mailapp.service;

import com.cn21.ecloud.transfer.ECloudTransferManager;

/**
 * The cloud transfers of the current account, as the cloud fragment asks for them; the manager
 * itself is kept by TransferManagerHolder.
 */
public final class ECloudTransferService {
    private static final ECloudTransferService instance = new ECloudTransferService();

    public static ECloudTransferService getInstance() {
        return instance;
    }

    private ECloudTransferService() {
    }

    /**
     * Switches the held manager to this account's transfers (no-op for the current account).
     */
    public void setAccount(String account) {
        TransferManagerHolder.getInstance().switchAccount(account);
    }

    public ECloudTransferManager getTransferManager() {
        return TransferManagerHolder.getInstance().getTransferManager();
    }
}
