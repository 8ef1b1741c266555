/*
 * Declares an empty checked exception type that adds no members.
 */
package com.belratro.ui;

public class BelratroExcetpion extends Exception {

}
