/*
 * Starts one part of the app under Robolectric the way Android does and writes a PNG of what it
 * shows to target/<start>.png. The part is chosen with -Dstart=: ClockActivity,
 * GlobalSettingsActivity, WidgetConfigureActivity (a newly placed widget), WidgetDefaults (the
 * new-widget defaults) or SecondsClockWidget (an id bound and the update broadcast sent).
 * Not a test: surefire runs it only when it is named with -Dtest=Start.
 */
package uk.co.weltalin.p1rpp.secondsclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Native graphics mode makes drawing onto the Canvas produce real pixels for the PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws IOException {
        // An absent property becomes the empty string, which reaches the default branch and throws
        // with the list of valid names.
        String start = System.getProperty("start", "");
        Context context = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ShadowAppWidgetManager widgets = shadowOf(manager);
        ComponentName provider = new ComponentName(context, SecondsClockWidget.class);
        View shown;
        switch (start) {
            case "ClockActivity":
                // Each activity case takes the decor view of a fully set-up activity, so the image
                // includes the window's own background.
                shown = show(Robolectric.buildActivity(ClockActivity.class).setup().get());
                break;
            case "GlobalSettingsActivity":
                shown = show(Robolectric.buildActivity(GlobalSettingsActivity.class).setup().get());
                break;
            case "WidgetConfigureActivity":
                int newId = allocate(context);
                widgets.bindAppWidgetId(newId, provider);
                // The configure intent carries a freshly bound id, as a launcher sends for a newly
                // placed widget.
                shown = show(Robolectric.buildActivity(WidgetConfigureActivity.class,
                        new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, newId))
                        .setup().get());
                break;
            case "WidgetDefaults":
                // Without a widget id, the configure screen edits the new-widget defaults instead.
                shown = show(Robolectric.buildActivity(WidgetConfigureActivity.class).setup().get());
                break;
            case "SecondsClockWidget":
                int id = allocate(context);
                widgets.bindAppWidgetId(id, provider);
                // The provider draws the widget in response to the update broadcast, and idling
                // runs it before the view is fetched.
                context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                        .setComponent(provider)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
                ShadowLooper.idleMainLooper();
                shown = widgets.getViewFor(id);
                break;
            default:
                throw new IllegalArgumentException("-Dstart= one of ClockActivity, "
                        + "GlobalSettingsActivity, WidgetConfigureActivity, WidgetDefaults, "
                        + "SecondsClockWidget; not: " + start);
        }
        // One more idle lets work posted during setup finish before the view is measured.
        ShadowLooper.idleMainLooper();
        boolean widget = start.equals("SecondsClockWidget");
        float density = context.getResources().getDisplayMetrics().density;
        // A widget gets a fixed box of 250 by 110 dp, converted to pixels: at density 2 that is
        // 500 by 220. Activities use the full display size.
        int width = widget ? Math.round(250 * density) : context.getResources().getDisplayMetrics().widthPixels;
        int height = widget ? Math.round(110 * density) : context.getResources().getDisplayMetrics().heightPixels;
        // EXACTLY specs followed by a layout at the origin force the chosen size before the view
        // is drawn.
        shown.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        shown.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A home screen's wallpaper behind the widget.
        canvas.drawColor(widget ? Color.DKGRAY : Color.BLACK);
        shown.draw(canvas);
        // The path is relative to the working directory and named after the chosen part.
        // try-with-resources closes the file even if compress fails.
        try (FileOutputStream out = new FileOutputStream("target/" + start + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static View show(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The id a launcher gets for a new widget; Robolectric's host hands out 0 unless told. */
    private static int allocate(Context context) {
        AppWidgetHost host = new AppWidgetHost(context, 1);
        // The shadow host returns this id from the next allocation, so the first widget always
        // gets id 1.
        shadowOf(host).setAppWidgetIdToAllocate(1);
        return host.allocateAppWidgetId();
    }
}
