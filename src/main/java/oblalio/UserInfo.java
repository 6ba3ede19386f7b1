package oblalio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Stores the user information.
 * 
 * Currently the user information is a single record consisting of two
 * doubles: the person's weight and the person's height.
 * 
 */
public final class UserInfo {
    /**
     * Kept in kilograms, rounded to hundredths, whichever unit was used to set it.
     */
    private double weight;
    /**
     * Kept in centimetres, rounded to hundredths.
     */
    private double height;
    private RecordStore db;

    /**
     * Constructor
     * 
     * Gets the initial default weight and height or retrieves an existing
     * weight and height from the memory store
     * 
     * 
     */
    UserInfo() {
        try {
            db = RecordStore.openRecordStore("dbUserInfo", true);

            if (db.getNumRecords() == 0) {
                // First run stores 0 for both values. The store is closed before save because save
                // opens it again itself.
                this.setWeight(0.0);
                this.setHeight(0.0);
                db.closeRecordStore();
                save();
                return;
            }
            else {
                RecordEnumeration re = db.enumerateRecords(null, null, true);
                re.reset();
                // Only the first record is read. Its layout is weight then height, as written by
                // save.
                byte[] data = re.nextRecord();
                re.destroy();

                ByteArrayInputStream baStream = new ByteArrayInputStream(data);
                DataInputStream diStream = new DataInputStream(baStream);

                try {
                    weight = diStream.readDouble();
                    height = diStream.readDouble();
                    diStream.close();
                    baStream.close();
                }
                catch(IOException e) {
                    // There was a problem getting the info
                    e.printStackTrace();
                }
            }
            db.closeRecordStore();
        }
        catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Specifies the users current weight in kilograms.
     * 
     * @param weight Users current weight in kilograms, rounded to hundredths.
     */
    public final void setWeight(final double weight) {
        this.weight = round(weight);
    }

    /**
     * Returns the users weight in kilograms
     * 
     * @return The users current weight in kilograms, rounded to hundredths.
     */
    public final double getWeight() {
        return round(this.weight);
    }

    /**
     * Specifies the users current weight in pounds.
     * 
     * @param weight The users weight in pounds.
     */
    public final void setWeightLb(final double weight) {
        // 2.20462291469134 pounds per kilogram. For example, 154.32 lb gives 69.9988, which rounds
        // to 70.0 kg.
        this.weight = round(weight / 2.20462291469134);
    }

    /**
     * Returns the users weight in pounds
     * 
     * @return The users current weight in pounds, rounded to hundredths.
     */
    public final double getWeightLb() {
        // For example, 70 kg gives 154.3236, returned as 154.32 lb.
        return round(this.weight * 2.20462291469134);
    }

    /**
     * Specifies the users current height in centimeters.
     * 
     * @param height The users height in centimeters.
     */
    public final void setHeight(final double height) {
        this.height = round(height);
    }

    /**
     * Returns the users height in centimeters
     * 
     * @return Users height in centimeters
     */
    public final double getHeight() {
        return round(this.height);
    }

    /**
     * Specifies the users current height in inches.
     * 
     * @param height The users height in inches.
     */

    public final void setHeightIn(final double height) {
        // For example, 70 in gives 177.8 cm.
        this.height = round(height * 2.54);
    }

    /**
     * Returns the users height in inches
     * 
     * @return Users height in inches
     */
    public final double getHeightIn() {
        // For example, 177.8 cm gives 70.0 in.
        return round(this.height / 2.54);
    }

    /**
     * Saves the current configuration preferences (weight and height) to ensure
     * updated values are sent to the memory store.
     * 
     */
    public final void save() {
        try {
            db = RecordStore.openRecordStore("dbUserInfo", true);

            ByteArrayOutputStream baStream = new ByteArrayOutputStream();
            DataOutputStream doStream = new DataOutputStream(baStream);

            // Field order must match the constructor's reads: weight, then height.
            doStream.writeDouble(this.weight);
            doStream.writeDouble(this.height);
            doStream.flush();
            byte[] dataToWrite = baStream.toByteArray();
            baStream.reset();

            baStream.close();
            doStream.close();

            if (db.getNumRecords() == 0) {
                // No records - add a new one
                db.addRecord(dataToWrite, 0, dataToWrite.length);
                db.closeRecordStore();
            }
            else {
                RecordEnumeration re = db.enumerateRecords(null, null, true);
                re.reset();
                int index = re.nextRecordId();
                re.destroy();
                // Replaces the first record instead of adding another, so the store keeps a single
                // record.
                db.setRecord(index, dataToWrite, 0, dataToWrite.length);
                db.closeRecordStore();
            }

        }
        catch(IOException e) {
            e.printStackTrace();
        }
        catch (RecordStoreException e) {
            e.printStackTrace();
        }

    }

    /**
     * Rounds number off to the nearest hundredth
     * 
     * @param inValue Value to be rounded
     * @return Value rounded to the nearest hundredth
     */
    private static double round(final double inValue) {
        // Rounds half up to two decimals: 72.346 becomes 72.35 and -1.234 becomes -1.23.
        return ((long) Math.floor(inValue * 100 + 0.5)) / 100.0;
    }
}
