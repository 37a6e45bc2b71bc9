package net.talveren.gamelib.core;

/**
 * Receives the outcome of the authorize call; success carries no data.
 */
public interface AuthorizeCallback extends CallbackListener<Void> {
}
