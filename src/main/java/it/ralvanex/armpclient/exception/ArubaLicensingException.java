/*
 * Carries every failure of the client with a string code beside the message, and callers such as
 * ActivateExample and ActivationTest branch on getCodeError, not on the exception type.
 */
package it.ralvanex.armpclient.exception;

/**
 * Error raised by the licensing client. The code error names the failure (for example
 * FILE_NOT_EXIST or LICENSING_SERVER_ERROR) or, for a server reply, its HTTP status code. When no
 * code is given, the message stands for it; a wrapped ArubaLicensingException passes its own code
 * on. The code is never null.
 */
public class ArubaLicensingException extends Exception {

    private final String codeError;

    public ArubaLicensingException(String message) {
        this(message, message);
    }

    public ArubaLicensingException(String message, String codeError) {
        super(message);
        // String.valueOf turns a null code into the text "null", which keeps the never-null rule.
        this.codeError = String.valueOf(codeError);
    }

    public ArubaLicensingException(String message, Throwable cause) {
        super(message, cause);
        // So new ArubaLicensingException("FILE_READ_ERROR", ex) gets code FILE_READ_ERROR whatever
        // the cause is.
        this.codeError = String.valueOf(message);
    }

    public ArubaLicensingException(Throwable cause) {
        super(cause);
        // getMessage here is Throwable's, which for a cause-only exception is the cause's
        // toString, so a wrapped IOException gives a code such as "java.io.IOException: ...".
        this.codeError = cause instanceof ArubaLicensingException
                ? ((ArubaLicensingException) cause).getCodeError() : String.valueOf(getMessage());
    }

    public String getCodeError() {
        return codeError;
    }
}
