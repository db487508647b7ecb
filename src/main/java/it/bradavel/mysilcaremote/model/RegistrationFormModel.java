/*
 * Holder of the registration form. The constructor fills it once from RegistrationActivity's
 * fields, and getters are the only way to read it; nothing changes the fields afterwards.
 */
package it.bradavel.mysilcaremote.model;

public class RegistrationFormModel {
    private String name;
    private String surname;
    private String email;
    private String company;
    private String address;
    private String country;
    private String city;
    private String serialNumber;
    /**
     * Boxed, so it can be null. RegistrationActivity passes the checkbox state, which autoboxes to
     * a non-null value.
     */
    private Boolean privacy;

    /**
     * Parameter order matters: every parameter but privacy is a String, so swapping two of them
     * still compiles.
     */
    public RegistrationFormModel(String name, String surname, String email, String company, String address,
                                 String country, String city, String serialNumber, Boolean privacy) {
        this.name = name;
        this.surname = surname;
        this.email = email;
        this.company = company;
        this.address = address;
        this.country = country;
        this.city = city;
        this.serialNumber = serialNumber;
        this.privacy = privacy;
    }

    public String getName() {
        return name;
    }

    public String getSurname() {
        return surname;
    }

    public String getEmail() {
        return email;
    }

    public String getCompany() {
        return company;
    }

    public String getAddress() {
        return address;
    }

    public String getCountry() {
        return country;
    }

    public String getCity() {
        return city;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public Boolean getPrivacy() {
        return privacy;
    }
}
