package oblalio;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Wraps the data storage "object" and represents the
 * database layer of the application.
 * 
 *  
 */
public final class DataStore {
    
    /**
     * Null until the store opens; each method below retries the open, so a failed open in the
     * constructor is not final.
     */
    RecordStore db = null;

    /**
     * Constructor
     * 
     * Opens the record store
     * 
     */
    DataStore() {
        try {
            // The true flag creates "dbData" if it doesn't exist yet.
            this.db = RecordStore.openRecordStore("dbData", true);
        }
        catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates an enumerator for the record store, sorted chronologically
     * 
     * @return A record enumerator.
     */
    public final RecordEnumeration enumerateSorted() {
        try {
            if (this.db == null) {
                this.db = RecordStore.openRecordStore("dbData", true);
            }
            // Records come ordered by their leading timestamp. The last argument keeps the
            // enumeration tracking later store changes. Returns null when the store can't be
            // opened.
            return db.enumerateRecords(null, new TimestampComparator(), true);
        }
        catch (RecordStoreException e) {
            e.printStackTrace();
        }
        
        return null;
    }

    
    /**
     * Loads a weight entry from the record store with the same id as the
     * passed parameter
     * 
     * @param index The id of the entry to be retrieved from the record store
     * 
     * @return A weight entry, null if the record store could not be read
     */
    public final WeightEntry loadEntry(final int index) {
        try {
            if (this.db == null) {
                this.db = RecordStore.openRecordStore("dbData", true);
            }    
            
        	byte[] data;
        	// index is an RMS record ID, which starts at 1, not a position. An unknown ID throws,
        	// and the method returns null.
        	data = db.getRecord(index);        	
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            
            WeightEntry thisEntry = new WeightEntry();
            
            // A record too short to hold a long and a double still returns an entry, with its date
            // left unset.
            try {
                // Record layout: date (stored as long), then weight (stored as double)
                long tmpTimestamp = dis.readLong();
                double tmpWeight = dis.readDouble();
                dis.close();
                bais.close();

                // Set the date from the timestamp value
                Date thisDate = new Date();
                thisDate.setTime(tmpTimestamp);
                thisEntry.date = thisDate;
                
                // Set the weight
                thisEntry.setWeight(tmpWeight);
            }
            catch (IOException e) {
                // There was a problem getting the info
                e.printStackTrace();
            }
            return thisEntry;
        }
        catch (RecordStoreException e) {
            e.printStackTrace();
            return null;
        }
    }
}
