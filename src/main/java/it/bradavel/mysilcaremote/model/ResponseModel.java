package it.bradavel.mysilcaremote.model;

//classe rappresentante il tag response della chiamata
//per ogni chiamata a seconda dell'api i dati possono cambiare
public class ResponseModel {
    //lista dei tag della risposta della chiamata
    public String image_file;
    public String obp_file;
    public String database_file;
    public String firmware_file;
    public String image_version;
    public String firmware_version;
    public String database_version;
    public String upload;
    /**
     * False when the tag is absent, which cannot be told apart from an explicit false.
     */
    public boolean registration;
}
