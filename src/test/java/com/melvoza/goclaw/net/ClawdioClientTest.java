/*
 * Runs ClawdioClient against a local MockWebServer that is started fresh in setUp and shut down in
 * tearDown. Each call is given one canned response, and the test then takes the recorded request
 * to check its method, path, headers and body. Outcomes arrive through the Result helper. It
 * stores either the success value or an "error: " string and waits through AppHost.waitFor until
 * one is set. The tests read a call's outcome before taking its request, except where one
 * request() skips a request left queued by an earlier call.
 */
package com.melvoza.goclaw.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.melvoza.goclaw.AppHost;
import com.melvoza.goclaw.model.MsgResponse;
import com.melvoza.goclaw.model.SessionInfo;
import com.melvoza.goclaw.model.SkillItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** ClawdioClient against a MockWebServer: paths, headers, bodies and how answers are read. */
@RunWith(RobolectricTestRunner.class)
public class ClawdioClientTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MockWebServer server;
    private ClawdioClient client;

    /** Collects one callback's outcome: the result, or "error: <message>". */
    private static class Result<T> implements ClawdioClient.Callback<T> {
        /**
         * Written from the client's callback thread and read by the waiting test thread.
         */
        final AtomicReference<Object> value = new AtomicReference<>();

        /**
         * A null success is stored as the string "null", so that it still counts as arrived in
         * get.
         */
        @Override public void onSuccess(T result) { value.set(result == null ? "null" : result); }
        @Override public void onError(String message) { value.set("error: " + message); }

        Object get() {
            AppHost.waitFor("the callback", () -> value.get() != null);
            return value.get();
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
        String url = server.url("/").toString();
        // The trailing slash is cut from the server URL, because the client's paths start with
        // "/".
        client = new ClawdioClient(url.substring(0, url.length() - 1), "tok");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private RecordedRequest request() throws InterruptedException {
        // Waits at most five seconds; MockWebServer returns null if no request arrives in that
        // time.
        return server.takeRequest(5, TimeUnit.SECONDS);
    }

    @Test
    public void apiCallsCarryTokenAndDeviceNameButHealthDoesNot() throws Exception {
        server.enqueue(new MockResponse().setBody("[{\"session\":\"main\",\"messageCount\":2}]"));
        Result<List<SessionInfo>> sessions = new Result<>();
        client.listSessions(sessions);
        // The bare JSON array parses into a one-element session list.
        assertEquals(1, ((List<?>) sessions.get()).size());
        RecordedRequest r = request();
        assertEquals("/api/v1/sessions", r.getPath());
        assertEquals("tok", r.getHeader("Authorization"));
        // The device name header joins manufacturer and model with one space.
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, r.getHeader("X-Device-Name"));

        // A 503 from health arrives as a successful false, not as an error.
        server.enqueue(new MockResponse().setResponseCode(503));
        Result<Boolean> health = new Result<>();
        client.checkHealth(health);
        assertEquals(false, health.get());
        r = request();
        assertEquals("/health", r.getPath());
        assertNull(r.getHeader("Authorization"));
    }

    @Test
    public void multipartUploadsNameTheirParts() throws Exception {
        // The two audio files stay empty; only the document gets content, so its body can be found
        // in the upload.
        File voice = tmp.newFile("ptt_recording.3gp");
        File wav = tmp.newFile("clip.wav");
        File doc = tmp.newFile("notes.txt");
        Files.write(doc.toPath(), "hello".getBytes());

        server.enqueue(new MockResponse().setBody("{\"id\":\"run-1\"}"));
        Result<MsgResponse> sent = new Result<>();
        client.sendVoice("main", voice, sent);
        sent.get();
        String body = request().getBody().readUtf8();
        // The .3gp voice file goes in a "speech" part typed audio/3gpp, next to a "session" part.
        assertTrue(body, body.contains("name=\"speech\"; filename=\"ptt_recording.3gp\"")
                && body.contains("Content-Type: audio/3gpp") && body.contains("name=\"session\""));

        server.enqueue(new MockResponse().setBody("{}"));
        client.sendVoice("main", wav, new Result<>());
        // A .wav file gets audio/wav, so the content type follows the file's extension.
        assertTrue(request().getBody().readUtf8().contains("Content-Type: audio/wav"));

        server.enqueue(new MockResponse().setBody("{}"));
        // An empty message leaves the "message" part out, while a non-empty one adds it.
        client.sendFile("main", doc, "text/plain", "", new Result<>());
        RecordedRequest r = request();
        body = r.getBody().readUtf8();
        assertEquals("/api/v1/msg/file", r.getPath());
        assertTrue(body, body.contains("name=\"file\"; filename=\"notes.txt\"") && body.contains("hello"));
        assertFalse(body.contains("name=\"message\""));

        server.enqueue(new MockResponse().setBody("{}"));
        client.sendFile("main", doc, "text/plain", "see this", new Result<>());
        assertTrue(request().getBody().readUtf8().contains("name=\"message\""));
    }

    @Test
    public void httpErrorsReachTheCallerAsHttpCode() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));
        Result<List<SkillItem>> skills = new Result<>();
        client.getSkills(skills);
        assertEquals("error: HTTP 500", skills.get());

        server.enqueue(new MockResponse().setResponseCode(404));
        Result<Void> update = new Result<>();
        client.updateSkill("web", Collections.singletonMap("enabled", true), update);
        assertEquals("error: HTTP 404", update.get());
        // The first request() takes the GET left over from getSkills, so the next one is the PUT.
        request();
        RecordedRequest r = request();
        assertEquals("PUT", r.getMethod());
        assertEquals("/api/v1/skills/web", r.getPath());
        // The update map is sent as a JSON object body.
        assertEquals("{\"enabled\":true}", r.getBody().readUtf8());
    }

    @Test
    public void getSkillsReadsBothShapesAndSkipsBadEntries() throws Exception {
        // This is the wrapped shape, with the list under "skills". "Bad" has eligible as an object
        // and "junk" is not an object, so both are dropped and only Web remains.
        server.enqueue(new MockResponse().setBody("{\"skills\":[{\"name\":\"Web\",\"skillKey\":\"web\","
                + "\"eligible\":true,\"primaryEnv\":\"WEB_KEY\",\"missing\":{\"env\":[\"WEB_KEY\"],"
                + "\"bins\":[\"curl\"],\"anyBins\":[\"wget\"],\"config\":[],\"os\":[\"darwin\"]}},"
                + "{\"name\":\"Bad\",\"eligible\":{}},\"junk\"]}"));
        Result<List<SkillItem>> wrapped = new Result<>();
        client.getSkills(wrapped);
        List<?> list = (List<?>) wrapped.get();
        assertEquals(1, list.size());
        SkillItem web = (SkillItem) list.get(0);
        assertTrue(web.eligible);
        assertEquals("WEB_KEY", web.primaryEnv);
        assertEquals(Arrays.asList("WEB_KEY"), web.missingEnv);
        // anyBins is appended after bins into missingBins.
        assertEquals(Arrays.asList("curl", "wget"), web.missingBins);
        // An empty config list reads back as null.
        assertNull(web.missingConfig);
        assertEquals(Arrays.asList("darwin"), web.missingOs);
        // The combined list runs env, then bins and anyBins, then os; the empty config adds
        // nothing.
        assertEquals(Arrays.asList("WEB_KEY", "curl", "wget", "darwin"), web.missing);

        // This is the bare-array shape, with no "skills" wrapper.
        server.enqueue(new MockResponse().setBody("[{\"name\":\"Mail\",\"disabled\":true}]"));
        Result<List<SkillItem>> bare = new Result<>();
        client.getSkills(bare);
        assertTrue(((SkillItem) ((List<?>) bare.get()).get(0)).disabled);
    }

    @Test
    public void catalogueAndSearchQueries() throws Exception {
        server.enqueue(new MockResponse().setBody("{}"));
        // A null cursor leaves the query off entirely.
        client.getSkillsCatalogue(null, new Result<>());
        assertEquals("/api/v1/skills/catalogue", request().getPath());
        server.enqueue(new MockResponse().setBody("{}"));
        client.getSkillsCatalogue("p2", new Result<>());
        assertEquals("/api/v1/skills/catalogue?cursor=p2", request().getPath());
        server.enqueue(new MockResponse().setBody("{}"));
        client.searchSkills("a b&c", new Result<>());
        // The search text is form-encoded, so the space becomes "+" and "&" becomes "%26".
        assertEquals("/api/v1/skills/search?q=a+b%26c", request().getPath());
    }

    @Test
    public void gatewayStatusIsFalseOnAnyFailure() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"connected\":true}"));
        server.enqueue(new MockResponse().setResponseCode(502));
        server.enqueue(new MockResponse().setBody("not json"));
        server.enqueue(new MockResponse().setBody("{\"connected\":{}}"));
        // Four responses are used in order by four calls: true, HTTP 502, invalid JSON, and
        // connected not a boolean. Only the first gives true.
        for (boolean expected : new boolean[] {true, false, false, false}) {
            Result<Boolean> status = new Result<>();
            client.checkGatewayStatus(status);
            assertEquals(expected, status.get());
        }
        // This takes the first status request, which carried no token.
        assertNull(request().getHeader("Authorization"));

        MockWebServer gone = new MockWebServer();
        gone.start();
        String url = gone.url("/").toString();
        // Shutting the server down right after reading its URL leaves an address with nothing
        // listening, so a connection failure also comes back as false rather than an error.
        gone.shutdown();
        Result<Boolean> down = new Result<>();
        new ClawdioClient(url.substring(0, url.length() - 1), "tok").checkGatewayStatus(down);
        assertEquals(false, down.get());
    }
}
