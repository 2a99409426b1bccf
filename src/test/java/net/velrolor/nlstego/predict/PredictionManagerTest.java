/*
 * Tests PredictionManager driven by PPM models, each starting from a fresh BaseConfiguration.
 * Tokens split on spaces go through feed to one or two registered models, and the tests check the
 * ranked predictions, their probabilities, the printed statistics and the refusals when no model
 * is registered. Expected values are traced through PPM: a token keeps the value from the longest
 * context that predicts it, and each entry gives a token its count over the entry's total.
 */
package net.velrolor.nlstego.predict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.junit.Test;

public class PredictionManagerTest {

	/**
	 * Accepting every token puts all of them, punctuation included, into the stateless context.
	 */
	private static final StatelessFilter ALL = new StatelessFilter() {
		public boolean acceptForStateless(final String token) {
			return true;
		}
	};

	/**
	 * JUnit builds a new instance for each test, so properties set in one test do not reach
	 * another; unset keys fall back to PPM's defaults, such as order 2.
	 */
	private final Configuration config = new BaseConfiguration();

	/** Feeds the tokens, choosing predictions before each as a user does. */
	private static void feed(final PredictionManager manager, final String text) {
		for (String token : text.split(" ")) {
			// The first call comes before any token, so the session has no context, no entry
			// exists and nothing is predicted.
			manager.choosePredictions();
			manager.addItem(token, true);
		}
	}

	private static List<String> tokens(final List<PredictedToken> predictions) {
		final List<String> tokens = new ArrayList<String>();
		for (PredictedToken prediction : predictions) {
			tokens.add(prediction.getToken());
		}
		return tokens;
	}

	@Test
	public void ranksTheFollowerOfTheContextFirst() {
		// With this minimum, tokens counted once among the eight stateless tokens (0.125) are
		// dropped, while 2 of 8 (0.25) passes.
		config.setProperty("predict.probability.minimum", "0.2");
		final PredictionManager manager = new PredictionManager(config);
		manager.registerPredictionModel(new PPM(config, ALL));
		feed(manager, "the cat sat on the mat the cat");

		// "sat" followed "the cat" once; "the" (3 of 8) and "cat" (2 of 8)
		// come from the stateless counts, "on" and "mat" (1 of 8) are cut
		final List<PredictedToken> predictions = manager.choosePredictions();
		// After the feed the context is "the cat". Its entry and that of "cat" both predict "sat"
		// at 1.0. The stateless entry adds "the" at 3/8 and "cat" at 2/8, and its 1/8 for "sat" is
		// ignored because "sat" is already present.
		assertEquals(List.of("sat", "the", "cat"), tokens(predictions));
		assertEquals(1.0, predictions.get(0).getProbability(), 1e-9);
		assertEquals(0.375, predictions.get(1).getProbability(), 1e-9);
		// Passing a number cuts the same ranking to its first two.
		assertEquals(List.of("sat", "the"), tokens(manager.choosePredictions(2)));
	}

	@Test
	public void printsModelStatsWithMetrics() {
		final PredictionManager manager = new PredictionManager(config);
		manager.registerPredictionModel(new PPM(config, ALL));
		feed(manager, "a b a b a b");
		final String stats = manager.printModelStats();
		// order=2 is PPM's default, and the model's own line comes first in the printed
		// statistics.
		assertTrue(stats, stats.startsWith("PPM: order=2, contexts="));
		// predictions were made before the last 4 tokens, each one a hit
		assertTrue(stats, stats.contains("Accuracy of Predictions\t"));
		assertTrue(stats, stats.contains("Accurate Predictions\t4"));
		// Usefulness is hits over actual fetches: 4 of 6 tokens is 0.667, printed as 67%.
		assertTrue(stats, stats.contains("Usefulness of Predictions\t67%"));
	}

	@Test
	public void predictionsAreCutAtTheConfiguredNumber() {
		config.setProperty("predict.predictions.number", "2");
		final PredictionManager manager = new PredictionManager(config);
		manager.registerPredictionModel(new PPM(config, ALL));
		feed(manager, "a b c d e");
		// Five distinct tokens are counted, but the configured number keeps only two.
		assertEquals(2, manager.choosePredictions().size());
	}

	@Test
	public void modelsSumTheirValuesUntilOneIsUnregistered() {
		final PredictionManager manager = new PredictionManager(config);
		final PPM first = new PPM(config, ALL);
		final PPM second = new PPM(config, ALL);
		manager.registerPredictionModel(first);
		manager.registerPredictionModel(second);
		// Both models map tokens through the key table in FetchStats, so their results for "x" and
		// "y" meet under one key and their values add up.
		feed(manager, "x y x");
		final List<PredictedToken> both = manager.choosePredictions();
		assertEquals(List.of("y", "x"), tokens(both));
		// Each model predicts "y" at 1.0 from context "x" and "x" at 2/3 from the stateless
		// counts, so the sums are 2.0 and 4/3.
		assertEquals(2.0, both.get(0).getProbability(), 1e-9);
		assertEquals(4.0 / 3, both.get(1).getProbability(), 1e-9);

		assertTrue(manager.unregisterPredictionModel(second));
		// Only the first model remains, so "y" falls back to that model's own 1.0.
		assertEquals(1.0, manager.choosePredictions().get(0).getProbability(), 1e-9);
		feed(manager, "y");
		final List<PredictedToken> after = manager.choosePredictions();
		// The context is now "x y". Context "y" predicts "x" at 1.0, and the stateless counts give
		// "y" 2 of 4, that is 0.5.
		assertEquals(List.of("x", "y"), tokens(after));
		assertEquals(1.0, after.get(0).getProbability(), 1e-9);
		assertEquals(0.5, after.get(1).getProbability(), 1e-9);
	}

	@Test
	public void unsuccessfulTokensAreNotCounted() {
		final PredictionManager manager = new PredictionManager(config);
		manager.registerPredictionModel(new PPM(config, ALL));
		feed(manager, "p q p");
		// PPM still records the fetch in its metrics before returning, but it maps no key and
		// changes no entry.
		manager.addItem("z", false);
		// "z" joins neither the counts nor the context, which stays "q p"
		assertEquals(List.of("q", "p"), tokens(manager.choosePredictions()));
	}

	@Test
	public void statelessFilterChoosesTheContextFreeTokens() {
		// With order 0 each key leaves the context as soon as it is added, so only the stateless
		// entry is ever used.
		config.setProperty("predict.ppm.order", "0");
		final PredictionManager manager = new PredictionManager(config);
		manager.registerPredictionModel(new PPM(config, new StatelessFilter() {
			public boolean acceptForStateless(final String token) {
				return Character.isLetter(token.charAt(0));
			}
		}));
		// The commas fail the filter and are never counted, leaving only "a" and "b" to predict.
		feed(manager, "a , , , b");
		assertEquals(List.of("a", "b"), tokens(manager.choosePredictions()));
	}

	@Test
	public void withoutModelsAddingAndPredictingAreRefused() {
		final PredictionManager manager = new PredictionManager(config);
		try {
			// addItem is refused while no model is registered.
			manager.addItem("a", true);
			fail("addItem without a model");
		} catch (IllegalStateException e) {
			assertEquals("No prediction models registered", e.getMessage());
		}
		final PPM model = new PPM(config, ALL);
		manager.registerPredictionModel(model);
		manager.addItem("a", true);
		// Unregistering the only model brings the manager back to no models, so predicting is
		// refused as well.
		manager.unregisterPredictionModel(model);
		try {
			manager.choosePredictions();
			fail("choosePredictions without a model");
		} catch (IllegalStateException e) {
			assertEquals("No prediction models registered", e.getMessage());
		}
	}
}
