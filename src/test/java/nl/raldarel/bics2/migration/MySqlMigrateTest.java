/*
 * Checks mysql-migrate end to end. It seeds two tables in the server named by
 * migration.template.properties and clears output left by earlier runs. It then runs the tool and
 * reads the resulting HSQLDB file database back. The first test needs that server reachable; the
 * second needs only that its application properties file is absent. The rows helper turns any
 * query result into a list of rows of column objects, so whole tables compare in one assertEquals.
 */
package nl.raldarel.bics2.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import nl.raldarel.bics2.migration.MigrationException.EExitCode;

import org.junit.jupiter.api.Test;

/**
 * Runs mysql-migrate against the MariaDB that .ci/run starts on BICS2_DB_PORT (3307 by default), in
 * the working directory that surefire sets below target/.
 */
class MySqlMigrateTest {

	/**
	 * The same port fills $DBPORT in the source URL and database.port in app.properties, so the
	 * source connection and the tool reach the same server.
	 */
	private static final String PORT = System.getenv().getOrDefault("BICS2_DB_PORT", "3307");

	@Test
	void migratesTablesIntoHsqldbInUppercase () throws Exception {
		final var source = new Properties();
		try (var in = getClass().getResourceAsStream("/migration.template.properties")) {
			source.load(in);
		}
		try (var conn = DriverManager.getConnection(source.getProperty("db.url").replace("$DBPORT", PORT),
				source.getProperty("db.user"), source.getProperty("db.password"));
				var st = conn.createStatement()) {
			// Dropping first lets the test run again on one server; the fresh AUTO_INCREMENT
			// columns then hand out keys 1 and 2, as the assertions expect.
			st.execute("DROP TABLE IF EXISTS person, order_line");
			st.execute("CREATE TABLE person (primary_key INT AUTO_INCREMENT PRIMARY KEY, " +
					"full_name VARCHAR(50), ID INT)");
			// The NULL full_name and a column literally named ID check that nulls and a non-key ID
			// column survive the migration.
			st.execute("INSERT INTO person (full_name, ID) VALUES ('Ann', 7), (NULL, 8)");
			st.execute("CREATE TABLE order_line (primary_key INT AUTO_INCREMENT PRIMARY KEY, note VARCHAR(20))");
			st.execute("INSERT INTO order_line (note) VALUES ('first'), ('second')");
		}
		for (final var file : List.of("dump.sql", "migration.properties", "hsqldb.properties")) {
			Files.deleteIfExists(Path.of(file));
		}
		// Reverse path order lists each file before the directory holding it, so every directory
		// is already empty when it is deleted.
		if (Files.exists(Path.of("db"))) {
			try (var files = Files.walk(Path.of("db"))) {
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		Files.writeString(Path.of("app.properties"), "database.port=" + PORT + "\n");

		assertEquals(EExitCode.OK, MigrationTool.run("mysql-migrate", "hibernate.cfg.xml", "SA", "",
				"app.properties"));

		try (var conn = DriverManager.getConnection("jdbc:hsqldb:file:db/bics2;ifexists=true", "SA", "");
				var st = conn.createStatement()) {
			// Arrays.asList is used here because List.of rejects the null expected for the second
			// full_name.
			assertEquals(List.of(Arrays.asList(1, "Ann", 7), Arrays.asList(2, null, 8)),
					rows(st, "SELECT PRIMARY_KEY, FULL_NAME, ID FROM BICS2.PERSON ORDER BY 1"));
			assertEquals(List.of(List.of(1, "first"), List.of(2, "second")),
					rows(st, "SELECT PRIMARY_KEY, NOTE FROM BICS2.ORDER_LINE ORDER BY 1"));
			// Both PRIMARY_KEY columns must arrive as identity columns; COUNT(*) comes back as a
			// Long, hence 2L.
			assertEquals(List.of(List.of(2L)), rows(st, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS " +
					"WHERE TABLE_SCHEMA = 'BICS2' AND COLUMN_NAME = 'PRIMARY_KEY' AND IS_IDENTITY = 'YES'"));
			// SHUTDOWN closes the file database before the tool is run a second time.
			st.execute("SHUTDOWN");
		}
		// A rerun is refused while hsqldb.properties is left in the working directory.
		assertEquals(EExitCode.SYS_ERROR, MigrationTool.run("mysql-migrate", "hibernate.cfg.xml", "SA", "",
				"app.properties"));
	}

	@Test
	void missingApplicationPropertiesFileIsConfigurationError () {
		// missing.properties is never created, so a missing application properties file must end
		// as a configuration error.
		assertEquals(EExitCode.CFG_ERROR, MigrationTool.run("mysql-migrate", "hibernate.cfg.xml", "SA", "",
				"missing.properties"));
	}

	private static List<List<Object>> rows (final Statement st, final String query) throws Exception {
		final var rows = new ArrayList<List<Object>>();
		try (var result = st.executeQuery(query)) {
			while (result.next()) {
				final var row = new ArrayList<>();
				// JDBC columns are numbered from 1, so the loop runs up to the column count
				// inclusive.
				for (int column = 1; column <= result.getMetaData().getColumnCount(); column++) {
					row.add(result.getObject(column));
				}
				rows.add(row);
			}
		}
		return rows;
	}
}
