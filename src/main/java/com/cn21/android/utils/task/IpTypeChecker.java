/*
 * Queries the server for the IP type through one lazily created shared instance. Each query runs
 * on its single-thread executor, so queries run one at a time in submission order. The outcome is
 * kept in the static ipTypeEnabled flag, and the reply is passed to SdkProvider.
 */
package com.cn21.android.utils.task;

import com.cyrovio.mailapp.mailapi.MailApiClient;
import com.cyrovio.mailapp.mailapi.data.IPTypeData;
import com.cn21.app.SdkProvider;
import com.fsck.k9.Account;
import app.task.BackgroundTask;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IpTypeChecker {
    
    public static boolean ipTypeEnabled = false;
    private static IpTypeChecker instance;
    
    private IpTypeChecker() {
        
    }
    
    private ExecutorService executor;
    private synchronized Executor getExecutor() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(1);
        }
        return executor;
    }
    
    public static IpTypeChecker getInstance() {
        if (instance == null) {
            instance = new IpTypeChecker();
        }
        return instance;
    }
    
    public void startQuery(Account account) {
        new IpTypeQueryTask(account).executeOnExecutor(getExecutor());
    }
    
    public class IpTypeQueryTask extends BackgroundTask<Void, Void, Void> {

        private Account account;
        
        public IpTypeQueryTask(Account account) {
            this.account = account;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The flag is reset before each query, so it stays false unless this query succeeds.
            ipTypeEnabled = false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A fixed address is used when no account is given.
            MailApiClient mailApiClient = MailApiClient.forAddress(account != null ? account.getEmail() : "test@mail.example");
            IPTypeData ipTypeData = null;
            
            try {
                ipTypeData = mailApiClient.getIpType();
                // Only code 0 with ipType 2 turns the flag on; for example, code 0 with ipType 1
                // leaves it false.
                if (ipTypeData != null && ipTypeData.code == 0 && ipTypeData.ipType == 2) {
                    ipTypeEnabled = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
                ipTypeEnabled = false;
            }
            // SdkProvider always receives an object: on failure or a null reply, a new IPTypeData
            // with default fields.
            if (ipTypeData == null) {
            	ipTypeData = new IPTypeData();
            }
            SdkProvider.get().setIpTypeData(ipTypeData);

            return null;
        }

    }
}
