/*
 * Five yes/no permission queries that each key type answers from its JSON.
 */
package com.prirevel.keys;

public interface DLUserPermission {

    boolean getCanDelete();
    boolean canShare();
    boolean canLockConfigure();
    boolean canSeeLog();
    boolean canRemoteOperate();
}
