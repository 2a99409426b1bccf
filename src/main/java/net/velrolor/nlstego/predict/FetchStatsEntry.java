package net.velrolor.nlstego.predict;

import java.util.SortedMap;

/**
 * Statistics of the tokens seen in one context of a {@link FetchStats} model.
 */

abstract class FetchStatsEntry {

	/**
	 * Counts a (mapped) token.
	 * 
	 * @param token
	 *            mapped token
	 */
	abstract void add(final Integer token);

	/**
	 * Predicts the most frequent tokens.
	 * 
	 * @param number
	 *            maximum number of results
	 * @param minAccesses
	 *            minimum number of accesses of a predicted token
	 * @param sessionID
	 *            ID of the session predicted for
	 * @return results keyed by mapped token
	 */
	abstract SortedMap<Integer, FetchStatsResult> predict(final int number,
			final int minAccesses, final int sessionID);
}
