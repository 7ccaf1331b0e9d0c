package com.aldelio.setmatch;

/**
 * Package-private helper that loads the native library bound by {@link RuleDBNative}.
 */
final class LibraryLoader {

    private LibraryLoader() { }

    /** Loads {@code libsetmatch} from {@code java.library.path}. */
    static void load() {
        System.loadLibrary("setmatch");
    }
}
