/*
 * Migrates a MySQL database into HSQLDB in three ordered steps run by migrateMySqlDb: export MySQL
 * into dump.sql with DbExportCommand, import that dump into HSQLDB with DbImportCommand, then
 * rename lowercase table and column identifiers to uppercase over JDBC. The target connection
 * comes from a Hibernate configuration resource, and credentials arrive as system properties that
 * override the resource's values. The steps pass data through files in the working directory
 * (migration.properties, dump.sql, hsqldb.properties) and through process-wide System properties
 * and System.out. The order matters because each step reads what the step before it wrote. A
 * failure is logged with the elapsed time and rethrown.
 */
package nl.raldarel.bics2.migration.command;

import com.google.common.base.MoreObjects;
import com.google.common.io.Resources;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

import nl.raldarel.bics2.migration.MigrationException;

import org.hibernate.cfg.Configuration;
import org.jumpmind.symmetric.DbExportCommand;
import org.jumpmind.symmetric.DbImportCommand;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for migrating MySQL databases to HSQLDB.
 */
public final class MySqlMigrateCommand {

	/**
	 * Matches table names that are entirely lowercase, such as person but not PERSON or Person;
	 * these are the tables that still need renaming.
	 */
	public static final String SELECT_TABLES_QUERY = "SELECT TABLE_NAME FROM " +
			"INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = LOWER(TABLE_NAME);";
	/**
	 * The %s is filled with the lowercase table name, and the schema is fixed to BICS2.
	 */
	public static final String SELECT_TABLE_COLUMNS_QUERY =
			"SELECT COLUMN_NAME, DATA_TYPE, IS_NULLABLE FROM INFORMATION_SCHEMA.COLUMNS WHERE " +
					"TABLE_SCHEMA= 'BICS2' AND TABLE_NAME= '%s'";
	private static final Logger LOG = LoggerFactory.getLogger(MySqlMigrateCommand.class);

	private MySqlMigrateCommand () {
		// no instances
	}

	/**
	 * Migrates the MySQL database to HSQLDB by combination of SymmetricDS commands;
	 * configuration can be found within the migration.properties file.
	 *
	 * @param args Commandline arguments
	 * @throws Exception
	 */
	public static void migrateMySqlDb (final List<String> args)
				throws Exception {
		final long start = System.currentTimeMillis();

		LOG.info("Starting MySQL to HSQLDB migration");

		// This is set before the configuration loads, because createOverrideProperties copies this
		// system property into it, so the loaded configuration ends up with hbm2ddl.auto none.
		System.setProperty("hibernate.hbm2ddl.auto", "none");

		// Args are expected in order: Hibernate resource, user, password, then the properties file
		// used at index 3. A list too short for the first three throws before the timed try block,
		// so that failure is not logged here.
		final Configuration config = loadHibernateConfiguration(args.get (0),
				args.get(1), args.get(2));

		try {
			long stepStart = System.currentTimeMillis();
			createDbExportFileFromMySql(args.get (3));
			LOG.info("Export from MySQL completed in {} ms", System.currentTimeMillis() - stepStart);

			stepStart = System.currentTimeMillis();
			importIntoHsqldb();
			LOG.info("Import into HSQLDB completed in {} ms", System.currentTimeMillis() - stepStart);

			stepStart = System.currentTimeMillis();
			fixImportedTables(config);
			LOG.info("Fixing imported table/column identifiers completed in {} ms",
					System.currentTimeMillis() - stepStart);

			LOG.info("MySQL to HSQLDB migration completed successfully in {} ms",
					System.currentTimeMillis() - start);

		} catch (final Exception ex) {
			// Passing ex after the placeholder's argument makes SLF4J log its stack trace; the
			// same exception is then rethrown unchanged.
			LOG.error("MySQL to HSQLDB migration failed after {} ms",
					System.currentTimeMillis() - start, ex);
			throw ex;
		}
	}

	/**
	 * A null or empty credential leaves any existing system property in place. Properties set here
	 * stay set for the rest of the process.
	 */
	private static Configuration loadHibernateConfiguration (final String hibernateResource,
				final String user, final String pass) {
		// set credentials
		if (user != null && !user.isEmpty()) {
			System.setProperty("hibernate.connection.username", user);
		}
		if (pass != null && !pass.isEmpty()) {
			System.setProperty("hibernate.connection.password", pass);
		}

		final var config = new Configuration().configure(hibernateResource);
		// addProperties runs after configure, so each override that is present replaces the
		// resource's value for that key.
		config.addProperties(createOverrideProperties());
		return config;
	}

	private static Properties createOverrideProperties () {
		final var properties = new Properties();
		addSystemPropertyIfPresent(properties, "hibernate.connection.username");
		addSystemPropertyIfPresent(properties, "hibernate.connection.password");
		addSystemPropertyIfPresent(properties, "hibernate.hbm2ddl.auto");
		addSystemPropertyIfPresent(properties, "hibernate.default_schema");
		addSystemPropertyIfPresent(properties, "hibernate.connection.url");
		return properties;
	}

	private static void addSystemPropertyIfPresent (final Properties properties, final String key) {
		final var value = System.getProperty(key);
		if (value != null) {
			properties.put(key, value);
		}
	}

	private static void importIntoHsqldb () throws IOException {
		// createFile throws if hsqldb.properties already exists in the working directory, which
		// stops the import before it starts.
		try (var out = Files.newOutputStream(Files.createFile(Path.of("hsqldb.properties")))) {
			Resources.copy(Resources.getResource("hsqldb.properties"), out);
		}

		// now it is time to import
		new DbImportCommand().execute(new String[]{"--properties", "hsqldb.properties",
				"--schema", "bics2", "dump.sql"});
	}

	/**
	 * Make Output 'hsqldb compatible' so importing works out
	 */
	private static void createDbExportFileFromMySql (final String propertiesFile)
				throws IOException, MigrationException {

		//based on the config set the port in the migration.properties file.
		createMigrationConfigForDbPortConfiguration(propertiesFile);

		final var oldOut = System.out;
		// The export command prints to System.out, so standard output is redirected into dump.sql.
		// The schema statements are written first so the dump starts with them.
		// Closing the buffered stream flushes the whole dump to dump.sql before the import reads it.
		// Standard output is restored even when the export throws.
		try (var out = createOutFile()) {
			System.setOut(out);

			fixDumpToAllowCorrectImport();
			new DbExportCommand()
					.execute(new String[]{"--properties", "migration.properties", "--compatible", "hsqldb2",
							"--schema", "bics2"});
		} finally {
			System.setOut(oldOut);
		}

	}

	/**
	 * Writes migration.properties from the classpath template, with every literal $DBPORT replaced
	 * by database.port from the given file, or by 3306 when the key is absent; for example,
	 * database.port=3307 turns $DBPORT into 3307.
	 */
	private static void createMigrationConfigForDbPortConfiguration (final String propertiesFile)
				throws MigrationException, IOException {
		final var props = loadProperties(new File(propertiesFile));
		var dbPort = props.getProperty("database.port", "3306");

		// Copy template to correct location, update port based on configuration.
		final URL templateUrl = Resources.getResource("migration.template.properties");
		// readLines drops line terminators, so the lines are rejoined with \n and the written file
		// has no trailing newline.
		var content = String.join("\n", Resources.readLines(templateUrl, StandardCharsets.UTF_8));
		content = content.replace("$DBPORT", dbPort);
		Files.writeString(Path.of("migration.properties"), content);

	}

	/**
	 * The canonical path is resolved first so the log names the real file; if that resolution
	 * throws, file stays null and firstNonNull falls back to the given path. Any failure,
	 * including a missing or unreadable file, becomes a CFG_ERROR MigrationException.
	 */
	public static Properties loadProperties (final File configFile) throws MigrationException {
		File file = null;
		try {
			file = configFile.getCanonicalFile();
			try (final FileInputStream stream = new FileInputStream(file)) {
				final Properties props = new Properties();
				props.load(stream);
				return props;
			}
		} catch (final Exception ex) {
			LOG.error("Unable to load application configuration file '{}'",
					MoreObjects.firstNonNull(file, configFile), ex);
			throw new MigrationException(MigrationException.EExitCode.CFG_ERROR, "Unable to load application " +
					"configuration file '" + MoreObjects.firstNonNull(file, configFile) + "'", ex);
		}
	}

	private static void fixImportedTables (final Configuration config)
				throws SQLException {
		final var url = config.getProperty("hibernate.connection.url");

		// Connections from DriverManager start in auto-commit mode, so renames already done stay
		// applied if a later one fails.
		try (var conn = newConnection(config); var st = conn.createStatement()) { // NOSONAR
			LOG.info("Connected to target database, applying identifier fixes");

			st.execute("SET DATABASE TRANSACTION CONTROL MVCC");
			fixTableIdentifiers(st, conn);

			// SHUTDOWN is issued only for file-based HSQLDB URLs, which closes the database with
			// its changes written to disk; a null URL skips it.
			if (url != null && url.contains("hsqldb:file")) {
				LOG.info("Shutting down file-based HSQLDB instance");
				st.execute("SHUTDOWN");
			}
		}
	}

	/**
	 * For each lowercase table, its columns are renamed before the table itself, because the
	 * column statements address the table by its quoted lowercase name, which no longer resolves
	 * after the table is renamed.
	 */
	private static void fixTableIdentifiers (final Statement st, final Connection conn)
				throws SQLException {
		st.execute(SELECT_TABLES_QUERY);

		// The renames run on their own statement, as executing on st would close its result set.
		try (var result = st.getResultSet(); var update = conn.createStatement()) {
			while (result.next()) {
				final var table = result.getString("TABLE_NAME");

				fixTableColumnIdentifiers(conn, table);

				// For example, table person gives ALTER TABLE BICS2."person" RENAME TO
				// BICS2.PERSON.
				update.executeUpdate(fixImportedTableQuery(table));
			}
		}
	}

	private static void fixTableColumnIdentifiers (final Connection conn, final String table)
				throws SQLException {
		try (var st = conn.createStatement()) {
			st.execute(String.format(SELECT_TABLE_COLUMNS_QUERY, table.toLowerCase()));

			try (var result = st.getResultSet(); var update = conn.createStatement()) {
				while (result.next()) {
					final var column = result.getString("COLUMN_NAME");
					// A column that is already all uppercase, such as ID, is skipped; name differs
					// from NAME, so it is renamed.
					if (column.toUpperCase().equals(column)) {
						continue;
					}

					// For example, table person and column name give ALTER TABLE BICS2."person"
					// ALTER COLUMN "name" RENAME TO NAME, and the unquoted target is folded to
					// uppercase.
					update.executeUpdate(fixImportedColumnQuery(table, column));
					// The rename has already happened, so the unquoted uppercase name in
					// fixPrimaryKeyColumnQuery resolves to PRIMARY_KEY.
					if ("primary_key".equals(column)) {
						update.executeUpdate(fixPrimaryKeyColumnQuery(table, column));
					}
				}
			}
		}
	}

	/**
	 * Redeclares the column as an integer identity. With generated by default, explicit values are
	 * still accepted, so imported rows keep their keys while inserts without a value get a
	 * generated one.
	 */
	private static String fixPrimaryKeyColumnQuery (final String table, final String column) {
		return "ALTER TABLE BICS2.\"" + table.toLowerCase() + "\" ALTER COLUMN " + column.toUpperCase() +
				" integer generated by default as identity (start with 1)";
	}

	private static String fixImportedColumnQuery (final String table, final String column) {
		return "ALTER TABLE BICS2.\"" + table.toLowerCase() + "\" ALTER COLUMN \"" +
				column.toLowerCase() + "\" RENAME TO " + column.toUpperCase();
	}

	/**
	 * Reads from the merged configuration, so system-property overrides for the URL and
	 * credentials take effect; absent keys are passed as null.
	 */
	private static Connection newConnection (final Configuration config)
				throws SQLException {
		return DriverManager.getConnection(config.getProperty("hibernate.connection.url"),
				config.getProperty("hibernate.connection.username"),
				config.getProperty("hibernate.connection.password"));
	}

	private static String fixImportedTableQuery (final String table) {
		return "ALTER TABLE BICS2.\"" + table.toLowerCase() + "\" RENAME TO BICS2." +
				table.toUpperCase();
	}

	/**
	 * Prints to whatever System.out currently is, so it must run after the redirect to dump.sql,
	 * as its caller does.
	 */
	private static void fixDumpToAllowCorrectImport () {
		System.out.println("CREATE SCHEMA bics2;");
		System.out.println("SET SCHEMA bics2;");
	}

	private static PrintStream createOutFile () throws FileNotFoundException {
		// FileOutputStream truncates an existing dump.sql, so each run writes a fresh dump; this
		// PrintStream encodes text with the platform default charset.
		return new PrintStream(new BufferedOutputStream(new FileOutputStream("dump.sql")));
	}
}
