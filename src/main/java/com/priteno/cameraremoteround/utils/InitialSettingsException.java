/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.priteno.cameraremoteround.utils;

public class InitialSettingsException extends RuntimeException{
    public InitialSettingsException(String msg) {
        super(msg);
    }
}
