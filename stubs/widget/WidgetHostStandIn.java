package widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Stands in for the home screen's widget host (the system's AppWidgetService and the launcher):
 * Robolectric's ShadowAppWidgetManager draws the widgets a test creates, but drops an update sent
 * for the provider (updateAppWidget(ComponentName, ...)), which the system applies to every
 * widget of that provider. Tests name it in @Config(shadows = ...).
 */
@Implements(AppWidgetManager.class)
public class WidgetHostStandIn extends ShadowAppWidgetManager {
    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
