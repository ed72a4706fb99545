/*
 * Converts every vCard in a source file to one chosen vCard version and writes them all to a
 * destination file. main parses the options, then picks the version, the source path and the
 * destination path, and refuses to overwrite an existing destination before it reads anything.
 * getOptions is the single option definition, used both for parsing and for the help text. Each
 * failure prints to stderr and exits with status 1, while --help exits with 0.
 */
package net.mitalio;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class vCardConverter {

    public static void main(String[] args) {

        CommandLine cmdLine = parseArguments(args);

        if (cmdLine.hasOption("help")) {
            printAppHelp();
            System.exit(0);
        }

        // Stays 3.0 unless --version is 2.1, 3.0 or 4.0; any other value exits with status 1.
        VCardVersion version = VCardVersion.V3_0; // Default version

        if (cmdLine.hasOption("version")) {
            if (cmdLine.getOptionValue("version").equals("2.1")) {
                version = VCardVersion.V2_1;
            } else if (cmdLine.getOptionValue("version").equals("3.0")) {
                version = VCardVersion.V3_0;
            } else if (cmdLine.getOptionValue("version").equals("4.0")) {
                version = VCardVersion.V4_0;
            } else {
                System.err.println("Unknown vCard version");
                System.exit(1);
            }
        }

        File fromFile = null;
        File toFile = null;

        try {
            // The first non-option argument is the source; without one, get(0) throws and the
            // program exits with help.
            fromFile = new File(cmdLine.getArgList().get(0));
        } catch (IndexOutOfBoundsException ex) {
            System.err.println("No source file specified");
            printAppHelp();
            System.exit(1);
        }

        try {
            toFile = new File(cmdLine.getArgList().get(1));
        } catch (IndexOutOfBoundsException ex) {
            // Without a second argument, the name is built from the source's file name only, so
            // the destination lands in the working directory, e.g. dir/contacts.vcf at 4.0 becomes
            // contacts-4.0.vcf.
            toFile = new File(removeExtension(fromFile.getName()) + "-" + version.toString() + ".vcf");
        }

        // Checked before parsing, so an existing destination stops the run without reading the
        // source.
        if (toFile.exists()) {
            System.err.println("Destination file " + toFile.getPath() + " exists");
            System.exit(1);
        }

        System.out.println("Converting " + fromFile.getPath() + " to vCard version " + version +
                " into file " + toFile.getPath());

        Collection<VCard> vcards = null;
        try {
            // all() returns every vCard in the file, not just the first.
            vcards = Ezvcard.parse(fromFile).all();
        } catch (IOException ex) {
            System.err.println("Failed to read file " + fromFile.getPath());
            System.err.println(ex.toString());
            System.exit(1);
        }

        try {
            Ezvcard.write(vcards).version(version).go(toFile);
        } catch (IOException ex) {
            System.err.println("Failed to write to file " + toFile.getPath());
            System.err.println(ex.toString());
            System.exit(1);
        }
    }

    private static String removeExtension(String string) {

        // lastIndexOf keeps earlier dots, so "a.b.vcf" gives "a.b"; a name with no dot comes back
        // unchanged.
        int extPos = string.lastIndexOf(".");

        if (extPos == -1) {
            return string;
        } else {
            return string.substring(0, extPos);
        }
    }

    private static CommandLine parseArguments(String[] args) {

        Options options = getOptions();

        CommandLine line = null;
        CommandLineParser parser = new DefaultParser();
        try {
            line = parser.parse(options, args);

        } catch (ParseException ex) {
            System.err.println("Failed to parse command line arguments");
            System.err.println(ex.toString());
            printAppHelp();
            System.exit(1);
        }

        return line;
    }

    private static Options getOptions() {

        Options options = new Options();

        options.addOption("h", "help", false, "Show command line options");
        options.addOption("v", "version", true, "Output vCard version (2.1, 3.0, 4.0)");

        return options;
    }

    private static void printAppHelp() {
        Options options = getOptions();
        HelpFormatter formatter = new HelpFormatter();
        // Prints the usage line and the options from the same getOptions used for parsing.
        formatter.printHelp("vcardconverter [OPTION]... SOURCE [DEST]", "", options, "");
    }
}
