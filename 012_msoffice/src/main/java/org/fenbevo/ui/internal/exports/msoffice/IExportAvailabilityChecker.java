/*
 * Gives CheckAvailabilityPage its yes/no answer, called on a background thread.
 */
package org.fenbevo.ui.internal.exports.msoffice;

public interface IExportAvailabilityChecker {

    boolean checkAvailability();

}
