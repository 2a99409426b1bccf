/*
 * Tests PredictionMetrics directly. Ten predictions for session 1 are scored against fetches split
 * between sessions 1 and 2, then more unpredicted fetches and one prefetch are added, and the
 * printed ratios and counts are checked.
 */
package net.velrolor.nlstego.predict;

import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.configuration.BaseConfiguration;
import org.junit.Test;

public class PredictionMetricsTest {

	@Test
	public void measuresAccuracyAndUsefulnessPerSession() {
		final PredictionMetrics metrics = new PredictionMetrics(new BaseConfiguration());
		// Before any prediction the accuracy line reads "No Predictions" instead of a percentage.
		assertTrue(metrics.printMetrics().contains("Accuracy of Predictions\tNo Predictions"));
		for (int i = 0; i < 10; i++) {
			metrics.addPredictions(1, Set.of("t" + i));
			// a prediction counts only against the next fetch of its own session
			metrics.addActualFetch("t" + i, i < 4 ? 1 : 2);
		}
		for (int i = 0; i < 10; i++) {
			metrics.addActualFetch("u", 1);
		}
		final Set<Integer> sessions = new HashSet<Integer>(Set.of(1, 2));
		metrics.addPrefetch("p", sessions);
		metrics.addActualFetch("p", 2);

		final String printed = metrics.printMetrics();
		// Only t0 to t3 were fetched in session 1, so 4 of 10 predictions hit.
		assertTrue(printed, printed.contains("Accuracy of Predictions\t40%"));
		// The 4 hits over all 21 fetches (4 + 6 + 10 + 1) come to about 0.19.
		assertTrue(printed, printed.contains("Usefulness of Predictions\t19%"));
		// The one prefetch named both sessions, and its token was fetched in session 2.
		assertTrue(printed, printed.contains("Accuracy of Prefetches\t100%"));
		assertTrue(printed, printed.contains("Prefetchable actual fetches\t21"));
	}
}
