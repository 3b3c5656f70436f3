// Stand-in for CommonUtils: the unchecked exception APIUtils throws.
package com.bh.commonutil;

public class CyBaseRuntimeException extends RuntimeException {
	public CyBaseRuntimeException(String message) {
		super(message);
	}

	public CyBaseRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
