/*
 * Declares Zone as a PayloadHandler whose payload is ZoneState, a Bitmask transition built from
 * entered, exited and old masks plus a DeviceManager. Its toString lists each mask as the
 * ConnectionState names it matches.
 */
package com.cyritro.transport;

import com.cyritro.units.Bitmask;
import com.cyritro.units.Format;
import com.cyritro.units.PayloadHandler;

public interface Zone extends PayloadHandler<Zone.ZoneState> {

    final class ZoneState extends Bitmask.Transition<ManagerState> {

        private final DeviceManager manager;

        /**
         * Package-private, so only classes in this package can create one.
         */
        ZoneState(DeviceManager manager, int entered, int exited, int old) {
            super(entered, exited, old);
            this.manager = manager;
        }

        @Override
        public String toString() {
            // Each mask prints as matching ConnectionState names.
            return Format.dump(getClass(),
                "entered", Format.formatMatching(getAdded(), ConnectionState.cachedValues()),
                "exited", Format.formatMatching(getRemoved(), ConnectionState.cachedValues()),
                "current", Format.formatMatching(getCurrent(), ConnectionState.cachedValues()));
        }
    }

}
