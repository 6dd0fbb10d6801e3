/*
 * Converts a KML text file into a GPX file by scanning it line by line instead of parsing XML.
 * main picks the input and output names from the arguments and writes a fixed GPX header. For each
 * line containing the CDATA marker, it splits the line into tokens, drops the empty ones with
 * trimParts, and lets parseParts store date, time and coordinates in static fields. Those fields
 * are then formatted into one wpt element per line, and a closing tag ends the file. Because the
 * values live in static fields, a matching line that lacks a field reuses the value from the
 * previous matching line.
 */
package nordetec;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

/**
 * This is a very quick and dirty solution. It does not parse
 * any given XML structures but instead reads the KML file
 * linewise, looking for lines like
 * 
 * <![CDATA[Date: 2009/09/27<br />Time: 04:50:13<br />Latitude: 52.553411 N<br />Longitude: 13.344225 E<br />Speed: 1.758 km/h<br />DISTANCE:      0.00 m<br />]]>
 * 
 * that will be convertet to lines like
 * 
 * <wpt lon="13.344225" lat="52.553411"><time>2009-09-27T04:50:13Z</time><name>Date: 2009-09-27 - Time: 04:50:13</name></wpt>
 * 
 * Additionally a minimal standard GPX header and footer will be generated.
 */
public class Main {
	/**
	 * These defaults are always replaced by main before use, since a call without arguments
	 * returns after printing the help text.
	 */
	protected static String kmlFileName = "input.kml";
	protected static String gpxFileName = "output.gpx";
	protected static BufferedReader kml;
	protected static BufferedWriter gpx;
	
	/**
	 * Matched with contains, so any line holding this text anywhere is treated as a waypoint line.
	 */
	protected static String DELIM_BEGIN = "CDATA"; 			// Delimiter marking a waypoint line
	protected static String DELIM_BREAK = "<br />";     	// Delimiter for html line break  
	protected static String DELIM_DATE = "Date:";       	// Delimiter for YYYY/MM/DD
	protected static String DELIM_TIME = "Time:";       	// Delimiter for 24-hour format
	protected static String DELIM_LAT = "Latitude:";    	// Delimiter for latitude
	protected static String DELIM_LON = "Longitude:";   	// Delimiter for longitude
	protected static String DELIM_SPEED = "Speed:";			// Delimiter for km/h
	protected static String DELIM_DIST = "Distance:";		// Delimiter for m
	/**
	 * Argument 1 is the longitude, 2 the latitude, 3 the date and 4 the time; date and time appear
	 * twice, once joined by T and suffixed with Z inside the time element and once as readable
	 * text in the name.
	 */
	protected static String WPT_FMT =						// format for individual waypoints
		"<wpt lon=\"%1$s\" lat=\"%2$s\"><time>%3$sT%4$sZ</time><name>Date: %3$s - Time: %4$s</name></wpt>\n";
	
	/**
	 * Written by parseParts and read by main right after each call, so they must be filled before
	 * every String.format.
	 */
	protected static String latitude = "";					// actual latitude
	protected static String longitude = "";					// actual longitude
	protected static String date = "";						// actual date
	protected static String time = "";						// actual time

	public static void main(String[] args) throws IOException {

		try {
			// With one argument the extensions are appended to it; with two or more, only the
			// first two are used and any extra ones are ignored.
			switch(args.length) {
				case 0 :
					System.out.println("");
					System.out.println("USAGE NORDETEC");
					System.out.println("------------------------------------------------------------");
					System.out.println("java -jar NORDETEC.jar <NAME>:");
					System.out.println("    convert NAME.KML to NAME.GPX");
					System.out.println("    NAME.KML must be in current directory");
					System.out.println("");
					System.out.println("java -jar NORDETEC.jar <FILE1> <FILE2>");
					System.out.println("    convert FILE1 to FILE2");
					System.out.println("    FILE1 and FILE2 are fully qualified file names");
					System.out.println("    where FILE1 is supposed to be a KML file and");
					System.out.println("    the resulting FILE2 will be a GPX file");
					System.out.println("");
					System.out.println("java -jar NORDETEC.jar");
					System.out.println("    show this help text");
					System.out.println("------------------------------------------------------------");
					System.out.println("This is a very quick and dirty solution. It does not parse");
					System.out.println("any given XML structures but instead reads the KML file");
					System.out.println("linewise, looking for lines like");
					System.out.println("");
					System.out.println("<![CDATA[Date: 2009/09/27<br />Time: 04:50:13<br />Latitude: 52.553411 N<br />Longitude: 13.344225 E<br />Speed: 1.758 km/h<br />DISTANCE:      0.00 m<br />]]>");
					System.out.println("");
					System.out.println("that will be convertet to lines like");
					System.out.println("");
					System.out.println("<wpt lon=\"13.344225\" lat=\"52.553411\"><time>2009-09-27T04:50:13Z</time><name>Date: 2009-09-27 - Time: 04:50:13</name></wpt>");
					System.out.println("");
					System.out.println("Additionally a minimal standard GPX header and footer will be generated.");
					System.out.println("------------------------------------------------------------");
					System.out.println("");
					System.out.println("Press any key, please...");
					// Blocks until a byte arrives on standard input, so the help stays visible
					// when the program is started from a window.
					System.in.read();
					return;
				case 1 :
					kmlFileName = args[0] + ".kml";
					gpxFileName = args[0] + ".gpx";
					break;
				case 2 :
					kmlFileName = args[0];
					gpxFileName = args[1];
				default :
					kmlFileName = args[0];
					gpxFileName = args[1];
					break;
			}
			
			// open input file for reading and an output file for writing
			kml = new BufferedReader(new FileReader(kmlFileName));
			gpx = new BufferedWriter(new FileWriter(gpxFileName));
			
			// initialize some variables
			String line = null;
			int i = 0;
			// Wall-clock start time in milliseconds, used for the timing report at the end.
			long start = (new Date()).getTime();
			
			// write the GPX header
			gpx.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			gpx.write("<gpx\n");
			gpx.write("version=\"1.0\"\n");
			gpx.write("creator=\"NORDETEC by Jane Doe\"\n");
			gpx.write("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n");
			gpx.write("xmlns=\"http://www.topografix.com/GPX/1/0\"\n");
			gpx.write("xsi:schemaLocation=\"http://www.topografix.com/GPX/1/0 http://www.topografix.com/GPX/1/0/gpx.xsd\">\n");
			
			// read the KML file 
			while((line = kml.readLine()) != null) {
				
				// The CDATA marker alone selects the line; the labels inside it are only checked
				// later by parseParts.
				if(line.contains(DELIM_BEGIN)) {
					
					String[] parts = null;
					// split the KML line on 
					// ! [ ] < > or whitespace
					parts = line.split("[\\!\\[\\]\\<\\>\\s]");
					// throw away the empty slots
					parts = trimParts(parts);
					// extract date, time and position
					parseParts(parts);
					// build and write a wpt line based on extracted values
					gpx.write(String.format(WPT_FMT, longitude, latitude, date, time));
					// Counts the waypoints written, for the final report.
					i++;
				}
			}
			
			// write the GPX footer
			gpx.write("</gpx>\n");
			
			// close files
			kml.close();
			gpx.close();
			
			// Elapsed milliseconds are divided by 1000.0 to give seconds, so 1250 ms prints as
			// 1.25.
			System.out.println(i + " waypoint(s) proceeded in " + (float)(((new Date()).getTime()-start)/1000.0) + " second(s)\n");
		}
		catch (Exception e) {
			// Print the whole error, flush the lines written so far and end with a failure status.
			System.err.println(e);
			if(gpx != null) {
				gpx.close();
			}
			System.exit(1);
		}
	}
	
	/**
	 * @return String[] with empty entries removed
	 */
	@SuppressWarnings("unchecked")
	static String[] trimParts(String[] parts) {
	
		// A raw Vector is used here, which is why the unchecked warning is suppressed.
		Vector temp = new Vector();
		String[] newParts = null;
		
		// remove empty slots
		for(int i=0; i<parts.length; i++) {
			// Adjacent separators such as ">" followed by "<" leave zero-length tokens; only those
			// are dropped, and the order of the rest is kept.
			if(parts[i].length() > 0) {
				temp.add(parts[i]);
			}
		}
		
		// copy the trimmed vector to String[] 
		if(temp.size() > 0) {
			newParts = new String[temp.size()];
			temp.copyInto(newParts); 
		}

		return newParts;
	}
	
	/**
	 * Walks the tokens looking for labels, compared without regard to case, and takes the token
	 * that follows each label as its value; any other token, such as speed, distance or "br", is
	 * skipped.
	 */
	static void parseParts(String[] parts) {
	
		String part = "";
		
		for(int i=0; i<parts.length; i++) {
			part = parts[i].trim();
			if(part.length() > 0) {
				if(part.equalsIgnoreCase(DELIM_DATE)) {
					// Advancing i consumes the value token, so the loop resumes after it.
					i++;
					date = parts[i].trim();
					// Slashes become dashes so the date fits the dash-separated form used in the
					// time element.
					date = date.replace('/','-');	
				}
				else if(part.equalsIgnoreCase(DELIM_TIME)) {
					i++;
					time = parts[i].trim();
				}
				else if(part.equalsIgnoreCase(DELIM_LAT)) {
					i++;
					latitude = parts[i].trim();
					// check for hemisphere
					i++;
					// Only "S" negates the value; "N" or anything else leaves it positive, so
					// "12.5" followed by "S" gives "-12.5".
					if(parts[i].equalsIgnoreCase("S")) {
						latitude = "-" + latitude;
					}
				// get longitude and check for hemisphere
				} 
				else if(part.equalsIgnoreCase(DELIM_LON)) {
					i++;
					longitude = parts[i].trim();
					i++;
					// Likewise, only "W" makes the longitude negative.
					if(parts[i].equalsIgnoreCase("W")) {
						longitude = "-" + longitude;
					}
				}
			}
		}
	}
}
