/*
 * Points the inherited account jobs at the floralessence app and at the customer whose email and
 * password these three methods return.
 */
package com.calmero;

/** The account jobs of floralessence (shop 100). */
public class FloralessenceAccountTest extends AccountJobs {

    @Override
    protected String app() {
        return "com.calmero.floralessence";
    }

    @Override
    protected String email() {
        return "ann@example.com";
    }

    @Override
    protected String password() {
        return "secret1";
    }
}
