package oblalio;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordComparator;

/**
 * Provides a RecordComparator to be used when enumerating DataStore records.
 * 
 */
public final class TimestampComparator implements RecordComparator {
	private ByteArrayInputStream in;
	private DataInputStream din;
	
	private long t1;
	private long t2;
	
    /**
     * Reads the leading 8-byte timestamp of a record. A record too short to hold it compares as
     * timestamp 0.
     */
    private long readTimestamp(final byte[] data) {
		// The record starts with the date, stored as a long
		this.in = new ByteArrayInputStream(data);
	    this.din = new DataInputStream(this.in);
		long time = 0;
		
	    try {
	    	time = din.readLong();
	    	this.din.close();
	    	this.in.close();
	    	return time;
	    } catch (IOException ioe) {
	    	ioe.printStackTrace();
	    }

	    return 0;
    }
    
	/**
	 * Compare two given records
	 * @param input1 a byte array containing the first record
	 * @param input2 a byte array containing the second record
	 * @return int The comparison value. 
	 * -1 if the left record should be sorted before right record
	 * 0 if the records are equivalent, 
	 * 1 if the left record should sort after right record.
	 */
	public final int compare(final byte[] input1, final byte[] input2) {
		// Get the timestamps
		this.t1 = this.readTimestamp(input1);
		this.t2 = this.readTimestamp(input2);
		
		// The values -1, 0 and 1 match RecordComparator.PRECEDES, EQUIVALENT and FOLLOWS, so
		// records sort oldest first.
		if (this.t1 == this.t2) {
			return 0;
		} else if (this.t1 > this.t2) {
			return 1;
		} 
		return -1;
	}
}
