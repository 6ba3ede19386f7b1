package oblalio;

final class DateScale {
	private int pixelStart;
	private int pixelEnd;
	private long minTime;
	private long maxTime;

	DateScale(int pixelStart, int pixelEnd, long minTime, long maxTime) {
		// Initialize the class fields from parameter values
		this.pixelStart = pixelStart;
		this.pixelEnd = pixelEnd;
		this.minTime = minTime;
		this.maxTime = maxTime;
	}
	/**
	 * Linear map from time to pixels. For example, range 0..1000 mapped onto pixels 20..220 puts
	 * 250 at pixel 70.
	 */
	public int toPixel(double value) {
		// round to the nearest pixel
	     return (int) Math.floor(pixelStart + ((value - minTime)
	             / (maxTime - minTime)) * (pixelEnd - pixelStart) + 0.5);
	}
}
