/*
 * Checks DigitalFormulaView, which lays out a formula as one child part per parsed fraction or
 * text piece. setContent replaces the old parts, and the text size and colour set on the view
 * reach every part, whether set before or after the content. With a fixed height the text is
 * shrunk so the tallest part fits.
 */
package io.github.dallenix.tfarith.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

import io.github.dallenix.tfarith.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DigitalFormulaViewTest {

    private DigitalFormulaView view;

    @Before
    public void setUp() {
        view = new DigitalFormulaView(RuntimeEnvironment.getApplication());
        // The size is set before any content exists, so setContent must pass it to the parts it
        // creates.
        view.setTextSize(40);
    }

    private TextView part(int index, int id) {
        return view.getChildAt(index).findViewById(id);
    }

    @Test
    public void setContentShowsOnePartEachAndReplacesTheOldOnes() {
        view.setContent("1+{1|2}=");
        // The second call must replace the four parts of the first, not add to them: three parts,
        // ("", 3, 4), ("+", 1, 4) and ("=1").
        view.setContent("{3|4}+{1|4}=1");
        assertEquals(3, view.getChildCount());
        assertEquals("3", part(0, R.id.text_numerator).getText().toString());
        assertEquals("+", part(1, R.id.text_prefix).getText().toString());
        assertEquals("=1", part(2, R.id.text_prefix).getText().toString());
        assertEquals(40f, part(2, R.id.text_prefix).getTextSize(), 0.01f);
    }

    @Test
    public void textColourReachesTheParts() {
        view.setContent("{3|4}=");
        // The colour is set after setContent, so it must reach parts that already exist.
        view.setTextColor(Color.BLUE);
        assertEquals(Color.BLUE, part(0, R.id.text_denominator).getCurrentTextColor());
        assertEquals(Color.BLUE, part(1, R.id.text_prefix).getCurrentTextColor());
    }

    private float fittedSize(String formula) {
        // A fixed 60 px height makes the view fit its text; the view is reused, so each call sets
        // the height again before new content.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 60));
        view.setContent(formula);
        return part(0, R.id.text_prefix).getTextSize();
    }

    @Test
    public void aFixedHeightShrinksTheTextToTheTallestPart() {
        // "={12|34}" holds its fraction in the first part and "{12|34}=" in the first of two, yet
        // both must shrink to the same size below 40.
        float fractionLast = fittedSize("={12|34}");
        float fractionFirst = fittedSize("{12|34}=");
        assertTrue(fractionLast < 40);
        assertEquals(fractionLast, fractionFirst, 0.01f);
    }
}
