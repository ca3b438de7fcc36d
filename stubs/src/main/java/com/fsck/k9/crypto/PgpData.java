// Replacement of the mail engine's PgpData, written from the app's calls: keys and texts of one encrypt or sign operation.
package com.fsck.k9.crypto;

import java.io.Serializable;

public class PgpData implements Serializable {
    private long signatureKeyId;
    private String signatureUserId;
    private long[] encryptionKeys;
    private String decryptedData, encryptedData;
    private boolean signatureSuccess, signatureUnknown;

    public long getSignatureKeyId() { return signatureKeyId; }
    public void setSignatureKeyId(long id) { signatureKeyId = id; }
    public boolean hasSignatureKey() { return signatureKeyId != 0; }
    public String getSignatureUserId() { return signatureUserId; }
    public void setSignatureUserId(String id) { signatureUserId = id; }
    public long[] getEncryptionKeys() { return encryptionKeys; }
    public void setEncryptionKeys(long[] keys) { encryptionKeys = keys; }
    public boolean hasEncryptionKeys() { return encryptionKeys != null && encryptionKeys.length > 0; }
    public String getDecryptedData() { return decryptedData; }
    public void setDecryptedData(String d) { decryptedData = d; }
    public String getEncryptedData() { return encryptedData; }
    public void setEncryptedData(String d) { encryptedData = d; }
    public boolean getSignatureSuccess() { return signatureSuccess; }
    public void setSignatureSuccess(boolean s) { signatureSuccess = s; }
    public boolean getSignatureUnknown() { return signatureUnknown; }
    public void setSignatureUnknown(boolean u) { signatureUnknown = u; }
}
