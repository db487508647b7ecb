/*
 * Holds the full details of one key entry: id, file name, brand, model, region, start and end
 * year, chassis code, original button count, frequency, per-button functions, transponder id,
 * procedure text, board type, a second button count, remote reference and a note. The constructor
 * assigns the fields once and each getter returns one field unchanged.
 */
package it.bradavel.mysilcaremote.model;

import java.util.ArrayList;

/**
 * Base key data shared by RadiocomandoBradavel and RadiocomandoIlco, which fill it through super. It
 * is not Parcelable.
 */
public class KeyAllDataModel {
    public int id_irke;
    public String mFilename;
    public String mBrand;
    public String mModel;
    public String mRegion;
    public String mStartYear;
    public String mEndYear;
    public String mChassisCode;
    public int mNumBottonsOriginale;
    public String mFreq;
    /**
     * The list is stored and returned by reference, so a caller that changes the list returned by
     * getButtonFunctions changes this model too; null is accepted.
     */
    public ArrayList<Integer> mButtonFunctions;
    public String mIdTransponder;
    public String mObpProcedure;
    /**
     * The constructor never sets this field, so it stays null unless code assigns the public field
     * directly, and getmObpProcedureRef then returns null.
     */
    public String mObpProcedureRef;
    public String mPcbType;
    public int mNumButtonsBradavelIlco;
    public String mRemoteRef;
    public String mNote;

    /**
     * Takes seventeen values in the order the subclasses pass through super. Many neighbouring
     * parameters are all String, so two swapped arguments still compile and land in the wrong
     * fields. For example, swapping region and mStartYear would put the year into mRegion.
     */
    public KeyAllDataModel(int id_irke, String filename, String brand, String model, String region, String mStartYear,
                           String mEndYear, String mChassisCode, int mNumBottonsOriginale,
                           String mFreq, ArrayList<Integer> mButtonFunctions, String mIdTransponder,
                           String mObpProcedure, String mPcbType, int mNumButtonsBradavelIlco,
                           String mRemoteRef, String mNote){
        this.id_irke=id_irke;
        this.mFilename=filename;
        this.mBrand=brand;
        this.mModel=model;
        this.mRegion=region;
        this.mStartYear=mStartYear;
        this.mEndYear=mEndYear;
        this.mChassisCode=mChassisCode;
        this.mFreq=mFreq;
        this.mNumBottonsOriginale=mNumBottonsOriginale;
        this.mButtonFunctions=mButtonFunctions;
        this.mIdTransponder=mIdTransponder;
        this.mObpProcedure=mObpProcedure;
        this.mPcbType=mPcbType;
        this.mNumButtonsBradavelIlco=mNumButtonsBradavelIlco;
        this.mRemoteRef=mRemoteRef;
        this.mNote=mNote;
    }

    public int getId_irke() {
        return id_irke;
    }

    public String getmFilename() {
        return mFilename;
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

    public String getmStartYear() {
        return mStartYear;
    }

    public String getmEndYear() {
        return mEndYear;
    }

    public String getmChassisCode() {
        return mChassisCode;
    }

    public String getmFreq() {
        return mFreq;
    }

    /**
     * Returns the stored list itself, not a copy, and may return null.
     */
    public ArrayList<Integer> getButtonFunctions() {
        return mButtonFunctions;
    }

    public String getIdTransponder() {
        return mIdTransponder;
    }

    public String getObpProcedure() {
        return mObpProcedure;
    }

    public String getmObpProcedureRef() {
        return mObpProcedureRef;
    }

    public String getmPcbType() {
        return mPcbType;
    }

    public String getmRemoteRef() {
        return mRemoteRef;
    }

    public String getmNote() {
        return mNote;
    }

    public int getmNumBottonsOriginale() {
        return mNumBottonsOriginale;
    }

    public int getmNumButtonsBradavelIlco() {
        return mNumButtonsBradavelIlco;
    }
}
