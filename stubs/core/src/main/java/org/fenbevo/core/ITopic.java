// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.fenbevo.core.marker.IMarkerRef;
import org.fenbevo.core.style.IStyled;

/**
 * A topic: a titled node of a sheet's topic tree. Children are kept in lists by type.
 */
public interface ITopic extends ISheetComponent, ITitled, IAdaptable, IStyled,
        IRelationshipEnd {

    String ATTACHED = "attached"; //$NON-NLS-1$

    String DETACHED = "detached"; //$NON-NLS-1$

    String SUMMARY = "summary"; //$NON-NLS-1$

    String getId();

    /**
     * @return the parent topic, or <code>null</code> for a root or an unattached topic
     */
    ITopic getParent();

    /**
     * @return <code>true</code> when this is the root topic of a sheet
     */
    boolean isRoot();

    /**
     * @return the type of the child list this topic is in, or <code>null</code> when it has no
     *         parent
     */
    String getType();

    boolean isAttached();

    /**
     * @return the index in the parent's child list of this topic's type, or -1
     */
    int getIndex();

    /**
     * Adds an attached child at the end.
     */
    void add(ITopic child);

    /**
     * Adds a child of the type at the end.
     */
    void add(ITopic child, String type);

    /**
     * Adds a child of the type at the index (-1 or out of range appends). A child that has a
     * parent is first removed from it. Fires "topicAdd" on this topic with the child as target.
     */
    void add(ITopic child, int index, String type);

    /**
     * Removes the child and fires "topicRemove" on this topic with the child as target.
     */
    void remove(ITopic child);

    /**
     * @return the children of the type; a copy, never <code>null</code>
     */
    List<ITopic> getChildren(String type);

    boolean hasChildren(String type);

    /**
     * @return all children: attached ones first, then the other types in the order they were
     *         first used; a copy
     */
    List<ITopic> getAllChildren();

    /**
     * A folded topic's children are hidden in the viewers.
     */
    boolean isFolded();

    void setFolded(boolean folded);

    /**
     * @return the labels in order; a copy
     */
    Set<String> getLabels();

    /**
     * Replaces the labels and fires "labels".
     */
    void setLabels(Collection<String> labels);

    /**
     * Adds a ref to the marker and fires "markerRefAdd" with the marker id as target. Does nothing
     * when the topic has the marker already.
     */
    void addMarker(String markerId);

    /**
     * Removes the ref to the marker and fires "markerRefRemove" with the marker id as target.
     */
    void removeMarker(String markerId);

    boolean hasMarker(String markerId);

    /**
     * @return the marker refs in the order they were added; a copy
     */
    Set<IMarkerRef> getMarkerRefs();

    /**
     * @return the notes of this topic; never <code>null</code>
     */
    INotes getNotes();

    IImage getImage();

    /**
     * @return the extension of the provider, created (and "topicExtension" fired) when missing
     */
    ITopicExtension createExtension(String providerName);

    /**
     * @return the extension of the provider, or <code>null</code>
     */
    ITopicExtension getExtension(String providerName);

    /**
     * Removes the extension of the provider and fires "topicExtension".
     */
    void deleteExtension(String providerName);

    /**
     * @return the extensions in the order they were created; a copy
     */
    List<ITopicExtension> getExtensions();

    /**
     * @return the boundaries on this topic's children; a copy
     */
    Collection<IBoundary> getBoundaries();

    /**
     * @return the summaries on this topic's children; a copy
     */
    Collection<ISummary> getSummaries();

    /**
     * @return the path from the root topic of the topic's tree to the topic
     */
    ITopicPath getPath();

    /**
     * @return the id of the structure that lays the topic's subtopics out, or <code>null</code>
     *         for the default one (the stand-in has no other)
     */
    String getStructureClass();

}
