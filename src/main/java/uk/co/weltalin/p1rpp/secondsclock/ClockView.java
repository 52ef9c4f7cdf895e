package uk.co.weltalin.p1rpp.secondsclock;

import android.content.Context;
import android.widget.LinearLayout;

public class ClockView extends LinearLayout {
    public ClockView(Context context) {
        super(context);
    }

    public void setHeight(int height) {
    }
}
