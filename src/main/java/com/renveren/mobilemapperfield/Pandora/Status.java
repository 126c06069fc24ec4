/*
 * Numeric registration status codes; PandoraDialog compares the broadcast status extra against
 * mStatus to pick an error message.
 */
package com.renveren.mobilemapperfield.Pandora;

public interface Status {
    enum Kind {
        SUCCESS(0),
        NETWORK_FAILURE(1),
        POPN_IN_USE(2),
        UNKNOWN_POPN(3),
        INVALID_OPTION(4),
        REGISTRATION_FAILED(5),
        SOMETHING_BAD(6);

        public final int mStatus;

        Kind(int status) {
            mStatus = status;
        }
    };
}
