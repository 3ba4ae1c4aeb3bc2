/*
 * Describes one image or video for the media viewer, with its type, address, optional video cover
 * and a menu flag, and carries it between Android components as a Parcelable. writeToParcel and
 * the Parcel constructor must use the same field order (type, url, poster, showMenu), and CREATOR
 * rebuilds instances through that constructor.
 */
package com.syvonix.lib.applet.modules.mediaviewer;

import android.os.Parcel;
import android.os.Parcelable;

public class MediaViewerData implements Parcelable {
    /**
     * These are the values meant for type, but the constructors and setType accept any int without
     * checking it.
     */
    public static final int MEDIA_TYPE_IMAGE = 0x01;
    public static final int MEDIA_TYPE_VIDEO = 0X02;

    private boolean showMenu;

    public boolean isShowMenu() {
        return showMenu;
    }

    public void setShowMenu(boolean showMenu) {
        this.showMenu = showMenu;
    }

    /**
     * This constructor leaves poster null and showMenu false.
     */
    public MediaViewerData(int type, String url) {
        this.type = type;
        this.url = url;
    }

    public MediaViewerData(int type, String url, boolean showMenu) {
        this.type = type;
        this.url = url;
        this.showMenu = showMenu;
    }

    public MediaViewerData(int type, String url, String poster, boolean showMenu) {
        this.type = type;
        this.url = url;
        this.poster = poster;
        this.showMenu = showMenu;
    }

    /**
     * 需要显示的图片或者视频类型
     */
    private int type = MEDIA_TYPE_IMAGE;
    /**
     * 图片或者视频地址
     */
    private String url;
    /**
     * 视频封面
     */
    private String poster;

    public String getPoster() {
        return poster;
    }

    public void setPoster(String poster) {
        this.poster = poster;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        dest.writeString(this.url);
        dest.writeString(this.poster);
        // The flag is written as one byte, 1 for true and 0 for false, and the reader treats any
        // nonzero byte as true.
        dest.writeByte(this.showMenu ? (byte) 1 : (byte) 0);
    }

    /**
     * Fields are read in exactly the order writeToParcel wrote them, so changing one side without
     * the other shifts every later value.
     */
    protected MediaViewerData(Parcel in) {
        this.type = in.readInt();
        this.url = in.readString();
        this.poster = in.readString();
        this.showMenu = in.readByte() != 0;
    }

    public static final Parcelable.Creator<MediaViewerData> CREATOR = new Parcelable.Creator<MediaViewerData>() {
        @Override
        public MediaViewerData createFromParcel(Parcel source) {
            return new MediaViewerData(source);
        }

        @Override
        public MediaViewerData[] newArray(int size) {
            return new MediaViewerData[size];
        }
    };
}
