/*
 * Tests ChatViewModel on its own, without an activity. init points it at a gateway URL, token and
 * session. Its messages LiveData is filled from the gateway's run list, or from the gateway
 * history when runs fail, and is then updated by socket events. describe() flattens each message
 * into one string, so a whole history can be compared in one assertion. The last test checks that
 * init keeps its client when called again with the same arguments.
 */
package com.melvoza.goclaw.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.melvoza.goclaw.AppHost;
import com.melvoza.goclaw.model.ChatMessage;
import com.melvoza.goclaw.net.ClawdioClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;

@RunWith(RobolectricTestRunner.class)
public class ChatViewModelTest {

    /**
     * JUnit creates a new test instance per method, so each test gets a fresh view model.
     */
    private final ChatViewModel chat = new ChatViewModel();

    @Test
    public void historyIsBuiltFromRuns() throws Exception {
        // Three runs give four messages: r1's input and reply, r2's voice upload with no input
        // text, and r3's input with a PDF.
        AppHost.Gateway gateway = new AppHost.Gateway().answer("/api/v1/runs", "["
                + "{\"id\":\"r1\",\"inputText\":\"hi\",\"responseText\":\"hello\",\"createdAt\":\"2024-01-02T03:04:05Z\","
                + "\"files\":[{\"kind\":\"tts\",\"mimeType\":\"audio/mpeg\",\"url\":\"/t.mp3\"}]},"
                + "{\"id\":\"r2\",\"files\":[{\"kind\":\"upload\",\"mimeType\":\"audio/wav\",\"url\":\"/v.wav\"}]},"
                + "{\"id\":\"r3\",\"inputText\":\"look\",\"files\":[{\"kind\":\"upload\",\"mimeType\":\"application/pdf\","
                + "\"fileName\":\"a.pdf\",\"fileSize\":2048,\"url\":\"/a.pdf\"}]}]");
        chat.init(gateway.url(), "tok", "main");
        AppHost.waitFor("history", () -> messages().size() == 4);
        // A run's user message gets the id runId-user and its reply the plain runId; only r1 has
        // responseText, so only r1 has a reply. r2's empty text leaves two spaces in its line. The
        // tts URL becomes the reply's audioUrl, the wav becomes the voice message's, and the PDF
        // gives the file message its name.
        assertEquals(Arrays.asList("r1-user USER TEXT hi null null", "r1 ASSISTANT TEXT hello /t.mp3 null",
                "r2-user USER VOICE  /v.wav null", "r3-user USER FILE look null a.pdf"), describe(messages()));
        // The reply's timestamp is its run's createdAt in epoch milliseconds.
        assertEquals(Instant.parse("2024-01-02T03:04:05Z").toEpochMilli(), messages().get(1).getTimestamp());
        assertEquals(2048, messages().get(3).getFileSize());
    }

    @Test
    public void failedRunsFallBackToGatewayHistory() throws Exception {
        AppHost.Gateway gateway = new AppHost.Gateway().answer("/api/v1/history", "{\"messages\":["
                + "{\"role\":\"user\",\"content\":[{\"type\":\"text\",\"text\":\"a\"},{\"type\":\"text\",\"text\":\"b\"}]},"
                + "{\"role\":\"assistant\",\"content\":[{\"type\":\"text\",\"text\":\"c\"}]}]}");
        // A 500 on runs makes the view model fall back to /api/v1/history.
        gateway.answers.put("/api/v1/runs", new MockResponse().setResponseCode(500));
        chat.init(gateway.url(), "tok", "main");
        AppHost.waitFor("history", () -> messages().size() == 2);
        assertEquals(ChatMessage.Role.USER, messages().get(0).getRole());
        // The text parts of one history message are joined with a newline.
        assertEquals("a\nb", messages().get(0).getText());
        assertEquals(ChatMessage.Role.ASSISTANT, messages().get(1).getRole());
        assertEquals("c", messages().get(1).getText());
    }

    @Test
    public void chatErrorEndsItsReplyOrAddsOne() throws Exception {
        AppHost.Gateway gateway = new AppHost.Gateway().answer("/api/v1/runs", "[{\"id\":\"r0\",\"inputText\":\"q\"}]");
        chat.init(gateway.url(), "tok", "main");
        AppHost.waitFor("history", () -> messages().size() == 1);
        // r1 has a partial reply, so its error is appended to that text and ends it; r2 has none,
        // so its error becomes a new finished message, reading Unknown error when no error text is
        // sent.
        gateway.send("{\"type\":\"chat.delta\",\"runId\":\"r1\",\"text\":\"Hello\"}");
        gateway.send("{\"type\":\"chat.error\",\"runId\":\"r1\",\"error\":\"timeout\"}");
        gateway.send("{\"type\":\"chat.error\",\"runId\":\"r2\"}");
        // Three messages, counting the history message q first.
        AppHost.waitFor("errors", () -> messages().size() == 3 && !messages().get(1).isPartial());
        assertEquals("Hello\n[Error: timeout]", messages().get(1).getText());
        assertEquals("[Error: Unknown error]", messages().get(2).getText());
        assertEquals(false, messages().get(2).isPartial());
    }

    @Test
    public void initReconnectsOnlyWhenSomethingChanged() throws Exception {
        String url = new AppHost.Gateway().url();
        chat.init(url, "tok", "main");
        ClawdioClient first = chat.getClient();
        // Same URL, token and session, so the existing client is kept.
        chat.init(url, "tok", "main");
        assertSame(first, chat.getClient());
        // A changed session alone is enough to build a new client.
        chat.init(url, "tok", "other");
        assertNotSame(first, chat.getClient());
        assertEquals("other", chat.getCurrentSession());
    }

    private List<ChatMessage> messages() {
        return chat.getMessages().getValue();
    }

    /**
     * Joins id, role, type, text, audioUrl and fileName with spaces; null fields print as null.
     */
    private static List<String> describe(List<ChatMessage> messages) {
        List<String> out = new ArrayList<>();
        for (ChatMessage m : messages) {
            out.add(m.getId() + " " + m.getRole() + " " + m.getType() + " " + m.getText() + " "
                    + m.getAudioUrl() + " " + m.getFileName());
        }
        return out;
    }
}
