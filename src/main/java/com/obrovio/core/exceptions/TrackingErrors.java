/*
 * Groups three checked exceptions for a vehicle, its state and its alarm not being found. They are
 * inner classes, not static ones, so each needs an enclosing TrackingErrors object, as in new
 * TrackingErrors().new VehicleNotFoundException(msg).
 */
package com.obrovio.core.exceptions;

/** {@code TrackingErrors}
 * Excepciones relacionadas con el seguimiento */

public class TrackingErrors {

    public class VehicleNotFoundException extends Exception {
        /**
         * No message is set here, so getMessage returns null.
         */
        public VehicleNotFoundException() {
        }

        public VehicleNotFoundException(String message) {
            super(message);
        }
    }

    public class VehicleStateNotFoundException extends Exception {
        public VehicleStateNotFoundException() {
        }

        public VehicleStateNotFoundException(String message) {
            super(message);
        }
    }

    public class VehicleAlarmNotFoundException extends Exception {
        public VehicleAlarmNotFoundException() {
        }

        public VehicleAlarmNotFoundException(String message) {
            super(message);
        }
    }
}
