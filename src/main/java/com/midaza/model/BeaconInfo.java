/*
 * Describes one beacon: its uuid, major and minor identity, its position and floor on a map, and
 * record fields such as user, shelf, upload flag and state. It can be sent through Android
 * Parcels, and writeToParcel and the Parcel constructor must handle the same fields in the same
 * order and types. Equality and hashing use only uuid, major and minor.
 */
package com.midaza.model;

import android.os.Parcel;
import android.os.Parcelable;

public class BeaconInfo implements Parcelable {
    public String uuid;
    public String BdId;
    public String dotId;
    public String userId;
    public String paiMain;
    public String shelfCode;
    public String shelfEslid;
    public String poiId;
    public int minor;
    public int major;
    public int rssi;
    public int state = 2;
    public boolean uploadSuccess = false;
    public double locationX, locationY;

    public String floorId;
    public String floorName;
    public String mapId;


    public BeaconInfo() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a field added to one method at
     * a different position would shift every later read and yield wrong values.
     */
    protected BeaconInfo(Parcel in) {
        mapId = in.readString();
        uuid = in.readString();
        minor = in.readInt();
        major = in.readInt();
        locationX = in.readDouble();
        locationY = in.readDouble();
        floorId = in.readString();
        floorName = in.readString();
        rssi = in.readInt();
        // The boolean travels as a byte; any nonzero byte reads back as true.
        uploadSuccess = in.readByte() != 0;
        userId = in.readString();
        dotId = in.readString();
        BdId = in.readString();
        state = in.readInt();
        paiMain = in.readString();
        shelfCode = in.readString();
        shelfEslid = in.readString();
        poiId = in.readString();
    }

    /**
     * The Parcelable framework uses this creator to rebuild instances; newArray returns an array
     * whose slots are all null.
     */
    public static final Creator<BeaconInfo> CREATOR = new Creator<BeaconInfo>() {
        @Override
        public BeaconInfo createFromParcel(Parcel in) {
            return new BeaconInfo(in);
        }

        @Override
        public BeaconInfo[] newArray(int size) {
            return new BeaconInfo[size];
        }
    };

    @Override
    public boolean equals(Object obj) {
        // Two uuids match when both are null or equal; position, floor, upload flag and every
        // other field are ignored, so the same beacon at two locations compares equal.
        return (obj instanceof BeaconInfo) && (uuid == null ? ((BeaconInfo) obj).uuid == null : uuid.equals(((BeaconInfo) obj).uuid)) && major == ((BeaconInfo) obj).major && minor == ((BeaconInfo) obj).minor;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mapId);
        dest.writeString(uuid);
        dest.writeInt(minor);
        dest.writeInt(major);
        dest.writeDouble(locationX);
        dest.writeDouble(locationY);
        dest.writeString(floorId);
        dest.writeString(floorName);
        dest.writeInt(rssi);
        dest.writeByte((byte) (uploadSuccess ? 1 : 0));
        dest.writeString(userId);
        dest.writeString(dotId);
        dest.writeString(BdId);
        dest.writeInt(state);
        dest.writeString(paiMain);
        dest.writeString(shelfCode);
        dest.writeString(shelfEslid);
        dest.writeString(poiId);
    }

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier chain over the fields that equals compares.
        int result = uuid != null ? uuid.hashCode() : 0;
        // Example: with a null uuid, minor 5 and major 3 the hash is 31 * 0 + 5 = 5, then 31 * 5 +
        // 3 = 158.
        result = 31 * result + minor;
        result = 31 * result + major;
        return result;
    }
}
