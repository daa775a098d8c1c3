/*
 * Empty class with no fields or methods.
 */
package com.raldefen.confluence.plugins.rules;

public class PolicyRules {

}
