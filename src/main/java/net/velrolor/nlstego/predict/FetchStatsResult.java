package net.velrolor.nlstego.predict;

/**
 * A value object to store a model's prediction of one (mapped) token.
 */

public final class FetchStatsResult {

	// Name
	private static final String NAME = "FetchStatsResult";

	/**
	 * Predicted token (mapped).
	 */
	private final Integer token;

	/**
	 * Value (probability) of the token.
	 */
	private final double value;

	/**
	 * ID of the session predicted for.
	 */
	private final int sessionID;

	/**
	 * Creates a new instance.
	 * 
	 * @param token
	 *            the predicted (mapped) token
	 * @param value
	 *            value of this token
	 * @param sessionID
	 *            ID of the session predicted for
	 */
	public FetchStatsResult(final Integer token, final double value,
			final int sessionID) {
		super();
		this.token = token;
		this.value = value;
		this.sessionID = sessionID;
	}

	/**
	 * Retrieve the value.
	 * 
	 * @return the value
	 */
	public double getValue() {
		return this.value;
	}

	/**
	 * Returns a String representing this object.
	 * 
	 * @return String representing this object
	 */
	@Override
	public String toString() {
		return "[" + NAME + ": token=" + token + ", value=" + value
				+ ", sessionID=" + sessionID + "]";
	}
}
