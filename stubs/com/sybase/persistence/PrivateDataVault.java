// Stand-in for SAP's data vault (com.sybase.persistence.PrivateDataVault), which no registry serves:
// named vaults of strings kept in the app's SharedPreferences, unlocked by password and salt. It
// refuses a wrong password and any read or write while locked. Nothing here is encrypted.
package com.sybase.persistence;

import android.content.Context;
import android.content.SharedPreferences;

public class PrivateDataVault {
    private static final String CHECK = "__vault_check";
    private static Context context;

    private final SharedPreferences store;
    private boolean locked = true;

    private PrivateDataVault(String name) {
        store = context.getSharedPreferences("PrivateDataVault_" + name, Context.MODE_PRIVATE);
    }

    public static void init(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    public static boolean vaultExists(String name) {
        return new PrivateDataVault(name).store.contains(CHECK);
    }

    /** Creates the vault under that password and salt and returns it unlocked. */
    public static PrivateDataVault createVault(String name, String password, String salt) {
        PrivateDataVault vault = new PrivateDataVault(name);
        vault.store.edit().clear().putString(CHECK, check(password, salt)).commit();
        vault.locked = false;
        return vault;
    }

    public static PrivateDataVault getVault(String name) {
        if (!vaultExists(name)) {
            throw new IllegalStateException("No vault " + name);
        }
        return new PrivateDataVault(name);
    }

    public static void deleteVault(String name) {
        new PrivateDataVault(name).store.edit().clear().commit();
    }

    private static String check(String password, String salt) {
        return Integer.toHexString((salt + "\u0000" + password).hashCode());
    }

    public void unlock(String password, String salt) {
        if (!check(password, salt).equals(store.getString(CHECK, null))) {
            throw new SecurityException("Wrong vault password");
        }
        locked = false;
    }

    public boolean isLocked() {
        return locked;
    }

    public void lock() {
        locked = true;
    }

    public String getString(String key) {
        if (locked) {
            throw new IllegalStateException("Vault is locked");
        }
        return store.getString(key, null);
    }

    public void setString(String key, String value) {
        if (locked) {
            throw new IllegalStateException("Vault is locked");
        }
        store.edit().putString(key, value).commit();
    }
}
