// Host stand-in: the cloud client of org.fenbevo.seawind.internal.core (not served anywhere).
package org.fenbevo.seawind.internal.core;

import org.json.JSONObject;

/**
 * An element of the cloud model that is written as one JSON object.
 */
public interface SSerializable {

    JSONObject toJSON();

}
