package com.obrivex.jbv1;

/**
 * A reverse-geocoded address, as the geocoder back-ends fill it; any part may be null or empty.
 */
public class AddressInfo {
    final String street;
    final String city;
    final String county;
    final String state;
    final String country;

    public AddressInfo(String street, String city, String county, String state, String country) {
        this.street = street;
        this.city = city;
        this.county = county;
        this.state = state;
        this.country = country;
    }
}
