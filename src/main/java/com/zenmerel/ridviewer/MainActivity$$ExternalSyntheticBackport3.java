/*
 * Declares an empty final class with no members, state or behavior.
 */
package com.zenmerel.ridviewer;

public final class MainActivity$$ExternalSyntheticBackport3 {}
