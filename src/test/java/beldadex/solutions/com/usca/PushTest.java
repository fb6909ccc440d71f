package beldadex.solutions.com.usca;

import static org.junit.Assert.assertTrue;

import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

public class PushTest extends AppTestCase {

    /** What the push stand-in logs: server/push.log, or $PUSH_LOG as for the server. */
    static final File LOG = new File(System.getenv().getOrDefault("PUSH_LOG", "server/push.log"));

    /** The line that the push stand-in logged with this text. */
    static String pushLine(String text) {
        String[] line = new String[1];
        waitFor(() -> {
            if (LOG.exists()) for (String l : Files.readAllLines(LOG.toPath())) if (l.contains(text)) line[0] = l;
            return line[0] != null;
        });
        return line[0];
    }

    /** Starts Home, which links this device's installation to the current user, and waits for that save to land
     * (the installation keeps its objectId from earlier tests, so that alone doesn't tell). */
    static Home linkDevice() {
        long before = registrations();
        Home home = Robolectric.buildActivity(Home.class, launcherIntent()).setup().get();
        waitFor(() -> registrations() > before);
        return home;
    }

    static long registrations() {
        return ShadowLog.getLogsForTag("log-").stream().filter(l -> l.msg.equals("REGISTERED FOR PUSH NOTIFICATIONS!")).count();
    }

    // Job 25: Home's start links this device's installation to the user (clients may not read installations back),
    // and the app's pushes reach it through Parse push: the stand-in logs it with the installation's userID.
    @Test
    public void homeStartLinksInstallationThatPushesReach() throws Exception {
        ParseUser ann = newUser("Ann");
        Home home = linkDevice();
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();

        String text = "ping " + UUID.randomUUID();
        Configurations.sendPushNotification(text, ann, home);
        String line = pushLine(text);
        assertTrue(line.contains("\"installationId\":\"" + installation.getInstallationId() + "\""));
        assertTrue(line.contains("\"userID\":\"" + ann.getObjectId() + "\""));
    }
}
