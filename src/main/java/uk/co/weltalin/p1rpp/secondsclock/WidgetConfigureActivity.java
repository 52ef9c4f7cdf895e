package uk.co.weltalin.p1rpp.secondsclock;

public class WidgetConfigureActivity extends Activity_common {
}
