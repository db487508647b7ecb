/*
 * Parcelable pair of a file name and its source string, so the two travel together between Android
 * components. writeToParcel writes filename and then source, and the Parcel constructor, called by
 * CREATOR, reads them back in that order.
 */
package it.bradavel.mysilcaremote.model;

import android.os.Parcel;
import android.os.Parcelable;

public class KdFileModel implements Parcelable {
    public String filename;
    public String source;

    public KdFileModel(String filename, String source)
    {
        this.filename=filename;
        this.source=source;
    }

    /**
     * Reads filename before source to mirror writeToParcel; swapping either side would silently
     * swap the two values.
     */
    public KdFileModel(Parcel in) {
        filename = in.readString();
        source = in.readString();
    }

    public static final Creator<KdFileModel> CREATOR = new Creator<KdFileModel>() {
        @Override
        public KdFileModel createFromParcel(Parcel in) {
            return new KdFileModel(in);
        }

        @Override
        public KdFileModel[] newArray(int size) {
            return new KdFileModel[size];
        }
    };

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(filename);
        dest.writeString(source);
    }
}
