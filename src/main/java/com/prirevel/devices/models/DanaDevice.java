/*
 * Base type for Dana devices that funnels every failure source into one Status enum, with a mapper
 * each for DMI exceptions, raw DMI and AFI integer codes, HTTP result codes and MWM error codes.
 * Operations report that Status through Continuation. SettingsContinuation adapts the plain
 * callback into one that also carries a settings map. Subclasses must implement deleteMe, which
 * reports its outcome through the given continuation.
 */
package com.prirevel.devices.models;

import android.content.Context;

import com.welviro.dmi.Dmi_AfiClient;
import com.welviro.dmi.exceptions.AfiException;
import com.welviro.dmi.exceptions.DmiException;
import com.prirevel.devices.models.settings.LockSetting;
import com.prirevel.keys.DLKey;

import java.util.HashMap;
import java.util.Map;

public abstract class DanaDevice extends DLDevice{

    public enum Status {
        OKAY,
        Error,
        PermissionError,
        UserServerError,
        TransportError,
        AlreadyExists,
        TimeOutError,
        LoginKeyHandshakeError,
        DmiSignatureSecurityError,
        Busy,
        LostConnection, AlreadyConnected, AppBusy, UpdateFwOnDevice;

        /**
         * A DMI code of 0 is OKAY whatever the exception type. Otherwise an AfiException is mapped
         * by its AFI code and any other exception by its DMI code. For example, an AfiException
         * with AFI code 64 gives PermissionError, and AFI code 7 gives OKAY even though an
         * exception was raised.
         */
        public static Status getStatusFromDmiException(DmiException e) {
            Status status;
            final int dmiStatus = e.getDmiError();
            if (dmiStatus == 0) {
                return OKAY;
            } else if (e instanceof AfiException) {
                final int afiError = ((AfiException) e).getAfiError();
                MLog.e(" dmi: ", dmiStatus, ", afi: ", afiError);

                if (afiError == 108) {
                    status = DmiSignatureSecurityError;
                } else if (afiError == 5) {
                    status = AppBusy;
                } else if (afiError == 7) {
                    status = OKAY;
                } else if (afiError == 65 || afiError == 64 || afiError == 105 || afiError == 94 || afiError == 95) {
                    status = PermissionError;
                } else if (afiError == 4) {
                    return UpdateFwOnDevice;
                } else status = Error;
            } else {
                if (dmiStatus == 4) {
                    status = Busy;
                } else if (dmiStatus == 11) {
                    status = LostConnection;
                } else if (dmiStatus == 19) {
                    status = AlreadyConnected;
                } else if (dmiStatus == 15) {
                    status = LostConnection;
                } else status = Error;
            }
            return status;
        }


        /**
         * The AFI code is taken from Dmi_AfiClient.lastAfiError() at the moment of this call, not
         * passed in from the failing operation.
         */
        static Status getStatusFromDmiIntStatus(int dmiStatus) {
            if (dmiStatus == 0) return OKAY;
            final int afiStatus = Dmi_AfiClient.lastAfiError();
            return getStatusFromDmiIntStatus(dmiStatus, afiStatus);
        }

        /**
         * Unlike the exception mapper, this one consults the AFI code only when the DMI code is
         * 18: (18, 64) gives PermissionError, while (15, 64) ignores the AFI code and gives
         * LostConnection.
         */
        static Status getStatusFromDmiIntStatus(int dmiStatus, int afiError) {
            if (dmiStatus == 0) {
                return OKAY;
            }
            Status status;
            MLog.e(" dmi: ", dmiStatus, ", afi: ", afiError);
            if (dmiStatus == 18) {

                if (afiError == 108) {
                    status = DmiSignatureSecurityError;
                } else if (afiError == 5) {
                    status = AppBusy;
                } else if (afiError == 7) {
                    status = OKAY;
                } else if (afiError == 65 || afiError == 64 || afiError == 105 || afiError == 94 || afiError == 95) {
                    status = PermissionError;
                } else if (afiError == 4) {
                    return UpdateFwOnDevice;
                } else status = Error;
            } else {
                if (dmiStatus == 4) {
                    status = Busy;
                } else if (dmiStatus == 11) {
                    status = LostConnection;
                } else if (dmiStatus == 19) {
                    status = AlreadyConnected;
                } else if (dmiStatus == 15) {
                    status = LostConnection;
                } else status = Error;
            }
            return status;
        }

        public static Status statusFromHttpResultCode(int resultCode) {
            // Both bounds are exclusive, so 200 to 299 are OKAY; 100 or 301 fall through to
            // UserServerError, and 404 or 500 fall through to TransportError.
            if (resultCode < 300 && resultCode > 199) return OKAY;
            if (resultCode == 409) return AlreadyExists;
            if (resultCode == 403) return PermissionError;
            if (resultCode < 400) return UserServerError;// dlResultCodes below 400 are server errors

            return TransportError; // >= 400 means there is an error from the transport layer e.g. 404 not found
        }

        public static Status statusFromMWMError(int errorCode) {
            // Any code below 100 counts as success; unlisted codes of 100 or more, such as 100 or
            // 103, give Error.
            if (errorCode < 100) return OKAY;

            if (errorCode == 101) return TransportError;
            if (errorCode == 106) return TransportError;
            if (errorCode == 109) return TransportError;
            if (errorCode == 110) return TransportError;
            if (errorCode == 102) return TimeOutError;
            if (errorCode == 104) return LoginKeyHandshakeError;
            if (errorCode == 107) return LoginKeyHandshakeError;
            if (errorCode == 108) return LoginKeyHandshakeError;
            if (errorCode == 105) return PermissionError;

            return Error;
        }
    }

    DanaDevice(DLKey key) {
        super(key);
    }

    public interface Continuation {

        public void run(Status status);
    }

    /**
     * run(status) builds a fresh empty map, so callers that only have a status still reach the
     * two-argument run, which does nothing unless a subclass overrides it. Every such call is also
     * logged at error level together with its caller.
     */
    public abstract static class SettingsContinuation implements Continuation{
        public void run(Status status, Map<LockSetting, Integer> settings){

        }

        @Override
        public void run(Status status) {
            Map<LockSetting, Integer> map = new HashMap<>();
            run(status, map);
            MLog.e("status: ", status, ", from who: ", MLog.whoCalledMe());
        }

    }
    public abstract void deleteMe(Context ctx, Continuation continuation);
}
