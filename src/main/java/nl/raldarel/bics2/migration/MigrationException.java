package nl.raldarel.bics2.migration;

/**
 * Exception that represents a migration error. 
 */
public final class MigrationException extends Exception {

	private static final long serialVersionUID = 1L;
	
	/** Enumeration of possible exit codes. */
	public static enum EExitCode {
		
		/** Everthing went OK; exit with status 0. */
		OK, 
		
		/** Exit with CFG_ERROR/1 if an application configuration error occurred. */
		CFG_ERROR,
		
		/** Exit with SYS_ERROR/2 if a system error occurred. */
		SYS_ERROR;
	}

	/**
	 * Set by the thrower so the caller can choose the process status without parsing the message
	 * or the cause.
	 */
	private final EExitCode exitCode;

	/**
	 * Constructor
	 * 
	 * @param exitCode
	 * @param message
	 */
	public MigrationException (final EExitCode exitCode, final String message) {
		super(message);
		
		this.exitCode = exitCode;
	}

	/**
	 * Constructor
	 * 
	 * @param exitCode
	 * @param message
	 * @param cause
	 */
	public MigrationException (final EExitCode exitCode, final String message, 
								final Throwable cause) {
		super(message, cause);
		
		this.exitCode = exitCode;
	}

	/**
	 * Returns the exit code.
	 * 
	 * @return EExitCode
	 */
	public EExitCode getExitCode ()	{
		return exitCode;
	}
}
