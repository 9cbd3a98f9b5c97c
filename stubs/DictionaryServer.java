/* Stand-in for the dictionary server at DatabaseInfo.dbPath, which cannot be had here.
 * It builds the dictionary database from the word pairs it is given, zips it to exactly
 * DatabaseInfo.dbZipSize bytes and serves the archive over HTTP on 127.0.0.1. The JVM's
 * http.proxyHost and http.proxyPort, set when it starts, point the app at it. */
package stubs;

import com.pellenor.slovnik.czen.lite.Crypto2;
import com.pellenor.slovnik.czen.lite.DatabaseHelper;
import com.pellenor.slovnik.czen.lite.DatabaseInfo;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.sqlite.SQLiteDataSource;

public class DictionaryServer {
	/** the app's key of the version 2 dictionary */
	private static final String KEY_V2 = "noca&Yawijcadsv5";
	private HttpServer server;

	/** Builds the dictionary from Czech and English word pairs (cz, en, cz, en, ...) and starts serving it. */
	public DictionaryServer(String... pairs) throws Exception {
		File db = File.createTempFile(DatabaseHelper.DATABASE_NAME, null);
		BuildDatabase(db, pairs);
		byte[] data = Files.readAllBytes(db.toPath());
		db.delete();
		DatabaseInfo info = new DatabaseInfo();
		info.GetInfo();
		// a stored padding entry brings the archive to dbZipSize, the database is the last entry
		byte[] zip = Zip(data, 0);
		zip = Zip(data, info.dbZipSize - zip.length);
		final byte[] archive = zip;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext(new URL(info.dbPath).getPath(), exchange -> {
			exchange.sendResponseHeaders(200, archive.length);
			exchange.getResponseBody().write(archive);
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", server.getAddress().getHostString());
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public void Stop() {
		server.stop(0);
	}

	/** Writes the tables czen (cz, en, czen) and encz (en, cz) in key order, translations encrypted by Crypto2. */
	public static void BuildDatabase(File file, String... pairs) throws Exception {
		Map<String, String> czen = new TreeMap<>(), encz = new TreeMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			czen.put(pairs[i], pairs[i + 1]);
			encz.put(pairs[i + 1], pairs[i]);
		}
		SQLiteDataSource source = new SQLiteDataSource();
		source.setUrl("jdbc:sqlite:" + file);
		try (Connection db = source.getConnection()) {
			db.createStatement().executeUpdate("CREATE TABLE czen (cz TEXT, en TEXT, czen TEXT)");
			db.createStatement().executeUpdate("CREATE TABLE encz (en TEXT, cz TEXT)");
			PreparedStatement insert = db.prepareStatement("INSERT INTO czen VALUES (?, ?, ?)");
			for (Map.Entry<String, String> entry : czen.entrySet()) {
				insert.setString(1, entry.getKey());
				insert.setString(2, Crypto2.encrypt(KEY_V2, entry.getValue()));
				insert.setString(3, entry.getKey());
				insert.executeUpdate();
			}
			insert = db.prepareStatement("INSERT INTO encz VALUES (?, ?)");
			for (Map.Entry<String, String> entry : encz.entrySet()) {
				insert.setString(1, entry.getKey());
				insert.setString(2, Crypto2.encrypt(KEY_V2, entry.getValue()));
				insert.executeUpdate();
			}
		}
	}

	private static byte[] Zip(byte[] db, int padding) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			byte[] zeros = new byte[padding];
			CRC32 crc = new CRC32();
			crc.update(zeros);
			ZipEntry entry = new ZipEntry("padding");
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(padding);
			entry.setCrc(crc.getValue());
			zip.putNextEntry(entry);
			zip.write(zeros);
			zip.putNextEntry(new ZipEntry(DatabaseHelper.DATABASE_NAME));
			zip.write(db);
		}
		return bytes.toByteArray();
	}
}
