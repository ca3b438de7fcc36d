/*
 * Collects the results of one permission request and routes them to onPass or onFail.
 * handleResponse is called from this package with the permission and grant arrays, splits the
 * names into granted and denied lists, and asks checkPass whether that outcome counts as passing.
 */
package com.cyrovio.mailapp.activity;

import android.content.pm.PackageManager;

import com.cyrovio.mailapp.MailEventListener;

import java.util.ArrayList;

public abstract class PermissionResultHandler implements MailEventListener {

    public abstract void onPass();

    protected boolean checkPass(ArrayList<String> acceptedPermission , ArrayList<String> deniedPermission ){
        // By default the check passes only when nothing is denied, so empty input passes.
        // Subclasses can override this to accept partial grants.
        if (deniedPermission == null || deniedPermission.isEmpty()){
            return true;
        }
        return false;
    }

    public void onFail(){

    }

    void handleResponse(String[] permission,int[] grantResult){
        // Mismatched array lengths fail without checking any entry.
        if ( permission.length != grantResult.length){
            onFail();
            return;
        }
        ArrayList<String> acceptedPermission = new ArrayList<>();
        ArrayList<String> deniedPermission = new ArrayList<>();

        for ( int i = 0 , size = permission.length ; i < size ; i++ ){
            if ( grantResult[i] == PackageManager.PERMISSION_GRANTED ){
                acceptedPermission.add(permission[i]);
            } else {
                deniedPermission.add(permission[i]);
            }
        }
        if ( checkPass(acceptedPermission,deniedPermission)){
            onPass();
        } else {
            onFail();
        }
    }
}
