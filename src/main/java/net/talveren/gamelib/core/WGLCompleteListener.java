/*
 * Delivers a single result object; the receiver tells success from error by the object itself.
 */
package net.talveren.gamelib.core;

/**
 * Receives the one outcome of a call whose result carries its own success or error.
 */
public interface WGLCompleteListener {
    void onComplete(Object result);
}
