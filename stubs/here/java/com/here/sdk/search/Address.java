// Stand-in for the HERE SDK's Address: the parts of a place's address.
package com.here.sdk.search;

public final class Address {
    private final String street;
    private final String houseNumOrName;
    private final String district;
    private final String city;
    private final String state;
    private final String postalCode;
    private final String country;

    Address(String street, String houseNumOrName, String district, String city, String state,
            String postalCode, String country) {
        this.street = street;
        this.houseNumOrName = houseNumOrName;
        this.district = district;
        this.city = city;
        this.state = state;
        this.postalCode = postalCode;
        this.country = country;
    }

    public String getStreet() { return street; }
    public String getHouseNumOrName() { return houseNumOrName; }
    public String getDistrict() { return district; }
    public String getCity() { return city; }
    public String getState() { return state; }
    public String getPostalCode() { return postalCode; }
    public String getCountry() { return country; }

    /** One line: "street number, district, postal code city, state, country" (empty parts left out). */
    public String getAddressText() {
        // Builds the line from the stored parts; the HERE SDK returns address text that comes with
        // the search result.
        StringBuilder sb = new StringBuilder();
        append(sb, (street + " " + houseNumOrName).trim());
        append(sb, district);
        append(sb, (postalCode + " " + city).trim());
        append(sb, state);
        append(sb, country);
        return sb.toString();
    }

    private static void append(StringBuilder sb, String part) {
        if (part.isEmpty()) {
            return;
        }
        if (sb.length() > 0) {
            sb.append(", ");
        }
        sb.append(part);
    }
}
