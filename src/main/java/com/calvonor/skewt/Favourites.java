/*
 * Keeps the process-wide favourites list and persists it as a JSON array in SkewT/favourites.json
 * on external storage. LoadFavourites fills the list once, guarded by Loaded. Editing code sets
 * Dirty, and SaveFavourites writes only when Dirty is set. Entries are first marked with
 * TagForDeletion and removed later by Purge; Find matches by airport NOAAFormat and weather model.
 */
package com.calvonor.skewt;

import android.content.Context;
import android.os.Environment;
import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

class Favourites {
    static ArrayList<GraphDataSource> DataSources = new ArrayList<>();
    static boolean Loaded = false;
    static boolean Dirty = false;

    /**
     * Walks from the end so that removing an element never shifts an index not yet visited; Dirty
     * is set only if something was removed.
     */
    static void Purge() {
        int i = DataSources.size() - 1;
        while (i >= 0) {
            if (DataSources.get(i).TagForDeletion) {
                DataSources.remove(i);
                Dirty = true;
            }
            i--;
        }
    }

    /**
     * Uses the same match rule as GraphDataSource.equals, and returns the first match, or -1 when
     * nothing matches or the list is empty.
     */
    static int Find(GraphDataSource ds) {
        for (int i = 0; i < DataSources.size(); i++) {
            if (DataSources.get(i).Airport.NOAAFormat.equals(ds.Airport.NOAAFormat) &&
                    DataSources.get(i).WeatherModel.equals(ds.WeatherModel))
                return i;
        }
        return -1;
    }

    static void SaveFavourites(Context context) {
        // A failed write leaves Dirty true, so a later call tries again, and the partly written
        // file is deleted.
        if (!Dirty) return;
        LOG.i("SaveFavourites");
        String fname = Environment.getExternalStorageDirectory() + "/SkewT/favourites.json";
        File file = new File(fname);

        // Each entry is stored as an object with RawInput and Model, which LoadFavourites reads
        // back to rebuild the LocationTag.
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
            writer.beginArray();
            for (GraphDataSource ds : DataSources) {
                LOG.i("Fav : " + ds.Airport.RawInput + ", " + ds.WeatherModel);
                writer.beginObject();
                writer.name("RawInput").value(ds.Airport.RawInput);
                writer.name("Model").value(ds.WeatherModel);
                writer.endObject();
            }
            writer.endArray();
            writer.close();
            Dirty = false;
        } catch (IOException e) {
            LOG.e("Save Favourites", e);
            file.delete();
        }
    }


    static void LoadFavourites(Context context) {
        // Once Loaded is true, later calls keep the in-memory list even if the file changes.
        if (Loaded) return;

        DataSources = new ArrayList<>();

        String fname = Environment.getExternalStorageDirectory() + "/SkewT/favourites.json";
        File file = new File(fname);
        try (InputStream in = new FileInputStream(file)) {
            JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
            DataSources = new ArrayList<GraphDataSource>();
            reader.beginArray();
            while (reader.hasNext()) {
                reader.beginObject();
                String RawInput = "";
                String model = "";
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    switch (name) {
                        case "RawInput":
                            RawInput = reader.nextString();
                            break;
                        case "Model":
                            model = reader.nextString();
                            break;
                        // Unknown keys are skipped so the reader stays positioned at the next
                        // name.
                        default:
                            reader.skipValue();
                            break;
                    }
                }
                reader.endObject();
                // Objects lacking either field, or having an empty one, are dropped rather than
                // loaded with defaults.
                if (!RawInput.isEmpty() && !model.isEmpty()) {
                    GraphDataSource ds = new GraphDataSource();
                    ds.WeatherModel = model;
                    ds.Airport = new LocationTag(RawInput);
                    DataSources.add(ds);
                }
            }
            reader.endArray();
            reader.close();
        } catch (IOException e) {
            // On a read error, including a missing file, the entries parsed so far are kept and
            // two are appended: a default GraphDataSource and a GFS entry at a fixed location.
            // Loaded is still set afterwards, so there is no retry.
            LOG.e("Load Favourites", e);
            GraphDataSource ds = new GraphDataSource();
            DataSources.add(ds);
            ds = new GraphDataSource();
            ds.WeatherModel = "GFS";
            ds.Airport = new LocationTag("Omarama NZ,44 29 12S,169 59 10E");
            DataSources.add(ds);
        }
        Loaded = true;
    }
}
