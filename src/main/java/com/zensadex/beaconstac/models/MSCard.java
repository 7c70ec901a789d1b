/*
 * Holds one content card: its id, title, body, organization, type, JSON meta, two timestamps, a
 * list of MSMedia items and an untyped tag list. A card comes either from API values through the
 * field constructor or from a Parcel written by writeToParcel, and those two methods must keep the
 * same field order. The tag list is not written to the Parcel, so a card read back from one has
 * null tags.
 */
package com.zensadex.beaconstac.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.zensadex.beaconstac.core.MSConstants;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MSCard extends ModelBase implements Parcelable {

    /**
     * Card kinds, each tied to the integer code used when the type is written to and read from a
     * Parcel.
     */
    public enum MSCardType {
        MSCardTypeNone(0),
        MSCardTypeSummary(1),
        MSCardTypePhoto(2),
        MSCardTypeMedia(3),
        MSCardTypePage(4);

        private int value;

        MSCardType(int val) {
            value = val;
        }

        /**
         * Searches the constants one by one for a matching code and returns null for a code no
         * constant carries, such as the -1 that writeToParcel stores for a null type.
         */
        public static MSCardType getMSCardType(int val) {
            MSCardType[] vals = MSCardType.values();
            for (MSCardType type : vals) {
                if (type.value == val) {
                    return type;
                }
            }
            return null;
        }
    }

    private int cardID;
    private String title;
    private String body;
    private int organizationId;
    private MSCardType type;
    private JSONObject cardMeta;
    private Date created;
    private Date modified;
    /**
     * Starts as an empty list, so the Parcel constructor can fill it in place and getMediaArray
     * returns an empty list until setMediaArray replaces it.
     */
    private ArrayList<MSMedia> mediaArray = new ArrayList<MSMedia>();
    /**
     * Raw list with no element type; it is not parcelled.
     */
    private ArrayList tags;

    /**
     * type goes through getMSCardType, so an unknown code leaves it null; the media list stays
     * empty and tags null until their setters are called.
     */
    public MSCard(int id, String title, String body, int organizationId, int type, JSONObject meta, Date created, Date modified) {
        cardID = id;
        this.title = title;
        this.body = body;
        this.organizationId = organizationId;
        this.type = MSCardType.getMSCardType(type);
        cardMeta = meta;
        this.created = created;
        this.modified = modified;
    }

    public int getCardID() {
        return cardID;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public int getOrganizationId() {
        return organizationId;
    }

    public MSCardType getType() {
        return type;
    }

    public ArrayList<MSMedia> getMediaArray() {
        return mediaArray;
    }

    public void setMediaArray(ArrayList<MSMedia> mediaArray) {
        this.mediaArray = mediaArray;
    }

    public JSONObject getCardMeta() {
        return cardMeta;
    }

    public Date getCreated() {
        return created;
    }

    public Date getModified() {
        return modified;
    }

    public ArrayList getTags() {
        return tags;
    }

    public void setTags(ArrayList tags) {
        this.tags = tags;
    }

    // PARCELABLE IMPLEMENTATION

    public static final Creator<MSCard> CREATOR = new Creator<MSCard>() {
        public MSCard createFromParcel(Parcel p) {
            return new MSCard(p);
        }

        public MSCard[] newArray(int size) {
            return new MSCard[size];
        }
    };

    /**
     * Reads the fields in the order writeToParcel writes them; a meta or date string that fails to
     * parse is logged and that field stays null.
     */
    public MSCard(Parcel p) {
        cardID = p.readInt();
        title = p.readString();
        body =  p.readString();
        organizationId = p.readInt();
        type = MSCardType.getMSCardType(p.readInt());
        try {
            cardMeta = new JSONObject(p.readString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            created = MSConstants.apiDateFormat.parse(p.readString());
            modified = MSConstants.apiDateFormat.parse(p.readString());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Fills the list created by the field initializer, rebuilding each item with
        // MSMedia.CREATOR from what writeTypedList wrote.
        p.readTypedList(mediaArray, MSMedia.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(cardID);
        dest.writeString(title);
        dest.writeString(body);
        dest.writeInt(organizationId);
        // The type is stored as its integer value and restored with getMSCardType; an unknown
        // (null) type is stored as -1, which no constant carries.
        dest.writeInt(type == null ? -1 : type.value);
        // meta is written as JSON text and both dates in apiDateFormat, which is the form the
        // Parcel constructor parses back.
        dest.writeString(cardMeta.toString());
        dest.writeString(MSConstants.apiDateFormat.format(created));
        dest.writeString(MSConstants.apiDateFormat.format(modified));
        dest.writeTypedList(mediaArray);
    }
}
