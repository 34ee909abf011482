// Stand-in for the Easemob IM SDK 2.x (no registry serves it); in-process, only the members the app calls.
package com.easemob.chat;

import android.os.Parcel;

import java.io.File;

/**
 * No thumbnail is kept here, unlike the SDK's image body.
 */
public class ImageMessageBody extends FileMessageBody {
    public ImageMessageBody(File image) {
        super(image.getAbsolutePath());
    }

    private ImageMessageBody(Parcel in) {
        super(in);
    }

    public static final Creator<ImageMessageBody> CREATOR = new Creator<ImageMessageBody>() {
        public ImageMessageBody createFromParcel(Parcel in) {
            return new ImageMessageBody(in);
        }

        public ImageMessageBody[] newArray(int size) {
            return new ImageMessageBody[size];
        }
    };
}
