package net.velrolor.nlstego.predict;

/**
 * Filters tokens for stateless prediction.
 */

public interface StatelessFilter {

	/**
	 * Checks whether this token should be accepted for stateless prediction.
	 * 
	 * @param token
	 *            token to check
	 * @return {@code true} if it can be stored, {@code false} otherwise
	 */
	boolean acceptForStateless(String token);
}
