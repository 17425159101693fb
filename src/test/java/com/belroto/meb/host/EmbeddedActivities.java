package com.belroto.meb.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part of tab screens: Robolectric stands in for TabActivity and TabHost with recorders that
 * show no tab content, and can't run an embedded activity. These shadows (robolectric.properties) let
 * Android's own TabActivity, TabHost and ActivityGroup code run, and start an embedded activity the way
 * LocalActivityManager does: the child gets its parent, is created and resumed, and its window is
 * handed back for the TabHost to show; an id that holds another activity has that one destroyed first.
 */
public final class EmbeddedActivities {
    private EmbeddedActivities() {}

    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivity {}

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ShadowActivity {}

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {}

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {}

    @Implements(LocalActivityManager.class)
    public static class Embedder {
        @RealObject LocalActivityManager real;
        private static final Map<Activity, org.robolectric.android.controller.ActivityController<? extends Activity>> CONTROLLERS = new java.util.WeakHashMap<>();

        @Implementation
        @SuppressWarnings("unchecked")
        protected Window startActivity(String id, Intent intent) throws Exception {
            Map<String, Object> records = (Map<String, Object>) field(LocalActivityManager.class, "mActivities").get(real);
            Class<?> recClass = Class.forName("android.app.LocalActivityManager$LocalActivityRecord");
            Object rec = records.get(id);
            java.util.List<Object> list = (java.util.List<Object>) field(LocalActivityManager.class, "mActivityArray").get(real);
            if (rec != null && field(recClass, "activity").get(rec) != null) {
                Activity a = (Activity) field(recClass, "activity").get(rec);
                if (intent.getComponent().equals(((Intent) field(recClass, "intent").get(rec)).getComponent())) return a.getWindow();
                // another activity under the same id: the one there is destroyed first
                CONTROLLERS.remove(a).pause().stop().destroy();
                records.remove(id);
                list.remove(rec);
            }
            Activity parent = (Activity) field(LocalActivityManager.class, "mParent").get(real);
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            org.robolectric.android.controller.ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
            Activity child = c.get();
            shadowOf(child).setParent(parent);
            Constructor<?> k = recClass.getDeclaredConstructor(String.class, Intent.class);
            k.setAccessible(true);
            rec = k.newInstance(id, intent);
            field(recClass, "activity").set(rec, child);
            records.put(id, rec);
            list.add(rec);
            CONTROLLERS.put(child, c);
            field(LocalActivityManager.class, "mResumed").set(real, rec);
            c.create().start().postCreate(null).resume();
            field(recClass, "window").set(rec, child.getWindow());
            return child.getWindow();
        }

        private static Field field(Class<?> c, String name) throws NoSuchFieldException {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        }
    }
}
