/*
 * Unit tests of PPMFetchStatsEntry. One test overfills a two-token cache to check that the oldest
 * token is dropped along with its counts. The other checks how predict filters by minimum
 * accesses, cuts to the requested number and divides each count by the entry's total.
 */
package net.velrolor.nlstego.predict;

import static org.junit.Assert.assertEquals;

import java.util.SortedMap;

import org.junit.Test;

public class PPMFetchStatsEntryTest {

	private static double value(final SortedMap<Integer, FetchStatsResult> results,
			final int token) {
		return results.get(token).getValue();
	}

	@Test
	public void evictsTheOldestTokenAtTheCacheLimit() {
		final PPMFetchStatsEntry entry = new PPMFetchStatsEntry(2);
		entry.add(1);
		entry.add(1);
		entry.add(2);
		entry.add(3);
		// token 1 and its 2 accesses are gone: 2 and 3 share the sum
		final SortedMap<Integer, FetchStatsResult> results = entry.predict(10, 1, 0);
		assertEquals(2, results.size());
		assertEquals(0.5, value(results, 2), 1e-9);
		assertEquals(0.5, value(results, 3), 1e-9);
	}

	@Test
	public void predictsTheMostFrequentTokensWithTheMinimumAccesses() {
		final PPMFetchStatsEntry entry = new PPMFetchStatsEntry(10);
		entry.add(5);
		entry.add(6);
		entry.add(5);
		entry.add(7);
		entry.add(5);
		assertEquals(3, entry.predict(10, 1, 0).size());
		final SortedMap<Integer, FetchStatsResult> frequent = entry.predict(10, 2, 0);
		assertEquals(1, frequent.size());
		// 0.6 is 3 of the 5 accesses: the total still counts tokens 6 and 7, although the minimum
		// of 2 drops them.
		assertEquals(0.6, value(frequent, 5), 1e-9);
		assertEquals(frequent.keySet(), entry.predict(1, 1, 0).keySet());
		// Asking for zero predictions yields an empty map, not an error.
		assertEquals(0, entry.predict(0, 1, 0).size());
	}
}
