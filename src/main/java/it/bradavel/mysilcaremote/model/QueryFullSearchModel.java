/*
 * Carries the criteria of one full search as a single object: brand, model, year range, region,
 * submodel, fcc, part number, button count, rw4, frequency, modulation, flip key and a
 * programmable-only switch. The constructor stores all fourteen arguments unchanged, and the
 * getters return them. No field is checked or given a default.
 */
package it.bradavel.mysilcaremote.model;

public class QueryFullSearchModel {

    public String brand;

    public String model;

    /**
     * startYear and endYear are Strings with no order check, so a start later than the end is kept
     * as given.
     */
    public String startYear;

    public String endYear;

    public String region;

    public String submodel;

    public String fcc;

    public String partnumber;

    /**
     * Kept as a String, so no numeric check happens here, and text such as "abc" is accepted.
     */
    public String numBtn;

    public String rw4;

    public String frequency;

    public String modulation;

    public String flipKey;

    /**
     * The only primitive criterion, so unlike the String fields it can never be null.
     */
    public boolean onlyProgrammable;

    /**
     * Thirteen String parameters appear in a row, so passing two of them in swapped order still
     * compiles. For example, exchanging fcc and partnumber would store each in the other's field.
     */
    public QueryFullSearchModel(String brand, String model, String startYear, String endYear, String region, String submodel, String fcc,
                                String partnumber, String numBtn, String rw4, String frequency, String modulation, String flipKey, boolean onlyProgrammable){
        this.brand=brand;
        this.model=model;
        this.startYear=startYear;
        this.endYear=endYear;
        this.region=region;
        this.submodel=submodel;
        this.fcc=fcc;
        this.partnumber=partnumber;
        this.numBtn=numBtn;
        this.rw4=rw4;
        this.frequency=frequency;
        this.modulation=modulation;
        this.flipKey=flipKey;
        this.onlyProgrammable=onlyProgrammable;
    }

    public String getBrand() {
        return brand;
    }

    public String getModel() {
        return model;
    }

    public String getStartYear() {
        return startYear;
    }

    public String getEndYear() {
        return endYear;
    }

    public String getRegion() {
        return region;
    }

    public String getSubmodel() {
        return submodel;
    }

    public String getFcc() {
        return fcc;
    }

    public String getPartnumber() {
        return partnumber;
    }

    public String getNumBtn() {
        return numBtn;
    }

    public String getRw4() {
        return rw4;
    }

    public String getFrequency() {
        return frequency;
    }

    public String getModulation() {
        return modulation;
    }

    public String getFlipKey() {
        return flipKey;
    }

    public boolean isOnlyProgrammable() {
        return onlyProgrammable;
    }
}
