package com.alvavia.unifivideo.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.entity.AuthenticationConstants;
import com.alvavia.unifivideo.entity.NVR;

/**
 * Lookups in the recorder accounts saved by SessionUtils.
 */
public class AccountManagerUtils {

    /**
     * The saved recorder with that uuid, or null when none is saved.
     */
    public static NVR getNVRByUuid(Context context, AccountManager accountManager, String uuid) {
        Account[] accounts = accountManager.getAccountsByType(context.getString(R.string.unifiVideoAccount));
        for (Account account : accounts) {
            if (uuid.equals(accountManager.getUserData(account, AuthenticationConstants.NVR_UUID))) {
                return NVR.generateNVRFromAccountManager(accountManager, account);
            }
        }
        return null;
    }

    private AccountManagerUtils() {
    }
}
