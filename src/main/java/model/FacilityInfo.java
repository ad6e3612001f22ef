/*
 * Plain holder for one facility's fields, filled through setters; of these, only name and address
 * are read back through getters.
 */
package model;

/**
 * One shelter or facility of the offline search (a row of ML501).
 */
public class FacilityInfo {

    private String addressCode;
    private String name;
    private String address;
    private String tel;
    /**
     * Coordinates are kept as strings and never parsed here.
     */
    private String longitude;
    private String latitude;

    public void setAddressCode(String addressCode) {
        this.addressCode = addressCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }
}
