/*
 * Unit tests for small core helpers: TLS alert parsing and creation, the OID name table, key
 * derivation and the version string. The OID table comes from a given archive, from the working
 * directory or from the program archive. Key derivation is checked against the Bouncy Castle KDF2
 * generator. The OID tests share static state in OidResolver, so each one first clears that table
 * through reflection before constructing a resolver.
 */
package seltato;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.KDF2BytesGenerator;
import org.bouncycastle.crypto.params.KDFParameters;
import org.junit.Test;

public class CoreTest {

	@Test
	public void tlsAlertParseAndCreate() throws Exception {
		// Parse takes a two-byte message of level then description; a level-1 message returns its
		// description, and a level-2 message with description 0 returns 0 instead of throwing.
		assertEquals(42, TlsAlert.parse(new byte[] { 1, 42 }));
		assertEquals(0, TlsAlert.parse(new byte[] { 2, 0 }));
		// create takes the description first and the level second, and emits them in wire order,
		// level byte first.
		assertArrayEquals(new byte[] { 2, 40 }, TlsAlert.create(40, 2));
		try {
			// A fatal alert with a nonzero description makes parse throw, with the standard name
			// of that description in the message.
			TlsAlert.parse(TlsAlert.create(44, 2));
			fail();
		} catch (TlsException e) {
			assertEquals("TLS fatal alert: certificate revoked", e.getMessage());
		}
	}

	@Test
	public void tlsAlertRefusesNullAndWrongLength() {
		// Null, one byte and three bytes all fail the same length check with the same message.
		for (byte[] msg : new byte[][] { null, { 1 }, { 1, 0, 0 } }) {
			try {
				TlsAlert.parse(msg);
				fail();
			} catch (TlsException e) {
				assertEquals("TLS Alert msg must have len 2", e.getMessage());
			}
		}
	}

	/**
	 * Clears the static oidBundle so that the next OidResolver constructor loads its table again
	 * instead of keeping the last one.
	 */
	private static void resetOidTable() throws Exception {
		java.lang.reflect.Field f = OidResolver.class.getDeclaredField("oidBundle");
		f.setAccessible(true);
		f.set(null, null);
	}

	/**
	 * Builds an in-memory zip with one UTF-8 entry and wraps its bytes as a JarResource.
	 */
	private static JarResource jarOf(String name, String content) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write(content.getBytes("UTF-8"));
		}
		return new JarResource(bytes.toByteArray());
	}

	@Test
	public void oidResolverFallsBackToLanguageTableInArchive() throws Exception {
		resetOidTable();
		// Only the language table oid_de is in the archive, so the de/AT request falls back to it.
		new OidResolver(jarOf("seccommerce/pkcs/oid/oid_de.properties", "2.5.4.3=Name\n"), "de", "AT");
		assertEquals("Name", OidResolver.lookup("2.5.4.3"));
		// An unknown OID comes back unchanged from lookup, while lookupWithDefault returns the
		// given default.
		assertEquals("1.2.3.4", OidResolver.lookup("1.2.3.4"));
		assertEquals("x", OidResolver.lookupWithDefault("1.2.3.4", "x"));
	}

	@Test
	public void oidResolverReadsFileSystemAndProgramArchive() throws Exception {
		resetOidTable();
		// The relative path resolves against the working directory, where the resolver finds the
		// table when it is given no archive.
		File f = new File("seccommerce/pkcs/oid/oid_fs_XX.properties");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), "1.2.3=fs\n".getBytes());
		try {
			new OidResolver(null, "fs", "XX");
			assertEquals("fs", OidResolver.lookup("1.2.3"));
		} finally {
			f.delete();
		}
		resetOidTable();
		new OidResolver(new JarResource(new FileUtil().readResource("SecAuthenticator.jar")), "en", "US");
		assertEquals("SHA-256", OidResolver.lookup("2.16.840.1.101.3.4.2.1"));
	}

	@Test
	public void oidResolverWithoutTableThrowsCode2() throws Exception {
		resetOidTable();
		try {
			// An archive with no matching table makes the constructor throw code 2.
			new OidResolver(jarOf("other.txt", ""), "zz", "ZZ");
			fail();
		} catch (AuthException e) {
			assertEquals(2, e.getCode());
		} finally {
			resetOidTable();
		}
		// With the table cleared, lookupWithDefault returns null rather than the default.
		assertNull(OidResolver.lookupWithDefault("1.2", "x"));
	}

	@Test
	public void keyDerivationEqualsX963Kdf() throws Exception {
		// The expected 70 bytes come from KDF2 over SHA-256, which takes three 32-byte rounds cut
		// to 70; deriveKey must match them byte for byte.
		byte[] secret = new byte[] { 1, 2, 3, 4, 5 }, info = "info".getBytes();
		byte[] expected = new byte[70];
		KDF2BytesGenerator kdf = new KDF2BytesGenerator(new SHA256Digest());
		kdf.init(new KDFParameters(secret, info));
		kdf.generateBytes(expected, 0, expected.length);
		assertArrayEquals(expected, KeyDerivation.deriveKey(secret, 70, info, new MessageDigest("SHA-256")));
	}

	@Test
	public void keyDerivationRefusesTooManyRoundsAndNullSecret() throws Exception {
		MessageDigest sha1 = new MessageDigest("SHA-1");
		// SHA-1 gives 20 bytes per round, so 255 rounds give 5100 bytes, the largest accepted
		// length; one byte more would need a 256th round and throws IllegalArgumentException.
		assertEquals(255 * 20, KeyDerivation.deriveKey(new byte[1], 255 * 20, null, sha1).length);
		try {
			KeyDerivation.deriveKey(new byte[1], 255 * 20 + 1, null, sha1);
			fail();
		} catch (IllegalArgumentException expectedFailure) {
		}
		try {
			// A null secret throws NullPointerException.
			KeyDerivation.deriveKey(null, 16, null, sha1);
			fail();
		} catch (NullPointerException expectedFailure) {
		}
	}

	@Test
	public void callerVerifierAcceptsUnsignedCodeAndVersion() {
		// Constructing CallerVerifier must not throw while the test classes are unsigned.
		new CallerVerifier();
		assertEquals("9.1 Patch 49", Version.getVersion());
	}
}
