package seltato;

/** Matches a host name against a certificate's subject name (RFC 6125). */
public class HostnameMatcher {

	/**
	 * Case-insensitive; a wildcard is allowed only as the whole left-most label and matches exactly
	 * one label, e.g. *.example.com matches www.example.com but not example.com or a.b.example.com.
	 */
	public static boolean matches(String host, String name) {
		if (host == null || name == null)
			return false;
		host = host.toLowerCase();
		name = name.toLowerCase();
		if (!name.startsWith("*."))
			return !name.contains("*") && host.equals(name);
		int dot = host.indexOf('.');
		return dot > 0 && !name.substring(2).contains("*") && host.substring(dot + 1).equals(name.substring(2));
	}
}
