// Host stand-in: the result of a licence check, from the host's licence layer.
package net.fenbevo.verify;

/**
 * What a licence check found: the licensed features and, with a licence, its holder and key.
 */
public interface IValidity {

    /**
     * @return the bits of the licensed features (callers test 1, 2 and 4); 0 when no feature is
     *         licensed
     */
    int getCode();

    /**
     * @return whom the licence is issued to, or <code>null</code> without a licence
     */
    String getLicensedTo();

    /**
     * @return the header of the licence key, or <code>null</code> without a licence
     */
    ILicenseKeyHeader getLicenseKeyHeader();

}
