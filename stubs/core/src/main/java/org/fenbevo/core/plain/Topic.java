// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core.plain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.fenbevo.core.IBoundary;
import org.fenbevo.core.IImage;
import org.fenbevo.core.INotes;
import org.fenbevo.core.ISheet;
import org.fenbevo.core.ISummary;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.ITopicExtension;
import org.fenbevo.core.ITopicPath;
import org.fenbevo.core.marker.IMarkerRef;

public class Topic extends WorkbookElement implements ITopic {

    private Topic parent = null;

    private String type = null;

    /**
     * The sheet whose root this topic is, else null.
     */
    private Sheet rootOf = null;

    private final Map<String, List<Topic>> children = new LinkedHashMap<String, List<Topic>>();

    private final Set<String> labels = new LinkedHashSet<String>();

    private final Map<String, IMarkerRef> markerRefs = new LinkedHashMap<String, IMarkerRef>();

    private final Notes notes = new Notes(this);

    private String imageSource = null;

    private final IImage image = new IImage() {

        public String getSource() {
            return imageSource;
        }

        public void setSource(String source) {
            String oldSource = imageSource;
            if (source == null ? oldSource == null : source.equals(oldSource))
                return;
            imageSource = source;
            getCoreEventSupport().dispatchValueChange(Topic.this, "imageSource", //$NON-NLS-1$
                    oldSource, source);
        }
    };

    private boolean folded = false;

    private final Map<String, TopicExtension> extensions = new LinkedHashMap<String, TopicExtension>();

    Topic(Workbook workbook, String id) {
        super(workbook, id);
        children.put(ATTACHED, new ArrayList<Topic>());
    }

    void setRootOf(Sheet sheet) {
        this.rootOf = sheet;
    }

    public ISheet getOwnedSheet() {
        Topic top = this;
        while (top.parent != null)
            top = top.parent;
        return top.rootOf;
    }

    public boolean isOrphan() {
        ISheet sheet = getOwnedSheet();
        return sheet == null || sheet.isOrphan();
    }

    public String getStyleType() {
        return "topic"; //$NON-NLS-1$
    }

    /**
     * The stand-in model has no boundaries.
     */
    public Collection<IBoundary> getBoundaries() {
        return new ArrayList<IBoundary>();
    }

    /**
     * The stand-in model has no summaries.
     */
    public Collection<ISummary> getSummaries() {
        return new ArrayList<ISummary>();
    }

    public ITopic getParent() {
        return parent;
    }

    public ITopicPath getPath() {
        final List<ITopic> topics = new ArrayList<ITopic>();
        for (ITopic topic = this; topic != null; topic = topic.getParent())
            topics.add(0, topic);
        return new ITopicPath() {
            public ITopic getRootTopic() {
                return topics.get(0);
            }

            public List<ITopic> toTopicList() {
                return new ArrayList<ITopic>(topics);
            }

            public boolean isDescendentOf(ITopic ancestor) {
                return topics.indexOf(ancestor) >= 0 && topics.indexOf(ancestor) < topics.size() - 1;
            }
        };
    }

    /**
     * The stand-in lays every topic's subtopics out in its one tree structure.
     */
    public String getStructureClass() {
        return null;
    }

    public boolean isRoot() {
        return rootOf != null;
    }

    public String getType() {
        return type;
    }

    public boolean isAttached() {
        return ATTACHED.equals(type);
    }

    public int getIndex() {
        if (parent == null)
            return -1;
        return parent.children.get(type).indexOf(this);
    }

    public void add(ITopic child) {
        add(child, -1, ATTACHED);
    }

    public void add(ITopic child, String type) {
        add(child, -1, type);
    }

    public void add(ITopic child, int index, String type) {
        Topic topic = (Topic) child;
        if (topic.workbook != workbook)
            throw new IllegalArgumentException(
                    "The topic belongs to another workbook"); //$NON-NLS-1$
        if (topic.rootOf != null)
            throw new IllegalArgumentException(
                    "A root topic cannot be a child"); //$NON-NLS-1$
        for (Topic t = this; t != null; t = t.parent) {
            if (t == topic)
                throw new IllegalArgumentException(
                        "A topic cannot be added under itself"); //$NON-NLS-1$
        }
        if (type == null)
            type = ATTACHED;
        if (topic.parent != null)
            topic.parent.remove(topic);

        List<Topic> list = children.get(type);
        if (list == null) {
            list = new ArrayList<Topic>();
            children.put(type, list);
        }
        if (index < 0 || index > list.size())
            index = list.size();
        list.add(index, topic);
        topic.parent = this;
        topic.type = type;
        getCoreEventSupport().dispatchIndexedTargetChange(this, "topicAdd", //$NON-NLS-1$
                topic, index);
    }

    public void remove(ITopic child) {
        Topic topic = (Topic) child;
        if (topic.parent != this)
            return;
        List<Topic> list = children.get(topic.type);
        int index = list.indexOf(topic);
        list.remove(index);
        topic.parent = null;
        topic.type = null;
        getCoreEventSupport().dispatchIndexedTargetChange(this, "topicRemove", //$NON-NLS-1$
                topic, index);
    }

    public List<ITopic> getChildren(String type) {
        List<Topic> list = children.get(type);
        return list == null ? new ArrayList<ITopic>()
                : new ArrayList<ITopic>(list);
    }

    public boolean hasChildren(String type) {
        List<Topic> list = children.get(type);
        return list != null && !list.isEmpty();
    }

    public List<ITopic> getAllChildren() {
        List<ITopic> all = new ArrayList<ITopic>();
        for (List<Topic> list : children.values()) {
            all.addAll(list);
        }
        return all;
    }

    /**
     * @return the child types in order (attached first); a copy
     */
    List<String> getChildrenTypes() {
        return new ArrayList<String>(children.keySet());
    }

    public boolean isFolded() {
        return folded;
    }

    public void setFolded(boolean folded) {
        if (folded == this.folded)
            return;
        this.folded = folded;
        getCoreEventSupport().dispatchValueChange(this, "topicFolded", //$NON-NLS-1$
                Boolean.valueOf(!folded), Boolean.valueOf(folded));
    }

    public Set<String> getLabels() {
        return new LinkedHashSet<String>(labels);
    }

    public void setLabels(Collection<String> labels) {
        Set<String> oldLabels = getLabels();
        Set<String> newLabels = new LinkedHashSet<String>();
        if (labels != null) {
            for (String label : labels) {
                if (label != null)
                    newLabels.add(label);
            }
        }
        if (new ArrayList<String>(oldLabels)
                .equals(new ArrayList<String>(newLabels)))
            return;
        this.labels.clear();
        this.labels.addAll(newLabels);
        getCoreEventSupport().dispatchValueChange(this, "labels", oldLabels, //$NON-NLS-1$
                getLabels());
    }

    public void addMarker(String markerId) {
        if (markerId == null || markerRefs.containsKey(markerId))
            return;
        markerRefs.put(markerId, new MarkerRef(this, markerId));
        getCoreEventSupport().dispatchTargetChange(this, "markerRefAdd", //$NON-NLS-1$
                markerId);
    }

    public void removeMarker(String markerId) {
        if (markerRefs.remove(markerId) == null)
            return;
        getCoreEventSupport().dispatchTargetChange(this, "markerRefRemove", //$NON-NLS-1$
                markerId);
    }

    public boolean hasMarker(String markerId) {
        return markerRefs.containsKey(markerId);
    }

    public Set<IMarkerRef> getMarkerRefs() {
        return new LinkedHashSet<IMarkerRef>(markerRefs.values());
    }

    public IImage getImage() {
        return image;
    }

    public INotes getNotes() {
        return notes;
    }

    public ITopicExtension createExtension(String providerName) {
        TopicExtension extension = extensions.get(providerName);
        if (extension == null) {
            extension = new TopicExtension(this, providerName);
            extensions.put(providerName, extension);
            getCoreEventSupport().dispatchTargetChange(this,
                    "topicExtension", providerName); //$NON-NLS-1$
        }
        return extension;
    }

    public ITopicExtension getExtension(String providerName) {
        return extensions.get(providerName);
    }

    public void deleteExtension(String providerName) {
        if (extensions.remove(providerName) == null)
            return;
        getCoreEventSupport().dispatchTargetChange(this, "topicExtension", //$NON-NLS-1$
                providerName);
    }

    public List<ITopicExtension> getExtensions() {
        return new ArrayList<ITopicExtension>(extensions.values());
    }

    @Override
    public String toString() {
        return "Topic(" + getTitleText() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
    }

}
