/*
 * Parcelable summary of one key entry: id, brand, model, region, frequency, button count, three
 * remote references, a file name, a count and an int marker. Two constructors differ only in that
 * marker, and the shorter one sets it to 0. writeToParcel and the Parcel constructor, reached
 * through CREATOR, move all twelve fields in one shared order.
 */
package it.bradavel.mysilcaremote.model;

import android.os.Parcel;
import android.os.Parcelable;

public class KeyModel implements Parcelable {
    public int mId;
    public String mBrand;
    public String mModel;
    public String mRegion;
    public String mFreq;
    public String mBradavelRemoteref;
    public String mIlcoRemoteref;
    public String mFilename;
    public int mCount;
    public int mUnofficial;
    public int mNumButtons;
    public String mMiniKdBradavelRemoteRef;

    /**
     * The count argument comes last here although mCount is declared before mNumButtons. Every
     * object built this way reports ismUnofficial as false.
     */
    public KeyModel(int mId, String mBrand, String mModel,
                    String mRegion, String mFreq, int mNumButtons, String mBradavelRemoteref,
                    String mIlcoRemoteref, String mFilename, String mMiniKdBradavelRemoteRef, int count) {

        this.mId = mId;
        this.mBrand = mBrand;
        this.mModel = mModel;
        this.mRegion = mRegion;
        this.mFreq = mFreq;
        this.mBradavelRemoteref = mBradavelRemoteref;
        this.mIlcoRemoteref = mIlcoRemoteref;
        this.mFilename = mFilename;
        this.mNumButtons = mNumButtons;
        this.mMiniKdBradavelRemoteRef = mMiniKdBradavelRemoteRef;
        this.mCount = count;
        this.mUnofficial=0;
    }

    /**
     * Stores unofficial with no range check, so any int is kept and written to the parcel
     * unchanged.
     */
    public KeyModel(int mId, String mBrand, String mModel,
                    String mRegion, String mFreq, int mNumButtons, String mBradavelRemoteref,
                    String mIlcoRemoteref, String mFilename, String mMiniKdBradavelRemoteRef, int count, int unofficial) {

        this.mId = mId;
        this.mBrand = mBrand;
        this.mModel = mModel;
        this.mRegion = mRegion;
        this.mFreq = mFreq;
        this.mBradavelRemoteref = mBradavelRemoteref;
        this.mIlcoRemoteref = mIlcoRemoteref;
        this.mFilename = mFilename;
        this.mNumButtons = mNumButtons;
        this.mMiniKdBradavelRemoteRef = mMiniKdBradavelRemoteRef;
        this.mCount = count;
        this.mUnofficial = unofficial;
    }

    /**
     * Order is mId, seven strings, mNumButtons, mMiniKdBradavelRemoteRef, mCount, mUnofficial. It
     * must stay identical to writeToParcel. mNumButtons comes after mFilename here, although the
     * constructors take it earlier.
     */
    public KeyModel(Parcel in) {
        mId = in.readInt();
        mBrand = in.readString();
        mModel = in.readString();
        mRegion = in.readString();
        mFreq = in.readString();
        mBradavelRemoteref = in.readString();
        mIlcoRemoteref = in.readString();
        mFilename = in.readString();
        mNumButtons = in.readInt();
        mMiniKdBradavelRemoteRef = in.readString();
        mCount = in.readInt();
        mUnofficial = in.readInt();
    }

    /**
     * Used by Android to rebuild KeyModel objects. createFromParcel goes through the Parcel
     * constructor, and newArray returns an array of nulls.
     */
    public static final Creator<KeyModel> CREATOR = new Creator<KeyModel>() {
        @Override
        public KeyModel createFromParcel(Parcel in) {
            return new KeyModel(in);
        }

        @Override
        public KeyModel[] newArray(int size) {
            return new KeyModel[size];
        }
    };

    public int getmId() {
        return mId;
    }

    public String getmBrand() {
        return mBrand;
    }

    public String getmModel() {
        return mModel;
    }

    public String getmRegion() {
        return mRegion;
    }

    public String getmFreq() {
        return mFreq;
    }

    public String getmBradavelRemoteref() {
        return mBradavelRemoteref;
    }

    public String getmIlcoRemoteref() {
        return mIlcoRemoteref;
    }


    public int getmCount() {
        return mCount;
    }

    public String getmFilename() {
        return mFilename;
    }

    public int getmNumButtons() {return mNumButtons;}

    public String getMiniKdBradavelRemoteRef() {return mMiniKdBradavelRemoteRef;}

    /**
     * Only the exact value 1 gives true. For example, 0, 2 and -1 all give false.
     */
    public boolean ismUnofficial() {
        return mUnofficial==1;
    }

    /**
     * Returns 0 because no field is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The flags argument i is ignored. If a string were added after mFilename here only, the
     * reader's readInt for mNumButtons would consume that string's slot, and every field after it
     * would be wrong.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(mId);
        parcel.writeString(mBrand);
        parcel.writeString(mModel);
        parcel.writeString(mRegion);
        parcel.writeString(mFreq);
        parcel.writeString(mBradavelRemoteref);
        parcel.writeString(mIlcoRemoteref);
        parcel.writeString(mFilename);
        parcel.writeInt(mNumButtons);
        parcel.writeString(mMiniKdBradavelRemoteRef);
        parcel.writeInt(mCount);
        parcel.writeInt(mUnofficial);
    }
}
