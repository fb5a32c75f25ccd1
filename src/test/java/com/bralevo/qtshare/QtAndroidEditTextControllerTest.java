/*
 * Exercises QtAndroidEditTextController, which wraps an EditText for a native text field
 * identified by a number (7 here). The nested shadow replaces the native text-change callback, so
 * each report lands in NativeCalls as "<id> <text>". The tests drive the field both through the
 * controller's setters and directly through the EditText it exposes.
 */
package com.bralevo.qtshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.bralevo.NativeCalls;
import com.bralevo.PokerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = QtAndroidEditTextControllerTest.ShadowField.class)
public class QtAndroidEditTextControllerTest {
    /**
     * Replaces the native callback, recording "7 abc" for id 7 and text "abc".
     */
    @Implements(QtAndroidEditTextController.class)
    public static class ShadowField {
        @Implementation
        protected void onFieldTextChange(long id, String text) {
            NativeCalls.add(id + " " + text);
        }
    }

    private PokerActivity activity;
    private QtAndroidEditTextController controller;
    private EditText field;

    @Before
    public void setUp() {
        NativeCalls.clear();
        activity = Robolectric.buildActivity(PokerActivity.class).setup().get();
        controller = new QtAndroidEditTextController(activity, 7);
        field = controller.getEditText();
    }

    @Test
    public void creationBuildsAPlainSingleLineField() {
        // A new field has a transparent background, one line, plain text without suggestions, and
        // a Done action.
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) field.getBackground()).getColor());
        assertEquals(1, field.getMaxLines());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, field.getInputType());
        assertEquals(EditorInfo.IME_ACTION_DONE, field.getImeOptions());
    }

    @Test
    public void everyChangeSendsTheWholeText() {
        // Every change reports the full text, not the change: setting "ab" and then appending "c"
        // sends "7 ab" and then "7 abc".
        controller.setFieldText("ab");
        field.append("c");
        assertEquals(java.util.Arrays.asList("7 ab", "7 abc"), NativeCalls.all());
    }

    @Test
    public void validatorAcceptsOrRejectsEachInsertionWhole() {
        // The pattern is checked against each inserted chunk as a whole. "12" is all digits and is
        // kept, while "12a" is refused entirely, leaving "12".
        controller.setInputValidatorRegex("[0-9]");
        field.append("12");
        field.append("12a");
        assertEquals("12", field.getText().toString());
        // Deletions are not filtered, so removing a character works while the pattern is set.
        field.getText().delete(1, 2);
        assertEquals("1", field.getText().toString());
        // After an empty pattern is set, "x" still does not get in and the text stays "1".
        controller.setInputValidatorRegex("");
        field.append("x");
        assertEquals("1", field.getText().toString());
    }

    @Test
    public void appearanceAndFocus() {
        // Hiding applies a password transformation and leaves the cursor at the end, position 6
        // for "secret"; showing removes the transformation.
        controller.setFieldText("secret");
        controller.setHideCharacters(true);
        assertTrue(field.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(6, field.getSelectionStart());
        controller.setHideCharacters(false);
        assertNull(field.getTransformationMethod());

        controller.setPlaceholderText("Amount");
        controller.setTextColor("#FF0000");
        controller.setTextFontSize(14);
        assertEquals("Amount", field.getHint().toString());
        assertEquals(Color.RED, field.getCurrentTextColor());
        // The size is multiplied by display density, so 14 becomes 14 pixels at density 1.0 and 42
        // at 3.0.
        assertEquals(14 * activity.getResources().getDisplayMetrics().density, field.getTextSize(), 0.01f);

        int[] touches = {0};
        // The listener counts touches and returns false, since the counter is never negative, so
        // the events are not consumed.
        field.setOnTouchListener((view, event) -> ++touches[0] < 0);
        // The field must be attached to a window before it can take focus; forceActiveFocus then
        // delivers two touch events to it.
        activity.setContentView(field);
        controller.forceActiveFocus();
        assertTrue(field.hasFocus());
        assertEquals(2, touches[0]);
        controller.setEnabled(false);
        assertFalse(field.isEnabled());
    }

    @Test
    public void screenshotHasTheLaidOutSize() {
        // An unlaid-out field has no size, so there is no screenshot; after a 120 by 40 layout the
        // bitmap matches that size.
        assertNull(controller.getScreenshot());
        field.layout(0, 0, 120, 40);
        Bitmap shot = controller.getScreenshot();
        assertEquals(120, shot.getWidth());
        assertEquals(40, shot.getHeight());
    }
}
