/*
 * Extends the base key record with eleven more string fields. The constructor passes seventeen
 * base values to KeyAllDataModel, then stores the extras in declaration order. Each getter returns
 * one field unchanged.
 */
package it.bradavel.mysilcaremote.model;

import java.util.ArrayList;

public class RadiocomandoIlco extends KeyAllDataModel{
    public String ilcoRemoteWtrp;
    /**
     * Separate from bradavelFlipKey; getFlipKey returns this one.
     */
    public String flipKey;
    public String remoteMod;
    public String remoteModWrtp;
    public String modularKey;
    public String mTkoRemote;
    public String mTkoTransp;
    /**
     * Distinct from the inherited mRemoteRef; the two are filled from separate constructor
     * arguments and can differ.
     */
    public String bradavelRemoteRef;
    public String bradavelFlipKey;
    /**
     * RadiocomandoBradavel declares fields with the same names, but they are unrelated. Code that
     * holds a KeyAllDataModel must cast to read either one.
     */
    public String mChKey;
    public String mMiniKdRemoteRef;

    /**
     * Takes twenty-eight positional parameters. mNote arrives between modularKey and mTkoRemote
     * rather than at the end, but it is forwarded to super as the last base argument. Since almost
     * every parameter is a String, a misplaced argument compiles without complaint.
     */
    public RadiocomandoIlco(int id_irke, String filename, String brand, String model, String region, String mStartYear,
                            String mEndYear, String mChassisCode,
                            int mNumBottonsOriginale,String mFreq, ArrayList<Integer> mButtonFunctions, String mIdTransponder, String
                                    mObpProcedure,  String mPcbType, int mNumButtonsBradavelIlco, String mRemoteRef,  String ilcoRemoteWtrp,
                            String flipKey, String remoteMod, String remoteModWrtp, String modularKey, String mNote, String mTkoRemote,
                            String mTkoTransp, String bradavelRemoteRef, String bradavelFlipKey, String mChKey, String mMiniKdRemoteRef){
        super(id_irke, filename, brand, model, region, mStartYear, mEndYear, mChassisCode, mNumBottonsOriginale, mFreq, mButtonFunctions,
                mIdTransponder, mObpProcedure, mPcbType, mNumButtonsBradavelIlco, mRemoteRef, mNote);
        this.ilcoRemoteWtrp=ilcoRemoteWtrp;
        this.flipKey=flipKey;
        this.remoteMod=remoteMod;
        this.remoteModWrtp=remoteModWrtp;
        this.modularKey=modularKey;
        this.mTkoRemote=mTkoRemote;
        this.mTkoTransp=mTkoTransp;
        this.bradavelRemoteRef=bradavelRemoteRef;
        this.bradavelFlipKey=bradavelFlipKey;
        this.mChKey=mChKey;
        this.mMiniKdRemoteRef=mMiniKdRemoteRef;
    }

    public String getIlcoRemoteWtrp() {
        return ilcoRemoteWtrp;
    }

    public String getFlipKey() {
        return flipKey;
    }

    public String getRemoteMod() {
        return remoteMod;
    }

    public String getRemoteModWrtp() {
        return remoteModWrtp;
    }

    public String getModularKey() {
        return modularKey;
    }

    public String getmTkoRemote() {
        return mTkoRemote;
    }

    public String getmTkoTransp() {
        return mTkoTransp;
    }

    public String getBradavelRemoteRef() {
        return bradavelRemoteRef;
    }

    /**
     * Returns bradavelFlipKey, not flipKey, despite the method name.
     */
    public String getsilcaFlipKey() {
        return bradavelFlipKey;
    }

    public String getChKey() {
        return mChKey;
    }

    public String getMiniKdRemoteRef() {
        return mMiniKdRemoteRef;
    }
}
