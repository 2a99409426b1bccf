package net.velrolor.nlstego.predict;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.velrolor.nlstego.util.InOutUtils;
import net.velrolor.nlstego.util.Util;

import org.apache.commons.configuration.Configuration;

/**
 * Package-private subclass of {@link Metrics} which stores measurements on the
 * accuracy of predictions.
 * 
 * Adds the functions {@link #addActualFetch(String, Integer)} and
 * {@link #addPrefetch(String, Set)} which add an actual fetch and a prefetch
 * on a token level, respectively.
 */

final class PredictionMetrics extends Metrics {

	/** Name printed as the heading of the metrics */
	private static final String NAME = "PrefetchMetrics";

	/** Metric entry ID of predictions */
	private static final int PREDICT = 0;

	/** Metric entry ID of prefetches */
	private static final int PREFETCH = 1;

	/** Array of metric names */
	private static final String[] NAMES = new String[] { "Predictions",
			"Prefetches" };

	/** Counters for all predictions and all prefetches */
	private final long[] allPre = new long[NAMES.length]; // init to 0

	/** Counters for accurate predictions and accurate prefetches */
	private final long[] accurate = new long[NAMES.length]; // init to 0

	/** Counter for all actual fetches */
	private long allActual = 0;

	/** Map of all the predictions, keyed by session ID */
	private final Map<Integer, Set<String>> predictionsBySession = new HashMap<Integer, Set<String>>();

	/** Map of all the prefetches, keyed by session ID */
	private final Map<Integer, Set<String>> prefetchesBySession = new HashMap<Integer, Set<String>>();

	/**
	 * Creates a new instance.
	 * 
	 * @param config
	 *            the configuration object
	 */

	PredictionMetrics(final Configuration config) {
		super(config);
	}

	/**
	 * Adds a fetch done by the actual user.
	 * 
	 * @param token
	 *            token of the fetch
	 * @param sessionID
	 *            ID of the session that produced the fetch
	 */
	synchronized void addActualFetch(final String token,
			final Integer sessionID) {
		// Every actual fetch counts, matched or not, as the usefulness denominator. The session's
		// predictions and prefetches are cleared afterwards, so each set is matched against only
		// the next actual fetch.
		allActual++;

		// If the user request matches a prediction and/or prefetch, we need to
		// bump the respective counter
		final Set<String> predictions = predictionsBySession.get(sessionID);
		// A fetch counts as accurate at most once per kind, and only against its own session's
		// entries.
		if (predictions != null && predictions.contains(token)) {
			accurate[PREDICT]++;
		}
		final Set<String> prefetches = prefetchesBySession.get(sessionID);
		if (prefetches != null && prefetches.contains(token)) {
			accurate[PREFETCH]++;
		}

		// Clear the prediction/prefetch entries
		clearSession(sessionID);
	}

	/**
	 * Adds the set of predictions to the metrics for the given session ID. Only
	 * one set can be stored at once.
	 * 
	 * @param sessionID
	 *            ID of the session that produced the predictions
	 * @param predictions
	 *            a set containing all the predictions
	 */
	synchronized void addPredictions(final Integer sessionID,
			final Set<String> predictions) {
		// Counted even when an earlier unmatched set is replaced, so replaced predictions lower
		// accuracy. The caller's set itself is stored, not a copy.
		allPre[PREDICT] += predictions.size();

		// Add new predictions
		predictionsBySession.put(sessionID, predictions);
	}

	/**
	 * Adds a prefetch issued for the given session IDs and token to the
	 * metrics. Duplicates are automatically suppressed.
	 * 
	 * @param token
	 *            token of the prefetch
	 * @param sessionIDs
	 *            IDs of the session that produced the prefetch
	 */
	synchronized void addPrefetch(final String token, final Set sessionIDs) {
		// Counted once per call, even if the token is already recorded for these sessions; only
		// the per-session sets drop duplicates.
		allPre[PREFETCH]++;

		// Add prefetch to each session
		final Iterator<Integer> it = sessionIDs.iterator();
		while (it.hasNext()) {
			// The raw set's elements must be Integer session IDs, or this cast fails.
			final Integer sessionID = it.next();
			Set<String> fetches = prefetchesBySession.get(sessionID);
			if (fetches == null) {
				fetches = new HashSet<String>();
				prefetchesBySession.put(sessionID, fetches);
			}
			fetches.add(token);
		}
	}

	/**
	 * Clears all prediction and prefetches entries for the given session ID.
	 * 
	 * @param sessionID
	 *            ID of the session that shall be cleared
	 */
	private void clearSession(final Integer sessionID) {
		predictionsBySession.remove(sessionID);
		prefetchesBySession.remove(sessionID);
	}

	/**
	 * Returns an empty string.
	 * 
	 * @return empty string
	 */
	@Override
	synchronized String printCommon() {
		// Nothing to print here
		return "";
	}

	/**
	 * Returns a String representation of all the metrics stored in this object.
	 * 
	 * @return String representation of all the metrics stored in this object
	 */
	@Override
	synchronized String printMetrics() {
		final StringBuilder result = new StringBuilder();

		result.append(NAME + ":" + InOutUtils.LINE_SEPARATOR);
		for (int i = 0; i < NAMES.length; i++) {
			result.append("Accuracy of " + NAMES[i] + "\t");
			// The guard prints text instead of a NaN ratio. With 10 predictions of which 4 were
			// accurate, accuracy is 40%.
			if (allPre[i] > 0) {
				// At least one prediction resp. prefetch was done
				final double accuracy = (double) accurate[i] / allPre[i];
				result.append(Util.formatPercentage(accuracy) + InOutUtils.LINE_SEPARATOR);
			} else {
				// No predictions
				result.append("No " + NAMES[i] + InOutUtils.LINE_SEPARATOR);
			}

			result.append("Usefulness of " + NAMES[i] + "\t");
			// Usefulness shares the numerator but divides by actual fetches: 4 accurate out of 20
			// actual fetches is 20%.
			if (allActual > 0) {
				// At least one actual fetch
				final double usefulness = (double) accurate[i] / allActual;
				result.append(Util.formatPercentage(usefulness) + InOutUtils.LINE_SEPARATOR);
			} else {
				// No actual fetches
				result.append("No actual fetches" + InOutUtils.LINE_SEPARATOR);
			}
		}

		result.append(InOutUtils.LINE_SEPARATOR);

		// Add raw data to result
		result.append(InOutUtils.LINE_SEPARATOR + "Raw data:" + InOutUtils.LINE_SEPARATOR);
		for (int i = 0; i < NAMES.length; i++) {
			result.append("All " + NAMES[i] + "\t" + allPre[i] + InOutUtils.LINE_SEPARATOR);
			result.append("Accurate " + NAMES[i] + "\t" + accurate[i]
					+ InOutUtils.LINE_SEPARATOR);
		}
		result.append("Prefetchable actual fetches" + "\t" + allActual
				+ InOutUtils.LINE_SEPARATOR);
		return result.toString();
	}

	/**
	 * Must be called when a session ends. This allows the metrics modules to
	 * remove all the stored information belonging to that session ID.
	 * 
	 * @param sessionID
	 *            ID of the session that ends
	 */
	synchronized void sessionEnded(final Integer sessionID) {
		// Drops the session's stored predictions and prefetches without counting them. Otherwise
		// they stay stored until that session's next actual fetch.
		clearSession(sessionID);
	}

}
