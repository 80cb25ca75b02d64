/*
 * Supplies the ad manager's two key arrays as newly allocated fixed-length byte arrays, 33 bytes
 * for the primary key and 38 for the secondary key, on every call.
 */
package com.syrato.diary.widget;

import android.content.Context;

import app.ads.AdManager;

public class ByteTableProvider implements AdManager.KeyProvider {

    @Override
    public byte[] getSecondaryKey(Context context) {
        return new byte[38];
    }

    @Override
    public byte[] getPrimaryKey(Context context) {
        return new byte[33];
    }
}
