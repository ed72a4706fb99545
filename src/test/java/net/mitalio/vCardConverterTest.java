/*
 * Tests the vCardConverter command line end to end by launching it in a separate JVM whose working
 * directory is a fresh temporary folder. Each test writes input files there, calls run, which
 * stores the exit code and the combined stdout and stderr in shared fields, and then checks those
 * fields and the files left behind.
 */
package net.mitalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class vCardConverterTest {

    /**
     * Two version 3.0 cards with CRLF line endings, so a conversion can be checked by counting
     * VERSION lines.
     */
    private static final String CARDS = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ann One\r\nEND:VCARD\r\n"
            + "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Bob Two\r\nEND:VCARD\r\n";

    @TempDir
    Path dir;

    private int exit;
    private String output;

    /**
     * Uses the running JVM's java binary and class path, and the temp folder as working directory
     * so relative paths resolve there; all output is read before waitFor so the child cannot stall
     * on a full pipe.
     */
    private void run(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "net.mitalio.vCardConverter"));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).directory(dir.toFile())
                .redirectErrorStream(true).start();
        output = new String(process.getInputStream().readAllBytes());
        exit = process.waitFor();
    }

    private String read(String name) throws Exception {
        return Files.readString(dir.resolve(name));
    }

    @Test
    void convertsEveryCardToTheChosenVersion() throws Exception {
        Files.writeString(dir.resolve("contacts.vcf"), CARDS);
        run("-v", "4.0", "contacts.vcf");
        assertEquals(0, exit, output);
        String result = read("contacts-4.0.vcf");
        assertTrue(result.contains("FN:Ann One") && result.contains("FN:Bob Two"), result);
        // Splitting on the marker gives one more piece than it has occurrences: two cards give
        // three pieces, so 2.
        assertEquals(2, result.split("VERSION:4.0").length - 1, result);
        assertFalse(result.contains("VERSION:3.0"), result);
    }

    @Test
    void namesTheDestination() throws Exception {
        Files.writeString(dir.resolve("contacts.vcf"), CARDS);
        run("--version", "2.1", "contacts.vcf", "out.vcf");
        assertEquals(0, exit, output);
        assertTrue(read("out.vcf").contains("VERSION:2.1"));

        Files.createDirectory(dir.resolve("sub"));
        Files.writeString(dir.resolve("sub/a.b.vcf"), CARDS);
        // With no DEST and no version option, the file lands in the working directory rather than
        // beside the source: a.b.vcf becomes a.b-3.0.vcf.
        run("sub/a.b.vcf");
        assertEquals(0, exit, output);
        assertTrue(read("a.b-3.0.vcf").contains("VERSION:3.0"));
        assertFalse(Files.exists(dir.resolve("sub/a.b-3.0.vcf")));
    }

    @Test
    void printsHelpWithoutSource() throws Exception {
        run("-h");
        assertEquals(0, exit, output);
        assertTrue(output.contains("usage: vcardconverter [OPTION]... SOURCE [DEST]"), output);
        // Help must create no files.
        assertEquals(0, dir.toFile().list().length);
    }

    @Test
    void refusesBadArguments() throws Exception {
        Files.writeString(dir.resolve("contacts.vcf"), CARDS);
        Files.writeString(dir.resolve("taken.vcf"), "kept");
        // The first entry of each case is the text expected in the output; the rest are the
        // arguments.
        String[][] cases = {
                {"Unknown vCard version", "-v", "5.0", "contacts.vcf"},
                {"No source file specified"},
                {"exists", "contacts.vcf", "taken.vcf"},
                {"Failed to read file", "missing.vcf"},
                {"Failed to parse command line arguments", "-x", "contacts.vcf"}};
        for (String[] c : cases) {
            run(List.of(c).subList(1, c.length).toArray(new String[0]));
            assertEquals(1, exit, output);
            assertTrue(output.contains(c[0]), output);
        }
        // Every case failed without touching the existing destination or leaving any new file, so
        // only the two inputs remain.
        assertEquals("kept", read("taken.vcf"));
        assertEquals(2, dir.toFile().list().length);
    }
}
