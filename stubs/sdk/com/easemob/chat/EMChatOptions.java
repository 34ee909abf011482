// Stand-in for the Easemob IM SDK 2.x (no registry serves it); in-process, only the members the app calls.
package com.easemob.chat;

/** Chat settings. messagesLoaded: how many newest messages a conversation loads when opened. */
public class EMChatOptions {
    /**
     * Only stored here and never read, whereas the SDK acts on these when invitations and new
     * messages arrive.
     */
    private boolean acceptInvitationAlways, notificationEnable = true, noticeBySound = true, noticedByVibrate = true;
    private boolean useSpeaker = true;
    boolean deleteMessagesAsExitGroup = true;
    int messagesLoaded = 20;

    public void setAcceptInvitationAlways(boolean value) {
        acceptInvitationAlways = value;
    }

    public void setNotificationEnable(boolean value) {
        notificationEnable = value;
    }

    public void setNoticeBySound(boolean value) {
        noticeBySound = value;
    }

    public void setNoticedByVibrate(boolean value) {
        noticedByVibrate = value;
    }

    public void setUseSpeaker(boolean value) {
        useSpeaker = value;
    }

    public boolean getUseSpeaker() {
        return useSpeaker;
    }

    public void setDeleteMessagesAsExitGroup(boolean value) {
        deleteMessagesAsExitGroup = value;
    }

    public void setNumberOfMessagesLoaded(int count) {
        messagesLoaded = count;
    }
}
