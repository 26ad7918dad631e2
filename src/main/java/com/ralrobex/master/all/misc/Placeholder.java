/*
 * Declares an empty class with no fields or methods.
 */
package com.ralrobex.master.all.misc;

public class Placeholder {
}
