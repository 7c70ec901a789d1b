/*
 * Holds one media file's id, name, URL, owning organization, content type and creation and change
 * dates, and carries them across a Parcel. writeToParcel turns the URL and both dates into text,
 * the dates through MSConstants.apiDateFormat, and the Parcel constructor turns that text back
 * into objects. Both sides must keep the same field order and the same date format.
 */
package com.zensadex.beaconstac.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.zensadex.beaconstac.core.MSConstants;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.Date;

/**
 * A media file (image, video, ...) attached to a card. It travels inside an MSCard through a
 * Parcel.
 */
public class MSMedia extends ModelBase implements Parcelable {
    private int mediaID;
    private String name;
    private URL url;
    private int organizationId;
    private String contentType;
    private Date created;
    private Date modified;

    public MSMedia(int id, String name, URL url, int organizationId, String contentType, Date created, Date modified) {
        mediaID = id;
        this.name = name;
        this.url = url;
        this.organizationId = organizationId;
        this.contentType = contentType;
        this.created = created;
        this.modified = modified;
    }

    public URL getUrl() {
        return url;
    }

    public String getContentType() {
        return contentType;
    }

    // PARCELABLE IMPLEMENTATION

    public static final Creator<MSMedia> CREATOR = new Creator<MSMedia>() {
        // Parcel calls this to rebuild each MSMedia written by writeToParcel; newArray only sizes
        // arrays for typed array reads.
        public MSMedia createFromParcel(Parcel p) {
            return new MSMedia(p);
        }

        public MSMedia[] newArray(int size) {
            return new MSMedia[size];
        }
    };

    /**
     * Reads in the same order as writeToParcel. The URL and dates travel as text; one that does
     * not parse is left null without shifting the later reads.
     */
    public MSMedia(Parcel p) {
        mediaID = p.readInt();
        name = p.readString();
        String urlText = p.readString();
        organizationId = p.readInt();
        contentType = p.readString();
        String createdText = p.readString();
        String modifiedText = p.readString();
        try {
            url = new URL(urlText);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        try {
            // Both dates share one try, so when created fails to parse, modified is not attempted
            // and both stay null.
            created = MSConstants.apiDateFormat.parse(createdText);
            modified = MSConstants.apiDateFormat.parse(modifiedText);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        // 0 because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mediaID);
        dest.writeString(name);
        // url, created and modified must be non-null here, since each is turned into text before
        // it is written.
        dest.writeString(url.toString());
        dest.writeInt(organizationId);
        dest.writeString(contentType);
        dest.writeString(MSConstants.apiDateFormat.format(created));
        dest.writeString(MSConstants.apiDateFormat.format(modified));
    }
}
