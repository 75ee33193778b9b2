package udptest;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Reads and writes the JSON files of UdpTest (the packet folders and the settings).
 */
public class JsonHandling {

	/**
	 * Returns the JSON object in the file, or null when the file is missing, cannot be read or does
	 * not hold a JSON object.
	 */
	public static JSONObject readJson(String path) {
		try (Reader reader = Files.newBufferedReader(Paths.get(path))) {
			Object json = new JSONParser().parse(reader);
			if(json instanceof JSONObject) {
				return (JSONObject)json;
			}
		} catch (NoSuchFileException e) {
			// No file yet: the callers start with their defaults.
		} catch (IOException | ParseException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Writes the JSON text of the object to the file, replacing what was there.
	 */
	public static void storeJson(JSONObject json, String path) {
		try (Writer writer = Files.newBufferedWriter(Paths.get(path))) {
			json.writeJSONString(writer);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
