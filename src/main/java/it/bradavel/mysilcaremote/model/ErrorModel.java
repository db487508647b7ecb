package it.bradavel.mysilcaremote.model;

/**
 * classe che rappresenta l'errore di ritorno di ciascuna chiamata
 */
public class ErrorModel {
    /**
     * Message of the errors tag; stays null when no value is assigned.
     */
    public String error;
}
