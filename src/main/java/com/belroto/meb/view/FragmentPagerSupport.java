/*
 * Declares a public class with no fields, constructors or methods.
 */
package com.belroto.meb.view;

public class FragmentPagerSupport {
}
