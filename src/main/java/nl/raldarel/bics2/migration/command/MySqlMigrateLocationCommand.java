package nl.raldarel.bics2.migration.command;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Utility class for updating locations within the application ini after a MySQL migration.
 */
public final class MySqlMigrateLocationCommand {

	private MySqlMigrateLocationCommand () {
		// no instances
	}

	/**
	 * Replaces a specific pattern within the application ini.
	 *
	 * @param args Commandline arguments: ini file, text to find, replacement text
	 * @throws IOException if replacement fails
	 */
	public static void migrateMySqlLocation (final List<String> args)
				throws IOException {

		// Expects exactly ini file, search text and replacement. Fewer arguments throw
		// IndexOutOfBoundsException.
		replaceFileContent(args.get(0), args.get(1), args.get(2));
	}

	private static void replaceFileContent (final String iniFile, final String find,
				final String replace) throws IOException {

		var content = Files.readString(Path.of(iniFile));
		// This is a literal replacement of every occurrence, not a regex. The file is rewritten
		// even when nothing matches.
		content = content.replace(find, replace);
		Files.writeString(Path.of(iniFile), content);
	}
}
