/**
 * One plot of land. timeLeft is the number of seconds to the next phase (to harvest in phase 4)
 * counted from startTime, the time in ms when the server's numbers arrived; 0 means ready.
 */
public final class Plot {
	public int plotId, plantId, phase;

	public int weedCount, wormCount, weedsTreated, wormsTreated, overlay;

	public int stolenCount, stolenFromCount, outputCount, harvestCount;

	public int growthPercent, healthPercent, hours, minutes, timeLeft;

	public long startTime;

	/** Empties the plot: no plant, no pests, nothing to wait for. */
	public void init() {
		plantId = phase = overlay = 0;
		weedCount = wormCount = weedsTreated = wormsTreated = 0;
		stolenCount = stolenFromCount = outputCount = harvestCount = 0;
		growthPercent = healthPercent = hours = minutes = timeLeft = 0;
		startTime = System.currentTimeMillis();
	}

	/**
	 * Sets hours and minutes to the time left, rounded up to whole minutes, so the last minute
	 * shows 0:01.
	 */
	public void tick() {
		long left = timeLeft - (System.currentTimeMillis() - startTime) / 1000;
		int total = left > 0 ? (int) ((left + 59) / 60) : 0;
		hours = total / 60;
		minutes = total % 60;
	}
}
