/*
 * Keeps an ordered list of tracked route points as a process-wide singleton and persists it by
 * serialising the whole object to one file in the app's files directory. getInstance must be
 * called before saveData or clearData: it stores the context they use and, on first use, restores
 * the list from that file or starts empty. Adding a point changes memory only; the file is
 * rewritten only by saveData or clearData.
 */
package com.driver.hire_me.model.mapHelper.track_route;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

public class TrackRouteSaveData implements Serializable {
    /**
     * Static fields are not part of the serialised form, so only the point list reaches the file.
     */
    private static transient TrackRouteSaveData trackRouteSaveData;
    private final transient static String filename = "Saved_RouteData";
    private static transient Context context;

    /**
     * Holds Serializable AppLatLng copies in insertion order, so the last entry is the most recent
     * point.
     */
    private final Vector<AppLatLng> latLngsD = new Vector<>();

    private TrackRouteSaveData() {}

    public static TrackRouteSaveData getInstance(Context context) {
        // The context is replaced on every call, even after the instance exists, and saveData uses
        // the latest one.
        TrackRouteSaveData.context = context;
        if (trackRouteSaveData == null) {
            trackRouteSaveData = loadSavedInstance(context);
            if(trackRouteSaveData==null){
                trackRouteSaveData = new TrackRouteSaveData();
            }
        }
        return trackRouteSaveData;
    }

    private static TrackRouteSaveData loadSavedInstance(Context context) {
        File filesDir = context.getFilesDir();
        File file = new File(filesDir, filename);
        // A missing file, or any read failure caught below, yields null, and getInstance then
        // falls back to an empty instance.
        if(!file.exists()) return null;
        try (FileInputStream fis = new FileInputStream(file);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            return (TrackRouteSaveData) ois.readObject();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }


    public void addLatLongD(LatLng latLng) {
        // Null points are ignored.
        if(latLng!=null) latLngsD.add(new AppLatLng(latLng));
    }

    public ArrayList<LatLng> getAllLatLngsD() {
        // Builds fresh LatLng copies, so changing the returned list does not touch the stored
        // points.
        ArrayList<LatLng> res = new ArrayList<>();
        for (AppLatLng appLatLng : latLngsD) {
            res.add(new LatLng(appLatLng.lat,appLatLng.lng));
        }
        return res;
    }

    public LatLng getLastLatLng() {
        // Null when no point has been added.
        AppLatLng last = latLngsD.size()>0 ? latLngsD.get(latLngsD.size()-1) : null;
        return last != null ? new LatLng(last.lat, last.lng) : null;
    }

    public void clearData() {
        latLngsD.clear();
        saveData();
    }

    public void saveData() {
        File filesDir = context.getFilesDir();
        File file = new File(filesDir, filename);
        try (FileOutputStream fos = new FileOutputStream(file);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            // Writing this object serialises the point list; an IOException is printed and
            // otherwise swallowed.
            oos.writeObject(this);
            oos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
