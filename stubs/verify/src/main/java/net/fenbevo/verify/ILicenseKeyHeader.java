// Host stand-in: the header of a licence key, from the host's licence layer.
package net.fenbevo.verify;

/**
 * The readable head of a licence key.
 */
public interface ILicenseKeyHeader {

    /**
     * @return the type letter of the licence, e.g. "C"
     */
    String getLicenseType();

}
