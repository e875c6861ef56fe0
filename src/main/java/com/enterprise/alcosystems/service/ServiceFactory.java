package com.enterprise.alcosystems.service;

/**
 * Hands out the services that the screens use.
 */
public class ServiceFactory {

    public static SendResultService getSendResultService() {
        return new SendResultService();
    }
}
