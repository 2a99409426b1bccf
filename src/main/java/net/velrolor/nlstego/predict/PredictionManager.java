package net.velrolor.nlstego.predict;

import java.util.ConcurrentModificationException;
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
 * Prediction manager. Connects to one or multiple {@link FetchStats}
 * objects and returns a list of predictions.
 */

public final class PredictionManager {

	// Name
	private static final String NAME = "PredictionManager";

	// IDs
	private static int nextAvailableID = 0;
	/**
	 * Guards nextAvailableID so managers built on different threads never share an ID.
	 */
	private static final Object ID_GUARD = new Object();
	private final int id;

	private final double minProbability;

	private final int numberOfPredictions;

	// Predictor list
	private final List<FetchStats> predictionModelList = new LinkedList<FetchStats>();

	// Predictions
	private final Map<Integer, Map<Integer, FetchStatsResult>> predictionsByModel = new HashMap<Integer, Map<Integer, FetchStatsResult>>();
	/**
	 * Maps each predicted key to the IDs of the models that predicted it; removeKey uses its size
	 * to tell whether other models still contribute.
	 */
	private final Map<Integer, Set<Integer>> predictionsByKey = new HashMap<Integer, Set<Integer>>();
	/**
	 * Keyed by the negated summed value so ascending TreeMap order yields the highest value first:
	 * values 0.5 and 0.3 are stored as -0.5 and -0.3, and -0.5 comes first.
	 */
	private final SortedMap<Double, Set<Integer>> predictionsByInvertedValue = new TreeMap<Double, Set<Integer>>();
	/**
	 * Holds each key's current negated sum. It must always match the bucket the key sits in within
	 * predictionsByInvertedValue, because removal finds the bucket by this value.
	 */
	private final Map<Integer, Double> invertedValues = new HashMap<Integer, Double>();

	/**
	 * Read only by toString in this class.
	 */
	private boolean useMetrics;

	/**
	 * Starts true, so choosePredictions before any addItem returns an empty list without
	 * consulting the models.
	 */
	private boolean uptodatePredictions = true;

	/**
	 * Creates a new prediction manager using the given configuration.
	 * 
	 * @param config
	 *            configuration for this object
	 */
	public PredictionManager(final Configuration config) {
		super();

		synchronized (ID_GUARD) {
			this.id = nextAvailableID;
			nextAvailableID++;
		}

		// Defaults apply when the keys are absent: minimum probability 0.01 and 12 predictions per
		// model.
		this.minProbability = config.getDouble("predict.probability.minimum",
				0.01);
		this.numberOfPredictions = config.getInteger(
				"predict.predictions.number", 12);
		setUseMetrics(config.getBoolean("predict.metrics", true));
	}

	/**
	 * Adds key to all helper structures.
	 * 
	 * @param modelId
	 *            ID of model providing this key
	 * @param key
	 *            mapped token
	 * @param result
	 *            result object from model
	 */

	private void addKey(final Integer modelId, final Integer key,
			final FetchStatsResult result) {
		// Set of modelIDs
		Set<Integer> modelSet = predictionsByKey.get(key);
		if (modelSet == null) {
			modelSet = new HashSet<Integer>();
			predictionsByKey.put(key, modelSet);
		}
		modelSet.add(modelId);

		// Value
		final Double oldValue = invertedValues.get(key);
		Double value;
		if (oldValue == null) {
			// A key's value is the sum over all models predicting it: 0.2 from one model and 0.3
			// from another give -0.5.
			value = new Double(-result.getValue());
		} else {
			value = new Double(oldValue.doubleValue() - result.getValue());
			final Set<Integer> oldValueSet = predictionsByInvertedValue
					.get(oldValue);
			// The old bucket is dropped entirely when this key was its only member, so no empty
			// sets stay in predictionsByInvertedValue.
			if (oldValueSet.size() == 1) {
				predictionsByInvertedValue.remove(oldValue);
			} else {
				oldValueSet.remove(key);
			}
		}
		invertedValues.put(key, value);

		final Set<Integer> keySet = predictionsByInvertedValue.get(value);
		if (keySet == null) {
			Set<Integer> s = new HashSet<Integer>();
			predictionsByInvertedValue.put(value, s);
			s.add(key);
		} else {
			keySet.add(key);
		}

		// Tokens
		Map<Integer, FetchStatsResult> tokenMap = predictionsByModel
				.get(modelId);
		if (tokenMap == null) {
			tokenMap = new HashMap<Integer, FetchStatsResult>();
			predictionsByModel.put(modelId, tokenMap);
		}
		// Kept per model so clearModelPredictions can later subtract exactly this result.
		tokenMap.put(key, result);
	}

	/**
	 * Updates the stored predictions.
	 * 
	 * @throws IllegalStateException
	 *             if there is no prediction model added
	 * @throws ConcurrentModificationException
	 *             if predictionModelList is modified while running
	 */

	private void updatePredictions() throws IllegalStateException,
			ConcurrentModificationException {
		// Iterates without the predictionModelList lock, so a concurrent register or unregister
		// can raise ConcurrentModificationException.
		final Iterator<FetchStats> it = predictionModelList.iterator();
		if (!it.hasNext()) {
			throw new IllegalStateException("No prediction models registered");
		}
		while (it.hasNext()) {
			final FetchStats stats = it.next();
			final int sessionId = getID();
			final Integer id = stats.getIDInteger();

			// Clear old predictions
			clearModelPredictions(id);

			// Predict new ones
			final SortedMap<Integer, FetchStatsResult> predictions = stats
					.predict(getNumberOfPredictions(), sessionId);
			// This model's old predictions were subtracted just above, before its new ones are
			// summed in, so each model contributes once per key.
			for (Iterator<Integer> it2 = predictions.keySet().iterator(); it2
					.hasNext();) {
				final Integer token = it2.next();
				addKey(id, token, predictions.get(token));
			}
		}
		uptodatePredictions = true;
	}

	/**
	 * Returns a List of predicted tokens. Updates the predictions first if
	 * necessary. The maximum size of the returned list will be
	 * <code>getNumberOfPredictions()</code> and the smallest probability
	 * <code>getMinProbability()</code>.
	 * 
	 * @return prediction results (in form of {@link PredictedToken} objects)
	 * 
	 * @throws IllegalStateException
	 *             if there is no prediction model added
	 * @throws ConcurrentModificationException
	 *             if predictionModelList is modified while running
	 */
	public List<PredictedToken> choosePredictions()
			throws IllegalStateException, ConcurrentModificationException {
		return choosePredictions(getNumberOfPredictions());
	}

	/**
	 * Returns a List of predicted tokens. Updates the predictions first if
	 * necessary. The maximum size of the returned list will be
	 * <code>max</code> and the smallest probability
	 * <code>getMinProbability()</code>.
	 * 
	 * @param max
	 *            the maximum number of predicted tokens
	 * @return prediction results, which are ordered by probability and in
	 *         {@link PredictedToken} objects
	 * @throws IllegalStateException
	 *             if there is no prediction model added
	 * @throws ConcurrentModificationException
	 *             if predictionModelList is modified while running
	 */

	public List<PredictedToken> choosePredictions(final int max)
			throws IllegalStateException, ConcurrentModificationException {
		final List<PredictedToken> result = new LinkedList<PredictedToken>();

		int i = 0;
		boolean done = false;
		// Predictions are recomputed only after addItem has marked them stale.
		if (!uptodatePredictions) {
			updatePredictions();
		}
		for (Iterator<Double> it = predictionsByInvertedValue.keySet()
				.iterator(); it.hasNext() && i < max && !done;) {
			final Double d = it.next();
			final double probability = -d.doubleValue();
			// Requires strictly more than the minimum. Values descend, so the first value at or
			// below it ends the whole scan through done.
			if (probability > getMinProbability()) {
				for (Iterator<Integer> it2 = predictionsByInvertedValue.get(d)
						.iterator(); it2.hasNext() && i < max && !done; i++) {
					final Integer key = it2.next();
					result.add(new PredictedToken(
							FetchStats.unmapKey(key.intValue()), probability));
				}
			} else {
				done = true;
			}
		}
		return result;
	}

	/**
	 * Clears predictions of specified model.
	 * 
	 * @param modelId
	 *            ID of model to clear predictions
	 */

	private void clearModelPredictions(final Integer modelId) {
		// Look up old predictions
		Map<Integer, FetchStatsResult> tokenMap = predictionsByModel
				.get(modelId);
		if (tokenMap != null) {
			// Remove old predictions from all helper structures
			final Set<Integer> tokens = tokenMap.keySet();
			for (Iterator<Integer> it = tokens.iterator(); it.hasNext();) {
				final Integer key = it.next();
				// removeKey edits the other helper maps, not tokenMap, so iterating its key set
				// here is not disturbed.
				removeKey(modelId, key, tokenMap.get(key));
			}
			predictionsByModel.remove(modelId);
		}
	}

	/**
	 * Returns the minimum probability of stored predictions.
	 * 
	 * @return minimum probability of stored predictions
	 */
	public double getMinProbability() {
		return minProbability;
	}

	/**
	 * Returns the maximum number of stored predictions.
	 * 
	 * @return maximum number of stored predictions
	 */

	private int getNumberOfPredictions() {
		return numberOfPredictions;
	}

	/**
	 * Returns true if prediction metrics should be used.
	 * 
	 * @return true if prediction metrics should be used
	 */

	private boolean isUseMetrics() {
		return useMetrics;
	}

	/**
	 * Passes an item to all registered prediction models.
	 * 
	 * @param token
	 *            token to be registered
	 * @param isSuccessful
	 *            if {@code true}, the token will be registered as successfully
	 *            seen; as unsuccessful otherwise
	 * @throws IllegalStateException
	 *             if there is no prediction model added
	 * @throws ConcurrentModificationException
	 *             if predictionModelList is modified while running
	 */
	public void addItem(final String token, final boolean isSuccessful)
			throws IllegalStateException, ConcurrentModificationException {
		// Checked before any model is called, so an empty list never leaves a partial update.
		if (predictionModelList.isEmpty()) {
			throw new IllegalStateException("No prediction models registered");
		}
		final Iterator<FetchStats> it = predictionModelList.iterator();
		while (it.hasNext()) {
			final FetchStats stats = it.next();
			// Each model receives this manager's ID along with the token.
			stats.add(token, getID(), isSuccessful);
		}
		// Any added token makes the stored predictions stale until the next choosePredictions.
		uptodatePredictions = false;
	}

	/**
	 * Removes (specified) key from all helper structures.
	 * 
	 * @param modelId
	 *            ID of model which provides this token
	 * @param key
	 *            mapped token
	 * @param result
	 *            the model's result for this token (which has to be removed
	 *            from predictions)
	 */

	private void removeKey(final Integer modelId, final Integer key,
			final FetchStatsResult result) {
		// The key must already be in predictionsByKey and invertedValues, as addKey leaves it.
		final Set<Integer> modelSet = predictionsByKey.get(key);
		final Double value = invertedValues.get(key);
		final Set<Integer> valueSet = predictionsByInvertedValue.get(value);
		if (valueSet.size() == 1) {
			predictionsByInvertedValue.remove(value);
		} else {
			valueSet.remove(key);
		}
		invertedValues.remove(key);

		// When this model was the only predictor, the key leaves every helper map.
		if (modelSet.size() == 1) {
			// This modelID -> This key only
			predictionsByKey.remove(key);
		} else {
			// Other models have predicted key (same value):
			// Remove everything but key entry and remove this modelID
			modelSet.remove(modelId);
			// This model's share is added back: a value of -0.5 with this result at 0.2 becomes
			// -0.3 for the remaining models.
			final Double d = new Double(value.doubleValue()
					+ result.getValue());
			invertedValues.put(key, d);
			Set<Integer> s = predictionsByInvertedValue.get(d);
			if (s == null) {
				s = new HashSet<Integer>();
				predictionsByInvertedValue.put(d, s);
				s.add(key);
			} else {
				s.add(key);
			}
		}
	}

	/**
	 * Sets the scope for storing prediction metrics.
	 * 
	 * @param useMetrics
	 *            true if prediction metrics should be used
	 */

	private void setUseMetrics(final boolean useMetrics) {
		this.useMetrics = useMetrics;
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
		result.append(": minimum probability=");
		result.append(getMinProbability());
		result.append(", number of predictions=");
		result.append(getNumberOfPredictions());
		result.append(", number of registered prediction models=");
		result.append(predictionModelList.size());
		result.append(", use metrics=");
		result.append(isUseMetrics());
		result.append("]");
		return result.toString();
	}

	/**
	 * Returns list of all registered prediction models.
	 * 
	 * @return iterator of all registered prediction models
	 */
	public Iterator<FetchStats> getPredictionModelList() {
		// The iterator runs over the live list; its remove() unregisters a model without taking
		// the list lock.
		return predictionModelList.iterator();
	}

	/**
	 * Prints a String which prints all stored models into a StringBuilder and
	 * thus calls {@link FetchStats#printModelStats()} of all FetchStats
	 * models.
	 * 
	 * @return String of all model stats
	 */

	public String printModelStats() {
		final StringBuilder result = new StringBuilder();
		for (Iterator<FetchStats> it = getPredictionModelList(); it.hasNext();) {
			final FetchStats stats = it.next();
			result.append(stats.printModelStats());
			// A separator goes only between models, none after the last.
			if (it.hasNext()) {
				result.append(InOutUtils.LINE_SEPARATOR);
			}
		}
		return result.toString();
	}

	/**
	 * Registers a FetchStats object with this manager so that tokens will be
	 * added and consulted for predictions.
	 * 
	 * @param model
	 *            a model for this manager
	 */
	public void registerPredictionModel(final FetchStats model) {
		// Only register and unregister take this lock.
		synchronized (predictionModelList) {
			predictionModelList.add(model);
		}
	}

	/**
	 * Unregisters a FetchStats object from this manager so that tokens will not
	 * be added or consulted anymore for predictions.
	 * 
	 * @param model
	 *            a model to unregister from this manager
	 * 
	 * @return true if the model was registered at all, false otherwise
	 */
	public boolean unregisterPredictionModel(final FetchStats model) {
		synchronized (predictionModelList) {
			clearModelPredictions(model.getIDInteger());
			return predictionModelList.remove(model);
		}
	}

	/**
	 * Returns the ID if this object.
	 * 
	 * @return the ID of this object
	 */
	public int getID() {
		return this.id;
	}
}
