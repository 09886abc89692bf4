package at.telrozo.signaturelibrary.SecurityLayer.Exceptions;

import at.telrozo.signaturelibrary.Utils.exceptions.SignException;

/**
 * The {@link SL20Exception} is thrown when some problem occurs in the SL20 communication or SL20-JWT-Computation
 */
public class SL20Exception extends SignException {

	/**
	 * Fixed at 1. Changing it breaks deserialization of instances serialized with the old value.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructs a new <code>SL20Exception</code> instance
	 * 
	 * @param message a message for this exception
	 */
	public SL20Exception(String message) {
		super(message);
	}

	/**
	 * Constructs a new <code>SL20Exception</code> instance
	 * 
	 * @param message a message for this exception
	 * @param t the cause
	 */
	public SL20Exception(String message, Throwable t) {
		super(message, t);
	}

}
