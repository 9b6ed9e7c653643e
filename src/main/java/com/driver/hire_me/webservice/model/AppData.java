/*
 * Keeps one process-wide AppData that is restored from a serialized file on first access and
 * written back whole by saveData. setDriver and the clear methods persist immediately, while
 * setTripModel and setTripMaster only change memory. The trip is also mirrored as Gson JSON in
 * Pref under "trip_response". Bulder reads the current driver from the same singleton to build
 * request parameters. Any Context passed to getInstance is kept for later Pref and file access.
 */
package com.driver.hire_me.webservice.model;

import android.content.Context;

import com.driver.hire_me.app.Pref;
import com.driver.hire_me.model.Driver;
import com.driver.hire_me.model.TripMaster;
import com.driver.hire_me.model.TripModel;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

// App-wide data holder, persisted across app restarts by serializing it to a file in the app's files directory.
public class AppData implements Serializable {


    /**
     * Static fields are never serialized, so transient changes nothing here.
     */
    private static final  transient String filename = "Saved_app_data";
    private static transient AppData instance;
    /**
     * Not written to the file, so it is re-attached on every getInstance call; a restored instance
     * has no context until then.
     */
    private transient Context context;
    private Driver driver;


    private TripModel tripModel;

    private TripMaster tripMaster;


    private AppData() {


    }


    /**
     * Tries the saved file only while no instance exists, and falls back to an empty AppData if
     * the file is missing or unreadable. Every call overwrites the stored context with the latest
     * one.
     */
    public static AppData getInstance(Context context) {

        if (instance == null) {
            instance = loadSavedInstance(context);
        }

        if (instance == null) {

            instance = new AppData();


        }


        instance.context = context;


        return instance;
    }


    /**
     * Returns null if the file is absent or deserialization fails with IOException or
     * ClassNotFoundException.
     */
    private static AppData loadSavedInstance(Context context) {

        AppData savedInstance = null;


        File file = new File(context.getFilesDir(), filename);


        if (!file.exists()) {

            return savedInstance;

        }



        try (FileInputStream fileInputStream = new FileInputStream(file);
             ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream)) {

            savedInstance = (AppData) objectInputStream.readObject();



        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();


        }

        return savedInstance;
    }






    public TripModel getTripModel() {
        return tripModel;
    }

    /**
     * Writes only the Pref JSON; the serialized file keeps the previous trip until some later
     * saveData call.
     */
    public AppData setTripModel(TripModel tripModel) {

        new Pref(context).setString("trip_response", new Gson().toJson(tripModel));
        this.tripModel = tripModel;
        return this;
    }


    public void clearTrip() {

        new Pref(context).setString("trip_response", null);

        this.tripModel = null;

        saveTripTrip();

    }



    /**
     * Unlike clearTrip, it leaves the "trip_response" Pref entry untouched.
     */
    public void clearDelivery() {


        this.tripModel = null;
        saveDelivery();
    }

    public void saveDelivery() {
        saveData();

    }


    public void saveTripTrip() {

        saveData();
    }





    /**
     * Keeps tripMaster and returns whether the rewrite succeeded.
     */
    public boolean clearData() {
        this.driver = null;
        this.tripModel = null;

        return saveData();

    }

    public Driver getDriver() {
        return driver;
    }

    public void setDriver(Driver driver) {
        this.driver = driver;
        saveData();
    }

    /**
     * Overwrites the whole file. If any non-null field is not Serializable, writeObject throws an
     * IOException and the method returns false.
     */
    public boolean saveData() {


        File file = new File(context.getFilesDir(), filename);

        boolean res;
        try (FileOutputStream fileOutputStream = new FileOutputStream(file);
             ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream)) {

            objectOutputStream.writeObject(this);
            objectOutputStream.flush();

            res = true;

        } catch (IOException e) {
            e.printStackTrace();
            {
                res = false;
            }
        }


        return res;
    }



    public TripMaster getTripMaster() {
        return tripMaster;
    }

    public AppData setTripMaster(TripMaster tripMaster) {
        this.tripMaster = tripMaster;
        return this;
    }






    /**
     * Each add method reads the singleton's driver and skips its key when no driver is stored.
     * build returns the internal map itself, which ServerApiCall then mutates with putAll.
     */
    public static class Bulder implements Serializable {


        private Context context;

        private HashMap<String, String> hashMap;


        public Bulder(Context context) {
            this.context = context;

            hashMap = new HashMap<>();

        }


        public Bulder create() {


            return this;


        }


        public Bulder addApiKey() {

            if (AppData.getInstance(context).getDriver() != null) {
                hashMap.put("api_key", AppData.getInstance(context).getDriver().getApiKey());
            }


            return this;


        }

        public Bulder addDriverId() {

            if (AppData.getInstance(context).getDriver() != null) {

                hashMap.put("driver_id", AppData.getInstance(context).getDriver().getDriverId());



            }


            return this;


        }



        public HashMap<String, String> build() {

            return hashMap;
        }
    }


}
