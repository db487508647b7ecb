/*
 * Extends the base key record and fills the inherited fields through super before setting its own
 * three strings. As a result, the base part is complete by the time the extras are assigned.
 */
package it.bradavel.mysilcaremote.model;

import java.util.ArrayList;

/**
 * Bradavel variant of the key data; adds mFlipKey, mChKey and mMiniKdRemoteRef to the base fields.
 */
public class RadiocomandoBradavel extends KeyAllDataModel{
    public String mFlipKey;
    public String mChKey;
    public String mMiniKdRemoteRef;

    /**
     * The argument order differs from the base constructor: mFlipKey comes between mRemoteRef and
     * mNote, yet mNote is still forwarded to super as the last base value. Positional calls must
     * follow this list, not the base one.
     */
    public RadiocomandoBradavel(int id_irke, String filename, String brand, String model, String region, String mStartYear,
                             String mEndYear, String mChassisCode,
                             int mNumBottonsOriginale, String mFreq, ArrayList<Integer> mButtonFunctions, String mIdTransponder, String
                                     mObpProcedure,  String mPcbType, int mNumButtonsBradavelIlco, String mRemoteRef,  String mFlipKey,
                             String mNote, String mChKey, String mMiniKdRemoteRef){
        super(id_irke, filename, brand, model, region, mStartYear, mEndYear, mChassisCode, mNumBottonsOriginale, mFreq, mButtonFunctions,
                mIdTransponder, mObpProcedure, mPcbType, mNumButtonsBradavelIlco, mRemoteRef, mNote);
        this.mFlipKey=mFlipKey;
        this.mChKey=mChKey;
        this.mMiniKdRemoteRef=mMiniKdRemoteRef;
    }

    public String getmFlipKey() {
        return mFlipKey;
    }

    public String getChKey() {
        return mChKey;
    }

    public String getMiniKdRemoteRef() {
        return mMiniKdRemoteRef;
    }

}
