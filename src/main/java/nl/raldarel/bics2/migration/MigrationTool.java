/*
 * Turns a command-line call into a process exit status by choosing a migration command from the
 * first argument. main hands everything to run and exits with the returned code's ordinal, so the
 * declared order of EExitCode constants fixes the status numbers. run removes the command word and
 * passes the rest to the chosen command. An unknown or empty command gives CFG_ERROR, a
 * MigrationException gives its own code, and any other exception gives SYS_ERROR.
 */
package nl.raldarel.bics2.migration;

import java.util.List;

import nl.raldarel.bics2.migration.MigrationException.EExitCode;
import nl.raldarel.bics2.migration.command.MySqlMigrateCommand;
import nl.raldarel.bics2.migration.command.MySqlMigrateLocationCommand;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command-line start: runs the command named by the first argument and exits with its status.
 */
public final class MigrationTool {

	private static final Logger LOG = LoggerFactory.getLogger(MigrationTool.class);

	private MigrationTool () {
		// no instances
	}

	public static void main (final String[] args) {
		System.exit(run(args).ordinal());
	}

	/**
	 * Runs the command named by the first argument with the remaining arguments.
	 *
	 * @param args Commandline arguments
	 * @return EExitCode, whose ordinal is the process status
	 */
	public static EExitCode run (final String... args) {
		final var command = args.length > 0 ? args[0] : "";
		// Math.min keeps subList valid with no arguments: an empty array gives subList(0, 0), an
		// empty list, instead of failing on index 1.
		final var arguments = List.of(args).subList(Math.min(1, args.length), args.length);
		try {
			switch (command) {
				case "mysql-migrate" -> MySqlMigrateCommand.migrateMySqlDb(arguments);
				case "mysql-migrate-location" -> MySqlMigrateLocationCommand.migrateMySqlLocation(arguments);
				default -> {
					System.err.println("Usage: mysql-migrate <hibernate resource> <user> <password> " +
							"<application properties file> | mysql-migrate-location <ini file> <find> <replace>");
					return EExitCode.CFG_ERROR;
				}
			}
			return EExitCode.OK;
		} catch (final MigrationException ex) {
			// Already logged by the command that threw it.
			return ex.getExitCode();
		} catch (final Exception ex) {
			// Only exceptions other than MigrationException reach this line, and they are logged
			// with their stack trace.
			LOG.error("Command '{}' failed", command, ex);
			return EExitCode.SYS_ERROR;
		}
	}
}
