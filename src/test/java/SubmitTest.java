/*
 * These JUnit tests start the filing service once for the whole class and share its live URL and a
 * dead URL across all tests. Each test gets a fresh temporary directory holding a tmp subdirectory
 * and two small input files. Each test then launches Submit or SubmitAttachment through run and
 * checks the exit code and the output files left in that directory.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs Submit and SubmitAttachment as child JVMs (main calls System.exit) against the stand-in
 * service in stubs/, started on a free loopback port.
 */
class SubmitTest {

    /**
     * The child JVMs reuse the test classpath, so they load the same compiled programs and
     * libraries as the test.
     */
    static final String CP = System.getProperty("java.class.path");
    static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    static Process stub;
    static String strUrl;
    static String strDeadUrl;

    @TempDir
    Path dir;

    @BeforeAll
    static void startStub() throws Exception {
        // The service runs from its source file, and the argument 0 lets it bind any free port;
        // its stderr is inherited so its stack traces show in the test output.
        stub = new ProcessBuilder(JAVA, "-cp", CP, "stubs/T2FileReturnService.java", "0")
            .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // The service prints its URL only after the server has started, so this blocking read
        // keeps tests from running before it listens.
        strUrl = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        // The socket is closed before any test runs, so nothing listens on this port and posting
        // to strDeadUrl fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            strDeadUrl = "http://localhost:" + socket.getLocalPort() + "/";
        }
    }

    @AfterAll
    static void stopStub() {
        stub.destroy();
    }

    @BeforeEach
    void files() throws Exception {
        // This directory becomes the child's java.io.tmpdir, and the tests look there for the
        // saved request and response XML.
        Files.createDirectory(dir.resolve("tmp"));
        Files.writeString(dir.resolve("a.txt"), "first return");
        Files.writeString(dir.resolve("b.txt"), "schedule");
    }

    /** Runs a program with t2ws.url at strUrlSetting and t2ws.test.url at strTestUrl; returns its exit code. */
    int run(String strUrlSetting, String strTestUrl, String strMain, String... args) throws Exception {
        // Each program gets two addresses: t2ws.url for normal runs, and t2ws.test.url, which
        // debugPostsToTestAddress shows is used when the last argument is debug.
        List<String> cmd = new ArrayList<>(Arrays.asList(JAVA, "-cp", CP, "-Djava.io.tmpdir=" + dir.resolve("tmp"),
            "-Dt2ws.url=" + strUrlSetting, "-Dt2ws.test.url=" + strTestUrl, strMain));
        cmd.addAll(Arrays.asList(args));
        // Because the working directory is the temp directory, relative file arguments such as
        // a.txt and out resolve there; stdout and stderr go to a single log file.
        return new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
            .redirectOutput(dir.resolve("log").toFile()).start().waitFor();
    }

    String read(String strName) throws Exception {
        return Files.readString(dir.resolve(strName));
    }

    /**
     * The envelope carries only a username token and an empty fileReturn body, which is enough for
     * the service to answer.
     */
    static String envelope(String strUser) {
        return "<soap-env:Envelope xmlns:soap-env=\"http://schemas.xmlsoap.org/soap/envelope/\">\n<soap-env:Header>"
            + "<wsse:Security xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
            + "<wsse:UsernameToken><wsse:Username>" + strUser + "</wsse:Username></wsse:UsernameToken></wsse:Security>\n"
            + "</soap-env:Header>\n<soap-env:Body><tgif:fileReturn xmlns:tgif=\"http://www.cra-arc.gc.ca/xmlns/tgif\"/>"
            + "</soap-env:Body></soap-env:Envelope>";
    }

    void assertConfirmed(String strOut) throws Exception {
        // Output lines end in CRLF, and the date has second precision, for example Date:
        // 2024-01-31 13:05:09.
        assertTrue(read(strOut).matches("Confirmation Number: \\d+\r\nDate: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\r\n"),
            read(strOut));
        // Each run also writes a file named after the output plus -1 containing done, including
        // when submission fails.
        assertEquals("done", read(strOut + "-1"));
    }

    @Test
    void submitFilesOneAttachment() throws Exception {
        assertEquals(0, run(strUrl, strDeadUrl, "Submit", "user", "secret", "a.txt", "out"));
        assertConfirmed("out");
        assertTrue(read("tmp/t2request.xml").contains("first return"));
        assertTrue(read("tmp/t2response.xml").contains("tgif:ConfirmationNumber"));
    }

    @Test
    void submitAttachmentSendsEnvelopeWithEveryFile() throws Exception {
        // The content file holds the envelope followed by the attachment file names, each preceded
        // by a pipe.
        Files.writeString(dir.resolve("content.txt"), envelope("USER").replace("\n", "") + "|a.txt|b.txt");
        assertEquals(0, run(strUrl, strDeadUrl, "SubmitAttachment", "content.txt", "out", "T2"));
        String strOut = read("out");
        assertTrue(strOut.startsWith("<") && strOut.contains("<tgif:ConfirmationNumber>"), strOut);
        assertEquals("done", read("out-1"));
        String strRequest = read("tmp/t2request-T2.xml");
        assertTrue(strRequest.contains("first return") && strRequest.contains("schedule"), strRequest);
        assertEquals(strOut, read("tmp/t2response-T2.xml"));
    }

    @Test
    void exitCodes() throws Exception {
        // Too few arguments give exit code 1 and leave neither an output file nor any temporary
        // file behind.
        assertEquals(1, run(strUrl, strUrl, "Submit", "user", "secret", "a.txt"));
        assertEquals(1, run(strUrl, strUrl, "SubmitAttachment", "content.txt", "out"));
        assertFalse(Files.exists(dir.resolve("out")));
        assertEquals(0, dir.resolve("tmp").toFile().list().length);

        Files.writeString(dir.resolve("content.txt"), envelope("USER") + "|a.txt");
        // An output path in a directory that does not exist gives exit code 3.
        assertEquals(3, run(strUrl, strUrl, "Submit", "user", "secret", "a.txt", "missing/out"));
        assertEquals(3, run(strUrl, strUrl, "SubmitAttachment", "content.txt", "missing/out", "T2"));
    }

    @Test
    void failuresAreWrittenAndStillDone() throws Exception {
        // An error answered by the service still exits with 0 and is written as an error code line
        // and a message line.
        assertEquals(0, run(strUrl, strDeadUrl, "Submit", "WAC", "", "a.txt", "wac"));
        assertTrue(read("wac").matches("Error Code: \\w+\r\nError Message: .*username.*\r\n"), read("wac"));
        assertEquals("done", read("wac-1"));

        // These runs hit a missing input file and an unreachable service, and their exit codes are
        // not checked.
        run(strUrl, strDeadUrl, "Submit", "user", "secret", "nothere.txt", "nofile");
        run(strDeadUrl, strDeadUrl, "Submit", "user", "secret", "a.txt", "down");
        Files.writeString(dir.resolve("content.txt"), envelope("USER") + "|a.txt");
        run(strDeadUrl, strDeadUrl, "SubmitAttachment", "content.txt", "down2", "T2");
        for (String strOut : new String[] {"nofile", "down", "down2"}) {
            assertTrue(read(strOut).startsWith("Submitting Error: "), read(strOut));
            assertEquals("done", read(strOut + "-1"));
        }
    }

    @Test
    void debugPostsToTestAddress() throws Exception {
        // Only the test address is live here, so a confirmation proves that debug switches to
        // t2ws.test.url.
        assertEquals(0, run(strDeadUrl, strUrl, "Submit", "user", "secret", "a.txt", "out", "debug"));
        assertConfirmed("out");
        Files.writeString(dir.resolve("content.txt"), envelope("USER") + "|a.txt");
        assertEquals(0, run(strDeadUrl, strUrl, "SubmitAttachment", "content.txt", "out2", "T2", "debug"));
        assertTrue(read("out2").contains("<tgif:ConfirmationNumber>"), read("out2"));
    }

    @Test
    void inputsThatStayValid() throws Exception {
        // Submit escapes the username into its envelope
        assertEquals(0, run(strUrl, strDeadUrl, "Submit", "a&b<c", "p<w", "a.txt", "out"));
        assertConfirmed("out");
        // A content file over several lines is read as one
        Files.writeString(dir.resolve("content.txt"), envelope("USER") + "\n|a.txt\n|b.txt\n");
        assertEquals(0, run(strUrl, strDeadUrl, "SubmitAttachment", "content.txt", "out2", "T2"));
        assertTrue(read("out2").contains("<tgif:ConfirmationNumber>"), read("out2"));
    }
}
