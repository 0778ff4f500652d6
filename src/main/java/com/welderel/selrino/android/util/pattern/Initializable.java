package com.welderel.selrino.android.util.pattern;

/**
 * Classes implementing this interface execute some initialization and cleanup
 * actions invoked from external classes
 */
public interface Initializable {
    /**
     * Perform initialization of an object
     */
    void initialize();

    /**
     * Perform de-initialization of an object
     */
    void deinitialize();
}
