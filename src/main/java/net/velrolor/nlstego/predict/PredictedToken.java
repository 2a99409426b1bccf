package net.velrolor.nlstego.predict;

import java.io.Serializable;

/**
 * A value object to store the prediction result. The probability value should
 * be above 0 and below 1.
 */
public class PredictedToken implements Serializable {

	/**
	 * Predicted token.
	 */
	private final String token;

	/**
	 * Probability of token.
	 */
	private final double probability;

	/**
	 * Creates a new instance.
	 * 
	 * @param token
	 *            the predicted token
	 * @param probability
	 *            probability of this token
	 */
	public PredictedToken(final String token, final double probability) {
		super();
		this.token = token;
		// The probability is stored as given; no range check is made here.
		this.probability = probability;
	}

	/**
	 * Returns a string representation of this object.
	 * 
	 * @return String representation of this object
	 */
	@Override
	public final String toString() {
		// Gives the token in quotes, a slash, then the probability, e.g. "the"/0.25 for token the
		// with probability 0.25.
		final StringBuilder buffer = new StringBuilder();
		buffer.append("\""); // open quote
		buffer.append(getToken());
		buffer.append("\"/");
		buffer.append(getProbability());
		return buffer.toString();
	}

	/**
	 * Retrieve the probability.
	 * 
	 * @return the probability
	 */
	public final double getProbability() {
		return this.probability;
	}

	/**
	 * Retrieve the token.
	 * 
	 * @return the token
	 */
	public final String getToken() {
		return this.token;
	}

}
