package net.velrolor.nlstego.predict;

import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import net.velrolor.nlstego.NLStego;
import net.velrolor.nlstego.util.ExtendedLRUMap;

/**
 * A {@link FetchStatsEntry} for {@link PPM} models. A
 * {@link ExtendedLRUMap}, which is keyed by (mapped) strings and holds
 * FetchStatsSubEntry values, is used to keep statistics about token frequency.
 * <br>
 * <br>
 * Also keeps a private 2D {@link TreeMap} in order to efficiently sort
 * {@link FetchStatsResult}s - the TreeMap is keyed by token frequency and holds
 * a {@link TreeSet} of tokens with that number of occurrences.
 */

final class PPMFetchStatsEntry extends FetchStatsEntry {

	// Name
	private static final String NAME = "PPMFetchStatsEntry";

	// Lock
	private final Object guard = new Object();

	// Cache
	private final ExtendedLRUMap entryCache;

	// Tokens grouped by frequency
	private final TreeMap<Integer, TreeSet<Integer>> frequencyMap = new TreeMap<Integer, TreeSet<Integer>>();

	/**
	 * Sum of stored frequencies.
	 */
	private int sumOfAccesses = 0;

	/**
	 * Construct a new PPMFetchStatsEntry with the given capacity for the entry
	 * cache.
	 * 
	 * @param limit
	 *            maximum size of the entry cache
	 */
	PPMFetchStatsEntry(final int limit) {
		// The limit bounds how many tokens are tracked; once the cache is full, each new token
		// evicts the token under the cache's first key.
		super();
		this.entryCache = new ExtendedLRUMap(limit);
	}

	/** {@inheritDoc} */

	@Override
	void add(final Integer token) {
		// Store usage counters
		Integer frequency = null;
		// The cache, the frequency sets and sumOfAccesses change together under this lock, so
		// sumOfAccesses stays the summed accesses of the cached tokens.
		synchronized (guard) {
			final FetchStatsSubEntry subEntry = (FetchStatsSubEntry) entryCache
					.get(token);
			if (subEntry == null) {
				// New token

				// If the subentry is not present, we check if the cache is
				// full. In that case, we dispose the oldest subentry. An
				// identical token is not in the cache at this point (how
				// could it be after all, `get' returned null above).
				if (entryCache.isFull()
						&& !entryCache.containsKey(token)) {

					// Oldest subentry will be removed from cache
					final FetchStatsSubEntry oldSubentry = (FetchStatsSubEntry) entryCache
							.transparentGet(entryCache.firstKey());
					// The evicted token's accesses leave the sum, so probabilities in predict stay
					// relative to the tokens still cached.
					sumOfAccesses -= oldSubentry.getAccesses();

					// Remove it from frequency map
					frequency = oldSubentry.getAccesses();
					final TreeSet<Integer> set = frequencyMap.get(frequency);
					// This must run before put below, because put can change which key is first.
					// The set is left in frequencyMap even when empty; predict passes over empty
					// sets.
					set.remove(entryCache.firstKey());
				}

				// Create subentry and put it in cache
				final FetchStatsSubEntry newSubEntry = new FetchStatsSubEntry();
				entryCache.put(token, newSubEntry);
				// A new token is filed under frequency 1, matching the single increment of
				// sumOfAccesses below.
				frequency = 1;
			} else {
				// Token already present

				// Update all "Accesses" counters
				final int oldFreq = subEntry.getAccesses();
				final int newFreq = oldFreq + 1;
				subEntry.setAccesses(newFreq);

				// These (outdated) counters are also removed from frequencyMap

				TreeSet<Integer> fMapSet = frequencyMap.get(oldFreq);
				// The token moves from its old frequency set to the set for newFreq, so it sits in
				// exactly one set.
				fMapSet.remove(token);
				frequency = newFreq;
			}

			// Increment sum
			sumOfAccesses++;

			// Insert into new frequencyMap set
			final TreeSet<Integer> fMapSet = frequencyMap.get(frequency);
			if (fMapSet == null) {
				final TreeSet<Integer> s = new TreeSet<Integer>();
				frequencyMap.put(frequency, s);
				s.add(token);
			} else {
				fMapSet.add(token);
			}
		}
	}

	/**
	 * Returns the cache used by this object.
	 * 
	 * @return entry cache
	 */
	ExtendedLRUMap getEntryCache() {
		// Returns the cache object itself; changes made through it bypass guard, frequencyMap and
		// sumOfAccesses.
		return entryCache;
	}

	/** {@inheritDoc} */

	@Override
	SortedMap<Integer, FetchStatsResult> predict(final int number,
			final int minAccesses, final int sessionID) {
		// Values of entry cache are still FetchStatsSubEntries.
		// Values of result map are replaced with FetchStatsResult objects.

		final SortedMap<Integer, FetchStatsResult> result = new TreeMap<Integer, FetchStatsResult>();
		// Guards lastKey, which throws on an empty map, and a division by a zero sum.
		if (number <= 0 || frequencyMap.size() <= 0 || sumOfAccesses <= 0) {
			return result;
		}

		// Store these objects to keep track of their value if an error occurs
		FetchStatsSubEntry entry = null;
		// Declared outside the try so the catch block can log their last values.
		Integer fMapKey = null;
		int freq = -1;
		TreeSet<Integer> fMapSet = null;
		double probability = -1;
		Iterator<Integer> it = null;
		FetchStatsResult fsr = null;
		Integer fsrToken = null;
		int counter = 0;
		try {
			synchronized (guard) {
				fMapKey = frequencyMap.lastKey();
				freq = fMapKey;
				fMapSet = frequencyMap.get(fMapKey);
				// Every token in one set shares this probability: with freq 3 and sumOfAccesses
				// 12, each gets 0.25.
				probability = (double) freq / sumOfAccesses;
				it = fMapSet.iterator();

				// Sets are walked from the highest frequency down. The loop ends once number
				// results are found or the frequency drops below minAccesses.
				while (counter < number) {
					if (freq >= minAccesses) {
						// Threshold not yet exceeded
						if (it.hasNext()) {
							// Still tokens left in set
							final Integer token = it.next();
							fsrToken = token;
							// Negative tokens and tokens no longer in the cache are consumed
							// without counting toward number.
							if (token.intValue() >= 0) {
								// Valid token
								entry = (FetchStatsSubEntry) entryCache
										.transparentGet(token);
								if (entry != null) {
									fsr = new FetchStatsResult(token,
											probability, sessionID);
									// The result is ordered by token, not by probability; callers
									// read the probability from each FetchStatsResult.
									result.put(token, fsr);
									counter++;
								}
							}
							continue;
						}

						// No tokens left in set. -> Go to next set.
						do {
							// Steps down one frequency at a time past missing keys. If it stops
							// with fMapSet null, freq is below minAccesses, so the outer check
							// breaks before the exhausted iterator is used again.
							freq--;
							fMapKey = freq;
							fMapSet = frequencyMap.get(fMapKey);
							if (fMapSet != null) {
								it = fMapSet.iterator();
								probability = (double) freq / sumOfAccesses;
							}
						} while (fMapSet == null && freq >= minAccesses);

						// Try again
						continue;

					}
					// Threshold exceeded, end loop
					break;
				}
			}
		} catch (RuntimeException e) {
			// FetchStatsResult could not be instantiated or an unchecked
			// exception occurred: log the state before rethrowing.
			NLStego.LOG.error("Unexpected exception occured during method call;"
					+ " state of this object="
					+ this.toString()
					+ "; method parameters: number="
					+ number
					+ ", minAccesses="
					+ minAccesses
					+ ", sessionID="
					+ sessionID
					+ "; local variables: entry="
					+ entry
					+ ", frequencyKey="
					+ fMapKey
					+ ", currentFrequency="
					+ freq
					+ ", frequencyEntry="
					+ fMapSet
					+ ", currentProbability="
					+ probability
					+ ", iterator="
					+ it
					+ ", statsResult="
					+ fsr
					+ ", key="
					+ fsrToken
					+ ", counter=" + counter, e);
			// Rethrows the same exception after logging, so callers see the original failure.
			throw e;
		}

		return result;
	}

	/**
	 * Returns a String representing this object.
	 * 
	 * @return String representing this object
	 */
	@Override
	public String toString() {
		final StringBuilder result = new StringBuilder("[");
		result.append(NAME);
		result.append(": entry cache=");
		result.append(entryCache);
		result.append(", frequency map=");
		result.append(frequencyMap);
		result.append(", sum of accesses=");
		result.append(sumOfAccesses);
		result.append("]");
		return result.toString();
	}
}
