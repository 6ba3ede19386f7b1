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
 * Stores the user's configuration preferences.
 * 
 * Currently just contains a single boolean field.
 */
public final class Prefs {
    /**
     * Defaults to true when no preference record exists yet.
     */
    private boolean metric;
    private RecordStore db;

    /**
     * Constructor
     * 
     * Loads data from record store into class fields
     */
    Prefs() {
        try {
            // "dbPrefs" holds a single record with one boolean and is created if missing.
            db = RecordStore.openRecordStore("dbPrefs", true);

            if (db.getNumRecords() == 0) {
                // First run: default to metric and write the record so later loads find it. save
                // opens and closes the store itself, and the close below matches the open above.
                this.metric = true;
                save();
            }
            else {
                RecordEnumeration re = db.enumerateRecords(null, null, true);
                re.reset();
                // Only the first record in enumeration order is read.
                byte[] data = re.nextRecord();
                re.destroy();

                ByteArrayInputStream baStream = new ByteArrayInputStream(data);
                DataInputStream diStream = new DataInputStream(baStream);

                try {
                    metric = diStream.readBoolean();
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
     * Sets the preference flag
     * 
     * @param metric New value of the preference flag
     */
    public final void setMetric(final boolean metric) {
        // Changes the value in memory only; call save to persist it.
        this.metric = metric;
    }

    /**
     * Returns the current value of the preference flag
     * 
     * @return True if weights are in kg and heights in cm, else false.
     */
    public final boolean isMetric() { 
        return this.metric;
    }

    /**
     * Saves the current configuration preference to ensure updated values are
     * sent to the memory store.
     * 
     */
    public final void save() {
        try {
            db = RecordStore.openRecordStore("dbPrefs", true);

            ByteArrayOutputStream baStream = new ByteArrayOutputStream();
            DataOutputStream doStream = new DataOutputStream(baStream);

            doStream.writeBoolean(this.metric);
            doStream.flush();
            // toByteArray returns a copy, so the reset below does not clear dataToWrite.
            byte[] dataToWrite = baStream.toByteArray();
            baStream.reset();

            baStream.close();
            doStream.close();

            if (db.getNumRecords() == 0) {
                // No records - add a new one
                db.addRecord(dataToWrite, 0, dataToWrite.length);
            }
            else {
                RecordEnumeration re = db.enumerateRecords(null, null, true);
                re.reset();
                // Overwrites the existing record in place instead of adding a second one.
                int index = re.nextRecordId();
                re.destroy();
                db.setRecord(index, dataToWrite, 0, dataToWrite.length);
            }

            db.closeRecordStore();
        }
        catch(IOException e) {
            e.printStackTrace();
        }
        catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }
}
