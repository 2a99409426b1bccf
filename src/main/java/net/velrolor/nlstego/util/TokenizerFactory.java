package net.velrolor.nlstego.util;

/**
 * Natural language tokenizer factory. Provides tokenizers with
 * predefined token patterns and a common whitespace pattern.
 * <br>
 * <strong>Unicode-aware whitespaces:</strong>
 * <ul>
 *  <li>Unicode separator characters (\p{Z})</li>
 *  <li>Unicode control and other characters (\p{C})</li>
 * </ul>
 * The following character properties are used in token patterns:
 * <ul>
 *  <li>letters (\p{L}) and marks (\p{M})</li>
 *  <li>numbers (\p{N})</li>
 *  <li>symbols (\p{S})</li>
 *  <li>punctuation characters (\p{P})</li>
 * </ul>
 */
public class TokenizerFactory {
    /** Whitespace: any sequence of Unicode separators (Z) and control or
     * other characters (C). */
    public final static String WHITESPACE_CONTROL_OTHER = "[\\p{Z}\\p{C}]*";

    /**
     * Builds a tokenizer which recognizes list of tokens: Sequences of
     * alpha-numeric characters, sequences of symbols and
     * punctuation characters with subsequent repetitions of the same
     * character.
     * Alpha-numeric characters are given priority over punctuation.
     *
     * @see TextTokenizer
     */
    public static TextTokenizer createAlnumTokenizer(CharSequence textToTokenize){
        // capturedText() returns the word for letter, mark and number tokens, the character for
        // punctuation tokens, and nothing for symbol tokens. The punctuation group is group 2 of
        // the combined pattern, so \2 repeats the same character.
        return new TextTokenizer(new String[]{"([\\p{L}\\p{M}\\p{N}]+)",
                    "\\p{S}+", "(\\p{P})\\2*"},
                    TokenizerFactory.WHITESPACE_CONTROL_OTHER,
                    textToTokenize);
    }

    /**
     * Builds a tokenizer which gives tokens priority to general categories
     * L and M, N, S, and P - in that order.
     *
     * @see TextTokenizer
     */
    public static TextTokenizer createCategoryTokenizer(CharSequence textToTokenize){
        // Letters and numbers are separate clauses, so "abc123" yields two tokens. capturedText()
        // is empty for symbol and punctuation tokens.
        return new TextTokenizer(new String[]{"([\\p{L}\\p{M}]+)",
                "(\\p{N}+)",
                "\\p{S}+", "\\p{P}+"},
                TokenizerFactory.WHITESPACE_CONTROL_OTHER,
                textToTokenize);
    }

    /**
     * Builds a tokenizer which distinguishes letters, numbers,
     * mathematical symbols (\p{Sm}), currency symbols (\p{Sc}), other symbols
     * (\p{Sk} and \p{So}) and punctuation characters (\p{P}) with subsequent
     * repetitions of the same character.
     *
     * @see TextTokenizer
     */
    public static TextTokenizer createThoroughTokenizer(CharSequence textToTokenize){
        // Only the punctuation clause has a group, so it is group 1 and \1 repeats the same
        // character: "!!!" is one token, "!?" two. capturedText() gives that single character, and
        // nothing for other tokens.
        return new TextTokenizer(new String[]{"[\\p{L}\\p{M}]+",
                "\\p{N}+", "\\p{Sm}+", "\\p{Sc}+", "[\\p{Sk}\\p{So}]+",
                "(\\p{P})\\1*"},
                TokenizerFactory.WHITESPACE_CONTROL_OTHER,
                textToTokenize);
    }
}
