/*
 * Runs the three jobs through Main.main as the program does, then checks the rules they rest on:
 * hemispheres, dates, values reused from the previous line, trimParts and a missing input file,
 * which ends the run with an error status.
 */
package nordetec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	protected static String KML =
		"<kml>\n"
		+ "<description><![CDATA[Date: 2009/09/27<br />Time: 04:50:13<br />Latitude: 52.553411 N<br />Longitude: 13.344225 E<br />Speed: 1.758 km/h<br />DISTANCE:      0.00 m<br />]]></description>\n"
		+ "<description><![CDATA[Date: 2009/09/28<br />Time: 05:00:00<br />Latitude: 12.5 S<br />Longitude: 70.25 W<br />]]></description>\n"
		+ "</kml>\n";
	protected static String WPT1 = "<wpt lon=\"13.344225\" lat=\"52.553411\"><time>2009-09-27T04:50:13Z</time><name>Date: 2009-09-27 - Time: 04:50:13</name></wpt>";
	protected static String WPT2 = "<wpt lon=\"-70.25\" lat=\"-12.5\"><time>2009-09-28T05:00:00Z</time><name>Date: 2009-09-28 - Time: 05:00:00</name></wpt>";

	/**
	 * Writes text into a file of the temporary folder and returns that file.
	 */
	protected File write(String name, String text) throws Exception {
		File file = new File(folder.getRoot(), name);
		Files.writeString(file.toPath(), text);
		return file;
	}

	/**
	 * Checks the GPX header, the given wpt lines in order and the closing tag.
	 */
	protected void assertGpx(File gpx, String... wpts) throws Exception {
		List<String> lines = Files.readAllLines(gpx.toPath());
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", lines.get(0));
		assertEquals("xsi:schemaLocation=\"http://www.topografix.com/GPX/1/0 http://www.topografix.com/GPX/1/0/gpx.xsd\">", lines.get(6));
		assertEquals(List.of(wpts), lines.subList(7, lines.size() - 1));
		assertEquals("</gpx>", lines.get(lines.size() - 1));
	}

	/**
	 * Starts Main in a new Java process, since an error ends it with System.exit, and returns its
	 * exit status; the error output goes to err.txt in the temporary folder.
	 */
	protected int run(String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
			"-cp", System.getProperty("java.class.path"), "nordetec.Main"));
		command.addAll(List.of(args));
		return new ProcessBuilder(command).redirectError(new File(folder.getRoot(), "err.txt")).start().waitFor();
	}

	@Test
	public void helpPrintsUsageAndWaitsForOneKey() throws Exception {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayInputStream key = new ByteArrayInputStream(new byte[] {'\n'});
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			System.setIn(key);
			System.setOut(new PrintStream(printed, true));
			Main.main(new String[0]);
		}
		finally {
			System.setIn(in);
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("USAGE NORDETEC"));
		assertTrue(printed.toString().contains("Press any key, please..."));
		assertEquals(0, key.available());
	}

	@Test
	public void nameConvertsNameKmlToNameGpx() throws Exception {
		write("track.kml", KML);
		Main.main(new String[] {new File(folder.getRoot(), "track").getPath()});
		assertGpx(new File(folder.getRoot(), "track.gpx"), WPT1, WPT2);
	}

	@Test
	public void twoFilesConvertFirstToSecondAndIgnoreTheRest() throws Exception {
		File kml = write("in.txt", KML);
		File gpx = new File(folder.getRoot(), "out.xml");
		Main.main(new String[] {kml.getPath(), gpx.getPath(), "ignored"});
		assertGpx(gpx, WPT1, WPT2);
	}

	@Test
	public void lineLackingAFieldReusesThePreviousValue() throws Exception {
		File kml = write("in.kml", KML + "<![CDATA[Time: 06:00:00<br />]]>\n");
		File gpx = new File(folder.getRoot(), "out.gpx");
		Main.main(new String[] {kml.getPath(), gpx.getPath()});
		assertGpx(gpx, WPT1, WPT2,
			"<wpt lon=\"-70.25\" lat=\"-12.5\"><time>2009-09-28T06:00:00Z</time><name>Date: 2009-09-28 - Time: 06:00:00</name></wpt>");
	}

	@Test
	public void trimPartsDropsEmptyTokensAndKeepsOrder() {
		assertArrayEquals(new String[] {"Date:", "2009/09/27", "br", "/"},
			Main.trimParts(new String[] {"", "Date:", "", "2009/09/27", "", "br", "/", ""}));
	}

	@Test
	public void missingInputPrintsErrorAndFailsWithoutOutput() throws Exception {
		assertEquals(1, run(new File(folder.getRoot(), "missing").getPath()));
		assertTrue(Files.readString(new File(folder.getRoot(), "err.txt").toPath()).contains("missing.kml"));
		assertFalse(new File(folder.getRoot(), "missing.gpx").exists());
	}
}
