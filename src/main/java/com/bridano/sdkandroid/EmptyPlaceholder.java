/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.bridano.sdkandroid;

class EmptyPlaceholder {

}
