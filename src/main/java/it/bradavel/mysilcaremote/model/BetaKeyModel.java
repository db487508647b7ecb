/*
 * Parcelable holder for one key record of thirteen strings and one int, so the record can be
 * handed between Android components inside a Parcel. The field constructor stores each argument as
 * given. writeToParcel writes the fields in a fixed order, and the Parcel constructor, reached
 * through CREATOR, reads them back in that same order. Every field is public and mutable, so the
 * getters and direct field access always see the same values.
 */
package it.bradavel.mysilcaremote.model;

import android.os.Parcel;
import android.os.Parcelable;

public class BetaKeyModel implements Parcelable {

    public String kd_no;

    public String kd_part_no;

    public String bradavel_sys_name;

    public String filename;

    public String image;

    /**
     * Kept as a String rather than a boolean, so any check on it is a text comparison done by the
     * reader.
     */
    public String online;

    public String brand;

    public String pcb_type;

    public String frequency;

    public String mod;

    public String fccid;

    public String description;

    /**
     * The only int field, so it is the one slot written with writeInt; a primitive cannot be null
     * and defaults to 0 if never set.
     */
    public int index;

    public String mini_kd_bradavel_remote_ref;

    /**
     * Parameters follow the same order as the parcel layout: twelve strings, index, then the last
     * string, which makes the three lists easy to compare side by side.
     */
    public BetaKeyModel(
            String kd_no,
            String kd_part_no,
            String bradavel_sys_name,
            String filename,
            String image,
            String online,
            String brand,
            String pcb_type,
            String frequency,
            String mod,
            String fccid,
            String description,
            int index,
            String mini_kd_bradavel_remote_ref) {
        this.kd_no = kd_no;
        this.kd_part_no = kd_part_no;
        this.bradavel_sys_name = bradavel_sys_name;
        this.filename = filename;
        this.image = image;
        this.online = online;
        this.brand = brand;
        this.pcb_type = pcb_type;
        this.frequency = frequency;
        this.mod = mod;
        this.fccid = fccid;
        this.description = description;
        this.index = index;
        this.mini_kd_bradavel_remote_ref = mini_kd_bradavel_remote_ref;
    }

    /**
     * Reads twelve strings, then the int index, then mini_kd_bradavel_remote_ref, in exactly the
     * order writeToParcel writes them. Any field added, removed or moved must change both places
     * the same way, or every later field comes back shifted.
     */
    public BetaKeyModel(Parcel in) {
        this.kd_no = in.readString();
        this.kd_part_no = in.readString();
        this.bradavel_sys_name = in.readString();
        this.filename = in.readString();
        this.image = in.readString();
        this.online = in.readString();
        this.brand = in.readString();
        this.pcb_type = in.readString();
        this.frequency = in.readString();
        this.mod = in.readString();
        this.fccid = in.readString();
        this.description = in.readString();
        this.index = in.readInt();
        this.mini_kd_bradavel_remote_ref = in.readString();
    }

    /**
     * Android locates this static field by name to rebuild instances. createFromParcel delegates
     * to the Parcel constructor, and newArray only allocates an array whose slots are all null.
     */
    public static final Creator<BetaKeyModel> CREATOR = new Creator<BetaKeyModel>() {
        @Override
        public BetaKeyModel createFromParcel(Parcel in) {
            return new BetaKeyModel(in);
        }

        @Override
        public BetaKeyModel[] newArray(int size) {
            return new BetaKeyModel[size];
        }
    };

    public String getKd_no() {
        return kd_no;
    }

    public String getKd_part_no() {
        return kd_part_no;
    }

    public String getBradavel_sys_name() {
        return bradavel_sys_name;
    }

    public String getFilename() {
        return filename;
    }

    public String getImage() {
        return image;
    }

    public String getOnline() {
        return online;
    }

    public String getBrand() {
        return brand;
    }

    public String getPcb_type() {
        return pcb_type;
    }

    public String getFrequency() {
        return frequency;
    }

    public String getMod() {
        return mod;
    }

    public String getFccid() {
        return fccid;
    }

    public String getDescription() {
        return description;
    }

    public int getIndex() {
        return index;
    }

    public String getMini_kd_bradavel_remote_ref() {
        return mini_kd_bradavel_remote_ref;
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The flags argument i is ignored. writeString accepts null, and readString on the other side
     * returns it as null, so null fields survive the round trip.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(kd_no);
        parcel.writeString(kd_part_no);
        parcel.writeString(bradavel_sys_name);
        parcel.writeString(filename);
        parcel.writeString(image);
        parcel.writeString(online);
        parcel.writeString(brand);
        parcel.writeString(pcb_type);
        parcel.writeString(frequency);
        parcel.writeString(mod);
        parcel.writeString(fccid);
        parcel.writeString(description);
        parcel.writeInt(index);
        parcel.writeString(mini_kd_bradavel_remote_ref);
    }
}
