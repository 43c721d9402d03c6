/*
 * Declares an empty public class with no fields or methods.
 */
package org.fenbevo.ui.internal.xmindresource;

public class ResourceManagerPart {
}
