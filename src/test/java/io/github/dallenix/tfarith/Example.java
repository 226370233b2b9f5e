/*
 * Acts as a caller of the library: shows a fraction question in DigitalFormulaView, renders two
 * handwritten strokes to a bitmap, and has DigitalClassifier read them as the answer. The
 * classifier must finish initialize before classify, and is closed once the answer is in. The
 * answer is appended to the question, shown again, and split with Fraction.parseContent to print
 * each part.
 */
package io.github.dallenix.tfarith;

import static io.github.dallenix.tfarith.DigitalClassifierTest.await;
import static io.github.dallenix.tfarith.DigitalClassifierTest.strokes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import io.github.dallenix.tfarith.entity.Fraction;
import io.github.dallenix.tfarith.util.Point2Bitmap;
import io.github.dallenix.tfarith.view.DigitalFormulaView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the library's caller, an arithmetic app, with Robolectric as the Android host:
 * mvn test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Each {n|d} is a fraction template, numerator before the bar and denominator after it.
        String question = "{11|2}+{11|2}=";
        DigitalFormulaView formulaView = new DigitalFormulaView(context);
        formulaView.setTextSize(30);
        formulaView.setTextColor(Color.BLACK);
        formulaView.setContent(question);

        // The answer, written by hand as two strokes side by side.
        Bitmap picture = Point2Bitmap.points2Bitmap(
                strokes(new float[]{120, 40, 121, 90, 122, 140}, new float[]{180, 40, 180, 140}),
                Color.WHITE, Color.BLACK);
        // initialize and classify both complete asynchronously; await blocks the test until each
        // Task is done and rethrows any failure.
        DigitalClassifier classifier = new DigitalClassifier(context);
        await(classifier.initialize());
        String answer = await(classifier.classify("11", picture));
        formulaView.setContent(question + answer);
        classifier.close();

        // If the answer reads "11", the parts are ("", 11, 2), ("+", 11, 2) and ("=11", "", ""):
        // trailing text becomes a last part with no fraction.
        for (Fraction part : Fraction.parseContent(question + answer)) {
            System.out.println("part: prefix '" + part.getPrefix() + "', numerator '" + part.getNumerator()
                    + "', denominator '" + part.getDenominator() + "'");
        }
        // The view holds one child per parsed part, so the count matches the lines printed above.
        System.out.println("recognized answer: " + answer + " (" + formulaView.getChildCount() + " parts shown)");
    }
}
