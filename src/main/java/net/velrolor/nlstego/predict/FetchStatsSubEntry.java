package net.velrolor.nlstego.predict;

/**
 * Usage counters of one token in a {@link FetchStatsEntry}.
 */

final class FetchStatsSubEntry {

	/**
	 * Number of accesses; a new sub entry counts its first.
	 */
	private int accesses = 1;

	/**
	 * Returns the number of accesses.
	 * 
	 * @return the number of accesses
	 */
	int getAccesses() {
		return accesses;
	}

	/**
	 * Sets the number of accesses.
	 * 
	 * @param accesses
	 *            the number of accesses
	 */
	void setAccesses(final int accesses) {
		this.accesses = accesses;
	}
}
