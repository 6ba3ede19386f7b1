package oblalio;

import java.util.Date;

/**
 * 
 * Value class that stores an weight and associate entry date. The weight
 * entry is stored as kilograms. 
 * 
 * 
 */
public final class WeightEntry {
	/**
	 * Package visible so DataStore sets it directly; there is no setter.
	 */
	Date date;
	private double weight;

	/** 
	 * Gets the weight as kilograms
	 * 
	 * @return The weight (in kilograms).
	 */
	public final double getWeight() {
		// Stored weight is kg
		return round(this.weight);
	}

	/**
	 * Sets the weight as kilograms
	 * 
	 * @param kgWeight The weight (in kilograms).
	 */
	public final void setWeight(final double kgWeight) {
		// Stored rounded to hundredths of a kilogram. For example, setWeightLb(150) stores 68.04
		// kg, which reads back as 150.0 lb.
		this.weight = round(kgWeight);
	}

	/**
	 * Gets the weight as pounds
	 * 
	 * @return The weight (in pounds).
	 */
	public final double getWeightLb() {
		// convert from kg to lb and round off
		return round(this.weight * 2.20462291469134);
	}

	/**
	 * Sets the weight as pounds
	 * 
	 * @param lbWeight The weight (in pounds).
	 */
	public final void setWeightLb(final double lbWeight) {
		//convert from lb to kg and round off
		this.weight = round(lbWeight/2.20462291469134);
	}

	/**
	 * Rounds number off to the nearest hundredth
	 * 
	 * @param inValue Value to be rounded
	 * @return Value rounded to the nearest hundredth
	 */
	private static double round(final double inValue) {
		// Half up to two decimals, e.g. 68.0389 becomes 68.04.
		return ((long) Math.floor(inValue * 100 + 0.5)) / 100.0;
	}
}
