package oblalio;

final class ValueScale {
	private int pixelStart;
	private int pixelEnd;
	private double minValue;
	private double maxValue;

	ValueScale(int pixelStart, int pixelEnd, double minValue, double maxValue) {
		// Initialize the class fields from parameter values
		this.pixelStart = pixelStart;
		this.pixelEnd = pixelEnd;
		this.minValue = minValue;
		this.maxValue = maxValue;
	}
	public int toPixel(double value) {
		 // round to the nearest pixel
	     return (int) Math.floor(pixelStart + ((value - minValue)
	             / (maxValue - minValue)) * (pixelEnd - pixelStart) + 0.5);
	}
}
