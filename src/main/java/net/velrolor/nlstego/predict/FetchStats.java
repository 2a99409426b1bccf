package net.velrolor.nlstego.predict;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

/**
 * A prediction model, registered with a {@link PredictionManager}, which is
 * given tokens and predicts the next ones. Tokens are handled as keys which
 * are mapped once for all models, so that one key means the same token in
 * every model.
 */

public abstract class FetchStats {

	// Key mapping shared by all models
	private static final Map<String, Integer> KEYS_BY_TOKEN = new HashMap<String, Integer>();
	private static final List<String> TOKENS_BY_KEY = new ArrayList<String>();

	// IDs
	private static int nextAvailableID = 0;
	/**
	 * Guards nextAvailableID so models built on different threads never share an ID.
	 */
	private static final Object ID_GUARD = new Object();
	private final Integer id;

	/**
	 * Creates a new model with an ID of its own.
	 */
	protected FetchStats() {
		super();
		synchronized (ID_GUARD) {
			this.id = Integer.valueOf(nextAvailableID);
			nextAvailableID++;
		}
	}

	/**
	 * Returns the key of a token, mapping a token not seen before to the next
	 * free key.
	 * 
	 * @param token
	 *            token to map
	 * @return non-negative key of this token
	 */
	static int mapKey(final String token) {
		synchronized (TOKENS_BY_KEY) {
			Integer key = KEYS_BY_TOKEN.get(token);
			if (key == null) {
				key = Integer.valueOf(TOKENS_BY_KEY.size());
				KEYS_BY_TOKEN.put(token, key);
				TOKENS_BY_KEY.add(token);
			}
			return key.intValue();
		}
	}

	/**
	 * Returns the token that a key stands for.
	 * 
	 * @param key
	 *            key given by {@link #mapKey(String)}
	 * @return the mapped token
	 */
	public static String unmapKey(final int key) {
		synchronized (TOKENS_BY_KEY) {
			return TOKENS_BY_KEY.get(key);
		}
	}

	/**
	 * Returns the ID of this model.
	 * 
	 * @return the ID of this model
	 */
	public Integer getIDInteger() {
		return this.id;
	}

	/**
	 * Passes a token to this model.
	 * 
	 * @param token
	 *            token seen
	 * @param sessionID
	 *            ID of the session that saw the token
	 * @param isSuccessful
	 *            whether the token was successfully seen
	 */
	public abstract void add(final String token, final int sessionID,
			final boolean isSuccessful);

	/**
	 * Predicts the next tokens of a session.
	 * 
	 * @param number
	 *            maximum number of predictions
	 * @param sessionID
	 *            ID of the session to predict for
	 * @return results keyed by mapped token
	 */
	public abstract SortedMap<Integer, FetchStatsResult> predict(
			final int number, final int sessionID);

	/**
	 * Returns the statistics of this model.
	 * 
	 * @return String of the model's statistics
	 */
	public abstract String printModelStats();
}
