// Stand-in for the Easemob IM SDK 2.x (no registry serves it); in-process, only the members the app calls.
package com.easemob.chat;

import android.os.Parcel;

import com.easemob.EMCallBack;

/**
 * A body with a file. localUrl is the file on this device; remoteUrl is where sending put it (in process: the
 * sender's file, which the receiver's copy reads).
 */
public abstract class FileMessageBody extends MessageBody {
    String localUrl, remoteUrl;
    EMCallBack downloadCallback;

    FileMessageBody(String localUrl) {
        this.localUrl = localUrl;
    }

    FileMessageBody(Parcel in) {
        localUrl = in.readString();
        remoteUrl = in.readString();
    }

    /** Told the outcome when the attachment is fetched again (EMChatManager.asyncFetchMessage). */
    public void setDownloadCallback(EMCallBack callback) {
        downloadCallback = callback;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(localUrl);
        out.writeString(remoteUrl);
    }
}
