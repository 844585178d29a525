/*
 * Immutable value holder for five device details, with equals, hashCode and toString all built
 * from the same five fields, so equal devices hash alike and print the same.
 */
package app.ui2;

import androidx.annotation.NonNull;

/** Device details: manufacturer, model, Android release, API level and ABI. */
public final class Device {
    @NonNull public final String manufacturer;
    @NonNull public final String model;
    @NonNull public final String android;
    public final int api;
    @NonNull public final String abi;

    public Device(@NonNull String manufacturer,
                  @NonNull String model,
                  @NonNull String android,
                  int api,
                  @NonNull String abi) {
        this.manufacturer = manufacturer;
        this.model = model;
        this.android = android;
        this.api = api;
        this.abi = abi;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Device)) {
            return false;
        }
        Device other = (Device) o;
        // Compares every field; the strings are non-null by annotation, so equals is called on
        // them directly with no null guards.
        return manufacturer.equals(other.manufacturer)
                && model.equals(other.model)
                && android.equals(other.android)
                && api == other.api
                && abi.equals(other.abi);
    }

    @Override
    public final int hashCode() {
        // Folds the five hashes with multiplier 31 in field order, giving
        // ((((m*31+model)*31+android)*31+api)*31)+abi; Integer.hashCode(api) is api itself, so api
        // 34 adds 34 before the last multiply.
        int result = manufacturer.hashCode() * 31;
        result = (result + model.hashCode()) * 31;
        result = (result + android.hashCode()) * 31;
        result = (result + Integer.hashCode(api)) * 31;
        return abi.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "Device(manufacturer=" + manufacturer + ", model=" + model + ", android=" + android
                + ", api=" + api + ", abi=" + abi + ")";
    }
}
