package io.github.dallenix.tfarith.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.github.dallenix.tfarith.R;
import io.github.dallenix.tfarith.entity.Fraction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FractionViewTest {

    private FractionView view;

    @Before
    public void setUp() {
        view = new FractionView(RuntimeEnvironment.getApplication());
    }

    private String text(int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private int containerVisibility() {
        return view.findViewById(R.id.fraction_container).getVisibility();
    }

    @Test
    public void aFractionShowsItsPrefixAndParts() {
        // The text before "{", here "1+", fills the prefix view.
        view.setText(new Fraction("1+{5|2}"));
        assertEquals("1+", text(R.id.text_prefix));
        assertEquals("5", text(R.id.text_numerator));
        assertEquals("2", text(R.id.text_denominator));
        assertEquals(View.VISIBLE, containerVisibility());
    }

    @Test
    public void anEmptyPartOrPlainTextHidesTheFraction() {
        // Showing a full fraction first makes the later hide a real change from visible.
        view.setText(new Fraction("{5|2}"));
        view.setText(new Fraction("{|2}"));
        assertEquals(View.GONE, containerVisibility());

        view.setText(new Fraction("{5|2}"));
        // Plain text clears a fraction shown before: the prefix shows "=3" and the container is
        // gone again.
        view.setText("=3");
        assertEquals("=3", text(R.id.text_prefix));
        assertEquals(View.GONE, containerVisibility());
    }

    @Test
    public void textSizeScalesDividerAndSpacingAndColourReachesEveryPart() {
        view.setTextSize(36);
        view.setTextColor(Color.RED);
        TextView prefix = view.findViewById(R.id.text_prefix);
        TextView numerator = view.findViewById(R.id.text_numerator);
        TextView denominator = view.findViewById(R.id.text_denominator);
        assertEquals(36f, prefix.getTextSize(), 0.01f);
        assertEquals(36f, denominator.getTextSize(), 0.01f);
        // At size 36 the divider is 3 px high.
        assertEquals(3, view.findViewById(R.id.view_divider).getLayoutParams().height);
        // At size 36 the numerator and denominator get margins of -8, pulling them in toward the
        // divider.
        assertEquals(-8, ((ViewGroup.MarginLayoutParams) numerator.getLayoutParams()).bottomMargin);
        assertEquals(-8, ((ViewGroup.MarginLayoutParams) denominator.getLayoutParams()).topMargin);
        assertEquals(Color.RED, prefix.getCurrentTextColor());
        assertEquals(Color.RED, numerator.getCurrentTextColor());
    }
}
