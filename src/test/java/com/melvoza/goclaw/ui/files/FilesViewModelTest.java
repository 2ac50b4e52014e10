/*
 * Checks FilesViewModel's filters, search, sort and removal against six file records served by a
 * gateway stub. setUp builds the records, among them a null name, a date that won't parse, an
 * empty date and two records sharing one id. It loads them through a real client and waits until
 * loading ends. Each test then changes one setting and calls expect, which drains the main looper
 * before reading the display names in order. Settings persist within a test, so each expectation
 * follows from every call made before it.
 */
package com.melvoza.goclaw.ui.files;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melvoza.goclaw.AppHost;
import com.melvoza.goclaw.model.FileItem;
import com.melvoza.goclaw.net.ClawdioClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilesViewModelTest {

    private static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    private final FilesViewModel vm = new FilesViewModel();

    /**
     * Builds one record's JSON; a null name or kind is written as JSON null instead of a quoted
     * string.
     */
    private static String file(String id, String name, String mime, String kind, String createdAt) {
        return "{\"id\":\"" + id + "\",\"fileName\":" + (name == null ? "null" : "\"" + name + "\"")
                + ",\"mimeType\":\"" + mime + "\",\"kind\":" + (kind == null ? "null" : "\"" + kind + "\"")
                + ",\"createdAt\":\"" + createdAt + "\"}";
    }

    @Before
    public void setUp() throws Exception {
        AppHost.Gateway gateway = new AppHost.Gateway().answer("/api/v1/files/list", "["
                + file("a", "Report.PDF", "application/pdf", "Upload", "2024-01-05T00:00:00.500Z") + ","
                + file("b", "sheet.xlsx", XLSX, "processed", "2024-01-04T00:00:00Z") + ","
                + file("c", null, "audio/wav", "processed", "2024-01-06T00:00:00Z") + ","
                + file("d", "ptt_recording.3gp", "audio/3gpp", "upload", "2024-01-03T00:00:00Z") + ","
                + file("e", "app.bin", "application/octet-stream", null, "not a date") + ","
                + file("e", "app2.bin", "application/octet-stream", null, "") + "]");
        vm.init(new ClawdioClient(gateway.url(), "tok"));
        vm.loadFiles("main");
        // Tests start only once loading is false, since every expectation assumes the whole list
        // has arrived.
        AppHost.waitFor("the list", () -> !vm.getLoading().getValue());
    }

    private void expect(String... names) {
        // Idles the main looper so a value posted from a background thread has reached the
        // LiveData before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> shown = new ArrayList<>();
        for (FileItem f : vm.getFiles().getValue()) shown.add(f.getDisplayName());
        assertEquals(Arrays.asList(names), shown);
    }

    @Test
    public void filtersByKindVoiceTypeAndSearch() {
        // Voice artifacts (processed audio, the PTT recording) are hidden by default.
        expect("Report.PDF", "sheet.xlsx", "app.bin", "app2.bin");
        // Kind matching ignores case: "UPLOAD" keeps "Upload" and would keep "upload", but that
        // recording stays hidden as a voice file.
        vm.setKindFilter("UPLOAD");
        expect("Report.PDF");
        vm.setKindFilter("");
        vm.setTypeFilter("document");
        expect("Report.PDF", "sheet.xlsx");
        // "unknown" restricts nothing here, so with voice files shown all six appear, newest
        // first, with the two undated records last in server order; the nameless record shows its
        // id "c".
        vm.setTypeFilter("unknown");
        vm.setShowVoice(true);
        expect("c", "Report.PDF", "sheet.xlsx", "ptt_recording.3gp", "app.bin", "app2.bin");
        // Search ignores case: "C" matches the id-named record and the "c" in the recording's
        // name, and nothing else.
        vm.setSearchQuery("C");
        expect("c", "ptt_recording.3gp");
        vm.setSearchQuery(null);
        // Voice files are still shown, so "processed" keeps both the audio record and the
        // spreadsheet, newest first.
        vm.setKindFilter("processed");
        expect("c", "sheet.xlsx");
    }

    @Test
    public void sortsByDateKeepingServerOrderForEqualDates() {
        // Oldest first puts the two records whose dates fail to parse ahead of the dated ones,
        // still in server order, with voice files hidden again by default.
        vm.setSortMode("oldest");
        expect("app.bin", "app2.bin", "sheet.xlsx", "Report.PDF");
        vm.setSortMode(null);
        expect("Report.PDF", "sheet.xlsx", "app.bin", "app2.bin");
    }

    @Test
    public void removeFileRemovesOnlyTheFirstWithThatId() {
        // Both records share id "e"; only the first, app.bin, goes.
        vm.removeFile("e");
        expect("Report.PDF", "sheet.xlsx", "app2.bin");
    }
}
