/*
 * Calls MigrationTool.run directly, with no database. One test rewrites a temporary ini file
 * through mysql-migrate-location. The other checks the status returned for a command with too few
 * arguments, for an unknown command and for no arguments.
 */
package nl.raldarel.bics2.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import nl.raldarel.bics2.migration.MigrationException.EExitCode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MigrationToolTest {

	@Test
	void migrateLocationReplacesEveryOccurrence (@TempDir final Path dir) throws Exception {
		final var ini = dir.resolve("app.ini");
		Files.writeString(ini, "url=jdbc:mysql://localhost:3306/bics2\nname=bics2\n" +
				"backup=jdbc:mysql://localhost:3306/bics2\n");

		assertEquals(EExitCode.OK, MigrationTool.run("mysql-migrate-location", ini.toString(),
				"jdbc:mysql://localhost:3306/bics2", "jdbc:hsqldb:file:db/bics2"));
		// Both the url and backup lines changed, so every match in the file is replaced, not only
		// the first; the name line holds no match and stays as written.
		assertEquals("url=jdbc:hsqldb:file:db/bics2\nname=bics2\nbackup=jdbc:hsqldb:file:db/bics2\n",
				Files.readString(ini));
	}

	@Test
	void failuresEndWithTheirStatus () {
		// A call missing find and replace ends as SYS_ERROR, not the usage status, because run
		// returns CFG_ERROR itself only for unknown commands.
		assertEquals(EExitCode.SYS_ERROR, MigrationTool.run("mysql-migrate-location", "app.ini"));
		assertEquals(EExitCode.CFG_ERROR, MigrationTool.run("mysql-restore"));
		assertEquals(EExitCode.CFG_ERROR, MigrationTool.run());
	}
}
