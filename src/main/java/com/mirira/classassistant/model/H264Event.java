/*
 * Declares an empty public class with no fields or methods of its own.
 */
package com.mirira.classassistant.model;

public class H264Event {
}
