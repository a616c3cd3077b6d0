package io.dcloud.uniplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * Stand-in for the uni-app runtime's part in running this plug-in, under Robolectric: a host
 * page, the module registered in dcloud_uniplugins.json, a page's call of its JS method with a
 * callback, the screen the module starts, and that screen's result handed to the module.
 */
public class UniAppRuntime {
    public final Activity page = Robolectric.buildActivity(Activity.class).setup().get();
    /** What the module handed to the page's callback. */
    public final List<Object> received = new CopyOnWriteArrayList<>();
    private final UniModule module;
    private int requestCode;

    public UniAppRuntime(String moduleName) throws Exception {
        JsonObject registry = new Gson().fromJson(
                new InputStreamReader(page.getAssets().open("dcloud_uniplugins.json")), JsonObject.class);
        String className = null;
        for (JsonElement plugins : registry.getAsJsonArray("nativePlugins")) {
            for (JsonElement plugin : plugins.getAsJsonObject().getAsJsonArray("plugins")) {
                JsonObject entry = plugin.getAsJsonObject();
                if (entry.get("type").getAsString().equals("module") && entry.get("name").getAsString().equals(moduleName)) {
                    className = entry.get("class").getAsString();
                }
            }
        }
        module = (UniModule) Class.forName(className).getConstructor().newInstance();
        module.mUniSDKInstance = new UniModule.Instance(page);
    }

    /** Calls the module's JS method with args and a callback; returns the screen it asked for, not yet created. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> ActivityController<T> call(String method, Object... args) throws Exception {
        for (Method candidate : module.getClass().getMethods()) {
            if (candidate.getName().equals(method) && candidate.isAnnotationPresent(UniJSMethod.class)) {
                Object[] withCallback = Arrays.copyOf(args, args.length + 1);
                withCallback[args.length] = (UniJSCallback) received::add;
                candidate.invoke(module, withCallback);
            }
        }
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        requestCode = started.requestCode;
        Class<T> screen = (Class<T>) Class.forName(started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started.intent);
    }

    /** Runs the main looper until the screen finishes or timeoutMillis pass, then hands its result to the module. */
    public void awaitResult(Activity screen, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (!screen.isFinishing() && System.currentTimeMillis() < end);
        module.onActivityResult(requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }
}
