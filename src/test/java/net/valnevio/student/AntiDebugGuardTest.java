/*
 * Checks that the guard that StudentApplication starts kills the process when an activity resumes
 * while a file named like a Frida agent is mapped, and leaves it alive otherwise. A mapped
 * temporary file takes the place of the agent, and the kill is read through Robolectric's
 * ShadowProcess after the main looper is drained.
 */
package net.valnevio.student;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Process;

import java.lang.reflect.Field;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import sun.misc.Unsafe;

@RunWith(RobolectricTestRunner.class)
public class AntiDebugGuardTest {

    @Test
    public void resumeWithNothingAttachedDoesNotKill() throws Exception {
        // Robolectric builds the application class named in the manifest, so the guard has been
        // started.
        assertTrue(RuntimeEnvironment.getApplication() instanceof StudentApplication);
        Robolectric.buildActivity(Activity.class).setup();
        assertFalse(killedWithinASecond());
    }

    @Test
    public void resumeWhileFridaAgentIsMappedKills() throws Exception {
        // The name prefix is what the guard looks for, and a single byte is enough to map.
        Path agent = Files.write(Files.createTempFile("frida-agent-", ".so"), new byte[1]);
        MappedByteBuffer mapping;
        try (FileChannel channel = FileChannel.open(agent)) {
            // The mapping stays valid after the channel closes.
            mapping = channel.map(FileChannel.MapMode.READ_ONLY, 0, 1);
        }
        try {
            Robolectric.buildActivity(Activity.class).setup();
            assertTrue(killedWithinASecond());
        } finally {
            // Unmaps now, not at a later collection, so that no other test sees the agent.
            Field unsafe = Unsafe.class.getDeclaredField("theUnsafe");
            unsafe.setAccessible(true);
            ((Unsafe) unsafe.get(null)).invokeCleaner(mapping);
            Files.delete(agent);
        }
    }

    /** The guard checks on its own thread and posts the kill to the main looper. */
    private static boolean killedWithinASecond() throws InterruptedException {
        // Gives the guard's thread time to check and post the kill.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowProcess.wasKilled(Process.myPid());
    }
}
