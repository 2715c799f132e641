/*
 * Encrypts a string with the KeyStoreEnDeCryptor built on the activity's WebView and stores the
 * result under an alias in the activity's private SharedPreferences. Reading reverses this through
 * decryptData. Both public methods catch every exception: a failed save returns false and a failed
 * read returns the empty string.
 */
package com.ralbetra.x1.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralbetra.x1.BrowserActivity;

public class KeyStoreProvider {

    BrowserActivity activity;
    KeyStoreEnDeCryptor kse;

    public KeyStoreProvider(BrowserActivity activity){
        this.activity = activity;
        this.kse = new KeyStoreEnDeCryptor(activity.webView);
    }

    public boolean saveDataInKeyStore(String alias, String data){
        try {
            String encrypted = kse.encrypt(data);
            saveDataInSharedPreferences(alias, encrypted);
            return true;
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    public String getDataFromKeyStore(String alias){
        try {
            String encrypted = getDataFromSharedPreferences(alias);
            // An alias never saved reads back as null and becomes the empty string, so a caller
            // cannot tell a missing entry from a failed decrypt.
            if (encrypted == null) return "";
            return kse.decryptData(encrypted);
        } catch (Exception e){
            e.printStackTrace();
            return "";
        }
    }

    private boolean saveDataInSharedPreferences(String alias, String data){
        // getPreferences is scoped to the activity, so entries are read back only through the same
        // activity class; commit writes synchronously and reports success.
        SharedPreferences pref = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(alias, data);
        return editor.commit();
    }

    private String getDataFromSharedPreferences(String alias){
        SharedPreferences pref = activity.getPreferences(Context.MODE_PRIVATE);
        return pref.getString(alias, null);
    }

}
