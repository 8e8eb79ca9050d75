/*
 * Runs the inherited AccountJobs against the tubgrocery package, signing in with the account these
 * overrides return.
 */
package com.calmero;

/** The account jobs of tubgrocery (shop 10000002). */
public class TubgroceryAccountTest extends AccountJobs {

    @Override
    protected String app() {
        return "com.calmero.tubgrocery";
    }

    @Override
    protected String email() {
        return "bob@example.com";
    }

    @Override
    protected String password() {
        return "secret2";
    }
}
