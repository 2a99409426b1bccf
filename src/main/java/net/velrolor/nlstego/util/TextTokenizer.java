package net.velrolor.nlstego.util;

import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.velrolor.nlstego.NLStego;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * (Quasi-)tokenizer for natural language text. Tokens are determined by a
 * set of token patterns; the text between tokens is treated as whitespace.
 * <br>
 * Whitespace is handled like this:
 * <ul>
 *  <li>If the whitespace pattern is
 *      <a href="#setWhitespacePatternEnsured(boolean)">ensured</a>, whitespace
 *      between tokens which doesn't match the whitespace pattern causes an
 *      exception;</li>
 *  <li>if <a href="#setNormalizedWhitespacePrepended(boolean)">
 *      <code>normalized whitespace prepended</code></a> is on, tokens preceded
 *      by non-empty whitespace are returned prepended with the
 *      <a href="#getNormalizedWhitespace()">normalized whitespace</a>.</li>
 * </ul>
 */
public class TextTokenizer {
    /** Default character to use when normalizing whitespace. */
    public final static char DEFAULT_NORMALIZED_WS = ' ';

    /**
     * Matcher for the token pattern, working on the text to tokenize.
     */
    private final Matcher tokenMatcher;
    /**
     * Matcher for the whitespace pattern.
     */
    private final Matcher whitespaceMatcher;
    /**
     * Input to tokenize.
     */
    private CharSequence textToTokenize;
    /**
     * When the last token was found (via {@link #nextToken()}), its start
     * index is recorded here for retrieving leading text and preceding
     * whitespace.
     */
    private int startOfLastMatch;
    /**
     * Before finding the last token, the end index of the next to last
     * token was recorded for retrieving preceding whitespace.
     */
    private int afterPenultimateMatch;
    /**
     * Sequence of whitespace between tokens.
     * Set on demand.
     * @see #findPrecedingWhitespace()
     */
    private String precedingWhitespace;
    /**
     * Whether the whitespace pattern is ensured; if turned on, whitespace
     * between tokens which doesn't match the whitespace pattern causes an
     * exception.
     */
    private boolean whitespacePatternEnsured = false;
    /**
     * Whether normalized whitespace is to be inserted in front of every token
     * preceded by whitespace.
     */
    private boolean normalizedWhitespacePrepended = false;
    /**
     * Prepended in place of the actual whitespace when normalizedWhitespacePrepended is on; the
     * default is a single space.
     */
    private String normalizedWhitespace = String.valueOf(DEFAULT_NORMALIZED_WS);

    /**
     * Creates a tokenizer with a specific token pattern, whitespace pattern
     * and input.
     * <br>
     * A new pattern is built (using multiple pattern clauses if necessary) and
     * passed to a matcher. Then a whitespace pattern may be specified which is
     * used to identify whitespace <i>outside</i> of tokens.
     * @param whitespaceClause  whitespace pattern
     * @param textToTokenize  token content to use pattern on
     * @param tokenClauses  pattern clauses used for building the final pattern
     * @see #reset()
     * @throws PatternSyntaxException   if there is an error in the parameters
     */
    public TextTokenizer(String[] tokenClauses, String whitespaceClause,
            CharSequence textToTokenize) throws PatternSyntaxException {
        // The clauses become one alternation, e.g. {"a", "b"} gives "(?:a|b)", and a single clause
        // is used as is. At each position the first clause that matches wins, so clause order sets
        // priority. Capturing groups are numbered across all clauses of the combined pattern.
        StringBuilder builder;
        if(tokenClauses.length > 1)
            builder = new StringBuilder("(?:");
        else
            builder = new StringBuilder();
        for(int i = 0; i < tokenClauses.length; i++){
            builder.append(tokenClauses[i]);
            if(i == tokenClauses.length - 1) {
                if(tokenClauses.length > 1)
                    builder.append(")");
            } else
                builder.append("|");
        }
        this.textToTokenize = textToTokenize;
        this.tokenMatcher =
                Pattern.compile(builder.toString(),
                Pattern.DOTALL).matcher(textToTokenize);
        this.whitespaceMatcher =
                Pattern.compile(whitespaceClause,
                Pattern.DOTALL).matcher("");
        // Starts in the "no token yet" state, with startOfLastMatch at -1.
        reinit();
    }

    /**
     * A string consisting of all the captured groups (skipping whole matches)
     * of the last token match.
     */
    public final String capturedText() {
        StringBuilder build = new StringBuilder();
        // skip group 0 (the whole match)
        for(int i = 1; i <= tokenMatcher.groupCount(); i++){
            String group = tokenMatcher.group(i);
            if(group != null)
                build.append(group);
        }
        return build.toString();
    }
    
    /**
     * Determines whitespace between last and next to last token, without
     * checking its validity.
     * @throws IllegalStateException if {@link #nextToken()} wasn't called yet
     * @see #findPrecedingWhitespace()
     */
    private void doFindPrecedingWhitespace()
            throws IllegalStateException{
        // A value of -1 means nextToken() has not run since construction or the last reset.
        if (startOfLastMatch < 0) {
            throw new IllegalStateException(NLStego.RES.
                    getString("texttok/call-nextToken"));
        }
        // Cached until the next nextToken() call clears it.
        if (precedingWhitespace == null) {
            precedingWhitespace =
                    textToTokenize.subSequence(afterPenultimateMatch,
                    startOfLastMatch).toString();
        }
    }

    /**
     * Determines whitespace between last and next to last token, checking
     * its validity if the whitespace pattern is ensured.
     * @throws IllegalArgumentException if whitespace is not valid
     */
    private void findPrecedingWhitespace()
            throws IllegalStateException, IllegalArgumentException {
        doFindPrecedingWhitespace();
        // Validation happens only when the pattern is ensured; otherwise any gap is accepted.
        if (isWhitespacePatternEnsured() && !precedingWhitespaceIsValid()) {
            throw new IllegalArgumentException(MessageFormat.
                    format(NLStego.RES.getString(
                    "texttok/illegal-whitespace"), precedingWhitespace,
                    afterPenultimateMatch, startOfLastMatch,
                    whitespaceMatcher.pattern().pattern()));
        }
    }

    /**
     * Character sequence prepended to tokens preceded by whitespace.
     * @see #DEFAULT_NORMALIZED_WS
     */
    public final String getNormalizedWhitespace() {
        return normalizedWhitespace;
    }

    /**
     * Whether non-empty whitespace was found before the token returned by
     * the last call to {@link #nextToken() }.
     * @return whether non-empty whitespace was found left of this
     *          token
     * @throws IllegalStateException if {@link #nextToken() } wasn't called
     *          yet
     * @throws IllegalArgumentException if found whitespace doesn't match
     *          whitespace pattern setting
     * @see #precedingWhitespace()
     */
    public final boolean hasPrecedingWhitespace()
            throws IllegalStateException, IllegalArgumentException {
        findPrecedingWhitespace();
        // For the first token the gap runs from index 0, so leading text counts. Once the input is
        // exhausted, the gap is the text after the last token.
        return precedingWhitespace.length() > 0;
    }

    /**
     * Length of whitespace sequence starting at index 0.
     */
    public int initialWhitespaceCount(String subject){
        // lookingAt() anchors only at the start, unlike matches(). With a pattern that accepts the
        // empty string, the result may be 0.
        whitespaceMatcher.reset(subject);
        if (whitespaceMatcher.lookingAt()) {
            return whitespaceMatcher.end();
        } else
            return 0;
    }
    
    /**
     * Whether found tokens preceded by whitespace are to be prepended with
     * normalized whitespace.
     * @return value of previously invoked
     *          {@link #setNormalizedWhitespacePrepended(boolean)}
     * @see #isWhitespacePatternEnsured()
     * @see #setWhitespacePatternEnsured(boolean)
     */
    public final boolean isNormalizedWhitespacePrepended() {
        return normalizedWhitespacePrepended;
    }

    /**
     * Whether a subset of text is valid whitespace (as defined by
     * <code>whitespaceClause</code>). Empty text is always valid.
     */
    public boolean isValidWhitespace(String subset) {
        // matches() requires the whole subset to fit the pattern.
        if (subset.length() > 0) {
            whitespaceMatcher.reset(subset);
            return whitespaceMatcher.matches();
        } else
            return true;
    }
    
    /**
     * Whether whitespace pattern is ensured: Only whitespace (sequences)
     * defined by whitespace pattern may occur.
     * @see #setWhitespacePatternEnsured(boolean)
     */
    public final boolean isWhitespacePatternEnsured() {
        return whitespacePatternEnsured;
    }

    /**
     * Text until the start of the last token - it has to
     * follow a call to {@link #nextToken() } before
     * @return the text to the left of the last token, including
     *          {@link #precedingWhitespace() }
     * @throws IllegalStateException if there wasn't any call to
     *          {@link #nextToken() }
     */
    public CharSequence leftText() throws
            IllegalStateException {
        if (startOfLastMatch < 0) {
            throw new IllegalStateException(NLStego.RES.
                    getString("texttok/call-nextToken"));
        }
        // Includes all earlier tokens and the gap before the last one. Once the input is
        // exhausted, this is the whole text.
        return textToTokenize.subSequence(0, startOfLastMatch);
    }

    /**
     * Next token, from position returned by
     * {@link Matcher#find()} on underlying token matching pattern.<br/>
     * <br/>
     * If setting {@link #setNormalizedWhitespacePrepended(boolean)}, the
     * specified normalized whitespace is inserted in front of the
     * token if there was any whitespace preceding it.
     * 
     * @return the next token satisfying the specified token pattern, or
     * <code>null</code> if there is none
     * @throws IllegalArgumentException if {@link #setWhitespacePatternEnsured(boolean) }
     *          was set and invalid whitespace
     * @see #setWhitespacePatternEnsured(boolean)
     */
    public final String nextToken() throws IllegalArgumentException {
        // preceding whitespace is determined anew for each token
        precedingWhitespace = null;
        // recorded before finding the last token, used for retrieving
        // preceding whitespace
        if (startOfLastMatch >= 0
                && startOfLastMatch < textToTokenize.length()) {
            // Skipped on the first call, where the gap starts at 0. Also skipped after a failed
            // find, where end() would throw, so afterPenultimateMatch stays at the end of the last
            // real token.
            afterPenultimateMatch = tokenMatcher.end();
        }
        String token;
        if (tokenMatcher.find()) {
            token = tokenMatcher.group();
            startOfLastMatch = tokenMatcher.start();
        } else {
            token = null;
            // Setting the start to the text length makes the gap after the last token available as
            // preceding whitespace, and makes leftText() return the full text.
            startOfLastMatch = textToTokenize.length();
        }
        
        // when enabled, prepend normalized whitespace in front of
        // tokens which come with preceding whitespace
        if (token != null && isNormalizedWhitespacePrepended()
                && hasPrecedingWhitespace()) {
            // hasPrecedingWhitespace() may throw IllegalArgumentException here when the pattern is
            // ensured. With prepending off, an invalid gap goes unnoticed until it is queried.
            return getNormalizedWhitespace() + token;
        } else
            return token;
    }

    /**
     * Whitespace before current (or last) token.
     * @see #hasPrecedingWhitespace()
     * @throws IllegalStateException if there wasn't any call to
     *          {@link #nextToken() }
     * @throws IllegalArgumentException if found whitespace doesn't match
     *          whitespace pattern setting
     */
    public final String precedingWhitespace()
            throws IllegalStateException, IllegalArgumentException {
        findPrecedingWhitespace();
        return precedingWhitespace;
    }

    /**
     * Whether the whitespace before the current token matches this
     * tokenizer's whitespace pattern.
     */
    public boolean precedingWhitespaceIsValid()
            throws IllegalStateException {
        doFindPrecedingWhitespace();
        return isValidWhitespace(precedingWhitespace);
    }

    /**
     * Reinits values resetting match-related information and whitespace records.
     */
    private void reinit(){
        startOfLastMatch = -1;
        afterPenultimateMatch = 0;
        precedingWhitespace = null;
    }
    
    public final void reset(){
        // Keeps the same text and starts tokenizing again from the beginning.
        tokenMatcher.reset();
        reinit();
    }

    /**
     * Resets matcher with a (new) object to match against this pattern, and
     * reinitializes matching state.
     * @param textToTokenize  text to tokenize
     */
    public final void reset(CharSequence textToTokenize) {
        // The matcher and the stored text must change together, since gaps and left or right text
        // are cut from textToTokenize at matcher indices.
        tokenMatcher.reset(textToTokenize);
        this.textToTokenize = textToTokenize;
        reinit();
    }

    /**
     * Text from end of last token - it has to follow
     * successful token matching.
     * @return the text to the right of last token found
     * @throws IllegalStateException if there wasn't any call to
     *          {@link #nextToken() }, or none was successful
     */
    public CharSequence rightText()
            throws IllegalStateException{
        if (startOfLastMatch < 0) {
            throw new IllegalStateException(NLStego.RES.
                    getString("texttok/call-nextToken"));
        }
        // Uses the end of the last successful match.
        return textToTokenize.
                subSequence(tokenMatcher.end(), textToTokenize.length());
    }


    /**
     * Sets sequence prepended to tokens preceded by whitespace.
     * @see #DEFAULT_NORMALIZED_WS
     */
    public final void setNormalizedWhitespace(final String normalizedWhitespace) {
        this.normalizedWhitespace = normalizedWhitespace;
    }

    /**
     * Setting for whether normalized whitespace is to be prepended in front
     * of every found token preceded by whitespace.
     * @see #nextToken()
     * @see #setNormalizedWhitespace(java.lang.String)
     * @param normalizedWhitespacePrepended whether to prepend normalized
     *          whitespace
     */
    public final void setNormalizedWhitespacePrepended(
            final boolean normalizedWhitespacePrepended) {
        this.normalizedWhitespacePrepended = normalizedWhitespacePrepended;
    }

    /**
     * Sets setting for whether whitespace pattern is ensured.
     * @see #isWhitespacePatternEnsured()
     */
    public final void setWhitespacePatternEnsured(
            final boolean whitespacePatternEnsured) {
        this.whitespacePatternEnsured = whitespacePatternEnsured;
    }

    @Override
    public String toString() {
        ToStringBuilder builder = new ToStringBuilder(this).
                append("token pattern",
                tokenMatcher.pattern().pattern()).
                append("whitespace pattern",
                whitespaceMatcher.pattern().pattern()).
                append("whitespace pattern ensured",
                whitespacePatternEnsured);
        // The normalized whitespace is shown only when it is in use.
        if (normalizedWhitespacePrepended){
            builder.append("normalized whitespace (is prepended)",
                    normalizedWhitespace);
        }
        return builder.toString();
    }

    /**
     * Length of whitespace sequence ending at last character of input.
     */
    public int trailingWhitespaceCount(String subject){
        // The pattern is compiled anew on each call, grouped with an end anchor appended and with
        // its own flags. find() returns the first position from which whitespace runs to the end;
        // e.g. "ab  " gives 2 with the default pattern.
        Matcher endingMatcher =
                Pattern.compile("(?:" + whitespaceMatcher.pattern().pattern() +
                ")\\z", whitespaceMatcher.pattern().flags()).matcher(subject);
        if (endingMatcher.find()) {
            return endingMatcher.group().length();
        } else
            return 0;
    }
    
}
