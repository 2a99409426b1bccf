/*
 * Exercises TextTokenizer, built through TokenizerFactory and through its own constructor. Tokens
 * come from a pull loop of nextToken calls that returns null at the end. The tests also cover
 * per-token queries on captured text and surrounding whitespace, reset, normalized whitespace,
 * strict gap checking and whitespace counting. The queries refer to the token last returned, so
 * they are refused until nextToken has run.
 */
package net.velrolor.nlstego.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TextTokenizerTest {

    private static List<String> tokens(TextTokenizer tokenizer) {
        List<String> tokens = new ArrayList<String>();
        String token;
        // Stops at the first null, which marks the end of input.
        while ((token = tokenizer.nextToken()) != null) {
            tokens.add(token);
        }
        return tokens;
    }

    @Test
    public void alnumTokenizerSplitsWordsSymbolsAndRepeatedPunctuation() {
        TextTokenizer tokenizer =
                TokenizerFactory.createAlnumTokenizer(" Hello,  world!!! 42+");
        assertEquals("Hello", tokenizer.nextToken());
        assertEquals("Hello", tokenizer.capturedText());
        // The gap before the first token is reported too, here the single leading space.
        assertEquals(" ", tokenizer.precedingWhitespace());
        assertEquals(",", tokenizer.nextToken());
        // The comma follows Hello directly, so no gap precedes it.
        assertFalse(tokenizer.hasPrecedingWhitespace());
        assertEquals("world", tokenizer.nextToken());
        assertEquals("  ", tokenizer.precedingWhitespace());
        // leftText runs up to the current token, its preceding gap included, and rightText starts
        // just after that token.
        assertEquals(" Hello,  ", tokenizer.leftText().toString());
        assertEquals("!!! 42+", tokenizer.rightText().toString());
        assertEquals("!!!", tokenizer.nextToken());
        // A run of repeated punctuation comes back whole while capturedText gives only "!"; for
        // "+" capturedText is empty.
        assertEquals("!", tokenizer.capturedText());
        assertEquals("42", tokenizer.nextToken());
        assertEquals("+", tokenizer.nextToken());
        assertEquals("", tokenizer.capturedText());
        assertEquals(null, tokenizer.nextToken());
        // Once input is exhausted, leftText covers all of it.
        assertEquals(" Hello,  world!!! 42+", tokenizer.leftText().toString());

        // reset() rewinds the same input; reset(String) swaps in new input.
        tokenizer.reset();
        assertEquals("Hello", tokenizer.nextToken());
        tokenizer.reset("a b");
        assertEquals(2, tokens(tokenizer).size());
    }

    @Test
    public void categoryAndThoroughTokenizersSeparateCategories() {
        // Letters, digits and symbols split by category. The category tokenizer keeps "!?"
        // together, while the thorough one splits "!!" from "?" and "+" from "$".
        assertEquals(List.of("abc", "123", "$", "!?"), tokens(
                TokenizerFactory.createCategoryTokenizer("abc123$!?")));
        assertEquals(List.of("abc", "123", "+", "$", "!!", "?"), tokens(
                TokenizerFactory.createThoroughTokenizer("abc 123+$!!?")));
    }

    @Test
    public void normalizedWhitespaceIsPrependedToTokensAfterAGap() {
        TextTokenizer tokenizer = TokenizerFactory.createAlnumTokenizer("a \t b.c");
        tokenizer.setNormalizedWhitespacePrepended(true);
        tokenizer.setNormalizedWhitespace("_");
        // The gap before b becomes "_" on its front; "." and "c" follow no gap and stay bare.
        assertEquals(List.of("a", "_b", ".", "c"), tokens(tokenizer));
    }

    @Test
    public void ensuredWhitespacePatternRejectsOtherGaps() {
        TextTokenizer tokenizer =
                new TextTokenizer(new String[]{"\\p{L}+"}, " *", "ab -cd");
        tokenizer.setWhitespacePatternEnsured(true);
        // With the check on, nextToken still returns both tokens; the bad gap surfaces only when
        // it is queried.
        assertEquals("ab", tokenizer.nextToken());
        assertEquals("cd", tokenizer.nextToken());
        try {
            tokenizer.precedingWhitespace();
            fail("an invalid gap is accepted");
        } catch (IllegalArgumentException e) {
            assertEquals("Illegal whitespace \" -\" from index 2 to 4: it does"
                    + " not match the whitespace pattern  *", e.getMessage());
        }
        // The validity check reports the same failure without throwing.
        assertFalse(tokenizer.precedingWhitespaceIsValid());
    }

    @Test
    public void whitespaceQueriesBeforeTheFirstTokenAreRefused() {
        TextTokenizer tokenizer = TokenizerFactory.createAlnumTokenizer("a");
        try {
            tokenizer.leftText();
            fail("leftText before nextToken");
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().contains("nextToken()"));
        }
    }

    @Test
    public void countsInitialAndTrailingWhitespace() {
        TextTokenizer tokenizer = TokenizerFactory.createAlnumTokenizer("");
        // The tokenizer's own input plays no part; each count reads the string passed in: two
        // spaces at the front, a space and newline at the end.
        assertEquals(2, tokenizer.initialWhitespaceCount("  ab \n"));
        assertEquals(2, tokenizer.trailingWhitespaceCount("  ab \n"));
        assertEquals(0, tokenizer.initialWhitespaceCount("ab"));
        assertEquals(0, tokenizer.trailingWhitespaceCount("ab"));
        TextTokenizer alternation = new TextTokenizer(new String[]{"\\w+"}, " +|-.", "");
        // With the alternation pattern only the final two characters count, not the three spaces
        // inside the text.
        assertEquals(2, alternation.trailingWhitespaceCount("a   b-\n"));
    }
}
