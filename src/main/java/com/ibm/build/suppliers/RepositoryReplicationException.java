package com.ibm.build.suppliers;

/**
 * Signals a failure while replicating a remote repository to a local replica.
 */
public class RepositoryReplicationException extends Exception {

	/**
	 * Fixed so serialized instances stay compatible across changes to the class.
	 */
	static final long serialVersionUID = 19750317;

	public RepositoryReplicationException() {
		super();
	}

	public RepositoryReplicationException(String message) {
		super(message);
	}

	public RepositoryReplicationException(Throwable cause) {
		super(cause);
	}

	public RepositoryReplicationException(String message, Throwable cause) {
		super(message, cause);
	}
}
