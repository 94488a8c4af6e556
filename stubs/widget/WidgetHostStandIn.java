package widget;

import android.appwidget.AppWidgetManager;
import android.widget.RemoteViews;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Stands in for the home screen's widget host (the system's AppWidgetService and the launcher):
 * Robolectric's ShadowAppWidgetManager draws the widgets a test creates, but drops a partial
 * update (partiallyUpdateAppWidget), which the host applies on top of what each widget already
 * shows. Tests name it in @Config(shadows = ...).
 */
@Implements(AppWidgetManager.class)
public class WidgetHostStandIn extends ShadowAppWidgetManager {
    @Implementation
    protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
        for (int id : appWidgetIds) views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
    }
}
