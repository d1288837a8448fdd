package com.obrivex.jbv1;

/**
 * Lifecycle of JBV1.db as AlertDatabase opens it: opening, creating or upgrading, open, ready,
 * closed or error. JbvDatabaseHelper reports create and upgrade through the three default
 * methods, which pass them on as onCreating, onUpgrading and onUpgraded.
 */
public interface DatabaseListener {
    void onOpening();

    void onCreating();

    void onUpgrading();

    void onUpgraded();

    void onOpen();

    void onReady();

    void onClosed();

    void onError(String error);

    default void onDatabaseCreateStarted() {
        onCreating();
    }

    default void onDatabaseUpgradeStarted() {
        onUpgrading();
    }

    default void onDatabaseUpgradeFinished() {
        onUpgraded();
    }
}
