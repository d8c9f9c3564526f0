package moo.locker.core;

public enum Error {
    OFFLINE,
    NETWORK,
    DATA,
    EMPTY,
    CUSTOM
}
