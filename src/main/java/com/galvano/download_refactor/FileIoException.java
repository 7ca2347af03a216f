package com.galvano.download_refactor;

/**
 * Thrown by BigEndianBytes when a position lies outside its array.
 */
public class FileIoException extends Exception {
    public FileIoException(String message) {
        super(message);
    }
}
