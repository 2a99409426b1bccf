package net.velrolor.nlstego.predict;

import org.apache.commons.configuration.Configuration;

/**
 * Measurements kept by a model, printed with its statistics.
 */

abstract class Metrics {

	/**
	 * Creates a new instance.
	 * 
	 * @param config
	 *            the configuration object
	 */
	Metrics(final Configuration config) {
		super();
	}

	/**
	 * Returns a String of the measurements that all metrics share.
	 * 
	 * @return String of common measurements
	 */
	abstract String printCommon();

	/**
	 * Returns a String of the measurements of this metrics.
	 * 
	 * @return String of the measurements
	 */
	abstract String printMetrics();
}
