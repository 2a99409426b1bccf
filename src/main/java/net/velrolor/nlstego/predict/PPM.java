package net.velrolor.nlstego.predict;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import net.velrolor.nlstego.util.InOutUtils;

import org.apache.commons.configuration.Configuration;

/**
 * Prediction by partial matching: a {@link FetchStats} model which counts the
 * tokens that follow each context (the 1 to <code>order</code> tokens before
 * them) in a {@link PPMFetchStatsEntry}, and predicts from the longest context
 * that it has seen down to the stateless (empty) one.
 */

public final class PPM extends FetchStats {

	// Name
	private static final String NAME = "PPM";

	// Lock
	private final Object guard = new Object();

	/**
	 * Longest context, in tokens.
	 */
	private final int order;

	/**
	 * Size of the entry cache of each context.
	 */
	private final int cacheSize;

	/**
	 * Minimum number of accesses of a predicted token.
	 */
	private final int minAccesses;

	/**
	 * Chooses the tokens counted in the stateless context.
	 */
	private final StatelessFilter filter;

	/**
	 * Metrics of the predictions, or null if they are not used.
	 */
	private final PredictionMetrics metrics;

	/**
	 * Entries keyed by context (the keys of the preceding tokens); the empty
	 * context is the stateless one.
	 */
	private final Map<List<Integer>, PPMFetchStatsEntry> entries = new HashMap<List<Integer>, PPMFetchStatsEntry>();

	/**
	 * The last <code>order</code> keys of each session, keyed by session ID.
	 */
	private final Map<Integer, LinkedList<Integer>> contexts = new HashMap<Integer, LinkedList<Integer>>();

	/**
	 * Creates a new PPM model using the given configuration.
	 * 
	 * @param config
	 *            configuration for this object
	 * @param filter
	 *            chooses the tokens for stateless prediction
	 */
	public PPM(final Configuration config, final StatelessFilter filter) {
		super();
		this.order = config.getInteger("predict.ppm.order", 2);
		this.cacheSize = config.getInteger("predict.ppm.cache.size", 100);
		this.minAccesses = config.getInteger("predict.ppm.accesses.minimum",
				1);
		this.filter = filter;
		if (config.getBoolean("predict.metrics", true)) {
			this.metrics = new PredictionMetrics(config);
		} else {
			this.metrics = null;
		}
	}

	/** {@inheritDoc} */

	@Override
	public void add(final String token, final int sessionID,
			final boolean isSuccessful) {
		if (metrics != null) {
			metrics.addActualFetch(token, sessionID);
		}
		if (!isSuccessful) {
			return;
		}
		final Integer key = mapKey(token);
		synchronized (guard) {
			LinkedList<Integer> context = contexts.get(sessionID);
			if (context == null) {
				context = new LinkedList<Integer>();
				contexts.put(sessionID, context);
			}
			// Every context that the last keys form, from the shortest to the
			// longest
			for (int start = context.size() - 1; start >= 0; start--) {
				getEntry(context.subList(start, context.size())).add(key);
			}
			if (filter.acceptForStateless(token)) {
				getEntry(Collections.<Integer> emptyList()).add(key);
			}
			context.addLast(key);
			if (context.size() > order) {
				context.removeFirst();
			}
		}
	}

	/**
	 * Returns the entry of a context, creating it if there is none.
	 * 
	 * @param context
	 *            keys of the context
	 * @return entry of the context
	 */
	private PPMFetchStatsEntry getEntry(final List<Integer> context) {
		PPMFetchStatsEntry entry = entries.get(context);
		if (entry == null) {
			entry = new PPMFetchStatsEntry(cacheSize);
			// The key is a copy, as the session's context changes
			entries.put(new ArrayList<Integer>(context), entry);
		}
		return entry;
	}

	/** {@inheritDoc} */

	@Override
	public SortedMap<Integer, FetchStatsResult> predict(final int number,
			final int sessionID) {
		final SortedMap<Integer, FetchStatsResult> result = new TreeMap<Integer, FetchStatsResult>();
		synchronized (guard) {
			List<Integer> context = contexts.get(sessionID);
			if (context == null) {
				context = Collections.emptyList();
			}
			// From the longest context down to the stateless one; a token
			// keeps the value of the longest context that predicts it
			for (int start = 0; start <= context.size(); start++) {
				final PPMFetchStatsEntry entry = entries.get(context.subList(
						start, context.size()));
				if (entry != null) {
					final SortedMap<Integer, FetchStatsResult> predictions = entry
							.predict(number, minAccesses, sessionID);
					for (Iterator<Integer> it = predictions.keySet().iterator(); it
							.hasNext();) {
						final Integer token = it.next();
						if (!result.containsKey(token)) {
							result.put(token, predictions.get(token));
						}
					}
				}
			}
		}
		if (metrics != null) {
			final Set<String> tokens = new HashSet<String>();
			for (Iterator<Integer> it = result.keySet().iterator(); it
					.hasNext();) {
				tokens.add(unmapKey(it.next().intValue()));
			}
			metrics.addPredictions(sessionID, tokens);
		}
		return result;
	}

	/** {@inheritDoc} */

	@Override
	public String printModelStats() {
		final StringBuilder result = new StringBuilder();
		result.append(NAME + ": order=" + order);
		synchronized (guard) {
			result.append(", contexts=" + entries.size());
		}
		result.append(InOutUtils.LINE_SEPARATOR);
		if (metrics != null) {
			result.append(metrics.printCommon());
			result.append(metrics.printMetrics());
		}
		return result.toString();
	}
}
