package com.akamai.android.sdk;

/**
 * A custom exception class used by the various VocService APIs
 */
public class VocServiceException extends RuntimeException {

	public static final int EC_UNKNOWN_ERROR = 1;
	public static final int EC_GOOGLE_PLAY_UNAVAILABLE = 2;
	public static final int EC_INVALID_REQUEST = 3;

    private String errorMessage;
    private int errorCode;

    /**
	 * @param errorCode  Error code for the exception
     * @param errorMessage Error message for the exception
     */
    public VocServiceException(final int errorCode, final String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;

    }

    /**
     * @return Error code for the exception
     */
    public int getErrorCode() {
		return errorCode;
	}
	
    /**
     * @return Error message for the exception
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
	 * @param errorCode  Error code for the exception
     */
    public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

    /**
     * @param errorMessage Error message for the exception
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

}
