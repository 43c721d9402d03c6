// Host stand-in: the part of a topic in the mind-map editor, a titled box with the topic's info
// lines under the title.
package org.fenbevo.ui.internal.editor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.CompoundBorder;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;
import org.fenbevo.core.ITopic;
import org.fenbevo.gef.draw2d.decoration.IDecoration;
import org.fenbevo.gef.part.GraphicalEditPart;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.gef.status.IStatusListener;
import org.fenbevo.gef.status.StatusEvent;
import org.fenbevo.ui.decorations.IBranchConnections;
import org.fenbevo.ui.internal.figures.BranchFigure;
import org.fenbevo.ui.internal.figures.TopicFigure;
import org.fenbevo.ui.mindmap.AbstractInfoItemContributor;
import org.fenbevo.ui.mindmap.IBoundaryPart;
import org.fenbevo.ui.mindmap.IBranchPart;
import org.fenbevo.ui.mindmap.ICacheManager;
import org.fenbevo.ui.mindmap.IIconTipPart;
import org.fenbevo.ui.mindmap.IInfoPart;
import org.fenbevo.ui.mindmap.IPlusMinusPart;
import org.fenbevo.ui.mindmap.ISummaryPart;
import org.fenbevo.ui.mindmap.ITopicPart;

/**
 * The box shows the title and, below it, one info line for each info-item contributor that has
 * content for the topic. A line with an action runs it when clicked and shows its tooltip. While
 * the part is active, each contributor follows the topic's events (topicActivated). A right click
 * on a line opens the menu of the contributor's popup actions. The part keeps a cache for the
 * contributors.
 */
public class TopicPart extends GraphicalEditPart implements ITopicPart, IStatusListener,
        ICacheManager {

    /**
     * createFigure builds the bordered white box with only the title label in it, so refresh,
     * which sets that label's text, works only after the figure exists. Each refresh replaces the
     * image only when the topic's image source changes, rebuilds every info line from the current
     * contributors, and then sets the box to its preferred size. Activation registers the part for
     * status events, which turn the background light blue while selected and white otherwise.
     * Deactivation removes that listener and disposes the scaled image. getOwnerBranch builds its
     * branch figure once, but that figure looks up the subtopics' parts in the viewer again each
     * time its bounds or visibility are asked.
     */
    private Label titleLabel = null;

    private ImageFigure imageFigure = null;

    private String imageSource = null;

    private final List<IFigure> infoLines = new ArrayList<IFigure>();

    private final Map<String, Object> cache = new HashMap<String, Object>();

    private IBranchPart branch = null;

    /**
     * The lines to the subtopics, which the sheet draws: they are not shown or hidden one by one.
     */
    private static final IBranchConnections CONNECTIONS = new IBranchConnections() {
        public void setVisible(IFigure figure, boolean visible) {
        }

        public void setAlpha(IFigure figure, int alpha) {
        }

        public IDecoration getDecoration(int index) {
            return null;
        }
    };

    public TopicPart(ITopic topic) {
        setModel(topic);
    }

    public ITopic getTopic() {
        return (ITopic) getModel();
    }

    /**
     * The topic's box with the branches of its attached subtopics; the stand-in's branches have
     * no summaries, boundaries, info area or plus-minus of their own.
     */
    public IBranchPart getOwnerBranch() {
        if (branch == null) {
            final BranchFigure figure = new BranchFigure(getFigure(),
                    new Supplier<List<BranchFigure>>() {
                        public List<BranchFigure> get() {
                            List<BranchFigure> branches = new ArrayList<BranchFigure>();
                            for (ITopic child : getTopic().getChildren(ITopic.ATTACHED)) {
                                IPart part = getSite().getViewer().findPart(child);
                                if (part instanceof ITopicPart)
                                    branches.add((BranchFigure) ((ITopicPart) part)
                                            .getOwnerBranch().getFigure());
                            }
                            return branches;
                        }
                    });
            branch = new IBranchPart() {
                public IFigure getFigure() {
                    return figure;
                }

                public ITopicPart getTopicPart() {
                    return TopicPart.this;
                }

                public List<ISummaryPart> getSummaries() {
                    return new ArrayList<ISummaryPart>();
                }

                public List<IBoundaryPart> getBoundaries() {
                    return new ArrayList<IBoundaryPart>();
                }

                public IBranchConnections getConnections() {
                    return CONNECTIONS;
                }

                public IInfoPart getInfoPart() {
                    return null;
                }

                public IPlusMinusPart getPlusMinus() {
                    return null;
                }
            };
        }
        return branch;
    }

    public List<IIconTipPart> getIconTips() {
        return new ArrayList<IIconTipPart>();
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        if (adapter == IBranchPart.class)
            return adapter.cast(getOwnerBranch());
        return super.getAdapter(adapter);
    }

    @Override
    protected IFigure createFigure() {
        Figure box = new TopicFigure();
        ToolbarLayout layout = new ToolbarLayout(false);
        layout.setSpacing(2);
        box.setLayoutManager(layout);
        box.setOpaque(true);
        box.setBackgroundColor(ColorConstants.white);
        box.setBorder(new CompoundBorder(new LineBorder(ColorConstants.gray, 1),
                new MarginBorder(4, 8, 4, 8)));
        titleLabel = new Label(getTopic().getTitleText());
        box.add(titleLabel);
        return box;
    }

    @Override
    protected void onActivated() {
        super.onActivated();
        getStatus().addStatusListener(this);
        for (final AbstractInfoItemContributor contributor : InfoItemContributors
                .getContributors()) {
            SafeRunner.run(new ISafeRunnable() {
                public void run() {
                    contributor.topicActivated(TopicPart.this);
                }
            });
        }
    }

    @Override
    protected void onDeactivated() {
        for (final AbstractInfoItemContributor contributor : InfoItemContributors
                .getContributors()) {
            SafeRunner.run(new ISafeRunnable() {
                public void run() {
                    contributor.topicDeactivated(TopicPart.this);
                }
            });
        }
        getStatus().removeStatusListener(this);
        disposeImage(getFigure());
        imageSource = null;
        super.onDeactivated();
    }

    @Override
    public void refresh() {
        super.refresh();
        IFigure box = getFigure();
        titleLabel.setText(getTopic().getTitleText());
        refreshImage(box);
        refreshInfoLines(box);
        // Keeps the box whole until the sheet lays its topics out again.
        Dimension size = box.getPreferredSize();
        if (!size.equals(box.getSize()))
            box.setSize(size);
    }

    /**
     * Shows the topic's image above the title, at most 64 pixels wide or high.
     */
    private void refreshImage(IFigure box) {
        String source = getTopic().getImage().getSource();
        if (source == null ? imageSource == null : source.equals(imageSource))
            return;
        disposeImage(box);
        imageSource = source;
        if (source == null)
            return;
        try {
            ImageData data = new ImageData(source);
            double scale = Math.min(1, 64.0 / Math.max(data.width, data.height));
            imageFigure = new ImageFigure(new Image(Display.getCurrent(), data.scaledTo(
                    Math.max(1, (int) (data.width * scale)), Math.max(1,
                            (int) (data.height * scale)))));
            box.add(imageFigure, 0);
        } catch (SWTException e) {
            imageFigure = null;
        }
    }

    private void disposeImage(IFigure box) {
        if (imageFigure == null)
            return;
        box.remove(imageFigure);
        imageFigure.getImage().dispose();
        imageFigure = null;
    }

    /**
     * A contributor that fails is logged and shows no line.
     */
    private void refreshInfoLines(final IFigure box) {
        for (IFigure line : infoLines)
            box.remove(line);
        infoLines.clear();
        final ITopic topic = getTopic();
        for (final AbstractInfoItemContributor contributor : InfoItemContributors
                .getContributors()) {
            SafeRunner.run(new ISafeRunnable() {
                public void run() {
                    String content = contributor.getContent(topic);
                    if (content != null) {
                        IFigure line = createInfoLine(content,
                                contributor.createAction(TopicPart.this, topic));
                        addPopupMenu(line, contributor);
                        box.add(line);
                        infoLines.add(line);
                    }
                }
            });
        }
    }

    private static IFigure createInfoLine(String content, final IAction action) {
        Label label = new Label(content);
        label.setForegroundColor(ColorConstants.darkGray);
        if (action == null)
            return label;
        Clickable line = new Clickable(label);
        line.setRequestFocusEnabled(false);
        line.setCursor(Cursors.HAND);
        String tip = action.getToolTipText() != null ? action.getToolTipText() : action.getText();
        if (tip != null)
            line.setToolTip(new Label(tip));
        line.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                if (action.isEnabled())
                    action.run();
            }
        });
        return line;
    }

    private void addPopupMenu(IFigure line, final AbstractInfoItemContributor contributor) {
        line.addMouseListener(new MouseListener.Stub() {
            public void mousePressed(MouseEvent event) {
                List<IAction> actions = contributor.getPopupMenuActions(TopicPart.this,
                        getTopic());
                if (event.button != 3 || actions == null || actions.isEmpty())
                    return;
                MenuManager menu = new MenuManager();
                for (IAction action : actions)
                    menu.add(action);
                menu.createContextMenu(getSite().getViewerControl()).setVisible(true);
            }
        });
    }

    public void setCache(String key, Object value) {
        cache.put(key, value);
    }

    public Object flushCache(String key) {
        return cache.remove(key);
    }

    public void statusChanged(StatusEvent event) {
        getFigure().setBackgroundColor(getStatus().isSelected() ? ColorConstants.lightBlue
                : ColorConstants.white);
    }

}
