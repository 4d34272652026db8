/*
 * Checks file names against, or repairs them by, one set of forbidden characters.
 */
package quarorex.PET;

import java.util.Locale;

public class Helpers {
	private final static String ForbiddenChars = "/\n\r\t\0\f`?*\\<>|\":+";

	public static boolean isValidFileName(String name) {
		if (name.length() == 0)
			return false;
		for (int i = 0; i < name.length(); ++i)
			if (ForbiddenChars.indexOf(name.charAt(i)) >= 0)
				return false;
		// Refuses "nul", "aux" and "con" in lower case only, com or lpt plus digits in any case
		// ("COM3.txt" fails, "com" passes), and names with outer whitespace.
		if (name.equals("nul") 
				|| name.equals("aux")
				|| name.equals("con")
				|| name.toLowerCase(Locale.US).matches("com\\d+.*")
				|| name.toLowerCase(Locale.US).matches("lpt\\d+.*")
				|| name != name.trim()
		)
			return false;
		return true;
	}
	
	/**
	 * Each forbidden character becomes '_', so "a/b:c" gives "a_b_c".
	 */
	public static String MakeValidFileName(String in) {
		StringBuilder ret = new StringBuilder(in.length());
		for (int i = 0; i < in.length(); ++i) {
			char c = in.charAt(i);
			if (ForbiddenChars.indexOf(c) >= 0)
				ret.append('_');
			else
				ret.append(c);
		}
		return ret.toString();
	}
}
