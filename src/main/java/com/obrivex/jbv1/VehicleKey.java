package com.obrivex.jbv1;

/**
 * The decoded identity of a vehicle: VIN with model year, make, model and body class.
 */
public class VehicleKey {
    final String vin;
    final String year;
    final String make;
    final String model;
    final String bodyClass;

    public VehicleKey(String vin, String year, String make, String model, String bodyClass) {
        this.vin = vin;
        this.year = year;
        this.make = make;
        this.model = model;
        this.bodyClass = bodyClass;
    }
}
