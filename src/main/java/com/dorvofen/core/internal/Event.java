/*
 * Carries one analytics event: its endpoint, JSON body, session id, type flag and database row id.
 * It moves the event between a database row (read from a Cursor, written as ContentValues), a
 * Parcel, and the POST body that CoreService builds. Equality and hash cover all five fields, so
 * CoreService's pending-list lookups match an event only when its row id also matches.
 */
package com.dorvofen.core.internal;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Event implements Parcelable {

    public final static int TYPE_INTERNAL = 0;
    public final static int TYPE_USER_GENERATED = 1;

    /**
     * Stays -1 until setDbId, the Cursor constructor or the Parcel creator gives it a row id.
     */
    private long _id = -1;
    private String mEndpoint;
    private String mBody;
    private String mSessionId;
    protected int mEventType = TYPE_INTERNAL;

    /**
     * Constructor
     * 
     * @param endpoint
     *            destination URL for the event
     * @param jsonBody
     *            event data in JSON representation
     */
    public Event(String endpoint, String jsonBody, String sessionId) {
        // Starts from the field defaults: row id -1 and type TYPE_INTERNAL.
        this();
        if (endpoint == null) {
            throw new IllegalArgumentException("Endpoint cannot be null");
        }
        if (jsonBody == null) {
            throw new IllegalArgumentException("Body cannot be null");
        }
        if (sessionId == null) {
            throw new IllegalArgumentException("Session id cannot be null");
        }
        mEndpoint = endpoint;
        mBody = jsonBody;
        mSessionId = sessionId;
    }

    /**
     * Any eventType other than 0 or 1 is ignored; for example, passing 5 leaves the event as
     * TYPE_INTERNAL.
     */
    public Event(String endpoint, String jsonBody, String sessionId,
            int eventType) {
        this(endpoint, jsonBody, sessionId);
        if (eventType == TYPE_INTERNAL || eventType == TYPE_USER_GENERATED) {
            mEventType = eventType;
        }
    }

    private Event() {

    }

    /**
     * The column indices must match the query's column order: 0 id, 1 endpoint, 2 body, 3
     * event_type, 4 session_id.
     */
    protected Event(Cursor cursor) {
        this();
        _id = cursor.getLong(0);
        mEndpoint = cursor.getString(1);
        mBody = cursor.getString(2);
        mSessionId = cursor.getString(4);
        mEventType = cursor.getInt(3);
    }

    public void setDbId(long id) {
        _id = id;
    }

    public long getId() {
        return _id;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public String getEndpoint() {
        return mEndpoint;
    }

    public void setEndpoint(String endpoint) {
        mEndpoint = endpoint;
    }

    public String getBody() {
        return mBody;
    }

    public void setBody(String body) {
        mBody = body;
    }

    public int getEventType() {
        return mEventType;
    }

    /**
     * The row id is left out, so an insert lets the database assign it.
     */
    public final ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("body", mBody);
        values.put("endpoint", mEndpoint);
        values.put("event_type", mEventType);
        values.put("session_id", mSessionId);
        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in CREATOR, or fields arrive swapped.
        dest.writeLong(_id);
        dest.writeString(mEndpoint);
        dest.writeString(mBody);
        dest.writeString(mSessionId);
        dest.writeInt(mEventType);
    }

    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
        public Event createFromParcel(Parcel in) {
            Event e = new Event();
            e._id = in.readLong();
            e.mEndpoint = in.readString();
            e.mBody = in.readString();
            e.mSessionId = in.readString();
            e.mEventType = in.readInt();
            return e;
        }

        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    @Override
    public String toString() {
        return "Event [_id=" + _id + ", mEndpoint=" + mEndpoint + ", mBody="
                + mBody + ", mSessionId=" + mSessionId + ", mEventType="
                + mEventType + "]";
    }

    /**
     * Returns the body's "action" string when the body parses as a JSON object with that key;
     * otherwise, when the body is not JSON or has no "action" key, it returns the whole body.
     */
    public String getAction() {
        String action;
        try {
            JSONObject json = new JSONObject(mBody);
            action = json.getString("action");
        } catch (JSONException e) {
            action = mBody;
        }
        return action;
    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit row id into an int by XOR-ing its high and low halves.
        result = prime * result + (int) (_id ^ (_id >>> 32));
        result = prime * result + ((mBody == null) ? 0 : mBody.hashCode());
        result = prime * result
                + ((mEndpoint == null) ? 0 : mEndpoint.hashCode());
        result = prime * result + mEventType;
        result = prime * result
                + ((mSessionId == null) ? 0 : mSessionId.hashCode());
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Event other = (Event) obj;
        // The row id is compared too, so a copy made before setDbId is not equal to the stored
        // event.
        if (_id != other._id)
            return false;
        if (mBody == null) {
            if (other.mBody != null)
                return false;
        } else if (!mBody.equals(other.mBody))
            return false;
        if (mEndpoint == null) {
            if (other.mEndpoint != null)
                return false;
        } else if (!mEndpoint.equals(other.mEndpoint))
            return false;
        if (mEventType != other.mEventType)
            return false;
        if (mSessionId == null) {
            if (other.mSessionId != null)
                return false;
        } else if (!mSessionId.equals(other.mSessionId))
            return false;
        return true;
    }
}
