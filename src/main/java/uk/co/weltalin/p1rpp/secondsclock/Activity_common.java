/*
 * Base of the app's activities. onCreate opens the app's one preferences file and shows the
 * generic layout, whose FrameLayout becomes m_topLayout. onResume measures the display into
 * m_width and m_height and then calls resume(), which subclasses override to build their screen.
 * Subclasses set m_key, their settings prefix, before super.onResume().
 */
package uk.co.weltalin.p1rpp.secondsclock;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

public abstract class Activity_common extends Activity
        implements View.OnLongClickListener {
    protected SharedPreferences m_prefs;
    protected FrameLayout m_topLayout;
    /**
     * Settings prefix: "C" for the clock, "" for global settings, "W" or "W<id>" for widgets.
     */
    protected String m_key = "";
    protected int m_width;
    protected int m_height;

    /**
     * The one preferences file shared by the activities, the widget and SettingsStore's callers.
     */
    static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(
                context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_prefs = getPrefs(this);
        setContentView(R.layout.generic_layout);
        m_topLayout = findViewById(R.id.genericlayout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        m_width = metrics.widthPixels;
        m_height = metrics.heightPixels;
        resume();
    }

    /**
     * Builds the screen; called from onResume and again whenever a subclass renders again.
     */
    protected void resume() {
    }

    protected void removeAllViews(ViewGroup group) {
        group.removeAllViews();
    }

    protected void doToast(int textId) {
        Toast.makeText(this, textId, Toast.LENGTH_LONG).show();
    }

    /**
     * A centred label; a non-zero viewId becomes its id and sends its long press to onLongClick.
     */
    protected TextView centredLabel(int textId, int viewId) {
        TextView label = new TextView(this);
        label.setText(textId);
        label.setGravity(Gravity.CENTER_HORIZONTAL);
        if (viewId != 0) {
            label.setId(viewId);
            label.setOnLongClickListener(this);
        }
        return label;
    }

    @Override
    public boolean onLongClick(View view) {
        return false;
    }
}
