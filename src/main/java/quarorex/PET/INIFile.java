/*
 * Keeps an INI-style file in memory as a list of lines, read and written as UTF-16LE with a byte
 * order mark. A section is found by its bracketed header. Keys are then matched line by line up to
 * the next header, ignoring case and skipping lines that start with ';'. Typed get and set
 * overloads turn doubles, ints and booleans into strings and back. A missing key gives the
 * caller's default. Changes stay in memory until save rewrites the whole file.
 */
package quarorex.PET;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.UUID;

public class INIFile {
	private ArrayList<String> mBody;
	private String mFilename;
	private final int NOT_FOUND = -1;

	public INIFile(String Filename) {
		mFilename = Filename;
		mBody = new ArrayList<String>(10);
		try {
			// Any read failure is ignored, so a missing or unreadable file just starts an empty
			// document.
			read(Filename);
		} catch (Exception e) {
		}
	}

	private void read(String Filename) throws FileNotFoundException,
			IOException {
		File file = new File(Filename);
		if (!file.exists()) {
			return;
		}
		BufferedReader bufferedReader = new BufferedReader(
				new InputStreamReader(new FileInputStream(file), "UTF-16LE"));

		String line;

		while ((line = bufferedReader.readLine()) != null) {
			// The byte order mark is removed so the first header still matches.
			if (line.length() > 0 && line.codePointAt(0) == 0xFEFF)
				line = line.substring(1);
			mBody.add(line);
		}
		bufferedReader.close();
	}

	private int findSectionStart(String Section) {
		// Returns the index of the line after the header, comparing trimmed and without case, so
		// "gain" finds " [Gain] ".
		Section = "[" + Section.trim() + "]";
		for (int i = 0; i < mBody.size(); ++i)
			if (mBody.get(i).trim().compareToIgnoreCase(Section) == 0)
				return i + 1;
		return NOT_FOUND;
	}

	public String get(String Section, String Ident, String Default) {
		int i = findSectionStart(Section);
		if (i == NOT_FOUND)
			return Default;
		for (; i < mBody.size(); ++i) {
			String key = mBody.get(i).trim();
			if (key.startsWith("["))
				break;
			if (key.startsWith(";"))
				continue;
			int pos = key.indexOf("=");
			// Skips lines with no '=' and lines starting with it, which have no key name.
			if (pos < 1)
				continue;
			String Key = key.substring(0, pos);
			if (Key.trim().compareToIgnoreCase(Ident) == 0) {
				// The value is everything after the first '=' of the trimmed line, so "Gain = 2.5"
				// yields " 2.5" with its leading space.
				return key.substring(pos + 1);
			}
		}
		return Default;
	}

	public void set(String Section, String Ident, String Value) {
		String St = Ident + "=" + Value;
		int i = findSectionStart(Section);
		if (i == NOT_FOUND) {
			mBody.add("[" + Section + "]");
			mBody.add(St);
			return;
		}
		// A fresh random string is the default, so a reference comparison shows whether get found
		// the key. A found value is a substring and can never be this very object.
		String DefaultV = UUID.randomUUID().toString();
		boolean eq = get(Section, Ident, DefaultV) != DefaultV;
		if (!eq) {
			// A key missing from an existing section is inserted right after its header.
			mBody.add(i, St);
			return;
		}

		for (; i < mBody.size(); ++i) {
			String key = mBody.get(i).trim();
			if (key.startsWith("["))
				break;
			if (key.startsWith(";"))
				continue;
			int pos = key.indexOf("=");
			if (pos < 1)
				continue;
			String Key = key.substring(0, pos);
			if (Key.trim().compareToIgnoreCase(Ident) == 0) {
				mBody.set(i, St);
				return;
			}
		}
	}

	public void save() throws Exception {
		try (BufferedWriter bufferedWriter = new BufferedWriter(
				new OutputStreamWriter(new FileOutputStream(mFilename),
						"UTF-16LE"))) {
			// The mark is written first, and read strips it again, so a saved file reads back as
			// the same lines.
			bufferedWriter.write(0xFEFF);
			for (String line : mBody) {
				bufferedWriter.write(line);
				bufferedWriter.newLine();
			}
		}
	}

	public double get(String Section, String Ident, double Default) {
		String key = get(Section, Ident, "");
		if (key == "")
			return Default;
		try {
			return Double.parseDouble(key);
		} catch (NumberFormatException e) {
			return Default;
		}
	}

	public void set(String Section, String Ident, double Value) {
		// Every digit is kept, with a point in any locale, so parseDouble reads the same value.
		String key = Double.toString(Value);
		set(Section, Ident, key);
	}

	public int get(String Section, String Ident, int Default) {
		String key = get(Section, Ident, "");
		if (key == "")
			return Default;
		int val;
		try {
			val = Integer.parseInt(key);
		} catch (NumberFormatException e) {
			return Default;
		}
		return val;

	}

	public void set(String Section, String Ident, int Value) {
		String key = String.format("%d", Value);
		set(Section, Ident, key);
	}

	public boolean get(String Section, String Ident, boolean Default) {
		String key = get(Section, Ident, "");
		if (key == "")
			return Default;
		boolean val;
		try {
			// Only "1" and "true" in any case count as true. Any other found text, such as "yes",
			// gives false rather than the default.
			val = key.equals("1") || key.compareToIgnoreCase("true") == 0;
		} catch (NumberFormatException e) {
			return Default;
		}
		return val;

	}

	public void set(String Section, String Ident, boolean Value) {
		String key = String.format("%b", Value);
		set(Section, Ident, key);
	}

}
