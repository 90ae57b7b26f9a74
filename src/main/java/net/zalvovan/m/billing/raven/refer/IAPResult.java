package net.zalvovan.m.billing.raven.refer;

/**
 * A call's outcome: a store's own response code with its message, or one of IAPResponse.
 */
public class IAPResult {

    /** RESPONSE_OK is the store's success code; the others lie outside the store's codes. */
    public enum IAPResponse {
        RESPONSE_OK(0),
        MARKET_ERROR(-2001),
        PARAMETER_INVALIDATE(-2002),
        NO_SUPPORTED_GOOGLEPLAY(-2003),
        EXCEPTION_OCCURE(-2004);

        private final int response;

        IAPResponse(int response) {
            this.response = response;
        }

        public int getResponse() {
            return response;
        }
    }

    private final int response;
    private final String message;

    public IAPResult(IAPResponse response) {
        this(response.getResponse(), response.name());
    }

    public IAPResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }
}
