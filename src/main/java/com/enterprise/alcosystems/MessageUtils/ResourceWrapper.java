/*
 * Holds an Android string resource id and resolves it to text only when a Resources object is
 * passed in.
 */
package com.enterprise.alcosystems.MessageUtils;

import android.content.res.Resources;

public class ResourceWrapper {
    private final int mKey;

    public ResourceWrapper(int key) {
        mKey = key;
    }

    public int getKey() {
        return mKey;
    }

    public String getResourceValue(Resources resources) {
        return resources.getString(mKey);
    }
}
