/*
 * Shows a ClockView full screen on black and controls it by touch: a mostly vertical downward drag
 * that begins in the top quarter of the window toggles the system bars between hidden and shown,
 * and any other release finishes the activity. The immersive flag and whether the system-bars hint
 * toast has appeared are kept across recreation through the saved instance state. The view is
 * attached in onResume and detached in onPause, and the bars mode is reapplied on resume and
 * whenever the window gains focus.
 */
package uk.co.weltalin.p1rpp.secondsclock;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Full-screen activity that displays the clock view.
 */
public class ClockActivity extends Activity_common implements View.OnLongClickListener
{
    /**
     * Preference key; when its stored value is true the hint toast is never shown.
     */
    static final String PREF_SYSTEM_BARS_HINT_DISABLED = "ClockSystemBarsHintDisabled";
    private static final String STATE_IMMERSIVE_MODE = "immersiveMode";
    private static final String STATE_SYSTEM_BARS_HINT_SHOWN = "systemBarsHintShown";

    private ClockView m_clockView;
    /**
     * Starts true, so a fresh launch hides the system bars.
     */
    private boolean m_immersiveModeEnabled = true;
    private boolean m_systemBarsHintShown;
    private float m_touchStartX;
    private float m_touchStartY;
    private boolean m_touchStartedInTopQuarter;
    private boolean m_pullDownDetected;

    @Override
    protected void onCreate(Bundle saved)
    {
        super.onCreate(saved);
        if (saved != null) {
            // The defaults match the field initialisers, so a bundle without these keys behaves
            // like a fresh launch.
            m_immersiveModeEnabled = saved.getBoolean(STATE_IMMERSIVE_MODE, true);
            m_systemBarsHintShown = saved.getBoolean(STATE_SYSTEM_BARS_HINT_SHOWN, false);
        }
        setContentView(R.layout.generic_layout);
        m_topLayout = findViewById(R.id.genericlayout);
        m_topLayout.setBackgroundColor(Color.BLACK);
        // Created once and reused; each resume re-adds this same instance to the layout.
        m_clockView = new ClockView(this);
    }

    @Override
    protected void onResume() {
        // Assigned before super.onResume(), so it is already set while the base class resume runs.
        m_key = "C";
        super.onResume();
        applySystemBarsMode();
        // Clearing first keeps the clock view from being added while it still has a parent.
        m_topLayout.removeAllViews();
        m_topLayout.addView(m_clockView);
        int height = getResources().getDisplayMetrics().heightPixels;
        m_clockView.setHeight(height);
        if (!m_systemBarsHintShown
                && !m_prefs.getBoolean(PREF_SYSTEM_BARS_HINT_DISABLED, false)) {
            Toast.makeText(this, R.string.clock_system_bars_hint,
                    Toast.LENGTH_SHORT
            ).show();
        }
        // Set even when the preference suppressed the toast, so a recreated activity does not show
        // it either.
        m_systemBarsHintShown = true;
    }

    /* A downward pull starting in the top quarter toggles the system bars;
     * any other tap closes the activity.
     */
    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                m_touchStartX = event.getX();
                m_touchStartY = event.getY();
                int decorHeight = getWindow().getDecorView().getHeight();
                // The decor view can report zero height before layout; the display height is used
                // instead, so on a 2400 px screen a touch at y ≤ 600 counts as the top quarter.
                if (decorHeight == 0) {
                    decorHeight = getResources().getDisplayMetrics().heightPixels;
                }
                m_touchStartedInTopQuarter = m_touchStartY
                        <= decorHeight / 4.0f;
                m_pullDownDetected = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (m_touchStartedInTopQuarter) {
                    final float deltaY = event.getY() - m_touchStartY;
                    final float deltaX = event.getX() - m_touchStartX;
                    // The larger of four times the touch slop and 48 dp; with a slop of 24 px at
                    // density 3 that is max(96, 144) = 144 px.
                    final int threshold = Math.max(
                            ViewConfiguration.get(this).getScaledTouchSlop() * 4,
                            (int)(48f*getResources().getDisplayMetrics().density));
                    // The drag must also be more vertical than horizontal to count as a pull.
                    if (deltaY >= threshold && deltaY > Math.abs(deltaX)) {
                        m_pullDownDetected = true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!m_pullDownDetected) {
                    resetTouchTracking();
                    finish();
                } else {
                    toggleSystemBarsMode();
                    resetTouchTracking();
                    // The release that ends a pull is consumed, so the views below never receive
                    // it.
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                resetTouchTracking();
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false leaves long presses unconsumed.
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        m_topLayout.removeAllViews();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_IMMERSIVE_MODE, m_immersiveModeEnabled);
        outState.putBoolean(STATE_SYSTEM_BARS_HINT_SHOWN, m_systemBarsHintShown);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Reapplied on each focus gain so the chosen bars mode is restored.
            applySystemBarsMode();
        }
    }

    private void resetTouchTracking() {
        m_touchStartedInTopQuarter = false;
        m_pullDownDetected = false;
    }

    private void applySystemBarsMode() {
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
                getWindow(),
                getWindow().getDecorView());
        // While the bars are hidden, a swipe from the edge shows them only temporarily without
        // changing m_immersiveModeEnabled.
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        if (m_immersiveModeEnabled) {
            controller.hide(WindowInsetsCompat.Type.systemBars());
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars());
        }
    }

    private void toggleSystemBarsMode() {
        m_immersiveModeEnabled = !m_immersiveModeEnabled;
        applySystemBarsMode();
    }
}
