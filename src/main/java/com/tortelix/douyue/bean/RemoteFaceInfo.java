/*
 * Pairs a local face picture path with its upload URL and an add flag, set together through the
 * constructor.
 */
package com.tortelix.douyue.bean;

public class RemoteFaceInfo {

    private String Path;
    private String UploadUrl;
    private boolean IsAdd;

    /**
     * The only constructor, so every instance must be given all three values; there is no
     * no-argument form.
     */
    public RemoteFaceInfo(String path, String uploadUrl, boolean isAdd) {
        Path = path;
        UploadUrl = uploadUrl;
        IsAdd = isAdd;
    }

    public String getPath() {
        return Path;
    }

    public void setPath(String path) {
        Path = path;
    }

    public String getUploadUrl() {
        return UploadUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        UploadUrl = uploadUrl;
    }

    /**
     * Getter and setter drop the Is prefix of the field but read and write it directly.
     */
    public boolean isAdd() {
        return IsAdd;
    }

    public void setAdd(boolean add) {
        IsAdd = add;
    }
}
