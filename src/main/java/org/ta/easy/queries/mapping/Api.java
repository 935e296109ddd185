/*
 * Api declares no members of its own and serves only as a namespace for its nested abstract
 * classes. Each provider implementation extends one of these classes and returns a complete
 * request URL as a String. Google and Visicom also declare nearby-search and incomplete-address
 * builders. The three OpenStreet variants share the same two-method shape.
 */
package org.ta.easy.queries.mapping;

import com.google.android.gms.maps.model.LatLng;

/**
 * The URL builders of each map provider. A provider class extends its nested base and returns
 * the full request URL for each lookup it supports.
 */
public abstract class Api {

    public static abstract class Google {
        public abstract String getAutocomplete(String input);

        public abstract String getGeoCode(LatLng latLng);

        public abstract String getPlaceDetails(String placeId);

        public abstract String getIncomplete(String address);

        public abstract String getNearBySearch(LatLng latLng);
    }

    public static abstract class OpenStreet {
        public abstract String getAutocomplete(String query);

        public abstract String getGeoCode(LatLng latLng);
    }

    public static abstract class OpenStreetCustom {
        public abstract String getAutocomplete(String query);

        public abstract String getGeoCode(LatLng latLng);
    }

    public static abstract class OpenStreetPersonal {
        public abstract String getAutocomplete(String query);

        public abstract String getGeoCode(LatLng latLng);
    }

    public static abstract class Visicom {
        /**
         * Unlike the other providers, Visicom takes a position along with the text for its
         * autocomplete and incomplete lookups.
         */
        public abstract String getAutocomplete(String text, LatLng latLng);

        public abstract String getGeoCode(LatLng latLng);

        public abstract String getIncomplete(String text, LatLng latLng);

        /**
         * Only Google and Visicom declare a nearby search.
         */
        public abstract String getNearBySearch(LatLng latLng);
    }

    public static abstract class Yandex {
        public abstract String getAutocomplete(String text);

        public abstract String getGeoCode(LatLng latLng);

        public abstract String getIncomplete(String address);
    }
}
