package com.akamai.android.sdk;

/**
 * Result of an API call. Used by most of the VocService APIs
 */
public class VocServiceResult {

    /**
     * A new result is a success with an empty message until a failure is set.
     */
    private boolean success = true;
    private String errorMessage = "";

    /**
     * Stores the result (success/failure) of an API call and the error message in case of failures
     */
    public VocServiceResult() {

    }

    /**
     * Creates a VocServiceResult Object
     *
     * @param success      boolean flag indicating success(true)/failure(false) of the API call
     * @param errorMessage Error message in case of failure
     */
    public VocServiceResult(final boolean success,
                            final String errorMessage) {
        this.success = success;
        this.errorMessage = errorMessage;
    }

    /**
     * Get the error message associated with the result.
     *
     * @return The error message, incase of failure; otherwise returns emty string
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Get the result status of an operation
     *
     * @return The success status of the corresponding operation
     */
    public boolean isSuccess() {
        return success;
    }

    /**
     * Set an informative error message if the operation fails.
     *
     * @param errorMessage Error message in case of failure
     */
    public void setErrorMessage(final String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Set the result of an operation if it is success/failure.
     *
     * @param success boolean flag indicating success(true)/failure(false) of the corresponding service call
     */
    public void setSuccess(final boolean success) {
        this.success = success;
    }
}
