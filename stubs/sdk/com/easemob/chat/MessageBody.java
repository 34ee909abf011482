// Stand-in for the Easemob IM SDK 2.x (no registry serves it); in-process, only the members the app calls.
package com.easemob.chat;

import android.os.Parcelable;

/** The body of an EMMessage; each kind is Parcelable with its own CREATOR. */
public abstract class MessageBody implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }
}
