// Stand-in for the Easemob IM SDK 2.x (no registry serves it); in-process, only the members the app calls.
package com.easemob.chat;

import android.os.Parcel;

import java.io.File;

public class VoiceMessageBody extends FileMessageBody {
    private final int length;

    /** length: the clip's length in seconds. */
    public VoiceMessageBody(File voice, int length) {
        super(voice.getAbsolutePath());
        this.length = length;
    }

    private VoiceMessageBody(Parcel in) {
        super(in);
        length = in.readInt();
    }

    public int getLength() {
        return length;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(length);
    }

    public static final Creator<VoiceMessageBody> CREATOR = new Creator<VoiceMessageBody>() {
        public VoiceMessageBody createFromParcel(Parcel in) {
            return new VoiceMessageBody(in);
        }

        public VoiceMessageBody[] newArray(int size) {
            return new VoiceMessageBody[size];
        }
    };
}
