/*
 * Runs every shopping job of ShoppingJobs against the floralessence app, logging in where needed
 * with the customer these methods return.
 */
package com.calmero;

/** The shopping jobs on floralessence. */
public class FloralessenceShoppingTest extends ShoppingJobs {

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
