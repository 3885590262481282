/*
 * Declares an empty public class with no fields or methods.
 */
package com.calnelio.tee.agentlibrary.util;

public class Placeholder
{

}
