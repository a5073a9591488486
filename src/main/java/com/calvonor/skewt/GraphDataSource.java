/*
 * Identifies one sounding source as a weather model paired with a location, and provides its
 * display names and favourite status. Equality and Favourites.Find both compare the model and the
 * location's NOAAFormat, so two sources with different display text can still match. setFavourite
 * and isFavourite work directly on the shared Favourites.DataSources list.
 */
package com.calvonor.skewt;

class GraphDataSource {
    String WeatherModel = "Op40";
    LocationTag Airport = new LocationTag("KBDU");
    boolean TagForDeletion = false;

    String ShortName() {
        // Without a display name, the label falls back to the formatted latitude and longitude.
        if (Airport.DisplayName.isEmpty())
            return String.format("%s,%s", LocationTag.FormatLatitude(Airport.Latitude), LocationTag.FormatLongitude(Airport.Longitude));
        else
            return Airport.DisplayName;
    }

    String LongName() {
        return String.format("%s (%s)", ShortName(), WeatherModel);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof GraphDataSource) {
            GraphDataSource ds = (GraphDataSource) obj;
            return ds.WeatherModel.equals(WeatherModel) &&
                    ds.Airport.NOAAFormat.equals(Airport.NOAAFormat);
        }
        return false;
    }

    /**
     * When set and absent, adds a new entry at the front, sharing this Airport object, and returns
     * 0. When unset and present, removes the entry and returns -1. Otherwise returns Find's result
     * unchanged: the existing index or -1.
     */
    int setFavourite(boolean set) {
        //make it / unmake it a favourite
        int index = Favourites.Find(this);
        if (set) {
            if (index == -1) {
                GraphDataSource ds = new GraphDataSource();
                ds.WeatherModel = WeatherModel;
                ds.Airport = Airport;
                Favourites.DataSources.add(0, ds);
                Favourites.Dirty = true;
                return 0;
            }
        } else {
            if (index != -1) {
                Favourites.DataSources.remove(index);
                Favourites.Dirty = true;
                return -1;
            }
        }
        //NB, we can get here with index = 0
        return index;
    }

    boolean isFavourite() {
        //-1 means not found. otherwise array index
        return (Favourites.Find(this) != -1);
    }

}
