package syrivel.project.com.audioconvert.host;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.dallavan.core.adv2.AdManager;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each test starts as a new process does: Robolectric makes a new application but keeps the
 * process-wide singletons that the app's start builds, so these are made fresh before it.
 * Listed in META-INF/services.
 */
public class FreshProcess implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        // ProcessLifecycleOwner.get() gives one instance for the whole JVM, so its registry and
        // counters would carry over from the last test.
        Object process = ProcessLifecycleOwner.get();
        ReflectionHelpers.setField(process, "mRegistry", new LifecycleRegistry((ProcessLifecycleOwner) process));
        ReflectionHelpers.setField(process, "mStartedCounter", 0);
        ReflectionHelpers.setField(process, "mResumedCounter", 0);
        // Both flags true mark the owner as already paused and stopped, as in a process with no
        // started activity.
        ReflectionHelpers.setField(process, "mPauseSent", true);
        ReflectionHelpers.setField(process, "mStopSent", true);
        // Cleared so the next app start builds the manager again for the new application.
        ReflectionHelpers.setStaticField(AdManager.class, "instance", null);
    }
}
