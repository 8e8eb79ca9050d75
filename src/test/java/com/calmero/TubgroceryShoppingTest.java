/*
 * Points the inherited ShoppingJobs at the tubgrocery package, using this account's email and
 * password.
 */
package com.calmero;

/** The shopping jobs on tubgrocery. */
public class TubgroceryShoppingTest extends ShoppingJobs {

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
