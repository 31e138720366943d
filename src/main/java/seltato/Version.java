/*
 * Builds a fixed version string: getVersion delegates to buildVersion, which joins 9, 1 and 49
 * into "9.1 Patch 49". Also exposes a public 20-byte constant table.
 */
package seltato;

public class Version
{

	public static final byte[] seed =
	{
		(byte) 0x89, (byte) 0xF8, (byte) 0xA2, (byte) 0x86, 
		(byte) 0x9A, (byte) 0x2A, (byte) 0xF7, (byte) 0x27, 
		(byte) 0x1D, (byte) 0x22, (byte) 0xD0, (byte) 0xBC, 
		(byte) 0x68, (byte) 0x07, (byte) 0xBE, (byte) 0x58,
		(byte) 0x8C, (byte) 0x36, (byte) 0xC9, (byte) 0x22
	};

	public final static String getVersion()
	{
		return buildVersion();
	}

	public final static String buildVersion()
	{
		String major = Integer.toString(9);
		String majorMinor = major + "." + 1;
		return majorMinor + " Patch " + 49;
	}

}
