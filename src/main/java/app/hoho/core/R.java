package app.hoho.core;

public final class R {
    private R() {}
}
