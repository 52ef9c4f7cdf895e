package uk.co.weltalin.p1rpp.secondsclock;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

public class SecondsClockWidget extends AppWidgetProvider {
    static void requestUpdateAll(Context context) {
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
    }
}
