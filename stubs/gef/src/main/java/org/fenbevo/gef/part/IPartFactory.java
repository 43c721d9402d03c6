// Host stand-in: the part factory of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.part;

public interface IPartFactory {

    /**
     * Creates the part for the model, with the model set. context is the part that will be the
     * new part's parent (the root part for a viewer's contents).
     */
    IPart createPart(IPart context, Object model);

}
