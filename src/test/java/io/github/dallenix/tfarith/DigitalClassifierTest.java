/*
 * Drives DigitalClassifier under Robolectric: initialize loads the model into an interpreter,
 * classify turns a rendered stroke bitmap into text, and close releases the interpreter. Both
 * initialize and classify hand back a Task, which the tests poll to completion and then unwrap,
 * rethrowing the task's own exception so a test can catch the exact type. Strokes are built from
 * flat x,y arrays and rendered with Point2Bitmap. The private interpreter field and convert2String
 * are reached by reflection. Each classify test awaits initialize first.
 */
package io.github.dallenix.tfarith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.android.gms.tasks.Task;

import io.github.dallenix.tfarith.entity.Point;
import io.github.dallenix.tfarith.util.Point2Bitmap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.tensorflow.lite.Interpreter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DigitalClassifierTest {

    /**
     * Maps class index to character: 39 entries, the width of each score row in decode, with the
     * space at index 38 that decode uses as the blank step.
     */
    private static final String RESULT_MAP = "0123456789〇一二三四五六七八九零壹贰叁肆伍陆柒捌玖=.+-×÷<> ";

    private DigitalClassifier classifier;

    @Before
    public void setUp() {
        classifier = new DigitalClassifier(RuntimeEnvironment.getApplication());
    }

    /** Polls for what the classifier's pool does; the test thread is the main looper's. */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(5);
        }
    }

    /**
     * Rethrows the task's exception unchanged rather than wrapping it, so callers catch
     * IOException or IllegalStateException directly.
     */
    static <T> T await(Task<T> task) throws Exception {
        waitUntil(task::isComplete);
        if (task.getException() != null) {
            throw task.getException();
        }
        return task.getResult();
    }

    /**
     * Each array is one stroke of alternating x and y values: {10, 0, 10, 100} gives points (10,0)
     * and (10,100). An odd length throws ArrayIndexOutOfBoundsException on the last x.
     */
    public static ArrayList<ArrayList<Point>> strokes(float[]... lines) {
        ArrayList<ArrayList<Point>> strokes = new ArrayList<>();
        for (float[] line : lines) {
            ArrayList<Point> stroke = new ArrayList<>();
            for (int i = 0; i < line.length; i += 2) {
                stroke.add(new Point(line[i], line[i + 1]));
            }
            strokes.add(stroke);
        }
        return strokes;
    }

    @Test
    public void initializeLoadsTheModel() throws Exception {
        assertFalse(classifier.isInitialized());
        await(classifier.initialize());
        assertTrue(classifier.isInitialized());
    }

    @Test
    public void initializeHandsAnIoFailureToTheTask() throws Exception {
        // A fresh AssetManager has no assets added, so opening the model fails and initialize must
        // report that through its task.
        Context noAssets = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return new AssetManager();
            }
        };
        try {
            await(new DigitalClassifier(noAssets).initialize());
            fail("no model, yet initialize completed");
        } catch (IOException expected) {
        }
    }

    @Test
    public void classifyReadsHandwrittenStrokes() throws Exception {
        await(classifier.initialize());
        // Two vertical strokes 50 apart are expected to read as "11"; the blank bitmap below must
        // give "?".
        Bitmap two = Point2Bitmap.points2Bitmap(
                strokes(new float[]{10, 0, 10, 100}, new float[]{60, 0, 60, 100}), Color.WHITE, Color.BLACK);
        assertEquals("11", await(classifier.classify("11", two)));
        Bitmap empty = Point2Bitmap.points2Bitmap(new ArrayList<>(), Color.WHITE, Color.BLACK);
        assertEquals("?", await(classifier.classify("11", empty)));
    }

    @Test
    public void closeClosesTheInterpreter() throws Exception {
        await(classifier.initialize());
        // The field is read before close so the test can check afterwards that this same
        // interpreter was closed.
        Field field = DigitalClassifier.class.getDeclaredField("interpreter");
        field.setAccessible(true);
        Interpreter interpreter = (Interpreter) field.get(classifier);
        classifier.close();
        Bitmap two = Point2Bitmap.points2Bitmap(
                strokes(new float[]{10, 0, 10, 100}, new float[]{60, 0, 60, 100}), Color.WHITE, Color.BLACK);
        try {
            await(classifier.classify("11", two));
            fail("classified after close");
        } catch (IllegalStateException expected) {
        }
        assertFalse(classifier.isInitialized());
        // Polls, since the close may land later on the classifier's pool; getInputTensor throws
        // IllegalStateException once the interpreter is closed.
        waitUntil(() -> {
            try {
                interpreter.getInputTensor(0);
                return false;
            } catch (IllegalStateException closed) {
                return true;
            }
        });
    }

    @Test
    public void classifyHandsAFailureToTheTask() throws Exception {
        await(classifier.initialize());
        try {
            // A null bitmap must fail inside the task as IllegalStateException, not throw from
            // classify itself.
            await(classifier.classify("11", null));
            fail("no bitmap, yet classify completed");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void faultToleranceRules() {
        // The expectations: an empty first or null second argument gives "?"; a first ">" is kept
        // over a digit; a second holding ">" falls back to the first, as "17" with "1>" gives
        // "17"; otherwise the second wins, as "7" with "5" gives "5".
        assertEquals("?", classifier.faultTolerance("", "3"));
        assertEquals("?", classifier.faultTolerance("3", null));
        assertEquals(">", classifier.faultTolerance(">", "7"));
        assertEquals("7", classifier.faultTolerance("7", ">"));
        assertEquals("17", classifier.faultTolerance("17", "1>"));
        assertEquals("5", classifier.faultTolerance("7", "5"));
    }

    /** Builds a 15 x 39 score matrix whose best class at step i is steps.charAt(i). */
    private String decode(String steps) throws Exception {
        float[][] scores = new float[15][39];
        for (float[] step : scores) {
            // Every step defaults to the space class, so steps past the end of steps read as
            // blanks.
            step[38] = 1;
        }
        for (int i = 0; i < steps.length(); i++) {
            Arrays.fill(scores[i], 0);
            // steps may hold at most 15 characters, each in RESULT_MAP; an unknown one gives index
            // -1 and throws.
            scores[i][RESULT_MAP.indexOf(steps.charAt(i))] = 1;
        }
        // The cast to Object passes the whole matrix as one argument; a bare float[][] would be
        // spread as varargs into its rows.
        Method method = DigitalClassifier.class.getDeclaredMethod("convert2String", float[][].class);
        method.setAccessible(true);
        return (String) method.invoke(classifier, (Object) scores);
    }

    @Test
    public void greedyDecode() throws Exception {
        // Repeats collapse and blanks drop: " 111  " gives "1", while in "11 1" the blank splits
        // the repeats, giving "11".
        assertEquals("1", decode(" 111  "));
        assertEquals("11", decode("11 1"));
        // Per the expectations, 〇–九 digits collect into a numerator and 零–玖 digits into a
        // denominator of one {n|d} group, even when interleaved: 三贰四 gives {34|2}.
        assertEquals("{1|1}+2", decode("一壹+2"));
        assertEquals("{34|2}", decode("三贰四"));
    }
}
