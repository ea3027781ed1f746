// Start of a watch session: ProviderService is started as the accessory framework starts it, the watch (the stand-in
// peer of the Accessory SDK) connects and sends the requests of a session file, one JSON request a line (blank lines
// and lines starting with # are skipped), then closes the connection. Everything the phone sends back is printed, and
// each activity it opens.
// Run: mvn -B test -Dtest=WatchSessionStart -Dsession=example/session.jsonl
package com.priteno.cameraremoteround.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.priteno.cameraremoteround.service.ProviderService;
import com.samsung.android.sdk.accessory.SAPeerAgent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Host.DeviceCamera.class, Host.Recorder.class, Host.Decoder.class, Host.MediaScanner.class})
public class WatchSessionStart {
    private SAPeerAgent watch;
    // The id and path of the last photo or video the phone reported taken: a request can name them as "$PHOTO_ID"
    // and $PHOTO_PATH, since they are only known at run time. The path holds no quote or backslash.
    private String photoId = "-1";
    private String photoPath = "";

    @Test
    public void session() throws Exception {
        String session = System.getProperty("session", "example/session.jsonl");
        // Robolectric 4.18.1 reports every broadcast on stderr ("Intent = ...; Matching wrappers: ..."): not printed here.
        System.setErr(new PrintStream(System.err, true) {
            @Override
            public PrintStream format(String format, Object... args) {
                return format.startsWith("Intent = ") ? this : super.format(format, args);
            }
        });
        // The device and the grants come before the service starts, so what it checks or opens at
        // start is there.
        Host.device();
        Host.grantPermissions();
        ProviderService agent = (ProviderService) Host.startService(new Intent(Host.app(), ProviderService.class));
        watch = new SAPeerAgent();
        System.out.println("watch: connected " + watch.requestServiceConnection(agent) + ", session " + session);
        // This prints what the phone sends on connecting, before any request.
        answers();
        for (String line : Files.readAllLines(Paths.get(session))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // The quotes around "$PHOTO_ID" are replaced too, so the JSON gets a bare number, -1
            // before any photo. $PHOTO_PATH is put in without escaping.
            line = line.replace("\"$PHOTO_ID\"", photoId).replace("$PHOTO_PATH", photoPath);
            System.out.println("\nwatch > " + line);
            watch.send(ProviderService.CHANNEL_ID, line.getBytes());
            answers();
        }
        System.out.println("\nwatch: closes the connection");
        watch.close();
        // Answers after closing show the phone's reaction, such as its services stopping.
        answers();
        System.out.println("running services: " + Host.runningServices());
    }

    /** Prints what the phone sends and opens, doing the host's part meanwhile, until it has been quiet for a while. */
    private void answers() throws Exception {
        // It ends after three empty receives in a row. Any message resets the count.
        for (int quiet = 0; quiet < 3; ) {
            Host.step();
            // Activities are drained each round, before waiting for a message.
            for (Intent intent; (intent = shadowOf(Host.app()).getNextStartedActivity()) != null; ) {
                Object[] parts = {intent.getAction(), intent.getData(), intent.getType(), intent.getComponent(),
                        intent.getExtras() == null ? null : intent.getExtras().get(Intent.EXTRA_STREAM)};
                StringBuilder opens = new StringBuilder("phone opens >");
                for (Object part : parts) {
                    if (part != null) {
                        opens.append(' ').append(part instanceof ComponentName ? ((ComponentName) part).flattenToShortString() : part);
                    }
                }
                System.out.println(opens);
            }
            byte[] data = watch.receive(500);
            if (data == null) {
                quiet++;
                continue;
            }
            quiet = 0;
            JSONObject json = new JSONObject(new String(data));
            if (json.has("PHOTO_TAKEN") || json.has("VIDEO_TAKEN")) {
                // getString throws JSONException if the message lacks id or path.
                photoId = json.getString("id");
                photoPath = json.getString("path");
            }
            // base64 (a frame, a thumbnail, an image) is shortened in the print only
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next(), value = json.optString(key);
                // This is the base64 alphabet: over 80 characters, the first 40 are kept.
                if (value.length() > 80 && value.matches("[A-Za-z0-9+/=]+")) {
                    json.put(key, value.substring(0, 40) + "…(" + value.length() + " chars)");
                }
            }
            System.out.println("phone > " + json);
        }
    }
}
