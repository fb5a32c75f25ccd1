/*
 * Wraps one single-line Android EditText for native code: each setter posts its change to the UI
 * thread with runOnUiThread and returns at once, while the constructor and getScreenshot block the
 * calling thread on a Semaphore until the UI-thread work has run. Every text change goes back to
 * native code through onFieldTextChange, tagged with this instance's id. m_editText is created on
 * the UI thread and shared with callers, so every UI-thread block checks it for null before use.
 */
package com.bralevo.qtshare;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.bralevo.PokerLog;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QtAndroidEditTextController {
    /**
     * Assigned inside the UI-thread runnable and read from the caller's thread by getEditText, so
     * it is null until that runnable has run.
     */
    private EditText m_editText = null;

    private final Activity m_activity;
    /**
     * Passed back with every native callback so native code can tell which field raised it.
     */
    private final long m_id;
    private final long BLOCKING_TIMEOUT = 250;

    /**
     * Creates and initializes an Android EditText control.
     *
     * @param activity the Android activity to use as a parent context for the Android EditText control
     * @param id       the id of this instance
     */
    public QtAndroidEditTextController(Activity activity, long id) {
        this.m_activity = activity;
        this.m_id = id;

        // Starts with zero permits, so acquire waits until the UI runnable releases. If the
        // constructor runs on the UI thread, runOnUiThread executes the runnable at once, so
        // release comes before acquire and nothing deadlocks.
        final Semaphore sem = new Semaphore(0);
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_editText = new EditText(m_activity);
                m_editText.setBackgroundColor(Color.TRANSPARENT);
                m_editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                m_editText.setSingleLine(true);
                m_editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                m_editText.setIncludeFontPadding(false);
                // Removing padding and font padding lets the text sit flush with the view's
                // bounds.
                m_editText.setPadding(0, 0, 0, 0);
                m_editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        // Sends the whole current text, not the changed range. onTextChanged runs
                        // after the change, so getText already holds the new content. Because
                        // setText also triggers the watcher, changes made through setFieldText are
                        // reported too.
                        onFieldTextChange(m_id, m_editText.getText().toString());
                    }

                    @Override
                    public void afterTextChanged(Editable editable) { }
                });

                sem.release();
            }
        });

        try {
            // If the wait is interrupted, the exception is printed and the constructor may return
            // before the EditText exists, a case the null checks in the setters cover.
            sem.acquire();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setTextFontSize(final int iFontSize) {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_editText != null) {
                    // The size is in density-independent pixels, so the same value gives the same
                    // physical size across screen densities.
                    m_editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, iFontSize);
                }
            }
        });
    }

    public void setEnabled(final boolean bEnabled) {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_editText != null) {
                    m_editText.setEnabled(bEnabled);
                }
            }
        });
    }

    public void setHideCharacters(final boolean bHideCharacters) {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_editText != null) {
                    // Null removes the transformation, so the characters are shown as typed.
                    m_editText.setTransformationMethod(bHideCharacters ? new PasswordTransformationMethod() : null);

                    // Move cursor to back end of field after visibility is changed
                    int position = m_editText.getText().length();
                    m_editText.setSelection(position, position);
                }
            }
        });
    }

    public void setPlaceholderText(final String sPlaceholderText) {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_editText != null) {
                    m_editText.setHint(sPlaceholderText);
                }
            }
        });
    }

    public void setTextColor(final String sTextColor) {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_editText != null) {
                    // Color.parseColor takes forms such as "#RRGGBB", "#AARRGGBB" or a color name.
                    m_editText.setTextColor(Color.parseColor(sTextColor));
                }
            }
        });
    }

    public void setFieldText(final String sFieldText) {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_editText != null) {
                    m_editText.setText(sFieldText);
                }
            }
        });
    }

    /**
     * The regex is checked against each typed or pasted character on its own, not against the
     * whole field.
     */
    public void setInputValidatorRegex(final String sInputValidator) {
        PokerLog.i("===== Android EditText input", "validator1");

        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PokerLog.i("===== Android EditText input", "validator2");

                // An empty regex leaves the current filters in place. Otherwise setFilters
                // replaces every filter already on the field with this single one.
                if (m_editText != null && !sInputValidator.isEmpty()) {
                    PokerLog.i("===== Android EditText input", "validator3");

                    InputFilter inputWhitelist = new InputFilter() {
                        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                            // Each inserted character must fully match the pattern by itself, so
                            // the pattern has to describe one character. With "[0-9]", pasting
                            // "12a" is rejected whole: 'a' fails, and returning "" drops the
                            // entire insertion. Returning null keeps the source unchanged.
                            for (int i = start; i < end; i++) {
                                String checkMe = String.valueOf(source.charAt(i));
                                Pattern pattern = Pattern.compile(sInputValidator);
                                Matcher matcher = pattern.matcher(checkMe);
                                boolean valid = matcher.matches();
                                if (!valid) {
                                    return "";
                                }
                            }

                            return null;
                        }
                    };

                    m_editText.setFilters(new InputFilter[]{inputWhitelist});
                }
            }
        });
    }

    /**
     * Renders the field into a bitmap the size of its current layout. Returns null if the view is
     * missing, has zero width or height, or does not finish within the 1000 ms wait.
     */
    public Bitmap getScreenshot() {
        // A one-element array lets the UI-thread runnable hand the bitmap back out of the
        // anonymous class.
        final Bitmap[] result = new Bitmap[1];
        final Semaphore sem = new Semaphore(0);

        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_editText != null) {
                    PokerLog.i("===== Android EditText ", "width: " + m_editText.getWidth());
                    PokerLog.i("===== Android EditText ", "height: " + m_editText.getHeight());

                    if (m_editText.getWidth() > 0 && m_editText.getHeight() > 0) {
                        Bitmap bitmap = Bitmap.createBitmap(
                                m_editText.getWidth(),
                                m_editText.getHeight(),
                                Bitmap.Config.ARGB_8888
                        );

                        Canvas canvas = new Canvas(bitmap);
                        m_editText.draw(canvas);

                        result[0] = bitmap;
                    }

                    // The release sits inside the null check, so with no EditText the caller waits
                    // the full timeout and gets null.
                    sem.release();

                    PokerLog.i("===== Android EditText screenshot: ", "released");
                }
            }
        });

        try {
            // The boolean from tryAcquire is not checked. After a timeout the method returns
            // whatever result[0] holds at that moment.
            sem.tryAcquire(1000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result[0];
    }

    /**
     * Returns the shared view directly, possibly null. Anything done to it must happen on the UI
     * thread.
     */
    public EditText getEditText() {
        return m_editText;
    }

    /**
     * Requests focus, then sends a synthetic down/up touch pair so the field receives a tap as if
     * the user had touched it.
     */
    public void forceActiveFocus() {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (m_editText != null) {
                        PokerLog.i("===== Android EditText", "request focus");

                        // The tap is sent only when the view accepts focus. If requestFocus
                        // returns false, nothing more happens.
                        if (m_editText.requestFocus()) {
                            PokerLog.i("===== Android EditText", "simulate touch event");

                            long downTime = SystemClock.uptimeMillis();
                            long eventTime = SystemClock.uptimeMillis();
                            // Width and height are the view's bottom-right corner in local
                            // coordinates. For a 300×48 field, the tap lands at (300, 48), the far
                            // end of the text area.
                            int x = m_editText.getWidth();
                            int y = m_editText.getHeight();
                            int metaState = 0;

                            // Simulate a press
                            MotionEvent press = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, x, y, metaState);
                            m_editText.dispatchTouchEvent(press);
                            // recycle returns the event to the system pool, so it must not be used
                            // after this call.
                            press.recycle();

                            // Simulate a release
                            MotionEvent release = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, x, y, metaState);
                            m_editText.dispatchTouchEvent(release);
                            release.recycle();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private native void onLayoutChangeRequest(long id);
    /**
     * Native methods bound through JNI. onFieldTextChange receives this instance's id and the full
     * field text.
     */
    private native void onFieldTextChange(long id, String sFieldText);
}
