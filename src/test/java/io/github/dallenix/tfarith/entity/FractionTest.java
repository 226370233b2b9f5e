/*
 * Checks how Fraction splits a "prefix{numerator|denominator}" template into its three texts, and
 * how parseContent cuts a whole formula into one Fraction per template plus any trailing text.
 */
package io.github.dallenix.tfarith.entity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;

public class FractionTest {

    private static void assertParts(Fraction fraction, String prefix, String numerator, String denominator) {
        assertEquals(prefix, fraction.getPrefix());
        assertEquals(numerator, fraction.getNumerator());
        assertEquals(denominator, fraction.getDenominator());
    }

    @Test
    public void templateIsSplitIntoPrefixNumeratorAndDenominator() {
        // The prefix is everything before "{"; it may be empty.
        assertParts(new Fraction("a{5|2}"), "a", "5", "2");
        assertParts(new Fraction("{12|345}"), "", "12", "345");
    }

    @Test
    public void marksOutOfOrderOrMissingLeaveTheTextAsPrefix() {
        // Braces out of order, a missing "}", or no braces at all leave the whole text as the
        // prefix with empty numerator and denominator.
        assertParts(new Fraction("a}5|2{"), "a}5|2{", "", "");
        assertParts(new Fraction("{5|2"), "{5|2", "", "");
        assertParts(new Fraction("5+2="), "5+2=", "", "");
    }

    @Test
    public void parseContentSplitsEachFractionAndKeepsTrailingText() {
        ArrayList<Fraction> list = Fraction.parseContent("{1|2}+{3|4}=5");
        assertEquals(3, list.size());
        assertParts(list.get(0), "", "1", "2");
        assertParts(list.get(1), "+", "3", "4");
        // Text after the last "}" becomes its own part with empty fraction fields.
        assertParts(list.get(2), "=5", "", "");

        // With nothing after the last "}" there is no extra part, and an empty side stays an empty
        // string.
        ArrayList<Fraction> emptySides = Fraction.parseContent("{|2}+{34|}");
        assertEquals(2, emptySides.size());
        assertParts(emptySides.get(0), "", "", "2");
        assertParts(emptySides.get(1), "+", "34", "");

        // Null input still yields one part, all three fields empty.
        ArrayList<Fraction> none = Fraction.parseContent(null);
        assertEquals(1, none.size());
        assertParts(none.get(0), "", "", "");
    }
}
