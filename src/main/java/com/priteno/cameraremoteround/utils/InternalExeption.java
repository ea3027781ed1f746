/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.priteno.cameraremoteround.utils;

public class InternalExeption extends RuntimeException{
    public InternalExeption(String msg) {
        super(msg);
    }
}
