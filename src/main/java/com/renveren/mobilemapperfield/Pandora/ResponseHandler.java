/*
 * Defines response outcome kinds, each carrying a fixed integer status code from 0 to 6.
 */
package com.renveren.mobilemapperfield.Pandora;

interface ResponseHandler {
    enum Kind {
        SUCCESS(0),
        NETWORK_FAILURE(1),
        POPN_IN_USE(2),
        UNKNOWN_POPN(3),
        INVALID_OPTION(4),
        REGISTRATION_FAILED(5),
        SOMETHING_BAD(6);

        /**
         * Equals ordinal() only while the constants stay in this order.
         */
        public final int mStatus;

        private Kind(int status) {
            mStatus = status;
        }
    }
}
